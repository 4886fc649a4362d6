/*
 * Deletes one user's leftover chunk files from the cloud document library and their MongoDB
 * records. It reads settings from the properties file named by the first argument, connects to
 * MongoDB, and builds an authorization element from the user record and the first document of
 * PCI_AUTHORIZATION_TOKENS. It first logs the item count of numbered folders 0 to 200 under the PB
 * library. It then walks the configured chunk collection in batches of 500 records that have
 * newRef false and no deleted field. For each chunk it finds the file by probing a fixed sequence
 * of neighbouring folder paths, deletes it, removes the matching CHUNK_DETAIL record and marks the
 * chunk deleted; a 401 anywhere leads to a token refresh through Office365 before the request is
 * repeated.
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
import com.zallavia.pcbd.domain.BackUpImage;
import com.zallavia.pcbd.domain.ChunkFile;
import com.zallavia.pcbd.domain.FileStatusElement;
import com.zallavia.pcbd.domain.PciAuthorizationTokenElement;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.bson.Document;
import org.json.JSONObject;

/**
 * Holds only static members and static final constants, so every method gets its state through its
 * arguments and nothing is shared between calls except what those arguments carry.
 */
public class OneDriveChunksCleaning {

  /**
   * Path segment placed before the mangled account id for personal sites; the URL builders replace
   * it with "/" when the account id contains "sites/".
   */
  private final static String PERSONAL_URL = "/personal/";
  
  /**
   * Prefix joined to the access token in every Authorization header; the trailing space separates
   * the scheme from the token.
   */
  private final static String BEARER = "Bearer ";
  
  public static final String HEADER_KEY_ACCEPT = "Accept";

  /**
   * Asks for verbose OData JSON, whose payload sits under a "d" key; getCountOfFilesInFolder reads
   * ItemCount from inside that wrapper.
   */
  public static final String HEADER_VALUE_APPLICATION_JSON = "application/json;odata=verbose";

  public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";

  public static final String HEADER_KEY_GATEWAY_TYPE = "gatewayType";
  
