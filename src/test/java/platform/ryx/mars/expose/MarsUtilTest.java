/*
 * Drives MarsUtil.post, its double-verify HTTPS form and HttpUtil's clients against the StandIn
 * server, then checks each answer both as the caller received it and in the server's recorded
 * state. MarsUtil calls report to a Target by method name, with one Message per step, while
 * HttpUtil and raw client calls report to a Got handler. Each test blocks in StandIn.await until a
 * done condition holds, then asserts. Server state is reset before every test, so request counts
 * and the last recorded request belong to the current test only.
 */
package platform.ryx.mars.expose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import com.loopj.android.http.RequestParams;
import com.ralnonia.custservice.StandIn;
import com.ralnonia.custservice.net.RYXAsyncHttpResponseHandler;
import com.ralnonia.custservice.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MarsUtil.post and its HTTPS double-verify form, HttpUtil's clients, get and post, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MarsUtilTest {
    /**
     * Login path used for plain HTTP, for both TLS posts and for the token lookup in
     * httpUtilGetAndPost.
     */
    private static final String LOGIN = "ryx-payment/public/custservice/login";

    /** A target as apps write it: a public method taking the Message. */
    public static class Target {
        /**
         * One entry per non-progress message, in arrival order, formatted as "what serviceFlag
         * obj", so a start step with no payload reads like "<start code> login null".
         */
        final List<String> steps = new ArrayList<>();

        public void got(Message m) {
            // Progress messages are skipped so that the recorded sequence is exactly start,
            // result, finish, which the tests count as three.
            if (m.what != MarsUtil.HTTP_PROGRESS) {
                steps.add(m.what + " " + m.getData().getString("serviceFlag") + " " + m.obj);
            }
        }

        /**
         * True once the last step is a finish; the trailing space in the prefix stops a longer
         * code that begins with the same digits from matching.
         */
        boolean done() {
            return !steps.isEmpty() && steps.get(steps.size() - 1).startsWith(MarsUtil.HTTP_FINISH + " ");
        }
    }

    /**
     * Captures the outcome of direct HttpUtil or AsyncHttpClient calls; body stays null on
     * failure, and done is set in onFinish, which is what callers wait on.
     */
    static class Got extends RYXAsyncHttpResponseHandler {
        String body;
        Throwable error;
        boolean done;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            body = HttpUtil.getStringResult(responseBody);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
            error = e;
        }

        @Override
        public void onFinish() {
            done = true;
        }
    }

    @BeforeClass
    public static void startStandIn() {
        StandIn.start();
    }

    @Before
    public void reset() throws Exception {
        // Clears recorded requests so the count of 2 in httpsWithClientCertificate and the last()
        // lookups see only this test's calls.
        StandIn.call("POST", "_reset");
    }

    @Test
    public void postReportsEachStepToTheTarget() throws Exception {
        Target t = new Target();
        // "got" names the Target method to call and "login" is the serviceFlag echoed in each
        // message's data.
        MarsUtil.post(StandIn.url(LOGIN), login("13800000001"), t, "got", "login");
        StandIn.await(t::done);
        assertEquals(3, t.steps.size());
        assertEquals(MarsUtil.HTTP_START + " login null", t.steps.get(0));
        assertTrue(t.steps.get(1).startsWith(MarsUtil.HTTP_SUCCESS + " login {"));
        // The success step's payload starts at the first '{', so the substring from there is the
        // JSON body.
        assertTokenOf("13800000001", t.steps.get(1).substring(t.steps.get(1).indexOf('{')));
        assertEquals(MarsUtil.HTTP_FINISH + " login null", t.steps.get(2));

        Target missing = new Target();
        // An unknown path must still give start, failure and finish, with the failure payload
        // carrying the server's "no such call" text.
        MarsUtil.post(StandIn.url("ryx-payment/no/such"), login("13800000001"), missing, "got", "bad");
        StandIn.await(missing::done);
        assertEquals(3, missing.steps.size());
        assertTrue(missing.steps.get(1).startsWith(MarsUtil.HTTP_FAILURE + " bad {"));
        assertTrue(missing.steps.get(1).contains("no such call"));
        assertEquals(MarsUtil.HTTP_FINISH + " bad null", missing.steps.get(2));
    }

    @Test
    public void httpsWithClientCertificate() throws Exception {
        String tls = "https://127.0.0.1:" + StandIn.tlsPort() + "/" + LOGIN;
        // The plain client has no client certificate, so the TLS post fails: no body, but an
        // error.
        Got plain = send(HttpUtil.getHttpClient(), tls, login("13800000003"));
        assertNull(plain.body);
        assertNotNull(plain.error);

        Target t = new Target();
        MarsUtil.postByHttpsDoubleVerify(tls, login("13800000001"), t, "got", "tls");
        StandIn.await(t::done);
        assertTrue(t.steps.get(1), t.steps.get(1).startsWith(MarsUtil.HTTP_SUCCESS + " tls {"));
        assertTokenOf("13800000001", t.steps.get(1).substring(t.steps.get(1).indexOf('{')));
        assertLastTls("13800000001");

        // getHttpsClient must present the same client certificate as the double-verify path, since
        // the server records CN client1 for it too.
        Got https = send(HttpUtil.getHttpsClient(), tls, login("13800000002"));
        assertTokenOf("13800000002", https.body);
        assertLastTls("13800000002");
        // Three posts were made, but only the two with a client certificate are recorded; the
        // failed plain attempt adds none.
        assertEquals(2, StandIn.state().getJSONArray("requests").length());
    }

    @Test
    public void httpUtilGetAndPost() throws Exception {
        Got post = new Got();
        HttpUtil.post(StandIn.url(LOGIN), login("13800000003"), post);
        StandIn.await(() -> post.done);
        // The token issued at login becomes the only parameter of the following GET.
        String token = assertTokenOf("13800000003", post.body);

        RequestParams p = new RequestParams();
        p.put("token", token);
        Got get = new Got();
        HttpUtil.get(StandIn.url("ryx-payment/custservice/user/merch/count"), p, get);
        StandIn.await(() -> get.done);
        JSONObject answer = new JSONObject(get.body);
        assertEquals("0000", answer.getString("code"));
        // The count answer must equal the number of bindings the server holds for this user,
        // compared as a string.
        int bound = StandIn.state().getJSONObject("bindings").getJSONArray("13800000003").length();
        assertEquals(String.valueOf(bound), answer.getString("result"));
        assertEquals("GET", last().getString("method"));

        Got none = new Got();
        // With null params no token is sent, and the server answers code 1002 instead of 0000.
        HttpUtil.get(StandIn.url("ryx-payment/custservice/user/merch/count"), null, none);
        StandIn.await(() -> none.done);
        assertEquals("1002", new JSONObject(none.body).getString("code"));
    }

    private static RequestParams login(String user) {
        RequestParams p = new RequestParams();
        p.put("login_name", user);
        p.put("password", "pass1234");
        return p;
    }

    /**
     * Posts on the given client and blocks until onFinish, so the returned handler is complete.
     */
    private static Got send(com.loopj.android.http.AsyncHttpClient client, String url, RequestParams p) {
        Got h = new Got();
        client.post(url, p, h);
        StandIn.await(() -> h.done);
        return h;
    }

    /** The answer holds a token the stand-in issued to the user; returns it. */
    private static String assertTokenOf(String user, String body) throws Exception {
        JSONObject answer = new JSONObject(body);
        assertEquals("0000", answer.getString("code"));
        String token = answer.getJSONObject("result").getString("token");
        assertEquals(user, StandIn.state().getJSONObject("tokens").getString(token));
        return token;
    }

    /**
     * Most recent request the server recorded; throws if none were recorded.
     */
    private static JSONObject last() throws Exception {
        JSONArray requests = StandIn.state().getJSONArray("requests");
        return requests.getJSONObject(requests.length() - 1);
    }

    /**
     * Checks the last request came over TLS, carried certificate CN client1 and was the login for
     * this user.
     */
    private static void assertLastTls(String user) throws Exception {
        JSONObject r = last();
        assertTrue(r.getBoolean("tls"));
        assertEquals("client1", r.getString("client_cn"));
        assertEquals(user, r.getJSONObject("form").getString("login_name"));
    }
}
