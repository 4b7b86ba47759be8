/*
 * Cache key for a URL, given either as a string or as a URL, together with its headers. Equality,
 * hash and toString use the URL text and the Headers object. The disk digest uses that text's
 * bytes in Key.CHARSET, computed once. A percent-encoded form, and a parsed URL built from it, are
 * derived lazily on request.
 */
package com.beltevik.sdk.viewer.internal.load.model;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.viewer.internal.load.Key;
import com.beltevik.sdk.viewer.internal.util.Preconditions;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UrlKey implements Key {

    /**
     * Characters Uri.encode leaves as they are. '%' is among them, so escapes already present are
     * not encoded twice, while a space still becomes %20.
     */
    private static final String SAFE_CHARS = "@#&=*+-_.,:!?()/~'%";

    /**
     * Set only by the id-and-string constructor; otherwise getId returns null. It is not part of
     * equals or hashCode, so keys with the same URL and headers but different ids are equal.
     */
    private String id;

    @Nullable
    private final String stringUrl;
    private final Headers headers;
    @Nullable
    private final URL url;

    @Nullable
    private String encodedUrl;
    @Nullable
    private URL parsedUrl;

    /**
     * Volatile so other threads see the bytes once set; concurrent first calls may each compute
     * identical bytes.
     */
    @Nullable
    private volatile byte[] keyBytes;

    public UrlKey(String url) {
        this(url, Headers.DEFAULT);
    }

    public UrlKey(String url, Headers headers) {
        this.url = null;
        this.stringUrl = Preconditions.checkNotNull(url);
        this.headers = Preconditions.checkNotNull(headers);
    }

    public UrlKey(String id, String url) {
        this(url, Headers.DEFAULT);
        this.id = id;
    }

    public UrlKey(URL url) {
        this(url, Headers.DEFAULT);
    }

    public UrlKey(URL url, Headers headers) {
        this.url = Preconditions.checkNotNull(url);
        this.stringUrl = null;
        this.headers = Preconditions.checkNotNull(headers);
    }

    private byte[] getKeyBytes() {
        if (keyBytes == null) {
            keyBytes = getStringUrl().getBytes(Key.CHARSET);
        }
        return keyBytes;
    }

    private String computeEncodedUrl() {
        if (TextUtils.isEmpty(encodedUrl)) {
            String unsafeStringUrl = stringUrl;
            if (TextUtils.isEmpty(unsafeStringUrl)) {
                // Taken when the URL constructors were used, since stringUrl is then null.
                unsafeStringUrl = url.toString();
            }
            encodedUrl = Uri.encode(unsafeStringUrl, SAFE_CHARS);
        }
        return encodedUrl;
    }

    private URL computeUrl() throws MalformedURLException {
        if (parsedUrl == null) {
            // Cached only on success; a malformed encoding throws again on each call.
            parsedUrl = new URL(computeEncodedUrl());
        }
        return parsedUrl;
    }

    public String getStringUrl() {
        return stringUrl == null ? url.toString() : stringUrl;
    }

    public Map<String, String> getHeaders() {
        return headers.getHeaders();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof UrlKey) {
            UrlKey other = (UrlKey) o;
            return getStringUrl().equals(other.getStringUrl()) && headers.equals(other.headers);
        }
        return false;
    }


    public String getEncodedUrl() {
        return computeEncodedUrl();
    }


    public URL getUrl() throws MalformedURLException {
        return computeUrl();
    }


    @Override
    public String getId() {
        return id;
    }


    @Override
    public int hashCode() {
        int hashCode = getStringUrl().hashCode();
        hashCode = 31 * hashCode + headers.hashCode();
        return hashCode;
    }


    @Override
    public String toString() {
        return getStringUrl();
    }


    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Digests the raw URL text, not the encoded form.
        messageDigest.update(getKeyBytes());
    }

}
