// Stand-in for the shop's PHP back end, which can't be had here: a small in-memory server on
// 127.0.0.1:18080 with the scripts the app calls. Tests start it in-process; so does the start
// command (stubs/launcher) before the app.
package stub.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class ShopServer {
    public static final int PORT = 18080;
    private static HttpServer server;

    private static class Member {
        String name, lastname, phone, email, token;
        int points;
    }

    private static class Message {
        final String text;
        boolean read;

        Message(String text) {
            this.text = text;
        }
    }

    private static final Map<String, Member> members = new HashMap<>();
    private static final Map<String, List<Message>> inboxes = new HashMap<>();
    private static final Set<String> usedReceipts = new HashSet<>();
    private static int nextCardNumber = 1001, nextTokenId = 1;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    // a new member with the next card number, or null when a field is empty or the phone is taken
    public static synchronized String register(String name, String lastname, String phone, String email) {
        if (name.isEmpty() || lastname.isEmpty() || phone.isEmpty() || email.isEmpty()) {
            return null;
        }
        for (Member m : members.values()) {
            if (m.phone.equals(phone)) {
                return null;
            }
        }
        Member member = new Member();
        member.name = name;
        member.lastname = lastname;
        member.phone = phone;
        member.email = email;
        String cardNumber = String.valueOf(nextCardNumber++);
        members.put(cardNumber, member);
        return cardNumber;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException, WriterException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            q.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        Member member = members.get(q.getOrDefault("customer_id", ""));

        switch (path) {
            case "/register/register.php": {
                String cardNumber = register(q.getOrDefault("name", ""), q.getOrDefault("lastname", ""),
                        q.getOrDefault("phone", ""), q.getOrDefault("email", ""));
                text(exchange, cardNumber == null ? "failure" : cardNumber);
                return;
            }
            case "/qrcode.php": {
                String cid = q.getOrDefault("cid", "");
                if (!members.containsKey(cid)) {
                    reply(exchange, 404, "text/plain", "unknown card".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                html(exchange, "<img src=\"" + base + "images/qr-" + cid + ".png\">");
                return;
            }
            case "/set-token.php": {
                String token = q.getOrDefault("token_id", "");
                if (member == null || token.isEmpty() || token.equals("null")) {
                    text(exchange, "-1");
                    return;
                }
                member.token = token;
                text(exchange, String.valueOf(nextTokenId++));
                return;
            }
            case "/android-sms-history-inbox.php": {
                List<Message> inbox = inboxes.getOrDefault(q.getOrDefault("phone", ""), new ArrayList<>());
                int unread = 0;
                for (Message m : inbox) {
                    if (!m.read) {
                        unread++;
                    }
                    if ("mark-all-as-read".equals(q.get("action"))) {
                        m.read = true;
                    }
                }
                text(exchange, String.valueOf(unread));
                return;
            }
            case "/inbox.php": {
                StringBuilder list = new StringBuilder("<h1>Inbox</h1><ul>");
                for (Message m : inboxes.getOrDefault(q.getOrDefault("phone", ""), new ArrayList<>())) {
                    list.append("<li>").append(escape(m.text)).append("</li>");
                }
                html(exchange, list.append("</ul>").toString());
                return;
            }
            case "/receipt.php": {
                String id = q.getOrDefault("id", "");
                if (member == null) {
                    text(exchange, "{\"status\":510}");
                } else if (usedReceipts.contains(id)) {
                    text(exchange, "{\"status\":500}");
                } else {
                    usedReceipts.add(id);
                    int points = Integer.parseInt(q.getOrDefault("points", "0"));
                    member.points += points;
                    String message = "You earned " + points + " points, " + member.points + " in all.";
                    inboxes.computeIfAbsent(member.phone, k -> new ArrayList<>()).add(new Message(message));
                    text(exchange, "{\"status\":200,\"message\":{\"points\":" + points + ",\"totalPoints\":"
                            + member.points + "},\"sms\":1,\"email\":0,\"user_message\":\"" + message + "\"}");
                }
                return;
            }
            case "/login.php": {
                Member m = members.get(q.getOrDefault("username", ""));
                html(exchange, m != null && m.phone.equals(q.get("password"))
                        ? "<h1>" + escape(m.name + " " + m.lastname) + "</h1><p>Points: " + m.points + "</p>"
                        : "<h1>Card number and phone don't match</h1>");
                return;
            }
            case "/promotions.php":
                html(exchange, member != null
                        ? "<h1>Promotions for " + escape(member.name) + "</h1><p>You have " + member.points + " points.</p>"
                        : "<h1>Promotions</h1><p>Collect points with every receipt.</p>");
                return;
            case "/images/logo.png":
                reply(exchange, 200, "image/png", Files.readAllBytes(Paths.get("stubs/server/logo.png")));
                return;
            default:
        }
        if (path.startsWith("/images/qr-") && members.containsKey(path.substring(11, path.length() - 4))) {
            BitMatrix matrix = new QRCodeWriter().encode(path.substring(11, path.length() - 4), BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 200; x++) {
                for (int y = 0; y < 200; y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply(exchange, 200, "image/png", png.toByteArray());
        } else if (path.matches("/\\w+\\.html")) {
            html(exchange, "<h1>" + path.substring(1, path.length() - 5) + "</h1>");
        } else {
            reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return values;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange exchange, String body) throws IOException {
        reply(exchange, 200, "text/html; charset=utf-8",
                ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
