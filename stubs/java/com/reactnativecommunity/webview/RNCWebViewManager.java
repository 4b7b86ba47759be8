/* Stand-in for react-native-webview's RNCWebViewManager: the real one needs React Native's runtime, which can't run on this JVM. Only the members the project calls. */
package com.reactnativecommunity.webview;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/** Makes a WebView for JavaScript and gives it the chrome client that setupWebChromeClient picks. */
public class RNCWebViewManager extends SimpleViewManager<WebView> {

  protected RNCWebChromeClient mWebChromeClient;

  @Override
  public String getName() {
    return "RNCWebView";
  }

  @Override
  protected WebView createViewInstance(ThemedReactContext reactContext) {
    WebView webView = new WebView(reactContext);
    webView.getSettings().setJavaScriptEnabled(true);
    setupWebChromeClient(reactContext, webView);
    return webView;
  }

  protected void setupWebChromeClient(ReactContext reactContext, WebView webView) {
    mWebChromeClient = new RNCWebChromeClient(reactContext, webView);
    webView.setWebChromeClient(mWebChromeClient);
  }

  /** The WebView's chrome client, holding the React context it was made for. */
  protected static class RNCWebChromeClient extends WebChromeClient {
    protected ReactContext mReactContext;
    protected WebView mWebView;

    public RNCWebChromeClient(ReactContext reactContext, WebView webView) {
      mReactContext = reactContext;
      mWebView = webView;
    }
  }
}