  /**
   * Expects args[0] to name a properties file holding mongoIP, mongoPort, deviceUUID, userName and
   * chunkCollName. Without an argument args[0] throws ArrayIndexOutOfBoundsException, and a
   * missing key makes getProperty return null so toString throws NullPointerException.
   */
  public static void
      main(String[] args) throws ConfigurationException, JsonParseException, JsonMappingException, IOException {
    
    
    PropertiesConfiguration config = null;
    // Read Config files
    config = new PropertiesConfiguration(args[0]);
    
    String mongoIP = config.getProperty("mongoIP").toString();
    String mongoPort = config.getProperty("mongoPort").toString();
    
    
    String deviceUUID = config.getProperty("deviceUUID").toString();
    String userName = config.getProperty("userName").toString();
    String chunkCollName = config.getProperty("chunkCollName").toString();


    // An empty host stops the run before any connection is attempted, with the same exception type
    // as a missing argument.
    if (StringUtils.isEmpty(mongoIP)) {
      throw new ArrayIndexOutOfBoundsException();
    }

    MongoClientURI uri =
        new MongoClientURI(
            "mongodb://USER:PASSWORD@" + mongoIP + ":" + mongoPort + "/zallavia001");

    MongoClient client = new MongoClient(uri);

    // The database name is read back from the path of the URI built above, so both always name the
    // same database.
    MongoDatabase db = client.getDatabase(uri.getDatabase());

    System.out.println("connectivity success  ");

    MongoCollection userDBCollection = db.getCollection("USER");

    // first() returns null when no user has this userName, and the getString call below then
    // throws NullPointerException.
    Document userDBObject =
        (Document) userDBCollection.find(new Document("userName", userName)).first();

    // odbLoginId wins over emailId when it is non-empty. The chosen id becomes both the account id
    // and the email id of the token element, and getEmailId later turns it into the site folder
    // name.
    String userODBID = "";
    if (!StringUtils.isEmpty(userDBObject.getString("odbLoginId"))) {
      userODBID = userDBObject.getString("odbLoginId");
    } else {
      userODBID = userDBObject.getString("emailId");
    }

    MongoCollection tokenCollection = db.getCollection("PCI_AUTHORIZATION_TOKENS");

    // Only the first token document is used, with no filter by user; its tokens, client
    // credentials and base URL are copied onto the element, while the account comes from the user
    // record.
    Document tokenDoc = (Document) tokenCollection.find().first();

    PciAuthorizationTokenElement pciAuthorizationTokenElement =
        new PciAuthorizationTokenElement();
    pciAuthorizationTokenElement.setAccessToken(tokenDoc.getString("accessToken"));
    pciAuthorizationTokenElement.setAccountId(userODBID);
    pciAuthorizationTokenElement.setAuthenticationToken(tokenDoc.getString("authenticationToken"));
    pciAuthorizationTokenElement.setClientId(tokenDoc.getString("clientId"));
    pciAuthorizationTokenElement.setSharePointUrl(tokenDoc.getString("sharePointUrl"));
    pciAuthorizationTokenElement.setClientSecret(tokenDoc.getString("clientSecret"));
    pciAuthorizationTokenElement.setCloudName(tokenDoc.getString("cloudName"));
    pciAuthorizationTokenElement.setEmailId(userODBID);
    pciAuthorizationTokenElement.setRefreshToken(tokenDoc.getString("refreshToken"));

    // The configured name is upper-cased, so the properties value may be written in any case.
    MongoCollection chunksDBCollection = db.getCollection(chunkCollName.toUpperCase());
    
    
    // OneDriveFolders to search
    int totalCount = 0;
    // Runs 201 times, for folders "0" through "200" inclusive. Counts are only logged and summed;
    // a folder that is absent, fails or cannot be parsed adds 0.
    for (int i=0 ; i<= 200;i++) {
      int itemCount = getCountOfFilesInFolder(pciAuthorizationTokenElement, i+"", false);
      totalCount = itemCount + totalCount;
      System.out.println("************* ITEM COUNT********* for " + i + " " + itemCount);
    }
    
    System.out.println("................totalCount...."+totalCount);

    // get files with newRef as false.
    BasicDBObject andQuery = new BasicDBObject();
    // Selects chunks with newRef false and no deleted field. Each processed chunk gets deleted
    // true at the end of the loop body, so it no longer matches and the next query returns the
    // following batch without any skip.
    List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
    whereQuery.add(new BasicDBObject("newRef", false));
    whereQuery.add(new BasicDBObject("deleted", new BasicDBObject("$exists", false)));
    andQuery.put("$and", whereQuery);
    int proccessCount = 0;
    int skip = 0;
    // At most 500 chunks are loaded per pass.
    FindIterable<Document> chunksList = chunksDBCollection.find(andQuery).limit(500);

      // Handles the current batch and then queries again; the loop ends only when the query finds
      // no remaining chunk.
      do {
        ++skip;
        for (Document chunkDetail : chunksList) {
          proccessCount++;
          BasicDBObject idQuery = new BasicDBObject("_id", chunkDetail.getObjectId("_id"));
          String md5 = chunkDetail.getString("md5");
          // Without an md5 the sharded collection cannot be computed, so only the record in the
          // unsharded CHUNK_DETAIL is removed and the cloud is not contacted.
          if (StringUtils.isEmpty(md5)) {
            db.getCollection("CHUNK_DETAIL").deleteOne(idQuery);
          } else if (deleteFileFromODB(pciAuthorizationTokenElement, chunkDetail.getString("cloudChunkName"),
              chunkDetail.getString("cloudStoragePath"), deviceUUID)) {
            // After a successful cloud delete the record with the chunk's _id is removed from
            // CHUNK_DETAIL_n picked by the md5 hash; if none was removed there, the unsharded
            // CHUNK_DETAIL is tried with the same _id.
            if (db.getCollection(getChunkDetailCollections(md5)).deleteOne(idQuery).getDeletedCount() == 0) {
              db.getCollection("CHUNK_DETAIL").deleteOne(idQuery);
            }
          } else {
            // Reached when no probed path returned the file or the delete did not answer 200; the
            // detail records are kept.
            System.out.println("File not present in cloud............" + chunkDetail.toJson());
          }
          // Every chunk is marked deleted whichever branch ran, which is what removes it from the
          // batch query and lets the do-while loop finish.
          chunksDBCollection.updateOne(idQuery, new BasicDBObject("$set", new BasicDBObject("deleted", true)));
          System.out.println("chunk done...." + proccessCount);
        }
      // Queries again instead of skipping, because the chunks just marked no longer match the
      // filter.
      chunksList = chunksDBCollection.find(andQuery).limit(500);
        
        }while(chunksList.first()!=null);
  }

