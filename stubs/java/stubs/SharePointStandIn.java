// Stand-in for SharePoint Online / OneDrive for Business and its OAuth2 token endpoint:
// serves a copy of a folder as the users' document libraries, over the REST calls the utilities make.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class SharePointStandIn {

	private final Properties known = new Properties();
	private final File root;
	private HttpServer server;
	private volatile String accessToken;

	public SharePointStandIn(File libraries, File settings) throws IOException {
		try (InputStream in = new FileInputStream(settings)) {
			known.load(in);
		}
		root = Files.createTempDirectory("onedrive").toFile();
		FileUtils.copyDirectory(libraries, root);
	}

	public File getRoot() {
		return root;
	}

	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		if (method.equals("POST") && path.endsWith("/oauth2/token")) {
			token(exchange);
			return;
		}
		// Only the token from the latest refresh is accepted here, and it never expires; the
		// Microsoft identity platform issues tokens that expire on their own and leaves earlier
		// ones valid after a refresh.
		if (accessToken == null || !("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			send(exchange, 401, "{\"error\":\"invalid_token\"}");
			return;
		}
		int start = path.toLowerCase().indexOf("serverrelativeurl('");
		int end = path.indexOf("')", start);
		if (start < 0 || end < 0) {
			send(exchange, 400, "{\"error\":\"bad request\"}");
			return;
		}
		File folder = root;
		for (String segment : path.substring(start + 19, end).split("/")) {
			if (!segment.isEmpty()) {
				folder = new File(folder, segment);
			}
		}
		String rest = path.substring(end + 2);
		String query = exchange.getRequestURI().getRawQuery();
		if (rest.startsWith("/Files('")) {
			File file = new File(folder, rest.substring(8, rest.indexOf("')")));
			if (!file.isFile()) {
				send(exchange, 404, "{\"error\":\"file not found\"}");
			} else if (method.equals("GET") && rest.endsWith("/$value")) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			} else if (method.equals("POST") && "DELETE".equals(exchange.getRequestHeaders().getFirst("X-HTTP-Method"))) {
				Files.delete(file.toPath());
				send(exchange, 200, "{}");
			} else {
				send(exchange, 400, "{\"error\":\"bad request\"}");
			}
		} else if (!folder.isDirectory()) {
			send(exchange, 404, "{\"error\":\"folder not found\"}");
		} else if (rest.equals("/itemcount")) {
			File[] files = folder.listFiles(File::isFile);
			send(exchange, 200, "{\"d\":{\"ItemCount\":" + files.length + "}}");
		} else if (rest.isEmpty() && query != null && query.contains("StorageMetrics")) {
			long size;
			try (java.util.stream.Stream<Path> walk = Files.walk(folder.toPath())) {
				size = walk.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
			}
			send(exchange, 200, "{\"d\":{\"StorageMetrics\":{\"TotalFileStreamSize\":\"" + size + "\"}}}");
		} else {
			send(exchange, 400, "{\"error\":\"bad request\"}");
		}
	}

	private void token(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2) {
				form.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
			}
		}
		// Only the refresh_token grant with the configured credentials succeeds, the resource
		// field is ignored, and the same configured refresh token is always returned, whereas the
		// real endpoint checks the resource and may return a new one.
		if ("refresh_token".equals(form.get("grant_type")) && known.getProperty("clientId").equals(form.get("client_id"))
				&& known.getProperty("clientSecret").equals(form.get("client_secret"))
				&& known.getProperty("refreshToken").equals(form.get("refresh_token"))) {
			accessToken = UUID.randomUUID().toString();
			send(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"refresh_token\":\"" + known.getProperty("refreshToken") + "\"}");
		} else {
			send(exchange, 400, "{\"error\":\"invalid_grant\"}");
		}
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
