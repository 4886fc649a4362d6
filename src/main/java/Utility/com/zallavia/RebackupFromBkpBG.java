/*
 * Rebuilds RE_BACKUP entries for the devices listed in a properties file, using the BACKUP_PG
 * records of one gateway. For each device UUID it finds the DEVICE document, whose destCollection
 * field names the collection holding that device's backed-up files. It gathers every BACKUP_PG
 * record that matches both the UUID and gatewayName. It then copies into RE_BACKUP only those
 * records whose _id also exists in that collection. Errors are caught per file and per device, so
 * one failure skips only that item.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.bson.Document;

public class RebackupFromBkpBG {
	public static void main(String[] args) throws ConfigurationException {
		
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String deviceUUIDValue = config.getProperty("deviceUUIDValue").toString();
		String gatewayName = config.getProperty("gatewayName").toString();

		
		
		MongoClientURI uri = new MongoClientURI("mongodb://<username>:<password>@" + mongoIP + ":" + mongoPort + "/zallavia001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		MongoCollection bkpPGColl = db.getCollection("BACKUP_PG");
		MongoCollection deviceColl = db.getCollection("DEVICE");
		MongoCollection reBkpCollection = db.getCollection("RE_BACKUP");
		
		
		
		
		System.out.println("gatewayName...." + gatewayName + "..");

		
		
		List<String> deviceUUIDList = new ArrayList<String>();
		// Brackets are stripped per element below, so a value such as "[u1, u2]" still yields
		// clean UUIDs.
		deviceUUIDList.addAll(Arrays.asList(deviceUUIDValue.split(",")));	
		
		for (String deviceUUID : deviceUUIDList) {
		
			try {
				
				deviceUUID = deviceUUID.replace("[", "");
				deviceUUID = deviceUUID.replace("]", "");
				deviceUUID = deviceUUID.trim();
				
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("gatewayName", gatewayName));
				// Both conditions must hold; the DEVICE lookup below matches on UUID alone.
				BasicDBObject andQuery = new BasicDBObject();
				andQuery.put("$and", whereQuery);

				
				List<Document> allFilesList = new ArrayList<Document>();
				Document device = (Document) deviceColl.find(new BasicDBObject("deviceUUID", deviceUUID)).first();
				if(device == null) {
					System.out.println("device is empty ...." + deviceUUID);
					continue;
				}
				MongoCollection bkpColl = db.getCollection(device.getString("destCollection"));
				int skip = 0;

				// Page through BACKUP_PG in batches of 500 until no more records are returned
				while (true) {

					// Page n covers records n*500 to n*500+499. The loop ends when a page's first
					// element is absent, so all matches are held in memory at once.
					FindIterable<Document> files = bkpPGColl.find(andQuery).skip(skip*500).limit(500);
					if (files.first() == null) {
						break;
					}
					for (Document file : files) {
						allFilesList.add(file);
					}
					skip += 1;
				}
				
				
				
				System.out.println("For deviceUUID " + deviceUUID + " count is " + allFilesList.size());
				

			for(Document file : allFilesList) {
				try {
				Document rebkpFile = new Document();
				// The BACKUP_PG record and the backup record share the same _id; records with no
				// match in destCollection are skipped.
				Document bkpFile = (Document) bkpColl.find(new BasicDBObject("_id",file.getObjectId("_id"))).first();
				System.out.println(new BasicDBObject("_id",file.getObjectId("_id")));
				System.out.println(bkpFile);
				if(bkpFile==null) {
					
					continue;
				}
				
				// Reusing the source _id means a second run hits the duplicate-key error on
				// insertOne, which the catch below logs before moving to the next file.
				rebkpFile.put("_id",file.getObjectId("_id")); 
				rebkpFile.put("userName",file.getString("userName")); 
				rebkpFile.put("fileName",file.getString("fileName")); 
				rebkpFile.put("devicePath",bkpFile.getString("devicePath"));
				// deviceId is stored as the hex string of the device's ObjectId, not as an
				// ObjectId.
				rebkpFile.put("deviceId",device.getObjectId("_id").toString());
				
				reBkpCollection.insertOne(rebkpFile);
				} catch (Exception e) {
					System.out.println("Exception:" + e.getLocalizedMessage());
				}
				
			}
			
			
			
			
			} catch (Exception e) {
				// Catches failures for the whole device, such as a missing destCollection name,
				// and moves to the next UUID.
				System.out.println("Exception:" + e.getLocalizedMessage());
			}
			
			
		
		}
		client.close();
	}
}
