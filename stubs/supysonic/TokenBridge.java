/*
 * A test aid, not part of the program. Debian's supysonic (0.7.2, Subsonic API 1.10.2) only takes
 * the password itself (p=), while the program's Server signs every request with a token and salt
 * (t=, s=, API 1.13), as newer Subsonic servers take them. This bridge stands between the two on
 * this machine: it checks t = md5(password + s) for the one test user, swaps t and s for the
 * hex-encoded password and passes the request on to supysonic unchanged otherwise.
 *   java stubs/supysonic/TokenBridge.java 5723 http://127.0.0.1:5722 PASSWORD
 * then sign in to http://127.0.0.1:5723 in the Server setting.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class TokenBridge {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String to = args[1], password = args[2];
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", x -> {
            Map<String, String> q = new LinkedHashMap<>();
            StringBuilder rest = new StringBuilder();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = eq < 0 ? kv : kv.substring(0, eq);
                if (k.equals("t") || k.equals("s")) q.put(k, URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                else rest.append(rest.length() == 0 ? "" : "&").append(kv);
            }
            try {
                String token = q.get("t"), salt = q.get("s");
                if (token != null && salt != null) {
                    String want = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                        .digest((password + salt).getBytes(StandardCharsets.UTF_8)));
                    // A wrong token goes on with a wrong password, so supysonic says no itself.
                    String p = want.equals(token) ? password : "not " + password;
                    rest.append("&p=enc:").append(HexFormat.of().formatHex(p.getBytes(StandardCharsets.UTF_8)));
                }
                HttpURLConnection c = (HttpURLConnection) URI.create(to + x.getRequestURI().getRawPath() + "?" + rest).toURL().openConnection();
                int status = c.getResponseCode();
                byte[] body = (status < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
                if (c.getContentType() != null) x.getResponseHeaders().set("Content-Type", c.getContentType());
                x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                x.getResponseBody().write(body);
            } catch (Exception e) {
                x.sendResponseHeaders(502, -1);
            }
            x.close();
        });
        http.start();
        System.out.println("token bridge on 127.0.0.1:" + port + " to " + to);
    }
}
