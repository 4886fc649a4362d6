/*
 * For one device and a list of device paths, counts the entries in a configurable collection, and
 * removes them only when the delete flag is true. For each path it targets the present file
 * entries stored directly under that path, plus the single folder entry for the path itself, which
 * is stored under its parent path and last name. When delete is absent or false, the run only
 * prints counts.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class DataTracking {

	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getString("mongoIP");
		String mongoPort = config.getString("mongoPort");
		// bkpColl names the collection to work on. The delete key is optional and defaults to
		// false, so a default run changes nothing.
		String deviceUUID = config.getProperty("deviceUUID").toString();
		String devicePath = config.getProperty("devicePath").toString();
		String tableName = config.getProperty("bkpColl").toString();
		boolean deleteAllowed = false;
		if(config.getProperty("delete")!= null){
			deleteAllowed = Boolean.parseBoolean(config.getProperty("delete").toString());
		}
		// getString returns null for a missing key and isEmpty treats null as empty, so both
		// missing and blank values stop the run here.
		if (StringUtils.isEmpty(mongoIP) || StringUtils.isEmpty(mongoPort)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:" + mongoIP);
		
		MongoClientURI uri = new MongoClientURI("mongodb://MONGO_USER:MONGO_PASSWORD@" + mongoIP + ":" + mongoPort+"/zallavia001");
		 MongoClient client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			System.out.println("connectivity success  ");
			MongoCollection bkpColl = db.getCollection(tableName);
			BasicDBObject andQuery = new BasicDBObject();
			List<String> allFoldersList=new ArrayList<>();
			allFoldersList.addAll(Arrays.asList(devicePath.split(",")));
			// Each path has its brackets stripped and is trimmed before use, so "[/a/b, /a/c]"
			// yields "/a/b" and "/a/c".
			for(String folderName:allFoldersList){
				folderName = folderName.replace("[", "");
				folderName = folderName.replace("]", "");
				andQuery = new BasicDBObject();
				folderName = folderName.trim();
				// Only non-folder, present entries whose devicePath equals the path exactly are
				// matched; entries in deeper subfolders have a different devicePath.
				List<BasicDBObject> whereQuery=new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("folder", false));
				whereQuery.add(new BasicDBObject("present", true));
				whereQuery.add(new BasicDBObject("devicePath", folderName));
				andQuery.put("$and", whereQuery);
				// The reference is kept because andQuery is rebuilt below, and this file query is
				// needed later for deleteMany.
				BasicDBObject filesQuery = andQuery;
				bkpColl.count(andQuery);
				
				
				//check for the folder property
				andQuery = new BasicDBObject();
				// The parent is the text before the last '/' or '\'. For example,
				// "C:\Users\a\Docs" gives folder "C:\Users\a" and name "Docs". A path with neither
				// separator gives index -1, and substring throws StringIndexOutOfBoundsException.
				String folder = folderName.substring(0, Math.max(folderName.lastIndexOf('/'), folderName.lastIndexOf('\\')));
				String folderFileName = folderName.substring(folder.length()+1, folderName.length());
				whereQuery=new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
				whereQuery.add(new BasicDBObject("folder", true));
				whereQuery.add(new BasicDBObject("present", true));
				whereQuery.add(new BasicDBObject("devicePath", folder));
				whereQuery.add(new BasicDBObject("fileName", folderFileName));
				andQuery.put("$and", whereQuery);
				// This counts the folder entries stored under the parent path with the last path
				// segment as fileName.
				long folderNameCount  = bkpColl.count(andQuery);
				System.out.println("....count before tracking folder.... " + folder +".....count ... " +folderNameCount);
				
				if(deleteAllowed){
					// The file entries under the path are removed first, then the folder entry
					// itself.
					DeleteResult result  = bkpColl.deleteMany(filesQuery);
					System.out.println(folderName +"... tracking for folder .... " + result.getDeletedCount());
					
					
					// This rebuilds the same folder-entry query that was counted above.
					andQuery = new BasicDBObject();
					whereQuery=new ArrayList<BasicDBObject>();
					whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
					whereQuery.add(new BasicDBObject("folder", true));
					whereQuery.add(new BasicDBObject("present", true));
					whereQuery.add(new BasicDBObject("devicePath", folder));
					whereQuery.add(new BasicDBObject("fileName", folderFileName));
					andQuery.put("$and", whereQuery);
					result  = bkpColl.deleteMany(andQuery);
					System.out.println(folder +"........"+ folderFileName +".. tracking folder entry .... " + result.getDeletedCount());
					
				}
				
				
			}
			
		
	}
}
