/*
 * Tests Mongo connectivity using a properties file whose path is the first argument, then prints a
 * collection's document count and up to limit of its documents; any failure is printed as a stack
 * trace rather than rethrown.
 */
package Utility.com.zallavia;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class CheckMongo {
	
	public static void main(String[] args) throws ConfigurationException {
		try {
			PropertiesConfiguration config = null;
			config = new PropertiesConfiguration(args[0]);
			
			// A missing property makes getProperty return null, and toString then throws a
			// NullPointerException, which the catch at the end prints.
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			String dbName = config.getProperty("dbName").toString();
			String collName = config.getProperty("collName").toString();
			int limit=Integer.parseInt(config.getProperty("limit").toString());
						
			// Only the IP is checked; an empty IP ends the run through the exception thrown here,
			// which the catch below prints.
			if (StringUtils.isEmpty(mongoIP)) {
				System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
				throw new ArrayIndexOutOfBoundsException();
			}

			System.out.println("mongo IP:" + mongoIP);
			
			 MongoClientURI uri = new MongoClientURI("mongodb://dbuser:CHANGE_ME@" + mongoIP + ":" + mongoPort + "/"+dbName);

			MongoClient client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());

			System.out.println("connectivity success  ");

			MongoCollection collection = db.getCollection(collName);
			System.out.println("count...."+collection.count());
			
			// A limit of 0 means no limit in MongoDB, so every document in the collection is
			// printed.
			FindIterable<Document> documents = collection.find().limit(limit);
			for (Document document : documents) {
				System.out.println(document);
			}
	
		}		
		catch (Exception e) {
			e.printStackTrace();
		}

	}

}
