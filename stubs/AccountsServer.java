/*
 * Stand-in for the servers of the four social networks (Twitter, Facebook, Instagram, LinkedIn),
 * which can't be reached here. JDK only. It answers the requests of the app's getters
 * (com.melvanor.twitterfollowers.util.io) from an accounts file that it reads again on each
 * request, so an edited count shows on the widget's next refresh:
 *   GET /{network}/accounts?name=N  the account named N, ignoring case; 404 when there is none
 *   GET /{network}/search?q=Q       {"data": [...]}, the accounts whose names contain Q, ignoring
 *                                   case, an exact name first
 * The accounts file has one account a line: the network, then tab-separated key=value fields.
 * Values of digits are sent as numbers; lines starting with # are skipped. See accounts.tsv.
 * Run: java stubs/AccountsServer.java stubs/accounts.tsv 8080
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class AccountsServer {

    public static HttpServer start(Path accounts, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> answer(exchange, accounts));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Accounts server on http://localhost:" + server.getAddress().getPort());
    }

    private static void answer(HttpExchange exchange, Path accounts) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String query = exchange.getRequestURI().getRawQuery();
        String wanted = URLDecoder.decode(query.substring(query.indexOf('=') + 1), StandardCharsets.UTF_8);
        boolean search = path[2].equals("search");

        List<String> found = new ArrayList<>();
        for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (line.startsWith("#") || !fields[0].equals(path[1])) {
                continue;
            }
            StringBuilder json = new StringBuilder();
            String name = "";
            for (int i = 1; i < fields.length; i++) {
                String key = fields[i].substring(0, fields[i].indexOf('='));
                String value = fields[i].substring(key.length() + 1);
                if (key.equals("name")) {
                    name = value;
                }
                json.append(json.length() == 0 ? "{" : ",").append('"').append(key).append("\":")
                        .append(value.matches("-?\\d+") ? value
                                : '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"');
            }
            json.append('}');
            if (name.equalsIgnoreCase(wanted)) {
                found.add(0, json.toString());
            } else if (search && name.toLowerCase().contains(wanted.toLowerCase())) {
                found.add(json.toString());
            }
        }

        String body;
        int status = 200;
        if (search) {
            body = "{\"data\":[" + String.join(",", found) + "]}";
        } else if (found.isEmpty()) {
            status = 404;
            body = "{\"error\":\"no such account\"}";
        } else {
            body = found.get(0);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
