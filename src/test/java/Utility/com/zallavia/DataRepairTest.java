/*
 * Tests for one-off repair programs: converting local users, rewriting exclusion folders, copying
 * gateway entries into RE_BACKUP, restoring a device from dump collections whose chunks sit on
 * local disk, and filling missing userName fields. Each test seeds the collections, runs the
 * program with a settings file and checks the collections afterwards. The restore tests write
 * chunks under a fixed absolute directory named by sonyDevice, which removeSonyChunks deletes
 * after every test.
 */
package Utility.com.zallavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.DBRef;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DataRepairTest extends ProgramTestSupport {

	/**
	 * The nanoTime suffix keeps each test's upload directory apart, since the base path is a fixed
	 * absolute one outside the temp area.
	 */
	String sonyDevice = "sony-test-" + System.nanoTime();

	@AfterEach
	void removeSonyChunks() throws Exception {
		FileUtils.deleteDirectory(new File("/zallavia/sony/upload/" + sonyDevice));
	}

	@Test
	void converLocalUserToNonLocalKeepsABackupAndConvertsTheListedUsers() throws Exception {
		insert("USER", "{userName:'alice', localUser:true, passwdHash:'h1'}", "{userName:'bob', localUser:true, passwdHash:'h2'}");
		// alice is listed and converted. carol is listed but missing. bob is not listed and keeps
		// his hash.
		String printed = run(ConverLocalUserToNonLocal.class, settings("userNames=alice, carol"));
		// Two hashed records are expected in USER_BKP, though only alice is converted.
		assertEquals(2, coll("USER_BKP").count(Document.parse("{passwdHash:{$exists:true}}")));
		Document alice = first("USER", "{userName:'alice'}");
		assertFalse(alice.containsKey("passwdHash"));
		assertEquals(false, alice.get("localUser"));
		assertEquals("h2", first("USER", "{userName:'bob'}").get("passwdHash"));
		assertTrue(printed.contains("userName carol not found in DB"));
	}

	@Test
	void globleExclusionFixDropsGlobalUserExclusionsAndAddsTheWindowsOnes() throws Exception {
		// The Java literal holds two backslashes, which the JSON parser turns into one. So
		// folderPath is c:\$Recycle.Bin with a single backslash, the same path as the global win
		// entry.
		insert("USER_EXCLUDED_FOLDERS", "{_id:{$oid:'5f00000000000000000000e1'}, folderPath:'c:\\\\$Recycle.Bin'}",
				"{_id:{$oid:'5f00000000000000000000e2'}, folderPath:'c:\\\\work'}");
		insert("GLOBAL_EXCLUDED_FOLDERS", "{osType:'win', folderPath:'c:\\\\$Recycle.Bin'}", "{osType:'mac', folderPath:'/.Trashes'}");
		insert("BACKUP_POLICY", "{name:'p1', osType:'windows', userExcludedFolders:[" + exclusion("e1") + ", " + exclusion("e2") + "]}",
				"{name:'p2', osType:'mac', userExcludedFolders:[" + exclusion("e2") + "]}");
		// With windows=false, e1, whose path matches a global exclusion, leaves both policies, and
		// e2 stays.
		run(GlobleExclusionFix.class, settings("windows=false"));
		assertEquals(List.of("5f00000000000000000000e2"), exclusions("p1"));
		assertEquals(List.of("5f00000000000000000000e2"), exclusions("p2"));

		// With windows=true, six win global entries are expected, among them a g: path. The mac
		// entry and the mac policy p2 are untouched, and the windows policy p1 ends with seven
		// references, e1 among them again.
		run(GlobleExclusionFix.class, settings("windows=true"));
		assertEquals(6, coll("GLOBAL_EXCLUDED_FOLDERS").count(Document.parse("{osType:'win'}")));
		assertEquals(1, coll("GLOBAL_EXCLUDED_FOLDERS").count(Document.parse("{osType:'mac'}")));
		assertNotNull(first("GLOBAL_EXCLUDED_FOLDERS", "{folderPath:'g:\\\\$Recycle.Bin'}"));
		List<String> windows = exclusions("p1");
		assertEquals(7, windows.size());
		assertTrue(windows.contains("5f00000000000000000000e1"));
		assertEquals(7, coll("USER_EXCLUDED_FOLDERS").count());
		assertEquals(1, exclusions("p2").size());
	}

	static String exclusion(String id) {
		return "{$ref:'USER_EXCLUDED_FOLDERS', $id:{$oid:'5f00000000000000000000" + id + "'}}";
	}

	static List<String> exclusions(String policy) {
		// Returns the hex ids in stored order, which the List.of comparisons depend on.
		return first("BACKUP_POLICY", "{name:'" + policy + "'}").getList("userExcludedFolders", DBRef.class).stream()
				.map(ref -> ref.getId().toString()).toList();
	}

	@Test
	void rebackupFromBkpBGCopiesTheGatewayFilesStillInTheBackup() throws Exception {
		insert("DEVICE", "{_id:{$oid:'5f00000000000000000000d1'}, deviceUUID:'dev-a', destCollection:'BKP'}");
		// BKP has f1 and f3, so f2 is missing from the backup. f3 belongs to gw2, so only f1
		// qualifies.
		insert("BKP", "{_id:{$oid:'5f00000000000000000000f1'}, devicePath:'/h/docs'}", "{_id:{$oid:'5f00000000000000000000f3'}, devicePath:'/h'}");
		insert("BACKUP_PG", "{_id:{$oid:'5f00000000000000000000f1'}, deviceUUID:'dev-a', gatewayName:'gw1', userName:'alice', fileName:'a.txt'}",
				"{_id:{$oid:'5f00000000000000000000f2'}, deviceUUID:'dev-a', gatewayName:'gw1', fileName:'gone.txt'}",
				"{_id:{$oid:'5f00000000000000000000f3'}, deviceUUID:'dev-a', gatewayName:'gw2', fileName:'b.txt'}");
		// dev-x has no DEVICE record and is only reported.
		String printed = run(RebackupFromBkpBG.class, settings("deviceUUIDValue=dev-a, dev-x", "gatewayName=gw1"));
		assertEquals(1, coll("RE_BACKUP").count());
		Document copy = first("RE_BACKUP", "{}");
		assertEquals("a.txt", copy.get("fileName"));
		assertEquals("/h/docs", copy.get("devicePath"));
		// deviceId is the hex of the DEVICE _id. devicePath comes from the BKP entry with the same
		// _id as the BACKUP_PG entry.
		assertEquals("5f00000000000000000000d1", copy.get("deviceId"));
		assertTrue(printed.contains("device is empty ....dev-x"));
	}

	// dump entry 91 has both chunks on disk, 92 misses one; the extra ids have theirs
	void sonyDump(String... extra) throws Exception {
		insert("DEVICE", "{deviceUUID:'" + sonyDevice + "', destCollection:'BKP'}");
		insert("DEVICE_BACKUP_OVERVIEW", "{deviceUUID:'" + sonyDevice + "', storageUtilized:NumberLong(100)}");
		List<String> ids = Stream.concat(Stream.of("91", "92"), Stream.of(extra)).toList();
		for (String id : ids) {
			String oid = "{$oid:'5f00000000000000000000" + id + "'}";
			// Each dump entry shares one _id across both collections, and its chunk names end with
			// that id.
			insert("blukrypt.DUMP_BACKUP_PG", "{_id:" + oid + ", deviceUUID:'" + sonyDevice + "', batchId:'b1', chunkFiles:['m1." + id + "', 'm2." + id + "']}");
			insert("blukrypt.DUMP_BKP", "{_id:" + oid + ", deviceUUID:'" + sonyDevice + "', fileName:'f" + id + "', size:NumberLong(5000)}");
		}
		// Chunk files go under the upload directory, then the device, then batchId b1, then chunk.
		File chunks = new File("/zallavia/sony/upload/" + sonyDevice + "/b1/chunk");
		for (String id : ids) {
			put(chunks, "m1." + id, 1);
			if (!id.equals("92")) {
				put(chunks, "m2." + id, 1);
			}
		}
	}

	void assertRestored() {
		assertEquals("f91", first("BKP", "{}").get("fileName"));
		assertEquals(1, coll("BKP").count());
		assertEquals(1, coll("BACKUP_PG").count(Document.parse("{_id:{$oid:'5f0000000000000000000091'}}")));
		assertEquals(1, coll("blukrypt", "PRIVACY_GATEWAY_BACKUP_SONY_LOCAL").count());
		assertEquals(0, coll("BACKUP_PG").count(Document.parse("{_id:{$oid:'5f0000000000000000000092'}}")));
		// The stored 100 grows by 5 for the single restored 5000-byte entry. 92 is skipped because
		// one of its chunks is missing.
		assertEquals(105L, first("DEVICE_BACKUP_OVERVIEW", "{}").getLong("storageUtilized"));
	}

	@Test
	void sonyDataRestoreRestoresTheEntriesWhoseChunksAreOnDisk() throws Exception {
		sonyDump();
		// mainMongo points at the same server as the program's own connection.
		File settings = settings("mainMongoIP=127.0.0.1", "mainMongoPort=" + mongoPort, "skip=0", "limit=1", "updateDB=true");
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> run(SonyDataRestore.class, settings));
		assertRestored();

		// A second run on the same data must find entry 91 already restored and leave
		// storageUtilized at 105.
		String printed = run(SonyDataRestore.class, settings);
		assertTrue(printed.contains("bkpFile is NOT NULL for :5f0000000000000000000091"));
		assertEquals(105L, first("DEVICE_BACKUP_OVERVIEW", "{}").getLong("storageUtilized"));
	}

	// three jobs restore pages of the same device at once; page 0 holds 91 and 92
	@Test
	void sonyDataRestoreWithThreadRestoresThroughThePool() throws Exception {
		// Ids 10 to 39 add thirty entries of two digits each, so every ObjectId stays 24 digits.
		// With 91, that makes 31 restorable entries.
		String[] extra = IntStream.range(10, 40).mapToObj(Integer::toString).toArray(String[]::new);
		sonyDump(extra);
		Process process = spawn(SonyDataRestoreWithThread.class, File.createTempFile("sony", ".log"), settings("mainMongoIP=127.0.0.1",
				"mainMongoPort=" + mongoPort, "skip=0", "limit=10", "updateDB=true", "thread=2").getPath());
		try {
			// Expects all 31 restorable entries in BKP and 100 + 5 × 31 = 255 in storageUtilized,
			// so no page is lost or counted twice by the parallel jobs.
			await(() -> coll("BKP").count() == 31 && first("DEVICE_BACKUP_OVERVIEW", "{}").getLong("storageUtilized") == 100L + 5 * 31);
		} finally {
			process.destroyForcibly();
		}
		assertEquals(1, coll("BKP").count(Document.parse("{fileName:'f91'}")));
		assertEquals(0, coll("BKP").count(Document.parse("{fileName:'f92'}")));
	}

	@Test
	void updateUserNameInBkpFillsTheMissingNamesFromTheDevicesUser() throws Exception {
		insert("USER", "{_id:{$oid:'5f0000000000000000000001'}, userName:'alice'}");
		// dev-gone points at a user that does not exist, and dev-a points at alice.
		insert("DEVICE", "{deviceUUID:'dev-gone', destCollection:'BKP', user:{$ref:'USER', $id:{$oid:'5f0000000000000000000009'}}}",
				"{deviceUUID:'dev-a', destCollection:'BKP', user:{$ref:'USER', $id:{$oid:'5f0000000000000000000001'}}}");
		insert("BKP", "{deviceUUID:'dev-a', fileName:'a.txt'}", "{deviceUUID:'dev-a', fileName:'b.txt', userName:'other'}",
				"{deviceUUID:'dev-z', fileName:'c.txt'}");
		run(UpdateUserNameInBKP.class, settings());
		assertEquals("alice", first("BKP", "{fileName:'a.txt'}").get("userName"));
		// An existing userName is left as it is.
		assertEquals("other", first("BKP", "{fileName:'b.txt'}").get("userName"));
		// dev-z has no DEVICE record, so its entry gets no name.
		assertNull(first("BKP", "{fileName:'c.txt'}").get("userName"));
	}
}
