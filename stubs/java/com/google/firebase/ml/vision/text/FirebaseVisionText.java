/* Stand-in for Firebase ML Vision (com.google.firebase:firebase-ml-vision), which no registry here serves. Only the members the project calls: barcodes are read by ZXing, on-device text recognition is not available. */
package com.google.firebase.ml.vision.text;

import java.util.List;

/** Recognised text: blocks of lines of elements (words). Nothing here recognises text, so nothing makes one. */
public abstract class FirebaseVisionText {
  public abstract String getText();

  public abstract List<TextBlock> getTextBlocks();

  public abstract static class TextBlock {
    public abstract List<Line> getLines();
  }

  public abstract static class Line {
    public abstract List<Element> getElements();
  }

  public abstract static class Element {
    public abstract String getText();
  }
}
