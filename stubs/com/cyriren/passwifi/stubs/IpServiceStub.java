/*
 * Stand-in for the public "what is my IP" web service (ipinfo.io/json) that ThreadGetIpPublic asks.
 * A small HTTP server on loopback: it answers with JSON whose "ip" is the caller's address as this
 * server sees it, and no "country", as the real service gives none for a loopback caller.
 */
package com.cyriren.passwifi.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class IpServiceStub {
    public static HttpServer start(String loopback, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(loopback), port), 0);
        // Sends only "ip"; the real ipinfo.io also returns city, region and more.
        server.createContext("/", exchange -> {
            String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
            byte[] body = ("{\"ip\":\"" + ip + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
