package skynet.boot.auth.sdk.client;

import com.alibaba.fastjson.TypeReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a small JSON object to the url given as first argument and prints the answer; with an api
 * key and secret as second and third arguments the request is signed.
 */
public class AuthHttpClientExample {
    public static void main(String[] args) throws Exception {
        final Map<String, Object> body = new HashMap<>();
        body.put("name", "example");
        body.put("count", 2);

        // With fewer than three arguments the client is unsigned. args[0] is always required.
        try (AuthHttpClient client = args.length >= 3 ? new AuthHttpClient(args[1], args[2], 5000) : new AuthHttpClient(5000)) {
            // Null headers adds nothing beyond what the client sets itself.
            final Map<String, Object> answer = client.post(args[0], null, body, new TypeReference<Map<String, Object>>() {
            });
            System.out.println(answer);
        }
    }
}
