package skynet.boot.auth.sdk;

/**
 * Http methods the client sends; the constant's name is the method on the wire.
 */
public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD;

    /**
     * The constant whose name equals the given method, or null where none does.
     */
    public static HttpMethod resolve(final String method) {
        for (final HttpMethod httpMethod : values()) {
            // The match is case-sensitive, so "get" and null both give null.
            if (httpMethod.name().equals(method)) {
                return httpMethod;
            }
        }
        return null;
    }
}
