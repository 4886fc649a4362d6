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
	private static final String PERSONAL_URL = "/personal/";
	private static final String BEARER = "Bearer ";
	public static final String HEADER_KEY_ACCEPT = "Accept";
	public static final String HEADER_VALUE_APPLICATION_JSON = "application/json;odata=verbose";
	public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";

	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;

		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String deviceUUID = config.getProperty("deviceUUID").toString();

		boolean isMultiplexAccount = Boolean.parseBoolean(config.getProperty("isMultiplexAccount").toString());// only add true or false

		if (StringUtils.isEmpty(mongoIP)) {
			System.out.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}

		System.out.println(new StringBuilder("mongo IP:").append(mongoIP).toString());

		MongoClientURI uri = new MongoClientURI(new StringBuilder("mongodb://USERNAME:PASSWORD@").append(mongoIP)
				.append(":").append(mongoPort).append("/zallavia001").toString());

		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());

		MongoClientURI uriPar = new MongoClientURI(new StringBuilder("mongodb://USERNAME:PASSWORD@").append(mongoIP)
				.append(":").append(mongoPort).append("/zallavia").toString());

		MongoClient clientPar = new MongoClient(uriPar);
		MongoDatabase dbPar = clientPar.getDatabase(uriPar.getDatabase());

		MongoCollection cloudCollection = dbPar.getCollection("CLOUD");
		MongoCollection cloudCustomiCollection = dbPar.getCollection("CLOUD_CUSTOMIZABLE_DETAILS");
		Document cloud = (Document) cloudCollection.find().first();
		List<DBRef> customaizable = (List<DBRef>) cloud.get("cloudCustomisableDetails");

		boolean isOdbEnabled = false;
		Document cu = null;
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

		if (StringUtils.isNotEmpty(deviceUUID)) {

			Document device = (Document) deviceDBCollection.find(new Document("deviceUUID", deviceUUID)).first();
			if (device != null) {
				String userODBID = "";

				Document user = null;
				if (StringUtils.isEmpty(device.getString("userName"))) {
					DBRef userDBRef = (DBRef) device.get("user");
					user = (Document) userDBCollection.find(new Document("_id", userDBRef.getId())).first();
				} else {
					user = (Document) userDBCollection.find(new Document("userName", device.getString("userName")))
							.first();
				}

				if (!StringUtils.isEmpty(user.getString("odbLoginId"))) {
					userODBID = user.getString("odbLoginId");
				} else {
					userODBID = user.getString("emailId");
				}
				pciAuthorizationTokenElement.setAccountId(userODBID);
				pciAuthorizationTokenElement.setEmailId(userODBID);

				long storageSize = 0;
				if (isMultiplexAccount) {
					String uniqueId = getUniqueODUserFolder(device.getString("deviceUUID"));
					storageSize = getSizeOfFolder(pciAuthorizationTokenElement, uniqueId, false);
					System.out.println(storageSize);
				} else {
					storageSize = getSizeOfFolder(pciAuthorizationTokenElement, "", false);
				}

				if (storageSize != 0) {

					BasicDBObject bkpSearchQuery = new BasicDBObject();

					if (device.get("deviceBackupOverView") != null) {
						DBRef bkpOverDBRef = (DBRef) device.get("deviceBackupOverView");
						bkpSearchQuery.append("_id", bkpOverDBRef.getId());
					} else {
						bkpSearchQuery.append("deviceUUID", device.getString("deviceUUID"));
					}

					long sizeInKB = storageSize / 1024;

					BasicDBObject sizeUpdateFields = new BasicDBObject();
					sizeUpdateFields.append("storageUtilizedInCloud", sizeInKB);

					BasicDBObject updateDeviceQuery = new BasicDBObject();
					updateDeviceQuery.append("$set", sizeUpdateFields);

					deviceBkpDBCollection.updateOne(bkpSearchQuery, updateDeviceQuery);
				}

			} else {
				System.out.println("No device found with deviceUUID so return");
				System.exit(0);
			}
			System.exit(0);
		}

		FindIterable<Document> userList = userDBCollection.find(new Document("deleted", false));
		for (Document user : userList) {
			try {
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
								System.out.println(new StringBuilder("For the user ").append(user.getString("userName"))
										.append(" storage size ").append(storageSize).append(" is updated.")
										.toString());
							}
						}
					} else {

						andQuery = new BasicDBObject();
						whereQuery = new ArrayList<BasicDBObject>();
						whereQuery.add(new BasicDBObject("emailId", userODBID));
						whereQuery.add(new BasicDBObject("odbLoginId", userODBID));
						andQuery.put("$or", whereQuery);
						long count = userDBCollection.count(andQuery);
						if (count > 1) {
							System.out.println(new StringBuilder(String.valueOf(userODBID)).append(" Is mapped to ")
									.append(count).append(" users so skip").toString());
							continue;
						}

						pciAuthorizationTokenElement.setAccountId(userODBID);
						pciAuthorizationTokenElement.setEmailId(userODBID);

						count = deviceDBCollection.count(new Document("userName", user.getString("userName")));
						if (count > 1) {
							System.out.println(new StringBuilder(String.valueOf(user.getString("userName")))
									.append(" user have more than one device so skip..").toString());
							continue;
						}
						if (deviceCount == 0) {
							System.out.println(new StringBuilder(String.valueOf(user.getString("userName")))
									.append(" user have no device so skip..").toString());
							continue;
						}

						// fetch size
						long storageSize = getSizeOfFolder(pciAuthorizationTokenElement, "", false);

						if (storageSize == 0) {
							System.out.println(" No size to update so skip ....");
							continue;
						}

						if (storageSize > 0) {
							long sizeInKB = storageSize / 1024;

							Document device = null;
							andQuery = new BasicDBObject();
							whereQuery = new ArrayList<BasicDBObject>();
							whereQuery.add(new BasicDBObject("user", userDBRef));
							whereQuery.add(new BasicDBObject("userName", user.getString("userName")));
							andQuery.put("$or", whereQuery);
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
						System.out.println(new StringBuilder("For the user ").append(user.getString("userName"))
								.append(" storage size ").append(storageSize).append(" is updated.").toString());
					}

				}
			} catch (Exception e) {

				System.out.println(new StringBuilder("....................").append(user.getString("userName")));
				e.printStackTrace();

			}

		}
		System.out.println("Its completed... Well done, keep it up..");
	}

	public static long getSizeOfFolder(PciAuthorizationTokenElement tokenElement, String cloudStoragePath, boolean tokenRefreshed) {
		String userNameToGetUrl = "";
		PciAuthorizationTokenElement pciTokenElement = tokenElement;

		String zallaViaFolderPath = getZallaviaLibrarySizeUrl(pciTokenElement.getSharePointUrl(),
				pciTokenElement.getAccountId(), userNameToGetUrl, cloudStoragePath, "");
		long count = 0;

		String fileUrl = zallaViaFolderPath;
		HttpGet httpGet = new HttpGet(fileUrl);
		httpGet.addHeader("Authorization", new StringBuilder(BEARER).append(pciTokenElement.getAccessToken()).toString());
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
				System.out.println(new StringBuilder("Response code ").append(statusCode).toString());
				return count;
			} else {

				String json = EntityUtils.toString(result.getEntity());
				JSONObject jsonObject = new JSONObject(json);
				itemCount = jsonObject.optString("d");
				if (itemCount != null) {
					jsonObject = new JSONObject(new String(itemCount));
					String storageMetrics = jsonObject.optString("StorageMetrics");

					jsonObject = new JSONObject(new String(storageMetrics));
					itemCount = jsonObject.optString("TotalFileStreamSize");

					count = Long.parseLong(itemCount);
				}
			}

		} catch (Exception e) {
			System.out.println(new StringBuilder(Thread.currentThread().getName()).append(" ").append(e).toString());
			System.out.println(new StringBuilder(Thread.currentThread().getName())
					.append(" Exception While Getting Count of Files In Folder :").append(e.getMessage()).toString());
			return count;// bytes
		} finally {
			httpGet.releaseConnection();
		}
		return count;// bytes
	}

	public static String getZallaviaLibrarySizeUrl(String office365baseUrl, String accountId, String userNameInput,
			String suffixFolderPath, String folderName) {

		String pbFolderName= folderName;
		pbFolderName = "";
		String userName = userNameInput;
		if (!userName.isEmpty()) {
			userName = new StringBuilder("/").append(userName).toString();
		}

		if (StringUtils.isEmpty(pbFolderName)) {
			pbFolderName = "PB";// by default
		}

		String personalSite = getPersonalSite(office365baseUrl, accountId);
		String personalUrl = PERSONAL_URL;
		if (accountId.contains("sites/")) {
			personalUrl = "/";
		}
		return new StringBuilder(String.valueOf(personalSite)).append("/_api/web/getFolderByServerRelativeUrl('")
				.append(personalUrl).append(getEmailId(accountId)).append("/").append(pbFolderName).append(userName)
				.append("/").append(suffixFolderPath).append("/')?$select=StorageMetrics&$expand=StorageMetrics")
				.toString();
	}

	// Folder name: first 8 bytes of the device UUID's MD5 string, as a base-36 long
	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {

			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			Long hashValue = ByteBuffer.wrap(md5Val.toString().getBytes()).getLong();
			convertedString = Long.toString(hashValue, 36);

		}

		return convertedString;
	}

	public static String getPersonalSite(String office365baseUrl, String accountId) {

		if (accountId.contains("sites/")) {
			return new StringBuilder(String.valueOf(office365baseUrl)).append("/").append(getEmailId(accountId))
					.toString();
		} else {
			return new StringBuilder(String.valueOf(office365baseUrl)).append(PERSONAL_URL)
					.append(getEmailId(accountId)).toString();
		}
	}

	private static String getEmailId(String emailId) {
		String replacedEmailId = emailId.replace(".", "_");
		replacedEmailId = replacedEmailId.replace("@", "_");
		return replacedEmailId;
	}

}
