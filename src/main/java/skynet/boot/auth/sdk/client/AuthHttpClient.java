/*
 * Sends JSON HTTP requests through OkHttp and turns the replies into strings or fastjson-parsed
 * objects. Every verb helper and typed execute overload leads into execute(String, ...), which
 * builds the request in executeRequest and sends it on an OkHttpClient that is created lazily for
 * each scheme. Each client carries an AuthInterceptor holding this instance's apiKey and
 * apiSecret. Only a 200 reply yields a body, and any other status becomes an IOException. close
 * shuts the clients down and empties the map, so a later call builds fresh clients.
 */
package skynet.boot.auth.sdk.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import skynet.boot.auth.sdk.HttpMethod;

/**
 * Http client with apiKey/apiSecret auth header.
 *
 */
public class AuthHttpClient implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthHttpClient.class);

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Holds at most two clients, keyed by whether the URL is https. Entries are only added through
     * the synchronized getOkHttpClient.
     */
    private final Map<Boolean, OkHttpClient> okHttpClientMap = new HashMap<>(2);

    private static final int HTTP_OK = 200;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int HTTP_FORBIDDEN = 403;

    private final String apiKey;
    private final String apiSecret;

    /**
     * Milliseconds. It is read once per client, when that client is built, for the read, connect
     * and write limits, and it also appears in error logs.
     */
    private final long timeout;

    /**
     * With null credentials the interceptor adds no auth headers, so requests go out unsigned.
     */
    public AuthHttpClient(long timeout) {
        this(null, null, timeout);
    }

    public AuthHttpClient(String apiKey, String apiSecret, long timeout) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.timeout = timeout;
    }

    /**
     * GET and HEAD helpers always pass a null body, because OkHttp rejects a request body on those
     * methods.
     */
    public <T> T get(final String url, final Map<String, String> header, final TypeReference<T> type) throws Exception {
        return execute(HttpMethod.GET, url, header, null, type);
    }

    public <T> T get(final String url, final Map<String, String> header, final Class<T> clazz) throws Exception {
        return execute(HttpMethod.GET, url, header, null, clazz);
    }

    public <T> T post(final String url, final Map<String, String> header, final Object body, final TypeReference<T> type) throws Exception {
        return execute(HttpMethod.POST, url, header, body, type);
    }

    public <T> T post(final String url, final Map<String, String> header, final Object body, final Class<T> clazz) throws Exception {
        return execute(HttpMethod.POST, url, header, body, clazz);
    }

    public <T> T delete(final String url, final Map<String, String> header, final Object body, final Class<T> clazz) throws Exception {
        return execute(HttpMethod.DELETE, url, header, body, clazz);
    }

    public <T> T delete(final String url, final Map<String, String> header, final Object body, final TypeReference<T> type) throws Exception {
        return execute(HttpMethod.DELETE, url, header, body, type);
    }

    public <T> T put(final String url, final Map<String, String> header, final Object body, final Class<T> clazz) throws Exception {
        return execute(HttpMethod.PUT, url, header, body, clazz);
    }

    public <T> T put(final String url, final Map<String, String> header, final Object body, final TypeReference<T> type) throws Exception {
        return execute(HttpMethod.PUT, url, header, body, type);
    }

    public <T> T head(final String url, final Map<String, String> header, final Class<T> clazz) throws Exception {
        return execute(HttpMethod.HEAD, url, header, null, clazz);
    }

    public <T> T head(final String url, final Map<String, String> header, final TypeReference<T> type) throws Exception {
        return execute(HttpMethod.HEAD, url, header, null, type);
    }

    public <T> T execute(final HttpMethod httpMethod, final String url, final Map<String, String> header, final Object body,
                         final TypeReference<T> type)
            throws Exception {

        final String resultJson = execute(httpMethod.toString(), url, header, body);

        // A null, empty or whitespace-only reply returns null instead of reaching the parser.
        return StringUtils.isBlank(resultJson) ? null : JSON.parseObject(resultJson, type);
    }

    public <T> T execute(final HttpMethod httpMethod, final String url, final Map<String, String> header, final Object body,
                         final Class<T> clazz)
            throws Exception {

        final String resultJson = execute(httpMethod.toString(), url, header, body);
        return StringUtils.isBlank(resultJson) ? null : JSON.parseObject(resultJson, clazz);
    }

    public String execute(final HttpMethod httpMethod, final String url, final Map<String, String> header, final Object body)
            throws Exception {
        return execute(httpMethod.toString(), url, header, body);
    }

    public String execute(final String httpMethod, final String url, final Map<String, String> header, final Object body)
            throws Exception {
        // The Response is closed when this block ends, so the body has to be read into a String
        // inside it.
        try (Response response = executeRequest(httpMethod, url, header, body)) {
            // Only 200 counts as success. A 201 or 204 reply, for example, goes to the else branch
            // and throws with response.toString().
            if (response.code() == HTTP_OK) {
                assert response.body() != null;
                final String entity = response.body().string();
                LOGGER.debug("response body:{}", entity);
                return entity;
            } else {
                if (response.code() == HTTP_FORBIDDEN || response.code() == HTTP_UNAUTHORIZED) {
                    // For 401 and 403 the message comes from the errorMsg response header. If that
                    // header is absent, it reads "code:401, message:null".
                    throw new IOException(String.format("code:%s, message:%s", response.code(), response.header("errorMsg")));
                } else {
                    throw new IOException(response.toString());
                }
            }

        } catch (Exception e) {
            // An IOException, which includes ConnectException, is logged by message only because
            // the trailing argument is null. Any other exception is passed as the throwable, so
            // its stack trace is logged before it is rethrown.
            LOGGER.error("Http [{}]{}[timeout={}ms]\terror.Message={}", httpMethod, url, this.timeout, e.getMessage(), (e instanceof ConnectException) || (e instanceof IOException) ? null : e);
            throw e;
        }
    }

    /**
     * Execute request.
     */
    public Response executeRequest(final String httpMethod, final String url, final Map<String, String> header, final Object body)
            throws Exception {

        if (StringUtils.isBlank(url)) {
            throw new IllegalArgumentException("url is blank.");
        }

        LOGGER.debug("request url :{}", url);
        LOGGER.debug("request param :{}", body);

        // The body is serialized to UTF-8 JSON with fastjson. OkHttp's Builder.method throws if
        // POST or PUT get a null body, or if GET or HEAD get a non-null one, so the body must
        // match the method.
        final RequestBody requestBody = body != null ? RequestBody.create(JSON_MEDIA_TYPE, JSON.toJSONString(body)) : null;
        // A null header map becomes an empty header set.
        final Headers headers = Headers.of(header == null ? Collections.EMPTY_MAP : header);

        final Request request = new Request.Builder().method(httpMethod, requestBody).headers(headers).url(url).build();

        return executeRequest(url, request);
    }

    /**
     * Returns the live Response without closing it, so the caller owns it and must close it.
     */
    public Response executeRequest(final String url, final Request request) throws Exception {
        final Response response = getOkHttpClient(url).newCall(request).execute();

        // The guard skips serializing the whole Response unless debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("response :{}", JSON.toJSONString(response));
        }

        return response;
    }

    @Override
    public void close() throws Exception {
        try {
            // Each client's dispatcher threads are stopped and its idle pooled connections are
            // dropped.
            for (final OkHttpClient okHttpClient : okHttpClientMap.values()) {
                okHttpClient.dispatcher().executorService().shutdown();
                okHttpClient.connectionPool().evictAll();
            }

            // Clearing the map makes the next request build a new client, so the instance can
            // still be used after close.
            okHttpClientMap.clear();
        } catch (Exception e) {
            LOGGER.error("close okHttpClient error:" + e.getMessage(), e.getMessage());

        }
    }

    /**
     * One client per scheme: https urls share one, plain http the other.
     */
    private synchronized OkHttpClient getOkHttpClient(final String url) {
        final boolean isSsl = url.toLowerCase().startsWith("https://");

        if (!okHttpClientMap.containsKey(isSsl)) {
            okHttpClientMap.put(isSsl, buildHttpClient(isSsl));
        }

        return okHttpClientMap.get(isSsl);
    }

    private OkHttpClient buildHttpClient(final boolean ssl) {
        // The pool keeps up to 5 idle connections, each for 5 seconds. Both clients are built
        // identically from this instance's timeout and credentials.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectionPool(new ConnectionPool(5, 5, TimeUnit.SECONDS))
                .readTimeout(this.timeout, TimeUnit.MILLISECONDS)
                .connectTimeout(this.timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(this.timeout, TimeUnit.MILLISECONDS)
                .addInterceptor(new AuthInterceptor(apiKey, apiSecret));

        return builder.build();
    }

}
