/*
 * Reads a properties file named by the first argument, connects to MongoDB and, for each device
 * UUID in a comma-separated list, finds the device and the user who owns it. It then prints
 * mongoexport and mongoimport shell commands that copy that user's rows from CHUNK_DETAIL and from
 * CHUNK_DETAIL_0 through CHUNK_DETAIL_101 into one collection per user. The database is only read
 * here; the result is text on standard output. The oldVersion flag chooses whether the user is
 * found through a reference stored on the device or through the device's userName field.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class ChunksExport {
	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;
		// The path to the properties file comes from args[0], so running with no argument throws
		// ArrayIndexOutOfBoundsException. Each key read below must be present, because toString is
		// called on the returned value directly.
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String deviceUUIDs = config.getProperty("deviceUUIDs").toString();
		boolean oldVersion = Boolean.parseBoolean(config.getProperty("oldVersion").toString());
		// The run stops with an exception before any connection is made when mongoIP is empty.
		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:" + mongoIP);

		// The URI names the database zallavia001, and uri.getDatabase() returns that name on the
		// lines below.
		MongoClientURI uri = new MongoClientURI("mongodb://MONGO_USER:MONGO_PASSWORD@" + mongoIP + ":" + mongoPort+"/zallavia001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		MongoCollection deviceColl = db.getCollection("DEVICE");
		MongoCollection userDBCollection =  db.getCollection("USER");
		
		
		
		List<String> deviceUUIDList=new ArrayList<>();
		// Brackets are stripped from each item rather than from the whole string. For example,
		// "[abc, def]" splits into "[abc" and " def]", and these become "abc" and "def".
		deviceUUIDList.addAll(Arrays.asList(deviceUUIDs.split(",")));
		System.out.println(deviceUUIDs);
		String mongoHost = mongoIP + ":" + mongoPort;
		
		for(String deviceUUID:deviceUUIDList){
			deviceUUID = deviceUUID.replace("[", "");
			deviceUUID = deviceUUID.replace("]", "");
			deviceUUID = deviceUUID.trim();
			System.out.println(deviceUUID);
			// The $and holds a single condition, so it matches on deviceUUID alone; first()
			// returns the first match or null.
			BasicDBObject andQuery = new BasicDBObject();
			List<BasicDBObject> whereQuery=new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			andQuery.put("$and", whereQuery);
			Document device=(Document)deviceColl.find(andQuery).first();
			if (device == null) {
				System.out.println("device is empty ...." + deviceUUID);
				continue;
			}
			Document userDBObject = null;
			if (oldVersion) {
				// In the old layout the device holds a DBRef in "user", and its id is looked up in
				// USER. A device without that field throws a NullPointerException here.
				DBRef useRef = (DBRef) device.get("user");
				userDBObject = (Document)userDBCollection.find(new Document("_id", useRef.getId()))
						.first();
			} else {
				// In the newer layout the device stores the userName directly.
				userDBObject = (Document)userDBCollection.find(new Document("userName", device.getString("userName")))
						.first();
			}
			if (userDBObject == null) {
				System.out.println("user is empty for device ...." + deviceUUID);
				continue;
			}
			String userName=userDBObject.getString("userName");
			// Regex metacharacters get two literal backslashes in front, because the pattern is
			// printed inside a JSON string. For example, "a.b" is printed as a\\.b, which JSON
			// decodes to a\.b, so the dot matches literally.
			String userNamePattern = userName.replaceAll("[.*+?^$(){}|\\[\\]]", "\\\\\\\\$0");
			// Every character other than a letter, digit or comma becomes an underscore so the
			// name can be used in file and collection names. For example, "john.doe@x" becomes
			// "john_doe_x".
			userName = userName.replaceAll("[^A-Za-z0-9,]", "_");
			userName = userName.replaceAll(" ", "_");
			// Print the export/import commands for the user's chunks, first the base collection then the numbered ones
			System.out.println("mongoexport -h  " + mongoHost
				+ " -u \"MONGO_USER\" -p \"MONGO_PASSWORD\" --db zallavia001 --collection CHUNK_DETAIL -q '{\"userName\":{\"$regex\" : \"^"
				+ userNamePattern + "$\", \"$options\" : \"i\"}}' --out " + userName + "_Chunk_DETAIL.csv");
		
			// With ^ and $ around the pattern and the i option, the export matches the whole
			// userName regardless of case. Every export is imported into the same uppercased
			// NAME_CHUNKS collection.
			System.out.println("mongoimport -h  " + mongoHost + " -u \"MONGO_USER\" -p \"MONGO_PASSWORD\" --db zallavia001 --collection "
				+ userName.toUpperCase() + "_CHUNKS  --file " + userName + "_Chunk_DETAIL.csv");
			// The bound is inclusive, so 102 numbered collections from 0 to 101 are covered, and
			// each gets its own output file.
			for(int i=0; i<= 101; i++){
			
				System.out.println("mongoexport -h  " + mongoHost + " -u \"MONGO_USER\" -p \"MONGO_PASSWORD\" --db zallavia001 --collection CHUNK_DETAIL_"+i+" -q '{\"userName\":{\"$regex\" : \"^" + userNamePattern + "$\", \"$options\" : \"i\"}}' --out " + userName + "_Chunk_DETAIL_"+i+".csv");
				System.out.println("mongoimport -h  " + mongoHost + " -u \"MONGO_USER\" -p \"MONGO_PASSWORD\" --db zallavia001 --collection "+userName.toUpperCase()+"_CHUNKS  --file " + userName + "_Chunk_DETAIL_"+i+".csv");
			}
			
			
		} 
		
		 
		
	}

}