  /**
   * Looks up the first record with this md5 and userName in CHUNK_DETAIL, falling back to one
   * shard picked by the md5 hash. It returns a ChunkFile with the storage path, cloud name and
   * md5, or null if neither collection has a match. A chunkCollCount of 0 makes the modulo throw
   * ArithmeticException.
   */
  private static ChunkFile getChunkFiles(
      String md5, MongoDatabase db, int chunkCollCount, String userName ) {
    MongoCollection chunkColl = db.getCollection("CHUNK_DETAIL");

    ChunkFile chunkFile = null;
    BasicDBObject andQuery = new BasicDBObject();
    List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
    whereQuery.add(new BasicDBObject("md5", md5));
    whereQuery.add(new BasicDBObject("userName", userName));
    andQuery.put("$and", whereQuery);

    Document chunk = null;
    // limit(1) keeps only one match, and the finally block closes the cursor even when next()
    // throws.
    MongoCursor<Document> cursor = chunkColl.find(andQuery)
        .limit(1).iterator();
    try {
      if (cursor.hasNext()) {
        chunk = cursor.next();
      }
    } finally {
      cursor.close();
    }
    if (chunk == null) {
      // fall back to the sharded collection chosen by the md5 hash
      int hashCode = Arrays.hashCode(md5.getBytes());
      int chunkDetailDest = Math.abs(hashCode % chunkCollCount);
      chunkColl = db.getCollection("CHUNK_DETAIL_" + chunkDetailDest);
      MongoCursor<Document> cursor1 = chunkColl.find(andQuery)
          .limit(1).iterator();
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
   * Keeps, for each distinct device path and file name pair, only the image with the greatest
   * lastServerModifiedTime. groupingBy throws NullPointerException for a null path or name, and
   * the comparator throws for a null time. Output order follows the grouping maps and is not the
   * input order.
   */
  private static List<BackUpImage> getFilteredBackupImageList(
      List<BackUpImage> backUpImages) {
    List<BackUpImage> filteredBackUpImages = new ArrayList<>();

    Map<String, Map<String, List<BackUpImage>>> map = backUpImages.stream().collect(
        Collectors.groupingBy(BackUpImage::getDevicePath, Collectors.groupingBy(
            BackUpImage::getFileName)));

    for (Map.Entry<String, Map<String, List<BackUpImage>>> entry : map.entrySet()) {
      // The reversed comparator puts the newest image first; findFirst().get() cannot fail because
      // every group holds at least one image, and on equal times the stable sort keeps the earlier
      // one from the input.
      entry.getValue().entrySet().stream().forEach(p -> filteredBackUpImages.add(p.getValue()
          .stream().sorted(Comparator.comparing(BackUpImage::getLastServerModifiedTime).reversed())
          .findFirst().get()));
    }
    return filteredBackUpImages;
  }

  /**
   * Loads every document for the device that has folder true and present true, page by page, into
   * one in-memory list, and returns it when a page comes back empty.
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
      FindIterable<Document> folders = bkpColl.find(andQuery)
      .skip(skip * 500).limit(500);
      if (folders.first() == null) {
        System.out.println("Done folders   " + allFoldersList.size()
            + " for deviceUUID " + deviceUUID);
        return allFoldersList;
      }
      MongoCursor<Document> cursor = folders.iterator();
      while (cursor.hasNext()) {
        Document backupDoc = cursor.next();
        allFoldersList.add(backupDoc);
      }
      skip++;

    }
  }

  /**
   * Turns a chunk name into its cloud file name: the MD5 of the UTF-8 text, Base64-encoded, with
   * the padding removed and "/" replaced by "_". A null name gives null.
   */
  private static String convertStringTOBase64(String name) {
    String base64EncodeString = null;
    byte[] bytesEncoded = null;
    if (name != null) {
      byte[] bytes = DigestUtils.md5(name);
      bytesEncoded = Base64.encodeBase64(bytes);
      base64EncodeString = new String(bytesEncoded);
      // remove 2 special characters padded by base64 encoder
      base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);
      // The result is placed inside Files('...') in a URL path, where a "/" would act as a folder
      // separator; "+" is left as it is.
      base64EncodeString = base64EncodeString.replaceAll("/", "_");
    }

    return base64EncodeString;

  }

  /**
   * Sends one GET for the hashed name under PB/<cloudStoragePath> with 3-second timeouts. A 200
   * returns 200, an exception returns 1, and any other status hands over to
   * retryDownloadFileFromOneDrive with the name already hashed, so the retry must not hash it
   * again.
   */
  private static int downloadFileFromOneDrive(
      PciAuthorizationTokenElement authorizationTokenElement, String fileName, ChunkFile chunkFile,
      String deviceUUID, Document userDBObject, boolean oldVersion,
      String bkpFileName) {
    int responseCode;
    HttpResponse result;

    // Extra logging of the name, hashed name and URL happens only for this one literal file name.
    if(fileName.equalsIgnoreCase("e6e1ca2cb323c35ed29c37e9831359ba.59ad1f49e4b0a48286d37f13")){
      System.out.println("... file name before .... "+fileName);
    }

    String cloudFileName = convertStringTOBase64(fileName);
    if(fileName.equalsIgnoreCase("e6e1ca2cb323c35ed29c37e9831359ba.59ad1f49e4b0a48286d37f13")){
      System.out.println("... file name after .... "+cloudFileName);
    }
    String pbFolderName = "PB";
    String userNameInPath = "";

    String downloadurl =
        getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),
        		cloudFileName, authorizationTokenElement.getAccountId(),
            userNameInPath, chunkFile.getCloudStoragePath(), pbFolderName);
    
if(fileName.equalsIgnoreCase("e6e1ca2cb323c35ed29c37e9831359ba.59ad1f49e4b0a48286d37f13")){
    System.out.println("... file name downloadurl .... "+downloadurl);
      }
    
