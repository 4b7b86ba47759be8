package com.oblato.vinscanner.scanner;

/**
 * What a reader made of a row: the decoded text, or null when the row held no barcode it could
 * read, and the name of the reader that produced it.
 */
public class Result {

    private final String text;
    private String reader;

    public Result(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getReader() {
        return reader;
    }

    public void setReader(String reader) {
        this.reader = reader;
    }
}
