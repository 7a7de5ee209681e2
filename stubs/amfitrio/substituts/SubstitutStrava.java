// Substitut de l'API de pujades de Strava (POST /api/v3/uploads), que aquí no es pot abastar:
// un servidor HTTP a 127.0.0.1 que llegeix el testimoni i el formulari multipart i respon com
// l'API a partir del que ha rebut. engega() hi desvia les adreces https de la prova.
package substituts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class SubstitutStrava {
    private static volatile int port;
    private static boolean desviat;
    private final HttpServer servidor;
    private final AtomicLong ids = new AtomicLong(1000);
    /** Els camps del darrer formulari rebut (el fitxer, a "file"), i el testimoni a "token". */
    public final Map<String, String> rebut = new ConcurrentHashMap<>();

    /** Engega el servidor i hi envia les connexions https a www.strava.com. */
    public static synchronized SubstitutStrava engega() throws IOException {
        SubstitutStrava s = new SubstitutStrava();
        port = s.servidor.getAddress().getPort();
        if (!desviat) {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if (!"www.strava.com".equals(u.getHost())) throw new IOException("sense xarxa: " + u);
                    return new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                }
            });
            desviat = true;
        }
        return s;
    }

    private SubstitutStrava() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/api/v3/uploads", this::puja);
        servidor.start();
    }

    public void atura() { servidor.stop(0); }

    private void puja(HttpExchange x) throws IOException {
        rebut.clear();
        String auth = x.getRequestHeaders().getFirst("Authorization");
        // This stub accepts any non-empty Bearer token, while Strava's upload API rejects an
        // invalid or expired token with 401.
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        rebut.put("token", token);
        String tipus = x.getRequestHeaders().getFirst("Content-Type");
        String cos = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (tipus != null && tipus.contains("boundary=")) {
            String frontera = "--" + tipus.substring(tipus.indexOf("boundary=") + 9);
            for (String part : cos.split(java.util.regex.Pattern.quote(frontera))) {
                int cap = part.indexOf("\r\n\r\n"), nom = part.indexOf("name=\"");
                if (cap < 0 || nom < 0 || nom > cap) continue;
                String valor = part.substring(cap + 4);
                if (valor.endsWith("\r\n")) valor = valor.substring(0, valor.length() - 2);
                rebut.put(part.substring(nom + 6, part.indexOf('"', nom + 6)), valor);
            }
        }
        // This stub checks only the token and a non-empty file, while the real API also rejects a
        // missing or unsupported data_type.
        if (token.isEmpty()) respon(x, 401, "{\"message\":\"Authorization Error\",\"errors\":"
            + "[{\"resource\":\"Athlete\",\"field\":\"access_token\",\"code\":\"invalid\"}]}");
        else if (rebut.getOrDefault("file", "").isEmpty()) respon(x, 400, "{\"message\":\"Bad Request\","
            + "\"errors\":[{\"resource\":\"Upload\",\"field\":\"file\",\"code\":\"empty\"}]}");
        else {
            long id = ids.incrementAndGet();
            respon(x, 201, "{\"id\":" + id + ",\"id_str\":\"" + id + "\",\"external_id\":"
                + org.json.JSONObject.quote(rebut.getOrDefault("external_id", "")) + ",\"error\":null,"
                + "\"status\":\"Your activity is still being processed.\",\"activity_id\":null}");
        }
    }

    private static void respon(HttpExchange x, int codi, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(codi, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }
}
