/*
 * Deletes leftover chunk files from each user's PB document library in SharePoint and removes
 * their MongoDB records, as a command-line job. main reads a properties file, connects to MongoDB,
 * and builds one token element from the first PCI_AUTHORIZATION_TOKENS document plus the user's
 * account id. It logs item counts for numbered folders, then works through pending chunk records
 * in batches. For each record with an md5, getFilePathToDelete probes candidate folder numbers
 * with GET requests, deleteFileFromODB deletes the file found, and the record is removed from its
 * md5-sharded CHUNK_DETAIL_n collection or from CHUNK_DETAIL. Every URL is built by
 * getLibraryDownloadUrl or getZallaviaLibraryUrl, and a 401 from any request is answered with
 * Office365.getAccessToken and a new attempt.
 */
package Utility.com.zallavia;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.PciAuthorizationTokenElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.json.JSONObject;

/**
 * All members are static, so no state is kept between calls. The only shared piece is the token
 * element passed from call to call, which is reassigned from Office365.getAccessToken after a 401.
 */
public class IIMBRupaDataClean {

	private static final String PERSONAL_URL = "/personal/";
	private static final String BEARER = "Bearer ";
	public static final String HEADER_KEY_ACCEPT = "Accept";
	/**
	 * The verbose OData Accept value makes SharePoint wrap JSON results in a "d" object, which
	 * getCountOfFilesInFolder unwraps.
	 */
	public static final String HEADER_VALUE_APPLICATION_JSON = "application/json;odata=verbose";
	public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_KEY_GATEWAY_TYPE = "gatewayType";
	
