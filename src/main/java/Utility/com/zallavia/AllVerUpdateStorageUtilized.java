/*
 * Command-line tool that totals, per device, the size of every file record sitting directly inside
 * a present folder, and prints that total. main reads the MongoDB host, the port and an optional
 * device UUID list from the properties file named by args[0], then selects devices from DEVICE.
 * For each device it pages through the folder records in the collection named by destCollection.
 * It sums the sizes of present non-folder records whose devicePath equals that folder's full path.
 * Every matching record counts, so repeated versions of one file all add to the total.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class AllVerUpdateStorageUtilized {

	public static void main(String[] args) throws ConfigurationException {
		// Any failure, including a missing args[0] or a missing config key, is caught at the end
		// and printed, so main returns normally instead of propagating.
		try {
			PropertiesConfiguration config = null;
			config = new PropertiesConfiguration(args[0]);
			// All three keys must exist, even if deviceUUID is blank: getProperty returns null for
			// an absent key, and toString then throws.
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			String deviceUUIDList = config.getProperty("deviceUUID").toString();

			if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
				System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
				// Thrown only to stop the run; the catch block below prints it.
				throw new ArrayIndexOutOfBoundsException();
			}
			System.out.println("mongo IP:" + mongoIP);
			MongoClientURI uri = new MongoClientURI("mongodb://<username>:<password>@" + mongoIP + ":" + mongoPort + "/zallavia001");
			MongoClient client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			System.out.println("connectivity success  ");

			MongoCollection<Document> deviceColl = db.getCollection("DEVICE");
			MongoCollection<Document> deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");

			FindIterable<Document> devices = null;

			if (!StringUtils.isEmpty(deviceUUIDList)) {

				String[] deviceUUIDs = deviceUUIDList.split(",");
				ArrayList<String> uuids = new ArrayList<String>();
				for (String uuid : deviceUUIDs) {
					// PropertiesConfiguration returns a comma-separated value as a list whose
					// toString looks like [a, b]. Stripping the brackets and trimming each piece
					// yields the UUIDs a and b.
					uuid = uuid.replace("[", "");
					uuid = uuid.replace("]", "");
					uuid = uuid.trim();
					uuids.add(uuid);
				}
				System.out.println("uuids ..." + uuids);
				BasicDBObject inQuery = new BasicDBObject();
				// $in selects devices whose deviceUUID equals any listed value; unknown UUIDs
				// match nothing.
				inQuery.append("deviceUUID", new BasicDBObject("$in", uuids));
				devices = deviceColl.find(inQuery);
			} else {
				// A blank deviceUUID setting processes every device.
				devices = deviceColl.find();
			}

			System.out.println("Converting device Db object to list of  device ...");
			List<Device> devList = new ArrayList<Device>();
			// Only the UUID and the destination collection name are copied, because the loop below
			// needs nothing else.
			for (Document dev : devices) {
				Device device = new Device();
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDestCollection(dev.getString("destCollection"));
				devList.add(device);
			}
			System.out.println("total device size is...." + devList.size());

			for (Device device : devList) {
				Date date = Calendar.getInstance().getTime();
				DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				String strDate = dateFormat.format(date);
				System.out.println("....STARTDEVICE......" + strDate);
				MongoCollection<Document> bkpColl = db.getCollection(device.getDestCollection());
				String deviceUUID = device.getDeviceUUID();

				Document deviceBkpOverview = deviceBkpOverviewColl.find(new BasicDBObject("deviceUUID", deviceUUID))
						.first();

				// get folders
				BasicDBObject andQuery = new BasicDBObject();
				// Matches this device's records that are folders and still present.
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("folder", true));
				whereQuery.add(new BasicDBObject("present", true));
				andQuery.put("$and", whereQuery);

				FindIterable<Document> folders = null;
				List<Document> allFoldersList = new ArrayList<Document>();
				int skip = 0;
				System.out.println("getting folders................");
				// Pages hold 500 records, and page n skips n*500. With 1200 folders, pages 0, 1
				// and 2 return 500, 500 and 200, and page 3 is empty, so first() returns null and
				// the loop ends.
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
				System.out.println("Done folders   " + allFoldersList.size() + " for deviceUUID " + deviceUUID);
				long allFilesSizes = 0;
				for (Document folder : allFoldersList) {
					// The folder's full path is fileName alone when devicePath is empty, otherwise
					// devicePath/fileName, so C:/docs with a gives C:/docs/a. Files are matched on
					// this exact devicePath, so contents of deeper subfolders are counted only
					// under their own folder.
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

					for (Document document : files) {
						// getLong returns a Long, so a record without size makes unboxing throw,
						// which ends the whole run through the outer catch.
						long size = document.getLong("size");
						allFilesSizes = allFilesSizes + size;
					}
				}
				System.out.println("Total size......................................"
						+ " :" + allFilesSizes + " for deviceUUID " + deviceUUID);

				System.out.println(".... not updating size ....");
				{

					BasicDBObject andQuery1 = new BasicDBObject();
					List<BasicDBObject> whereQuery1 = new ArrayList<BasicDBObject>();
					whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));

					andQuery1.put("$and", whereQuery1);
					Document deviceBkpOverviewInfo = deviceBkpOverviewColl.find(andQuery1).first();
					System.out.println("......existing storageutilized..."
							+ (deviceBkpOverviewInfo == null ? null : deviceBkpOverviewInfo.get("storageUtilized")));
					BasicDBObject updateFields = new BasicDBObject();
					BasicDBObject updateQuery = new BasicDBObject();
					updateFields.append("storageUtilized", allFilesSizes);
					updateQuery.append("$set", updateFields);
				}
				date = Calendar.getInstance().getTime();
				dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
				strDate = dateFormat.format(date);
				System.out.println("....ENDDEVICE......" + strDate);
			}
		} catch (Exception e) {
			System.out.println("Exception..."+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Keeps one entry per devicePath and fileName pair by grouping on path, then name, and taking
	 * the entry with the largest lastServerModifiedTime. For example, a.txt at times 100 and 200
	 * yields only the 200 entry. Output order follows map iteration, not input order.
	 */
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {

		System.out.println("Inside grouping backup images");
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
