/*
 * Runs AuthHttpClient against a local MockWebServer that is started before each test and shut
 * down, with the shared client, after it. Each test queues canned responses first and then issues
 * calls that consume them in order. Afterwards it reads the recorded requests in that same order
 * to check the method, body and headers. The tests cover JSON requests and replies, raw string and
 * open-response calls, and errors. They also cover signed versus unsigned requests, hand-built
 * signature headers and reuse of a client after close. Signatures are checked by recomputing the
 * digest and HMAC independently from what the server received.
 */
package skynet.boot.auth.sdk.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import skynet.boot.auth.sdk.AuthUtils;
import skynet.boot.auth.sdk.HttpMethod;

public class AuthHttpClientTest {
    /**
     * Captures the signature value and requires api_key "myKey" to come before it in the
     * Authorization header.
     */
    private static final Pattern SIGNATURE = Pattern.compile("api_key=\"myKey\".*signature=\"([^\"]+)\"");

    private final MockWebServer server = new MockWebServer();
    /**
     * An unsigned client, shared by every test and closed after each one.
     */
    private final AuthHttpClient client = new AuthHttpClient(5000);

    /**
     * Public fields so the JSON reply {"name":"rex","age":3} can bind to it.
     */
    public static class Pet {
        public String name;
        public int age;
    }

    @Before
    public void start() throws IOException {
        server.start();
    }

    @After
    public void stop() throws Exception {
        client.close();
        server.shutdown();
    }

    @Test
    public void typedRequestsSendJsonAndParseTheAnswer() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"id\":7}"));
        server.enqueue(new MockResponse().setBody("{\"name\":\"rex\",\"age\":3}"));
        // A blank reply body, expected later to yield a null result.
        server.enqueue(new MockResponse().setBody("  "));

        final Map<String, Object> body = new HashMap<>();
        body.put("name", "rex");
        final Map<String, Integer> created = client.post(server.url("/pets").toString(), Collections.singletonMap("X-Trace", "t1"), body,
                new TypeReference<Map<String, Integer>>() {
                });
        assertEquals(Integer.valueOf(7), created.get("id"));
        final RecordedRequest post = server.takeRequest();
        // The map body goes out serialized as compact JSON.
        assertEquals("{\"name\":\"rex\"}", post.getBody().readUtf8());
        assertEquals("t1", post.getHeader("X-Trace"));
        assertTrue(post.getHeader("Content-Type").startsWith("application/json"));

        final Pet pet = client.get(server.url("/pets/1").toString(), null, Pet.class);
        assertEquals("rex", pet.name);
        assertEquals(3, pet.age);
        assertEquals("GET", server.takeRequest().getMethod());

        assertNull(client.get(server.url("/empty").toString(), null, Pet.class));
    }

    @Test
    public void rawRequestsGiveTheBodyOrTheOpenResponse() throws Exception {
        server.enqueue(new MockResponse().setBody("plain"));
        server.enqueue(new MockResponse().setResponseCode(204));

        assertEquals("plain", client.execute("PUT", server.url("/raw").toString(), null, "x"));
        // A String body is still JSON-encoded, so "x" is sent as a quoted JSON string.
        assertEquals("\"x\"", server.takeRequest().getBody().readUtf8());

        // executeRequest hands back the unread Response, which the caller must close.
        try (Response response = client.executeRequest("DELETE", server.url("/raw").toString(), null, null)) {
            assertEquals(204, response.code());
        }
        assertEquals("DELETE", server.takeRequest().getMethod());
    }

    @Test
    public void failuresThrow() throws Exception {
        // The errorMsg header text is expected inside the thrown IOException message.
        server.enqueue(new MockResponse().setResponseCode(401).setHeader("errorMsg", "bad signature"));
        server.enqueue(new MockResponse().setResponseCode(500));
        final String url = server.url("/fail").toString();

        assertIoError("code:401, message:bad signature", () -> client.get(url, null, Map.class));
        // Without an errorMsg header, the message is expected to carry "code=500".
        assertIoError("code=500", () -> client.execute(HttpMethod.GET, url, null, null));
        try {
            // A blank url is refused before any request is sent, which is why only two responses
            // are queued.
            client.get(" ", null, Map.class);
            fail("a blank url must be refused");
        } catch (IllegalArgumentException expected) {
            // expected
        }
    }

    @Test
    public void signedClientAddsVerifiableHeadersAndUnsignedClientNone() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        server.enqueue(new MockResponse().setBody("{}"));
        try (AuthHttpClient signed = new AuthHttpClient("myKey", "mySecret", 5000)) {
            // The query "x=1" is part of the request line that gets signed.
            signed.post(server.url("/sign?x=1").toString(), null, Collections.singletonMap("a", "b"), Map.class);
        }
        assertSignedWith("mySecret", server.takeRequest());

        client.head(server.url("/plain").toString(), null, Map.class);
        assertNull(server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void handMadeHeadersSignTheRequest() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        final String url = server.url("/hand").toString();

        // Hand-made headers are passed as extra headers; a GET has no body, so both sides digest
        // empty bytes.
        client.get(url, AuthUtils.assembleAuthorizationHeaders(HttpMethod.GET, url, "myKey", "mySecret", null), Map.class);
        assertSignedWith("mySecret", server.takeRequest());
    }

    @Test
    public void closedClientBuildsFreshClients() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"n\":1}"));
        server.enqueue(new MockResponse().setBody("{\"n\":2}"));
        final String url = server.url("/again").toString();

        client.get(url, null, Map.class);
        client.close();
        // The client is expected to work again after close.
        assertEquals(2, client.get(url, null, Map.class).get("n"));
        server.takeRequest();
        // MockWebServer numbers requests per connection, so 0 means the second call opened a new
        // connection.
        assertEquals("the pooled connection is closed", 0, server.takeRequest().getSequenceNumber());
    }

    /**
     * Lets the lambdas throw checked exceptions.
     */
    private interface Call {
        void run() throws Exception;
    }

    /**
     * Only an IOException is caught; any other exception propagates and fails the test.
     */
    private static void assertIoError(final String expectedPart, final Call call) throws Exception {
        try {
            call.run();
            fail("an IOException was expected");
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(expectedPart));
        }
    }

    /**
     * The received Host header must equal the raw authority that AuthUtils signed.
     */
    private static void assertSignedWith(final String secret, final RecordedRequest request) throws Exception {
        final String digest = request.getHeader("Digest");
        // The body buffer is read once here, so it is consumed.
        final byte[] body = request.getBody().readByteArray();
        assertEquals("SHA-256=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)), digest);

        final String signingString = "host: " + request.getHeader("Host") + "\ndate: " + request.getHeader("Date") + "\n"
                + request.getRequestLine() + "\ndigest: " + digest;
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        final Matcher matcher = SIGNATURE.matcher(request.getHeader("Authorization"));
        // find() must succeed before group(1) can be read.
        assertTrue(request.getHeader("Authorization"), matcher.find());
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(signingString.getBytes(StandardCharsets.UTF_8))), matcher.group(1));
    }
}
