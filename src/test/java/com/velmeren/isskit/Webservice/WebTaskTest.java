package com.velmeren.isskit.Webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentProposeTask;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentRefundTask;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ICException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The web tasks' request and answer rules against a small server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebTaskTest {
    private HttpServer mServer;
    private HttpExchange mRequest;
    private String mRequestBody;
    private int mAnswerStatus = 200;
    private String mAnswer = "{\"data\":{\"name\":\"Ten\"}}";
    private CountDownLatch mAnswerGate;

    /** Records what a task saw and how it ended. */
    private class TestTask extends AuthenticatedJsonTask {
        JSONObject received;
        Exception error;
        boolean finished;

        TestTask(int method, String resource, Map<String, Object> params) {
            super(method, resource, params);
        }

        @Override
        protected void onReceivedValidJson(JSONObject json) {
            received = json;
            super.onReceivedValidJson(json);
        }

        @Override
        protected void notifyListenerOfError(Exception e) {
            error = e;
            super.notifyListenerOfError(e);
        }

        @Override
        protected void notifyListenerOfFinish() {
            finished = true;
            super.notifyListenerOfFinish();
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mRequest = exchange;
            mRequestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (mAnswerGate != null) {
                    mAnswerGate.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            byte[] body = mAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(mAnswerStatus, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        mServer.start();
        final String baseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
        Application application = RuntimeEnvironment.getApplication();
        BroadcastManager.setup(application);
        NetworkingManager.setup(application, new NetworkingManager() {
            @Override
            public String getBaseUrl() {
                return baseUrl;
            }

            @Override
            public String getSessionKey() {
                return "session-1";
            }

            @Override
            public Map<String, String> getDefaultHeaders() {
                Map<String, String> headers = super.getDefaultHeaders();
                headers.put("DeviceUdid", "device-1");
                return headers;
            }
        });
        WebTask.setAbortEvent("COMPANY_WILL_SWITCH_EVENT");
        WebTask.setGlobalEnabler(null);
    }

    @After
    public void tearDown() {
        WebTask.setGlobalEnabler(null);
        mServer.stop(0);
    }

    private void runUntilDone(TestTask task) {
        task.execute();
        long end = System.currentTimeMillis() + 10000;
        while (task.getState() == WebTask.TaskState.IN_PROGRESS && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    @Test
    public void getSendsParamsAsQueryWithHeadersAndSessionKey() {
        Map<String, Object> params = new HashMap<>();
        params.put("version", 5);
        params.put("page", null);
        TestTask task = new TestTask(Request.Method.GET, "pos/discounts", params);

        runUntilDone(task);

        assertEquals("GET", mRequest.getRequestMethod());
        assertEquals("/api/pos/discounts", mRequest.getRequestURI().getPath());
        assertEquals("version=5", mRequest.getRequestURI().getQuery());
        assertEquals("session-1", mRequest.getRequestHeaders().getFirst("SessionKey"));
        assertEquals("device-1", mRequest.getRequestHeaders().getFirst("DeviceUdid"));
        assertEquals("Ten", task.received.optJSONObject("data").optString("name"));
        assertTrue(task.finished);
        assertEquals(WebTask.TaskState.FINISHED, task.getState());
    }

    @Test
    public void levelUpRefundGoesToItsPath() {
        LevelUpPaymentProposeTask.LevelUpResponse sale = new LevelUpPaymentProposeTask.LevelUpResponse("u-1", 0, 0, 0, 0, 10, 10, "t-1");

        assertEquals("http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/pos/payment/levelup/refund",
                new LevelUpPaymentRefundTask(sale, null).getUrl());
    }

    @Test
    public void postSendsParamsAsJsonBody() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("email", "a@b.test");
        TestTask task = new TestTask(Request.Method.POST, "employee/validate", params);

        runUntilDone(task);

        assertEquals("POST", mRequest.getRequestMethod());
        assertNull(mRequest.getRequestURI().getQuery());
        assertEquals("a@b.test", new JSONObject(mRequestBody).getString("email"));
        assertEquals(ICJsonTask.ResponseStatus.Success, task.getResponseStatus());
    }

    @Test
    public void errorAnswerGivesItsMessageCodeAndStatus() {
        mAnswerStatus = 404;
        mAnswer = "{\"message\":\"Customer not found\",\"code\":1000}";
        TestTask task = new TestTask(Request.Method.GET, "pos/customers/7", null);

        runUntilDone(task);

        assertEquals("Customer not found", task.error.getMessage());
        assertEquals(ICJsonTask.ResponseStatus.NotFound, task.getResponseStatus());
        assertEquals(1000, task.getResponseCode());
        assertNull(task.received);
        assertEquals(WebTask.TaskState.FAILED, task.getState());
    }

    @Test
    public void answerThatIsNotSuccessIsAValidationError() {
        mAnswer = "{\"isSuccess\":false,\"message\":\"Card declined\"}";
        TestTask task = new TestTask(Request.Method.POST, "pos/card", null);

        runUntilDone(task);

        assertEquals("Card declined", task.error.getMessage());
        assertEquals(ICJsonTask.ResponseStatus.ValidationError, task.getResponseStatus());
        assertNull(task.received);
    }

    @Test
    public void unreachableServerIsAConnectionError() {
        mServer.stop(0);
        TestTask task = new TestTask(Request.Method.GET, "pos/discounts", null);

        runUntilDone(task);

        assertTrue(new ICException(task.error).isConnectionError());
        assertEquals(ICJsonTask.ResponseStatus.ConnectionError, task.getResponseStatus());
    }

    @Test
    public void globalEnablerRestrictionStopsTaskBeforeRequest() {
        final Exception restriction = new Exception("time zone mismatch");
        WebTask.setGlobalEnabler(() -> restriction);
        TestTask task = new TestTask(Request.Method.GET, "pos/discounts", null);

        runUntilDone(task);

        assertEquals(restriction, task.error);
        assertNull(mRequest);
    }

    @Test
    public void abortEventStopsTaskAndDropsItsAnswer() throws Exception {
        mAnswerGate = new CountDownLatch(1);
        TestTask task = new TestTask(Request.Method.GET, "pos/discounts", null);
        task.execute();
        long end = System.currentTimeMillis() + 5000;
        while (mRequest == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }

        BroadcastManager.sendBroadcast(new Intent("COMPANY_WILL_SWITCH_EVENT"));
        shadowOf(Looper.getMainLooper()).idle();
        mAnswerGate.countDown();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WebTask.TaskState.DEFAULT, task.getState());
        assertNull(task.received);
        assertFalse(task.finished);
    }
}
