/*
 * Tests for programs that count or sum backup entries. backups seeds two devices with folder
 * records of size 5000, file versions of known size, an absent file and the stored totals of their
 * overviews. Each test then checks printed figures or updated fields against sums worked out by
 * hand. CheckBackupSize talks to a mail endpoint and reports through its exit code, so it runs in
 * a child JVM.
 */
package Utility.com.zallavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import stubs.ParamailStandIn;

class SizeReportsTest extends ProgramTestSupport {

	// d1: /h/docs a.txt in two versions, b.txt, an absent old.txt; /h/pics c.jpg. d2: /x/work w.doc in two versions
	static void backups() {
		// d1's stored totals are 50 and 40, and d2's are 7 and 5. The tests check which programs
		// leave them as they are.
		insert("DEVICE", "{deviceUUID:'d1', destCollection:'BKP'}", "{deviceUUID:'d2', destCollection:'BKP'}");
		insert("DEVICE_BACKUP_OVERVIEW", "{deviceUUID:'d1', storageUtilized:NumberLong(50)}", "{deviceUUID:'d2', storageUtilized:NumberLong(7)}");
		insert("LATEST_DEVICE_BACKUP_INFO", "{deviceUUID:'d1', isDecoupled:false, latestVersionsSize:NumberLong(40)}",
				"{deviceUUID:'d2', isDecoupled:false, latestVersionsSize:NumberLong(5)}");
		insert("BKP", "{deviceUUID:'d1', folder:true, present:true, devicePath:'/h', fileName:'docs', size:NumberLong(5000)}",
				"{deviceUUID:'d1', folder:true, present:true, devicePath:'/h', fileName:'pics', size:NumberLong(5000)}",
				"{deviceUUID:'d2', folder:true, present:true, devicePath:'/x', fileName:'work'}",
				file("d1", "/h/docs", "a.txt", 100, 1), file("d1", "/h/docs", "a.txt", 150, 2), file("d1", "/h/docs", "b.txt", 30, 1),
				file("d1", "/h/pics", "c.jpg", 400, 1), file("d2", "/x/work", "w.doc", 10, 1), file("d2", "/x/work", "w.doc", 20, 2),
				file("d1", "/h/docs", "old.txt", 999, 3).replace("present:true", "present:false"));
	}

	static String file(String device, String path, String name, long size, long time) {
		// Only file records carry lastServerModifiedTime; a larger time marks a newer version.
		return "{deviceUUID:'" + device + "', folder:false, present:true, devicePath:'" + path + "', fileName:'" + name + "', size:NumberLong("
				+ size + "), lastServerModifiedTime:NumberLong(" + time + ")}";
	}

	@Test
	void checkMongoCountsAndPrintsAtMostLimitDocuments() throws Exception {
		insert("zallavia.CLOUD", "{name:'c1'}", "{name:'c2'}", "{name:'c3'}");
		String printed = run(CheckMongo.class, settings("dbName=zallavia", "collName=CLOUD", "limit=2"));
		// count covers all three documents, while limit=2 caps the ones printed.
		assertTrue(printed.contains("count....3"));
		assertTrue(printed.contains("name=c1") && printed.contains("name=c2"));
		assertFalse(printed.contains("name=c3"));
	}

	@Test
	void trackFilesCountsEachFolderOfTheList() throws Exception {
		backups();
		String printed = run(TrackFiles.class, settings("deviceUUID=d1", "devicePath=/h/docs, /h/pics", "bkpColl=BKP"));
		// /h/docs counts both a.txt versions and b.txt, 3 in all; the absent old.txt is left out.
		assertTrue(printed.contains("3 ....For folder .../h/docs"));
		assertTrue(printed.contains("1 ....For folder .../h/pics"));
	}

	@Test
	void dataTrackingCountsAndDeletesOnlyWhenAsked() throws Exception {
		backups();
		File counting = settings("deviceUUID=d1", "devicePath=/h/docs,/h/pics", "bkpColl=BKP", "delete=false");
		assertTrue(run(DataTracking.class, counting).contains("....count before tracking folder.... /h.....count ... 1"));
		// With delete=false, both folder records of d1 remain.
		assertEquals(2, coll("BKP").count(Document.parse("{deviceUUID:'d1', folder:true}")));

		String printed = run(DataTracking.class, settings("deviceUUID=d1", "devicePath=/h/docs,/h/pics", "bkpColl=BKP", "delete=true"));
		assertTrue(printed.contains("/h/docs... tracking for folder .... 3"));
		assertTrue(printed.contains("/h/pics... tracking for folder .... 1"));
		// delete=true removes d1's folder records and leaves one of its file records. d2's three
		// documents are untouched.
		assertEquals(0, coll("BKP").count(Document.parse("{deviceUUID:'d1', folder:true}")));
		assertEquals(1, coll("BKP").count(Document.parse("{deviceUUID:'d1', folder:false}")));
		assertEquals(3, coll("BKP").count(Document.parse("{deviceUUID:'d2'}")));
	}

