/*
 * Stand-in for the sign-in servers, for the tests only: a plain HTTP server on
 * 127.0.0.1 at a free port (com.sun.net.httpserver). It is not the real service.
 * POST /token (WAP and SMS logins) and POST /omee-aus/services/oauth/token (OAuth code)
 * take a JSON body; one with an "appid" and a "code" (IMSI, SMS code or authorisation
 * code) gets resultcode "000" with a fresh accesstoken, and a uniqueid and account
 * derived from appid and code; any other gets resultcode "103101" and a desc.
 */
package signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInServer {

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastToken;
    private volatile JSONObject lastRequest;

    public SignInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", this::handle);
        server.createContext("/omee-aus/services/oauth/token", this::handle);
        server.start();
    }

    /** The address to give the library's server setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int requests() {
        return requests.get();
    }

    /** The access token of the last successful request. */
    public String lastToken() {
        return lastToken;
    }

    public JSONObject lastRequest() {
        return lastRequest;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        JSONObject reply;
        try {
            JSONObject request = new JSONObject(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            lastRequest = request;
            reply = answer(request.optString("appid"), request.optString("code"));
        } catch (JSONException e) {
            reply = refusal("the request is not JSON");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(String appid, String code) {
        if (appid.isEmpty() || code.isEmpty()) {
            return refusal("appid and code are required");
        }
        String user = appid + ":" + code;
        String token = UUID.randomUUID().toString().replace("-", "");
        try {
            JSONObject reply = new JSONObject()
                    .put("resultcode", "000")
                    .put("desc", "success")
                    .put("accesstoken", token)
                    .put("uniqueid", UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8))
                            .toString().replace("-", ""))
                    .put("expiresin", "7200")
                    .put("account", String.format("1%010d", Math.floorMod(user.hashCode(), 10_000_000_000L)));
            lastToken = token;
            return reply;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject refusal(String desc) {
        try {
            return new JSONObject().put("resultcode", "103101").put("desc", desc);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
