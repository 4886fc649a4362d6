/*
 * Restores backup records from a dump database into a main MongoDB database, page by page, for
 * entries whose chunk files are still on local disk. main reads connection and paging settings
 * from a properties file, then walks DUMP_BACKUP_PG and resolves each entry's device to a
 * destination collection through the DEVICE collection, caching the answer in deviceMap.
 * getFileFromChunkPath locates each chunk under the device's upload directory, and only when every
 * chunk is found are records copied into the destination, local and BACKUP_PG collections and the
 * device's storageUtilized total raised. With updateDB false no records are written; the run only
 * logs what it finds.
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

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.io.filefilter.PrefixFileFilter;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.Document;

public class SonyDataRestore {

	public static void main(String[] args) throws ConfigurationException {

		/************** IP ADDRESS MUST BE CONFIGURED IN the properties file and pass the properties file path as the first program argument *********************/

		PropertiesConfiguration config = null;
		// args[0] is the properties file path; it must define mongoIP, mongoPort, mainMongoIP,
		// mainMongoPort, skip, limit and updateDB, because a missing key gives null and the
		// toString calls below then throw.
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String mainMongoIP = config.getProperty("mainMongoIP").toString();
		String mainMongoPort = config.getProperty("mainMongoPort").toString();

		// skip is a page index, not a document count: page n starts at n * limit, so skip 2 with
		// limit 100 begins at document 200.
		int skip = Integer.parseInt(config.getProperty("skip").toString());
		int limit = Integer.parseInt(config.getProperty("limit").toString());

		boolean updateDB = Boolean
				.parseBoolean(config.getProperty("updateDB").toString());

		if (StringUtils.isEmpty(mongoIP)) {
			System.out
					.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		// The database name is the path part of the URI, and uri.getDatabase() returns it for
		// getDatabase.
		MongoClientURI uri = new MongoClientURI(
				"mongodb://USERNAME:PASSWORD@"+mainMongoIP+":"+mainMongoPort+"/zallavia001");
		MongoClient client = new MongoClient(uri);

		MongoDatabase mainPB001DB = client.getDatabase(uri.getDatabase());

		MongoClientURI urilocal = new MongoClientURI(
				"mongodb://USERNAME:PASSWORD@"+mongoIP+":"+mongoPort+"/blukrypt");
		MongoClient clientLocal = new MongoClient(urilocal);

		MongoDatabase localBlukryptDb = clientLocal.getDatabase(urilocal
				.getDatabase());

		// Same host and database as urilocal, but a separate client; it serves the DUMP_
		// collections.
		MongoClientURI uriDump = new MongoClientURI(
				"mongodb://USERNAME:PASSWORD@"+mongoIP+":"+mongoPort+"/blukrypt");
		MongoClient clientDump = new MongoClient(uriDump);

		MongoDatabase dbDump = clientDump.getDatabase(uriDump.getDatabase());

		MongoCollection dumpPGCollection = dbDump
				.getCollection("DUMP_BACKUP_PG");

		MongoCollection deviceCollection = mainPB001DB
				.getCollection("DEVICE");
		MongoCollection deviceBkpOverviewCollection = mainPB001DB
				.getCollection("DEVICE_BACKUP_OVERVIEW");

		MongoCollection localDB = localBlukryptDb
				.getCollection("PRIVACY_GATEWAY_BACKUP_SONY_LOCAL");

		MongoCollection backupPGCollection = mainPB001DB
				.getCollection("BACKUP_PG");

		// Caches deviceUUID to destCollection so the DEVICE lookup is not repeated for each entry
		// of a known device.
		Map<String, String> deviceMap = new HashMap<String, String>();
		int count = 0;
		// Running total of kilobytes added to storageUtilized across the whole run, used only in
		// log output.
		long overAllUpdatedSize = 0;

		// No sort is given, so pages follow the server's natural order; the loop ends only when a
		// page comes back empty.
		while (true) {

			FindIterable<Document> pgFiles = null;
			if (skip == 0) {
				pgFiles = dumpPGCollection.find().limit(limit);
			} else {
				pgFiles = dumpPGCollection.find().skip(skip * limit)
						.limit(limit);
			}
			// first() runs its own query; an empty page means every document has been visited.
			if (pgFiles.first() == null) {
				break;
			}
			// Incremented after the page is fetched, so the log shows the index of the next page.
			skip++;
			System.out.println("Skip value :" + skip + " limit value :" + limit
					+ " count :" + count);

			for (Document pgFile : pgFiles) {

				// Any failure on one entry is printed and the loop moves on to the next entry.
				try {
					count++;
					System.out.println("started for "
							+ pgFile.getObjectId("_id") + " count :" + count);
					String deviceUUID = pgFile.getString("deviceUUID");
					if (deviceMap.get(deviceUUID) == null) {
						Document device = (Document) deviceCollection.find(
								new BasicDBObject("deviceUUID", deviceUUID))
								.first();
						if (device != null) {
							deviceMap.put(deviceUUID,
									device.getString("destCollection"));
						} else {
							System.out
									.println(".....device is not present in db ... "
											+ deviceUUID);
							deviceMap.put(deviceUUID, null);
						}
					}
					// Entries whose device has no destCollection are only logged.
					if (deviceMap.get(deviceUUID) != null) {
						String destCollection = deviceMap.get(deviceUUID);
						MongoCollection bkpCollection = mainPB001DB
								.getCollection(destCollection);

						// Whether the entry already exists in the destination collection picks the
						// insert path or the update path below.
						Document bkpFile = (Document) bkpCollection.find(
								new BasicDBObject("_id", pgFile
										.getObjectId("_id"))).first();

						String deviceTempPath = "/zallavia/sony/upload/"
								+ deviceUUID + "/"
								+ pgFile.getString("batchId") + "/chunk";
						List<String> chunks = (List<String>) pgFile
								.get("chunkFiles");
						// Ends true only if every chunk is found; the first missing chunk breaks
						// out with false, and an empty chunkFiles list also leaves it false.
						boolean chunksExists = false;
						for (String chunkName : chunks) {
							chunksExists = false;
							File chunkFile = getFileFromChunkPath(pgFile,
									deviceTempPath, chunkName);
							if (!chunkFile.exists()) {
								System.out.println("Chunk For "
										+ pgFile.getObjectId("_id")
										+ " file not exists in "
										+ chunkFile.getPath());
								chunksExists = false;
								break;
							} else {
								chunksExists = true;
							}
						}

						// Insert path: the entry is missing from the destination but its chunks
						// are on disk, so the full record is taken from DUMP_ plus the destination
						// name in the dump database.
						if (bkpFile == null && chunksExists) {
							System.out.println(pgFile.getString("userName")
									+ "......bkpFile is NULL for :"
									+ pgFile.getObjectId("_id")
									+ " and all chunks present in /zallavia so insert db entries..");
							MongoCollection dumpBkpCollection = dbDump
									.getCollection("DUMP_" + destCollection);
							Document dumpBkpFile = (Document) dumpBkpCollection
									.find(new BasicDBObject("_id", pgFile
											.getObjectId("_id"))).first();
							if (dumpBkpFile != null) {
								if (updateDB) {
									System.out.println("Inside save in db");
									boolean bkpAlreadyInserted = false;
									try {
										try {
											// Any insert failure is treated as the record already
											// being present, which stops storageUtilized from
											// being raised twice for the same file.
											bkpCollection.insertOne(dumpBkpFile);
										} catch (Exception e) {
											bkpAlreadyInserted = true;
										}

										try {
											// Failures on these two inserts are ignored, so a
											// rerun over entries that were already copied does not
											// stop here.
											localDB.insertOne(pgFile);
										} catch (Exception e) {
										}

										try {
											backupPGCollection.insertOne(pgFile);
										} catch (Exception e) {
										}

										if (!bkpAlreadyInserted) {
											Document deviceBkpOverview = (Document) deviceBkpOverviewCollection.find(
													new BasicDBObject(
															"deviceUUID",
															pgFile.getString("deviceUUID")))
													.first();
											if (deviceBkpOverview != null) {

												BasicDBObject searchQuery = new BasicDBObject();
												searchQuery.append(
														"deviceUUID",
														pgFile.get("deviceUUID"));

												BasicDBObject bkpUpdateFields = new BasicDBObject();

												long size = deviceBkpOverview
														.getLong("storageUtilized");
												// The size is divided by 1024 and rounded up, so
												// 1500 gives 1.46 and then 2, and 1024 gives exactly
												// 1.
												long filesizeInKB = (long) Math
														.ceil(dumpBkpFile
																.getLong("size") / 1024.0);
												long updateSize = size
														+ filesizeInKB;
												overAllUpdatedSize += filesizeInKB;
												bkpUpdateFields.append(
														"storageUtilized",
														updateSize);

												BasicDBObject updatebkpQuery = new BasicDBObject();
												updatebkpQuery.append("$set",
														bkpUpdateFields);

												// The new total comes from the value read above; the
												// read and the $set are separate calls.
												deviceBkpOverviewCollection
														.updateOne(searchQuery,
																updatebkpQuery);
												System.out
														.println("completed updating overview in db... "
																+ overAllUpdatedSize
																+ "...count... "
																+ count);
											}
										}
									} catch (Exception e) {
										System.out.println("Exception while saving");
										e.printStackTrace();
									}

								}
							} else {
								System.out.println(destCollection
										+ ".....Info not present in DUMP DB"
										+ pgFile.getObjectId("_id"));
							}
						} else if (chunksExists) {
							System.out
									.println("bkpFile is NOT NULL for :"
											+ pgFile.getObjectId("_id")
											+ " and all chunks present in /zallavia so update db entries..");
							if (updateDB
									&& bkpFile.get("storagePlace") != null
									&& !bkpFile.get("storagePlace").equals(
											"CLOUD")) {
								System.out.println("Inside update in db");
								// These inserts are not wrapped, so a failure goes to the outer
								// catch and skips the second insert.
								localDB.insertOne(pgFile);
								backupPGCollection.insertOne(pgFile);
							} else {
								System.out
										.println("....file already moved to cloud ......... "
												+ pgFile.getObjectId("_id")
												+ "...." + destCollection);
							}
						} else {
							System.out.println("All chunks are not present");
						}
					} else {
						System.out
								.println(deviceUUID
										+ ".... device is empty for pgFile id :"
										+ pgFile.getObjectId("_id") + "...."
										+ pgFile.getString("userName"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static File getFileFromChunkPath(Document pgFile,
			String deviceTempPath, String chunkName) {

		// The dot count decides the trimming: with more than one dot the last suffix is dropped,
		// so part1.abc.5f3 is looked up as part1.abc.
		int occurance = StringUtils.countMatches(chunkName, ".");
		getMd5FromFileName(chunkName, occurance);
		String fileNameExcludeId = chunkName;
		if (occurance > 1) {
			fileNameExcludeId = chunkName.substring(0, chunkName.lastIndexOf('.'));
		} else if (occurance == 0) {
			chunkName = chunkName + "."
					+ pgFile.getObjectId("_id").toString();
		}

		// The exact name is tried first; if it is absent, any file starting with that name is used
		// instead.
		File file = new File(deviceTempPath + "/" + fileNameExcludeId);

		if (!file.exists()) {
			File dir = new File(deviceTempPath);
			// dir.list returns null when the directory is missing, and isNotEmpty treats null as
			// empty, so the exact-name File is kept.
			String[] files = dir.list(new PrefixFileFilter(fileNameExcludeId));

			if (ArrayUtils.isNotEmpty(files)) {
				file = new File(deviceTempPath + "/" + files[0]);
			}
		}
		// The returned file may not exist; the caller checks exists() itself.
		return file;
	}

	/**
	 * Takes the md5 part of a chunk name by dot count: abc.id gives abc, part1.abc gives abc,
	 * x.abc.id gives abc, and a name with no dots is returned whole.
	 */
	private static String getMd5FromFileName(String fileName, int occurance) {
		String md5 = "";
		// first check old pattern
		// if exact 1 . occurs and not starting with part then pattern like
		// md5.id
		if (occurance == 1 && !fileName.startsWith("part")) {
			md5 = fileName.substring(0, fileName.lastIndexOf('.'));
		} else if (occurance == 1 && fileName.startsWith("part")) {
			md5 = fileName.substring((fileName.lastIndexOf('.') + 1));
		} else if (occurance == 0) {
			md5 = fileName;
		} else if (occurance > 1) {
			md5 = fileName.substring((fileName.indexOf('.') + 1),
					fileName.lastIndexOf('.'));
		}
		return md5;
	}

	public static String getDateInddMMMyyyy(long dateVal) {

		String date = "";
		try {

			// Formats epoch milliseconds with the default time zone and locale, as day, short
			// month name, year and then a 24-hour time.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd-MMM-yyyy HH:mm:ss");
			Date dateD = new Date(dateVal);
			date = dateFormat.format(dateD);
		} catch (NumberFormatException e) {
		}
		return date;
	}

}
