package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vellanix.plugin.bob.ParseResouce;

/**
 * Stand-in for the iPay host, the payment server that iPayTransactionPipe talks to; it is not
 * that server: it checks no card and moves no money. It serves on 127.0.0.1 and answers each POST:
 * an xml request with its action and the request on several lines; a form request with no field
 * with a line that holds no ':'; any other form request with the line "N:payment page url", N
 * counting the payments started.
 *
 * Usage: IPayHost [port], 8080 when none is given.
 */
public class IPayHost implements HttpHandler {

	/** The body of the last request, as it arrived. */
	public static volatile String lastRequest;

	private static int payments;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new IPayHost());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ParseResouce.copyInputStream(exchange.getRequestBody(), body);
		lastRequest = body.toString("ISO-8859-1");
		String query = exchange.getRequestURI().getQuery();
		String action = query.substring(query.indexOf('=') + 1);

		String answer;
		if ("application/xml".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
			answer = "<result>\n<action>" + action + "</action>\n" + lastRequest + "\n</result>\n";
		} else if (lastRequest.indexOf('=') == -1) {
			answer = "!ERROR!-no fields in request\n";
		} else {
			int id = ++payments;
			answer = id + ":http://127.0.0.1:" + exchange.getLocalAddress().getPort()
					+ "/PaymentPage.htm?PaymentID=" + id + "\n";
		}
		byte[] bytes = answer.getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("iPay host stand-in at http://127.0.0.1:" + server.getAddress().getPort());
	}
}
