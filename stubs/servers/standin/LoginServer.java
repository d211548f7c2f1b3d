// Stand-in for the login server: a plain sign-in replacement for local runs and tests.
package standin;

import static standin.StandInServers.*;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LoginServer implements HttpHandler {

    private final String clientId;
    private final int lifetime;
    private final String userJson;
    private final Map<String, Long> tokens = new HashMap<>(); // access token -> expiry millis

    public LoginServer() {
        JsonObject login = readData().getAsJsonObject("login");
        clientId = login.get("client").getAsString();
        lifetime = login.get("expiresIn").getAsInt();
        userJson = login.getAsJsonObject("user").toString();
    }

    public synchronized boolean isActive(String accessToken) {
        Long end = accessToken == null ? null : tokens.get(accessToken);
        return end != null && end > System.currentTimeMillis();
    }

    private synchronized String issue() {
        String t = randomToken();
        tokens.put(t, System.currentTimeMillis() + lifetime * 1000L);
        return t;
    }

    private synchronized boolean end(String accessToken) {
        return isActive(accessToken) && tokens.remove(accessToken) != null;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring("/login/".length());
            if (path.endsWith("/"))
                path = path.substring(0, path.length() - 1);
            boolean get = "GET".equals(ex.getRequestMethod());
            if (get && path.equals("connect/authorize")) {
                Map<String, String> p = params(ex);
                if (!clientId.equals(p.get("client_id")))
                    throw fail(400, "invalid_client");
                // Any non-empty redirect_uri is accepted in this stub, unlike OpenID Connect,
                // which requires it to match a URI registered for the client exactly.
                String redirect = p.get("redirect_uri");
                if (redirect == null || redirect.isEmpty())
                    throw fail(400, "missing redirect_uri");
                String state = p.get("state") == null ? "" : p.get("state");
                // The id_token here is a random string, not the signed JWT that OpenID Connect
                // defines, and response_type, scope and nonce are never read from the request.
                String location = redirect + "#id_token=" + enc(randomToken())
                        + "&access_token=" + enc(issue())
                        + "&token_type=Bearer&expires_in=" + lifetime
                        + "&state=" + enc(state);
                ex.getResponseHeaders().set("Location", location);
                send(ex, 302, null, null);
            } else if (get && path.equals("connect/userinfo")) {
                if (!isActive(bearer(ex)))
                    throw fail(401, "invalid_token");
                sendJson(ex, 200, userJson);
            } else if (get && path.equals("connect/endsession")) {
                if (!end(bearer(ex)))
                    throw fail(401, "invalid_token");
                sendJson(ex, 200, "{\"ended\":true}");
            } else {
                throw fail(404, "not found");
            }
        } catch (HttpError e) {
            sendJson(ex, e.code, errorJson(e.getMessage()));
        }
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
    }
}
