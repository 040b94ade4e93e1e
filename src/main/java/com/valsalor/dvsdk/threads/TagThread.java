/*
 * Drives, one pass per run() call, a JavaScript handshake with an ad WebView. Each script is
 * posted to the main looper, where the WebView is used, and progress is kept in flags: the
 * main-thread callbacks set some of them and later passes read them. On API 19 and above, a pass
 * fires the SDK rendered call once and repeats the bootstrap script until it returns a valid
 * impression id. It then asks for tag info with that id, adds the companion id, and reports
 * success to jsInjectionThreadCallback once all four flags are set. Below API 19, each pass loads
 * the combined scripts blindly through loadUrl. Invalid bootstrap responses count toward
 * getJsRetryCount(); reaching that count, or losing the WebView, reports failure instead.
 */
package com.valsalor.dvsdk.threads;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * The `TagThread` class extends the `Thread` class and is responsible for performing various JavaScript
 * operations, such as injecting bootstrap data, inspecting the view, and handling callbacks. It also
 * provides methods for injecting specific JavaScript operations and verifying their responses.
 */
public class TagThread extends Thread {

    /**
     * Set on the main thread by the bootstrap callback and read by later run() passes, so a pass
     * never sees it change partway through its own scheduling.
     */
    boolean didInjectBootstrapJs;
    /**
     * Set only when the tag info callback gets a valid response, so the tag info request is posted
     * again on every pass until one succeeds.
     */
    boolean didInjectTagInfoJs;
    /**
     * Raw bootstrap result as evaluateJavascript returns it, with its JSON quotes still on;
     * injectGetTagInfo strips them.
     */
    String fromJsImpressionId;
    /**
     * Weak, so this thread does not keep the WebView alive; each pass reads it again and fails
     * when it has been cleared.
     */
    final WeakReference<WebView> inspectedView;
    final JSInjectionThreadCallback jsInjectionThreadCallback;
    final LogsDispatcher logsDispatcher;
    /**
     * Counts bootstrap responses that were invalid before a valid one arrived. It is reset to 0
     * by the first valid response and compared with getJsRetryCount() in run().
     */
    int jsRetryCounter;
    /**
     * Null until setVisit is called; until then the SDK rendered, companion id and blind
     * injections do nothing and leave their flags false, so later passes try again.
     */
    private Visit visit;
    private final BootstrapData bootstrapData;
    private final ErrorManager errorManager;
    /**
     * Set when the script is scheduled, not when it runs, so the SDK rendered call is posted at
     * most once even if the posted task returns early on a detached view.
     */
    private boolean didInjectSDKRendered;
    private boolean didInjectSDKCompanionId;

    /**
     * The TagThread constructor initializes the necessary variables and objects for the thread.
     */
    public TagThread(BootstrapData bootstrapData, WeakReference<WebView> inspectedView, JSInjectionThreadCallback jsInjectionThreadCallback, LogsDispatcher logsDispatcher, ErrorManager errorManager) {
        // errorManager is only used by run() to handle an exception thrown during a pass.
        this.bootstrapData = bootstrapData;
        this.inspectedView = inspectedView;
        this.jsInjectionThreadCallback = jsInjectionThreadCallback;
        this.errorManager = errorManager;
        jsRetryCounter = 0;
        this.logsDispatcher = logsDispatcher;
    }

