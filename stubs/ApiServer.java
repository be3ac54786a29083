// Stand-in for the app's backend, which can't be had here: the sign-in screen's two calls, where
// ApiConfig points. SMS codes are printed on the console. See README.md for how to start it.
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.*;

public class ApiServer {
    record Sms(String mobile, String code) {}

    static final Map<String, Sms> sent = new HashMap<>();
    static final Map<String, Integer> signIns = new HashMap<>();
    static final Map<String, String> chatPasswords = new HashMap<>();
    static final Map<String, String> channels = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        for (String arg : args) channels.put(arg.split("=")[0], arg.split("=")[1]);
        int port = Integer.getInteger("port", 8283);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/sms/code", exchange -> answer(exchange, sendCode(query(exchange, "mobile"))));
        server.createContext("/api/login/code", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, login(field(body, "app_id"), field(body, "mobile"), field(body, "code"),
                    field(body, "msg_id"), field(body, "channel")));
        });
        server.start();
        System.out.println("Listening on http://localhost:" + port + "/api/");
    }

    static synchronized String sendCode(String mobile) {
        if (mobile == null || !mobile.matches("\\d{11}")) return "{\"status\":-1}";
        String msgId = UUID.randomUUID().toString();
        String code = String.format("%06d", random.nextInt(1_000_000));
        sent.put(msgId, new Sms(mobile, code));
        System.out.println("SMS to " + mobile + ": " + code);
        return "{\"status\":1,\"msg_id\":\"" + msgId + "\"}";
    }

    static synchronized String login(String appId, String mobile, String code, String msgId, String channel) {
        if (!"283".equals(appId)) return "{\"status\":-6}";
        Sms sms = msgId == null ? null : sent.get(msgId);
        if (sms == null) return "{\"status\":-1}";
        if (!sms.mobile().equals(mobile)) return "{\"status\":-4}";
        if (!sms.code().equals(code)) return "{\"status\":-2}";
        sent.remove(msgId);
        int loginNum = signIns.merge(mobile, 1, Integer::sum);
        String[] setting = channels.getOrDefault(channel, "1:3").split(":");
        return "{\"status\":1,\"token\":\"" + UUID.randomUUID() + "\",\"channel\":[{\"status\":" + setting[0]
                + ",\"status_num\":" + setting[1] + "}],\"user\":{\"member_time\":null,\"login_num\":" + loginNum
                + ",\"is_tourist\":\"0\",\"hx_username\":\"u" + mobile + "\",\"hx_password\":\""
                + chatPasswords.computeIfAbsent(mobile, m -> Long.toHexString(random.nextLong())) + "\"}}";
    }

    static String query(HttpExchange exchange, String name) {
        Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(String.valueOf(exchange.getRequestURI().getRawQuery()));
        return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\s]+))").matcher(json);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
