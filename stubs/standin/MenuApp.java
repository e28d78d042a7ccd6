/*
 * Stand-in for the HTTP menu application behind ussd_interface_url, which can't be had here. On
 * /ussd it reads msisdn, session and input from the query: no input greets the subscriber, "0"
 * ends the session, any other input is echoed. Any other path answers 404.
 *
 * java -cp target/obtano.jar standin.MenuApp PORT
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MenuApp {

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", MenuApp::answer);
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
		}
		String msisdn = query.getOrDefault("msisdn", "");
		String input = query.getOrDefault("input", "");
		String body;
		int status = 200;
		if (!exchange.getRequestURI().getPath().equals("/ussd")) {
			body = "Not found";
			status = 404;
		} else if (input.isEmpty()) {
			body = "CON Welcome " + msisdn + ", session " + query.get("session") + ". Send any text, or 0 to leave";
		} else if (input.equals("0")) {
			body = "END Goodbye " + msisdn;
		} else {
			body = "CON You sent: " + input;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}
}
