/*
 * Runs in two passes over BACKUP_POLICY. First, every policy that has userExcludedFolders has each
 * DBRef resolved in USER_EXCLUDED_FOLDERS; references whose folderPath also appears in
 * GLOBAL_EXCLUDED_FOLDERS are dropped, and the list is written back. Second, when windows is true,
 * all "win" global exclusions are replaced by six fixed paths. A reference for each of these paths
 * is then appended to every policy with osType "windows", and a USER_EXCLUDED_FOLDERS document is
 * created for any path that has none. The first pass runs before the global list is replaced, so
 * it compares against the global entries that existed before.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class GlobleExclusionFix {

	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config= null;
		config= new PropertiesConfiguration(args[0]);
		String mongoIP=config.getProperty("mongoIP").toString();
		String mongoPort=config.getProperty("mongoPort").toString();
		// The windows key is required, because toString is called on its value directly.
		boolean isWindows=Boolean.parseBoolean(config.getProperty("windows").toString());
		if(StringUtils.isEmpty(mongoIP)){
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:"+mongoIP);
		MongoClientURI uri =  new MongoClientURI("mongodb://MONGO_USER:MONGO_PASSWORD@"+mongoIP+":"+mongoPort+"/zallavia001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		MongoCollection userExcludedFoldersDBCollection = db.getCollection("USER_EXCLUDED_FOLDERS");
		MongoCollection bkpPolicyDBCollection = db.getCollection("BACKUP_POLICY");
		MongoCollection globalExclodedDBCollection =  db.getCollection("GLOBAL_EXCLUDED_FOLDERS");
		// $exists also matches a field stored as null, which is why the loop checks for null
		// again.
		BasicDBObject query = new BasicDBObject("userExcludedFolders",new BasicDBObject("$exists",true));
		FindIterable<Document> policyList=bkpPolicyDBCollection.find(query);
		// Drop from each policy the user exclusions that are already global exclusions
		for(Document policy:policyList){
			if(policy.get("userExcludedFolders") != null){
				List<DBRef> userExcludedFoldersList = (List<DBRef>)policy.get("userExcludedFolders");
				List<DBRef> removeableList=new ArrayList<DBRef>();
				for(DBRef userExcludedFolder:userExcludedFoldersList){
					// Each reference is resolved by its id only. A reference with no matching
					// document is kept in the list.
					Document userExcludedFolders =(Document)userExcludedFoldersDBCollection.find(new BasicDBObject("_id",userExcludedFolder.getId())).first();
					if(userExcludedFolders!=null){
						// folderPath must match a global entry exactly, including case.
						Document globleFolder=(Document)globalExclodedDBCollection.find(new BasicDBObject("folderPath",userExcludedFolders.getString("folderPath"))).first();
						if(globleFolder!=null){
							removeableList.add(userExcludedFolder);
						}
					}
				}
				if(!CollectionUtils.isEmpty(removeableList)){
					System.out.println("Folder before "+userExcludedFoldersList.size());
					// The removed items are the same DBRef objects taken from this list, so
					// removeAll finds them.
					userExcludedFoldersList.removeAll(removeableList);
					System.out.println("Folder after "+userExcludedFoldersList.size());
				}
				// The policy is written back even when nothing was removed, and $set replaces the
				// whole array.
				BasicDBObject bkpPolicySearchQuery = new BasicDBObject();
				bkpPolicySearchQuery.append("_id", policy.get("_id"));
				BasicDBObject bkpPolicydUpdateFields = new BasicDBObject();
				bkpPolicydUpdateFields.append("userExcludedFolders", userExcludedFoldersList);
				BasicDBObject updatebkpPolicyQuery= new BasicDBObject();
				updatebkpPolicyQuery.append("$set", bkpPolicydUpdateFields);
				bkpPolicyDBCollection.updateOne(bkpPolicySearchQuery, updatebkpPolicyQuery);
				
			}
		}
		if(isWindows){
			// All "win" entries are deleted and the six below are inserted again, so each run
			// gives them new _ids.
			globalExclodedDBCollection.deleteMany(new BasicDBObject("osType", "win"));
			System.out.println("In GLOBAL_EXCLUDED_FOLDERS windows folder is removed....");
			
			Document doc=new Document();
			doc.put("osType", "win");
			// The path is stored literally, braces included.
			doc.put("folderPath", "{user.home}\\appdata");
			globalExclodedDBCollection.insertOne(doc);
			doc=new Document();
			doc.put("osType", "win");
			doc.put("folderPath", "c:\\$Recycle.Bin");
			globalExclodedDBCollection.insertOne(doc);
			doc=new Document();
			doc.put("osType", "win");
			doc.put("folderPath", "d:\\$Recycle.Bin");
			globalExclodedDBCollection.insertOne(doc);
			doc=new Document();
			doc.put("osType", "win");
			doc.put("folderPath", "e:\\$Recycle.Bin");
			globalExclodedDBCollection.insertOne(doc);
			doc=new Document();
			doc.put("osType", "win");
			doc.put("folderPath", "f:\\$Recycle.Bin");
			globalExclodedDBCollection.insertOne(doc);
			doc=new Document();
			doc.put("osType", "win");
			doc.put("folderPath", "g:\\$Recycle.Bin");
			globalExclodedDBCollection.insertOne(doc);
			
			
			BasicDBObject globalWinQuery=new BasicDBObject("osType", "win");
			// Iterating a FindIterable runs the query again, so each windows policy sees the same
			// six global entries.
			FindIterable<Document> globleList=globalExclodedDBCollection.find(globalWinQuery);
			BasicDBObject windowsPolicyQuery = new BasicDBObject("osType", "windows");
			FindIterable<Document> windowsPolicyList=bkpPolicyDBCollection.find(windowsPolicyQuery);
			// Add every global windows exclusion to each windows policy as a user exclusion
			for(Document pol:windowsPolicyList){
				// A policy with no exclusion list starts from an empty one.
				List<DBRef> userExcludedFoldersList = (List<DBRef>)pol.get("userExcludedFolders");
				if(userExcludedFoldersList==null){
					userExcludedFoldersList=new ArrayList<>();
				}
				for(Document excludedFolerDoc:globleList){
					// By default, the reference points to a new USER_EXCLUDED_FOLDERS document
					// that reuses the global entry's _id. That document is created only when no
					// document already has this folderPath.
					DBRef dbRef= new DBRef("USER_EXCLUDED_FOLDERS", excludedFolerDoc.getObjectId("_id"));
					if(userExcludedFoldersDBCollection.count(new BasicDBObject("folderPath", excludedFolerDoc.getString("folderPath")))==0l){
						doc=new Document();
						doc.put("_id", excludedFolerDoc.getObjectId("_id"));
						doc.put("folderPath", excludedFolerDoc.getString("folderPath"));
						userExcludedFoldersDBCollection.insertOne(doc);
					}else{
						// When the path already exists in USER_EXCLUDED_FOLDERS, the existing
						// document's _id is referenced instead.
						Document existingFolderDoc =(Document)userExcludedFoldersDBCollection.find(new BasicDBObject("folderPath",excludedFolerDoc.getString("folderPath"))).first();
						dbRef= new DBRef("USER_EXCLUDED_FOLDERS", existingFolderDoc.getObjectId("_id"));
					}
					
					// References are appended without checking for duplicates. Reruns do not pile
					// them up, because the first pass strips references to global paths before
					// they are appended again.
					userExcludedFoldersList.add(dbRef);
				}
				BasicDBObject bkpPolicySearchQuery = new BasicDBObject();
				bkpPolicySearchQuery.append("_id", pol.get("_id"));
				BasicDBObject bkpPolicydUpdateFields = new BasicDBObject();
				bkpPolicydUpdateFields.append("userExcludedFolders", userExcludedFoldersList);
				BasicDBObject updatebkpPolicyQuery= new BasicDBObject();
				updatebkpPolicyQuery.append("$set", bkpPolicydUpdateFields);
				bkpPolicyDBCollection.updateOne(bkpPolicySearchQuery, updatebkpPolicyQuery);
			}
			
			
			
		}
	}
}
