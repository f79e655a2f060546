/*
 * Stand-in for the openexchangerates.org API, not reachable here: an HTTP server on 127.0.0.1 that
 * answers GET /api/latest.json with the rates (against the dollar) of a data file.
 */
package org.openexchangerates;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ServidorCotacoes {

    /** Starts the server at the given port (0 for any free one), serving arquivoCotacoes. */
    public static HttpServer inicia(int porta, String arquivoCotacoes) throws IOException {
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        // Answers any method and query alike, ignoring app_id, unlike the real API.
        servidor.createContext("/api/latest.json", troca -> {
            byte[] resposta = Files.readAllBytes(Paths.get(arquivoCotacoes));
            troca.sendResponseHeaders(200, resposta.length);
            troca.getResponseBody().write(resposta);
            troca.close();
        });
        servidor.start();
        return servidor;
    }
}
