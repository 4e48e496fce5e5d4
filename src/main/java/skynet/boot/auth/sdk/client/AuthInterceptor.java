/*
 * An OkHttp interceptor that signs outgoing requests when both apiKey and apiSecret are non-blank.
 * It copies the request body out as UTF-8 text and passes method, full URL, key, secret and body
 * to AuthUtils.assembleAuthorizationHeaders. Every returned header is then added to a rebuilt
 * request before the chain proceeds. When either credential is blank, the request passes through
 * unchanged.
 */
package skynet.boot.auth.sdk.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import skynet.boot.auth.sdk.AuthUtils;
import skynet.boot.auth.sdk.HttpMethod;

class AuthInterceptor implements Interceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthInterceptor.class);

    private final String apiKey;

    private final String apiSecret;

    public AuthInterceptor(final String apiKey, final String apiSecret) {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
    }

    /**
     * Add access auth header to request.
     */
    @Override
    public Response intercept(final Chain chain) throws IOException {
        final Request request = chain.request();

        // With one argument, isNoneBlank means not null, not empty and not whitespace only.
        if (StringUtils.isNoneBlank(apiKey) && StringUtils.isNoneBlank(apiSecret)) {
            LOGGER.debug("add app [{}] auth header..", apiKey);

            String body = null;
            // The body is read only when its declared length is positive. A length of 0, or -1
            // when unknown, leaves body null for signing.
            if (chain.request().body() != null && chain.request().body().contentLength() > 0) {
                // The body is written into a separate in-memory buffer so its bytes can be turned
                // into a String for the signature.
                final BufferedSink sink = new Buffer();
                chain.request().body().writeTo(sink);
                body = new String(sink.buffer().readByteArray(), StandardCharsets.UTF_8);

                LOGGER.trace("body:{}", body);
            }

            final String httpMethod = request.method();
            final String srcUrl = request.url().toString();

            final Map<String, String> headers = AuthUtils.assembleAuthorizationHeaders(HttpMethod.resolve(httpMethod), srcUrl, apiKey, apiSecret, body);

            final Request.Builder builder = request.newBuilder();

            headers.forEach((k, v) -> {
                // addHeader appends rather than replaces, so a caller-supplied header of the same
                // name stays alongside the auth header.
                builder.addHeader(k, v);
                LOGGER.debug("[add auth header]{}:\t{}", k, v);
            });

            return chain.proceed(builder.build());
        }

        return chain.proceed(request);
    }
}
