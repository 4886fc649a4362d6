// Stand-in for the product's MongoDB server: mongo-java-server's memory backend with
// SCRAM-SHA-1 login (RFC 5802, as MongoDB uses it) for the users in stubs/mongo-users.
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

public class MongoStandIn extends MemoryBackend {

	private static final int ITERATIONS = 4096;

	private final Map<String, List<String>> users = new HashMap<String, List<String>>();
	private final Map<Channel, String[]> conversations = new ConcurrentHashMap<Channel, String[]>();
	private final SecureRandom random = new SecureRandom();
	private MongoServer server;

	public MongoStandIn(File usersFile) throws IOException {
		for (String line : Files.readAllLines(usersFile.toPath())) {
			String[] parts = line.trim().split("\\s+");
			if (parts.length == 2) {
				users.computeIfAbsent(parts[0], user -> new ArrayList<String>()).add(parts[1]);
			}
		}
	}

	public int start(int port) {
		server = new MongoServer(this);
		server.bind("127.0.0.1", port);
		return server.getLocalAddress().getPort();
	}

	// every file <database>.<COLLECTION>.json holds one Extended-JSON document a line
	public void load(File folder) throws IOException {
		try (MongoClient client = new MongoClient("127.0.0.1", server.getLocalAddress().getPort())) {
			for (File file : folder.listFiles((dir, name) -> name.endsWith(".json"))) {
				String[] names = file.getName().split("\\.");
				MongoDatabase db = client.getDatabase(names[0]);
				List<org.bson.Document> documents = new ArrayList<org.bson.Document>();
				for (String line : Files.readAllLines(file.toPath())) {
					if (!line.trim().isEmpty()) {
						documents.add(org.bson.Document.parse(line));
					}
				}
				db.getCollection(names[1]).insertMany(documents);
			}
		}
	}

	@Override
	public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
		if (command.equalsIgnoreCase("saslStart")) {
			return saslStart(channel, payload(query));
		}
		if (command.equalsIgnoreCase("saslContinue")) {
			return saslContinue(channel, payload(query));
		}
		// Commands reach the memory backend whether or not the channel has logged in, unlike a
		// MongoDB server with access control on, which refuses most commands before
		// authentication.
		return super.handleCommand(channel, databaseName, command, query);
	}

	@Override
	public void handleClose(Channel channel) {
		conversations.remove(channel);
		super.handleClose(channel);
	}

	/**
	 * A new random salt is drawn for each login and the command's mechanism field is never read,
	 * whereas MongoDB keeps one stored salt per user and rejects mechanisms it does not support.
	 */
	private Document saslStart(Channel channel, String clientFirst) {
		String clientFirstBare = clientFirst.substring(clientFirst.indexOf(",", clientFirst.indexOf(",") + 1) + 1);
		Map<String, String> attributes = attributes(clientFirstBare);
		String user = attributes.get("n").replace("=2C", ",").replace("=3D", "=");
		// Users are looked up by name alone, whatever the database, unlike MongoDB, which scopes
		// each user to its authentication database.
		if (!users.containsKey(user)) {
			return authenticationFailed();
		}
		byte[] salt = new byte[16];
		random.nextBytes(salt);
		String serverFirst = "r=" + attributes.get("r") + Base64.getEncoder().encodeToString(salt).replace("=", "") + ",s="
				+ Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
		conversations.put(channel, new String[] { user, clientFirstBare, serverFirst });
		return reply(serverFirst, false);
	}

	private Document saslContinue(Channel channel, String clientFinal) {
		String[] conversation = conversations.remove(channel);
		if (conversation == null) {
			return authenticationFailed();
		}
		// after the server signature the driver sends one more message
		if (conversation.length == 0) {
			return reply("", true);
		}
		Map<String, String> serverFirst = attributes(conversation[2]);
		Map<String, String> attributes = attributes(clientFinal);
		if (!serverFirst.get("r").equals(attributes.get("r"))) {
			return authenticationFailed();
		}
		try {
			String authMessage = conversation[1] + "," + conversation[2] + ","
					+ clientFinal.substring(0, clientFinal.indexOf(",p="));
			// a user may be known with more than one password
			for (String userPassword : users.get(conversation[0])) {
				String password = DigestUtils.md5Hex(conversation[0] + ":mongo:" + userPassword);
				byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(
						password.toCharArray(), Base64.getDecoder().decode(serverFirst.get("s")), ITERATIONS, 160)).getEncoded();
				byte[] clientKey = hmac(saltedPassword, "Client Key");
				byte[] clientSignature = hmac(MessageDigest.getInstance("SHA-1").digest(clientKey), authMessage);
				byte[] proof = Base64.getDecoder().decode(attributes.get("p"));
				for (int i = 0; i < proof.length; i++) {
					proof[i] ^= clientSignature[i];
				}
				if (MessageDigest.isEqual(proof, clientKey)) {
					byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
					conversations.put(channel, new String[0]);
					return reply("v=" + Base64.getEncoder().encodeToString(serverSignature), false);
				}
			}
			return authenticationFailed();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
	}

	private static Map<String, String> attributes(String message) {
		Map<String, String> attributes = new HashMap<String, String>();
		for (String part : message.split(",")) {
			if (part.length() > 1 && part.charAt(1) == '=') {
				attributes.put(part.substring(0, 1), part.substring(2));
			}
		}
		return attributes;
	}

	private static String payload(Document query) {
		return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
	}

	private static Document reply(String payload, boolean done) {
		Document reply = new Document("conversationId", 1);
		reply.put("done", done);
		reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
		reply.put("ok", 1.0);
		return reply;
	}

	private static Document authenticationFailed() {
		Document reply = new Document("ok", 0.0);
		reply.put("errmsg", "Authentication failed.");
		reply.put("code", 18);
		reply.put("codeName", "AuthenticationFailed");
		return reply;
	}
}
