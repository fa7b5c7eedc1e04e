/*
 * Hooks three WebViewClient callbacks for a mail body. A "cid:" request is answered by asking the
 * HtmlCallback for the part's URI and streaming it from the content resolver. A navigation is
 * handed to another app through ACTION_VIEW. The end of a page load is forwarded to one optional
 * listener. Both the callback and the listener may be null, and each hook then keeps the WebView's
 * default behaviour.
 */
package com.elvotra.siju;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * The client of an e-mail's HtmlWebView: a "cid:" picture is served from the part the callback
 * names, a tapped link opens outside the view, and the end of the load is reported.
 */
public class HtmlWebViewClient extends WebViewClient {

    private final HtmlCallback callback;
    private HtmlWebView.PageFinishedListener pageFinishedListener;

    private HtmlWebViewClient(HtmlCallback callback) {
        this.callback = callback;
    }

    /**
     * Construction goes only through this factory.
     */
    public static HtmlWebViewClient create(HtmlCallback callback) {
        return new HtmlWebViewClient(callback);
    }

    public void setPageFinishedListener(HtmlWebView.PageFinishedListener listener) {
        this.pageFinishedListener = listener;
    }

    /** A "cid:" URI whose part has a local (content or file) URI is read from there. */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (callback == null || !"cid".equals(uri.getScheme())) {
            // Returning null lets the WebView load the request itself.
            return null;
        }
        // e.g. "cid:img1@host" passes "img1@host".
        Uri partUri = callback.resolveContentUri(uri.getSchemeSpecificPart());
        // Only content and file URIs are opened here; any other resolved URI falls back to default
        // loading.
        if (partUri == null || !("content".equals(partUri.getScheme()) || "file".equals(partUri.getScheme()))) {
            return null;
        }
        Context context = view.getContext();
        try {
            InputStream data = context.getContentResolver().openInputStream(partUri);
            String type = context.getContentResolver().getType(partUri);
            if (type == null) {
                // Without a resolver type, the type is guessed from the URI's extension and may
                // still be null.
                type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(partUri.toString()));
            }
            // A null encoding is passed, and the WebView takes over the open stream.
            return new WebResourceResponse(type, null, data);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
        // The view's context need not be an Activity, so the intent starts a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the link, false lets the WebView load it itself.
            return false;
        }
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (pageFinishedListener != null) {
            // Fired on every page finish, after the default handling.
            pageFinishedListener.onPageFinished();
        }
    }
}
