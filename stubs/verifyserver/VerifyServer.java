// Stand-in for the game's purchase verify server, on loopback, for IABManager's form posts:
// action=GetKey -> a base64 public key made at start; action=Verify -> code 101 (not verified),
// unless a test's own call to setVerifies(true) makes it answer 200.
package verifyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VerifyServer {
	public final List<Map<String, String>> posts = new CopyOnWriteArrayList<Map<String, String>>();
	private final String key;
	private final HttpServer server;
	private volatile boolean verifies;

	public VerifyServer(String url) throws IOException, GeneralSecurityException {
		key = Base64.getEncoder().encodeToString(
				KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		URI uri = URI.create(url);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
		server.createContext(uri.getPath(), this::handle);
		server.start();
	}

	public void setVerifies(boolean verifies) {
		this.verifies = verifies;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		posts.add(form);

		String answer = "";
		int status = 200;
		if ("GetKey".equals(form.get("action"))) {
			answer = key + "\n";
		} else if ("Verify".equals(form.get("action"))) {
			answer = verifies ? "{\"code\":200,\"info\":\"verified\"}" : "{\"code\":101,\"info\":\"not verified\"}";
		} else {
			status = 400;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
