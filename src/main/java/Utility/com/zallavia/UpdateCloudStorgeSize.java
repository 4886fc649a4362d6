/*
 * Reads how much cloud storage each device's backup folder uses and writes that size, in
 * kilobytes, into DEVICE_BACKUP_OVERVIEW records. main loads a properties file and goes on only if
 * the first CLOUD document links a customizable detail named "ODB Enabled". It then builds one
 * token element from the first PCI_AUTHORIZATION_TOKENS document and reuses it for every lookup,
 * changing only the account and email fields per user. With a deviceUUID configured it updates
 * that device and exits; otherwise it walks every non-deleted user. getSizeOfFolder builds the
 * folder URL through getZallaviaLibrarySizeUrl, getPersonalSite and getEmailId, and retries once
 * after a 401 with the element returned by Office365.getAccessToken.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.zallavia.pcbd.domain.PciAuthorizationTokenElement;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.json.JSONObject;

public class UpdateCloudStorgeSize {
	/**
	 * Path segment between the base URL and the mangled account id for personal sites; it is
	 * replaced by "/" when the account id contains "sites/".
	 */
	private static final String PERSONAL_URL = "/personal/";
	private static final String BEARER = "Bearer ";
	public static final String HEADER_KEY_ACCEPT = "Accept";
	/**
	 * Asks for the verbose OData JSON form, whose payload sits under a top-level "d" object that
	 * getSizeOfFolder unwraps.
	 */
	public static final String HEADER_VALUE_APPLICATION_JSON = "application/json;odata=verbose";
	public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";

	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;

		// args[0] is the path of the properties file. Each getProperty(...).toString() below
		// throws NullPointerException if its key is absent, so all four keys must exist even when
		// deviceUUID is left empty.
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String deviceUUID = config.getProperty("deviceUUID").toString();

		// parseBoolean treats any value other than a case-insensitive "true" as false, so a
		// misspelled value selects the single-account path.
		boolean isMultiplexAccount = Boolean.parseBoolean(config.getProperty("isMultiplexAccount").toString());// only add true or false

		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

		System.out.println("mongo IP:" + mongoIP);

		// Two clients are opened on the same host: this URI's database holds users, devices,
		// backup overviews and tokens, while the second URI's database holds the CLOUD
		// configuration.
		MongoClientURI uri = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/zallavia001");

		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());

		MongoClientURI uriPar = new MongoClientURI("mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/zallavia");

		MongoClient clientPar = new MongoClient(uriPar);
		MongoDatabase dbPar = clientPar.getDatabase(uriPar.getDatabase());

		MongoCollection cloudCollection = dbPar.getCollection("CLOUD");
		MongoCollection cloudCustomiCollection = dbPar.getCollection("CLOUD_CUSTOMIZABLE_DETAILS");
		// Only the first CLOUD document is consulted; its cloudCustomisableDetails list of DBRefs
		// is resolved one reference at a time against CLOUD_CUSTOMIZABLE_DETAILS by _id.
		Document cloud = (Document) cloudCollection.find().first();
		List<DBRef> customaizable = (List<DBRef>) cloud.get("cloudCustomisableDetails");

		boolean isOdbEnabled = false;
		Document cu = null;
		// The loop stops at the first detail named exactly "ODB Enabled"; references with no
		// matching document are passed over.
		for (DBRef cust : customaizable) {
			cu = (Document) cloudCustomiCollection.find(new BasicDBObject("_id", cust.getId())).first();
			if (cu != null && StringUtils.isNotEmpty(cu.getString("name"))
					&& cu.getString("name").equals("ODB Enabled")) {
				isOdbEnabled = true;
				break;
			}
		}

		if (!isOdbEnabled) {
			System.out.println("ODB Enabled is false.... so return");
			return;
		}

		MongoCollection tokenCollection = db.getCollection("PCI_AUTHORIZATION_TOKENS");
		// The single token document supplies credentials for every user, and the per-user account
		// and email fields are later set on this same object, so each getSizeOfFolder call sees
		// whichever user was set last.
		Document tokenDoc = (Document) tokenCollection.find().first();

		PciAuthorizationTokenElement pciAuthorizationTokenElement = new PciAuthorizationTokenElement();
		pciAuthorizationTokenElement.setAccessToken(tokenDoc.getString("accessToken"));
		pciAuthorizationTokenElement.setAuthenticationToken(tokenDoc.getString("authenticationToken"));
		pciAuthorizationTokenElement.setClientId(tokenDoc.getString("clientId"));
		pciAuthorizationTokenElement.setSharePointUrl(tokenDoc.getString("sharePointUrl"));
		pciAuthorizationTokenElement.setClientSecret(tokenDoc.getString("clientSecret"));
		pciAuthorizationTokenElement.setCloudName(tokenDoc.getString("cloudName"));
		pciAuthorizationTokenElement.setRefreshToken(tokenDoc.getString("refreshToken"));
		pciAuthorizationTokenElement.setSharePointUrl(tokenDoc.getString("sharePointUrl"));

		MongoCollection userDBCollection = db.getCollection("USER");
		MongoCollection deviceDBCollection = db.getCollection("DEVICE");
		MongoCollection deviceBkpDBCollection = db.getCollection("DEVICE_BACKUP_OVERVIEW");

		// Single-device mode: both branches below end with System.exit(0), so the all-users loop
		// never runs when a deviceUUID is configured.
		if (StringUtils.isNotEmpty(deviceUUID)) {

			Document device = (Document) deviceDBCollection.find(new Document("deviceUUID", deviceUUID)).first();
			if (device != null) {
				String userODBID = "";

				Document user = null;
				// A device carries either a userName or only a DBRef to USER; the reference is
				// followed when userName is empty.
				if (StringUtils.isEmpty(device.getString("userName"))) {
					DBRef userDBRef = (DBRef) device.get("user");
					user = (Document) userDBCollection.find(new Document("_id", userDBRef.getId())).first();
				} else {
					user = (Document) userDBCollection.find(new Document("userName", device.getString("userName")))
							.first();
				}

				// The account id placed in the URL is odbLoginId when set, otherwise emailId.
				if (!StringUtils.isEmpty(user.getString("odbLoginId"))) {
					userODBID = user.getString("odbLoginId");
				} else {
					userODBID = user.getString("emailId");
				}
				pciAuthorizationTokenElement.setAccountId(userODBID);
				pciAuthorizationTokenElement.setEmailId(userODBID);

				long storageSize = 0;
				// Multiplex accounts keep one subfolder per device, named from a hash of the
				// deviceUUID; otherwise the account's whole PB folder is measured with an empty
				// suffix.
				if (isMultiplexAccount) {
					String uniqueId = getUniqueODUserFolder(device.getString("deviceUUID"));
					storageSize = getSizeOfFolder(pciAuthorizationTokenElement, uniqueId, false);
					System.out.println(storageSize);
				} else {
					storageSize = getSizeOfFolder(pciAuthorizationTokenElement, "", false);
				}

				// A size of 0 covers both an empty folder and a failed request, so nothing is
				// written in either case.
				if (storageSize != 0) {

					BasicDBObject bkpSearchQuery = new BasicDBObject();

					// Prefers the overview linked from the device and falls back to matching the
					// overview by deviceUUID.
					if (device.get("deviceBackupOverView") != null) {
						DBRef bkpOverDBRef = (DBRef) device.get("deviceBackupOverView");
						bkpSearchQuery.append("_id", bkpOverDBRef.getId());
					} else {
						bkpSearchQuery.append("deviceUUID", device.getString("deviceUUID"));
					}

					// Integer division to kilobytes: 5,000,000 bytes becomes 4882 KB, and anything
					// under 1024 bytes stores 0.
					long sizeInKB = storageSize / 1024;

					BasicDBObject sizeUpdateFields = new BasicDBObject();
					sizeUpdateFields.append("storageUtilizedInCloud", sizeInKB);

					BasicDBObject updateDeviceQuery = new BasicDBObject();
					updateDeviceQuery.append("$set", sizeUpdateFields);

					// updateOne changes at most the first matching overview and inserts nothing
					// when none matches.
					deviceBkpDBCollection.updateOne(bkpSearchQuery, updateDeviceQuery);
				}

			} else {
				System.out.println("No device found with deviceUUID so return");
				System.exit(0);
			}
			System.exit(0);
		}

		// All-users mode: each user's work runs in its own try block, so a failure is printed and
		// the loop moves on to the next user.
		FindIterable<Document> userList = userDBCollection.find(new Document("deleted", false));
		for (Document user : userList) {
			try {
				// A device belongs to a user either by DBRef or by userName, so both are matched
				// with $or; deviceCount uses this wider match, while the duplicate check further
				// down counts by userName alone.
				BasicDBObject andQuery = new BasicDBObject();
				List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
				DBRef userDBRef = new DBRef("USER", user.getObjectId("_id"));
				whereQuery.add(new BasicDBObject("user", userDBRef));
				whereQuery.add(new BasicDBObject("userName", user.getString("userName")));
				andQuery.put("$or", whereQuery);

				FindIterable<Document> deviceList;

				long deviceCount = deviceDBCollection.count(andQuery);

				String userODBID = "";
				if (!StringUtils.isEmpty(user.getString("odbLoginId"))) {
					userODBID = user.getString("odbLoginId");
				} else {
					userODBID = user.getString("emailId");
				}

				if (StringUtils.isNotEmpty(userODBID)) {

					if (isMultiplexAccount) {
						pciAuthorizationTokenElement.setAccountId(userODBID);
						pciAuthorizationTokenElement.setEmailId(userODBID);
						// In multiplex mode only devices matched by userName are measured, each in
						// its own hashed subfolder, and each overview is found by deviceUUID.
						deviceList = deviceDBCollection.find(new Document("userName", user.getString("userName")));
						for (Document device : deviceList) {
							String uniqueId = getUniqueODUserFolder(device.getString("deviceUUID"));
							long storageSize = getSizeOfFolder(pciAuthorizationTokenElement, uniqueId, false);

							if (storageSize != 0) {
								BasicDBObject bkpSearchQuery = new BasicDBObject();
								bkpSearchQuery.append("deviceUUID", device.getString("deviceUUID"));

								long sizeInKB = storageSize / 1024;

								BasicDBObject sizeUpdateFields = new BasicDBObject();
								sizeUpdateFields.append("storageUtilizedInCloud", sizeInKB);

								BasicDBObject updateDeviceQuery = new BasicDBObject();
								updateDeviceQuery.append("$set", sizeUpdateFields);
								deviceBkpDBCollection.updateOne(bkpSearchQuery, updateDeviceQuery);
								System.out.println("For the user " + user.getString("userName") + " storage size " + storageSize + " is updated.");
							}
						}
					} else {

						// Without multiplexing the account's whole PB folder is measured, so the
						// size is given to a device only when the account id maps to exactly one
						// user and that user has at most one device by userName.
						andQuery = new BasicDBObject();
						whereQuery = new ArrayList<BasicDBObject>();
						whereQuery.add(new BasicDBObject("emailId", userODBID));
						whereQuery.add(new BasicDBObject("odbLoginId", userODBID));
						andQuery.put("$or", whereQuery);
						long count = userDBCollection.count(andQuery);
						if (count > 1) {
							System.out.println(userODBID + " Is mapped to " + count + " users so skip");
							continue;
						}

						pciAuthorizationTokenElement.setAccountId(userODBID);
						pciAuthorizationTokenElement.setEmailId(userODBID);

						count = deviceDBCollection.count(new Document("userName", user.getString("userName")));
						if (count > 1) {
							System.out.println(user.getString("userName") + " user have more than one device so skip..");
							continue;
						}
						// Example: a user linked to one device only by DBRef gets a userName count
						// of 0 and a deviceCount of 1, so it passes both checks and is measured.
						if (deviceCount == 0) {
							System.out.println(user.getString("userName") + " user have no device so skip..");
							continue;
						}

						// fetch size
						long storageSize = getSizeOfFolder(pciAuthorizationTokenElement, "", false);

						if (storageSize == 0) {
							System.out.println(" No size to update so skip ....");
							continue;
						}

						// Zero was already skipped above; a negative value parsed from the
						// response is not written.
						if (storageSize > 0) {
							long sizeInKB = storageSize / 1024;

							Document device = null;
							andQuery = new BasicDBObject();
							whereQuery = new ArrayList<BasicDBObject>();
							whereQuery.add(new BasicDBObject("user", userDBRef));
							whereQuery.add(new BasicDBObject("userName", user.getString("userName")));
							andQuery.put("$or", whereQuery);
							// The device found again with the same $or match decides the overview
							// key: its userName when set, otherwise its linked
							// deviceBackupOverView; with neither, nothing is written but the
							// message below still prints.
							device = (Document) deviceDBCollection.find(andQuery).first();

							if (!StringUtils.isEmpty(device.getString("userName"))) {
								BasicDBObject bkpSearchQuery = new BasicDBObject();
								bkpSearchQuery.append("userName", device.getString("userName"));

								BasicDBObject sizeUpdateFields = new BasicDBObject();
								sizeUpdateFields.append("storageUtilizedInCloud", sizeInKB);

								BasicDBObject updateDeviceQuery = new BasicDBObject();
								updateDeviceQuery.append("$set", sizeUpdateFields);

								deviceBkpDBCollection.updateOne(bkpSearchQuery, updateDeviceQuery);

							} else if (device.get("deviceBackupOverView") != null) {

								DBRef bkpOverDBRef = (DBRef) device.get("deviceBackupOverView");
								BasicDBObject bkpSearchQuery = new BasicDBObject();
								bkpSearchQuery.append("_id", bkpOverDBRef.getId());

								BasicDBObject sizeUpdateFields = new BasicDBObject();
								sizeUpdateFields.append("storageUtilizedInCloud", sizeInKB);

								BasicDBObject updateDeviceQuery = new BasicDBObject();
								updateDeviceQuery.append("$set", sizeUpdateFields);

								deviceBkpDBCollection.updateOne(bkpSearchQuery, updateDeviceQuery);

							}

						}
						System.out.println("For the user " + user.getString("userName") + " storage size " + storageSize + " is updated.");
					}

				}
			} catch (Exception e) {

				System.out.println("...................." + user.getString("userName"));
				e.printStackTrace();

			}

		}
		System.out.println("Its completed... Well done, keep it up..");
	}

	/**
	 * Returns the folder's StorageMetrics.TotalFileStreamSize in bytes, or 0 on any non-200 status
	 * or exception. tokenRefreshed allows one retry: the first 401 fetches a new token element and
	 * recurses with true, and a second 401 falls through to the non-200 branch.
	 */
	public static long getSizeOfFolder(PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, boolean tokenRefreshed) {
		// The user-name segment is left empty here, so the URL ends with PB/<suffix>/.
		String userNameToGetUrl = "";

		String zallaViaFolderPath = getZallaviaLibrarySizeUrl(pciTokenElement.getSharePointUrl(),
				pciTokenElement.getAccountId(), userNameToGetUrl, cloudStoragePath, "");
		long count = 0;

		HttpGet httpGet = new HttpGet(zallaViaFolderPath);
		httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
		httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);

		HttpResponse result = null;

		String itemCount = null;
		try {

			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			result = httpclient.execute(httpGet);
			int statusCode = result.getStatusLine().getStatusCode();

			if (statusCode == 401 && !tokenRefreshed) {
				pciTokenElement = Office365.getAccessToken(pciTokenElement);
				return getSizeOfFolder(pciTokenElement, cloudStoragePath, true);
			}
			if (statusCode != 200) {
				System.out.println("Response code " + statusCode);
				return count;
			} else {

				// The body nests d, then StorageMetrics, then TotalFileStreamSize. optString
				// returns "" for a missing key, so a missing level makes the next JSONObject
				// constructor or parseLong throw, and the catch returns 0.
				String json = EntityUtils.toString(result.getEntity());
				JSONObject jsonObject = new JSONObject(json);
				itemCount = jsonObject.optString("d");
				if (itemCount != null) {
					jsonObject = new JSONObject(itemCount);
					String storageMetrics = jsonObject.optString("StorageMetrics");

					jsonObject = new JSONObject(storageMetrics);
					itemCount = jsonObject.optString("TotalFileStreamSize");

					count = Long.parseLong(itemCount);
				}
			}

		} catch (Exception e) {
			System.out.println(Thread.currentThread().getName() + " " + e);
			System.out.println(Thread.currentThread().getName() + " Exception While Getting Count of Files In Folder :" + e.getMessage());
			return count;// bytes
		} finally {
			// Runs on every path, including the early returns and the retry, so the connection is
			// released each time.
			httpGet.releaseConnection();
		}
		return count;// bytes
	}

	/**
	 * Builds <site>/_api/web/getFolderByServerRelativeUrl('<personalUrl><mangled
	 * id>/PB<userName>/<suffix>/') with StorageMetrics selected and expanded; pbFolderName is
	 * overwritten with "" on entry, so the folder name is always PB. Example: base B, id u.v@w,
	 * empty userName and suffix x give
	 * B/personal/u_v_w/_api/web/getFolderByServerRelativeUrl('/personal/u_v_w/PB/x/').
	 */
	public static String getZallaviaLibrarySizeUrl(String office365baseUrl, String accountId, String userName,
			String suffixFolderPath, String pbFolderName) {

		pbFolderName = "";
		// A non-empty userName becomes an extra path segment after PB.
		if (!userName.isEmpty()) {
			userName = "/" + userName;
		}

		if (StringUtils.isEmpty(pbFolderName)) {
			pbFolderName = "PB";// by default
		}

		String personalSite = getPersonalSite(office365baseUrl, accountId);
		String personalUrl = PERSONAL_URL;
		// Account ids containing "sites/" address a site path directly, so the relative URL starts
		// with "/" instead of /personal/.
		if (accountId.contains("sites/")) {
			personalUrl = "/";
		}
		return personalSite + "/_api/web/getFolderByServerRelativeUrl('" + personalUrl + getEmailId(accountId) + "/"
				+ pbFolderName + userName + "/" + suffixFolderPath + "/')?$select=StorageMetrics&$expand=StorageMetrics";
	}

	// Folder name: first 8 bytes of the device UUID's MD5 string, as a base-36 long
	private static String getUniqueODUserFolder(String deviceUUID) {
		// An empty or null UUID yields "", so no hashing is attempted.
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {

			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			// getLong reads the bytes big-endian as a signed value, and Long.toString keeps the
			// sign, so a negative value gives a folder name that starts with '-'.
			Long hashValue = ByteBuffer.wrap(md5Val.getBytes()).getLong();
			convertedString = Long.toString(hashValue, 36);

		}

		return convertedString;
	}

	/**
	 * Personal accounts sit under base/personal/<mangled id>; ids containing "sites/" are appended
	 * directly after the base.
	 */
	public static String getPersonalSite(String office365baseUrl, String accountId) {

		if (accountId.contains("sites/")) {
			return office365baseUrl + "/" + getEmailId(accountId);
		} else {
			return office365baseUrl + PERSONAL_URL + getEmailId(accountId);
		}
	}

	/**
	 * Replaces every '.' and '@' with '_', so u.v@w becomes u_v_w.
	 */
	private static String getEmailId(String emailId) {
		String replacedEmailId = emailId.replace(".", "_");
		replacedEmailId = replacedEmailId.replace("@", "_");
		return replacedEmailId;
	}

}
