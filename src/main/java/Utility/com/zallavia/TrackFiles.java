/*
 * Counts, for one device, the records in a chosen backup collection that are present files, not
 * folders, under each path listed in the config. The properties file named in args[0] supplies the
 * host, the device UUID, the collection name and a comma-separated path list. One count query per
 * path is run and printed.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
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

public class TrackFiles {

	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);

		String mongoIP = config.getString("mongoIP");
		String mongoPort = config.getString("mongoPort");
		// getProperty returns null for a missing key, so toString fails here if deviceUUID,
		// devicePath or bkpColl is absent.
		String deviceUUID = config.getProperty("deviceUUID").toString();
		String devicePath = config.getProperty("devicePath").toString();
		String tableName = config.getProperty("bkpColl").toString();

		if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
			System.out
					.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:" + mongoIP);
		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@"
				+ mongoIP + ":" + mongoPort + "/zallavia001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		System.out.println("connectivity success  ");
		MongoCollection bkpColl = db.getCollection(tableName);

		List<String> allFoldersList = new ArrayList<>();
		// A value such as "[/a, /b]" splits into "[/a" and " /b]", which the loop below cleans.
		allFoldersList.addAll(Arrays.asList(devicePath.split(",")));

			BasicDBObject andQuery = new BasicDBObject();
			List<BasicDBObject> whereQuery = new ArrayList<>();
			
			for (String folderName : allFoldersList) {
				// Brackets and surrounding spaces are stripped, so the example above yields "/a"
				// and "/b".
				folderName = folderName.replace("[", "");
				folderName = folderName.replace("]", "");
				folderName = folderName.trim();
				andQuery = new BasicDBObject();
				whereQuery = new ArrayList<>();
				// All four conditions must match: same device, not a folder, marked present, and
				// exactly this path.
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("folder", false));
				whereQuery.add(new BasicDBObject("present", true));
				whereQuery.add(new BasicDBObject("devicePath", folderName));
				
				andQuery.put("$and", whereQuery);
				// The count runs on the server, so no documents are transferred.
				long count = bkpColl.count(andQuery);
				System.out.println(count + " ...." + "For folder ..."+folderName);
		}
	}
}
