/*
 * Tests for the programs that size users' PB folders on SharePoint. odbCloud seeds the cloud
 * settings, whose detail name switches ODB on or off. It also seeds three users and their devices,
 * whose overviews are reached either by deviceUUID or through a deviceBackupOverView DBRef. Each
 * test then puts zero-filled files of known size into the SharePoint tree and checks the printed
 * sizes or the storageUtilizedInCloud written back.
 */
package Utility.com.zallavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import stubs.SharePointStandIn;

class CloudSizeTest extends ProgramTestSupport {

	File personal;

	void odbCloud(String detail) throws Exception {
		personal = startSharePoint();
		// The cloud document reaches its detail only through a DBRef whose id matches the detail
		// inserted next.
		insert("zallavia.CLOUD", "{cloudCustomisableDetails:[{$ref:'CLOUD_CUSTOMIZABLE_DETAILS', $id:{$oid:'5f00000000000000000000c1'}}]}");
		insert("zallavia.CLOUD_CUSTOMIZABLE_DETAILS", "{_id:{$oid:'5f00000000000000000000c1'}, name:'" + detail + "'}");
		insert("USER", "{_id:{$oid:'5f0000000000000000000001'}, userName:'alice', odbLoginId:'alice@example.com', deleted:false}",
				"{_id:{$oid:'5f0000000000000000000002'}, userName:'bob', emailId:'bob@example.com', deleted:false}",
				"{_id:{$oid:'5f0000000000000000000003'}, userName:'carol', emailId:'carol@example.com', deleted:false}");
		// dev-a is tied to alice by userName, and dev-c is tied to carol only by a user DBRef.
		// dev-b1 and dev-c point at their overviews by reference.
		insert("DEVICE", "{deviceUUID:'dev-a', userName:'alice'}", "{deviceUUID:'dev-b1', userName:'bob', " + overview(2) + "}",
				"{deviceUUID:'dev-b2', userName:'bob'}",
				"{deviceUUID:'dev-c', user:{$ref:'USER', $id:{$oid:'5f0000000000000000000003'}}, " + overview(3) + "}");
		// The overview whose id ends in a3 has no deviceUUID, so only the reference from dev-c can
		// find it.
		insert("DEVICE_BACKUP_OVERVIEW", "{deviceUUID:'dev-a', userName:'alice'}", "{_id:{$oid:'5f00000000000000000000a2'}, deviceUUID:'dev-b1'}",
				"{deviceUUID:'dev-b2', userName:'bob'}", "{_id:{$oid:'5f00000000000000000000a3'}}");
	}

	static String overview(int i) {
		// i is appended to a 23-character prefix, so it must be a single digit.
		return "deviceBackupOverView:{$ref:'DEVICE_BACKUP_OVERVIEW', $id:{$oid:'5f00000000000000000000a" + i + "'}}";
	}

	static Object inCloud(String filter) {
		return first("DEVICE_BACKUP_OVERVIEW", filter).get("storageUtilizedInCloud");
	}

	@Test
	void pbStorageMatrixPrintsEachUsersPbFolderSize() throws Exception {
		odbCloud("ODB Enabled");
		put(new File(personal, "alice_example_com/PB/3"), "c1", 1048576);
		put(new File(personal, "alice_example_com/PB/4"), "c2", 524288);
		String printed = run(PBStorageMatrix.class, settings("userNames=alice, bob"));
		// 1048576 + 524288 bytes is 1572864, printed as 1.50 MB. bob has no folder at all.
		assertTrue(printed.contains("alice,1.50 MB\n"));
		assertTrue(printed.contains("bob,No pb folder\n"));
	}

	@Test
	void pbStorageMatrixStopsWithoutOdb() throws Exception {
		odbCloud("Sync Enabled");
		String printed = run(PBStorageMatrix.class, settings("userNames=alice,bob"));
		assertTrue(printed.contains("ODB Enabled is false.... so return"));
		assertFalse(printed.contains("alice,"));
	}