	/**
	 * args[0] is the path of the properties file. The keys mongoIP, mongoPort, deviceUUID,
	 * userName and chunkCollName are each read with toString, so each one must be present in the
	 * file.
	 */
	public static void main(String[] args)throws ConfigurationException, JsonParseException, JsonMappingException, IOException {
		PropertiesConfiguration config = null;
		config = new PropertiesConfiguration(args[0]);
		String mongoIP = config.getProperty("mongoIP").toString();
		String mongoPort = config.getProperty("mongoPort").toString();
		config.getProperty("deviceUUID").toString(); 
		String userName =config.getProperty("userName").toString(); 	
		String chunkCollName =config.getProperty("chunkCollName").toString(); 
		
		// An empty mongoIP stops the run before any connection is attempted.
		if(StringUtils.isEmpty(mongoIP)) {
			throw new ArrayIndexOutOfBoundsException();
		}
		// The database name is part of the URI, so getDatabase below reads it back from the URI
		// instead of repeating it.
		MongoClientURI uri = new MongoClientURI("mongodb://DB_USER:DB_PASSWORD@" + mongoIP + ":" + mongoPort + "/" + "zallavia001");
		MongoClient client = new MongoClient(uri);
		MongoDatabase db = client.getDatabase(uri.getDatabase());
		System.out.println("connectivity success  ");
		
		MongoCollection  userDBCollection = db.getCollection("USER");
		// Only the first USER document with this userName is used. The account id taken from it
		// decides the personal-site path in every URL built later.
		Document userDBObject =(Document)userDBCollection.find(new Document("userName", userName)).first();
		String userODBID="";
		// odbLoginId wins when it is non-empty; otherwise emailId becomes the account id. The same
		// value also fills the token element's email id.
		if(!StringUtils.isEmpty(userDBObject.getString("odbLoginId"))) {
			userODBID=userDBObject.getString("odbLoginId");
		}else {
			userODBID=userDBObject.getString("emailId");
		}
		
		
		MongoCollection tokenCollection = db.getCollection("PCI_AUTHORIZATION_TOKENS");
		MongoCollection chunkColl = db.getCollection("CHUNK_DETAIL");
	    // Tokens and client settings come from the first document in PCI_AUTHORIZATION_TOKENS,
	    // read with no filter, while the account id comes from the user record.
	    Document token_obj = (Document)tokenCollection.find().first();
		PciAuthorizationTokenElement pciAuthorizationTokenElement = new PciAuthorizationTokenElement();
		
		pciAuthorizationTokenElement.setAccessToken(token_obj.getString("accessToken"));
		pciAuthorizationTokenElement.setAccountId(userODBID);
		pciAuthorizationTokenElement.setAuthenticationToken(token_obj.getString("authenticationToken"));
		pciAuthorizationTokenElement.setClientId(token_obj.getString("clientId"));
		pciAuthorizationTokenElement.setSharePointUrl(token_obj.getString("sharePointUrl"));
		pciAuthorizationTokenElement.setClientSecret(token_obj.getString("clientSecret"));
		pciAuthorizationTokenElement.setCloudName(token_obj.getString("cloudName"));
		pciAuthorizationTokenElement.setEmailId(userODBID);
		pciAuthorizationTokenElement.setRefreshToken(token_obj.getString("refreshToken"));

		
		// chunkCollName is upper-cased to name the collection that is scanned for pending records.
		// Records are later deleted from CHUNK_DETAIL_n or CHUNK_DETAIL, which can be a different
		// collection.
		MongoCollection chunksDBCollection = db.getCollection(chunkCollName.toUpperCase());
		
		
		
		
		
		 int totalCount=0;
		 // Folders named 0 through 200 inclusive, 201 in all, are queried one at a time. A missing
		 // or failing folder adds 0, so the total is only logged and does not steer the cleanup
		 // below.
		 for(int i=0;i<=200;i++) {
			
			 int itemCount = getCountOfFilesInFolder(pciAuthorizationTokenElement, i+"", false);
			 totalCount=itemCount + totalCount;
			 System.out.println("************* ITEM COUNT********* for "+i+" "+itemCount);			 
		 }
		 
		 System.out.println("................totalCount...."+totalCount);
		
		
		// Matches records not yet handled: newRef must be false and the deleted field must be
		// absent, so setting deleted marks a record as done.
		BasicDBObject andQuery = new BasicDBObject();
		List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
		whereQuery.add(new BasicDBObject("newRef", false));
		whereQuery.add(new BasicDBObject("deleted", new BasicDBObject("$exists",false)));
		andQuery.put("$and", whereQuery);
		
		int proccessCount=0;
		
		int skip=0;
		boolean respose=false;
		// Each pass fetches the first 500 matching records again rather than paging with skip,
		// because every record handled in a pass gets deleted set and drops out of the filter.
		// Example: 1,200 pending records are handled as 500, 500 and 200, the fourth query finds
		// nothing, and the loop ends.
		FindIterable<Document> chunksList = chunksDBCollection.find(andQuery).limit(500);
		do {
			for(Document chunkDetail : chunksList) {
				proccessCount=proccessCount+1;
				 // Only records with an md5 get a cloud delete; the md5 picks the shard
				 // collection, and the record supplies the stored chunk name and folder number.
				 if(!StringUtils.isEmpty(chunkDetail.getString("md5"))) {
				 System.out.println("*********************************************Started************************************"+chunkDetail.toJson());
				 // true only when probing found the file and the DELETE answered 200. A file that
				 // was not found and a failed request both give false.
				 respose= deleteFileFromODB(pciAuthorizationTokenElement, chunkDetail.getString("cloudChunkName"), chunkDetail.getString("cloudStoragePath"));
				 System.out.println("````````!!!!!!!!!!!!!!!!!!!!!!!..................."+respose);
				 
				if(respose) {
					BasicDBObject idQuery = new BasicDBObject("_id", chunkDetail.getObjectId("_id"));
					String md5 = chunkDetail.getString("md5");
					// The record is removed from its md5-derived shard first. A delete count of 0
					// means the record is not there, so CHUNK_DETAIL is tried instead.
					MongoCollection chunkSharded = db.getCollection(getChunkDetailCollections(md5));
					DeleteResult deleteOne = chunkSharded.deleteOne(idQuery);
					if(deleteOne.getDeletedCount()==0) {
						System.out.println("chunk delete in chunkDetail");
						chunkColl.findOneAndDelete(idQuery);
					}else{
						System.out.println("chunk deleted in chunk sharded....");
					}
				}else {
					// When the cloud delete fails, the database record is kept. It is still
					// flagged below, so this loop does not try it again.
					System.out.println("File not present in cloud............"+chunkDetail.toJson());
				}
				 }else {
					 
					    BasicDBObject idQuery = new BasicDBObject("_id", chunkDetail.getObjectId("_id"));
						// defaultString turns a missing md5 into an empty string so the shard
						// lookup still receives a string. The same shard-then-CHUNK_DETAIL removal
						// then runs without any cloud call.
						String md5 = StringUtils.defaultString(chunkDetail.getString("md5"));
						MongoCollection chunkSharded = db.getCollection(getChunkDetailCollections(md5));
						DeleteResult deleteOne = chunkSharded.deleteOne(idQuery);
						if(deleteOne.getDeletedCount()==0) {
							chunkColl.findOneAndDelete(idQuery);
						}
					 
				 }
				// Runs for each record in the batch whatever happened above, so the filter stops
				// matching it and the do-while can end.
				BasicDBObject chunkSearchQuery = new BasicDBObject();
				chunkSearchQuery.append("_id", chunkDetail.get("_id"));
						
				BasicDBObject chunkUpdateFields = new BasicDBObject();
				chunkUpdateFields.append("deleted", true);
			
				BasicDBObject chunkUpdateQuery = new BasicDBObject();
				chunkUpdateQuery.append("$set", chunkUpdateFields);
				chunksDBCollection.updateOne(chunkSearchQuery, chunkUpdateQuery);
				System.out.println("*********************************************ENDED************************************ "+proccessCount);
			}
			skip=skip+1;
			chunksList = chunksDBCollection.find(andQuery).limit(500);
		}while(chunksList.first() !=null);
		
		

	}

/**
 * Looks up one chunk by md5 and userName, first in CHUNK_DETAIL and then in CHUNK_DETAIL_n. n is
 * the absolute value of the md5 bytes' Arrays.hashCode modulo chunkCollCount. Returns a ChunkFile
 * with the folder number, cloud chunk name and md5, or null when neither collection matches;
 * chunkCollCount must be non-zero.
 */
private static ChunkFile getChunkFiles(String md5, MongoDatabase db, int chunkCollCount,String userName) {
	
	MongoCollection  chunkColl = db.getCollection("CHUNK_DETAIL");
	
	ChunkFile chunkFile = null;
	
	BasicDBObject andQuery = new BasicDBObject();
	List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
	whereQuery.add(new BasicDBObject("md5", md5));
	whereQuery.add(new BasicDBObject("userName", userName));
	andQuery.put("$and", whereQuery);
	
	Document	chunk = null ;
	
		// limit(1) together with the break keeps only the first match. The finally block closes
		// the cursor even if iteration throws.
		MongoCursor<Document> cursor = chunkColl.find(andQuery).limit(1).iterator();
		try { 
		    while(cursor.hasNext()) {
		    	
		        chunk=cursor.next();
		        break;
		    }
		} finally {
		    cursor.close();
		}
		
	
	
	
	if(null == chunk){
		
		int hashCode = java.util.Arrays.hashCode(md5.getBytes());
		// Taking abs after the remainder keeps n between 0 and chunkCollCount-1. Example: hash
		// -250 with 101 collections gives -250 % 101 = -48, so CHUNK_DETAIL_48.
		int chunkDetailDest = Math.abs(hashCode % chunkCollCount);
		chunkColl = db.getCollection("CHUNK_DETAIL_"+chunkDetailDest);
		
		cursor = chunkColl.find(andQuery).limit(1).iterator();
		try { 
		    while(cursor.hasNext()) {
		    	
		        chunk=cursor.next();
		        break;
		    }
		} finally {
		    cursor.close();
		}
	}
	if(null != chunk){
		chunkFile = new ChunkFile();

		
		chunkFile.setCloudStoragePath(chunk.getString("cloudStoragePath"));
		chunkFile.setFileName(chunk.getString("cloudChunkName"));
		chunkFile.setMd5(chunk.getString("md5"));
	}
	
return chunkFile;
}
/**
 * Keeps one image per device path and file name: the one with the latest lastServerModifiedTime.
 * Example: three entries with the same path and name modified at 10, 30 and 20 leave only the one
 * at 30. Output order follows the grouping maps, not the input. A null path or name is rejected by
 * groupingBy.
 */
private static List<BackUpImage> getFilteredBackupImageList(List<BackUpImage> backUpImages) {
  List<BackUpImage> filteredBackUpImages = new ArrayList<BackUpImage>();
  Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream().collect(Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(BackUpImage::getFileName)));
  for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()){
    // groupingBy never creates an empty group, so findFirst().get() always has an element to
    // return.
    entry.getValue().entrySet().stream()
    .forEach(fileEntry -> filteredBackUpImages.add(fileEntry.getValue().stream()
    .sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
    .findFirst().get()));
  }
  return filteredBackUpImages;
}

