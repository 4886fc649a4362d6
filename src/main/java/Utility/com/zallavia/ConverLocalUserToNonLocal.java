/*
 * Copies every USER document into USER_BKP, then turns each listed user into a non-local user by
 * removing passwdHash and setting localUser to false. Reads and inserts go through the
 * MongoDatabase API, while the update uses the legacy DB handle; both come from the same client
 * and the same zallavia001 database. The backup runs first, so USER_BKP holds the values from
 * before any update.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.WriteResult;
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

public class ConverLocalUserToNonLocal {
	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		// userNames is a comma-separated list and may be wrapped in square brackets.
		String userNames = config.getProperty("userNames").toString();
		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:" + mongoIP);

		MongoClientURI uri = new MongoClientURI("mongodb://MONGO_USER:MONGO_PASSWORD@" + mongoIP + ":" + mongoPort+"/zallavia001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		System.out.println("connectivity success  ");
		MongoCollection userDBCollection  =  db.getCollection("USER");
		MongoCollection userBkpDBCollection  =  db.getCollection("USER_BKP");
		
		// This legacy handle on the same USER collection is used only for the update, which
		// returns a WriteResult.
		DB legacyDB = client.getDB("zallavia001");
		DBCollection collection = legacyDB.getCollection("USER");
		FindIterable<Document> users = userDBCollection.find();
		System.out.println("taking user collection backup in USER_BKP");
		// Each copy keeps its original _id, so a rerun against a non-empty USER_BKP hits duplicate
		// key errors. These are caught and printed, and the loop continues with the next document.
		for(Document user:users){
			try {
				userBkpDBCollection.insertOne(user);				
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		
		System.out.println("taking user collection backup in USER_BKP is completed");
		List<String> userList = new ArrayList<>();
		// Brackets are removed from the whole string before splitting, and each name is trimmed
		// inside the loop.
		userNames = userNames.replace("[", "");
		userNames = userNames.replace("]", "");
		userList.addAll(Arrays.asList(userNames.split(",")));
		for(String userName:userList){
			userName = userName.trim();
			System.out.println("Staring for userName " + userName);
			// This lookup only decides whether to update. The match on userName is exact and
			// case-sensitive.
			Document user = (Document)userDBCollection.find(new BasicDBObject("userName", userName)).first();
			if(user!=null){
				DBObject query = new BasicDBObject("userName", userName);			
				DBObject update =new BasicDBObject();
				update.put("$unset", new BasicDBObject("passwdHash", ""));
				update.put("$set", new BasicDBObject("localUser", false));
				// Without the multi option, the legacy update changes at most one matching
				// document. The $unset removes passwdHash whatever the value given;
				// isUpdateOfExisting reports whether a document matched.
				WriteResult writeResult = collection.update(query, update);
				System.out.println("Update for userName " + userName + " is complted..." + writeResult.isUpdateOfExisting());
			}else{
				System.out.println("userName " + userName + " not found in DB");
			}
			
		}
		
		
		
	}
}
