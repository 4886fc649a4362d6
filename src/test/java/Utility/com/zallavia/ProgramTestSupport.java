/*
 * Shared base for the program tests. One Mongo server is started lazily on the first test and
 * reused by every later test in the JVM, and the three databases are dropped before each test. A
 * SharePoint server is started per test on demand and stopped after it. Helpers parse JSON into
 * collections, write settings files whose first lines point a program at that Mongo, and run a
 * program either by calling its main reflectively with System.out captured or in a child JVM that
 * gets the same token URL.
 */
package Utility.com.zallavia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import stubs.MongoStandIn;
import stubs.SharePointStandIn;

// Starts the stand-ins in-process and runs the programs the way an operator does.
abstract class ProgramTestSupport {

	/**
	 * Only these databases are dropped between tests, so data written elsewhere carries over.
	 */
	static final String[] DATABASES = { "zallavia001", "zallavia", "blukrypt" };
	/**
	 * Static, so one server and client serve all test classes in the same JVM.
	 */
	static MongoStandIn mongo;
	static int mongoPort;
	static MongoClient client;

	SharePointStandIn sharePoint;
	/**
	 * Stays empty until startSharePoint sets it; spawn passes it to the child JVM either way.
	 */
	String tokenUrl = "";

	@BeforeEach
	void freshDatabases() throws IOException {
		if (mongo == null) {
			mongo = new MongoStandIn(new File("stubs/mongo-users"));
			// start(0) returns the port in use, which the client and every settings file then use.
			mongoPort = mongo.start(0);
			client = new MongoClient("127.0.0.1", mongoPort);
		}
		for (String name : DATABASES) {
			client.getDatabase(name).drop();
		}
	}

	@AfterEach
	void stopSharePoint() {
		if (sharePoint != null) {
			sharePoint.stop();
		}
	}

	static MongoCollection<Document> coll(String db, String name) {
		return client.getDatabase(db).getCollection(name);
	}

	static MongoCollection<Document> coll(String name) {
		return coll("zallavia001", name);
	}

	static void insert(String name, String... json) {
		// A dotted name selects the database before the dot. names[1] takes only the next part, so
		// a second dot would cut the collection name short.
		String[] names = name.contains(".") ? name.split("\\.") : new String[] { "zallavia001", name };
		for (String document : json) {
			coll(names[0], names[1]).insertOne(Document.parse(document));
		}
	}

	static Document first(String name, String filterJson) {
		// Searches zallavia001 only and gives null when nothing matches.
		return coll(name).find(Document.parse(filterJson)).first();
	}

	static File settings(String... lines) throws IOException {
		File file = File.createTempFile("settings", ".properties");
		file.deleteOnExit();
		// The connection lines come first, ahead of the test's own lines.
		List<String> all = new ArrayList<String>(Arrays.asList("mongoIP=127.0.0.1", "mongoPort=" + mongoPort));
		all.addAll(Arrays.asList(lines));
		Files.write(file.toPath(), all);
		return file;
	}

	// a SharePoint stand-in with the sample token settings, and its token in PCI_AUTHORIZATION_TOKENS
	File startSharePoint() throws IOException {
		// Each server gets a fresh empty root, so no files carry over between tests.
		File empty = Files.createTempDirectory("libraries").toFile();
		sharePoint = new SharePointStandIn(empty, new File("stubs/sharepoint.properties"));
		int port = sharePoint.start(0);
		tokenUrl = "http://127.0.0.1:" + port + "/common/oauth2/token";
		// Set for programs run in this JVM; spawn hands the same URL on with -D.
		System.setProperty("office365.tokenUrl", tokenUrl);
		insert("PCI_AUTHORIZATION_TOKENS", "{accessToken:'stale', clientId:'sample-client-id', clientSecret:'sample-client-secret',"
				+ " refreshToken:'sample-refresh-token', sharePointUrl:'http://127.0.0.1:" + port + "', cloudName:'zallavia'}");
		// Files put under this personal folder are what the programs find on SharePoint.
		return new File(sharePoint.getRoot(), "personal");
	}

	static File put(File folder, String name, int size) throws IOException {
		folder.mkdirs();
		File file = new File(folder, name);
		// The file holds size zero bytes; only its length matters to the size tests.
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	static String run(String program, String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Captures the program's output. The finally restores System.out even when main throws,
		// and the captured text is echoed afterwards.
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			// An exception thrown by main arrives wrapped in an InvocationTargetException.
			Class.forName(program).getMethod("main", String[].class).invoke(null, (Object) args);
		} finally {
			System.setOut(out);
		}
		String printed = buffer.toString("UTF-8");
		out.print(printed);
		return printed;
	}

	static String run(Class<?> program, File settings) throws Exception {
		return run(program.getName(), settings.getPath());
	}

	// for the programs that call System.exit or keep running: a JVM of their own
	Process spawn(Class<?> program, File output, String... args) throws IOException {
		// Uses the same java binary and class path as the test JVM. stderr is merged into the
		// output file.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Doffice365.tokenUrl=" + tokenUrl, program.getName()));
		command.addAll(Arrays.asList(args));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	}

	// the name under which the utilities store a chunk in OneDrive
	static String cloudName(String chunkName) {
		String name = Base64.encodeBase64String(DigestUtils.md5(chunkName));
		// Base64 of a 16-byte MD5 is 24 characters ending in two padding signs, which are cut
		// here. '/' becomes '_', while '+' is kept.
		return name.substring(0, name.length() - 2).replace("/", "_");
	}

	static String shard(String md5) {
		// % keeps the sign of the dividend, so abs is taken afterwards and the result is 0 to 100.
		return "CHUNK_DETAIL_" + Math.abs(Arrays.hashCode(md5.getBytes()) % 101);
	}

	static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// Polls every 200 ms for up to 60 seconds. The final check fails with "not done in time".
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(done.getAsBoolean(), "not done in time");
	}
}
