// Stand-in for the game's profile server (the real one cannot be had). Started on this machine.
// It answers the POST of DataFetcher/HttpClient (writeUTF of userId, email, deviceKey, imsi, model)
// with status 200, the X-Online-Host header that HttpClient checks (Session.hostHeader) and a
// profile body in the form Profile(byte[]) reads: writeUTF of url, userId, email, imsi, model.
// A request with an empty userId is given a new one. Also serves as the proxy of HttpClient.serverUrl.
// Run: java stubs/ProfileServer.java [port]   (default port 8172, listens on 127.0.0.1)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

public class ProfileServer {
    private static final AtomicInteger users = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8172);
        System.out.println("profile server on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /** Starts the server on the port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ProfileServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            DataInputStream in = new DataInputStream(ex.getRequestBody());
            String userId = in.readUTF(), email = in.readUTF(), deviceKey = in.readUTF(),
                    imsi = in.readUTF(), model = in.readUTF();
            if (userId.isEmpty()) {
                userId = "u" + users.incrementAndGet();
            }
            // Through the gateway the game's host comes in X-Online-Host, directly in Host.
            String host = ex.getRequestHeaders().getFirst("X-Online-Host");
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF("http://" + host + ex.getRequestURI().getPath());
            out.writeUTF(userId);
            out.writeUTF(email);
            out.writeUTF(imsi);
            out.writeUTF(model);
            System.out.println("profile " + userId + " (device " + deviceKey + ") via " + host);
            ex.getResponseHeaders().set("X-Online-Host", host);
            ex.sendResponseHeaders(200, bytes.size());
            ex.getResponseBody().write(bytes.toByteArray());
        } catch (IOException e) {
            ex.sendResponseHeaders(400, -1);
        } finally {
            ex.close();
        }
    }
}
