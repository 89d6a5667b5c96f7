// Stand-in for the forum's server (the XML-RPC plug-in the app talks to); not part of the app.
// HTTP on 127.0.0.1: POST /<forum>/mobiquo/mobiquo.php (XML-RPC), GET /<forum>/files/<name>,
// GET /splash?device=<id> and /banner?device=<id>. Run: java forum.ForumServer [port [data folder]].
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

public class ForumServer {
    static class Request extends XmlRpcHttpRequestConfigImpl {
        Forum forum;
        String url, sid, newSid;
    }

    private static final Pattern SID = Pattern.compile("(?:^|[;,]\\s*)sid=([^;,\\s]+)");
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final File dir;
    private final HttpServer http;
    private final XmlRpcStreamServer rpc = new XmlRpcStreamServer() {
        // This empty override drops errors raised while handling XML-RPC calls, whereas
        // XmlRpcStreamServer's own logError writes them to its log.
        @Override
        protected void logError(Throwable t) {
        }
    };

    public static void main(String[] args) {
        ForumServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
                new File(args.length > 1 ? args[1] : "stubs/forum"));
        System.out.println("Forum server stand-in: http://localhost:" + s.getPort() + "/<forum>/ for " + s.forums.keySet());
    }

    public static ForumServer start(int port, File dataDir) {
        try {
            return new ForumServer(port, dataDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ForumServer(int port, File dataDir) throws IOException {
        dir = dataDir;
        List<String[]> cfg = new ArrayList<>(), content = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dir, "seed.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.trim().split("\\s*\\|\\s*");
            (f[0].equals("forum") ? cfg : content).add(f);
        }
        for (String[] c : cfg) forums.put(c[1], new Forum(c, content, new File(dir, "files")));
        rpc.setHandlerMapping(name -> req -> {
            Object[] p = new Object[req.getParameterCount()];
            for (int i = 0; i < p.length; i++) p[i] = req.getParameter(i);
            Request r = (Request) req.getConfig();
            return r.forum.call(r, req.getMethodName(), p);
        });
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Forum forum(String name) {
        return forums.get(name);
    }

    private void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String[] seg = path.substring(1).split("/");
            Forum f = forums.get(seg[0]);
            if (path.equals("/splash") || path.equals("/banner")) {
                String q = Optional.ofNullable(x.getRequestURI().getQuery()).orElse("");
                String device = q.replaceAll("^(?:.*&)?device=([^&]*).*$|^.*$", "$1")
                        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                String page = "<html><head><title>" + seg[0] + "</title></head><body><p>" + seg[0]
                        + " for device " + device + "</p></body></html>";
                send(x, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (f != null && path.equals("/" + seg[0] + "/mobiquo/mobiquo.php") && x.getRequestMethod().equals("POST")) {
                xmlRpc(x, f, seg[0]);
            } else if (f != null && seg.length == 3 && seg[1].equals("files") && !seg[2].startsWith(".")
                    && new File(dir, "files/" + seg[2]).isFile()) {
                String type = seg[2].endsWith(".png") ? "image/png" : seg[2].endsWith(".txt") ? "text/plain" : "application/octet-stream";
                send(x, 200, type, Files.readAllBytes(new File(dir, "files/" + seg[2]).toPath()));
            } else {
                send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            x.close();
        }
    }

    private void xmlRpc(HttpExchange x, Forum f, String name) throws Exception {
        Request r = new Request();
        r.forum = f;
        String host = x.getRequestHeaders().getFirst("Host");
        r.url = "http://" + (host != null ? host : "localhost:" + getPort()) + "/" + name + "/";
        Matcher m = SID.matcher(String.join("; ", x.getRequestHeaders().getOrDefault("Cookie", List.of())));
        if (m.find()) r.sid = m.group(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rpc.execute(r, new ServerStreamConnection() {
            public InputStream newInputStream() {
                return x.getRequestBody();
            }

            public OutputStream newOutputStream() {
                return out;
            }

            public void close() {
            }
        });
        if (r.newSid != null) x.getResponseHeaders().add("Set-Cookie", "sid=" + r.newSid + "; Path=/");
        send(x, 200, "text/xml; charset=utf-8", out.toByteArray());
    }

    private static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
    }
}
