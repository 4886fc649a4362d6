/*
 * Builds a shell script on standard output that moves each listed user's backup records out of one
 * shared collection into per-device collections, using the mongo command-line tools. main reads
 * hosts and user names from a properties file, and opens a client only to look up each user's
 * devices in DEVICE. For each user it prints commands in a fixed order: copy the user's backups
 * from the secondary host into a temporary collection on the primary, split that collection by
 * device, move rows with no device to a shared collection, then delete the temporary data and CSV
 * files.
 */
package Utility.com.zallavia;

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
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class WiproBkpShardingMultiDeviceStage2 {

	/**
	 * Handle to DEVICE, set in main after the client is built; its find results decide how many
	 * per-device command groups each user gets.
	 */
	static MongoCollection deviceDBCollection;
	/**
	 * Host strings passed to -h in the printed commands: secoundry is used only for the first
	 * export of each user's backups, and primary is used for every other command.
	 */
	static String primary,secoundry;
	public static void main(String[] args) throws ConfigurationException {

		PropertiesConfiguration config = null;
		// args[0] is the path of the properties file, so running with no argument fails here
		// before anything is printed.
		config = new PropertiesConfiguration(args[0]);
		// getProperty returns null for a missing key, so a key left out of the file fails at
		// toString before the empty check below.
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		primary = config.getProperty("primary").toString();
		secoundry = config.getProperty("secoundry").toString();		
		String userNames = config.getProperty("userNames").toString();

		// Only mongoIP is checked, and an empty value stops the run before any connection is made.
		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println(
					"mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:" + mongoIP);

		MongoClientURI uri = new MongoClientURI(
				"mongodb://dbuser:DB_PASSWORD@" + mongoIP + ":" + mongoPort + "/zallavia001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());

		System.out.println("user names "+userNames);

		// userNames is a list-like string such as "[u1, u2]": the brackets are stripped, the rest
		// is split on commas, and each piece is trimmed in the loop, giving "u1" and "u2". An
		// empty value yields one empty name, and a name repeated in the list gets its commands
		// printed twice.
		userNames = userNames.replace("[", "");
		userNames = userNames.replace("]", "");
		List<String> userNamesList = new ArrayList<>();
		userNamesList.addAll(Arrays.asList(userNames.split(",")));

		System.out.println("connectivity success  ");

		deviceDBCollection=db.getCollection("DEVICE");
		
		// Prints a shell script that moves each user's backups into the per-device collections
		for (String userName:userNamesList) {
			userName=userName.trim();
			System.out.println("echo \"Starting user "+userName+"\""); 

			System.out.println("mongoexport -h  "+secoundry+" -u \"dbuser\" -p \"DB_PASSWORD\" --db zallavia001 --collection BACKUP -q '{\"userName\":\""+userName+"\"}' --out "+userName+".csv");
			System.out.println("mongoimport -h  "+primary+" -u \"dbuser\" -p \"DB_PASSWORD\" --db zallavia001 --collection TEMP_BKP_"+userName+"  --file "+userName+".csv");
			// DEVICE is queried now, while the script is generated, so the printed script covers
			// only the devices that exist at this moment.
			FindIterable<Document> devices =deviceDBCollection.find(new Document("userName",userName)); 
			
			for (Document device : devices) {
				// For each device, the dbRefToUUID script named after its deviceUUID runs first,
				// then the temporary collection's rows with that deviceUUID are exported and
				// imported into the collection named by the device's destCollection field.
				System.out.println("mongo  "+primary+" -u \"dbuser\" -p \"DB_PASSWORD\"  --authenticationDatabase \"admin\" < dbRefToUUID/"+device.getString("deviceUUID")+".js");

				System.out.println("mongoexport -h  "+primary+" -u \"dbuser\" -p \"DB_PASSWORD\" --db zallavia001 --collection TEMP_BKP_"+userName+" -q '{\"deviceUUID\":\""+device.getString("deviceUUID")+"\"}' --out "+device.getString("deviceUUID")+".csv");

				System.out.println("mongoimport -h  "+primary+" -u \"dbuser\" -p \"DB_PASSWORD\" --db zallavia001 --collection "+device.getString("destCollection")+"  --file "+device.getString("deviceUUID")+".csv");
			}
			// After all devices, rows with no deviceUUID field go to BKP_WITHOUT_DEVICE; this has
			// to come before the deleteTempUser script, which runs once per user.
			System.out.println("mongoexport -h  "+primary+" -u \"dbuser\" -p \"DB_PASSWORD\" --db zallavia001 --collection TEMP_BKP_"+userName+" -q '{\"deviceUUID\":{$exists:false}}'   --out "+userName+"WithOutDeviceInfo.csv");
			System.out.println("mongoimport -h  "+primary+" -u \"dbuser\" -p \"DB_PASSWORD\" --db zallavia001 --collection BKP_WITHOUT_DEVICE   --file "+userName+"WithOutDeviceInfo.csv");
			System.out.println("mongo  "+primary+" -u \"dbuser\" -p \"DB_PASSWORD\"  --authenticationDatabase \"admin\" < deleteTempUser/"+userName+".js");
			// CSV files are removed at the end of each user, so the next user's exports start with
			// no leftover files in the working directory.
			System.out.println("rm -r *.csv");
			System.out.println("echo \"Done user "+userName+"\"\n");
		}
	}
}
