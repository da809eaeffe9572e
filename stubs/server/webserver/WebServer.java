// Stand-in for the app's web server, which is not to be had: a small HTTP server on this machine
// that answers the six paths the screens post to, as they expect. It keeps accounts (read at start
// from stubs/server/accounts.txt), languages and certificates in memory, and "sends" the activation
// email by printing the activation link.
package webserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebServer {
    static final String PATH = "/system/apps/languagepassport/";
    static final String ACCOUNTS = "stubs/server/accounts.txt";

    static class Account {
        int id;
        String email;
        String code;
        boolean active;
    }

    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    /** Languages and certificates by id, as the app's IdiomaClass and CertificadoClass carry them. */
    public final Map<Integer, JsonObject> idiomas = new ConcurrentHashMap<>();
    public final Map<Integer, JsonObject> certificados = new ConcurrentHashMap<>();
    private int nextId = 100;
    private final HttpServer http;

    public WebServer(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(ACCOUNTS))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 4 && !f[0].startsWith("#")) {
                Account a = new Account();
                a.id = Integer.parseInt(f[0]);
                a.email = f[1];
                a.code = f[2];
                a.active = f[3].equals("1");
                accounts.put(a.email, a);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PATH, this::handle);
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new WebServer(port);
        System.out.println("Language Passport server stand-in on http://localhost:" + port + PATH);
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        try (InputStream in = ex.getRequestBody()) {
            for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        JsonObject answer;
        synchronized (this) {
            answer = answer(ex.getRequestURI().getPath().substring(PATH.length()), form);
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String path, Map<String, String> form) {
        Account byEmail = form.get("email") == null ? null : accounts.get(form.get("email"));
        switch (path) {
            case "checkActivation.php":
                return error(byEmail == null ? 2 : byEmail.active ? 0 : 3);
            case "resendActivation.php":
                if (byEmail == null || byEmail.active) {
                    return error(byEmail == null ? 2 : 3);
                }
                System.out.println("Activation email to " + byEmail.email + ": languagepassport://activate?code=" + byEmail.code);
                return error(0);
            case "activateUser.php":
                for (Account a : accounts.values()) {
                    if (a.code.equals(form.get("code"))) {
                        a.active = true;
                        JsonObject ok = error(0);
                        ok.addProperty("id", a.id);
                        return ok;
                    }
                }
                return error(2);
            default:
                break;
        }
        // The language paths need the account's id and email to match.
        if (byEmail == null || !String.valueOf(byEmail.id).equals(form.get("id"))) {
            return error(2);
        }
        switch (path) {
            case "nuevoIdioma.php":
                return guardar(byEmail, form, nextId++);
            case "actualizarIdioma.php":
                JsonObject sent = new JsonParser().parse(form.get("idioma")).getAsJsonObject();
                return owned(byEmail, sent.get("id").getAsInt()) ? guardar(byEmail, form, sent.get("id").getAsInt()) : error(1);
            case "brrrIdioma.php":
                int id = Integer.parseInt(form.get("idioma"));
                if (!owned(byEmail, id)) {
                    return error(1);
                }
                idiomas.remove(id);
                certificados.values().removeIf(c -> c.get("idioma").getAsInt() == id);
                return error(0);
            default:
                return null;
        }
    }

    private boolean owned(Account account, int idioma) {
        JsonObject stored = idiomas.get(idioma);
        return stored != null && stored.get("usuario").getAsInt() == account.id;
    }

    /** Stores the sent language under id, and its certificates: id 0 gets a new id, others are updated. */
    private JsonObject guardar(Account account, Map<String, String> form, int id) {
        JsonObject idioma = new JsonParser().parse(form.get("idioma")).getAsJsonObject();
        idioma.addProperty("id", id);
        idioma.addProperty("usuario", account.id);
        idiomas.put(id, idioma);
        for (JsonElement e : new JsonParser().parse(form.get("certificados")).getAsJsonArray()) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsInt() == 0) {
                c.addProperty("id", nextId++);
            }
            c.addProperty("idioma", id);
            certificados.put(c.get("id").getAsInt(), c);
        }
        JsonArray suyos = new JsonArray();
        for (JsonObject c : certificados.values()) {
            if (c.get("idioma").getAsInt() == id) {
                suyos.add(c);
            }
        }
        JsonObject ok = error(0);
        ok.add("idioma", idioma);
        ok.add("certificados", suyos);
        return ok;
    }

    private static JsonObject error(int code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }
}
