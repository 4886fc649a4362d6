/*
 * Tests for programs that only print. Test and test_2 are run by class name and matched against
 * fixed output. ChunksExport and WiproBkpShardingMultiDeviceStage2 read users and devices from
 * Mongo and print a mongoexport and mongoimport script per user.
 */
package Utility.com.zallavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ScriptPrintersTest extends ProgramTestSupport {

	@Test
	void testPrintsTheShardOfAnMd5() throws Exception {
		// Test is looked up by its bare name, in the default package.
		String printed = run("Test");
		assertTrue(printed.contains("...folder1"));
		assertTrue(printed.contains("CHUNK_DETAIL_68\n2000"));
	}

	@Test
	void test2PrintsShardsAndTheCloudNameOfAChunk() throws Exception {
		// The last line has the 22-character form that cloudName produces.
		assertEquals("32\n....CHUNK_DETAIL_24\n....X356kC6k_1h36Dw1J+r+4A\n", run("Utility.com.zallavia.test_2"));
	}

	@Test
	void chunksExportPrintsTheCommandsOfEachDevicesUser() throws Exception {
		insert("USER", "{_id:{$oid:'5f0000000000000000000001'}, userName:'alice'}",
				"{_id:{$oid:'5f0000000000000000000002'}, userName:'Bob.Smith@x'}");
		insert("DEVICE", "{deviceUUID:'dev-a', user:{$ref:'USER', $id:{$oid:'5f0000000000000000000001'}}}",
				"{deviceUUID:'dev-b', user:{$ref:'USER', $id:{$oid:'5f0000000000000000000002'}}}");
		String printed = run(ChunksExport.class, settings("deviceUUIDs=dev-a, dev-b", "oldVersion=true"));
		// The dot is escaped in the printed regex. File and collection names turn dots and @ into
		// underscores, and the collection name is also upper-cased.
		String[] patterns = { "alice", "Bob\\\\.Smith@x" };
		String[] users = { "alice", "Bob_Smith_x" };
		for (int i = 0; i < users.length; i++) {
			String user = users[i];
			assertTrue(printed.contains("--collection CHUNK_DETAIL -q '{\"userName\":{\"$regex\" : \"^" + patterns[i] + "$\", \"$options\" : \"i\"}}' --out "
					+ user + "_Chunk_DETAIL.csv"));
			assertTrue(printed.contains("--collection " + user.toUpperCase() + "_CHUNKS  --file " + user + "_Chunk_DETAIL_101.csv"));
		}
		// 2 × (2 + 2 × 102) is 412 lines, besides four more lines the output holds.
		assertEquals(2 * (2 + 2 * 102), printed.split("\n").length - 4);
	}

	@Test
	void wiproStage2PrintsTheScriptOfEachUserAndDevice() throws Exception {
		insert("DEVICE", "{deviceUUID:'dev-a', userName:'alice', destCollection:'BACKUP_A'}",
				"{deviceUUID:'dev-b1', userName:'bob', destCollection:'BACKUP_B1'}", "{deviceUUID:'dev-b2', userName:'bob', destCollection:'BACKUP_B2'}");
		// The primary host appears after -h in the mongoexport lines.
		String printed = run(WiproBkpShardingMultiDeviceStage2.class, settings("userNames=alice,bob", "primary=p:1", "secoundry=s:2"));
		assertTrue(printed.contains("echo \"Starting user alice\""));
		assertTrue(printed.contains("-q '{\"userName\":\"bob\"}' --out bob.csv"));
		assertTrue(printed.contains("--collection TEMP_BKP_bob  --file bob.csv"));
		assertTrue(printed.contains("--collection BACKUP_A  --file dev-a.csv"));
		assertTrue(printed.contains("mongoexport -h  p:1 -u \"dbuser\" -p \"DB_PASSWORD\" --db zallavia001 --collection TEMP_BKP_bob -q '{\"deviceUUID\":\"dev-b2\"}' --out dev-b2.csv"));
		assertTrue(printed.contains("--collection BACKUP_B2  --file dev-b2.csv"));
		assertTrue(printed.contains("< deleteTempUser/bob.js"));
		assertTrue(printed.contains("echo \"Done user bob\""));
	}
}
