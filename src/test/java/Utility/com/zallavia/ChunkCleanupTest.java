/*
 * Tests for the chunk-cleaning programs. Each test seeds Mongo and a SharePoint folder tree, then
 * runs one program, either in-process through run or in its own JVM through spawn. It then checks
 * which OneDrive files and chunk records survive and how they are flagged. unreferencedChunks and
 * assertCleaned are the fixture and expected end state shared by the three deleting programs, and
 * referencedChunks and assertMarked do the same for the two programs that set newRef. The pooled
 * programs keep running, so their tests poll with await and then kill the process.
 */
package Utility.com.zallavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;

import org.bson.Document;
import org.junit.jupiter.api.Test;

class ChunkCleanupTest extends ProgramTestSupport {

	/**
	 * Indexed by chunk number, so chunk and backup accept only 0 to 3.
	 */
	static final String[] MD5 = { "11111111111111111111111111111111", "22222222222222222222222222222222", "33333333333333333333333333333333",
			"44444444444444444444444444444444" };

	File pb;

	static String chunk(int i, String path, boolean newRef) {
		// The _id is a 23-character prefix plus i, so it is a valid 24-digit ObjectId only while i
		// is a single digit. cloudChunkName is md5 + ".c" + i, the same string passed to cloudName
		// when the file is put on disk.
		return "{_id:{$oid:'60000000000000000000000" + i + "'}, md5:'" + MD5[i] + "', userName:'alice', cloudChunkName:'" + MD5[i] + ".c" + i
				+ "', cloudStoragePath:'" + path + "', newRef:" + newRef + "}";
	}

	// newRef=false: 0 in OneDrive and CHUNK_DETAIL, 1 in OneDrive and its shard, 2 only in CHUNK_DETAIL; newRef=true: 3 in OneDrive
	void unreferencedChunks() throws IOException {
		// PB root for alice, named after the odbLoginId given to her USER record below.
		pb = new File(startSharePoint(), "alice_example_com/PB");
		insert("USER", "{userName:'alice', emailId:'alice@mail.example', odbLoginId:'alice@example.com'}");
		// Chunk 1 alone lives under storage path 4, and chunk 3 alone has newRef true.
		insert("ALICE_CHUNKS", chunk(0, "3", false), chunk(1, "4", false), chunk(2, "3", false), chunk(3, "3", true));
		insert("CHUNK_DETAIL", chunk(0, "3", false), chunk(2, "3", false), chunk(3, "3", true));
		// Chunk 1's detail is in its shard collection instead of CHUNK_DETAIL, so the programs
		// must look in both places.
		insert(shard(MD5[1]), chunk(1, "4", false));
		// Each OneDrive file is 10 bytes and is stored under the cloudName of the chunk name;
		// chunk 2 gets no file.
		put(new File(pb, "3"), cloudName(MD5[0] + ".c0"), 10);
		put(new File(pb, "4"), cloudName(MD5[1] + ".c1"), 10);
		put(new File(pb, "3"), cloudName(MD5[3] + ".c3"), 10);
	}

	void assertCleaned() {
		// The newRef:false chunks 0 and 1 lose their files, while chunk 3 keeps its file because
		// its newRef is true.
		assertFalse(new File(pb, "3/" + cloudName(MD5[0] + ".c0")).exists());
		assertFalse(new File(pb, "4/" + cloudName(MD5[1] + ".c1")).exists());
		assertTrue(new File(pb, "3/" + cloudName(MD5[3] + ".c3")).exists());
		assertNull(first("CHUNK_DETAIL", "{md5:'" + MD5[0] + "'}"));
		assertNull(first(shard(MD5[1]), "{md5:'" + MD5[1] + "'}"));
		// Chunk 2 had no file, and its detail record is expected to remain.
		assertNotNull(first("CHUNK_DETAIL", "{md5:'" + MD5[2] + "'}"));
		assertNotNull(first("CHUNK_DETAIL", "{md5:'" + MD5[3] + "'}"));
		// Chunks 0, 1 and 2 are all flagged deleted. The md5 filter leaves out the md5-less chunk
		// that one test adds.
		assertEquals(3, coll("ALICE_CHUNKS").count(Document.parse("{newRef:false, deleted:true, md5:{$exists:true}}")));
		assertNull(first("ALICE_CHUNKS", "{newRef:true}").get("deleted"));
	}

