// Stand-in for the portal's upload server, which can't be had here: it keeps each POSTed file
// in a folder and answers the URL under which a GET serves the same bytes back.
// Run: java stubs/UploadServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class UploadServer {
    public static void main(String[] args) throws Exception {
        Path folder = Files.createTempDirectory("uploads");
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] answer;
            if ("POST".equals(exchange.getRequestMethod())) {
                String name = UUID.randomUUID().toString();
                Files.copy(exchange.getRequestBody(), folder.resolve(name));
                answer = ("http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + name).getBytes();
            } else {
                Path file = folder.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
                if (!Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                answer = Files.readAllBytes(file);
            }
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }
}
