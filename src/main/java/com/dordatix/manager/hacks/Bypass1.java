/*
 * Supplies a WebViewClient whose only override cancels the SSL error handler, so a page with a
 * certificate error stops loading; webviewbypass installs a fresh such client on the given
 * WebView.
 */
package com.dordatix.manager.hacks;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Bypass1 {

    public static WebViewClient byp() {
        WebViewClient mWebViewClient = new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                handler.cancel();
            }
        };
        return mWebViewClient;
    }

    public static void webviewbypass(WebView wv) {
        wv.setWebViewClient(byp());
    }

}