	@Test
	void pbStorageMatrixFindsNoFolderWhenTheTokenRefreshIsRefused() throws Exception {
		odbCloud("ODB Enabled");
		put(new File(personal, "alice_example_com/PB/3"), "c1", 1048576);
		// Replacing the refresh token makes the token endpoint refuse with 400. The program
		// reports this and treats alice as having no folder.
		coll("PCI_AUTHORIZATION_TOKENS").updateOne(new Document(), Document.parse("{$set:{refreshToken:'revoked'}}"));
		String printed = run(PBStorageMatrix.class, settings("userNames=alice"));
		assertTrue(printed.contains("Exception While Getting Count of Files In Folder :token refresh refused: 400"));
		assertTrue(printed.contains("alice,No pb folder\n"));
	}

	// the token comes from another tenant's endpoint, so SharePoint keeps answering 401
	@Test
	void pbStorageMatrixGivesUpWhenTheRefreshedTokenIsRejected() throws Exception {
		odbCloud("ODB Enabled");
		// A second endpoint over the same root, used only to issue tokens that the main SharePoint
		// endpoint rejects.
		SharePointStandIn otherTenant = new SharePointStandIn(sharePoint.getRoot(), new File("stubs/sharepoint.properties"));
		System.setProperty("office365.tokenUrl", "http://127.0.0.1:" + otherTenant.start(0) + "/common/oauth2/token");
		try {
			// A preemptive timeout, so a retry loop on 401 fails the test instead of hanging it.
			String printed = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> run(PBStorageMatrix.class, settings("userNames=alice,bob")));
			assertTrue(printed.contains("alice,No pb folder\n"));
			assertTrue(printed.contains("bob,No pb folder\n"));
		} finally {
			otherTenant.stop();
		}
	}

	@Test
	void updateCloudStorgeSizeWritesTheSizeOfSingleDeviceUsers() throws Exception {
		odbCloud("ODB Enabled");
		// Sizes of 10240 and 3072 bytes are expected back as 10 and 3. bob has two devices and is
		// left unwritten while isMultiplexAccount is false.
		put(new File(personal, "alice_example_com/PB/3"), "c1", 10240);
		put(new File(personal, "bob_example_com/PB/1"), "c1", 4096);
		put(new File(personal, "carol_example_com/PB/1"), "c1", 3072);
		run(UpdateCloudStorgeSize.class, settings("deviceUUID=", "isMultiplexAccount=false"));
		assertEquals(10L, inCloud("{deviceUUID:'dev-a'}"));
		assertEquals(null, inCloud("{deviceUUID:'dev-b1'}"));
		assertEquals(3L, inCloud("{_id:{$oid:'5f00000000000000000000a3'}}"));

		// For a multi-device account, each device's folder is named by deviceFolder. The 2048 and
		// 5120 bytes are read back as 2 and 5.
		put(new File(personal, "bob_example_com/PB/" + deviceFolder("dev-b1")), "c1", 2048);
		put(new File(personal, "bob_example_com/PB/" + deviceFolder("dev-b2")), "c1", 5120);
		run(UpdateCloudStorgeSize.class, settings("deviceUUID=", "isMultiplexAccount=true"));
		assertEquals(2L, inCloud("{deviceUUID:'dev-b1'}"));
		assertEquals(5L, inCloud("{deviceUUID:'dev-b2'}"));
	}

	@Test
	void updateCloudStorgeSizeWritesOneDeviceThroughItsOverviewReference() throws Exception {
		odbCloud("ODB Enabled");
		put(new File(personal, "bob_example_com/PB/1"), "c1", 6144);
		Process process = spawn(UpdateCloudStorgeSize.class, File.createTempFile("cloud", ".log"),
				settings("deviceUUID=dev-b1", "isMultiplexAccount=false").getPath());
		// Spawned and awaited for up to 60 seconds; the test needs the program to end by itself.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(6L, inCloud("{deviceUUID:'dev-b1'}"));
		// Only the device named in deviceUUID is written, so dev-b2 stays without the field.
		assertEquals(0, coll("DEVICE_BACKUP_OVERVIEW").count(Document.parse("{deviceUUID:'dev-b2', storageUtilizedInCloud:{$exists:true}}")));
	}

	static String deviceFolder(String deviceUUID) {
		// Takes the string from MD5Generator and reads the first eight bytes of its
		// default-charset encoding as a big-endian long. It prints that long in base 36, so a
		// negative long gives a leading minus sign.
		return Long.toString(ByteBuffer.wrap(MD5Generator.generateMD5OfString(deviceUUID).getBytes()).getLong(), 36);
	}
}
