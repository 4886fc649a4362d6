/*
 * Marks chunk documents with a newRef flag that records whether any backup document references the
 * chunk's md5. main reads connection details and collection names from a properties file, then
 * repeatedly fetches up to 2000 chunks that still lack newRef and passes each batch to
 * updateTheRef. Every chunk in a batch gets newRef set to true or false, so it drops out of the
 * next query, and the loop stops once that query finds nothing. The timer method is separate from
 * this flow and is not called from main.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class ChunksCleaning {
	
	/**
	 * Created lazily and used only by checkThreadStatusAndStartUpload.
	 */
	private TimerTask backupTimerTask = null;
	private Timer backupTimer = null;

	/**
	 * Goes through the chunks that have no newRef flag yet and marks each one
	 * according to whether a backed-up file references its md5.
	 */
	public static void main(String[] args) throws ConfigurationException {
		

		   PropertiesConfiguration config = null;
			// args[0] is the properties file path; running with no arguments throws
			// ArrayIndexOutOfBoundsException here.
			config = new PropertiesConfiguration(args[0]);
			
			String mongoIP = config.getProperty("mongoIP").toString();
			String mongoPort = config.getProperty("mongoPort").toString();
			
			String chunkCollName = config.getProperty("chunkCollName").toString();
			String bkpCollName = config.getProperty("bkpCollName").toString();
			
			if (StringUtils.isEmpty(mongoIP)) {
				System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
				throw new ArrayIndexOutOfBoundsException();
			}

			System.out.println("mongo IP:" + mongoIP);
			
			MongoClientURI uri = new MongoClientURI("mongodb://dbuser:CHANGE_ME@" + mongoIP + ":" + mongoPort + "/zallavia001");
           
			MongoClient client = new MongoClient(uri);
			MongoDatabase db = client.getDatabase(uri.getDatabase());
			// Configured names are upper-cased before lookup, e.g. "chunks" opens collection
			// "CHUNKS".
			MongoCollection chunksDBCollection = db.getCollection(chunkCollName.toUpperCase());
			MongoCollection bkpDBCollection = db.getCollection(bkpCollName.toUpperCase());
			int loopCount=0;
			
			
			// Matches only chunks with no newRef field at all; a chunk already marked false is
			// never picked up again.
			BasicDBObject query = new BasicDBObject("newRef", new BasicDBObject("$exists", false));
			// The first batch is fetched before the loop, so the body always runs once even if
			// nothing matches, in which case updateTheRef iterates an empty result.
			FindIterable<Document> chunksList = chunksDBCollection.find(query).limit(2000);
			do {
			loopCount=updateTheRef(chunksDBCollection, bkpDBCollection, query, chunksList);
			System.out.println(".....LoopCount ..........:"+loopCount);
			// first() runs the query again, so the loop ends only when no unmarked chunk remains
			// in the collection.
			chunksList = chunksDBCollection.find(query).limit(2000);
			}while(chunksList.first() != null);
	}
	    
		/**
		 * For each chunk in the batch, looks for one backup document with a matching
		 * chunkFiles.md5 and sets newRef on that chunk by _id: true when a match exists, false
		 * when none does or when the chunk has no md5.
		 */
		private static int updateTheRef(MongoCollection chunksDBCollection, MongoCollection bkpDBCollection,
				BasicDBObject query, FindIterable<Document> chunksList) {
			int loopCount=0;
			int succesChunksCount=0;
			int failedchunksCount=0;
			long chunksCompleted = chunksDBCollection.count(query);

			for (Document chunk : chunksList) {
					chunksCompleted++;
					BasicDBObject chunkSearchQuery = new BasicDBObject();
					// Filtering on _id limits each update to the chunk being processed.
					chunkSearchQuery.append("_id", chunk.get("_id"));
				// A missing or empty md5 skips the lookup and goes straight to the else branch,
				// which marks the chunk false.
				if(!StringUtils.isEmpty(chunk.getString("md5")))	{
					BasicDBObject andQuery = new BasicDBObject();
					 List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
					    // The dotted path matches a backup document whose chunkFiles entry, or any
					    // element of a chunkFiles array, has this md5.
					    whereQuery.add(new BasicDBObject("chunkFiles.md5", chunk.getString("md5")));					  
					    andQuery.put("$and", whereQuery);
					    
					// limit(1) with first() only tests whether a referencing backup exists; which
					// document matched is not used.
					Document bkpFile = (Document) bkpDBCollection.find(andQuery).limit(1).first();
					if (bkpFile == null) {
						BasicDBObject chunkUpdateQuey = new BasicDBObject();
						chunkUpdateQuey.append("newRef", false);
						BasicDBObject updateChunkQuery = new BasicDBObject();
						updateChunkQuery.append("$set", chunkUpdateQuey);
						failedchunksCount++;
						chunksDBCollection.updateOne(chunkSearchQuery, updateChunkQuery);
						System.out.println(".....CHUNK NOT FOUND ..........succesChunksCount : "+succesChunksCount+"....failedchunksCount :"+failedchunksCount+".......chunksCompleted :"+chunksCompleted);
						continue;
						
					} else {
						BasicDBObject chunkUpdateQuey = new BasicDBObject();
						chunkUpdateQuey.append("newRef", true);
						BasicDBObject updateChunkQuery = new BasicDBObject();
						updateChunkQuery.append("$set", chunkUpdateQuey);
                        succesChunksCount++;
						chunksDBCollection.updateOne(chunkSearchQuery, updateChunkQuery);
						System.out.println(".....CHUNK FOUND ..........succesChunksCount : "+succesChunksCount+"....failedchunksCount :"+failedchunksCount+".......chunksCompleted :"+chunksCompleted);
						continue;
					}
				}else {
					BasicDBObject chunkUpdateQuey = new BasicDBObject();
					chunkUpdateQuey.append("newRef", false);
					BasicDBObject updateChunkQuery = new BasicDBObject();
					updateChunkQuery.append("$set", chunkUpdateQuey);
					failedchunksCount++;
					chunksDBCollection.updateOne(chunkSearchQuery, updateChunkQuery);
					System.out.println(".....CHUNK NOT FOUND ..........succesChunksCount : "+succesChunksCount+"....failedchunksCount :"+failedchunksCount+".......chunksCompleted :"+chunksCompleted);
				}					
			}
			return loopCount;
		}
	/**
	 * Creates at most one Timer and one TimerTask, because both fields are checked for null, so
	 * repeated calls do not schedule extra tasks. After a one-second delay the task runs every
	 * second and blocks in pool.take() until a submitted job finishes. Exceptions from the wait
	 * are printed and the task keeps its schedule.
	 */
	public void checkThreadStatusAndStartUpload(ExecutorService executor, CompletionService<String> pool) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}
		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						Future<String> future = pool.take();
						future.isDone();

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}
	}

}
