/*
 * Fills in the missing userName on backup records. For each DEVICE document it follows the user
 * DBRef into USER. It then sets that user's userName on every record in the device's own
 * destCollection whose deviceUUID matches and whose userName is null or absent.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.UpdateResult;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class UpdateUserNameInBKP {

	public static void main(String[] args) throws ConfigurationException {

		PropertiesConfiguration config = null;

		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getString("mongoIP");
		String mongoPort = config.getString("mongoPort");

		// Both IP and port are required; an empty value prints a message and aborts by throwing an
		// unchecked exception.
		if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

		System.out.println("mongo IP:" + mongoIP);

		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/zallavia001");

		MongoClient client = new MongoClient(uri);

		MongoDatabase db = client.getDatabase(uri.getDatabase());

		System.out.println("connectivity success  ");

		// The try wraps the whole loop, so the first exception prints its trace and ends the
		// process with status 1, leaving later devices unprocessed.
		try {

			MongoCollection deviceDBCollection = db.getCollection("DEVICE");
			MongoCollection userDBCollection = db.getCollection("USER");

			FindIterable<Document> devices = deviceDBCollection.find();

			for (Document device : devices) {

				String deviceUUIDval = device.getString("deviceUUID");
				String destCollection = device.getString("destCollection");

				System.out.println("Strated for deviceUUID :" + deviceUUIDval + " destColl :" + destCollection);
				

				DBRef userDBRef = (DBRef) device.get("user");
				// Devices with no user reference, or whose reference finds no document, are
				// reported and skipped.
				Document userDBObject = userDBRef == null ? null : (Document) userDBCollection.find(new Document("_id", userDBRef.getId()))
						.first();
				if (userDBObject == null) {
					System.out.println("user not found for deviceUUID :" + deviceUUIDval);
					continue;
				}

				// Each device names the collection that holds its backup records, so the target
				// collection can differ from one device to the next.
				MongoCollection bkpDBCollection = db.getCollection(destCollection);

				BasicDBObject bkpQuery = new BasicDBObject();
				bkpQuery.put("deviceUUID", deviceUUIDval);
				// A null value in the filter matches records whose userName is null or absent, so
				// records that already have a name are left unchanged on a rerun.
				bkpQuery.put("userName", null);

				BasicDBObject bkpdUpdateFields = new BasicDBObject();
				bkpdUpdateFields.append("userName", userDBObject.getString("userName"));

				BasicDBObject bkpSet = new BasicDBObject();
				bkpSet.append("$set", bkpdUpdateFields);

				UpdateResult updateMany = bkpDBCollection.updateMany(bkpQuery, bkpSet);
				// Prints the matched count, which can exceed the number actually modified when the
				// user's own userName is null.
				System.out.println(userDBObject.getString("userName") + "...updated....." + updateMany.getMatchedCount());

			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}

	}

}
