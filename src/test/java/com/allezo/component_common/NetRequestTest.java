/*
 * Runs both request APIs against a local TestServer whose answer depends on the path. The v1
 * listener API is run through the ConfigManager default and through an OkHttpRequestImp set into
 * it. The net2 API is run with blocking calls that return a Response and with callbacks on the
 * main looper. Each test gets a fresh manager and server, so server.requests indexes follow the
 * order of calls within that test.
 */
package com.allezo.component_common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import androidx.collection.ArrayMap;

import com.allezo.component_common.net.INetRequest;
import com.allezo.component_common.net.OkHttpRequestImp;
import com.allezo.component_common.net2.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NetRequestTest {

    /**
     * Field names match the keys of FOO, so a parsed answer fills name and n.
     */
    static class Foo {
        String name;
        int n;
    }

    /**
     * What a v1 listener was given.
     */
    static final class Result {
        /**
         * Written last on the listener's thread; the volatile write makes the other fields visible
         * to the test thread once it reads done as true.
         */
        volatile boolean done;
        boolean success;
        String response;
        Foo data;
        int code;
        String msg;
    }

    private static final String FOO = "{\"name\":\"x\",\"n\":1}";

    /**
     * Holds '+', '=', '&', '%', spaces and a non-ASCII letter, so a value survives the round trip
     * only if it is percent-encoded as UTF-8; URLDecoder turns a raw '+' back into a space.
     */
    private static final String RESERVED = "1+1=2 & 100% \u00e9";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestServer server;

    private ConfigManager manager;

    @Before
    public void setUp() throws Exception {
        manager = TestSupport.init(tmp.newFolder("download"), tmp.newFolder("cache"));
        server = new TestServer((exchange, request) -> {
            switch (exchange.getRequestURI().getPath()) {
                case "/missing":
                    TestServer.send(exchange, 404, "nope");
                    break;
                case "/empty":
                    // TestServer.send sends an empty body with length -1, so this answer is a 200
                    // with no body at all.
                    TestServer.send(exchange, 200, "");
                    break;
                case "/text":
                    TestServer.send(exchange, 200, "just text");
                    break;
                case "/cut":
                    // Part of a body that the logging interceptor leaves unread, then the
                    // connection is cut off.
                    exchange.getResponseHeaders().set("Content-Encoding", "deflate");
                    // Length 0 makes HttpServer send a chunked body of unknown length.
                    exchange.sendResponseHeaders(200, 0);
                    // Five raw bytes of FOO, which are not deflate data, so any reader that
                    // inflates them fails.
                    exchange.getResponseBody().write(FOO.getBytes(StandardCharsets.UTF_8), 0, 5);
                    exchange.getResponseBody().flush();
                    throw new IOException("cut off");
                default:
                    TestServer.send(exchange, 200, FOO);
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static ArrayMap<String, String> map(String key, String value) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Runs one v1 call with a listener of Foo and waits for its answer.
     */
    private static Result call(java.util.function.Consumer<INetRequest.OnNetRequestListener<Foo>> request)
            throws InterruptedException {
        Result result = new Result();
        request.accept(new INetRequest.OnNetRequestListener<Foo>() {
            @Override
            public void onCompleted(boolean success, String response, Foo data, int code, String msg) {
                result.success = success;
                result.response = response;
                result.data = data;
                result.code = code;
                result.msg = msg;
                result.done = true;
            }
        });
        // idleUntil drains the main looper until done, so a listener posted there gets to run; by
        // then the request is recorded, which keeps server.requests indexes in call order.
        TestSupport.idleUntil(() -> result.done);
        return result;
    }

    /**
     * Runs GET, form POST, JSON POST and two encoding checks through one v1 implementation;
     * indexes 0 to 4 of server.requests follow that order.
     */
    private void assertFooRequests(INetRequest net) throws InterruptedException {
        Result get = call(listener -> net.get(server.url("/foo"), map("a", "1"), listener));
        assertTrue(get.success);
        assertEquals(FOO, get.response);
        assertEquals("x", get.data.name);
        assertEquals(Status.COMPLETED.code, get.code);
        assertEquals("GET", server.requests.get(0).method);
        assertEquals("/foo?a=1", server.requests.get(0).uri);

        Result post = call(listener -> net.post(server.url("/foo"), map("b", "2"), listener));
        assertEquals(1, post.data.n);
        assertEquals("POST", server.requests.get(1).method);
        // Params of a POST become the form body, not a query.
        assertEquals("b=2", server.requests.get(1).body);

        Result json = call(listener -> net.postJson(server.url("/foo"),
                map("Content-Type", "application/json"), "{\"q\":3}", listener));
        assertEquals("x", json.data.name);
        assertEquals("{\"q\":3}", server.requests.get(2).body);
        // startsWith allows a charset parameter after the media type.
        assertTrue(server.requests.get(2).contentType.startsWith("application/json"));

        call(listener -> net.get(server.url("/foo"), map("q", RESERVED), listener));
        // Cuts off the known prefix and decodes the rest; for example, '1+1' must arrive as 1%2B1
        // to decode back to '1+1'.
        assertEquals(RESERVED, decode(server.requests.get(3).uri.substring("/foo?q=".length())));
        call(listener -> net.post(server.url("/foo"), map("q", RESERVED), listener));
        assertEquals(RESERVED, decode(server.requests.get(4).body.substring("q=".length())));
    }

    private static String decode(String encoded) {
        return URLDecoder.decode(encoded, StandardCharsets.UTF_8);
    }

    @Test
    public void nativeRequestSendsParamsAndParsesTheAnswer() throws Exception {
        assertFooRequests(manager.getNetRequest());
    }

    @Test
    public void nativeRequestFailuresCarryTheirCodes() throws Exception {
        INetRequest net = manager.getNetRequest();
        Result empty = new Result();
        // An empty URL gets its answer before get returns, since done is asserted without idling
        // the looper.
        net.get("", (success, response, data, code, msg) -> {
            empty.code = code;
            empty.done = true;
        });
        assertTrue(empty.done);
        assertEquals(Status.ERROR_REQUEST_URL_EMPTY.code, empty.code);

        Result missing = call(listener -> net.get(server.url("/missing"), listener));
        assertFalse(missing.success);
        assertEquals(404, missing.code);
        // msg carries the HTTP reason phrase, not the body 'nope'.
        assertEquals("Not Found", missing.msg);
        // A 200 with no body counts as a failure with its own status code.
        assertEquals(Status.ERROR_RESPONSE_EMPTY.code, call(listener -> net.get(server.url("/empty"), listener)).code);
        Result text = call(listener -> net.get(server.url("/text"), listener));
        // A body that is not JSON fails parsing, yet the raw text still comes back as response.
        assertEquals(Status.ERROR_JSON_SYNTAX_EXCEPTION.code, text.code);
        assertEquals("just text", text.response);
    }

    @Test
    public void okHttpRequestHandedInReachesTheServer() throws Exception {
        // Replaces the default v1 implementation, so the same assertions run through the
        // OkHttp-based one.
        manager.setNetRequest(new OkHttpRequestImp());
        assertFooRequests(manager.getNetRequest());

        String refusedUrl = TestServer.refusedUrl("/foo");
        Result refused = call(listener -> manager.getNetRequest().get(refusedUrl, listener));
        assertFalse(refused.success);
        // A refused connection gives a failed answer with no parsed data.
        assertNull(refused.data);
    }

    @Test
    public void okHttpRequestFailuresReachTheListenerOnce() throws Exception {
        manager.setNetRequest(new OkHttpRequestImp());
        INetRequest net = manager.getNetRequest();
        Result empty = new Result();
        // Only checks that the listener runs before get returns; the code is not asserted here.
        net.get("", (success, response, data, code, msg) -> empty.done = true);
        assertTrue(empty.done);

        Result missing = call(listener -> net.get(server.url("/missing"), listener));
        assertFalse(missing.success);
        assertEquals(404, missing.code);
        assertEquals("Not Found", missing.msg);

        // The truncated /cut answer must end in a failed listener call; call times out after ten
        // seconds if none comes.
        assertFalse(call(listener -> net.get(server.url("/cut"), listener)).success);
    }

    @Test
    public void netRequest2SyncCallsReturnTheServersAnswer() throws Exception {
        com.allezo.component_common.net2.INetRequest net = manager.getNetRequest2();
        // getSync blocks and returns the Response on the test thread, so no looper is needed.
        Response get = net.getSync(server.url("/foo"), map("a", "1"));
        assertTrue(get.isSuccess());
        assertEquals(200, get.code);
        // message is the reason phrase of the HTTP status line.
        assertEquals("OK", get.message);
        assertEquals(FOO, get.body);
        assertEquals("/foo?a=1", server.requests.get(0).uri);

        assertEquals(FOO, net.postSync(server.url("/foo"), map("b", "2")).body);
        assertEquals("b=2", server.requests.get(1).body);
        assertTrue(server.requests.get(1).contentType.startsWith("application/x-www-form-urlencoded"));

        assertEquals(200, net.postJsonSync(server.url("/foo"), "{\"q\":3}").code);
        assertEquals("{\"q\":3}", server.requests.get(2).body);
        assertTrue(server.requests.get(2).contentType.startsWith("application/json"));

        net.getSync(server.url("/foo"), map("q", RESERVED));
        assertEquals(RESERVED, decode(server.requests.get(3).uri.substring("/foo?q=".length())));
        net.postSync(server.url("/foo"), map("q", RESERVED));
        assertEquals(RESERVED, decode(server.requests.get(4).body.substring("q=".length())));

        Response missing = net.getSync(server.url("/missing"));
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.code);
        // A non-2xx answer still carries the server's body, unlike v1, where msg held the reason
        // phrase.
        assertEquals("nope", missing.body);
    }

    @Test
    public void netRequest2AsyncCallsAnswerOnTheMainLooper() throws Exception {
        com.allezo.component_common.net2.INetRequest net = manager.getNetRequest2();
        AtomicReference<Response> get = new AtomicReference<>();
        AtomicReference<Looper> looper = new AtomicReference<>();
        net.get(server.url("/foo"), (success, response) -> {
            // Records which looper ran the callback; on the main thread Looper.myLooper() is the
            // main looper.
            looper.set(Looper.myLooper());
            get.set(response);
        });
        TestSupport.idleUntil(() -> get.get() != null);
        assertSame(Looper.getMainLooper(), looper.get());
        assertEquals(FOO, get.get().body);

        AtomicReference<Response> post = new AtomicReference<>();
        net.post(server.url("/foo"), map("b", "2"), (success, response) -> post.set(response));
        AtomicReference<Response> json = new AtomicReference<>();
        net.postJson(server.url("/foo"), "{\"q\":3}", (success, response) -> json.set(response));
        TestSupport.idleUntil(() -> post.get() != null && json.get() != null);
        assertTrue(post.get().isSuccess());
        assertTrue(json.get().isSuccess());
        // Exactly three requests arrived, so no call was sent twice.
        assertEquals(3, server.requests.size());
    }

    @Test
    public void netRequest2FailuresGiveAFailedResponse() throws Exception {
        com.allezo.component_common.net2.INetRequest net = manager.getNetRequest2();
        assertEquals(Status.ERROR_REQUEST_URL_EMPTY.code, net.getSync("").code);
        // A string with no scheme gets the URL-format status code.
        assertEquals(Status.ERROR_DOWNLOAD_URL_FORMAT.code, net.getSync("not a url").code);
        assertEquals(Status.ERROR_RESPONSE_EMPTY.code, net.getSync(server.url("/empty")).code);
        // With nothing listening there is no HTTP answer, and the Response is not a success.
        assertFalse(net.getSync(TestServer.refusedUrl("/foo")).isSuccess());
    }
}
