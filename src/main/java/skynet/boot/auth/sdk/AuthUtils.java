/*
 * Builds the three headers that sign one HTTP request with HMAC-SHA256 under a shared secret. The
 * body is hashed into a Digest value, and a signing string is formed from the host, the date, the
 * request line and that digest. The signing string is keyed with the secret, and the result is
 * Base64-encoded into the Authorization header along with the api key. Nothing is cached between
 * calls, so each call stamps the current time and yields a new signature.
 */
package skynet.boot.auth.sdk;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC-SHA256 request signing: the signature covers the host, the date, the request line and the
 * digest of the body.
 */
public final class AuthUtils {
    private static final String HMAC_SHA256 = "HmacSHA256";

    private AuthUtils() {
    }

    /**
     * Headers Date, Digest and Authorization for the given request; a null body is digested as empty.
     */
    public static Map<String, String> assembleAuthorizationHeaders(final HttpMethod method, final String url, final String apiKey,
                                                                   final String apiSecret, final String body) {
        try {
            final URI uri = URI.create(url);
            final String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            final String requestLine = method.name() + " " + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " HTTP/1.1";

            // The date is in UTC and is signed, so the Date header sent must be exactly this
            // string.
            final String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
            final byte[] bodyBytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            // A null body and an empty body both give the SHA-256 of zero bytes.
            final String digest = "SHA-256=" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bodyBytes));

            // The verifier must rebuild this exact text, with the same order and newlines; the
            // host is the raw authority, port included.
            final String signingString = "host: " + uri.getRawAuthority() + "\ndate: " + date + "\n" + requestLine + "\ndigest: " + digest;
            final Mac mac = Mac.getInstance(HMAC_SHA256);
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
            final String signature = Base64.getEncoder().encodeToString(mac.doFinal(signingString.getBytes(StandardCharsets.UTF_8)));

            final Map<String, String> headers = new LinkedHashMap<>(3);
            headers.put("Date", date);
            headers.put("Digest", digest);
            headers.put("Authorization", String.format("hmac api_key=\"%s\", algorithm=\"hmac-sha256\", headers=\"host date request-line digest\", signature=\"%s\"",
                    apiKey, signature));
            return headers;
        } catch (GeneralSecurityException e) {
            // Checked crypto failures (unknown algorithm, bad key) are rethrown unchecked.
            throw new IllegalStateException("sign request error:" + e.getMessage(), e);
        }
    }
}