    HttpGet httpGet = new HttpGet(downloadurl);
    httpGet.addHeader(
        HttpHeaders.AUTHORIZATION,
        BEARER + authorizationTokenElement.getAccessToken());
    httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
    httpGet.addHeader(
        HEADER_KEY_CONTENT_TYPE,
        "*" + "/" + "*");
    try {
      HttpClient httpclient = HttpClientUtil.getSSlConnection();

      // The 3-second value becomes 3000 ms for connecting, for leasing a pooled connection and for
      // waiting on socket data.
      int timeout = 3;
      System.out.println("url .........".concat(downloadurl).concat(
          "............start time stamp .....").concat(
          System.currentTimeMillis() + ""));

      RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
          .setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();
      httpGet.setConfig(config);

      result = httpclient.execute(httpGet);

      responseCode = result.getStatusLine().getStatusCode();
      System.out.println((responseCode
          + "..................response timestamp..................")
          .concat(System.currentTimeMillis() + ""));
      if (responseCode == 200) {
        return 200;
      } else {
        if (responseCode == 401) {
          // A 401 refreshes the token before the retry; the retry method refreshes again on any
          // 401 of its own.
          Office365.getAccessToken(authorizationTokenElement);
          if (authorizationTokenElement != null) {
            if (authorizationTokenElement.isServiceAcct()) {
              authorizationTokenElement.setServiceAcct(true);
            }
            return retryDownloadFileFromOneDrive(
                authorizationTokenElement, cloudFileName, chunkFile, deviceUUID, userDBObject,
                oldVersion);
          }
        } else if (responseCode == 404) {
          return retryDownloadFileFromOneDrive(
              authorizationTokenElement, cloudFileName, chunkFile, deviceUUID, userDBObject,
              oldVersion);
        } else {
          System.out.println("..............Download statuse code"
              + responseCode + "...................");
          return retryDownloadFileFromOneDrive(
              authorizationTokenElement, cloudFileName, chunkFile, deviceUUID, userDBObject,
              oldVersion);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Reached only when the request throws; 1 is not an HTTP status, so it stays distinct from any
    // response code.
    return 1; // Default value on error
  }

  /**
   * Makes up to 8 GETs for an already hashed name. It returns 200 on success, otherwise the last
   * status seen, or 0 if every attempt threw. A 401 waits and then refreshes the token, a 404
   * moves to the next alternative folder at once, and other statuses or exceptions wait and repeat
   * the same URL. Waits double each time: 5 s, 10 s, 20 s.
   */
  public static int retryDownloadFileFromOneDrive(
      PciAuthorizationTokenElement authorizationTokenElement, String fileName, ChunkFile chunkFile,
      String deviceUUID, Document userDBObject, boolean oldVersion) {
    HttpResponse result;
    String pbFolderName = "PB";
    String userNameInPath = "";

    String downloadurl =
        getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName,
            authorizationTokenElement.getAccountId(), userNameInPath, chunkFile.getCloudStoragePath(),
            pbFolderName);
    // Each flag marks one alternative folder already tried, so every 404 moves to the first
    // untried one in this order: +1, 3000, +3000, -1, +1, stored path, +3000, -1. For stored path
    // "7" that is 8, 3000, 3007, 6, 8, 7, 3007, 6. With the 8-attempt cap, at most seven of these
    // are requested after the original.
    boolean incrementPath = false;
    boolean decrementPath = false;
    boolean newPathCheck = false;

    boolean oldStylePath = false;
    boolean customOldStylePath = false;

    boolean increOldStylePath = false;
    boolean decreOldStylePath = false;

    boolean newPathCheckOnly = false;

    int retryCount = 0;

    // The first wait is 5000 ms; sleepForGivenTime returns the doubled value for the next wait.
    int sleepMultiplier = 1; // Default sleep time for first attempt
    long sleepTime = 5000 * sleepMultiplier;
    int responseCode = 0;
    boolean retry = false; // Sets to true if retry is needed.
    do {
      retry = false;
      HttpGet httpGet = null;
      String modifiedPath = chunkFile.getCloudStoragePath();
      try {
        httpGet = new HttpGet(downloadurl);
        httpGet.addHeader(
            HttpHeaders.AUTHORIZATION,
            BEARER + authorizationTokenElement.getAccessToken());
        httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
        httpGet.addHeader(
            HEADER_KEY_CONTENT_TYPE,
            "*" + "/" + "*");
        HttpClient httpclient = HttpClientUtil.getSSlConnection();

        int timeout = 3;

        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
            .setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();
        httpGet.setConfig(config);

        result = httpclient.execute(httpGet);
        responseCode = result.getStatusLine().getStatusCode();

        System.out.println("Retry Response status code: " + responseCode + " ...Download Path ...." + downloadurl);

        if (responseCode == 200) {

          return responseCode;
        } else if (responseCode == 401) {
          retry = true;
          retryCount++;
          sleepTime = sleepForGivenTime(sleepTime);
          authorizationTokenElement = Office365.getAccessToken(authorizationTokenElement);
        } else {
          retry = true;
          retryCount++;

          if (responseCode != 404) {// after a 404, the next path is tried without a sleep
            sleepTime = sleepForGivenTime(sleepTime);
          }

          if (responseCode == 404) {
            // try the alternative folder paths one after another

            String cloudPath = chunkFile.getCloudStoragePath();
            if (!increOldStylePath) {

              if (StringUtils.isNotEmpty(cloudPath)) {
                // A non-numeric stored path makes parseInt throw before the flag is set; the catch
                // below counts that as a failed attempt with a wait, and the same URL is requested
                // again.
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path + 1) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), "", cloudPath, pbFolderName);

              modifiedPath = cloudPath;
              increOldStylePath = true;
            } else if (!newPathCheckOnly && getRetryOdbFolderValue() > 0) {
              cloudPath = getRetryOdbFolderValue() + "";
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
                      pbFolderName);
              newPathCheckOnly = true;
              modifiedPath = cloudPath;

            } else if (!newPathCheck && getRetryOdbFolderValue() > 0) {

              cloudPath = chunkFile.getCloudStoragePath();
              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path + getRetryOdbFolderValue()) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
                      pbFolderName);
              newPathCheck = true;
              modifiedPath = cloudPath;
            } else if (!decrementPath) {
              cloudPath = chunkFile.getCloudStoragePath();

              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path - 1) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
                      pbFolderName);
              decrementPath = true;
              modifiedPath = cloudPath;

            } else if (!incrementPath) {
              cloudPath = chunkFile.getCloudStoragePath();
              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path + 1) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
                      pbFolderName);
              modifiedPath = cloudPath;
              incrementPath = true;

            } else if (!oldStylePath) {
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), "",
                      chunkFile.getCloudStoragePath(), pbFolderName);
              oldStylePath = true;

            } else if (!customOldStylePath && getRetryOdbFolderValue() > 0) {

              cloudPath = chunkFile.getCloudStoragePath();
              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path + getRetryOdbFolderValue()) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), "", cloudPath,
                      pbFolderName);
              customOldStylePath = true;
              modifiedPath = cloudPath;
            } else if (!decreOldStylePath) {
              cloudPath = chunkFile.getCloudStoragePath();

              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path - 1) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), "", cloudPath,
                      pbFolderName);

              decreOldStylePath = true;
              modifiedPath = cloudPath;
            }
          }

        }
      } catch (Exception e) {
        // An exception counts as an attempt just like a failed status, and it also waits first.
        retry = true;
        retryCount++;
        sleepTime = sleepForGivenTime(sleepTime);
        e.printStackTrace();
      }
    } while (retry && retryCount < 8);

    return responseCode;

  }

  /**
   * Builds the SharePoint REST url that returns the content of the given file.
   */
  public static String getLibraryDownloadUrl(
      String office365baseUrl, String fileName, String accountId, String userName,
      String suffixFolderPath, String pbFolderName) {

    // A non-empty userName becomes an extra folder under the PB folder; an empty one adds nothing,
    // and a null one throws NullPointerException.
    if (!userName.isEmpty()) {
      userName = "/" + userName;
    }

    // A null or empty library folder defaults to "PB".
    if (StringUtils.isEmpty(pbFolderName)) {
      pbFolderName = "PB";
    }
        String personalUrl = PERSONAL_URL;
    // An account id containing "sites/" already holds its own site path, so the "/personal/"
    // segment is replaced by a bare "/".
    if (accountId.contains("sites/")) {
      personalUrl = "/";
    }

    return office365baseUrl + personalUrl + getEmailId(accountId)
        + "/_api/web/GetFolderByServerRelativeUrl('" + personalUrl + getEmailId(accountId)
        + "/" + pbFolderName + userName + "/" + suffixFolderPath + "')" + "/Files('" + fileName + "')/$value";
  }

  private static String getEmailId(String emailId) {
    String replacedEmailId = emailId.replace(".", "_");
    replacedEmailId = replacedEmailId.replace("@", "_");
    return replacedEmailId;
  }

  /**
   * A constant 3000, always above 0, so every branch guarded by it is eligible; it serves both as
   * a folder name and as an offset added to the stored path.
   */
  private static int getRetryOdbFolderValue() {
    return 3000;
  }

  /**
   * Sleeps for the given number of milliseconds and returns twice that value for the next wait,
   * for example 5000 to 10000. If interrupted it returns the value unchanged, and the interrupt
   * status stays cleared, as Thread.sleep leaves it.
   */
  private static long sleepForGivenTime(long sleepTime) {
    try {
      Thread.sleep(sleepTime);
      int sleepMultiplier = 2;
      sleepTime = sleepTime * sleepMultiplier;
    } catch (InterruptedException ie) {
      // Do nothing.
    }
    return sleepTime;
  }

  /**
   * Derives the per-device folder name from the md5 of the device UUID, in base 36.
   * This will impact already uploaded data. Cannot be changed without bulk migration.
   * 
   * @param deviceUUID
   * @return
   */
  private static String getUniqueODUserFolder(String deviceUUID) {

    String convertedString = "";
    if (!StringUtils.isEmpty(deviceUUID)) {

      String md5Val = MD5Generator.generateMD5OfString(deviceUUID);
      // Reads the first 8 bytes of the MD5Generator string, in the platform default charset, as a
      // big-endian long and writes it in base 36, which may carry a leading minus sign. A string
      // shorter than 8 bytes would throw BufferUnderflowException; an empty or null UUID returns
      // an empty string.
      Long hashValue = ByteBuffer.wrap(md5Val.getBytes()).getLong();
      convertedString = Long.toString(hashValue, 36);
    }
    return convertedString;
  }

  public static boolean deleteFileFromODB(
      PciAuthorizationTokenElement pciTokenElement, String fileName, String cloudStoragePath,
      String deviceUUID) {
    HttpResponse result;

    // A null chunk name hashes to null, and the replaceAll call then throws NullPointerException,
    // which the caller in main does not catch.
    String cloudFileName = convertStringTOBase64(fileName);
    cloudFileName = cloudFileName.replaceAll("/", "_");

    String userNameInPath = "";
    if (!StringUtils.isEmpty(deviceUUID)) {
      userNameInPath = getUniqueODUserFolder(deviceUUID);
      System.out.println("....device unique id ....... " + userNameInPath);
    }
    // The file is located by probing alternative folders; a null result or an empty URL means no
    // probe answered 200, so nothing is deleted.
    FileStatusElement fileStatus = getFilePathToDelete(pciTokenElement, cloudFileName, cloudStoragePath);
    if (fileStatus == null || StringUtils.isEmpty(fileStatus.getDeleteFileUrl())) {
      System.out.println("File not found on any path so return false ");
      return false;
    }
    String deleteUrl = fileStatus.getDeleteFileUrl();
    // strip the trailing "/$value"
    String deleteFileUrl = deleteUrl.substring(0, deleteUrl.length() - 7);
    // Makes at most two attempts: only a 401 repeats, after a token refresh. Any other non-200
    // status ends the loop with false, and an exception returns false at once.
    int retryCount = 0;
    boolean success = false;
    boolean retry = false;
    do {
      retry = false;
      System.out.println(retryCount + "..retrycount...url>>>>>>>>>>>"
          + deleteFileUrl);
      HttpPost httpPost = new HttpPost(deleteFileUrl);
      httpPost.addHeader(
          HttpHeaders.AUTHORIZATION,
          BEARER + pciTokenElement.getAccessToken());
      httpPost.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
      // The delete is sent as a POST with the X-HTTP-Method override header, the form the
      // SharePoint REST interface accepts for DELETE.
      httpPost.addHeader("X-HTTP-Method", "DELETE");

      try {

        HttpClient httpclient = HttpClientUtil.getSSlConnection();

        int timeout = 3;

        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout * 1000)
            .setConnectionRequestTimeout(timeout * 1000).setSocketTimeout(timeout * 1000).build();
        httpPost.setConfig(config);

        result = httpclient.execute(httpPost);
        int responseCode = result.getStatusLine().getStatusCode();
        System.out.println(" Delete Response Code.." + responseCode);
        if (responseCode == 200) {
          success = true;
        } else if (responseCode == 401) {
          System.out.println("inside get access token...");
          retry = true;
          retryCount++;
          pciTokenElement = Office365.getAccessToken(
              pciTokenElement);
        }
        System.out.println("retry...."+retry+" count:"+retryCount);
      } catch (Exception e) {
        System.out.println("error while trying to delete file...." + e.getMessage());
        System.out.println("error while trying to delete file...." + e);
        return success;
      }

    } while (retry && retryCount < 2);

    return success;

  }

  public static String getZallaviaLibraryUrl(
      String office365baseUrl, String accountId, String userName, String suffixFolderPath, String pbFolderName) {
    
    

    if (!userName.isEmpty()) {
      userName = "/" + userName;
    }

    if (StringUtils.isEmpty(pbFolderName)) {
      pbFolderName = "PB";
    }

    String personalSite = getPersonalSite(office365baseUrl,accountId);
    String personalUrl = PERSONAL_URL;
    if(accountId.contains("sites/")){
      personalUrl = "/";
    }
    return personalSite + "/_api/web/GetFolderByServerRelativeUrl('" + personalUrl
        + getEmailId(accountId) + "/" + pbFolderName + userName
        + "/" + suffixFolderPath + "/')";
  }

  

  /**
   * Site accounts get base + "/" + mangled id, all other accounts base + "/personal/" + mangled
   * id, which matches the prefix getLibraryDownloadUrl writes before "/_api".
   */
  public static String getPersonalSite(String office365baseUrl, String accountId) {
    if(accountId.contains("sites/")){
      return office365baseUrl +"/"+ getEmailId(accountId);
    } else {
      return office365baseUrl + PERSONAL_URL + getEmailId(accountId);
    }
  }


  /**
   * Probes up to 8 folder URLs for the hashed name, using the same waits and 401 handling as the
   * download retry but without the bare-3000 step and without explicit timeouts. On a 200 it
   * returns the element with deleteStatus true and the found URL. Otherwise the element keeps no
   * URL, and its status code is the last one received.
   */
  public static FileStatusElement getFilePathToDelete(PciAuthorizationTokenElement authorizationTokenElement, String fileName,
      String chunkFilePath) {
    FileStatusElement fileStatusElement = new FileStatusElement();
    HttpResponse result;
    String pbFolderName = "PB";

    String userNameInPath = "";

    String downloadurl =
        getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(), fileName,
            authorizationTokenElement.getAccountId(), userNameInPath, chunkFilePath,
            pbFolderName);

    // For stored path "7" the 404 sequence is 8, 3007, 6, 8, 7, 3007, 6: seven alternatives that,
    // with the original, use exactly the 8 allowed attempts.
    boolean incrementPath = false;
    boolean decrementPath = false;
    boolean newPathCheck = false;

    boolean oldStylePath = false;
    boolean customOldStylePath = false;

    boolean increOldStylePath = false;
    boolean decreOldStylePath = false;

    int retryCount = 0;
    int responseCode;

    int sleepMultiplier = 1; // Default sleep time for first attempt
    long sleepTime = 5000 * sleepMultiplier;
    boolean retry = false; // Sets to true if retry is needed.
    do {
      retry = false;
      HttpGet httpGet = null;
      String modifiedPath = chunkFilePath;

      try {
        System.out.println(downloadurl + "......attempt url........" + retryCount);
        httpGet = new HttpGet(downloadurl);
        httpGet.addHeader(
            HttpHeaders.AUTHORIZATION,
            BEARER + authorizationTokenElement.getAccessToken());
        httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
        httpGet.addHeader(HEADER_KEY_CONTENT_TYPE, "*" + "/" + "*");

        System.out.println(" without proxy ...");
        HttpClient httpclient = HttpClientUtil.getSSlConnection();

        result = httpclient.execute(httpGet);
        responseCode = result.getStatusLine().getStatusCode();
        // The status is overwritten on each answered attempt; attempts that throw leave the
        // previous value, and the element holds 0 only if no request was answered.
        fileStatusElement.setDeleteStatuscode(responseCode);

        System.out.println(">>>>>>>>>>>>>>>>>file Response status code: "
            + responseCode);

        if (responseCode == 200) {
          System.out.println("File found so return path is " + downloadurl);
          fileStatusElement.setDeleteStatus(true);
          fileStatusElement.setDeleteFileUrl(downloadurl);
          return fileStatusElement;
        } else if (responseCode == 401) {

          retry = true;
          retryCount++;
          sleepTime = sleepForGivenTime(sleepTime);
          authorizationTokenElement = Office365.getAccessToken(
              authorizationTokenElement);
        } else {
          retry = true;
          retryCount++;
          if (responseCode != 404) {// after a 404, the next path is tried without a sleep
            sleepTime = sleepForGivenTime(sleepTime);
          }
          System.out.println(
              "..retry attempt for response code ...." + responseCode + "...." + retryCount);
          if (responseCode == 404) {
            // try the alternative folder paths one after another

            String cloudPath = chunkFilePath;
            if (!increOldStylePath) {

              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path + 1) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), "", cloudPath, pbFolderName);

              modifiedPath = cloudPath;
              System.out.println("...increOldStylePath..." + modifiedPath);
              increOldStylePath = true;
            } else if (!newPathCheck && getRetryOdbFolderValue() > 0) {

              cloudPath = chunkFilePath;
              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path + getRetryOdbFolderValue()) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
                      pbFolderName);
              newPathCheck = true;
              modifiedPath = cloudPath;
              System.out.println("...newPathCheck ..." + modifiedPath);
            } else if (!decrementPath) {

              cloudPath = chunkFilePath;

              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path - 1) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
                      pbFolderName);
              decrementPath = true;
              modifiedPath = cloudPath;
              System.out.println("...decre new path..." + modifiedPath);
            } else if (!incrementPath) {
              cloudPath = chunkFilePath;
              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path + 1) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), userNameInPath, cloudPath,
                      pbFolderName);
              modifiedPath = cloudPath;
              System.out.println("...incre new path..." + modifiedPath);
              incrementPath = true;
            } else if (!oldStylePath) {
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), "", chunkFilePath,
                      pbFolderName);
              oldStylePath = true;
              System.out.println("...oldStylePath restore ...");
            } else if (!customOldStylePath && getRetryOdbFolderValue() > 0) {

              cloudPath = chunkFilePath;
              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path + getRetryOdbFolderValue()) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), "", cloudPath,
                      pbFolderName);
              customOldStylePath = true;
              modifiedPath = cloudPath;
              System.out.println("...customOldStylePath retryodbValue ..." + modifiedPath);
            } else if (!decreOldStylePath) {
              cloudPath = chunkFilePath;

              if (StringUtils.isNotEmpty(cloudPath)) {
                int path = Integer.parseInt(cloudPath);
                cloudPath = (path - 1) + "";
              }
              downloadurl =
                  getLibraryDownloadUrl(
                      authorizationTokenElement.getSharePointUrl(), fileName,
                      authorizationTokenElement.getAccountId(), "", cloudPath,
                      pbFolderName);

              decreOldStylePath = true;
              modifiedPath = cloudPath;
              System.out.println("...decreOldStylePath..." + modifiedPath);
            }
          }
        }
      } catch (Exception e) {
        retry = true;
        retryCount++;
        sleepTime = sleepForGivenTime(sleepTime);
        System.out.println("Exception While Retying Download File From One Drive :" + e.getMessage());
      }
    } while (retry && retryCount < 8);

    return fileStatusElement;

  }


  /**
   * Asks for the item count of PB/<cloudStoragePath> and returns it, or 0 when the folder answers
   * with anything but 200 or the body cannot be parsed. A 401 is retried once, by recursion with
   * tokenRefreshed true, so a second 401 falls through to the not-found branch.
   */
  public static int getCountOfFilesInFolder(
      PciAuthorizationTokenElement pciTokenElement,
      String cloudStoragePath, boolean tokenRefreshed) {
	  
	String userNameToGetUrl = "";
	String pbFolderName = "PB";  
    String zallaViaFolderPath = getZallaviaLibraryUrl(pciTokenElement.getSharePointUrl(),pciTokenElement.getAccountId(),
    		userNameToGetUrl,cloudStoragePath,pbFolderName);
    
    int count = 0;
    String fileUrl = zallaViaFolderPath + "/itemcount";
    HttpGet httpGet = new HttpGet(fileUrl);
    httpGet.addHeader(
        HttpHeaders.AUTHORIZATION,
        BEARER + pciTokenElement.getAccessToken());
    httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
    HttpResponse result = null;
    try {
      HttpClient httpclient = HttpClientUtil.getSSlConnection();
      
      result = httpclient.execute(httpGet);
      int statusCode = result.getStatusLine().getStatusCode();
      if (statusCode == 401 && !tokenRefreshed) {      
    	  pciTokenElement = Office365.getAccessToken(pciTokenElement);
  
        return getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, true);

      } else if (statusCode == 200) {
        String json = EntityUtils.toString(result.getEntity());

        JSONObject jsonObject = new JSONObject(json);
        // optString gives the nested "d" object back as text, which is parsed again; a body of
        // {"d":{"ItemCount":42}} yields 42. A missing key gives "", which fails to parse, so the
        // catch leaves the count at 0.
        String itemCount = jsonObject.optString("d");
        if (itemCount != null) {
          jsonObject = new JSONObject(itemCount);
          itemCount = jsonObject.optString("ItemCount");
          count = Integer.parseInt(itemCount);
        }
      } else {
        System.out.println(" path doesnot exists ......... "+statusCode);
      }
    } catch (Exception e) {
      System.out.println(e+"");
      System.out.println("Exception While Getting Count of Files In Folder :" + e.getMessage());
    } finally {
      // Releasing the connection in finally frees the pooled connection whether the call returned,
      // failed or recursed.
      httpGet.releaseConnection();
    }
    return count;
  }
  
  /**
   * Picks one of 101 CHUNK_DETAIL shards from the md5, with the same formula as getChunkFiles with
   * a count of 101; Math.abs after the modulo keeps the index in 0..100, for example a hash of
   * -205 maps to 3.
   */
  private static String getChunkDetailCollections(String md5) {

    int hashCode = Arrays.hashCode(md5.getBytes());
    int chunkDetailDest = Math.abs(hashCode % 101);
    return "CHUNK_DETAIL_" + chunkDetailDest;
  }
}
