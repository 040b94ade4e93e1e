/*
 * Searches the view tree under a given view for WebViews, one full traversal per run() call, and
 * hands each match to webViewSearcherCallback as a weak reference. A shared webViewFound flag
 * stops later passes from traversing once a WebView has been seen, and tryCounter limits the
 * number of passes. After 200 passes, each further run() reports viewSearchFailed instead of
 * searching.
 */
package com.valsalor.dvsdk.threads;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LayoutTraverserUtil;
import com.valsalor.dvsdk.utils.LayoutTraverserUtilImpl.LayoutTraverserProcessor;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * Tries to find WebView inside inspectedView using LayoutTraverser. Thread uses MAX_TRY_NUMBER
 * retries
 */
public class WebViewSearcherThread extends Thread {

    private final WeakReference<View> inspectedView;
    private final LayoutTraverserUtil layoutTraverserUtil;
    /**
     * Counts run() calls, not traversals; the counter still rises when the inspected view is not a
     * ViewGroup or has been cleared.
     */
    private static final int MAX_TRY_NUMBER = 200;
    private int tryCounter = 0;
    final WebViewSearcherCallback webViewSearcherCallback;
    final LogsDispatcher logsDispatcher;
    boolean webViewFound;

    public WebViewSearcherThread(WeakReference<View> inspectedView, LayoutTraverserUtil layoutTraverserUtil, LogsDispatcher logsDispatcher, ErrorManager errorManager, WebViewSearcherCallback webViewSearcherCallback) {
        this.inspectedView = inspectedView;
        this.layoutTraverserUtil = layoutTraverserUtil;
        this.webViewSearcherCallback = webViewSearcherCallback;
        this.logsDispatcher = logsDispatcher;
    }

    /**
     * Traverses the child views of the inspected ViewGroup and triggers the viewSearchSucceeded
     * callback on webViewSearcherCallback if a child is a WebView.
     *
     * @param inspectedView reference to the view to search in
     */
    private void asynchronousInspectedViewToFindWebView(final WeakReference<View> inspectedView) {
        // A cleared reference or a plain View fails the instanceof test, so the pass does nothing.
        // webViewFound is checked only here, so every WebView reached within one traversal still
        // triggers viewSearchSucceeded.
        if (!webViewFound && inspectedView.get() instanceof ViewGroup) {
            logsDispatcher.dispatchMessage("asynchronousInspectedViewToFindWebView ", LogLevel.DEBUG);
            layoutTraverserUtil.traverse((ViewGroup) inspectedView.get(), new LayoutTraverserProcessor() {
                @Override
                public void process(View view) {
                    logsDispatcher.dispatchMessage("found view of type " + view.getClass().toString(), LogLevel.DEBUG);

                    if (view instanceof WebView) {
                        webViewFound = true;
                        // Wrapped weakly so the callback's holder does not keep the WebView alive
                        // after the layout drops it.
                        WeakReference<WebView> webViewReference = new WeakReference<WebView>((WebView) view);
                        if (null != webViewSearcherCallback) {
                            webViewSearcherCallback.viewSearchSucceeded(webViewReference);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void run() {
        logsDispatcher.dispatchMessage("WebViewSearcherThread running", LogLevel.DEBUG);

        // Once the limit is reached, failure is reported and no further search runs.
        if (tryCounter >= MAX_TRY_NUMBER) {
            if (null != webViewSearcherCallback) {
                webViewSearcherCallback.viewSearchFailed();
            }
            return;
        }

        // Example: the first call searches with tryCounter at 0 and leaves it at 1; the 201st call
        // sees 200 and reports failure.
        asynchronousInspectedViewToFindWebView(inspectedView);
        tryCounter++;
    }
}
