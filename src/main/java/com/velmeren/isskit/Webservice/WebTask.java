/*
 * Builds one HTTP request from the method, resource and parameters, sends it through
 * NetworkingManager's shared queue and reports the outcome to a listener through a small state
 * machine. execute checks restrictions, moves to IN_PROGRESS, registers for the abort broadcast
 * and queues a StringRequest. That request's callbacks lead to onResponseReceived or onError,
 * which subclasses override to parse the body. Finish and error both unregister the abort receiver
 * and set FINISHED or FAILED, while stop cancels the request. URL, headers and session key are
 * read from NetworkingManager's current instance each time, so setup must run before execute.
 */
package com.velmeren.isskit.Webservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ICException;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request against the back office (NetworkingManager's base URL plus the resource), run
 * on the shared request queue. It reports start, progress, finish and failure to its listener.
 * A running task stops when the abort event is broadcast; no task starts while the global enabler
 * names a restriction.
 */
public abstract class WebTask implements Serializable {
    /**
     * DEFAULT before a run or after stop, IN_PROGRESS from the start notification, then FINISHED
     * or FAILED. A FAILED state makes the next execute count as a retry.
     */
    public enum TaskState {
        DEFAULT, IN_PROGRESS, FINISHED, FAILED
    }

    /**
     * A restricted execute still calls onTaskStarted before onTaskFailed. No method in this class
     * calls onTaskDataPageChanged.
     */
    public interface WebTaskListener {
        void onTaskStarted(WebTask task);

        void onTaskProgressChanged(WebTask task, float progress);

        void onTaskDataPageChanged(WebTask task, int pageIndex, int totalPages);

        void onTaskFailed(WebTask task, Exception exception);

        void onTaskFinished(WebTask task);
    }

    /**
     * Returns why no web task may run now, or null.
     */
    public interface GlobalEnabler {
        Exception validateRestrictions();
    }

    static final String SESSION_KEY_HEADER = "SessionKey";
    /**
     * Milliseconds, passed to Volley's retry policy as the socket timeout of the single attempt.
     */
    private static final int DEFAULT_TIMEOUT = 20000;

    /**
     * The broadcast action that aborts every running task; null or empty turns abort handling off.
     */
    private static String sAbortEvent;
    /**
     * Shared by all tasks and consulted on every execute through validateRestrictions.
     */
    private static GlobalEnabler sGlobalEnabler;

    private final int mMethod;
    private final String mResource;
    private Map<String, Object> mParams;
    private int mTimeout = DEFAULT_TIMEOUT;
    private TaskState mState = TaskState.DEFAULT;
    /**
     * Counts executes that follow a failure and is never reset here.
     */
    private int mRetriesCount = 0;
    /**
     * Serialized with the task, unlike the listener, request, receiver and stop flag, which are
     * transient: after deserialization the listener is null and the flag is false.
     */
    private String mResponseString;
    private transient WebTaskListener mListener;
    private transient Request<?> mRequest;
    private transient BroadcastReceiver mAbortReceiver;
    /**
     * Makes stop run only once per run; execute clears it so a stopped task can run again.
     */
    private transient boolean mIsStopped = false;

    public static void setAbortEvent(String abortEvent) {
        sAbortEvent = abortEvent;
    }

    public static void setGlobalEnabler(GlobalEnabler globalEnabler) {
        sGlobalEnabler = globalEnabler;
    }

    /**
     * A GET with no resource and an empty parameter map.
     */
    protected WebTask() {
        this(Request.Method.GET, null, null);
    }

    protected WebTask(int method, String resource, Map<String, Object> params) {
        mMethod = method;
        mResource = resource;
        setParams(params);
    }

    public WebTaskListener getListener() {
        return mListener;
    }

    public void setListener(WebTaskListener listener) {
        mListener = listener;
    }

    public TaskState getState() {
        return mState;
    }

    public int getRetriesCount() {
        return mRetriesCount;
    }

    protected int getMethod() {
        return mMethod;
    }

    /**
     * Any other method code, such as HEAD or OPTIONS, is named GET here, which only affects
     * toString and log lines.
     */
    public String getMethodName() {
        switch (getMethod()) {
            case Request.Method.POST:
                return "POST";
            case Request.Method.PUT:
                return "PUT";
            case Request.Method.DELETE:
                return "DELETE";
            case Request.Method.PATCH:
                return "PATCH";
            default:
                return "GET";
        }
    }

    public String getResource() {
        return mResource;
    }

    public Map<String, Object> getParams() {
        return mParams;
    }

    /**
     * Keeps a copy, so the task may add to its parameters.
     */
    public void setParams(Map<String, Object> params) {
        // A null map becomes an empty one, so getParams is never null unless overridden.
        mParams = params != null ? new HashMap<>(params) : new HashMap<String, Object>();
    }

    public String getParamsJsonString() {
        Map<String, Object> params = getParams();
        // The null branch only matters for an override of getParams; an empty map gives "{}", and
        // {id=5} gives {"id":5}.
        return params != null ? new JSONObject(params).toString() : "";
    }

    public int getTimeout() {
        return mTimeout;
    }

    public void setTimeOut(int timeout) {
        mTimeout = timeout;
    }

    /**
     * The base URL joined with the resource; a resource that is a whole URL stands alone.
     */
    public String getUrl() {
        String resource = getResource() != null ? getResource() : "";
        // The prefix check is case-sensitive, so only lower-case schemes count as a whole URL.
        if (resource.startsWith("http://") || resource.startsWith("https://")) {
            return resource;
        }
        String baseUrl = NetworkingManager.getInstance().getBaseUrl();
        baseUrl = baseUrl != null ? baseUrl : "";
        // Exactly one slash ends up between the parts. Base "x/" with "/orders" gives "x/orders",
        // base "x" with "orders" gives "x/orders", and a null resource gives the base alone.
        if (baseUrl.endsWith("/") && resource.startsWith("/")) {
            return baseUrl + resource.substring(1);
        }
        if (!baseUrl.isEmpty() && !baseUrl.endsWith("/") && !resource.isEmpty() && !resource.startsWith("/")) {
            return baseUrl + "/" + resource;
        }
        return baseUrl + resource;
    }

    /**
     * The default headers; a request to the back office also carries the session key.
     */
    public Map<String, String> getHeaders() {
        NetworkingManager networkingManager = NetworkingManager.getInstance();
        Map<String, String> headers = networkingManager.getDefaultHeaders();
        String sessionKey = networkingManager.getSessionKey();
        String baseUrl = networkingManager.getBaseUrl();
        String url = getUrl();
        // The key is sent only when the URL starts with the base URL, so a whole-URL resource
        // pointing elsewhere goes out without it, and an empty base URL never gets it.
        if (!TextUtils.isEmpty(sessionKey) && !TextUtils.isEmpty(baseUrl) && url != null && url.startsWith(baseUrl)) {
            headers.put(SESSION_KEY_HEADER, sessionKey);
        }
        return headers;
    }

    /**
     * Whether the parameters go into the URL query (GET) rather than into the body.
     */
    protected boolean shouldAppendParamsInUrl() {
        return getMethod() == Request.Method.GET;
    }

    /**
     * The parameters as JSON, unless they go into the URL.
     */
    protected String getRequestBody() {
        // Null for GET, so the request has no body; any other method sends JSON, even "{}" for no
        // parameters.
        return shouldAppendParamsInUrl() ? null : getParamsJsonString();
    }

    protected String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    /**
     * A task that may be left out of a sync when it cannot run.
     */
    public boolean allowToSkip() {
        return false;
    }

    /**
     * Why the task may not run now (the global enabler's answer by default), or null.
     */
    protected Exception validateRestrictions() {
        return sGlobalEnabler != null ? sGlobalEnabler.validateRestrictions() : null;
    }

    public void execute() {
        // A restricted task never touches the network but still goes through start and failure
        // notifications, so the listener sees the same sequence as for a failed request.
        Exception restriction = validateRestrictions();
        if (restriction != null) {
            LogManager.log("%s not executed: %s", this, restriction.getMessage());
            notifyListenerOfStart();
            notifyListenerOfError(restriction);
            return;
        }
        // Read before notifyListenerOfStart overwrites the state; a run that failed for a
        // restriction also counts as a retry next time.
        if (mState == TaskState.FAILED) {
            mRetriesCount++;
        }
        mIsStopped = false;
        notifyListenerOfStart();
        // Registered before queuing, so an abort broadcast during the request reaches stop.
        observeAbortEvent(true);
        performHttpRequest();
    }

    /**
     * Cancels the request; its answer is dropped. A listener is told the task finished, unless it
     * already finished, failed or stopped.
     */
    public void stop() {
        if (mIsStopped) {
            return;
        }
        mIsStopped = true;
        observeAbortEvent(false);
        // A cancelled Volley request delivers neither callback, so no result reaches the handlers
        // below.
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        // A task that already reported keeps FINISHED or FAILED. An unfinished one, even one never
        // executed, is reset to DEFAULT and reported through onTaskFinished, so a listener tells
        // an abort from success by the DEFAULT state.
        if (mState == TaskState.FINISHED || mState == TaskState.FAILED) {
            return;
        }
        mState = TaskState.DEFAULT;
        if (mListener != null) {
            mListener.onTaskFinished(this);
        }
    }

    private void observeAbortEvent(boolean observe) {
        // With no abort event, both registering and unregistering are skipped.
        if (TextUtils.isEmpty(sAbortEvent)) {
            return;
        }
        // The receiver field makes a second register or unregister do nothing.
        if (observe && mAbortReceiver == null) {
            mAbortReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogManager.log("%s aborted by %s", WebTask.this, intent.getAction());
                    // stop unregisters this receiver and cancels the request.
                    stop();
                }
            };
            BroadcastManager.observeBroadcast(true, sAbortEvent, mAbortReceiver);
        } else if (!observe && mAbortReceiver != null) {
            BroadcastManager.observeBroadcast(false, sAbortEvent, mAbortReceiver);
            mAbortReceiver = null;
        }
    }

    /**
     * The URL, with the parameters as query when they go there (null values left out).
     */
    protected String getRequestUrl() {
        String url = getUrl();
        Map<String, Object> params = getParams();
        if (!shouldAppendParamsInUrl() || params == null || params.isEmpty()) {
            return url;
        }
        // Uri.Builder encodes keys and values, and values are rendered with String.valueOf:
        // {page=2, q=null} adds only page=2. Order follows HashMap iteration, not the caller's
        // order.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        return builder.build().toString();
    }

    protected Request createRequest() {
        StringRequest request = new StringRequest(getMethod(), getRequestUrl(), response -> {
            // Cleared first, so a stop called from inside the handlers finds nothing to cancel.
            mRequest = null;
            // Stored before onResponseReceived, so getResponseString already returns the body
            // while a subclass parses it.
            mResponseString = response;
            onResponseReceived(response);
        }, error -> {
            mRequest = null;
            onError(createError(error));
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Volley calls these overrides when it sends the request, so headers, content type
                // and body are computed then, not when the request is created.
                return WebTask.this.getHeaders();
            }

            @Override
            public String getBodyContentType() {
                return WebTask.this.getBodyContentType();
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                String body = getRequestBody();
                return body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
            }

            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                // Answers are read as UTF-8 whatever the server names.
                return com.android.volley.Response.success(new String(response.data, StandardCharsets.UTF_8), null);
            }
        };
        // No caching and zero retries with backoff 1, so a failure is reported after one attempt
        // lasting up to getTimeout() milliseconds; a repeat needs another execute.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(getTimeout(), 0, 1f));
        return request;
    }

    protected void performHttpRequest() {
        RequestQueue queue = NetworkingManager.getRequestQueue();
        // Null when NetworkingManager.setup was never called; the task then fails at once, and the
        // error notification unregisters the abort receiver.
        if (queue == null) {
            onError(new ICException("Networking is not set up"));
            return;
        }
        mRequest = createRequest();
        queue.add(mRequest);
    }

    /**
     * The error for a failed request: a timeout, a failed connection, or the server's answer.
     */
    protected Exception createError(VolleyError error) {
        // Checked first because a timeout has no networkResponse and would otherwise be reported
        // as a failed connection. A 404 answer becomes "Server error 404".
        if (error instanceof TimeoutError) {
            return new ICException("Request timeout", error);
        }
        if (error.networkResponse == null) {
            return new ICException("Connection to the server failed", error);
        }
        return new ICException(String.format("Server error %d", error.networkResponse.statusCode), error);
    }

    protected static String getResponseText(VolleyError error) {
        // Decodes the error body as UTF-8, or gives null when there was no answer or it had no
        // data.
        return error.networkResponse != null && error.networkResponse.data != null
                ? new String(error.networkResponse.data, StandardCharsets.UTF_8) : null;
    }

    /**
     * The body of the last answer.
     */
    protected String getResponseString() {
        return mResponseString;
    }

    protected void setResponseString(String responseString) {
        mResponseString = responseString;
    }

    /**
     * The base ignores the body and finishes; an override that parses must end by notifying finish
     * or error itself.
     */
    protected void onResponseReceived(String response) {
        notifyListenerOfFinish();
    }

    protected void onError(Exception e) {
        notifyListenerOfError(e);
    }

    protected void logServerResponse() {
        LogManager.log("%s server response: %s", this, getResponseString());
    }

    protected void notifyListenerOfStart() {
        // Set before the callback, so the listener already sees IN_PROGRESS.
        mState = TaskState.IN_PROGRESS;
        if (mListener != null) {
            mListener.onTaskStarted(this);
        }
    }

    protected void notifyListenerOfProgress(float progress) {
        // Leaves the state unchanged.
        if (mListener != null) {
            mListener.onTaskProgressChanged(this, progress);
        }
    }

    protected void notifyListenerOfFinish() {
        // Unregistered first, so the abort receiver does not outlive the run.
        observeAbortEvent(false);
        mState = TaskState.FINISHED;
        if (mListener != null) {
            mListener.onTaskFinished(this);
        }
    }

    protected void notifyListenerOfError(Exception exception) {
        observeAbortEvent(false);
        mState = TaskState.FAILED;
        if (mListener != null) {
            mListener.onTaskFailed(this, exception);
        }
    }

    @Override
    public String toString() {
        // The text used in log lines, for example "JsonTask(POST orders)"; a null resource prints
        // as null.
        return String.format("%s(%s %s)", getClass().getSimpleName(), getMethodName(), getResource());
    }
}
