/*
 * Prints a "user,size" line for each configured user, giving the total size of that user's PB
 * folder on the remote site. main reads a properties file named by the first argument and opens
 * clients on the two databases named in the URIs. It stops early unless the first CLOUD document
 * links a customisable detail named "ODB Enabled". It then loads one token record into a single
 * token element that is reused for every user, with only the account and email fields changed per
 * user. getSizeOfFolder builds its URL through getZallaviaLibrarySizeUrl and getPersonalSite,
 * sends it with the bearer token, and returns the reported size, which formatFileSize turns into
 * MB, GB or TB text.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.zallavia.pcbd.domain.PciAuthorizationTokenElement;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.json.JSONObject;

public class PBStorageMatrix {

	/**
	 * Path segment for personal sites, used both in the site base and in the server-relative
	 * folder path.
	 */
	private static final String PERSONAL_URL = "/personal/";

	private static final String BEARER = "Bearer ";

	
	public static final String HEADER_KEY_ACCEPT = "Accept";
	public static final String HEADER_VALUE_APPLICATION_JSON = "application/json;odata=verbose";
	
	public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";

	

	/**
	 * args[0] must be the path of a properties file holding mongoIP, mongoPort and userNames; a
	 * missing argument or key fails before any database work.
	 */
	public static void main(String[] args) throws ConfigurationException {
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		String userNames = config.getProperty("userNames").toString();
		
		// Only mongoIP is checked here; an empty port still reaches the URI and fails there.
		if (StringUtils.isEmpty(mongoIP)) {
			System.out
					.println("mongoIP or port cannot be empty in config file...Please configure and run again :)");
			throw new ArrayIndexOutOfBoundsException();
		}
		System.out.println("mongo IP:" + mongoIP);
		
		boolean isMultiplexAccount = false;
		
		
		MongoClientURI uri = new MongoClientURI("mongodb://<username>:<password>@" + mongoIP + ":" + mongoPort + "/zallavia001");

		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		
		
		MongoClientURI uriPar = new MongoClientURI("mongodb://<username>:<password>@" + mongoIP + ":" + mongoPort + "/zallavia");
		
		MongoClient clientPar = new MongoClient(uriPar);
		MongoDatabase dbPar = clientPar.getDatabase(uriPar.getDatabase());
		MongoCollection cloudCollection = dbPar.getCollection("CLOUD");
		MongoCollection cloudCustomiCollection = dbPar.getCollection("CLOUD_CUSTOMIZABLE_DETAILS");
		
		
		
		// Takes the first CLOUD document only; its cloudCustomisableDetails list holds references
		// resolved one by one against CLOUD_CUSTOMIZABLE_DETAILS.
		Document cloud = (Document)cloudCollection.find().first();
		List<DBRef> customaizable = (List<DBRef>)cloud.get("cloudCustomisableDetails");
		boolean isOdbEnabled = false;
		for(DBRef cust : customaizable) {
			Document cu = (Document) cloudCustomiCollection.find(new BasicDBObject("_id",cust.getId())).first();
			// The exact, case-sensitive name "ODB Enabled" is the feature switch; references whose
			// target document is gone are skipped.
			if(cu!=null && StringUtils.isNotEmpty(cu.getString("name")) && cu.getString("name").equals("ODB Enabled")) {
				isOdbEnabled = true;
				break;
			}
		}
		
		
		if(!isOdbEnabled) {
			System.out.println("ODB Enabled is false.... so return");
			client.close();
			clientPar.close();
			return;
		}
		
		// Only the first token document is used, so every user is queried with the same
		// credentials.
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
		
		
		
		
		
		
		// userNames may be written as "[a, b]": brackets are removed, the text is split on commas
		// and each name is trimmed before lookup.
		List<String> userList = new ArrayList<String>();
		userNames = userNames.replace("[", "");
		userNames = userNames.replace("]", "");
		userList.addAll(Arrays.asList(userNames.split(",")));
		for (String userName : userList) {
			userName = userName.trim();
			
				
				String userODBID = "";
				// Names with no USER document are skipped and print nothing.
				Document user = (Document) userDBCollection.find(new Document("userName", userName)).first();
				if(user == null) {
					continue;
				}
				// odbLoginId takes priority; emailId is used only when odbLoginId is missing or
				// empty.
				if(!StringUtils.isEmpty(user.getString("odbLoginId"))) {
					userODBID = user.getString("odbLoginId");
					
				} else {
					userODBID = user.getString("emailId");
				}
				// The shared token element is overwritten here on each pass, so it always holds
				// the current user's id when the request is built.
				pciAuthorizationTokenElement.setAccountId(userODBID);
				pciAuthorizationTokenElement.setEmailId(userODBID);
				long storageSize = PBStorageMatrix.getSizeOfFolder(
							pciAuthorizationTokenElement, "", false);
					// Zero covers a missing folder, a non-200 reply and any exception. Otherwise
					// the value is divided by 1024 first: 5,242,880 becomes 5120, which
					// formatFileSize prints as "5.00 MB".
					if(storageSize!=0) {
						storageSize = storageSize/1024;
						System.out.println(userName + "," + formatFileSize(storageSize));
						
					}

					else {
						System.out.println(userName + ",No pb folder");

					}

				}
		client.close();
		clientPar.close();
	}
	
	/**
	 * Treats size as kilobytes and divides by 1024 for each unit step. Comparisons are strict, so
	 * 1,048,576 gives g = 1.0, fails g>1 and prints "1024.00 MB"; 2,097,152 prints "2.00 GB".
	 */
	public static String formatFileSize(long size) {
		   double m = size/1024.0;
		   double g = size/1024.0/1024.0;
		   double t = size/1024.0/1024.0/1024.0;

		   DecimalFormat dec = new DecimalFormat("0.00");

		   String hrSize;
		   if( t>1 ) {
		       hrSize = dec.format(t).concat(" TB");
		   } else if( g>1 ) {
		       hrSize = dec.format(g).concat(" GB");
		   } else {
		       hrSize = dec.format(m).concat(" MB");
		   }
		   return hrSize;
		}

	/**
	 * On 401 it gets a new token once and calls itself with tokenRefreshed set to true, which
	 * stops further retries. Any other non-200 status returns 0.
	 */
	public static long getSizeOfFolder(
			PciAuthorizationTokenElement pciTokenElement, String cloudStoragePath, boolean tokenRefreshed) {
		String userNameToGetUrl = "";

		String zallaViaFolderPath = getZallaviaLibrarySizeUrl(
				pciTokenElement.getSharePointUrl(),
				pciTokenElement.getAccountId(), userNameToGetUrl,
				cloudStoragePath, "");
		long count = 0;
		// An empty cloudStoragePath and empty user name put the request at the PB folder itself.
		HttpGet httpGet = new HttpGet(zallaViaFolderPath);
		httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
		httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);

		HttpResponse result = null;
		String json;

		try {
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			result = httpclient.execute(httpGet);
			int statusCode = result.getStatusLine().getStatusCode();

			if (statusCode == HttpStatus.SC_UNAUTHORIZED && !tokenRefreshed) {
				// Updating the Access token.
				pciTokenElement =Office365.getAccessToken(pciTokenElement);
				return getSizeOfFolder(pciTokenElement, cloudStoragePath, true);
			} else if (statusCode == HttpStatus.SC_OK) {
				json = EntityUtils.toString(result.getEntity());
				JSONObject jsonObject = new JSONObject(json);
				// The size sits at d.StorageMetrics.TotalFileStreamSize. optString returns "" for
				// a missing key, which fails to parse and lands in the catch block, so the result
				// stays 0.
				String itemCount = jsonObject.optString("d");
				if (itemCount != null) {
					jsonObject = new JSONObject(itemCount);
					String storageMetrics = jsonObject
							.optString("StorageMetrics");
					jsonObject = new JSONObject(storageMetrics);
					itemCount = jsonObject.optString("TotalFileStreamSize");
					count = Long.parseLong(itemCount);
				}

			}

		} catch (Exception e) {
			// Errors are only logged; the caller cannot tell them apart from an empty folder
			// because both return 0.
			System.out.println(Thread.currentThread().getName() + " " + e);

			System.out.println(Thread.currentThread().getName() + " Exception While Getting Count of Files In Folder :"
					+ e.getMessage());
		} finally {
			// Releases the connection on every path, including the early return of the retry.
			httpGet.releaseConnection();
		}
		return count;
	}

	public static String getZallaviaLibrarySizeUrl(String office365baseUrl,
			String accountId, String userName, String suffixFolderPath,
			String pbFolderName) {
		pbFolderName = "";

		if (!userName.isEmpty()) {
			userName = "/" + userName;
		}
		// pbFolderName is cleared just above, so this branch always runs and the folder is "PB".
		if (StringUtils.isEmpty(pbFolderName)) {
			pbFolderName = "PB";
		}
		String personalSite = getPersonalSite(office365baseUrl, accountId);
		String personalUrl = PERSONAL_URL;
		// Accounts containing "sites/" are site paths, not personal ones, so the personal prefix
		// is dropped from the folder path, matching getPersonalSite.
		if (accountId.contains("sites/")) {
			personalUrl = "/";
		}
		return personalSite + "/_api/web/getFolderByServerRelativeUrl('" + personalUrl + getEmailId(accountId) + "/"
				+ pbFolderName + userName + "/" + suffixFolderPath + "/')?$select=StorageMetrics&$expand=StorageMetrics";

	}
	private static String getUniqueODUserFolder(String deviceUUID) {
		String convertedString = "";
		if (!StringUtils.isEmpty(deviceUUID)) {
			String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
			// Reads the first eight bytes of the hex digest text as a big-endian long; a negative
			// value gives a leading '-' in the base-36 result. Empty input returns "".
			Long hashValue = ByteBuffer.wrap(md5Val.getBytes()).getLong();
			convertedString = Long.toString(hashValue, 36);
		}
		return convertedString;
	}
	public static String getPersonalSite(String office365baseUrl,
			String accountId) {
		if (accountId.contains("sites/")) {
			return office365baseUrl + "/" + getEmailId(accountId);

		} else {
			return office365baseUrl + PERSONAL_URL + getEmailId(accountId);

		}
	}
	/**
	 * Only '.' and '@' become '_', so "sites/x.y" keeps its slash and becomes "sites/x_y".
	 */
	private static String getEmailId(String emailId) {
		String replacedEmailId = emailId.replace(".", "_");
		replacedEmailId = replacedEmailId.replace("@", "_");
		return replacedEmailId;
	}

}
