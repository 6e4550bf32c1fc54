/*
 * Stand-in for the app's backend servers (service.example, papers.example, studyresources.example,
 * feedback.example, files.papers.example, files.paperstore.example): one JDK HttpServer on 127.0.0.1
 * answering from a data folder. <dataDir>/university.json holds flat tables joined by ids; each reply
 * builds the nesting the app reads. Paper rows name their image in "image"; "forbidden": true -> 403.
 * Posted forms are appended, one JSON object a line, to <dataDir>/posted/<host>/<path>.jsonl.
 * start() installs, once per JVM, an "https" URL handler opening https://HOST/PATH as
 * http://127.0.0.1:PORT/HOST/PATH, PORT read from the "stubserver.port" property at open time.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class StubServer {
    public static final String PORT_PROPERTY = "stubserver.port";
    private static final Pattern API = Pattern.compile(
            "/(instituteCourses/findByInstitute|products/findByInstituteCourse|products/view|modules/listBySubject)/([^/]+)\\.json");
    private static final String JSON = "application/json; charset=utf-8";

    private final File dataDir;
    private final HttpServer server;

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on dataDir, publishes its port and points https:// URLs at it. */
    public static StubServer start(File dataDir) {
        try {
            StubServer stub = new StubServer(dataDir);
            System.setProperty(PORT_PROPERTY, String.valueOf(stub.server.getAddress().getPort()));
            try {
                URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new LocalHandler() : null);
            } catch (Error alreadyInstalled) {
                // One factory per JVM: the one installed first stays, and it reads the port property too.
            }
            return stub;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts a server on a copy of dataDir made in copyDir, so that what a run posts stays out of dataDir. */
    public static StubServer startOnCopy(File dataDir, File copyDir) throws IOException {
        Path from = dataDir.toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path to = copyDir.toPath().resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return start(copyDir);
    }

    public void stop() {
        server.stop(0);
    }

    /** The forms stored for e.g. "feedback.example/contactMessages/add.json", oldest first. */
    public List<JSONObject> posted(String hostAndPath) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        File file = storeFile(hostAndPath.replaceFirst("^/+", ""));
        if (!file.isFile()) return out;
        try {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) out.add(new JSONObject(line));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        return out;
    }

    private static class LocalHandler extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String port = System.getProperty(PORT_PROPERTY);
            if (port == null) throw new IOException("stub server not started");
            String file = "/" + u.getHost() + u.getPath() + (u.getQuery() == null ? "" : "?" + u.getQuery());
            return new URL("http", "127.0.0.1", Integer.parseInt(port), file).openConnection();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] hostAndPath = ex.getRequestURI().getPath().substring(1).split("/", 2); // percent-decoded
            String host = hostAndPath[0], path = hostAndPath.length > 1 ? "/" + hostAndPath[1] : "";
            boolean get = "GET".equals(ex.getRequestMethod());
            Matcher api = API.matcher(path);
            if ("POST".equals(ex.getRequestMethod()) && path.matches("/[^/]+(/.*)?/add\\.json") && !path.contains("..")) {
                store(ex, host, path);
            } else if (get && (host.equals("files.papers.example") || host.equals("files.paperstore.example"))) {
                servePaper(ex, path);
            } else {
                JSONObject reply = get && host.equals("service.example") && api.matches()
                        ? answer(load(), api.group(1), api.group(2)) : null;
                if (reply == null) send(ex, 404, "text/plain", "not found".getBytes());
                else send(ex, 200, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(JSONObject db, String route, String id) throws Exception {
        if (route.equals("instituteCourses/findByInstitute")) {
            JSONArray out = new JSONArray();
            for (JSONObject ic : rows(db, "instituteCourses", "institute_id", id)) {
                JSONObject course = row(db, "courses", ic.optString("course_id"));
                out.put(pick(ic, "id", "institute_id", "course_id").put("course", course));
            }
            return new JSONObject().put("instituteCourses", out);
        }
        if (route.equals("products/findByInstituteCourse")) {
            JSONArray out = new JSONArray();
            for (JSONObject p : rows(db, "products", "institute_course_id", id)) out.put(pick(p, "id", "term_title"));
            return new JSONObject().put("products", out);
        }
        if (route.equals("products/view")) {
            JSONObject p = row(db, "products", id);
            if (p == null) return null;
            JSONArray subjects = new JSONArray();
            for (JSONObject s : rows(db, "subjects", "product_id", id)) {
                JSONObject subject = pick(s, "id", "product_id", "name", "exam_date", "is_elective", "is_solving_open",
                        "syllabus_scheme", "current_syllabus_scheme", "solved_question_papers_count", "viva_answers_count",
                        "books_available");
                if (s.optBoolean("books_available")) {
                    subject.put("subjects_books", new JSONArray().put(new JSONObject().put("count", s.opt("books_count"))));
                }
                JSONArray papers = new JSONArray();
                for (JSONObject q : rows(db, "questionPapers", "subject_id", s.optString("id"))) {
                    papers.put(pick(q, "id", "subject_id", "date", "url", "is_old", "is_solved"));
                }
                subjects.put(subject.put("question_papers", papers));
            }
            return new JSONObject().put("product", pick(p, "id", "status", "term_title", "term_title_url_alias")
                    .put("institute_course", instituteCourse(db, p)).put("subjects", subjects));
        }
        // modules/listBySubject
        JSONObject s = row(db, "subjects", id);
        if (s == null) return null;
        JSONArray modules = new JSONArray();
        int total = 0, max = 0;
        for (JSONObject m : rows(db, "modules", "subject_id", id)) {
            modules.put(pick(m, "id", "label", "name", "content", "hours", "questions_count", "questions_marks"));
            total += m.optInt("hours");
            max = Math.max(max, m.optInt("hours"));
        }
        JSONObject p = row(db, "products", s.optString("product_id"));
        JSONObject subject = pick(s, "id", "product_id", "name", "abbreviation", "solved_question_papers_count",
                "viva_answers_count", "bookmarks_count", "frequent_questions_count", "important_bookmarks_count")
                .put("modules_count", modules.length())
                .put("product", pick(p, "id", "term_title").put("institute_course", instituteCourse(db, p)));
        return new JSONObject().put("subject", subject).put("modules", modules)
                .put("totalModuleHours", total).put("maxModuleHours", max);
    }

    /** {"id", "institute": {...}, "course": {...}} for a product row. */
    private static JSONObject instituteCourse(JSONObject db, JSONObject product) throws Exception {
        JSONObject ic = row(db, "instituteCourses", product == null ? "" : product.optString("institute_course_id"));
        if (ic == null) return new JSONObject();
        return pick(ic, "id").put("institute", row(db, "institutes", ic.optString("institute_id")))
                .put("course", row(db, "courses", ic.optString("course_id")));
    }

    private void servePaper(HttpExchange ex, String path) throws Exception {
        JSONArray papers = load().optJSONArray("questionPapers");
        for (int i = 0; papers != null && i < papers.length(); i++) {
            JSONObject q = papers.getJSONObject(i);
            String url = q.optString("url");
            if (url.isEmpty() || !url.replace(".pdf", ".jpg").equals(path)) continue;
            if (q.optBoolean("forbidden")) {
                send(ex, 403, "text/plain", "forbidden".getBytes());
                return;
            }
            File image = new File(dataDir, q.optString("image"));
            if (!image.isFile()) break; // no "image" names dataDir itself
            send(ex, 200, "image/png", Files.readAllBytes(image.toPath()));
            return;
        }
        send(ex, 404, "text/plain", "not found".getBytes());
    }

    private void store(HttpExchange ex, String host, String path) throws Exception {
        Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        JSONObject form = new JSONObject();
        for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String resource = path.substring(1, path.indexOf('/', 1));
        String singular = resource.endsWith("s") ? resource.substring(0, resource.length() - 1) : resource;
        boolean saved = append(storeFile(host + path), form);
        JSONObject reply = new JSONObject().put(singular, new JSONObject().put("saved", saved));
        send(ex, 200, JSON, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private File storeFile(String hostAndPath) {
        return new File(new File(dataDir, "posted"), hostAndPath.replaceFirst("\\.json$", ".jsonl"));
    }

    private synchronized boolean append(File file, JSONObject form) {
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), (form.toString() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private JSONObject load() throws Exception {
        byte[] json = Files.readAllBytes(new File(dataDir, "university.json").toPath());
        return new JSONObject(new String(json, StandardCharsets.UTF_8));
    }

    private static List<JSONObject> rows(JSONObject db, String table, String key, String value) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray all = db.optJSONArray(table);
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject r = all.optJSONObject(i);
            if (r != null && value.equals(r.optString(key))) out.add(r);
        }
        return out;
    }

    private static JSONObject row(JSONObject db, String table, String id) {
        List<JSONObject> found = rows(db, table, "id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** A copy of the named fields that the row has (a JSON null stays null). */
    private static JSONObject pick(JSONObject row, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String key : keys) if (row != null && row.has(key)) out.put(key, row.get(key));
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
