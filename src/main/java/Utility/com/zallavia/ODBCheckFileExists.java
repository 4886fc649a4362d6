/*
 * Checks that every backed-up file of one device can still be downloaded from the cloud document
 * library, chunk by chunk, and counts the files that cannot. main reads a properties file, finds
 * the device, its owner and one shared token record in MongoDB, then pages through the device's
 * folders. For each folder it loads the file records, keeps only the newest record per path and
 * name, and resolves each chunk's md5 to a chunk-detail record. From that record it builds a REST
 * download URL and issues a GET; a non-200 reply hands over to a bounded retry loop that backs
 * off, refreshes the token or tries nearby numbered folders. The token element is built once in
 * main and passed through every download call, so a token refresh during one chunk carries over to
 * later chunks.
 */
package Utility.com.zallavia;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.util.JSON;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.PciAuthorizationTokenElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.bson.Document;

public class ODBCheckFileExists {

	private static final String PERSONAL_URL = "/personal/";
	private static final String BEARER = "Bearer ";
	public static final String HEADER_KEY_ACCEPT = "Accept";
	/**
	 * Accept value asking the REST endpoint for verbose OData JSON; it is sent on every download
	 * request, together with a wildcard Content-Type.
	 */
	public static final String HEADER_VALUE_APPLICATION_JSON = "application/json;odata=verbose";
	public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_KEY_GATEWAY_TYPE = "gatewayType";

	private static final int BUFFER_CHUNK_SIZE = 1024;