/**
 * Collects the present folder documents of one device, reading 500 at a time and stopping at the
 * first empty page. Example: 1,200 folders are read at offsets 0, 500 and 1,000, and the query at
 * 1,500 returns nothing.
 */
private static List<Document> getFolderList(String deviceUUID, MongoCollection bkpColl) {
	List<Document> allFoldersList = new  ArrayList<Document>();	
	int skip=0;
	System.out.println("getting folders................");	
	BasicDBObject andQuery = new BasicDBObject();
	List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
	whereQuery.add(new BasicDBObject("deviceUUID", deviceUUID ));
	whereQuery.add(new BasicDBObject("folder", true));
	whereQuery.add(new BasicDBObject("present", true));
	andQuery.put("$and", whereQuery);
	
	 do {	
		 // skip counts pages, so the document offset is skip*500.
		 FindIterable<Document>  folders = bkpColl.find(andQuery).skip(skip * 500).limit(500);
		 if(folders.first() ==null) {
			 break;
		 }
		for (Document folderFromDB : folders) {
			 allFoldersList.add(folderFromDB);	
		}		
		skip=skip+1;
	 }while(true);
	
	 System.out.println("Done folders   "+allFoldersList.size()+" for deviceUUID "+deviceUUID);
	 return allFoldersList;
}
 /**
  * Derives the cloud file name from a chunk name. MD5 gives 16 bytes, whose Base64 form is 24
  * characters ending in two '=' padding characters. Dropping the last two leaves 22 characters,
  * and '/' becomes '_' so the name cannot add a path level; '+' stays. A null name gives null.
  */
 private static String convertStringTOBase64(String name) {
	 String base64EncodeString = null;
	if (name != null) {
		byte[] bytes = DigestUtils.md5(name);
		byte[] bytesEncoded = Base64.encodeBase64(bytes);
		base64EncodeString = new String(bytesEncoded);
		base64EncodeString=base64EncodeString.substring(0, base64EncodeString.length()-2);
		base64EncodeString=base64EncodeString.replaceAll("/", "_");
	}
	

	return base64EncodeString;
}
	 
 
 /**
  * Checks whether a chunk can be fetched with one GET of its hashed name in the chunk's stored
  * folder. Returns 200 on success and 1 when the request throws. Any other status hands over to
  * retryDownloadFileFromOneDrive, which receives the already hashed name and uses it as given.
  */
 private static int downloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement,
	      String fileName, ChunkFile chunkFile, String deviceUUID, Document userDBObject,boolean oldVersion, String bkpFileName){
			
			
			// Extra trace output for one fixed chunk name only: the name before hashing, after
			// hashing, and the final URL.
			if(fileName.equalsIgnoreCase("e6e1ca2cb323c35ed29c37e9831359ba.59ad1f49e4b0a48286d37f13")) {
				System.out.println("... file name before .... "+fileName);
			}
			
			String cloudFileName = convertStringTOBase64(fileName);
			if(fileName.equalsIgnoreCase("e6e1ca2cb323c35ed29c37e9831359ba.59ad1f49e4b0a48286d37f13")) {
				System.out.println("... file name after .... "+cloudFileName);
			}
			
			String pbFolderName="PB";
			String userNameInPath ="";
			
			String downloadurl= getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),cloudFileName, authorizationTokenElement.getAccountId(),userNameInPath, chunkFile.getCloudStoragePath(),pbFolderName);
			
			if(fileName.equalsIgnoreCase("e6e1ca2cb323c35ed29c37e9831359ba.59ad1f49e4b0a48286d37f13")) {
				System.out.println("... file name downloadurl .... "+downloadurl);
			}
			
			

			HttpGet httpGet = new HttpGet(downloadurl);
			httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
			httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
			httpGet.addHeader(HEADER_KEY_CONTENT_TYPE, "*/*");

			HttpResponse result = null;
			try {
				HttpClient httpclient = HttpClientUtil.getSSlConnection();
				
				// Connect, connection-lease and socket waits are each capped at 3 seconds (3 *
				// 1000 ms).
				int timeout=3;
			
				System.out.println("url ........."+downloadurl+"............start time stamp ....."+System.currentTimeMillis());
				RequestConfig config = RequestConfig.custom()
						  .setConnectTimeout(timeout * 1000)
						  .setConnectionRequestTimeout(timeout * 1000)
						  .setSocketTimeout(timeout * 1000).build();
				httpGet.setConfig(config);

				
				result = httpclient.execute(httpGet);

				int responseCode = result.getStatusLine().getStatusCode();
				System.out.println(responseCode+"..................response timestamp.................."+System.currentTimeMillis());
				// Only 200 counts as success, and the response body is not read.
				if (responseCode == 200) {

					
					return 200;

				} else if (responseCode == 401) {

					        // A 401 refreshes through Office365.getAccessToken and then runs the
					        // full retry sequence, which sends the element's current access token.
					        Office365.getAccessToken(authorizationTokenElement);
							if (authorizationTokenElement != null){													
								if(authorizationTokenElement.isServiceAcct()) {
									authorizationTokenElement.setServiceAcct(true);
								}				
							return retryDownloadFileFromOneDrive(authorizationTokenElement, cloudFileName,
							          chunkFile,deviceUUID,userDBObject,oldVersion);
							}						
							return 1;


				} else if(responseCode == 404 ){
					
				
							// A 404 also goes to the retry method. Its first request repeats the
							// stored folder before it probes neighbouring folders.
							return retryDownloadFileFromOneDrive(authorizationTokenElement, cloudFileName,
							          chunkFile,deviceUUID,userDBObject,oldVersion);
				}else {
					System.out.println("..............Download statuse code"+responseCode+"...................");
					
							 return retryDownloadFileFromOneDrive(authorizationTokenElement, cloudFileName,
									              chunkFile,deviceUUID,userDBObject,oldVersion); 
				}

			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			}
		}

	/**
	 * Repeats the GET up to 8 times in total. Returns 200 as soon as one request succeeds,
	 * otherwise the last status seen. A 401 or a non-404 failure waits with a doubling delay
	 * first; a 404 moves to the next candidate folder without waiting.
	 */
	public static int retryDownloadFileFromOneDrive(PciAuthorizationTokenElement authorizationTokenElement,String fileName,ChunkFile chunkFile,String deviceUUID,Document userDBObject,boolean oldVersion) {
		
		String pbFolderName ="PB";
		String userNameInPath="";
		String filePath = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(),userNameInPath, chunkFile.getCloudStoragePath(),pbFolderName);
		
		
		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;
		boolean oldStylePath = false;
		boolean customOldStylePath = false;
		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;
		boolean newPathCheckOnly = false;
		
		int retryCount = 0;
		int retryCountLimit = 8;
		int sleepMultiplier =1;
		// The first delay is 5,000 ms. sleepForGivenTime doubles it after each wait, so waits run
		// 5, 10, 20 seconds and so on.
		long sleepTime = 5000*sleepMultiplier;
		boolean retry = false;
		int responseCode=0;
		// Holds the URL for the next attempt. Only the 404 branch below replaces it; every other
		// outcome resends the same URL.
		String filePathForRetry = filePath;
			do {
				retry = false;
				HttpGet httpGet =null;
				String modifiedPath = chunkFile.getCloudStoragePath();
				try {					
					
					 httpGet = new HttpGet(filePathForRetry);
					httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
					httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
					httpGet.addHeader(HEADER_KEY_CONTENT_TYPE, "*/*");
				
					HttpClient httpclient =HttpClientUtil.getSSlConnection();
					
					int timeout=3;
					
					RequestConfig config = RequestConfig.custom()
							  .setConnectTimeout(timeout * 1000)
							  .setConnectionRequestTimeout(timeout * 1000)
							  .setSocketTimeout(timeout * 1000)
							  .build();
					httpGet.setConfig(config);
				
					HttpResponse result = httpclient.execute(httpGet);
					
					 responseCode = result.getStatusLine().getStatusCode();
					System.out.println("Retry Response status code: " + responseCode + " ...Download Path ...."+ filePathForRetry);
				
								
					if (responseCode == 200) {						
						return responseCode;				
					} 
					else if (responseCode == 401) {
						retry = true;
						retryCount++;
						sleepTime = sleepForGivenTime(sleepTime);
						// The element returned by Office365.getAccessToken replaces the local one,
						// so the next request carries its access token.
						authorizationTokenElement = Office365.getAccessToken(authorizationTokenElement);
					}
					else if (responseCode != 200) {
						retry = true;
						retryCount++;
						if(responseCode != 404 ) {
							sleepTime = sleepForGivenTime(sleepTime);
						}
						
						// Each 404 sets the first unset flag in a fixed order and builds the
						// matching URL: folder+1, folder 3000 alone, folder+3000, folder-1,
						// folder+1, the stored folder, folder+3000, folder-1. Example with stored
						// folder 7 and only 404s: the eight requests go to 7, 8, 3000, 3007, 6, 8,
						// 7 and 3007, then the count limit ends the loop.
						if(responseCode ==404 ) {
							
							// not found: try neighbouring and offset folder numbers in turn
							  if(!increOldStylePath){
							    String cloudPath = chunkFile.getCloudStoragePath();
							    if(StringUtils.isNotEmpty(cloudPath)){
							      // A non-numeric folder throws NumberFormatException, which the
							      // catch below treats as another failed attempt with a sleep. An
							      // empty folder is left empty instead.
							      int path = Integer.parseInt(cloudPath);  
							      cloudPath=(path+1)+"";
							    }							    
							     filePathForRetry = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(), "",cloudPath,pbFolderName);
							     modifiedPath=cloudPath;
							     increOldStylePath=true;
							 }else if(!newPathCheckOnly &&  getRetryOdbFolderValue()>0){
							    String cloudPath = getRetryOdbFolderValue()+"";
							     filePathForRetry=getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),userNameInPath, cloudPath,pbFolderName);
							     newPathCheckOnly = true;
							     modifiedPath=cloudPath;
							  }
							else if(!newPathCheck &&  getRetryOdbFolderValue()>0){
							    String cloudPath = chunkFile.getCloudStoragePath();
							    if(StringUtils.isNotEmpty(cloudPath)){
							      int path = Integer.parseInt(cloudPath);  
							      cloudPath=(path+getRetryOdbFolderValue())+"";
							    }
							     filePathForRetry=getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),userNameInPath, cloudPath,pbFolderName);
							     newPathCheck = true;
							     modifiedPath=cloudPath;
							  }else 
							if(!decrementPath) {
							    String cloudPath = chunkFile.getCloudStoragePath();
							    if(StringUtils.isNotEmpty(cloudPath)){
							      int path = Integer.parseInt(cloudPath);  
							      cloudPath=(path-1)+"";
							    }
							     filePathForRetry=getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),userNameInPath, cloudPath,pbFolderName);
							     decrementPath = true;
							     modifiedPath=cloudPath;
							   }else if(!incrementPath){
							    String cloudPath = chunkFile.getCloudStoragePath();
							    if(StringUtils.isNotEmpty(cloudPath)){
							      int path = Integer.parseInt(cloudPath);  
							      cloudPath=(path+1)+"";
							    }
							     filePathForRetry=getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),userNameInPath, cloudPath,pbFolderName);
							     modifiedPath=cloudPath;
							     incrementPath = true;
							   }else if(!oldStylePath){				  
								     // The user segment is empty in every branch here, so this
								     // rebuilds the URL for the stored folder itself.
								     filePathForRetry=getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),"", chunkFile.getCloudStoragePath(),pbFolderName);
								     oldStylePath = true;
							     }else if(!customOldStylePath &&  getRetryOdbFolderValue()>0){
								    String cloudPath = chunkFile.getCloudStoragePath();
								    if(StringUtils.isNotEmpty(cloudPath)){
								      int path = Integer.parseInt(cloudPath);  
								      cloudPath=(path+getRetryOdbFolderValue())+"";
								    }
								     filePathForRetry=getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),"", cloudPath,pbFolderName);
								     customOldStylePath = true;	
								     modifiedPath=cloudPath;
							     }else if(!decreOldStylePath) {
								     String cloudPath = chunkFile.getCloudStoragePath();
								     if(StringUtils.isNotEmpty(cloudPath)){
								       int path = Integer.parseInt(cloudPath);  
								       cloudPath=(path-1)+"";					      
							        }
								     filePathForRetry=getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),"", cloudPath,pbFolderName);
								     decreOldStylePath = true;	
								     modifiedPath=cloudPath;
								}
						}									
					}
				

				} catch (Exception e) {
					retry = true;
					retryCount++;
					sleepTime = sleepForGivenTime(sleepTime);
					e.printStackTrace();
				}				

			}while(retry && retryCount < retryCountLimit);
			// Reached only without a 200. Holds the last status received, or 0 if no request ever
			// returned a status.
			return responseCode;		
		
	}

