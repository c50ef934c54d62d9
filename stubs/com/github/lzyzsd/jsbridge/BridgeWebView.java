/* Stand-in for the bridge library com.github.lzyzsd.jsbridge, which no registry here serves:
   a WebView that passes messages between the page and Java handlers. Once a page has loaded it
   gets window.WebViewJavascriptBridge (callHandler, registerHandler, send) and the event
   WebViewJavascriptBridgeReady on document. Messages are JSON objects: {handlerName, data,
   callbackId} for a call, {responseId, responseData} for an answer. The page sends them through
   the JavaScript interface PAGE_ENTRY; Java sends them to WebViewJavascriptBridge._handle. */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Passes JSON messages between the page and Java: onPageFinished injects the page-side script, the
 * page's send is moved to the main thread, and fromPage hands each message to a pending callback,
 * a registered handler or the default handler; toPage answers through _handle.
 */
public class BridgeWebView extends WebView {

    public static final String PAGE_ENTRY = "WebViewJavascriptBridgeAndroid";

    private static final String PAGE_SIDE = "(function(){if(window.WebViewJavascriptBridge)return;"
            + "var callbacks={},handlers={},seq=0;"
            + "function post(name,data,cb){var m={handlerName:name,data:data};"
            + "if(cb){m.callbackId='js_'+(++seq);callbacks[m.callbackId]=cb;}"
            + PAGE_ENTRY + ".send(JSON.stringify(m));}"
            + "window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,cb){post(name,data,cb);},"
            + "registerHandler:function(name,h){handlers[name]=h;},"
            + "send:function(data,cb){post(null,data,cb);},"
            + "_handle:function(json){var m=JSON.parse(json);"
            + "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];"
            + "if(cb)cb(m.responseData);return;}"
            + "var h=handlers[m.handlerName];if(h)h(m.data,function(r){if(m.callbackId)"
            + PAGE_ENTRY + ".send(JSON.stringify({responseId:m.callbackId,responseData:r}));});}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "document.dispatchEvent(e);})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BridgeHandler defaultHandler = new DefaultHandler();
    private long seq;

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, PAGE_ENTRY);
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                evaluateJavascript(PAGE_SIDE, null);
            }
        });
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    public void callHandler(String name, String data, CallBackFunction function) {
        String callbackId = "java_" + (++seq);
        callbacks.put(callbackId, function);
        // A call made before a page has finished loading reaches a page with no bridge yet and is
        // lost here, whereas the library queues such startup messages until its bridge has loaded.
        toPage(new String[]{"handlerName", name, "data", data, "callbackId", callbackId});
    }

    /** The page's entry: runs on the page's thread, so the message is handled on the main one. */
    @JavascriptInterface
    public void send(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                fromPage(message);
            }
        });
    }

    private void fromPage(String message) {
        try {
            JSONObject m = new JSONObject(message);
            if (m.has("responseId")) {
                CallBackFunction function = callbacks.remove(m.getString("responseId"));
                if (function != null) {
                    function.onCallBack(m.optString("responseData", null));
                }
                return;
            }
            final String callbackId = m.optString("callbackId", null);
            BridgeHandler handler = handlers.get(m.optString("handlerName", null));
            (handler != null ? handler : defaultHandler).handler(m.optString("data", null), new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    if (callbackId != null) {
                        toPage(new String[]{"responseId", callbackId, "responseData", data});
                    }
                }
            });
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a bridge message: " + message, e);
        }
    }

    private void toPage(String[] fields) {
        JSONObject m = new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2) {
                m.put(fields[i], fields[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        evaluateJavascript("WebViewJavascriptBridge._handle(" + JSONObject.quote(m.toString()) + ")", null);
    }
}
