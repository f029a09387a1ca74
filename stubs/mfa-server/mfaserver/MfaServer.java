/*
 * Stand-in for the MFA server, which can't be had: a small HTTP server on this machine (JDK only)
 * that keeps one account's two-factor sign-in switch, whether its SKU offers it, and its phone
 * number, sends a fresh six-digit code for each OTP request (to the phone, here its console: the
 * answer holds no code) and checks the code entered. Answers are the JSON the MFA screens read:
 * StatusCode (0, or the code of a refused request) and ServiceData.
 *
 *   java stubs/mfa-server/mfaserver/MfaServer.java [port]      (default 8089)
 *
 *   GET  /mfa                          IsMFAEnabled, IsSKUMFAEnabled
 *   POST /mfa  status=0|1&number=...   saves them (OnyxUserId); 15700 for a number of fewer than
 *                                      9 digits when switching on, 15800 when the SKU has no MFA
 *   POST /otp                          sends a new OTP, answers the Phonenumber; 15705 while MFA is off
 *   POST /verify  code=...             0 for the last OTP sent, which it uses up; 15701 otherwise
 */
package mfaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class MfaServer {
    public boolean mfaEnabled;
    public boolean skuMfaEnabled = true;
    public String phoneNumber = "";
    public String lastOtp = "";
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    private MfaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mfa", this::mfa);
        server.createContext("/otp", this::otp);
        server.createContext("/verify", this::verify);
    }

    /** Starts the server on the port (0: any free port). */
    public static MfaServer start(int port) throws IOException {
        MfaServer mfa = new MfaServer(port);
        mfa.server.start();
        return mfa;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void mfa(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            answer(exchange, 0, "\"IsMFAEnabled\":" + (mfaEnabled ? 1 : 0) + ",\"IsSKUMFAEnabled\":" + (skuMfaEnabled ? 1 : 0));
            return;
        }
        Map<String, String> form = form(exchange);
        boolean on = "1".equals(form.get("status"));
        String number = form.getOrDefault("number", "");
        if (!skuMfaEnabled) {
            answer(exchange, 15800, "\"OnyxUserId\":0");
        } else if (on && number.replaceAll("[^0-9]", "").length() < 9) {
            answer(exchange, 15700, "\"OnyxUserId\":0");
        } else {
            mfaEnabled = on;
            phoneNumber = on ? number : "";
            answer(exchange, 0, "\"OnyxUserId\":1001");
        }
    }

    private synchronized void otp(HttpExchange exchange) throws IOException {
        form(exchange);
        if (!mfaEnabled) {
            answer(exchange, 15705, "\"Phonenumber\":\"\"");
            return;
        }
        lastOtp = String.format("%06d", random.nextInt(1000000));
        System.out.println("OTP " + lastOtp + " sent to " + phoneNumber);
        answer(exchange, 0, "\"Phonenumber\":\"" + phoneNumber + "\"");
    }

    private synchronized void verify(HttpExchange exchange) throws IOException {
        boolean right = !lastOtp.isEmpty() && lastOtp.equals(form(exchange).get("code"));
        if (right)
            lastOtp = "";
        answer(exchange, right ? 0 : 15701, "");
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2)
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int statusCode, String serviceData) throws IOException {
        byte[] json = ("{\"StatusCode\":" + statusCode + ",\"ServiceData\":{" + serviceData + "}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    public static void main(String[] args) throws IOException {
        MfaServer mfa = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("MFA server on 127.0.0.1:" + mfa.port());
    }
}
