/*
 * WebView subclass that shows an HTML string. configure() sets scrolling, zoom and fit-to-width,
 * turns JavaScript off and blocks network loads. loadHtml installs a new HtmlWebViewClient before
 * loading the markup, so the callback and page-finished listener are attached before loading
 * starts.
 */
package com.elvotra.siju;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HtmlWebView extends ResizeWebView
{
    public HtmlWebView(Context context)
    {
        super(context);
    }

    public HtmlWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HtmlWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void setBlockNetwork(boolean value)
    {
        getSettings().setBlockNetworkLoads(value);
    }

    /**
     * Both callback and listener may be null. A null listener leaves the client's page-finished
     * listener unset.
     */
    public void loadHtml(@NonNull String html, @Nullable HtmlCallback callback, @Nullable PageFinishedListener listener)
    {
        setupClient(callback, listener);
        setHtmlContent(html);
    }

    /**
     * The markup is loaded as UTF-8 text/html with about:blank as base URL and no history URL.
     */
    private void setHtmlContent(@NonNull String html)
    {
        String baseUri = "about:blank";
        String contentType = "text/html";
        String encoding = "utf-8";
        String historyUrl = null;
        loadDataWithBaseURL(baseUri, html, contentType, encoding, historyUrl);
    }

    private void setupClient(@Nullable HtmlCallback callback, @Nullable PageFinishedListener listener)
    {
        HtmlWebViewClient client = HtmlWebViewClient.create(callback);
        if (listener != null)
            client.setPageFinishedListener(listener);
        setWebViewClient(client);
    }

    /**
     * Checks for either a multitouch screen or distinct fake multitouch before deciding on the
     * zoom buttons.
     */
    private void configureZoom()
    {
        PackageManager pm = getContext().getPackageManager();
        boolean hasMutitouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
                || pm.hasSystemFeature(PackageManager.FEATURE_FAKETOUCH_MULTITOUCH_DISTINCT);
        // On-screen zoom buttons only where pinch zoom is not available
        getSettings().setDisplayZoomControls(!hasMutitouch);
    }

    /**
     * Uses no cache, a wide viewport in overview mode and a fixed 100% text zoom. Images load
     * automatically, but the network block at the end stops remote resources from being fetched.
     */
    public void configure()
    {
        setVerticalScrollBarEnabled(true);
        setVerticalScrollbarOverlay(true);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setLongClickable(true);

        WebSettings s = getSettings();
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Allow zooming and fit the content to the view width
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);

        configureZoom();

        s.setJavaScriptEnabled(false);
        s.setLoadsImagesAutomatically(true);
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        s.setTextZoom(100);

        setBlockNetwork(true);
    }

    /**
     * Passed through loadHtml to the client, which receives it via setPageFinishedListener.
     */
    public interface PageFinishedListener
    {
        void onPageFinished();
    }
}