/**
 * Builds a SharePoint REST URL for the raw contents of one file: the site prefix, then
 * GetFolderByServerRelativeUrl with the server-relative folder, then Files('name')/$value.
 * Example: account a.b@c, an empty user name and folder 7 give
 * <base>/personal/a_b_c/_api/web/GetFolderByServerRelativeUrl('/personal/a_b_c/PB/7')/Files('name')/$value.
 */
public static String getLibraryDownloadUrl(String office365baseUrl,
	      String fileName, String accountId,String userName,String suffixFolderPath,String pbFolderName) {
	    
	    // A non-empty user name becomes an extra folder level under PB. userName must not be null,
	    // because isEmpty is called on it.
	    if(!userName.isEmpty()){
		      userName="/"+userName;
		 }
	    
	    if(StringUtils.isEmpty(pbFolderName)) {
	    	pbFolderName = "PB";
		 }	
	    String personalUrl = PERSONAL_URL;
		      
	      // Account ids containing sites/ already carry their own path, so /personal/ is replaced
	      // by a single slash in both the site part and the relative folder.
	      if(accountId.contains("sites/")) {
	    	  personalUrl = "/";
	      }
	      
	    return office365baseUrl + personalUrl + getEmailId(accountId)
	        + "/_api/web/GetFolderByServerRelativeUrl('" + personalUrl
	        + getEmailId(accountId) + "/" + pbFolderName + userName+ "/" +suffixFolderPath + "')"
	        + "/Files('" + fileName + "')/$value";
	  }

	/**
	 * Turns an account id into a path segment by replacing every '.' and '@' with '_', so a.b@c
	 * becomes a_b_c. Other characters, including the '/' of a sites/ id, stay as they are.
	 */
	private static String getEmailId(String emailId) {

		String replacedEmailId = emailId.replace(".", "_");
		replacedEmailId = replacedEmailId.replace("@", "_");

		return replacedEmailId;
	}
	
	/**
	 * Fixed offset added to folder numbers during 404 probing; for example, folder 7 is also tried
	 * as 3007.
	 */
	private static int getRetryOdbFolderValue() {
		return 3000;
	}


	/**
	 * Sleeps for the given number of milliseconds and returns twice that value for the next wait.
	 * If interrupted, it returns the value unchanged, so the next wait is not lengthened.
	 */
	private static long sleepForGivenTime(long sleepTime){
		try{
			Thread.sleep(sleepTime);

			int sleepMultiplier =2;
			sleepTime =sleepTime*sleepMultiplier;
			return sleepTime;
		} catch (InterruptedException e) {
		}
		return sleepTime;
	}
	
	/**
	 * Returns true only after a DELETE answers 200. getFilePathToDelete locates the hashed name
	 * first, possibly in a neighbouring folder, so the DELETE goes to the folder where the file
	 * actually answered rather than the stored one.
	 */
	public static boolean deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement, String fileName,String cloudStoragePath) {
	
			String cloudFileName = convertStringTOBase64(fileName);
			cloudFileName=cloudFileName.replaceAll("/", "_");
			
			String userNameInPath ="";
			
			String deleteurl= getFilePathToDelete(pciTokenElement,cloudFileName,cloudStoragePath);
			if(StringUtils.isEmpty(deleteurl)) {
				System.out.println("File not found on any path so return false ");
				return false;
			}
			
			// strip the trailing "/$value" to address the file itself
			String deleteFileUrl =deleteurl.substring(0,deleteurl.length()-7);
	
			boolean success = false;
			int retryCount = 0;
			// A limit of 2 allows one retry, used only after a 401 refresh. Any other non-200
			// status ends the loop with false.
			int retryCountLimit = 2;
			boolean retry = false;
			do {
				retry = false;
				System.out.println(retryCount + "..retrycount...url>>>>>>>>>>>" + deleteFileUrl);
				// SharePoint REST deletes are sent as a POST carrying the X-HTTP-Method: DELETE
				// header.
				HttpPost httpPost = new HttpPost(deleteFileUrl);
				
				
				httpPost.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
				httpPost.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
				httpPost.addHeader("X-HTTP-Method", "DELETE");
				HttpResponse result = null;
				try {
					HttpClient httpclient = HttpClientUtil.getSSlConnection();
					int timeout = 3;
					RequestConfig config = RequestConfig.custom()
							  .setConnectTimeout(timeout * 1000)
							  .setConnectionRequestTimeout(timeout * 1000)
							  .setSocketTimeout(timeout * 1000).build();
					httpPost.setConfig(config);
					
					result = httpclient.execute(httpPost);
					int responseCode = result.getStatusLine().getStatusCode();

					System.out.println(" Delete Response Code.."+responseCode);
					if (responseCode == 200) {
						success = true;
					} else if (responseCode == 401) {
						System.out.println("inside get access token...");
						retry = true;
						retryCount++;
						pciTokenElement = Office365.getAccessToken(pciTokenElement);
						
					}
					System.out.println("retry...."+retry+" count:"+retryCount);
				} catch (Exception e) {
					System.out.println("error while trying to delete file...."+e.getMessage());
					System.out.println("error while trying to delete file...."+e);
					// A thrown request returns false at once, without retrying.
					return success;
				}
			} while (retry && retryCount < retryCountLimit);
		return success;
		
	}
