/*
 * Recalculates per-device backup storage figures in MongoDB as a batch job run from the command
 * line with a properties file path. main connects, resolves the device list and handles each
 * device in a parallel stream, in one of two modes chosen by updateProdTable. With updateProdTable
 * off, the helpers sum file sizes from each device's destCollection and stage them in
 * NEW_DEVICE_BACKUP_OVERVIEW, together with the production values they will replace. With it on,
 * main swaps those staged figures into DEVICE_BACKUP_OVERVIEW and LATEST_DEVICE_BACKUP_INFO, and
 * can refresh storageUtilizedInPg from BACKUP_PG, so a staging run must come before a production
 * run. The static flags and the atomic progress counter are shared by all threads.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.Device;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class LatestStorageUtilized{
	/**
	 * Progress counter shared by the parallel device threads, hence atomic; only
	 * updateLatestVerStorageUtilizedSizeForDevice increments it, and every helper prints it
	 * against the device total.
	 */
	static AtomicInteger devcount = new AtomicInteger();
	/**
	 * Mode flags read once in main before any device is processed; each stays false when its
	 * property is absent from the config file.
	 */
	static boolean updatePgSize = false;
	static boolean updateStorageUtilized = false;
	static boolean latestVerStorageUtilized = false;
	static boolean updateProdTable = false;

	public static void main(String[] args) throws ConfigurationException {
		try {

			PropertiesConfiguration config = null;

			// args[0] is the path of the properties file; running with no argument throws
			// ArrayIndexOutOfBoundsException, which the outer catch prints.
			config = new PropertiesConfiguration(args[0]);

			// A missing mongoIP or mongoPort key makes getProperty return null, so toString throws
			// and the outer catch ends the run before any connection is made.
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			String deviceUUIDList = "";

			if (config.getProperty("updateProdTable") != null)
				updateProdTable = Boolean
						.parseBoolean(config.getProperty("updateProdTable").toString());
			
			if (config.getProperty("updatePgSize") != null)
				updatePgSize = Boolean
						.parseBoolean(config.getProperty("updatePgSize").toString());
			if (config.getProperty("updateStorageUtilized") != null)
				updateStorageUtilized = Boolean
						.parseBoolean(config.getProperty("updateStorageUtilized").toString());
			if (config.getProperty("latestVerStorageUtilized") != null)
				latestVerStorageUtilized = Boolean
						.parseBoolean(config.getProperty("latestVerStorageUtilized").toString());
			
			// A configured deviceUUID value limits the run to those devices; otherwise every
			// device is processed.
			if (config.getProperty("deviceUUID") != null)
				deviceUUIDList = config.getProperty("deviceUUID").toString();

			if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
				System.out.println(
						"mongoIP or port cannot be empty in config file...Please configure and run again :)");
				// Thrown only to jump to the outer catch, which prints it and returns, so nothing
				// is written.
				throw new ArrayIndexOutOfBoundsException();
			}
			System.out.println("mongo IP:"+mongoIP);
			MongoClientURI uri = new MongoClientURI(
					"mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/zallavia001");
			MongoClient client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());

			System.out.println("connectivity success  "+updatePgSize);

			// bkpPGColl is not read in main; getTotalSizeInPg looks the BACKUP_PG collection up
			// again itself.
			final MongoCollection deviceColl = db.getCollection("DEVICE");
			final MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
			final MongoCollection bkpPGColl = db.getCollection("BACKUP_PG");
			
			// With no configured list, every distinct deviceUUID in DEVICE is joined with commas
			// so both paths go through the same split below.
			if (StringUtils.isEmpty(deviceUUIDList))
			{
				DistinctIterable<String> iterable = deviceColl.distinct("deviceUUID", String.class);
	
				MongoCursor<String> cursor = iterable.iterator();
	
				List<String> list = new ArrayList<String>();
				while (cursor.hasNext()) {
					list.add(cursor.next());
				}
				
				System.out.println("...devlist..." + list.size());
			
				deviceUUIDList = list.stream().collect(Collectors.joining(","));
			}
			// Brackets and spaces are stripped from each piece, so a configured value of "[a1,
			// b2]" yields the UUIDs "a1" and "b2".
			String[] deviceUUIDs = deviceUUIDList.split(",");
			ArrayList<String> uuids = new ArrayList<String>();
			for(String uuid:deviceUUIDs)
			{
			uuid=	uuid.replace("[", "");
			uuid=	uuid.replace("]", "");
				uuid=uuid.trim();
				uuids.add(uuid);
			}
			
			System.out.println("uuids ..."+uuids);
			
			// Only UUIDs that have a DEVICE record are processed; $in returns each matching
			// document once, so a UUID listed twice is not processed twice.
			BasicDBObject inQuery = new BasicDBObject();
			inQuery.append("deviceUUID", new BasicDBObject("$in", uuids));
			FindIterable<Document> devices = deviceColl.find(inQuery);
			
			List <Device> devList = new ArrayList<Device>();
			// Only deviceUUID and destCollection are copied; destCollection names the per-device
			// collection of file records that the size helpers read.
			for (Document dev : devices) {
				Device device = new Device();
				device.setDeviceUUID(dev.getString("deviceUUID"));
				device.setDestCollection(dev.getString("destCollection"));
				devList.add(device);
			}
			System.out.println("total device size is...."+devList.size());
			
			// Staging collection written by the staging mode and read by the production mode.
			final MongoCollection newDeviceBkpOverviewColl = db.getCollection("NEW_DEVICE_BACKUP_OVERVIEW");
			if(newDeviceBkpOverviewColl == null)
				db.createCollection("NEW_DEVICE_BACKUP_OVERVIEW");
			
					// deviceCount serves only the "n/total" progress messages.
					final long deviceCount = devList.size();
					long devprocessed = 0;
					

					
					// Start and end timestamps frame the run in the log.
					Date date = Calendar.getInstance().getTime();  
			        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");  
			        String strDate = dateFormat.format(date); 
			        System.out.println(".."
			        		+ "..STARTDEVICE......" +strDate);

					// Devices are processed concurrently on the common fork-join pool; each lambda
					// reads and writes only documents for its own deviceUUID, and an exception
					// thrown here reaches the outer catch.
					devList.parallelStream().forEach((device) -> {
							   
						// Production mode applies staged values; the other branch computes and
						// stages them.
						if(updateProdTable)
						{
							if(updatePgSize)
							updatePgSizeForDevice(device,  db, deviceBkpOverviewColl, newDeviceBkpOverviewColl, deviceCount,  devprocessed);

							if (newDeviceBkpOverviewColl != null) {
								final String deviceUUID = device.getDeviceUUID();
								
					    			BasicDBObject andQuery = new BasicDBObject();
					    	        List<BasicDBObject> whereQuery = new ArrayList<>();
					    	        BasicDBObject deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
					    	        whereQuery.add(deviceCriteria);
					    	        andQuery.put("$and", whereQuery);
					    			
					    			// Each figure below defaults to 0 when the document or field
					    			// is missing; a present field must be stored as a 64-bit
					    			// integer for the Long cast.
					    			long existingStagedStorUtilized = 0;
					    			Document newdeviceBkpOverviewInfo = (Document) newDeviceBkpOverviewColl.find(andQuery).first();
					    	        if(newdeviceBkpOverviewInfo!=null && newdeviceBkpOverviewInfo.get("existingStorageUtilized")!=null)
					    	        	existingStagedStorUtilized = (Long) newdeviceBkpOverviewInfo.get("existingStorageUtilized");
					    
					    	        long storageUtilized = 0;
					    			Document deviceBkpOverviewInfo = (Document) deviceBkpOverviewColl.find(andQuery).first();
					    	        if(deviceBkpOverviewInfo!=null && deviceBkpOverviewInfo.get("storageUtilized")!=null)
					    	        	storageUtilized = (Long) deviceBkpOverviewInfo.get("storageUtilized");
					    	        
					    	        // Recalculated total written to staging by
					    	        // updateTotalStorageUtilizedSizeForDevice.
					    	        long newRecalcStorageUtilized = 0;
					    	        if(newdeviceBkpOverviewInfo!=null && newdeviceBkpOverviewInfo.get("storageUtilized")!=null)
					    	        	newRecalcStorageUtilized = (Long) newdeviceBkpOverviewInfo.get("storageUtilized");
					    	        // Logs the three terms of the storageUtilized formula applied
					    	        // below.
					    	        System.out.println(deviceUUID+"....updating storage utilized values ..... ("+storageUtilized+"-"+existingStagedStorUtilized+")+"+newRecalcStorageUtilized+")");
					    	         
					    	        // replace the staged old value with the recalculated one
					    	        long latestUpdatedSize = storageUtilized - existingStagedStorUtilized + newRecalcStorageUtilized ;
					    	        
					    	        
					    	        
					    	        // Snapshot of the latest-version size taken at staging time by
					    	        // updateLatestVerStorageUtilizedSizeForDevice.
					    	        long existingStagedLatestVersionSize = 0;
					    	        if(newdeviceBkpOverviewInfo!=null && newdeviceBkpOverviewInfo.get("existingLatestVersionStorageUtilized")!=null)
					    	        	existingStagedLatestVersionSize = (Long) newdeviceBkpOverviewInfo.get("existingLatestVersionStorageUtilized");
					    	        
					    	        long latestVersionsSize = 0;
					    			final MongoCollection latestDeviceBkpInfoColl = db.getCollection("LATEST_DEVICE_BACKUP_INFO");
					    			Document latestDeviceBkpInfo = (Document) latestDeviceBkpInfoColl.find(andQuery).first();
					    	        if(latestDeviceBkpInfo!=null && latestDeviceBkpInfo.get("latestVersionsSize")!=null)
					    	        	latestVersionsSize = (Long) latestDeviceBkpInfo.get("latestVersionsSize");
					    	        
					    	        long newRecalcLatestVersionStorageUtilized = 0;
					    	        if(newdeviceBkpOverviewInfo!=null && newdeviceBkpOverviewInfo.get("latestVersionStorageUtilized")!=null)
					    	        	newRecalcLatestVersionStorageUtilized = (Long) newdeviceBkpOverviewInfo.get("latestVersionStorageUtilized");
					    	        
					    	        
					    	        System.out.println(deviceUUID+"....updating latest version utilized size values ..... ("+latestVersionsSize+"-"+existingStagedLatestVersionSize+")+"+newRecalcLatestVersionStorageUtilized+")");
					    	         
					    	        // Same replacement as for storageUtilized: with
					    	        // latestVersionsSize 500, staged snapshot 400 and recalculated
					    	        // 450, the new value is 500 - 400 + 450 = 550, keeping any
					    	        // growth since staging.
					    	        long latestVersionsUpdatedSize = latestVersionsSize - existingStagedLatestVersionSize + newRecalcLatestVersionStorageUtilized;

					    	        
					    			BasicDBObject updateFields = new BasicDBObject();
					    			BasicDBObject updateQuery = new BasicDBObject();
					    			updateFields.append("storageUtilized", latestUpdatedSize);
					    			updateQuery.append("$set", updateFields);
					    	        // updateOne without upsert changes at most the first matching
					    	        // document and creates none when the device has no overview
					    	        // record.
					    	        deviceBkpOverviewColl.updateOne(andQuery, updateQuery);
					    	        
					    	        updateQuery = new BasicDBObject();
					    			updateFields = new BasicDBObject();
					    			updateFields.append("latestVersionsSize", latestVersionsUpdatedSize);
					    			updateQuery.append("$set", updateFields);
					    			
					    			// The latest-version size is written only to the device's
					    			// record whose isDecoupled is false.
					    			andQuery = new BasicDBObject();
					    	        deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
					    	        BasicDBObject decoupleCriteria = new BasicDBObject("isDecoupled", false);
					    	        whereQuery.add(deviceCriteria);
					    	        whereQuery.add(decoupleCriteria);
					    	        andQuery.put("$and", whereQuery);
					    			latestDeviceBkpInfoColl.updateOne(andQuery, updateQuery);
					    			
								}
							
						}
						else
						{
							if(updateStorageUtilized)							
							updateTotalStorageUtilizedSizeForDevice(device,  db, deviceBkpOverviewColl, newDeviceBkpOverviewColl, deviceCount,  devprocessed);
							if(latestVerStorageUtilized)							
							updateLatestVerStorageUtilizedSizeForDevice(device,  db, deviceBkpOverviewColl, newDeviceBkpOverviewColl, deviceCount,  devprocessed);							
						}

					});

					date = Calendar.getInstance().getTime();  
			        strDate = dateFormat.format(date); 
			        System.out.println(".... end of utility ..." +strDate);
			    				 
		} catch (Exception e) {
			System.out.println("Exception..." + e.getMessage());
			e.printStackTrace();
		}

	}
	
	
	  
	  /**
	   * Sums the size field of every BACKUP_PG document for the device with one $match plus $group
	   * aggregation; the group with _id null yields at most one document, so no matches gives 0.
	   */
	  private static long  getTotalSizeInPg( MongoDatabase db , final String deviceUUID,  BasicDBObject deviceCriteria) {
		   MongoCollection bkpPGColl = db.getCollection("BACKUP_PG");
		   
		   Document matches = new Document("$match",
				   new Document("deviceUUID", deviceUUID )
		   );
		   

			DBObject group = new BasicDBObject(
	    	        "$group",
	    	        new BasicDBObject("_id", null).append("total",
	    	                new BasicDBObject("$sum", "$size") ));
			 System.out.println(" starting  device for calculating total12  ......" +deviceUUID);
			 // allowDiskUse lets the server spill the group stage to disk for devices with many
			 // records.
			 AggregateIterable<Document> aggregate = bkpPGColl.aggregate(Arrays.asList(matches,group)).allowDiskUse(true);
				long total = 0;
				MongoCursor<Document> iterator = aggregate.iterator();
				while(iterator.hasNext()){
				    Document next = iterator.next();
					System.out.println("...iterated results in pg... " +next);
					if(next!=null && next.get("total")!=null)
					{
					System.out.println("...iterated results total.... " +next.get("total"));
					// The sum must come back as a 64-bit integer for this cast.
					total = (Long) next.get("total");
					}
				}

			 System.out.println(" finished device for calculating total  ......" +total);
			
	     return total;
	  }

	  /**
	   * Refreshes storageUtilizedInPg on the device's DEVICE_BACKUP_OVERVIEW record from the
	   * BACKUP_PG total, and returns devprocessed plus one.
	   */
	  private static long updatePgSizeForDevice(Device device, MongoDatabase db , MongoCollection deviceBkpOverviewColl,  MongoCollection newDeviceBkpOverviewColl, long deviceCount, long devprocessed) {
		  final String deviceUUID = device.getDeviceUUID();

			BasicDBObject andQuery = new BasicDBObject();
	        List<BasicDBObject> whereQuery = new ArrayList<>();
	        BasicDBObject deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
	        whereQuery.add(deviceCriteria);
	        andQuery.put("$and", whereQuery);
	        
	        long updateSizeInKB = getTotalSizeInPg( db ,   deviceUUID,  deviceCriteria);
	        // Integer division by 1024 truncates: a sum of 5000 is stored as 4.
	        updateSizeInKB = updateSizeInKB/1024;
	        Document deviceBkpOverviewInfo = getExistingSizeInPg(deviceBkpOverviewColl, deviceUUID);

	        System.out.println("......storage UtilizedInPg existing..."+(deviceBkpOverviewInfo == null ? null : deviceBkpOverviewInfo.get("storageUtilizedInPg"))
			+".....latest size ...."+updateSizeInKB);
            BasicDBObject updateFields = new BasicDBObject();
            BasicDBObject updateQuery = new BasicDBObject();
            updateFields.append("storageUtilizedInPg", updateSizeInKB);

            updateQuery.append("$set", updateFields);
            // The write happens only when an overview record exists; no record is created for a
            // device without one.
            if(deviceBkpOverviewInfo != null) {
                deviceBkpOverviewColl.updateOne(andQuery, updateQuery);

                }
            System.out.println(deviceUUID+"....completed pg size........"+devcount.get()+"/"+deviceCount);
         devprocessed++;
	     return devprocessed;
	  }
	  
	/**
	 * Stages the device's total size of present files: the new total goes to storageUtilized and
	 * the current production storageUtilized goes to existingStorageUtilized, which is what the
	 * production pass later subtracts.
	 */
	private static long updateTotalStorageUtilizedSizeForDevice(Device device, MongoDatabase db,
			MongoCollection deviceBkpOverviewColl, MongoCollection newDeviceBkpOverviewColl, long deviceCount,
			long devprocessed) {
		final String deviceUUID = device.getDeviceUUID();

		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<>();
		BasicDBObject deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
		whereQuery.add(deviceCriteria);
		andQuery.put("$and", whereQuery);

		// The sum covers only documents with folder false and present true in the device's
		// destCollection, then is divided by 1024 with truncation.
		long updateSizeInKB = getTotalSizeForDevice(db, deviceUUID, deviceCriteria,device.getDestCollection());
		updateSizeInKB = updateSizeInKB/1024;
		Document deviceBkpOverviewInfo = getExistingSizeInPg(deviceBkpOverviewColl, deviceUUID);
		// Stays null when the device has no overview record or field; a null is staged as is and
		// the production pass then reads it as 0.
		Object existingStorageUtilized = deviceBkpOverviewInfo == null ? null : deviceBkpOverviewInfo.get("storageUtilized");

		System.out.println("......storage Utilized  existing..." + existingStorageUtilized
				+ ".....latest size ...." + updateSizeInKB);
		BasicDBObject updateFields = new BasicDBObject();
		BasicDBObject updateQuery = new BasicDBObject();
		updateFields.append("storageUtilized", updateSizeInKB);
		updateFields.append("existingStorageUtilized", existingStorageUtilized);

		updateQuery.append("$set", updateFields);

		// Insert on first staging and $set on later runs, so each device keeps one staging
		// document holding both the total and the latest-version fields.
		Document newdeviceBkpOverviewInfo = (Document) newDeviceBkpOverviewColl.find(andQuery).first();
		if (newdeviceBkpOverviewInfo == null) {
			Document doc = new Document();
			doc.put("deviceUUID", deviceUUID);
			doc.put("storageUtilized", updateSizeInKB);
			doc.put("existingStorageUtilized", existingStorageUtilized);

			newDeviceBkpOverviewColl.insertOne(doc);
		} else {
			newDeviceBkpOverviewColl.updateOne(andQuery, updateQuery);
		}

		System.out.println(
				deviceUUID + ".... check-completed total storage........" + devcount.get() + "/" + deviceCount);
		devprocessed++;
		return devprocessed;
	}
  
	/**
	 * Stages the size of only the newest version of each present file, alongside the production
	 * latestVersionsSize it will replace; it also advances the shared progress counter.
	 */
	private static long updateLatestVerStorageUtilizedSizeForDevice(Device device, MongoDatabase db,
			MongoCollection deviceBkpOverviewColl, MongoCollection newDeviceBkpOverviewColl, long deviceCount,
			long devprocessed) {
		final String deviceUUID = device.getDeviceUUID();

		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<>();
		BasicDBObject deviceCriteria = new BasicDBObject("deviceUUID", deviceUUID);
		whereQuery.add(deviceCriteria);
		andQuery.put("$and", whereQuery);

		long updateSizeInKB = getLatestVerSizeForDevice(device,db, deviceUUID, deviceCriteria,device.getDestCollection());
		updateSizeInKB = updateSizeInKB/1024;
		
		// The snapshot comes from the record whose isDecoupled is false, the same filter the
		// production pass uses when it writes latestVersionsSize back.
		BasicDBObject andQuery1 = new BasicDBObject();
		List<BasicDBObject> whereQuery1 = new ArrayList<>();
		whereQuery1.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery1.add(new BasicDBObject("isDecoupled", false));
		andQuery1.put("$and", whereQuery1);

		
       String latestDeviceBkpInfoColName = "LATEST_DEVICE_BACKUP_INFO";
		final MongoCollection latestDeviceBkpInfoColl = db.getCollection(latestDeviceBkpInfoColName);
		Document latestDeviceBkpInfo = (Document) latestDeviceBkpInfoColl.find(andQuery1).first();
		// Defaults to 0 when no matching record or field exists, so a later production pass just
		// adds the recalculated size.
		long existingLatestVerSize = 0;
		if(latestDeviceBkpInfo!= null && latestDeviceBkpInfo.get("latestVersionsSize")!=null)
			existingLatestVerSize = (Long) latestDeviceBkpInfo.get("latestVersionsSize");

		System.out.println("......storage Utilized  existing..." + existingLatestVerSize+ ".....latest size ...." + updateSizeInKB);
		BasicDBObject updateFields = new BasicDBObject();
		BasicDBObject updateQuery = new BasicDBObject();
		updateFields.append("latestVersionStorageUtilized", updateSizeInKB);
		updateFields.append("existingLatestVersionStorageUtilized", existingLatestVerSize);

		updateQuery.append("$set", updateFields);

		// The staging document is matched by deviceUUID only, so an entry made by the total-size
		// pass is updated in place.
		Document newdeviceBkpOverviewInfo = (Document) newDeviceBkpOverviewColl.find(andQuery).first();
		if (newdeviceBkpOverviewInfo == null) {
			Document doc = new Document();
			doc.put("deviceUUID", deviceUUID);
			doc.put("latestVersionStorageUtilized", updateSizeInKB);
			doc.put("existingLatestVersionStorageUtilized", existingLatestVerSize);

			newDeviceBkpOverviewColl.insertOne(doc);
		} else {
			newDeviceBkpOverviewColl.updateOne(andQuery, updateQuery);
		}

		devcount.incrementAndGet();
		System.out.println(
				deviceUUID + "....ENDDEVICE latestversion storage........" + devcount.get() + "/" + deviceCount);
		devprocessed++;
		return devprocessed;
	}

	/**
	 * Sums the size of a device's present, non-folder records in destCollection with one
	 * aggregation, returning 0 when none match.
	 */
	private static long getTotalSizeForDevice(MongoDatabase db, final String deviceUUID,
			BasicDBObject deviceCriteria, final String destCollection) {
		MongoCollection bkpColl = db.getCollection(destCollection);

		Document matches = new Document("$match",
				new Document("deviceUUID", deviceUUID).append("folder", false).append("present", true));

		DBObject group = new BasicDBObject("$group",
				new BasicDBObject("_id", null).append("total", new BasicDBObject("$sum", "$size")));
		System.out.println(" starting  device for calculating matches  ......");
		 AggregateIterable<Document> aggregate = bkpColl.aggregate(Arrays.asList(matches, group)).allowDiskUse(true);

		long total = 0;
		MongoCursor<Document> iterator = aggregate.iterator();
		while (iterator.hasNext()) {
			Document next = iterator.next();
			System.out.println("...iterated results ... " + next);
			if (next != null && next.get("total") != null) {
				System.out.println("...iterated results total.... " + next.get("total"));
				total = (Long) next.get("total");
			}
		}

		System.out.println(" finished device for calculating total  ......" + total);
		return total;
	}

	/**
	 * Lists every present folder of the device, then for each folder sums the size of the newest
	 * version of each of its present files, adding all folders into one total.
	 */
	private static long getLatestVerSizeForDevice(Device device, MongoDatabase db, final String deviceUUID,  BasicDBObject deviceCriteria, String destCollection) {

		MongoCollection bkpColl = db.getCollection(device.getDestCollection());
		
		final MongoCollection deviceBkpOverviewColl = db.getCollection("DEVICE_BACKUP_OVERVIEW");
		Document deviceBkpOverviewInfo = (Document) deviceBkpOverviewColl.find(new BasicDBObject("deviceUUID", deviceUUID)).first();

		
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<>();
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery.add(new BasicDBObject("folder", true));
		whereQuery.add(new BasicDBObject("present", true));

		andQuery.put("$and", whereQuery);

		List<Document> allFoldersList = new ArrayList<Document>();
		int skip = 0;
		System.out.println("getting folders................");
		// page through the device's folders 500 at a time
		while (true) {
			FindIterable<Document> folders = bkpColl.find(andQuery).skip(skip * 500).limit(500);
			
			if( folders.first() == null)
				break;
			
			
			else {
				for (Document doc : folders) {
					allFoldersList.add(doc);
				} 
				
			}
			skip++;
			
		}
		
		System.out.println("Done folders   " + allFoldersList.size() + " for deviceUUID " + deviceUUID);

		long latestFileSizes = 0;

		for (Document folder : allFoldersList) {
		String folderName = "";
			// A file's devicePath equals its folder's devicePath plus "/" plus folder name; a
			// folder with devicePath "/home/u" and fileName "docs" gives "/home/u/docs", and a
			// folder with no devicePath uses its fileName alone.
			if(StringUtils.isEmpty(folder.getString("devicePath")))
				folderName = folder.getString("fileName");
			else
				folderName = folder.getString("devicePath") + "/" + folder.getString("fileName");

			andQuery = new BasicDBObject();
			whereQuery = new ArrayList<>(); 
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			whereQuery.add(new BasicDBObject("folder", false));
			whereQuery.add(new BasicDBObject("present", true));

			// Exact match on devicePath, so only files directly inside this folder are counted,
			// not those in subfolders.
			whereQuery.add(new BasicDBObject("devicePath", folderName));

			andQuery.put("$and", whereQuery);

			FindIterable<Document> files = bkpColl.find(andQuery);

			List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();
			for (Document doc : files) {
				 BackUpImage backUpImage = new BackUpImage();
		     		 backUpImage.setDevicePath(doc.getString("devicePath"));
		     		 backUpImage.setFileName(doc.getString("fileName"));
		     		 backUpImage.setLastServerModifiedTime(doc.getLong("lastServerModifiedTime"));
		     		
		     		 // Records with an empty path or name are skipped before the size is read, so
		     		 // they count toward no total.
		     		 if (StringUtils.isEmpty(backUpImage.getDevicePath()) || StringUtils.isEmpty(backUpImage.getFileName()))
						continue;
				 backUpImage.setSize(doc.getLong("size"));
				 allFilesList.add(backUpImage); 
			}
			
			// Several records can share a path and name as versions of one file; only the newest
			// of them is counted.
			List<BackUpImage> list = getFilteredBackupImageList(allFilesList);

			long folderSize = 0;

			for (BackUpImage backup : list) {
				latestFileSizes += backup.getSize();
				folderSize += backup.getSize();
			}

		}

		System.out.println("Total size...................................... :" + latestFileSizes
				+ " for deviceUUID " + deviceUUID);
		return latestFileSizes;
	}
	
	// keeps only the most recently modified version of each file
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
		List<BackUpImage> filteredBackUpImages = new ArrayList<>();
		// Groups by devicePath and then by fileName, so each inner list holds every version of one
		// file and is never empty, which keeps the get() below from failing.
		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream().collect(Collectors.groupingBy(
				BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));
		
		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
			// Sorting newest first and taking the first keeps one version per file: versions
			// modified at times 10, 30 and 20 leave only the one at 30.
			entry.getValue().entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue().stream()
					.sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}
		return filteredBackUpImages;
	}

	/**
	 * Returns the first DEVICE_BACKUP_OVERVIEW document for the device, or null when none exists;
	 * both the storageUtilizedInPg and the storageUtilized paths use it.
	 */
	private static Document getExistingSizeInPg(MongoCollection deviceBkpOverviewColl, final String deviceUUID) {
		BasicDBObject andQuery = new BasicDBObject();
        List<BasicDBObject> whereQuery = new ArrayList<>();
        whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
      
        andQuery.put("$and", whereQuery);
        Document deviceBkpOverviewInfo = (Document) deviceBkpOverviewColl.find(andQuery).first();
      
		return deviceBkpOverviewInfo;
	}
	
}
