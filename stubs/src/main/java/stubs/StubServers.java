package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/*
 * Stand-ins, not the real servers: a plain CAS-like auth server on localhost:8081 and an in-memory
 * MongoDB (mongo-java-server) on localhost:27017, which starts empty.
 */
public class StubServers {

    public static void main(String[] args) throws IOException {
        MongoServer mongo = new MongoServer(new MemoryBackend());
        mongo.bind("localhost", 27017);
        System.out.println("in-memory MongoDB stand-in on localhost:27017");

        HttpServer auth = HttpServer.create(new InetSocketAddress("localhost", 8081), 0);
        auth.createContext("/", StubServers::answerLogin);
        auth.start();
        System.out.println("auth server stand-in on http://localhost:8081/");
    }

    /* 200 with CAS_USERNAME of the session cookie as first line, 401 without it */
    static void answerLogin(HttpExchange exchange) throws IOException {
        String user = casUserName(exchange.getRequestHeaders().get("Cookie"));
        byte[] body = (user == null ? "not logged in" : user + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(user == null ? 401 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /* value of CAS_USERNAME in the Base64 JSON before the first dot of the session cookie, or null */
    static String casUserName(List<String> cookieHeaders) {
        if (cookieHeaders == null) return null;
        for (String header : cookieHeaders) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length < 2 || !pair[0].equals("session")) continue;
                try {
                    byte[] json = Base64.getDecoder().decode(pair[1].split("\\.", 2)[0]);
                    String user = new JSONObject(new String(json, StandardCharsets.UTF_8)).optString("CAS_USERNAME");
                    return user.isEmpty() ? null : user;
                } catch (IllegalArgumentException | JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