	// d0 has no overview and no latest backup info
	@Test
	void allVersionsTotalCountsEveryPresentFileVersionPerDevice() throws Exception {
		insert("DEVICE", "{deviceUUID:'d0', destCollection:'BKP'}");
		backups();
		String printed = run(AllVerUpdateStorageUtilized.class, settings("deviceUUID=d0,d1,d2"));
		// d1 sums to 100 + 150 + 30 + 400 = 680, since the folder sizes and the absent old.txt add
		// nothing. d2 sums to 10 + 20 = 30. d0 must not stop the run.
		assertTrue(printed.contains(" :680 for deviceUUID d1"));
		assertTrue(printed.contains(" :30 for deviceUUID d2"));
		// The program only prints, so the stored 50 is unchanged.
		assertEquals(50L, first("DEVICE_BACKUP_OVERVIEW", "{deviceUUID:'d1'}").getLong("storageUtilized"));
	}

	@Test
	void latestVersionTotalCountsOnlyTheNewestVersion() throws Exception {
		backups();
		// Only the newer a.txt counts: 150 + 30 + 400 = 580.
		assertTrue(run(CallcluateLatestVerUpdate.class, settings("deviceUUID=d1")).contains(" :580 for deviceUUID d1"));
	}

	@Test
	void restoreSizePrintsEachFolderUnderThePrefix() throws Exception {
		backups();
		// /hx/tmp starts with /h as text but is not under it, so it must not be reported.
		insert("BKP", "{deviceUUID:'d1', folder:true, present:true, devicePath:'/hx', fileName:'tmp'}", file("d1", "/hx/tmp", "t.txt", 7, 1));
		String printed = run(CalluculateRestoreSizePerDevice.class, settings("deviceUUID=", "folder=/h", "onlyLatestVersion=false"));
		// /h/docs has three versions: 100 + 150 + 30 = 280.
		assertTrue(printed.contains("/h/docs #$#$#$# 3 #$#$#$# 280"));
		assertTrue(printed.contains("/h/pics #$#$#$# 1 #$#$#$# 400"));
		assertFalse(printed.contains("/x/work"));
		assertFalse(printed.contains("/hx/tmp"));
		assertEquals("/h/docs #$#$#$# 3 #$#$#$# 280\n", run(CalluculateRestoreSizePerDevice.class, settings("deviceUUID=d1", "folder=/h/docs", "onlyLatestVersion=false")));

		// An empty folder takes every folder of d2. With onlyLatestVersion, only w.doc's 20 is
		// counted.
		printed = run(CalluculateRestoreSizePerDevice.class, settings("deviceUUID=d2", "folder=", "onlyLatestVersion=true"));
		assertEquals("/x/work #$#$#$# 1 #$#$#$# 20\n", printed);
	}