	/**
	 * Await condition for the pooled run: true once no newRef:false chunk lacks a deleted field.
	 */
	boolean allDeleted() {
		return coll("ALICE_CHUNKS").count(Document.parse("{newRef:false, deleted:{$exists:false}}")) == 0;
	}

	void referencedChunks() {
		// The backup references MD5[0] and MD5[1], so of the chunks inserted next only MD5[0]
		// should end with newRef true. MD5[2] and the chunk with no md5 get false.
		insert("BKP", "{fileName:'a.txt', chunkFiles:[{md5:'" + MD5[0] + "'}, {md5:'" + MD5[1] + "'}]}");
		insert("ALICE_CHUNKS", "{md5:'" + MD5[0] + "'}", "{md5:'" + MD5[2] + "'}", "{cloudChunkName:'no-md5'}");
	}

	void assertMarked() {
		assertEquals(true, first("ALICE_CHUNKS", "{md5:'" + MD5[0] + "'}").get("newRef"));
		assertEquals(false, first("ALICE_CHUNKS", "{md5:'" + MD5[2] + "'}").get("newRef"));
		assertEquals(false, first("ALICE_CHUNKS", "{cloudChunkName:'no-md5'}").get("newRef"));
	}

	@Test
	void chunksCleaningMarksWhetherABackupReferencesTheChunk() throws Exception {
		referencedChunks();
		run(ChunksCleaning.class, settings("chunkCollName=alice_chunks", "bkpCollName=bkp"));
		assertMarked();
	}

	@Test
	void chunksCleaningWithTreadMarksThroughThePool() throws Exception {
		referencedChunks();
		Process process = spawn(ChunksCleaningWithTread.class, File.createTempFile("threads", ".log"),
				settings("chunkCollName=ALICE_CHUNKS", "bkpCollName=BKP", "thread=2", "skip=-1", "limit=1").getPath());
		try {
			// Waits until every chunk carries newRef, whether true or false.
			await(() -> coll("ALICE_CHUNKS").count(Document.parse("{newRef:{$exists:false}}")) == 0);
		} finally {
			// In finally so the pool process is killed even when await fails.
			process.destroyForcibly();
		}
		assertMarked();
	}

	@Test
	void iimbRupaDataCleanDeletesTheUnreferencedChunks() throws Exception {
		unreferencedChunks();
		// An md5-less newRef:false chunk present in both collections. It must lose its
		// CHUNK_DETAIL record and be flagged deleted, yet it stays out of the count checked in
		// assertCleaned.
		String noMd5 = "{_id:{$oid:'600000000000000000000009'}, userName:'alice', cloudChunkName:'no-md5', cloudStoragePath:'3', newRef:false}";
		insert("ALICE_CHUNKS", noMd5);
		insert("CHUNK_DETAIL", noMd5);
		String printed = run(IIMBRupaDataClean.class, settings("userName=alice", "chunkCollName=ALICE_CHUNKS", "deviceUUID=dev-a"));
		assertTrue(printed.contains("ITEM COUNT********* for 3 2"));
		assertTrue(printed.contains("................totalCount....3"));
		assertCleaned();
		assertNull(first("CHUNK_DETAIL", "{cloudChunkName:'no-md5'}"));
		assertEquals(true, first("ALICE_CHUNKS", "{cloudChunkName:'no-md5'}").get("deleted"));
	}