	public static void main(String[] args) throws ConfigurationException, JsonParseException, JsonMappingException, IOException {

		PropertiesConfiguration config = null;
		// args[0] must be the path of the properties file; a missing argument throws here, and a
		// missing property makes the toString calls below throw NullPointerException.
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String deviceUUID = config.getProperty("deviceUUID").toString();
		// Used as the modulus that picks a sharded chunk collection in getChunkFiles, so it must
		// be at least 1; zero would make that lookup throw ArithmeticException.
		int chunkCollCount = Integer.parseInt(config.getProperty("chunkCollCount").toString());
		boolean oldVersion = Boolean.parseBoolean(config.getProperty("oldVersion").toString());
		

		// An empty host aborts the run here, before any connection is attempted.
		if (StringUtils.isEmpty(mongoIP)) {
			throw new ArrayIndexOutOfBoundsException();
		}
		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/zallavia001");

		@SuppressWarnings("resource")
		MongoClient client = new MongoClient(uri);
		// The database name comes from the path part of the URI built above.
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		System.out.println("connectivity success  ");

		MongoCollection deviceColl = db.getCollection("DEVICE");
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));

		andQuery.put("$and", whereQuery);
		// first() yields null when no device matches, and the destCollection read below then
		// throws, so the device must exist.
		Document device = (Document) deviceColl.find(andQuery).first();

		MongoCollection userDBCollection = db.getCollection("USER");
		MongoCollection bkpColl = db.getCollection(device.getString("destCollection"));
		Document userDBObject = null;
		// In the old layout the device refers to its user through a DBRef and is matched on its
		// _id; otherwise the user is matched on the userName string stored on the device.
		if (oldVersion) {
			DBRef useRef = (DBRef) device.get("user");
			userDBObject = (Document) userDBCollection.find(new Document("_id", useRef.getId())).first();
		} else {
			userDBObject = (Document) userDBCollection.find(new Document("userName", device.getString("userName"))).first();
		}
		String userName = userDBObject.getString("userName");
		String userODBID = "";

		// The login id is preferred over the email id; whichever is chosen becomes the account id
		// that getLibraryDownloadUrl turns into a path segment.
		if (!StringUtils.isEmpty(userDBObject.getString("odbLoginId"))) {
			userODBID = userDBObject.getString("odbLoginId");
		} else {
			userODBID = userDBObject.getString("emailId");
		}

		ObjectMapper mapper = new ObjectMapper();

		MongoCollection tokenCollection = db.getCollection("PCI_AUTHORIZATION_TOKENS");
		// The token record is the first document of the collection with no filter, so every device
		// checked with this tool uses the same credentials.
		Document tokenDoc = (Document) tokenCollection.find().first();

		PciAuthorizationTokenElement pciAuthorizationTokenElement = new PciAuthorizationTokenElement();

		pciAuthorizationTokenElement.setAccessToken(tokenDoc.getString("accessToken"));
		pciAuthorizationTokenElement.setAccountId(userODBID);
		pciAuthorizationTokenElement.setAuthenticationToken(tokenDoc.getString("authenticationToken"));
		pciAuthorizationTokenElement.setClientId(tokenDoc.getString("clientId"));
		pciAuthorizationTokenElement.setSharePointUrl(tokenDoc.getString("sharePointUrl"));
		pciAuthorizationTokenElement.setClientSecret(tokenDoc.getString("clientSecret"));
		pciAuthorizationTokenElement.setCloudName(tokenDoc.getString("cloudName"));
		pciAuthorizationTokenElement.setEmailId(userODBID);
		pciAuthorizationTokenElement.setRefreshToken(tokenDoc.getString("refreshToken"));

		List<Document> allFoldersList = getFolderList(deviceUUID, bkpColl);

		int fileCount = 0;
		int failedFilesCount = 0;

		for (Document folder : allFoldersList) {

			// Builds the folder's full path so it can be compared with the devicePath of the files
			// inside it; for example devicePath "C:/docs" and fileName "a" give "C:/docs/a", and a
			// root folder with no devicePath gives just "a".
			String folderName = "";
			if (StringUtils.isEmpty(folder.getString("devicePath"))) {
				folderName = (folder.getString("fileName"));
			} else {
				folderName = folder.getString("devicePath") + "/" + (folder.getString("fileName"));
			}

			andQuery = new BasicDBObject();
			whereQuery = new ArrayList<BasicDBObject>();
			whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
			whereQuery.add(new BasicDBObject("folder", false));
			whereQuery.add(new BasicDBObject("present", true));
			whereQuery.add(new BasicDBObject("devicePath", folderName));
			andQuery.put("$and", whereQuery);
			FindIterable<Document> files = bkpColl.find(andQuery);

			List<BackUpImage> allFilesList = new ArrayList<BackUpImage>();
			for (Document document : files) {
				// Each driver document goes to JSON and back through Jackson into a BackUpImage.
				// Records with an empty path or name are dropped, which also keeps null keys out
				// of the grouping in getFilteredBackupImageList, where they would throw.
				String json = JSON.serialize(document);
				BackUpImage backUpImage = mapper.readValue(json, BackUpImage.class);
				if (StringUtils.isEmpty(backUpImage.getDevicePath()) || StringUtils.isEmpty(backUpImage.getFileName())) {
					continue;
				} else {
					allFilesList.add(backUpImage);
				}

			}

			List<BackUpImage> list = getFilteredBackupImageList(allFilesList);

			for (BackUpImage image : list) {
				// Images with no storage place or no chunks are passed over and are not counted in
				// fileCount.
				if (StringUtils.isNotEmpty(image.getStoragePlace()) && !CollectionUtils.isEmpty(image.getChunkFiles())) {

					try {
						System.out.println("............stared for files " + image.getDevicePath() + "....." + image.getFileName() + ".....count...." + fileCount + "........."
								+ System.currentTimeMillis());
						// The file is counted before any chunk is checked, so failed files are
						// included in the total as well.
						fileCount++;
						boolean chunkFailed = false;
						// A file fails at its first failing chunk: failedFilesCount goes up once
						// and the break skips the rest of its chunks. Null chunks and chunks
						// without an md5 are skipped and never make the file fail.
						for (ChunkFile chunk : image.getChunkFiles()) {
							if (chunk != null && StringUtils.isNotEmpty(chunk.getMd5())) {
								String chunkMD5 = chunk.getMd5();

								ChunkFile chunkFromChunkDetail = getChunkFiles(chunkMD5, db, chunkCollCount, userName);
								if (chunkFromChunkDetail != null) {
									// Extra logging that fires only for chunks whose md5 equals
									// this fixed value.
									if (chunkMD5.equalsIgnoreCase("e6e1ca2cb323c35ed29c37e9831359ba")) {
										System.out.println(".... md5..... " + chunk.toString());
									}
									// The name sent is the cloud chunk name from the chunk-detail
									// record, not the backed-up file's name; any code other than
									// 200 counts as a failure.
									int resposeCode = downloadFileFromOneDrive(pciAuthorizationTokenElement, chunkFromChunkDetail.getFileName(), chunkFromChunkDetail, deviceUUID,
											userDBObject, oldVersion, image.getFileName());
									if (resposeCode != 200) {
										chunkFailed = true;
										System.out.println("##################### ERROR.........." + resposeCode + "........"
												+ image.getDevicePath() + "....." + "AND FILE NAME..." + image.getFileName() + "..." + chunk.toString());

									} else if (resposeCode == 200) {
										chunkFailed = false;
									}
								} else {
									chunkFailed = true;
									System.out.println("##################### ERROR..........chunk detail not found........"
											+ image.getDevicePath() + "....." + "AND FILE NAME..." + image.getFileName() + "..." + chunk.toString());
								}
								if (chunkFailed) {
									failedFilesCount++;
									break;
								}
							}

						}

					} catch (Exception e) {
						failedFilesCount++;
						e.printStackTrace();
					}
				}
				// Because fileCount does not change for skipped images, this line can print
				// several times for the same count, including 0 before any file is checked.
				if (fileCount % 1000 == 0) {
					System.out.println("######### processed.. " + failedFilesCount + " / " + fileCount);
				}
			}

			// The totals add up across folders, so each folder prints the running totals for the
			// whole device.
			System.out.println("######### failed files / proccess " + failedFilesCount + " / " + fileCount);
		}
	}

	/**
	 * Looks the chunk up by md5 and owner, first in the unsharded collection and then in one
	 * shard. It returns a ChunkFile carrying the storage folder number, the cloud chunk name (as
	 * fileName) and the md5, or null if neither collection holds a match.
	 */
	private static ChunkFile getChunkFiles(String md5, MongoDatabase db, int chunkCollCount, String userName) {
		MongoCollection chunkColl = db.getCollection("CHUNK_DETAIL");
		ChunkFile chunkFile = null;
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("md5", md5));
		whereQuery.add(new BasicDBObject("userName", userName));
		andQuery.put("$and", whereQuery);
		Document chunk = null;
		// limit(1) keeps only one match, and the cursor is closed in finally even if reading
		// throws.
		MongoCursor<Document> cursor = chunkColl.find(andQuery).limit(1).iterator();
		try {
			if (cursor.hasNext()) {
				chunk = cursor.next();
			}
		} finally {
			cursor.close();
		}

		if (chunk == null) {
			// fall back to the sharded chunk collection chosen by the md5 hash
			int hashCode = Arrays.hashCode(md5.getBytes());
			// The remainder can be negative, so abs keeps the index in 0..chunkCollCount-1. For
			// example a hash of -7 with 4 collections gives -7 % 4 = -3, so CHUNK_DETAIL_3 is
			// used. The shard number depends on the default-charset bytes of the md5 string.
			int chunkDetailDest = Math.abs(hashCode % chunkCollCount);

			chunkColl = db.getCollection("CHUNK_DETAIL_" + chunkDetailDest);

			MongoCursor<Document> cursor1 = chunkColl.find(andQuery).limit(1).iterator();
			try {
				if (cursor1.hasNext()) {
					chunk = cursor1.next();
				}
			} finally {
				cursor1.close();
			}

		}
		if (chunk != null) {
			chunkFile = new ChunkFile();
			chunkFile.setCloudStoragePath(chunk.getString("cloudStoragePath"));
			chunkFile.setFileName(chunk.getString("cloudChunkName"));
			chunkFile.setMd5(chunk.getString("md5"));

		}
		return chunkFile;
	}

	/**
	 * Groups the images by devicePath and then by fileName, and keeps the one with the greatest
	 * lastServerModifiedTime in each group. For example, two records of "a.txt" modified at 100
	 * and 200 reduce to the one at 200. A null modification time makes the comparator throw. The
	 * output order follows the grouping maps, not the input order.
	 */
	private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {

		List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();

		Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream()
				.collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));

		for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {

			entry.getValue().entrySet().stream()
					.forEach(p -> filteredBackUpImages.add(p.getValue().stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed()).findFirst().get()));
		}

		return filteredBackUpImages;

	}

	/**
	 * Loads all present folder records of the device in pages of 500 until a page comes back
	 * empty.
	 */
	private static List<Document> getFolderList(String deviceUUID, MongoCollection bkpColl) {

		List<Document> allFoldersList = new ArrayList<>();

		int skip = 0;

		System.out.println("getting folders................");

		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID));
		whereQuery.add(new BasicDBObject("folder", true));
		whereQuery.add(new BasicDBObject("present", true));
		andQuery.put("$and", whereQuery);

		while (true) {
			FindIterable<Document> folders = bkpColl.find(andQuery).skip(skip * 500).limit(500);

			// first() runs its own one-document query; an empty page ends the loop. For example
			// 1200 folders are read as pages of 500, 500 and 200, and the page at skip 1500 is
			// empty.
			if (folders.first() == null)
				break;

			for (Document document : folders) {
				allFoldersList.add(document);
			}
			skip++;
		}

		System.out.println("Done folders   " + allFoldersList.size() + " for deviceUUID " + deviceUUID);

		return allFoldersList;

	}

	// md5 of the name, base64 encoded, last two characters dropped and '/' replaced by '_'
	private static String convertStringTOBase64(String name) {

		// An MD5 digest is 16 bytes, whose base64 form is 24 characters ending in "=="; removing
		// the last two leaves 22. Replacing '/' means the name has no path separator when placed
		// in the URL. A null name returns null.
		byte[] bytesEncoded, bytes;

		String base64EncodeString = null;

		if (name != null) {
			bytes = DigestUtils.md5(name);

			bytesEncoded = Base64.encodeBase64(bytes);

			base64EncodeString = new String(bytesEncoded);

			base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);

			base64EncodeString = base64EncodeString.replaceAll("/", "_");

		}

		return base64EncodeString;
	}

	/**
	 * Builds the download URL from the hashed chunk name and the chunk's storage folder under
	 * "PB", then issues one GET with a bearer token and 3-second timeouts. It returns 200 on
	 * success and otherwise hands the already hashed name to retryDownloadFileFromOneDrive. It
	 * returns 1 if the request throws or the token element is null after a refresh.
	 */
	private static int downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName, ChunkFile chunkFile, String deviceUUID, Document userDBObject,
			boolean oldVersion, String bkpFileName) {

		// The three prints keyed on this fixed name trace the name, its hash and the URL for that
		// one chunk only.
		if (fileName.equalsIgnoreCase("e6e1ca2cb323c35ed29c37e9831359ba.59ad1f49e4b0a48286d37f13")) {
			System.out.println("... file name before .... " + fileName);
		}
		String cloudFileName = convertStringTOBase64(fileName);
		if (fileName.equalsIgnoreCase("e6e1ca2cb323c35ed29c37e9831359ba.59ad1f49e4b0a48286d37f13")) {
			System.out.println("... file name after .... " + cloudFileName);
		}

		String pbFolderName = "PB";
		String userNameInPath = "";

		String downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), cloudFileName, authorizationTokenElement.getAccountId(), userNameInPath,
				chunkFile.getCloudStoragePath(), pbFolderName);

		if (fileName.equalsIgnoreCase("e6e1ca2cb323c35ed29c37e9831359ba.59ad1f49e4b0a48286d37f13")) {
			System.out.println("... file name downloadurl .... " + downloadurl);
		}
		HttpGet httpGet = new HttpGet(downloadurl);
		httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());

		httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
		httpGet.addHeader(HEADER_KEY_CONTENT_TYPE, "*/*");
		HttpResponse result = null;
		try {
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			int timeout = 3;
			System.out.println("url ........." + downloadurl + "............start time stamp ....." + System.currentTimeMillis());
			// The same 3-second limit applies to getting a pooled connection, connecting, and
			// waiting between packets.
			RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000).setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();
			httpGet.setConfig(config);
			result = httpclient.execute(httpGet);

			int responseCode = result.getStatusLine().getStatusCode();
			System.out.println(responseCode + ".................." + "response timestamp.................." + System.currentTimeMillis());

			if (responseCode == 200) {
				return 200;

			} else if (responseCode == 401) {

				// A 401 triggers a token refresh on the shared element before the retry, so the
				// retry and later chunks send the refreshed token.
				Office365.getAccessToken(authorizationTokenElement);

				if (authorizationTokenElement != null) {
					if (authorizationTokenElement.isServiceAcct()) {
						authorizationTokenElement.setServiceAcct(true);
					}
					return retryDownloadFileFromOneDrive(authorizationTokenElement, cloudFileName, chunkFile, deviceUUID, userDBObject, oldVersion);
				} else {
					return 1;
				}

			} else if (responseCode == 404) {

				return retryDownloadFileFromOneDrive(authorizationTokenElement, cloudFileName, chunkFile, deviceUUID, userDBObject, oldVersion);
			} else {
				System.out.println("..............Download statuse code" + responseCode + "...................");

			}
			return retryDownloadFileFromOneDrive(authorizationTokenElement, cloudFileName, chunkFile, deviceUUID, userDBObject, oldVersion);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}

	/**
	 * Repeats the GET until it gets 200 or has failed 8 times, and returns the last status code,
	 * or 0 if every attempt threw. The first attempt requests the same URL as the initial
	 * download. A 401 sleeps and refreshes the token, and other failures sleep with a doubling
	 * delay; a 404 does not sleep but points the next attempt at another folder number.
	 */
	public static int retryDownloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement, String fileName, ChunkFile chunkFile, String deviceUUID, Document userDBObject,
			boolean oldVersion) {

		int responseCode = 0;
		long sleepMultiplier = 1;
		// The first sleep is 5 seconds, and sleepForGivenTime doubles it each time, so three
		// failed non-404 attempts wait 5, 10 and 20 seconds.
		long sleepTime = 5000 * sleepMultiplier;
		boolean retry = false;
		String pbFolderName = "PB";
		String userNameInPath = "";
		String downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(), userNameInPath,
				chunkFile.getCloudStoragePath(), pbFolderName);
		String cloudPath = chunkFile.getCloudStoragePath();
		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;
		boolean oldStylePath = false;
		boolean customOldStylePath = false;
		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;
		boolean newPathCheckOnly = false;

		int retryCount = 0;
		do {
			retry = false;
			HttpGet httpGet = null;
			String modifiedPath = chunkFile.getCloudStoragePath();
			try {

				httpGet = new HttpGet(downloadurl);
				httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());

				httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
				httpGet.addHeader(HEADER_KEY_CONTENT_TYPE, "*/*");
				HttpClient httpclient = HttpClientUtil.getSSlConnection();
				int timeout = 3;
				RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000).setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();
				httpGet.setConfig(config);
				HttpResponse result = httpclient.execute(httpGet);

				responseCode = result.getStatusLine().getStatusCode();
				System.out.println("Retry Response status code: " + responseCode + " ...Download Path ...." + downloadurl);

				if (responseCode == 200) {
					return responseCode;

				} else if (responseCode == 401) {
					// Refresh Tokens
					retry = true;

					retryCount++;

					sleepTime = sleepForGivenTime(sleepTime);
					authorizationTokenElement = Office365.getAccessToken(authorizationTokenElement);

				} else if (responseCode != 200) {
					retry = true;
					retryCount++;
					if (responseCode != 404) {// for those 404's, we don't call
												// a sleep at all
						sleepTime = sleepForGivenTime(sleepTime);
					}
					if (responseCode == 404) {// Switching Retry Type w.r.to
												// Path.
						// if getRetryOdbFolderValue() is greater than 0 we will
						// try with the path value
						if (!increOldStylePath) {
							cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path + 1) + "";
							}
							downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(), "", cloudPath,
									pbFolderName);
							modifiedPath = cloudPath;
							increOldStylePath = true;
						} else if (!newPathCheckOnly && getRetryOdbFolderValue() > 0) {
							cloudPath = getRetryOdbFolderValue() + "";
							downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
									pbFolderName);
							newPathCheckOnly = true;
							modifiedPath = cloudPath;
						} else if (!newPathCheck && getRetryOdbFolderValue() > 0) {
							cloudPath = chunkFile.getCloudStoragePath();

							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path + getRetryOdbFolderValue()) + "";
							}
							downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
									pbFolderName);
							newPathCheck = true;
							modifiedPath = cloudPath;
						} else if (!decrementPath) {
							cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path - 1) + "";
							}
							downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
									pbFolderName);
							decrementPath = true;
							modifiedPath = cloudPath;
						} else if (!incrementPath) {
							cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path + 1) + "";
							}
							downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
									pbFolderName);
							modifiedPath = cloudPath;
							incrementPath = true;
						} else if (!oldStylePath) {
							downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(), "",
									chunkFile.getCloudStoragePath(), pbFolderName);
							oldStylePath = true;
						} else if (!customOldStylePath && getRetryOdbFolderValue() > 0) {

							cloudPath = chunkFile.getCloudStoragePath();

							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path + getRetryOdbFolderValue()) + "";
							}
							downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(), "", cloudPath,
									pbFolderName);
							customOldStylePath = true;
							modifiedPath = cloudPath;
						} else if (!decreOldStylePath) {
							cloudPath = chunkFile.getCloudStoragePath();
							if (StringUtils.isNotEmpty(cloudPath)) {
								int path = Integer.parseInt(cloudPath);
								cloudPath = (path - 1) + "";
							}
							downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(), "", cloudPath,
									pbFolderName);
							decreOldStylePath = true;
							modifiedPath = cloudPath;
						}
					}

				}
			} catch (Exception e) {
				// Exceptions, timeouts included, count as failed attempts and back off just like
				// non-404 errors.
				retry = true;
				retryCount++;
				sleepTime = sleepForGivenTime(sleepTime);
				e.printStackTrace();
			}

		} while (retry && retryCount < 8);
		return responseCode;
	}

	public static String getLibraryDownloadUrl(String office365baseUrl, String fileName, String accountId, String userName, String suffixFolderPath, String pbFolderName) {

		if (!userName.isEmpty()) {
			userName = "/" + userName;
		}
		if (StringUtils.isEmpty(pbFolderName)) {
			pbFolderName = "PB";
		}
		String personalUrl = PERSONAL_URL;
		if (accountId.contains("sites/")) {
			personalUrl = "/";
		}
		return office365baseUrl + personalUrl + getEmailId(accountId) + "/_api/web/GetFolderByServerRelativeUrl('" + personalUrl + getEmailId(accountId) + "/" + pbFolderName + userName
				+ "/" + suffixFolderPath + "')" + "/Files('" + fileName + "')/$value";

	}

	private static String getEmailId(String emailId) {
		String replacedEmailId = emailId.replace(".", "_");
		replacedEmailId = replacedEmailId.replace("@", "_");
		return replacedEmailId;
	}

	/**
	 * The folder offset used by the 404 retries; because it is a positive constant, every "> 0"
	 * test on it in the retry loop holds.
	 */
	private static int getRetryOdbFolderValue() {
		return 2000;
	}

	// sleeps for the given time and returns the doubled time for the next attempt
	private static long sleepForGivenTime(long sleepTime) {
		try {
			Thread.sleep(sleepTime);
			int sleepMultiplier = 2;
			sleepTime = sleepTime * sleepMultiplier;
		} catch (InterruptedException e1) {
		}
		return sleepTime;
	}

	/**
	 * Returns the REST URL of a folder rather than a file: the personal site from getPersonalSite
	 * followed by the folder path "PB[/user]/folder/" and no Files segment.
	 */
	public static String getZallaviaLibraryUrl(String office365baseUrl, String accountId, String userName, String suffixFolderPath, String pbFolderName) {

		if (!userName.isEmpty()) {
			userName = "/" + userName;
		}
		if (StringUtils.isEmpty(pbFolderName)) {
			pbFolderName = "PB";
		}
		String personalSite = getPersonalSite(office365baseUrl, accountId);
		String personalUrl = PERSONAL_URL;
		if (accountId.contains("sites/")) {
			personalUrl = "/";
		}
		return personalSite + "/_api/web/GetFolderByServerRelativeUrl('" + personalUrl + getEmailId(accountId) + "/" + pbFolderName + userName + "/" + suffixFolderPath + "/')";

	}

	/**
	 * Returns the site root of the account: the base URL and the sanitized account, joined by "/"
	 * when the account contains "sites/" and by "/personal/" otherwise.
	 */
	public static String getPersonalSite(String office365baseUrl, String accountId) {

		if (accountId.contains("sites/")) {
			return office365baseUrl + "/" + getEmailId(accountId);
		} else {
			return office365baseUrl + PERSONAL_URL + getEmailId(accountId);
		}
	}

	/**
	 * Returns userCloudStoragePath when it is non-empty, else "1"; the result is the same for
	 * either value of isSync and does not depend on cloudName or userName.
	 */
	private static String checkOneDriveStoragePath(String cloudName, String userName, boolean isSync, String userCloudStoragePath) {

		String cloudStoragePath = "1";
		if (isSync) {
			if (!StringUtils.isEmpty(userCloudStoragePath)) {
				cloudStoragePath = userCloudStoragePath;
			}
		} else {
			if (!StringUtils.isEmpty(userCloudStoragePath)) {
				cloudStoragePath = userCloudStoragePath;
			}
		}

		if (StringUtils.isEmpty(cloudStoragePath)) {
			cloudStoragePath = "1";
		}
		return cloudStoragePath;
	}

}
