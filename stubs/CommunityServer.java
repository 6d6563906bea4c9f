/*
 * A stand-in for the community portal's server (not part of the game): a small HTTP server on this
 * machine. It undoes the packet cipher, checks and reads the packet the game's RequestSender
 * builds, logs its fields, keeps the uploaded scores and achievements in memory and answers
 * pages made from them, in the line format ResponseParser reads.
 * Start: java -cp <classes> CommunityServer <port>
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class CommunityServer implements HttpHandler {

    /** The fields of one decoded request packet. */
    public static final class Packet {
        public String path;
        public int channelId;
        public int productId;
        public int clientVersion;
        public String accountName;
        public String uuid;
        public int version;
        public Map<String, String> params = new LinkedHashMap<String, String>();
    }

    public final List<Packet> received = new ArrayList<Packet>();
    private final List<String[]> scores = new ArrayList<String[]>();
    private final List<String[]> achievements = new ArrayList<String[]>();
    private int players;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        CommunityServer s = start(Integer.parseInt(args[0]));
        System.out.println("community server stand-in on port " + s.getPort());
    }

    /** Listens on the loopback interface; port 0 takes a free port. */
    public static CommunityServer start(int port) throws IOException {
        CommunityServer s = new CommunityServer();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        String answer;
        try {
            Packet p = decode(body);
            p.path = path;
            synchronized (this) {
                received.add(p);
                answer = answer(p, exchange.getRequestHeaders().getFirst("Host"));
            }
            System.out.println(exchange.getRequestMethod() + " /" + path + " channel=" + p.channelId + " product=" + p.productId
                    + " clientVersion=" + p.clientVersion + " account=" + p.accountName + " uuid=" + p.uuid + " version=" + p.version + " " + p.params);
        } catch (Exception e) {
            System.out.println(exchange.getRequestMethod() + " /" + path + " rejected: " + e);
            status = 400;
            answer = "text\ntext=" + e.getMessage() + "\n";
        }
        byte[] out = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Undoes the cipher and reads the packet (0x02, length, header, name, uuid, body table, 0x03). */
    static Packet decode(byte[] data) throws IOException {
        if (data.length == 0) {
            throw new IOException("no packet");
        }
        byte[] b = new PacketCipher().encrypt(data, "REPLACE_WITH_KEY".getBytes());
        if (b[0] != 2 || b[b.length - 1] != 3 || readInt(b, 1) != b.length) {
            throw new IOException("bad packet frame");
        }
        if (readShort(b, 5) != 100 || readInt(b, 7) != 4) {
            throw new IOException("bad packet header");
        }
        Packet p = new Packet();
        p.channelId = readInt(b, 11);
        p.productId = readInt(b, 15);
        p.clientVersion = readInt(b, 19);
        int i = 23;
        int n = readShort(b, i);
        p.accountName = new String(b, i + 2, n, "UTF-8");
        i += 2 + n;
        n = readShort(b, i);
        p.uuid = new String(b, i + 2, n, "UTF-8");
        i += 2 + n + 4;
        p.version = readShort(b, i);
        i += 2;
        int count = readShort(b, i);
        i += 2;
        for (int k = 0; k < count; k++) {
            int keyLength = b[i] & 0xFF;
            String key = new String(b, i + 1, keyLength, "UTF-8");
            i += 1 + keyLength;
            int valueLength = readShort(b, i);
            p.params.put(key, new String(b, i + 2, valueLength, "UTF-8"));
            i += 2 + valueLength;
        }
        if (i != b.length - 1) {
            throw new IOException("bad packet body");
        }
        return p;
    }

    /** Builds the answer to a request from what has been received so far. */
    private String answer(Packet p, String host) {
        StringBuilder a = new StringBuilder();
        String uuid = p.uuid;
        if (uuid.length() == 0) {
            uuid = "u" + (++players);
            a.append("store\n_uuid=").append(uuid).append("\n\n");
        }
        String player = p.accountName.length() > 0 ? p.accountName : "玩家" + uuid;
        if (p.path.equals("score")) {
            String title = p.params.get("title");
            scores.add(new String[] { player, p.params.get("level") });
            text(a, "上传成功");
            text(a, player + " 积分: " + p.params.get("level"));
            if (title.startsWith("1:")) {
                achievements.add(new String[] { player, title.substring(2) });
                text(a, "成就: " + title.substring(2));
            }
            link(a, "查看社区", "page", "10");
        } else if (p.path.equals("page") && "10".equals(p.params.get("page"))) {
            text(a, "社区积分榜");
            for (int i = scores.size() - 1; i >= 0; i--) {
                text(a, scores.get(i)[0] + ": " + scores.get(i)[1] + "分");
            }
            if (scores.isEmpty()) {
                text(a, "还没有人上传积分");
            }
            link(a, "成就榜", "page", "12");
            link(a, "社区网站", "http://" + host + "/", null);
        } else if (p.path.equals("page") && "12".equals(p.params.get("page"))) {
            text(a, "成就榜");
            for (int i = achievements.size() - 1; i >= 0; i--) {
                text(a, achievements.get(i)[0] + ": " + achievements.get(i)[1]);
            }
            if (achievements.isEmpty()) {
                text(a, "还没有人上传成就");
            }
            link(a, "积分榜", "page", "10");
        } else {
            text(a, "没有这个页面: " + p.path + " " + p.params);
        }
        a.append("back\ntext=返回\n");
        return a.toString();
    }

    private static void text(StringBuilder a, String text) {
        a.append("text\ntext=").append(text).append("\n\n");
    }

    private static void link(StringBuilder a, String text, String path, String page) {
        a.append("link\ntext=").append(text).append("\npath=").append(path).append('\n');
        if (page != null) {
            a.append("page=").append(page).append('\n');
        }
        a.append('\n');
    }

    private static int readInt(byte[] b, int i) {
        return (b[i] & 0xFF) << 24 | (b[i + 1] & 0xFF) << 16 | (b[i + 2] & 0xFF) << 8 | (b[i + 3] & 0xFF);
    }

    private static int readShort(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
