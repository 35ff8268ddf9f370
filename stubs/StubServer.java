/*
 * Sostituto (stand-in) dei server che qui non si possono avere: il server di stato
 * dell'hacklab (state.json) e il sito degli aggiornamenti (update.json, latest.apk).
 * E' un piccolo server HTTP su 127.0.0.1 che serve i file di una cartella, letti a ogni
 * richiesta: chi lo usa decide lo stato del lab modificando state.json.
 * Risponde anche alle richieste in forma di proxy (URI assoluto), cosi' le impostazioni
 * http.proxyHost/http.proxyPort della JVM portano qui l'indirizzo fisso degli aggiornamenti.
 * Uso: java stubs/StubServer.java stubs/www 8080
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("StubServer su http://127.0.0.1:" + server.getAddress().getPort() + "/ serve " + args[0]);
	}

	public static HttpServer start(File dir, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(dir, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}
}
