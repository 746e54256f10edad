// Stand-in for the tracking server, which is not in this repository: keeps and prints each position
// POSTed to /vehicles/{id}/positions as "id token body"; 401 without a bearer token.
package org.melvonia.drakheelz.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {
    public final List<String> positions = new CopyOnWriteArrayList<>();
    public final HttpServer server;

    public TrackingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/vehicles/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            boolean accepted = authorization != null && authorization.matches("Bearer \\S+");
            if (accepted) {
                String position = exchange.getRequestURI().getPath().split("/")[2] + authorization.substring(6)
                    + " " + new String(exchange.getRequestBody().readAllBytes());
                positions.add(position);
                System.out.println("Server got " + position);
            }
            exchange.sendResponseHeaders(accepted ? 201 : 401, -1);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new TrackingServer(Integer.parseInt(args[0]));
    }
}
