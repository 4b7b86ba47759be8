/*
 * Registers a React Native WebView manager under the name WebViewAlertFix whose chrome client
 * shows JavaScript confirm() prompts as a native AlertDialog, resolving the page's JsResult from
 * the dialog's OK, Cancel or dismissal.
 */
package com.seldabex.manheimconcierge.webViewAlertFix;

import android.webkit.JsResult;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.module.annotations.ReactModule;
import com.reactnativecommunity.webview.RNCWebViewManager;

@ReactModule(name = WebViewAlertFixViewManager.REACT_CLASS)
public class WebViewAlertFixViewManager extends RNCWebViewManager {

    protected static final String REACT_CLASS = "WebViewAlertFix";

    @Override
    protected void setupWebChromeClient(ReactContext reactContext, WebView webView) {
        // Any custom view the previous client is showing is hidden before that client is replaced.
        if (mWebChromeClient != null) {
            mWebChromeClient.onHideCustomView();
        }
        mWebChromeClient = new WebViewAlertFixChromeClient(reactContext, webView);
        webView.setWebChromeClient(mWebChromeClient);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    protected static class WebViewAlertFixChromeClient extends RNCWebChromeClient {
        public WebViewAlertFixChromeClient(ReactContext reactContext, WebView webView) {
            super(reactContext, webView);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(mReactContext)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            ((dialog, which) -> result.confirm()))
                    .setNegativeButton(android.R.string.cancel,
                            ((dialog, which) -> result.cancel()))
                    .setOnCancelListener(dialog -> result.cancel())
                    .create()
                    .show();
            // Returning true tells the WebView this code handles the prompt, so the JsResult must
            // be confirmed or cancelled, which each way of leaving the dialog does.
            return true;
        }
    }
}