	@Test
	void iimbRupaDataCleanWithThreadDeletesThroughThePoolForTheUsersAccount() throws Exception {
		unreferencedChunks();
		File output = File.createTempFile("threads", ".log");
		Process process = spawn(IIMBRupaDataCleanWithThread.class, output,
				settings("userName=alice", "chunkCollName=ALICE_CHUNKS", "deviceUUID=dev-a", "thread=2", "skip=-1", "limit=1").getPath());
		try {
			await(this::allDeleted);
		} finally {
			process.destroyForcibly();
		}
		assertTrue(read(output).contains("totalCount....3"));
		assertCleaned();
	}

	@Test
	void oneDriveChunksCleaningDeletesTheUnreferencedChunksAndReturns() throws Exception {
		unreferencedChunks();
		String printed = run(OneDriveChunksCleaning.class, settings("userName=alice", "chunkCollName=ALICE_CHUNKS", "deviceUUID=dev-a"));
		// Chunk 2 is the only newRef:false chunk here without a OneDrive file.
		assertTrue(printed.contains("File not present in cloud"));
		assertCleaned();
	}

	@Test
	void odbCheckFileExistsReportsTheNewestVersionWhoseChunkIsMissing() throws Exception {
		// The versions are: a.txt at times 1 and 2 on chunks 0 and 1, b.txt on chunk 2, c.txt on
		// chunks 1 and 2, and d.txt on chunk 3. Details exist for chunks 0 and 1 in CHUNK_DETAIL
		// and for chunk 2 in its shard, and only chunk 1 has a OneDrive file.
		pb = new File(startSharePoint(), "alice_example_com/PB");
		insert("USER", "{userName:'alice', emailId:'alice@example.com'}");
		insert("DEVICE", "{deviceUUID:'dev-a', userName:'alice', destCollection:'BKP'}");
		insert("BKP", "{deviceUUID:'dev-a', folder:true, present:true, devicePath:'/h', fileName:'docs'}",
				backup("a.txt", 1, 0), backup("a.txt", 2, 1), backup("b.txt", 1, 2), backup("c.txt", 1, 1).replace("}]}", "}, {md5:'" + MD5[2] + "'}]}"),
				backup("d.txt", 1, 3));
		insert("CHUNK_DETAIL", chunk(0, "3", false), chunk(1, "3", false));
		insert(shard(MD5[2]), chunk(2, "3", false));
		put(new File(pb, "3"), cloudName(MD5[1] + ".c1"), 10);
		// chunkCollCount=101 matches the modulus used in shard.
		String printed = run(ODBCheckFileExists.class, settings("deviceUUID=dev-a", "chunkCollCount=101", "oldVersion=false"));
		assertTrue(printed.contains("ERROR..........404......../h/docs.....AND FILE NAME...b.txt...ChunkFile [md5=" + MD5[2]));
		// a.txt is not reported because its newest version uses chunk 1, which exists. The missing
		// file of version 1's chunk 0 does not count.
		assertFalse(printed.contains("FILE NAME...a.txt"));
		assertTrue(printed.contains("ERROR..........404......../h/docs.....AND FILE NAME...c.txt...ChunkFile [md5=" + MD5[2]));
		assertTrue(printed.contains("ERROR..........chunk detail not found......../h/docs.....AND FILE NAME...d.txt"));
		// b.txt, c.txt and d.txt fail out of the four files a.txt to d.txt.
		assertTrue(printed.contains("######### failed files / proccess 3 / 4"));
	}

	static String backup(String name, long time, int chunk) {
		// The chunk list ends with "}]}", which the c.txt call replaces in order to append a
		// second chunk.
		return "{deviceUUID:'dev-a', folder:false, present:true, devicePath:'/h/docs', fileName:'" + name + "', storagePlace:'CLOUD', size:NumberLong(1),"
				+ " lastServerModifiedTime:NumberLong(" + time + "), chunkFiles:[{md5:'" + MD5[chunk] + "', fileName:'" + MD5[chunk] + ".c" + chunk + "'}]}";
	}
}