	@Test
	void latestStorageUtilizedStagesThenAppliesTheTotals() throws Exception {
		insert("DEVICE", "{deviceUUID:'d0', destCollection:'BKP'}");
		backups();
		// File sizes are scaled by 1024, so the staged totals of 680 and 580 come out equal to the
		// unscaled sums above.
		coll("BKP").updateMany(Document.parse("{folder:false}"), Document.parse("{$mul:{size:NumberLong(1024)}}"));
		// The PG sizes give (2048 + 1024) / 1024 = 3.
		insert("BACKUP_PG", "{deviceUUID:'d1', size:NumberLong(2048)}", "{deviceUUID:'d1', size:NumberLong(1024)}");
		assertTrue(run(LatestStorageUtilized.class, settings("deviceUUID=d0,d1", "updateStorageUtilized=true", "latestVerStorageUtilized=true",
				"updatePgSize=true", "updateProdTable=false")).contains(".... end of utility"));
		// The first run only stages new and existing totals side by side in
		// NEW_DEVICE_BACKUP_OVERVIEW, and leaves the overview at 50.
		Document staged = first("NEW_DEVICE_BACKUP_OVERVIEW", "{deviceUUID:'d1'}");
		assertEquals(680L, staged.getLong("storageUtilized"));
		assertEquals(50L, staged.getLong("existingStorageUtilized"));
		assertEquals(580L, staged.getLong("latestVersionStorageUtilized"));
		assertEquals(40L, staged.getLong("existingLatestVersionStorageUtilized"));
		assertEquals(50L, first("DEVICE_BACKUP_OVERVIEW", "{deviceUUID:'d1'}").getLong("storageUtilized"));

		// The second run, with updateProdTable, must put 680, 3 and 580 into the overview and
		// latest info. d2 is not listed and keeps 7.
		assertTrue(run(LatestStorageUtilized.class, settings("deviceUUID=d0,d1", "updateStorageUtilized=false", "latestVerStorageUtilized=false",
				"updatePgSize=true", "updateProdTable=true")).contains(".... end of utility"));
		Document overview = first("DEVICE_BACKUP_OVERVIEW", "{deviceUUID:'d1'}");
		assertEquals(680L, overview.getLong("storageUtilized"));
		assertEquals(3L, overview.getLong("storageUtilizedInPg"));
		assertEquals(580L, first("LATEST_DEVICE_BACKUP_INFO", "{deviceUUID:'d1'}").getLong("latestVersionsSize"));
		assertEquals(7L, first("DEVICE_BACKUP_OVERVIEW", "{deviceUUID:'d2'}").getLong("storageUtilized"));
	}

	@Test
	void checkBackupSizeMailsTheActiveAdminsAboveTheLimit() throws Exception {
		// The limit is 1000. The live overviews add up to 600 + 300 = 900, or 90 percent, and the
		// deleted device's 5000 is left out.
		insert("zallavia.CLOUD_PROPERTIES", "{storageLimitInKb:NumberLong(1000)}");
		insert("DEVICE_BACKUP_OVERVIEW", "{isDeviceDeleted:false, isUserDeleted:false, storageUtilized:NumberLong(600)}",
				"{isDeviceDeleted:false, isUserDeleted:false, storageUtilized:NumberLong(300)}",
				"{isDeviceDeleted:true, isUserDeleted:false, storageUtilized:NumberLong(5000)}");
		// Only alice is an active admin; bob is inactive and carol is not an admin.
		insert("USER", "{userName:'alice', emailId:'alice@example.com', admin:true, active:true}",
				"{userName:'bob', emailId:'bob@example.com', admin:true, active:false}", "{userName:'carol', admin:false, active:true}");
		File outbox = File.createTempFile("outbox", ".json");
		// Deleted, so the file exists only once a mail has been written to it.
		outbox.delete();
		ParamailStandIn paramail = new ParamailStandIn(outbox);
		String paramailUrl = "http://127.0.0.1:" + paramail.start(0);
		try {
			// 90 exceeds the 80 percent limit, so one mail goes out with 90 as its fileName and
			// alice as the only recipient.
			assertEquals(0, checkBackupSize("80", paramailUrl));
			String mail = read(outbox);
			assertEquals(1, mail.split("\n").length);
			assertTrue(mail.contains("\"action\":\"overall-backup-limit-reached\""));
			assertTrue(mail.contains("\"fileName\":\"90\""));
			assertTrue(mail.contains("\"recipents\":[{\"userName\":\"alice\",\"email\":\"alice@example.com\"}]"));

			outbox.delete();
			// 90 is under 95, so there is no mail and no outbox file.
			assertEquals(0, checkBackupSize("95", paramailUrl));
			assertFalse(outbox.exists());

			coll("zallavia", "CLOUD_PROPERTIES").deleteMany(new Document());
			// Without CLOUD_PROPERTIES, the program exits with 1.
			assertEquals(1, checkBackupSize("80", paramailUrl));
		} finally {
			paramail.stop();
		}
	}

	int checkBackupSize(String maxPercentage, String paramailUrl) throws Exception {
		File output = File.createTempFile("checkBackupSize", ".log");
		// Host, port, percentage and mail URL are passed as arguments, not as a settings file.
		Process process = spawn(CheckBackupSize.class, output, "127.0.0.1", "" + mongoPort, maxPercentage, paramailUrl);
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		return process.exitValue();
	}
}