/**
 * Builds the REST URL of a folder itself, used for item counts: the getPersonalSite prefix plus
 * GetFolderByServerRelativeUrl with a trailing slash inside the quotes, for example
 * ('/personal/a_b_c/PB/7/').
 */
public static String getZallaviaLibraryUrl(String office365baseUrl, String accountId, String userName,String suffixFolderPath,String pbFolderName){
		if(!userName.isEmpty()){
      userName="/"+userName;
    }
		if(StringUtils.isEmpty(pbFolderName)) {
		pbFolderName = "PB";
    }
    String personalSite = getPersonalSite(office365baseUrl, accountId);
    
    String personalUrl = PERSONAL_URL;
      
      if(accountId.contains("sites/")) {
    	  personalUrl = "/";
      }
     
    return personalSite
        + "/_api/web/GetFolderByServerRelativeUrl('" + personalUrl + getEmailId(accountId) + "/" + pbFolderName +  userName + "/"+ suffixFolderPath + "/" + "')";
  }
 /**
  * Site prefix for folder URLs: the base plus the mangled account id, joined by /personal/ for
  * personal accounts or by a single slash for sites/ ids.
  */
 public static String getPersonalSite(String office365baseUrl, String accountId){
          if(accountId.contains("sites/")) {
      return office365baseUrl + "/" + getEmailId(accountId);
      }else {
      return office365baseUrl + PERSONAL_URL + getEmailId(accountId);
    }
  }
	/**
	 * Finds which candidate folder holds the file and returns the working $value URL, or null
	 * after 8 requests without a 200. Unlike the download retry, the order has no bare 3000 step:
	 * stored, +1, +3000, -1, +1, stored, +3000, -1. Example with folder 7 and only 404s: 7, 8,
	 * 3007, 6, 8, 7, 3007, 6.
	 */
	public static String getFilePathToDelete(PciAuthorizationTokenElement authorizationTokenElement,String fileName,String chunkFilePath){
			String pbFolderName  = "PB";
					String userNameInPath ="";
		String downloadurl= getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(),userNameInPath, chunkFilePath,pbFolderName);
		boolean incrementPath = false;
		boolean decrementPath = false;
		boolean newPathCheck = false;
		boolean oldStylePath = false;
		boolean customOldStylePath = false;
		boolean increOldStylePath = false;
		boolean decreOldStylePath = false;
		
		int retryCount = 0;
		int retryCountLimit = 8;
		int sleepMultiplier =1;
		boolean retry = false;
		long sleepTime = 5000 * sleepMultiplier;
			do {
				retry = false;
				HttpGet httpGet = null;
                                String modifiedPath =chunkFilePath;
				try {
					System.out.println(downloadurl + "......attempt url........" + retryCount);
					httpGet = new HttpGet(downloadurl);
					httpGet.addHeader("Authorization", BEARER + authorizationTokenElement.getAccessToken());
					httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
					httpGet.addHeader(HEADER_KEY_CONTENT_TYPE, "*/*");
					System.out.println(" without proxy ...");
					// No RequestConfig is set here, so the client's own timeouts apply rather than
					// the 3-second caps used elsewhere.
					HttpClient httpclient = HttpClientUtil.getSSlConnection();
                    HttpResponse result = httpclient.execute(httpGet);
					int responseCode = result.getStatusLine().getStatusCode();
					System.out.println(">>>>>>>>>>>>>>>>>file Response status code: " + responseCode);
					if (responseCode == 200) {
						System.out.println("File found so return path is "+ downloadurl);
						return downloadurl;
						
					} 
					else if (responseCode == 401) {
						retry = true;
						retryCount++;
						sleepTime = sleepForGivenTime(sleepTime);
                                                // The refreshed element is used for every later URL
                                                // and header in this loop. Callers keep their own
                                                // reference, because Java passes the reference by
                                                // value.
                                                authorizationTokenElement = Office365.getAccessToken(authorizationTokenElement);
						
					}
										else if (responseCode != 200) {
						retry = true;
						retryCount++;
						// Other failures wait with a doubling delay, while a 404 moves straight to
						// the next folder.
						if(responseCode != 404 ) {
							   sleepTime = sleepForGivenTime(sleepTime);
                               }
                            System.out.println("..retry attempt for response code ...." + responseCode + "...." + retryCount);
                            
							if(responseCode ==404) {
                            	
							// not found: try neighbouring and offset folder numbers in turn
							String cloudPath = null;
							 if(!increOldStylePath){
                               cloudPath = chunkFilePath;
                               // An empty folder number skips parsing and is used as is. A
                               // non-numeric one throws, and the catch counts it as an attempt.
                               if(StringUtils.isNotEmpty(cloudPath)){
                                 int path = Integer.parseInt(cloudPath);
                               
                                 cloudPath=(path+1)+"";
                               }
                                downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(),"",cloudPath,pbFolderName);
                                modifiedPath=cloudPath;
                                System.out.println("...increOldStylePath..."+modifiedPath);
                                increOldStylePath=true;
                            }else if(!newPathCheck &&  getRetryOdbFolderValue()>0){
                               cloudPath = chunkFilePath;
                               if(StringUtils.isNotEmpty(cloudPath)){
                            	   int path = Integer.parseInt(cloudPath);
                            	   cloudPath=(path+getRetryOdbFolderValue())+"";
                            	}

                               downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),userNameInPath, cloudPath,pbFolderName);
                               newPathCheck = true;
                               modifiedPath=cloudPath;
                               System.out.println("...newPathCheck ..."+modifiedPath);
                            }else if(!decrementPath) {
                               cloudPath = chunkFilePath;
                               if(StringUtils.isNotEmpty(cloudPath)){
                                 int path = Integer.parseInt(cloudPath);
                                 cloudPath=(path-1)+"";
                              }

                              downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName, authorizationTokenElement.getAccountId(),userNameInPath,cloudPath,pbFolderName);
                              decrementPath = true;
                              modifiedPath=cloudPath;
                              System.out.println("...decre new path..."+modifiedPath);
                            }else if(!incrementPath){
                              cloudPath = chunkFilePath;
                              if(StringUtils.isNotEmpty(cloudPath)){
                                int path = Integer.parseInt(cloudPath);
                                cloudPath=(path+1)+"";
                              }
                              downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName,
                              authorizationTokenElement.getAccountId(),userNameInPath,cloudPath,pbFolderName);
                              modifiedPath=cloudPath;
                              System.out.println("...incre new path..."+modifiedPath);
                              incrementPath = true;
                            }else if(!oldStylePath){                                                  
                                downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),"",chunkFilePath,pbFolderName);
                                oldStylePath = true;
                                System.out.println("...oldStylePath restore ...");
                            }else if(!customOldStylePath && getRetryOdbFolderValue()>0){
                              cloudPath = chunkFilePath;
                              if(StringUtils.isNotEmpty(cloudPath)){
                                int path = Integer.parseInt(cloudPath);
                                cloudPath=(path+getRetryOdbFolderValue())+"";
                              }
                              downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),"",cloudPath,pbFolderName);
                              customOldStylePath = true;
                              modifiedPath=cloudPath;
                              System.out.println("...customOldStylePath retryodbValue ..."+modifiedPath);
                            }else if(!decreOldStylePath) {
                              cloudPath = chunkFilePath;
                              if(StringUtils.isNotEmpty(cloudPath)){
                                int path = Integer.parseInt(cloudPath);  
                                cloudPath=(path-1)+"";
                              }
                              downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),fileName, authorizationTokenElement.getAccountId(),"",cloudPath,pbFolderName);
                              decreOldStylePath= true;
                              modifiedPath=cloudPath;

                              System.out.println("...decreOldStylePath..."+modifiedPath);
                            }
                            }
					}

				} catch (Exception e) {
					// Counts the attempt, waits, and resends the same URL.
					retry = true;
					retryCount++;
					sleepTime = sleepForGivenTime(sleepTime);
					System.out.println("Exception While Retying Download File From One Drive :" + e.getMessage());
				} 

			} while (retry && retryCount < retryCountLimit);

		// Reached when no request answered 200 within the limit. deleteFileFromODB treats null as
		// file not found.
		return null;
		
	}
	/**
	 * Returns the item count of folder PB/<cloudStoragePath>, or 0 on a non-200 answer, an
	 * unparsable body or an exception. A 401 triggers one token refresh and a recursive call with
	 * tokenRefreshed set to true, so a second 401 returns 0 instead of looping.
	 */
	public static int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement,String cloudStoragePath,boolean tokenRefreshed){
		String userNameToGetUrl="";
	    
	   	 String pbFolderName  = "PB";
		String zallaViaFolderPath = getZallaviaLibraryUrl(pciTokenElement.getSharePointUrl(), 
				pciTokenElement.getAccountId(), userNameToGetUrl, cloudStoragePath,pbFolderName);
		
		int count=0;
		// Appending /itemcount after the closing ')' requests the folder's ItemCount property.
		String fileUrl = zallaViaFolderPath+"/itemcount";
		HttpGet httpGet = new HttpGet(fileUrl);
		httpGet.addHeader("Authorization", BEARER + pciTokenElement.getAccessToken());
		httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
		HttpResponse result = null;
		try {
			HttpClient httpclient = HttpClientUtil.getSSlConnection();
			
				
			result = httpclient.execute(httpGet);
			int statusCode = result.getStatusLine().getStatusCode();
			if (statusCode == 401 && !tokenRefreshed) {
				pciTokenElement=Office365.getAccessToken(pciTokenElement);
				return getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, true);
			}
			if (statusCode != 200) {
				System.out.println(" path doesnot exists ......... "+statusCode);
				return count;
			}
			String json = EntityUtils.toString(result.getEntity());
			JSONObject jsonObject = new JSONObject(json);
			// Verbose OData wraps the result as {"d":{"ItemCount":n}}. optString returns an empty
			// string, not null, when d is missing, so that case fails in the JSONObject parse,
			// reaches the catch, and yields 0.
			String itemCount = jsonObject.optString("d");
			if(itemCount !=null) {
				jsonObject = new JSONObject(itemCount);
				itemCount = jsonObject.optString("ItemCount");
				count = Integer.parseInt(itemCount);	
			}			
			
		} catch (Exception e) {
			System.out.println(e+"");
			System.out.println("Exception While Getting Count of Files In Folder :" + e.getMessage());
		} finally {
			// Releases the connection on every way out, including the early returns and the 401
			// recursion.
			httpGet.releaseConnection();
		}
		return count;
		}
	
	// chunk details are sharded over 101 collections by the hash of the md5
	private static String getChunkDetailCollections(String md5) {
        // Example: hash -250 gives -250 % 101 = -48, and abs yields CHUNK_DETAIL_48; taking abs
        // after the remainder keeps results within 0 to 100. main relies on this fixed count of
        // 101, while getChunkFiles takes the count as a parameter.
        int hashCode = java.util.Arrays.hashCode(md5.getBytes());
        int chunkDetailDest = Math.abs(hashCode % 101);
        return "CHUNK_DETAIL_"+chunkDetailDest;
    }

}