    /**
     * Used below API 19: loads the bootstrap JS together with the SDK rendered and companion id calls
     * through loadUrl, without reading any response.
     */
    private void injectBlindBootstrapDataWithVisitImpressionId(WebView view) {
        // Builds one script of the form "<bootstrap>; <rendered>; <companion>" with the quoted
        // impression id and TPS address filled in, because no response can be read on this path to
        // drive the steps one at a time.
        if (visit != null) {
            String tempSdkRendered = bootstrapData.getBootstrapDataJsApiFunctions().getFireSdkRenderedFunction();
            tempSdkRendered = tempSdkRendered.replace("{SDKImpId}", "\'" + visit.getImpressionId() + "\'");
            tempSdkRendered = tempSdkRendered.replace("{tpsServerAddress}", "\'" + bootstrapData.getTpsDnsName() + "\'");
            String tempSdkCompanionId = bootstrapData.getBootstrapDataJsApiFunctions().getAddCompanionIdFunction().replace("{SDKImpId}", "\'" + visit.getImpressionId() + "\'");
            final String finalInjectableJsWithSdkImpId = bootstrapData.getJsResponse().concat("; ").concat(tempSdkRendered).concat("; ").concat(tempSdkCompanionId);
            // The WebView may only be used on the main thread, so the load is posted there rather
            // than run on this worker thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(finalInjectableJsWithSdkImpId);
                }
            });
        }
    }

    /**
     * Posts a task to the UI thread that injects the bootstrap JavaScript into the webview and handles its response.
     * @param view the webview to inject into
     */
    private void injectBootstrapJs(WebView view) {
        // Appends the impression id getter after the bootstrap script, so the value
        // evaluateJavascript reports is that getter's result.
        final String js = bootstrapData.getJsResponse().concat(" ").concat(bootstrapData.getBootstrapDataJsApiFunctions().getGetImpressionIdFunction() + ";");
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The check repeats here because the task runs later, on the main thread.
                if (Build.VERSION.SDK_INT >= 19 && view != null) {
                    view.evaluateJavascript(js, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String response) {
                            logsDispatcher.dispatchMessage("Bootstrap response JS: " + response, LogLevel.DEBUG);
                            // A response that arrives after the flag is already set is ignored.
                            // Several bootstrap posts can be outstanding, one from each pass that
                            // ran before the first callback.
                            if (didInjectBootstrapJs) {
                                return;
                            }
                            // Example: with getJsRetryCount() at 3, three "-1" responses raise the
                            // counter to 3, and the next run() reports tagInjectorFailed instead
                            // of injecting again.
                            if (!isValidJSResponse(response)) {
                                jsRetryCounter++;
                            } else {
                                // A valid response restarts the count, so earlier failures no
                                // longer move toward the limit.
                                jsRetryCounter = 0;
                                didInjectBootstrapJs = true;
                                fromJsImpressionId = response;
                                if (null != jsInjectionThreadCallback) {
                                    jsInjectionThreadCallback.tagInjectorSucceeded(inspectedView, response);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private void injectGetTagInfo(WebView view, final String fromJsImpressionId) {
        // Example: a bootstrap result of "\"abc\"" becomes abc, and {TagImpId} in the query is
        // then replaced by 'abc'.
        final String tagImpId = fromJsImpressionId.replace("\"", "");
        final String basicJs = bootstrapData.getBootstrapDataJsApiFunctions().getGetTagInfoQueryKey();
        final String js = basicJs.replace("{TagImpId}", "\'" + tagImpId + "\'");
        logsDispatcher.dispatchMessage("injectGetTagInfo request: " + js + " " + tagImpId, LogLevel.DEBUG);

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (view != null) {
                    // isAttachedToWindow exists only from API 19, hence the version guard and the
                    // NewApi suppression on the method; a detached view is skipped and the request
                    // is posted again on a later pass.
                    if (Build.VERSION.SDK_INT >= 19 && !view.isAttachedToWindow()) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= 19) {
                        view.evaluateJavascript(js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String response) {
                                // Quotes are removed before validation, so a JSON string "-1" is
                                // rejected just like a bare -1.
                                response = response.replace("\"", "");
                                // The flag check makes sure only the first valid response is
                                // reported, even when several tag info requests from earlier
                                // passes come back.
                                if (isValidJSResponse(response) && !didInjectTagInfoJs) {
                                    didInjectTagInfoJs = true;
                                    if (null != jsInjectionThreadCallback) {
                                        jsInjectionThreadCallback.tagInjectorFinishedTagInfoInjection(TagThread.this.inspectedView, response);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @SuppressLint("NewApi")
    private void injectSDKCompanionIdToJs(WebView view) {
        // Unlike tag info, the flag is set before the post, so the companion id is sent at most
        // once and its response is only logged.
        if (visit != null && !didInjectSDKCompanionId) {
            didInjectSDKCompanionId = true;
            final String basicJs = bootstrapData.getBootstrapDataJsApiFunctions().getAddCompanionIdFunction();
            final String js = basicJs.replace("{SDKImpId}", "\'" + visit.getImpressionId() + "\'");

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        if (Build.VERSION.SDK_INT >= 19 && !view.isAttachedToWindow()) {
                            return;
                        }
                        if (Build.VERSION.SDK_INT >= 19) {
                            view.evaluateJavascript(js, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    logsDispatcher.dispatchMessage("injectSDKCompanionIdToJs request: " + js, LogLevel.DEBUG);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    @SuppressLint("NewApi")
    private void injectSDKRendered(WebView view) {
        // The {tpsServerAddress} placeholder is filled the same way as in the blind path, so both
        // paths send the same rendered call.
        if (visit != null && !didInjectSDKRendered) {
            didInjectSDKRendered = true;
            String basicJs = bootstrapData.getBootstrapDataJsApiFunctions().getFireSdkRenderedFunction();
            basicJs = basicJs.replace("{SDKImpId}", "\'" + visit.getImpressionId() + "\'");
            basicJs = basicJs.replace("{tpsServerAddress}", "\'" + bootstrapData.getTpsDnsName() + "\'");

            final String js = basicJs;

            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        if (Build.VERSION.SDK_INT >= 19 && !view.isAttachedToWindow()) {
                            return;
                        }
                        if (Build.VERSION.SDK_INT >= 19) {
                            view.evaluateJavascript(js, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                    logsDispatcher.dispatchMessage("injectSDKRendered request: " + js, LogLevel.DEBUG);
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * A response is invalid when it is null, empty or the text -1; any other string, whatever its
     * content, counts as valid.
     */
    final boolean isValidJSResponse(String jsResponse){
        boolean result = true;

        if ((jsResponse == null) || (jsResponse.isEmpty())
                || jsResponse.equalsIgnoreCase("-1")
                ){
            result = false;
        }

        return result;
    }

    /**
     * Runs on the separated thread to inject the JS files
     */
    @Override
    public void run() {
        try {
            // A cleared reference means the WebView is gone, so the pass reports failure rather
            // than posting scripts to nothing.
            if (null != inspectedView && inspectedView.get() != null) {
                // The counter only grows in the bootstrap callback, so below API 19 it stays 0 and
                // this limit never stops the blind path.
                if (jsRetryCounter < bootstrapData.getJsRetryCount()) {
                    if (Build.VERSION.SDK_INT >= 19) {
                        if (!didInjectSDKRendered) {
                            injectSDKRendered(inspectedView.get());
                        }
                        if (!didInjectBootstrapJs) {
                            injectBootstrapJs(inspectedView.get());
                        }
                        // Depends on a flag set by a callback, so tag info and the companion id
                        // can at the earliest be scheduled on the pass after the bootstrap
                        // response arrives.
                        if (didInjectBootstrapJs && !didInjectTagInfoJs) {
                            injectGetTagInfo(inspectedView.get(), fromJsImpressionId);
                        }
                        if (didInjectBootstrapJs && !didInjectSDKCompanionId) {
                            injectSDKCompanionIdToJs(inspectedView.get());
                        }
                        // didInjectSDKCompanionId is set in the same pass that schedules it, but
                        // didInjectTagInfoJs waits for its callback.
                        // tagInjectorFinishedAllInjections therefore fires on each pass in which
                        // all four flags are already set.
                        if ((true == didInjectSDKRendered)
                                && (true == didInjectBootstrapJs)
                                && (true == didInjectSDKCompanionId)
                                && (true == didInjectTagInfoJs)) {
                            if (null != jsInjectionThreadCallback) {
                                jsInjectionThreadCallback.tagInjectorFinishedAllInjections(inspectedView);
                            }
                        }
                    } else {
                        // No flag limits this path, so the combined script is loaded again on
                        // every pass that reaches it.
                        injectBlindBootstrapDataWithVisitImpressionId(inspectedView.get());
                    }
                } else {
                    jsInjectionThreadCallback.tagInjectorFailed(inspectedView);
                }
            } else {
                jsInjectionThreadCallback.tagInjectorFailed(inspectedView);
            }
        } catch (Exception e) {
            // Any exception from a pass goes to the error manager and does not escape the thread.
            errorManager.handleError(e);
        }
    }

    /**
     * @param visit Object containing the visit data
     */
    public void setVisit(Visit visit) {
        this.visit = visit;
    }
}
