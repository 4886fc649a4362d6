/*
 * Command-line tool that prints, per folder, how many file records count toward a restore and
 * their total size. main reads the host, the port, an optional deviceUUID, an optional folder
 * prefix and an onlyLatestVersion flag from the properties file in args[0]; a blank UUID covers
 * every device. For each device it pages through present folder records in the device's
 * destCollection and, when a prefix is set, keeps only folders under it. It then gathers the
 * present files directly inside each folder, optionally reduces them to the newest version per
 * name, and prints one line per folder.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.zallavia.pcbd.domain.BackUpImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class CalluculateRestoreSizePerDevice {

	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String deviceUUIDValue = config.getProperty("deviceUUID").toString();
		String folderValue = config.getProperty("folder").toString();
		// parseBoolean yields true only for true in any letter case, so any other value, including
		// blank, counts every version; an absent key throws in toString.
		boolean onlyLatestVersion = Boolean.parseBoolean(config.getProperty("onlyLatestVersion").toString());

		if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		MongoClientURI uri = new MongoClientURI("mongodb://<username>:<password>@" + mongoIP + ":" + mongoPort + "/zallavia001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		MongoCollection<Document> deviceColl = db.getCollection("DEVICE");
		MongoCollection<Document> latestBackupInfocoll = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
		MongoCollection<Document> deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");

		FindIterable<Document> devices = null;
		if (StringUtils.isEmpty(deviceUUIDValue)) {
			devices = deviceColl.find();
		} else {
			devices = deviceColl.find(new BasicDBObject("deviceUUID", deviceUUIDValue));
		}

		// Devices are read straight from the cursor instead of being copied to a list, so it stays
		// open while each device's queries run.
		for (Document device : devices) {

			MongoCollection<Document> bkpColl = db.getCollection(device.getString("destCollection"));
			String deviceUUID = device.getString("deviceUUID");

			// get folders
			BasicDBObject andQuery = new BasicDBObject();
			List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			whereQuery.add(new BasicDBObject("folder", true));
			whereQuery.add(new BasicDBObject("present", true));
			andQuery.put("$and", whereQuery);

			FindIterable<Document> folders = null;
			List<Document> allFoldersList = new ArrayList<Document>();
			int skip = 0;
			while (true) {
				folders = bkpColl.find(andQuery).skip(skip * 500).limit(500);
				if (folders.first() == null) {
					break;
				} else {
					for (Document document : folders) {
						allFoldersList.add(document);
					}
					skip++;
				}
			}

			if (!StringUtils.isEmpty(folderValue)) {
				// Keeps folders whose devicePath/fileName/ starts with folder/. With the folder
				// C:/data, C:/data/x/ and C:/data itself (path C:, name data) stay, while
				// C:/database/x/ is dropped because of the trailing slashes. Folders with an empty
				// devicePath are always dropped when a folder is set.
				allFoldersList = allFoldersList.stream()
						.filter(folder -> StringUtils.isNotEmpty(folder.getString("devicePath"))
								&& (folder.getString("devicePath") + "/" + folder.getString("fileName") + "/").startsWith(folderValue + "/"))
						.collect(Collectors.toList());
			}

			long fileSizes = 0;
			for (Document folder : allFoldersList) {
				String folderName = "";
				if (StringUtils.isEmpty(folder.getString("devicePath"))) {
					folderName = folder.getString("fileName");
				} else {
					folderName = folder.getString("devicePath") + "/" + folder.getString("fileName");
				}

				andQuery = new BasicDBObject();
				whereQuery = new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("folder", false));
				whereQuery.add(new BasicDBObject("present", true));
				whereQuery.add(new BasicDBObject("devicePath", folderName));
				andQuery.put("$and", whereQuery);

				FindIterable<Document> files = bkpColl.find(andQuery);

				List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();
				for (Document document : files) {
					BackUpImage backUpImage = new BackUpImage();
					backUpImage.setDevicePath(document.getString("devicePath"));
					backUpImage.setFileName(document.getString("fileName"));
					// needed to pick the latest version when onlyLatestVersion is set
					Long lastServerModifiedTime = document.getLong("lastServerModifiedTime");
					if (lastServerModifiedTime != null) {
						backUpImage.setLastServerModifiedTime(lastServerModifiedTime);
					}
					// Records missing a path or name are skipped, which keeps null keys out of
					// groupingBy.
					if (!StringUtils.isEmpty(backUpImage.getDevicePath())
							&& !StringUtils.isEmpty(backUpImage.getFileName())) {
						backUpImage.setSize(document.getLong("size"));
						allFilesList.add(backUpImage);
					}
				}
				
				// Without the flag, every version of a file counts toward the size.
				List<BackUpImage> list = allFilesList;
				if(onlyLatestVersion) {
					list = getFilteredBackupImageList(allFilesList);
				}
				
				long folderSize=0;
				for (BackUpImage image : list) {
					fileSizes = fileSizes + image.getSize();
					folderSize =folderSize + image.getSize();
				}
				// One line is printed per folder, even an empty one, giving the path, the counted
				// entries and their bytes, for example C:/data/x #$#$#$# 3 #$#$#$# 4096.
				System.out.println(folderName + " #$#$#$# " + list.size() + " #$#$#$# "+folderSize);
			}

		}
	}
	
	/**
	 * For each devicePath and fileName pair, picks the entry with the largest
	 * lastServerModifiedTime by sorting that group descending and taking the first; the output
	 * follows map order, not input order.
	 */
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
				.collect(Collectors.groupingBy(BackUpImage::getDevicePath,
						Collectors.groupingBy(BackUpImage::getFileName)));

		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {

			entry.getValue().entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue().stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));

		}
		return filteredBackUpImages;
	}
}
