/*
 * Copies backup records from a dump database into the main database in pages of `limit` documents
 * read from DUMP_BACKUP_PG. main reads a properties file, opens the connections, starts a timer
 * that replaces each finished job with a new one, submits `threadCount` jobs, and then processes
 * one page on the main thread. Each job claims a page number from the shared synchronized counter,
 * and for every record it finds the device's target collection and confirms that all chunk files
 * exist on disk. It then fetches the matching dump backup document and, when updateDB is set,
 * inserts the records and adds the file size to the device overview. The static fields skipValue,
 * count, timer and backupTimerTask are shared by all threads.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class SonyDataRestoreWithThread {

	/**
	 * Next page number to hand out; it starts at the "skip" config value and changes only through
	 * getSkipValue, so two jobs never get the same page.
	 */
	private static int skipValue = 0;
	/**
	 * The timer and its task are created once; the null checks in checkThreadStatusAndStartUpdate
	 * stop a second call from starting another refill loop.
	 */
	private static TimerTask backupTimerTask = null;
	private static Timer timer = null;
	/**
	 * Running total of dump records processed by all jobs, raised under the class lock and shown
	 * in the progress lines.
	 */
	private static int count = 0;
	
	int deviceuuidCount;
	private static int threads;
	private static int limit;

	public static void main(String[] args) throws ConfigurationException 
	{
		PropertiesConfiguration config = null;
		// args[0] is the properties file path; without it an ArrayIndexOutOfBoundsException ends
		// the run before any connection opens.
		config = new PropertiesConfiguration(args[0]);

		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String mainMongoIP = config.getProperty("mainMongoIP").toString();
		String mainMongoPort = config.getProperty("mainMongoPort").toString();
		skipValue = Integer.parseInt(config.getProperty("skip").toString());
		// Page size handed to every job, so page n covers dump records n*limit to n*limit+limit-1.
		int limit = Integer.parseInt(config.getProperty("limit").toString());
		String thread = config.getProperty("thread").toString();
		int threadCount = Integer.parseInt(thread);
		
		boolean updateDB = Boolean.parseBoolean(config.getProperty("updateDB").toString());

		// An empty mongoIP stops the run before any client is created.
		if (StringUtils.isEmpty(mongoIP)) {
			System.out
					.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		
		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@"
				+ mainMongoIP + ":" + mainMongoPort + "/zallavia001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase mainPB001DB = client.getDatabase(uri.getDatabase());
		
		MongoClientURI urilocal = new MongoClientURI("mongodb://USERNAME:PASSWORD@"
				+ mongoIP + ":" + mongoPort + "/blukrypt");
		MongoClient clientLocal = new MongoClient(urilocal);
		MongoDatabase localBlukryptDb = clientLocal.getDatabase(urilocal.getDatabase());

		
		MongoClientURI uriDump = new MongoClientURI("mongodb://USERNAME:PASSWORD@"
				+ mongoIP + ":" + mongoPort + "/blukrypt");
		MongoClient clientDump = new MongoClient(uriDump);
		MongoDatabase dbDump = clientDump.getDatabase(uriDump.getDatabase());
		MongoCollection dumpPGCollection = dbDump.getCollection("DUMP_BACKUP_PG");
		
		// DEVICE, DEVICE_BACKUP_OVERVIEW and BACKUP_PG come from the main host, while the PG dump,
		// the per-collection DUMP_ collections and the local copy come from the host in mongoIP.
		MongoCollection deviceCollection = mainPB001DB.getCollection("DEVICE");	
		MongoCollection deviceBkpOverviewCollection = mainPB001DB.getCollection("DEVICE_BACKUP_OVERVIEW");
		MongoCollection localDB = localBlukryptDb.getCollection("PRIVACY_GATEWAY_BACKUP_SONY_LOCAL");
		MongoCollection backupPGCollection = mainPB001DB.getCollection("BACKUP_PG");
		
		// The pool size caps how many pages are restored at once, and the completion service
		// queues each finished job so the timer can notice it.
		ExecutorService executor = Executors.newFixedThreadPool(threadCount);
		CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
		
		// The timer is started first; its task blocks in take() until one of the jobs submitted
		// below finishes.
		checkThreadStatusAndStartUpdate(limit, updateDB, mainPB001DB, dbDump,
				dumpPGCollection, deviceCollection, deviceBkpOverviewCollection, localDB, backupPGCollection, pool);
		
		// Fills the pool with one job per thread; after that the timer submits one new job for
		// each job that finishes.
		for(int i=0; i< threadCount; i++) {
			System.out.println("Creating thread for first time>>>>>>>>> i value::");
			callUpdateDBEntries(limit, updateDB, mainPB001DB, dbDump,
					dumpPGCollection, deviceCollection, deviceBkpOverviewCollection, localDB, backupPGCollection, pool);
		}
		
		// The main thread also claims a page of its own and processes it in the foreground.
		checkChunksAndUpdateDB(limit, updateDB, mainPB001DB, dbDump,
				dumpPGCollection, deviceCollection, deviceBkpOverviewCollection, localDB, backupPGCollection);
	}

	public static void checkThreadStatusAndStartUpdate(int limit, boolean updateDB, MongoDatabase mainPB001DB,
			MongoDatabase dbDump,
			MongoCollection dumpPGCollection,
			MongoCollection deviceCollection,
			MongoCollection deviceBkpOverviewCollection,
			MongoCollection localDB,
			MongoCollection backupPGCollection,
			CompletionService<String> pool) {
		if (timer == null)
			timer = new Timer();

		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {
				public void run() {
					// Every exception is swallowed here because an exception escaping run() would
					// end the Timer thread and stop all further refills.
					try {
						// Blocks the timer thread until any job finishes, so each run submits at
						// most one replacement.
						final Future<String> future = pool.take();
						if (future.isDone()) {
							callUpdateDBEntries(limit, updateDB, mainPB001DB, dbDump,
									dumpPGCollection, deviceCollection, deviceBkpOverviewCollection,
									localDB, backupPGCollection, pool);
						}
					} catch (Exception e) {
					}
				}
			};

			// The first run comes after 1 s, and each later run starts 1 s after the previous one
			// returns, because schedule uses fixed delay.
			timer.schedule(backupTimerTask, 1000, 1000);
		}
	}
	
	private static void callUpdateDBEntries(int limit, boolean updateDB, MongoDatabase mainPB001DB,
			MongoDatabase dbDump,
			MongoCollection dumpPGCollection,
			MongoCollection deviceCollection,
			MongoCollection deviceBkpOverviewCollection,
			MongoCollection localDB,
			MongoCollection backupPGCollection,
			CompletionService<String> pool) {
		// Exceptions are printed inside the job so that a failing page still completes its future,
		// which lets the timer refill the pool.
		final Runnable uploadJob = () -> {
			try {
				checkChunksAndUpdateDB(limit, updateDB, mainPB001DB, dbDump,
						dumpPGCollection, deviceCollection, deviceBkpOverviewCollection, localDB, backupPGCollection);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		};

		// The empty-string result only gives the Future a value; the timer checks completion and
		// never reads it.
		pool.submit(uploadJob, "");
	}
	
	/**
	 * Returns the current value and then advances it, for example a config skip of 5 gives 5, 6, 7
	 * to successive callers.
	 */
	public static synchronized int getSkipValue() {
		skipValue = skipValue+1;
		return skipValue-1;
	}
	
	private static void checkChunksAndUpdateDB(int limit, boolean updateDB, MongoDatabase mainPB001DB,
			MongoDatabase dbDump, MongoCollection dumpPGCollection, MongoCollection deviceCollection,
			MongoCollection deviceBkpOverviewCollection, MongoCollection localDB, MongoCollection backupPGCollection) {
		FindIterable<Document> pgFiles;
		Map<String, String> deviceMap = new HashMap<String, String>();
		long overAllUpdatedSize = 0;
		// Each call processes exactly one page; for example skip 3 with limit 100 reads dump
		// records 300 to 399.
		int skip = getSkipValue();
		
		if(skip == 0) {
			pgFiles = dumpPGCollection.find().limit(limit);
		} else {
			pgFiles = dumpPGCollection.find().skip(skip * limit).limit(limit);
		}
		System.out.println(getDateInddMMMyyyy(System.currentTimeMillis()) +
				"....Skip value :"+skip+" limit value :"+limit +" count :"+count);
		// Errors are caught per record, so one bad document does not stop the rest of the page.
		for (Document pgFile : pgFiles) {
			try {
				synchronized (SonyDataRestoreWithThread.class) {
					count = count+1;
				}
				System.out.println(Thread.currentThread().getName()+"..started for.... "+pgFile.getObjectId("_id")+" ...count :"+count);
				String deviceUUID = pgFile.getString("deviceUUID");
				
				// Caches the device's destCollection per call, so records of the same device in
				// this page reuse one lookup.
				if(deviceMap.get(deviceUUID) == null) {
					long startTime = System.currentTimeMillis();
					Document device = (Document) deviceCollection.find(new BasicDBObject("deviceUUID", deviceUUID)).first();
					if(device != null) {
						deviceMap.put(deviceUUID, device.getString("destCollection"));
					} else {
						System.out.println(".....device is not present in db ... "+deviceUUID);
						deviceMap.put(deviceUUID, null);
					}
					System.out.println("... device time taken ... "+(System.currentTimeMillis()-startTime));
				}
				
				if(deviceMap.get(deviceUUID) != null) {
					String destCollection = deviceMap.get(deviceUUID);
					MongoCollection bkpCollection = mainPB001DB.getCollection(destCollection);
					
					long startTime = System.currentTimeMillis();
					System.out.println("... bkpFile time taken ... "+(System.currentTimeMillis()-startTime));
						/*
						 * Check whether all chunks listed for the file exist on the file system
						 */
						
						String deviceTempPath = "/zallavia/sony/upload/"+deviceUUID + "/"+pgFile.getString("batchId")+"/chunk";
						// Every name listed in chunkFiles must resolve to an existing file under
						// the batch's chunk folder.
						List<String> chunks = (List<String>)pgFile.get("chunkFiles");
						// It stays false for an empty chunk list, so a record that lists no chunks
						// is never restored.
						boolean chunksExists = false;
						for(String chunkName: chunks) {
							chunksExists = false;
							File chunkFile = getFileFromChunkPath(pgFile, deviceTempPath, chunkName);
							if(!chunkFile.exists()) {
								System.out.println("Chunk For "+pgFile.getObjectId("_id")+" file not exists in "+chunkFile.getPath());
								chunksExists = false;
								break;
							}
							chunksExists = true;
						}
						if(chunksExists) {
							System.out.println(pgFile.getString("userName")+"......bkpFile is NULL for :"+pgFile.getObjectId("_id")+" and all chunks present in "
									+ "/zallavia so insert db entries..");
							String dumpBkpCollName = "DUMP_"+destCollection;
							MongoCollection dumpBkpCollection = dbDump.getCollection(dumpBkpCollName);
							// The dump backup document is matched by the same _id as the PG
							// record.
							Document dumpBkpFile = (Document) dumpBkpCollection.find(new BasicDBObject("_id", pgFile.getObjectId("_id"))).first();
							if(dumpBkpFile != null) {
								// With updateDB false the run only logs which records would be
								// restored.
								if(updateDB) {
									System.out.println("Inside save in db");
									boolean bkpAlreadyInserted = false;
									try {
										// The three inserts are independent, so a record left
										// partly written by an earlier run still gets its missing
										// copies.
										try {
											bkpCollection.insertOne(dumpBkpFile);
										} catch(Exception e) {
											// Any failure of the backup insert, such as a
											// duplicate _id, marks the record as already restored,
											// so its size is not added to the overview again.
											bkpAlreadyInserted = true;
										}
										try {
											localDB.insertOne(pgFile);
										} catch(Exception e) {
										}
										try {
											backupPGCollection.insertOne(pgFile);
										} catch(Exception e) {
										}
										
										
										if(!bkpAlreadyInserted) {
											Document deviceBkpOverview = (Document) deviceBkpOverviewCollection.find(new BasicDBObject("deviceUUID", pgFile.getString("deviceUUID"))).first();
											if(deviceBkpOverview != null) {
												BasicDBObject searchQuery = new BasicDBObject();
									            searchQuery.append("deviceUUID",pgFile.getString("deviceUUID"));
									            BasicDBObject bkpUpdateFields = new BasicDBObject();
									            // Bytes are rounded up to whole KB, for example 1500
									            // bytes gives ceil(1.46) = 2.
									            long filesizeInKB = (long) Math.ceil(dumpBkpFile.getLong("size") / 1024.0);
									            overAllUpdatedSize = overAllUpdatedSize + filesizeInKB; 
									            bkpUpdateFields.append("storageUtilized", filesizeInKB);
									            BasicDBObject updatebkpQuery = new BasicDBObject();
									            updatebkpQuery.append("$inc", bkpUpdateFields);
									            // $inc adds the KB to storageUtilized atomically on
									            // the server, so concurrent jobs for the same device
									            // do not overwrite each other.
									            deviceBkpOverviewCollection.updateOne(searchQuery, updatebkpQuery);
									            System.out.println(" latest completed updating overview in db... "+ overAllUpdatedSize + "...count... " +count);
											}
										}
									} catch(Exception e) {
										System.out.println("Exception while saving");
										e.printStackTrace();
									}
								}
							} else {
								System.out.println(destCollection + ".....Info not present in DUMP DB"+pgFile.getObjectId("_id"));
							}
							
							
						} else {
							System.out.println("All chunks are not present");
						}
					
				}else {
					System.out.println(deviceUUID+".... device is empty for pgFile id :"+pgFile.getObjectId("_id")+"...."+pgFile.getString("userName"));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static File getFileFromChunkPath(Document pgFile,
			String deviceTempPath, String chunkName) {
		File file;
		// The number of dots decides which part of the chunk name is the file name on disk.
		int occurance = StringUtils.countMatches(chunkName, ".");

		getMd5FromFileName(chunkName, occurance);
		String fileNameExcludeId = chunkName;
		// With two or more dots the last segment is dropped, for example "abc.def.123" is looked
		// up as "abc.def"; names with fewer dots are used as they are.
		if (occurance > 1) {
			fileNameExcludeId = chunkName.substring(0,
					chunkName.lastIndexOf('.'));
		} else if (occurance == 0) {
			chunkName = chunkName + "." + pgFile.getObjectId("_id").toString();
		}
		// creating the file object
		file = new File(deviceTempPath + "/" + fileNameExcludeId);
		
		// if the file does not exist, fall back to the first file starting with that name
		if (!file.exists()) {
			File dir = new File(deviceTempPath);
			String[] files = dir.list(new PrefixFileFilter(fileNameExcludeId));

			// When the folder itself is missing, list returns null, isNotEmpty is false, and the
			// nonexistent exact path is returned.
			if (ArrayUtils.isNotEmpty(files)) {
				file = new File(deviceTempPath + "/" + files[0]);
			}
		}
		return file;
	}

	/**
	 * Return Md5 from File name
	 */
	private static String getMd5FromFileName(String fileName, int occurance) {
		String md5 = "";
		// Examples: "abc.123" gives "abc", "part1.abc" gives "abc", "x.abc.123" gives "abc", and
		// "abc" gives "abc".
		if (occurance == 1 && !fileName.startsWith("part")) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance == 1 && fileName.startsWith("part")) {
			md5 = fileName.substring(fileName.lastIndexOf('.') + 1);
		}
		else if (occurance == 0) {
			md5 = fileName;
		}
		else if (occurance > 1) {
			md5 = fileName
					.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
		}
		return md5;
	}
	
	public static String getDateInddMMMyyyy(long dateVal) {
		String date = "";
		try {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe and
		// this is called from several jobs.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss");
	    Date dateD = new Date(dateVal);
	    date = dateFormat.format(dateD);
		} catch (NumberFormatException ne) {

		}
		return date;
	}

}
