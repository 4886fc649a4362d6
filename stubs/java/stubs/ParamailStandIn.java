// Stand-in for the product's paramail mail service: takes the mails the utilities send,
// prints each and appends it, one JSON document a line, to an outbox file.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class ParamailStandIn {

	private final File outbox;
	private HttpServer server;

	public ParamailStandIn(File outbox) {
		this.outbox = outbox;
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/paramail/send/mail/", exchange -> {
			int status = 405;
			if (exchange.getRequestMethod().equals("PUT")) {
				String mail = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("paramail: " + mail);
				Files.write(outbox.toPath(), (mail + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				status = 200;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
