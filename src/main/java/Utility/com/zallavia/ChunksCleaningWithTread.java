/*
 * Performs the same newRef marking as the single-threaded cleaner, but in parallel across a fixed
 * thread pool. Each job claims a page number from a shared counter and fetches limit unmarked
 * chunks at offset page times limit. It then marks each chunk true or false depending on whether a
 * backup document references its md5. A one-second timer takes each finished job from the
 * completion service and submits a replacement, so the pool stays busy. The page counter and
 * totalCount are static and are changed under the class lock. main returns after the initial jobs
 * are submitted, and the non-daemon timer and pool threads keep the process running.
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
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class ChunksCleaningWithTread {

	
	/**
	 * Page counter shared by all jobs; it starts from the configured skip and is advanced by
	 * getSkipValue before each use.
	 */
	private static int skipValue;
	private static TimerTask backupTimerTask = null;
	private static Timer timer = null;
	private static int count = 0;
	/**
	 * Running total of chunks processed by all jobs, shown in every log line.
	 */
	static int totalCount;
	
	private static int threads;
	/**
	 * Page size: how many unmarked chunks each job fetches.
	 */
	private static int limit;
	
	public ChunksCleaningWithTread() {
		totalCount=0;
	}

	public static void main(String[] args) throws ConfigurationException {
		
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		
		String chunkCollName = config.getProperty("chunkCollName").toString();
		String bkpCollName = config.getProperty("bkpCollName").toString();
		
		String thread = config.getProperty("thread").toString();
		String skip = config.getProperty("skip").toString();
		String limitValue=config.getProperty("limit").toString();
		
		// All three numeric settings must parse as integers, or NumberFormatException ends main
		// here.
		skipValue=Integer.parseInt(skip);
		limit=Integer.parseInt(limitValue);
		threads=Integer.parseInt(thread);
		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

		System.out.println("mongo IP:" + mongoIP);
		
		MongoClientURI uri = new MongoClientURI("mongodb://dbuser:CHANGE_ME@" + mongoIP + ":" + mongoPort + "/zallavia001");
       
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		MongoCollection chunksDBCollection = db.getCollection(chunkCollName.toUpperCase());
		MongoCollection bkpDBCollection = db.getCollection(bkpCollName.toUpperCase());
		
		// The pool size equals the configured thread count, and the completion service hands
		// finished futures back in completion order for the timer to replace.
		ExecutorService executor = Executors.newFixedThreadPool(threads);
		CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
		
		// The timer is started before the first jobs, and its first take() simply waits until one
		// of them finishes.
		checkThreadStatusAndStartUpdate(chunksDBCollection, bkpDBCollection, pool);
		// One initial job per thread fills the pool; later jobs come only from the timer.
		for(int i=0;i<threads;i++) {
			System.out.println("Creating thread for first time>>>>>>>>> i value::");
			callUpdateTheRef(chunksDBCollection, bkpDBCollection, pool);
		}
		
	}

	// Every second, waits for a finished job and submits a new one in its place.
	public static void checkThreadStatusAndStartUpdate(MongoCollection chunksDBCollection, MongoCollection bkpDBCollection,
			CompletionService<String> pool) {
		if (timer == null) {
			timer = new Timer();
		}
		// Only one task is ever scheduled; because take() blocks the single timer thread, at most
		// one replacement is submitted per finished job.
		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						Future<String> future = pool.take();
						if (future.isDone()) {
							callUpdateTheRef(chunksDBCollection, bkpDBCollection, pool);
						}
					} catch (Exception e) {
					}
				}
			};
			timer.schedule(backupTimerTask, 1000, 1000);
		}
	}
	
    private static void callUpdateTheRef(MongoCollection chunksDBCollection,
    		MongoCollection bkpDBCollection, CompletionService<String> pool) {
		// Exceptions are caught inside the job, so a failed page still completes its future
		// normally and the timer still submits a replacement.
		Runnable uploadJob = () -> {
			try {
				updateTheRef(chunksDBCollection, bkpDBCollection);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
		pool.submit(uploadJob, "");
	}
	    
	/**
	 * Locks the class, so concurrent jobs always receive distinct values; the value is incremented
	 * before it is returned, e.g. with skip 0 in the config the first three jobs get pages 1, 2
	 * and 3.
	 */
	public static synchronized int getSkipValue() {
			skipValue=skipValue+1;
			return skipValue;
	}
	/**
	 * Once the counter has reached the thread count it is set to -1, so the next getSkipValue
	 * returns 0 and paging restarts from the first page, e.g. with 4 threads, 4 becomes -1 and the
	 * next job reads page 0.
	 */
	public static synchronized void reduceSkip() {
			if(skipValue>=threads) {
				System.out.println("Inside Skip to 0");
				skipValue=-1;
			}
	}
	private static void updateTheRef(MongoCollection chunksDBCollection, MongoCollection bkpDBCollection
			) {
		
		BasicDBObject query = new BasicDBObject("newRef", new BasicDBObject("$exists", false));
		FindIterable<Document> chunksList = chunksDBCollection.find(query).limit(2000);
		
		// Each job takes its own page of unmarked chunks.
		int skip = getSkipValue();
		System.out.println(Thread.currentThread().getName()+"....."+skip);
		// A positive page uses offset skip*limit, e.g. page 3 with limit 500 reads the 1500th to
		// 1999th unmarked chunks; zero or below reads the first page.
		if(skip>0) {
			chunksList = chunksDBCollection.find(query).skip(skip*limit).limit(limit);	
		}
		else
		{
			chunksList = chunksDBCollection.find(query).limit(limit);
		}
	
		int succesChunksCount = 0;
		int failedchunksCount = 0;
		long chunksCompleted = chunksDBCollection.count(query);
	
		for (Document chunk : chunksList) {
			chunksCompleted++;
			// The static synchronized methods lock the same class object, so this increment cannot
			// interleave with the page counter updates.
			synchronized (ChunksCleaningWithTread.class) {
				totalCount++;
			}
			BasicDBObject chunkSearchQuery = new BasicDBObject();
			chunkSearchQuery.append("_id", chunk.get("_id"));
			// A missing or empty md5 goes to the else branch and is marked false without a lookup.
			if (!StringUtils.isEmpty(chunk.getString("md5"))) {
				BasicDBObject andQuery = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
				whereQuery.add(new BasicDBObject("chunkFiles.md5", chunk.getString("md5")));
				andQuery.put("$and", whereQuery);

				// Only the existence of a backup document referencing this md5 matters; limit(1)
				// stops at the first match.
				Document bkpFile = (Document) bkpDBCollection.find(andQuery).limit(1).first();
				if (bkpFile == null) {
					BasicDBObject chunkUpdateQuey = new BasicDBObject();
					chunkUpdateQuey.append("newRef", false);
					BasicDBObject updateChunkQuery = new BasicDBObject();
					updateChunkQuery.append("$set", chunkUpdateQuey);
					failedchunksCount++;
					chunksDBCollection.updateOne(chunkSearchQuery, updateChunkQuery);
					System.out.println(Thread.currentThread().getName()+"..."+chunk.getObjectId("_id")+".....CHUNK NOT FOUND ..........succesChunksCount : " + succesChunksCount
							+ "....failedchunksCount :" + failedchunksCount + ".......chunksCompleted :" + totalCount);
					continue;

				} else {
					BasicDBObject chunkUpdateQuey = new BasicDBObject();
					chunkUpdateQuey.append("newRef", true);
					BasicDBObject updateChunkQuery = new BasicDBObject();
					updateChunkQuery.append("$set", chunkUpdateQuey);
					succesChunksCount++;
					chunksDBCollection.updateOne(chunkSearchQuery, updateChunkQuery);
					System.out.println(Thread.currentThread().getName()+"..."+chunk.getObjectId("_id")+".....CHUNK FOUND ..........succesChunksCount : " + succesChunksCount
							+ "....failedchunksCount :" + failedchunksCount + ".......chunksCompleted :" + totalCount);
					continue;
				}
			} else {
				BasicDBObject chunkUpdateQuey = new BasicDBObject();
				chunkUpdateQuey.append("newRef", false);
				BasicDBObject updateChunkQuery = new BasicDBObject();
				updateChunkQuery.append("$set", chunkUpdateQuey);
				failedchunksCount++;
				chunksDBCollection.updateOne(chunkSearchQuery, updateChunkQuery);
				System.out.println(Thread.currentThread().getName()+"..."+chunk.getObjectId("_id")+".....CHUNK NOT FOUND ..........succesChunksCount : " + succesChunksCount
						+ "....failedchunksCount :" + failedchunksCount + ".......chunksCompleted :" + totalCount);
			}
		}
		// Runs after the whole page is marked, so the counter wraps only after a job has finished
		// its page.
		reduceSkip();
	}
}
