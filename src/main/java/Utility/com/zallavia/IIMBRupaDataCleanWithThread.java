/*
 * Walks a Mongo collection of chunk records for one user and, for each chunk not yet processed,
 * deletes the matching file through the SharePoint REST folder API and then removes or flags its
 * metadata records. main loads settings from a properties file, resolves the user's cloud account
 * id and the first stored token document, logs file counts for folders 0 to 200, and then starts a
 * fixed pool of workers. A one-second Timer replaces each finished worker with a new one. Workers
 * share the static page counter skipValue, advanced by getSkipValue and wrapped by reduceSkip, to
 * choose which page of pending chunks each reads. getFilePathToDelete finds a file by probing its
 * stored folder and several neighbouring folders, and deleteFileFromODB then deletes it.
 */
package Utility.com.zallavia;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.result.DeleteResult;
import com.zallavia.pcbd.domain.PciAuthorizationTokenElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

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

//One Time Script to delete chunks from the backup of a single user
/**
 * The Class IIMBRupaDataCleanWithThread.
 */
public class IIMBRupaDataCleanWithThread {

    /** The Constant PERSONAL_URL. */
    private static final String PERSONAL_URL = "/personal/";

    /** The Constant BEARER. */
    private static final String BEARER = "Bearer ";

    /** The Constant HEADER_KEY_ACCEPT. */
    public static final String HEADER_KEY_ACCEPT = "Accept";

    /** The Constant HEADER_VALUE_APPLICATION_JSON. */
    public static final String HEADER_VALUE_APPLICATION_JSON = "application/json;odata=verbose";

    /** The header key content type. */
    public static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";

    /** The header key gateway type. */
    public static final String HEADER_KEY_GATEWAY_TYPE = "gatewayType";

    /**
     * Shared page counter for all workers. getSkipValue increments it before each read, so a
     * configured value of 0 makes the first page read start one page in, and reduceSkip sets it to
     * -1 so the next increment yields page 0.
     */
    private static int skipValue = 0;

    /**
     * Single refill task created by checkThreadStatusAndStartUpdate; the null check there keeps
     * repeated calls from scheduling a second task.
     */
    private static TimerTask backupTimerTask = null;

    /**
     * Timer thread that runs the refill task; a Timer built with the no-argument constructor is
     * not a daemon, so it keeps the process alive after main returns.
     */
    private static Timer timer = null;

    private static int count = 0;

    int deviceuuidCount = 0;

    /**
     * Pool size, which is also the number of jobs submitted at start and the page threshold at
     * which reduceSkip wraps the counter.
     */
    private static int threads;

    /**
     * Page size: the number of chunk documents each job reads, and the unit multiplied by the page
     * number to get the skip.
     */
    private static int limit;

    /**
     * Running total of chunk documents visited by all jobs; it is incremented under the class lock
     * and only printed.
     */
    private static int proccessCount = 0;

    /**
     * Requires the path of a properties file as args[0]. Every key read below must be present,
     * because toString is called on each value and a missing key stops start-up.
     */
    public static void main(String[] args) throws ConfigurationException, JsonParseException,
            JsonMappingException, IOException {

        PropertiesConfiguration config = null;
        
        config = new PropertiesConfiguration(args[0]);

        String mongoIP = config.getProperty("mongoIP").toString();
        String mongoPort = config.getProperty("mongoPort").toString();
        // deviceUUID is read only for its presence: the value is discarded, but a missing key
        // still stops the run.
        config.getProperty("deviceUUID").toString();
        String userName = config.getProperty("userName").toString();
        String chunkCollName = config.getProperty("chunkCollName").toString();
        String thread = config.getProperty("thread").toString();
        String skip = config.getProperty("skip").toString();
        String limitValue = config.getProperty("limit").toString();

        // skip, limit and thread must be integer strings, or Integer.parseInt throws before any
        // connection is made.
        skipValue = Integer.parseInt(skip);

        limit = Integer.parseInt(limitValue);

        threads = Integer.parseInt(thread);

        // An empty host aborts with ArrayIndexOutOfBoundsException before a client is created.
        if (StringUtils.isEmpty(mongoIP)) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // The database name is the last URI segment, and uri.getDatabase() below reads it back, so
        // the two cannot diverge.
        MongoClientURI uri = new MongoClientURI(
                "mongodb://USERNAME:PASSWORD@" + mongoIP + ":" + mongoPort + "/" + "zallavia001");
        MongoClient client = new MongoClient(uri);

        MongoDatabase db = client.getDatabase(uri.getDatabase());

        System.out.println(Thread.currentThread().getName() + " connectivity success  ");

        // Fetch user
        MongoCollection userDBCollection = db.getCollection("USER");

        // Takes the first USER document with the configured userName; if none matches,
        // userDBObject is null and the next line throws.
        Document userDBObject = (Document) userDBCollection
                .find(new Document("userName", userName)).first();
        // Cloud account id: odbLoginId when it is non-empty, otherwise emailId. It becomes both
        // the accountId and the emailId of the token element, and getEmailId later turns it into
        // the account segment of every URL.
        String userODBID = StringUtils.isEmpty(userDBObject.getString("odbLoginId")) ? userDBObject.getString("emailId") : userDBObject.getString("odbLoginId");

        // Fetch token details for user
        MongoCollection tokenCollection = db.getCollection("PCI_AUTHORIZATION_TOKENS");
        MongoCollection chunkCollDB = db.getCollection("CHUNK_DETAIL");

        // Only the first token document is read, so that one entry's client, secret and tokens are
        // applied to this user's account.
        Document tokenDoc = (Document) tokenCollection.find().first();

        // The token element combines the stored token document with this user's account id; all
        // folder URLs and bearer headers are built from it.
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

        // Collection scanned for pending chunks, named by the upper-cased chunkCollName.
        // CHUNK_DETAIL above is where a record is removed when its hashed collection holds none.
        MongoCollection chunksDBCollection = db.getCollection(chunkCollName.toUpperCase());

        int totalCount = 0;

        // Counts files in the folders named 0 through 200 inclusive, which takes 201 requests. The
        // total is only logged and does not limit the work below.
        for (int i = 0; i <= 200; i++) {

            int itemCount = getCountOfFilesInFolder(pciAuthorizationTokenElement, ""+i, false);
            totalCount = itemCount + totalCount;
            System.out.println(Thread.currentThread().getName() 
                    + " ************* ITEM COUNT********* for " + i + " " + itemCount);
        }

        System.out.println(
                Thread.currentThread().getName() + " ................totalCount...." + totalCount);

        // The completion service queues each finished job's Future, which the Timer task takes as
        // the signal that a slot is free.
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        CompletionService<String> pool = new ExecutorCompletionService<>(executor);

        // The Timer starts before the first jobs are submitted; its take() simply blocks until the
        // first job completes.
        checkThreadStatusAndStartUpdate(db, chunkCollDB, pciAuthorizationTokenElement,
                chunksDBCollection, pool);

        // Submits one job per pool thread. After this, new jobs come only from the Timer task, one
        // per completed job, so at most "threads" jobs are queued or running at once.
        for (int i = 0; i < threads; i++) {
            System.out.println(Thread.currentThread().getName() 
                    + " Creating thread for first time>>>>>>>>> i value::");
            callcheckChunksInCloud(db, chunkCollDB, pciAuthorizationTokenElement, chunksDBCollection,
                    pool);

        }
    }

    /**
     * Creates the Timer and its task once. schedule uses a fixed delay, so each run starts one
     * second after the previous run finishes, and a run waiting in take() holds back later runs.
     */
    public static void checkThreadStatusAndStartUpdate(final MongoDatabase db,
            final MongoCollection chunkCollDB,
            final PciAuthorizationTokenElement pciAuthorizationTokenElement,
            final MongoCollection chunksDBCollection, final CompletionService<String> pool) {
        if (timer == null) {
            timer = new Timer();
        }
        if (backupTimerTask == null) {
            backupTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Every exception, including an interrupt of take(), is swallowed so that the
                    // Timer thread keeps running; an exception escaping a TimerTask would cancel
                    // the Timer.
                    try {

                        // take() blocks until some job finishes and returns that job's completed
                        // Future, so each run replaces at most one finished job.
                        Future<String> future = pool.take();

                        if (future.isDone()) {
                            callcheckChunksInCloud(db, chunkCollDB, pciAuthorizationTokenElement,
                                    chunksDBCollection, pool);
                        }
                    } catch (Exception e) {
                    }

                }

            };

            timer.schedule(backupTimerTask, 1000, 1000);

        }

    }

    // INVOKE Running Multi-Thread
    private static void callcheckChunksInCloud(final MongoDatabase db, final MongoCollection chunkCollDB,
            final PciAuthorizationTokenElement pciAuthorizationTokenElement,
            final MongoCollection chunksDBCollection, final CompletionService<String> pool) {
        // Wraps one page run. Exceptions are printed rather than rethrown, so the Future completes
        // normally and still triggers a replacement job.
        Runnable uploadJob = () -> {
            try {

                checkChunksInCloud(db, chunkCollDB, pciAuthorizationTokenElement,
                        chunksDBCollection);

            } catch (Exception e) {
                e.printStackTrace();
            }

        };
        // submit(runnable, "") gives the Future a fixed result of ""; the Timer task only needs to
        // know that it has completed.
        pool.submit(uploadJob, "");
    }

    /**
     * Processes one page of pending chunks. For each chunk that has an md5 it deletes the cloud
     * file, and removes the metadata record when that delete succeeds; it flags every visited
     * document deleted:true so that it leaves the pending set.
     */
    private static void checkChunksInCloud(final MongoDatabase db,
            final MongoCollection chunkColl,
            final PciAuthorizationTokenElement pciAuthorizationTokenElement,
            final MongoCollection chunksDBCollection) {
        
        // Pending means newRef is false and no deleted field exists. Documents flagged below no
        // longer match, so the result set shrinks as jobs finish.
        BasicDBObject andQuery = new BasicDBObject();
        List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
        whereQuery.add(new BasicDBObject("newRef", false));
        whereQuery.add(new BasicDBObject("deleted", new BasicDBObject("$exists", false)));
        andQuery.put("$and", whereQuery);

        // Page number example: with limit 500 and skipValue starting at 0, the first job gets 1
        // and reads documents 500 to 999. Page 0 is read only after reduceSkip has set the counter
        // to -1.
        int skip = getSkipValue();

        FindIterable<Document> chunksList = null;

        // A page number of 0 or less reads from the start, with no skip.
        if (skip > 0) {
            chunksList = chunksDBCollection.find(andQuery).skip(skip * limit).limit(limit);

        } else {
            chunksList = chunksDBCollection.find(andQuery).limit(limit);
        }

        for (Document chunkDetail : chunksList) {

            // The class lock makes the increment atomic across pool threads; the value printed
            // later is read without the lock and may already include other threads' increments.
            synchronized (IIMBRupaDataCleanWithThread.class) {
                proccessCount++;
            }

            // Chunks without an md5 skip both the cloud delete and the metadata delete, but are
            // still flagged below.
            if (!StringUtils.isEmpty(chunkDetail.getString("md5"))) {
                System.out.println(Thread.currentThread().getName()
                        + " *********************************************Started************************************"
                        + chunkDetail.toJson());

                // True only when the file was located and the delete request returned 200; a
                // missing file or a failed request leaves the records in place.
                boolean respose = deleteFileFromODB(pciAuthorizationTokenElement,
                        chunkDetail.getString("cloudChunkName"),
                        chunkDetail.getString("cloudStoragePath"));

                System.out.println(Thread.currentThread().getName() 
                        + " ````````!!!!!!!!!!!!!!!!!!!!!!!..................." + respose);

                if (respose) {

                    BasicDBObject idQuery = new BasicDBObject("_id",
                            chunkDetail.getObjectId("_id"));

                    String md5 = chunkDetail.getString("md5");

                    // The md5 picks one of 101 hashed collections. A deleted count of zero there
                    // means the record lives elsewhere, so the same _id is removed from chunkColl,
                    // which main supplies as CHUNK_DETAIL.
                    MongoCollection chunkSharded = db
                            .getCollection(getChunkDetailCollections(md5));
                    DeleteResult deleteOne = chunkSharded.deleteOne(idQuery);

                    if(deleteOne.getDeletedCount()==0) {
                        System.out.println(Thread.currentThread().getName() + " chunk delete in chunkDetail");
                        chunkColl.findOneAndDelete(idQuery);
                    }else {
                        System.out.println(Thread.currentThread().getName() + " chunk deleted in chunk sharded....");
                    }
                } else {
                    System.out.println(Thread.currentThread().getName() + " File not present in cloud............"+chunkDetail.toJson());
                }

            }

            // Every document on the page is flagged whatever the outcome above, so failed or
            // md5-less chunks are not picked up again by later pages.
            BasicDBObject chunkSearchQuery = new BasicDBObject();
            chunkSearchQuery.append("_id", chunkDetail.get("_id"));
            BasicDBObject chunkUpdateFields = new BasicDBObject();

            chunkUpdateFields.append("deleted", true);
            BasicDBObject chunkUpdateQuery = new BasicDBObject();
            chunkUpdateQuery.append("$set", chunkUpdateFields);

            chunksDBCollection.updateOne(chunkSearchQuery, chunkUpdateQuery);

            System.out.println(Thread.currentThread().getName() 
                    + " *********************************************ENDED************************************ " + proccessCount);

        }
        // Called once per finished page. With threads set to 4, a job ending while the counter is
        // 4 or more wraps it, and the next page taken is 0.
        reduceSkip();
    }

    /**
     * Synchronized so that concurrent jobs each receive a distinct page number; it returns the
     * incremented value, so a counter at 3 becomes 4 and 4 is returned.
     */
    public static synchronized int getSkipValue() {
        ++skipValue;

        return skipValue;
    }
    
    /**
     * Shares the class lock with getSkipValue. Setting -1 rather than 0 makes the next increment
     * return 0, which selects the first page with no skip.
     */
    public static synchronized void reduceSkip() {
        if (skipValue >= threads) {
            System.out.println(Thread.currentThread().getName() + " Inside Skip to 0");
            skipValue = -1;
        }
    }

    /**
     * Builds the cloud file name. The chunk name's MD5 digest (16 bytes) is Base64-encoded to 24
     * characters, and the last two, the padding "==", are cut to leave 22. Each '/' is then
     * replaced by '_' so the name is usable inside a path. A null name returns null.
     */
    private static String convertStringTOBase64(String name) {
        String base64EncodeString = null;

        if (name != null) {

            byte[] bytes = DigestUtils.md5(name);
            byte[] bytesEncoded = Base64.encodeBase64(bytes);
            base64EncodeString = new String(bytesEncoded);

            base64EncodeString = base64EncodeString.substring(0, base64EncodeString.length() - 2);

            base64EncodeString = base64EncodeString.replaceAll("/", "_");
        }

        return base64EncodeString;
    }

    /**
     * Builds the file-download URL from the base, the folder root, the account segment, a folder
     * lookup of PB[/userName]/suffix, and Files('name')/$value. Example with an empty userName,
     * suffix "5" and the default folder:
     * <base>/personal/<acct>/_api/web/GetFolderByServerRelativeUrl('/personal/<acct>/PB/5')/Files('<name>')/$value.
     */
    public static String getLibraryDownloadUrl(String office365baseUrl, String fileName,
            String accountId, String userName, String suffixFolderPath, String pbFolderName) {

        // A non-empty userName gains a leading '/', so an empty one adds nothing to the folder
        // path.
        if (!userName.isEmpty()) {
            userName = "/" + userName;
        }

        if (StringUtils.isEmpty(pbFolderName)) {
            pbFolderName = "PB";
        }

        String personalUrl = PERSONAL_URL;

        // Account ids containing "sites/" use "/" as the root instead of "/personal/", in both the
        // site part and the folder part.
        if (accountId.contains("sites/")) {
            personalUrl = "/";
        }

        return office365baseUrl + personalUrl + getEmailId(accountId) + "/_api/web/GetFolderByServerRelativeUrl('" + personalUrl
                + getEmailId(accountId) + "/" + pbFolderName + userName + "/"+ suffixFolderPath+"')" + "/Files('"
                + fileName + "')/$value";
    }

    /**
     * Maps an account id to its URL segment by replacing every '.' and '@' with '_'.
     */
    private static String getEmailId(String emailId) {
        String replacedEmailId = emailId.replace(".", "_");
        replacedEmailId = replacedEmailId.replace("@", "_");
        return replacedEmailId;
    }

    /**
     * Offset between a folder number and its alternate folder, so folder 7 is also probed as 3007.
     * Because the value is positive, the "> 0" guards in getFilePathToDelete always pass.
     */
    private static int getRetryOdbFolderValue() {
        return 3000;
    }

    /**
     * Sleeps, then returns double the time for the next back-off: 5000 becomes 10000, then 20000.
     * An interrupted sleep returns the input unchanged.
     */
    private static long sleepForGivenTime(long sleepTime) {
        try {
            Thread.sleep(sleepTime);
            int sleepMultiplier = 2;
            sleepTime = sleepTime * sleepMultiplier;
        } catch (InterruptedException e) {
            // ignore
        }
        return sleepTime;
    }

    /**
     * Locates the file with getFilePathToDelete, then sends a POST carrying X-HTTP-Method: DELETE
     * to that file's REST resource. It returns true only for a 200 response.
     */
    public static boolean deleteFileFromODB(PciAuthorizationTokenElement pciTokenElement,
            String fileName, String cloudStoragePath) {



        String cloudFileName = convertStringTOBase64(fileName);

        cloudFileName = cloudFileName.replaceAll("/", "_");

        String deleteurl = getFilePathToDelete(pciTokenElement, cloudFileName, cloudStoragePath);

        // A null or empty result means none of getFilePathToDelete's eight attempts returned 200.
        if (StringUtils.isEmpty(deleteurl)) {
            System.out.println(Thread.currentThread().getName() 
                    + " File not found on any path so return false ");
            return false;
        }

        // strip the trailing "/$value" from the download url
        String deleteFileUrl = deleteurl.substring(0, deleteurl.length() - 7);

        boolean retry;
        int retryCount = 0;
        boolean success = false;

        // At most two requests are made. A 401 refreshes the token and repeats the request, a
        // second 401 ends the loop with false, and any other non-200 status ends it at once
        // without a retry.
        do {
            retry = false;
            System.out.println(retryCount + "..retrycount...url>>>>>>>>>>>" + deleteFileUrl);
            HttpPost httpPost = new HttpPost(deleteFileUrl);

            httpPost.addHeader("Authorization",
                    BEARER + pciTokenElement.getAccessToken());
            httpPost.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
            httpPost.addHeader("X-HTTP-Method", "DELETE");

            HttpResponse result = null;
            try {
                HttpClient httpclient = HttpClientUtil.getSSlConnection();

                // Connect, connection-request and socket timeouts are each 3 s for the delete; the
                // probe GETs set no request config.
                int timeout = 3;

                int timeoutMilli = timeout * 1000;

                RequestConfig config = RequestConfig.custom().setConnectTimeout(timeoutMilli)
                        .setConnectionRequestTimeout(timeoutMilli).setSocketTimeout(timeoutMilli)
                        .build();

                httpPost.setConfig(config);

                result = httpclient.execute(httpPost);

                int responseCode = result.getStatusLine().getStatusCode();
                System.out.println(Thread.currentThread().getName() 
                        + "  Delete Response Code.." + responseCode);

                if (responseCode == 200) {
                    success = true;
                } else if (responseCode == 401) {
                    System.out.println(Thread.currentThread().getName() + " inside get access token...");
                    retry = true;
                    retryCount++;
                    // The next attempt builds its Authorization header from the element returned
                    // here.
                    pciTokenElement = Office365
                            .getAccessToken(pciTokenElement);
                }

                System.out.println(Thread.currentThread().getName() 
                        + " retry...." + retry + " count:" + retryCount);

            } catch (Exception e) {

                System.out.println(Thread.currentThread().getName() + " error while trying to delete file...." + e.getMessage());

                System.out.println(Thread.currentThread().getName() + " error while trying to delete file...." + e);

                // An exception ends the delete with false, and no retry is made for network errors
                // or timeouts.
                return success;
            }
        } while (retry && retryCount < 2);

        return success;
    }

    /**
     * Same folder path as getLibraryDownloadUrl, but it ends at the folder itself with a trailing
     * '/' and no Files(...) segment. getPersonalSite supplies the site prefix, so both builders
     * must agree on the "sites/" rule.
     */
    public static String getZallaviaLibraryUrl(String office365baseUrl, String accountId,
            String userName, String suffixFolderPath, String pbFolderName) {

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

        return personalSite + "/_api/web/GetFolderByServerRelativeUrl('" + personalUrl
                + getEmailId(accountId) + "/" + pbFolderName + userName + "/"+ suffixFolderPath +"/')";
    }

    /**
     * Site prefix: base + "/" + account segment for ids containing "sites/", otherwise base +
     * "/personal/" + account segment.
     */
    public static String getPersonalSite(String office365baseUrl, String accountId) {

        if (accountId.contains("sites/")) {

            return office365baseUrl + "/"
                    + getEmailId(accountId);
        }

        return office365baseUrl + PERSONAL_URL + getEmailId(accountId);
    }

    /**
     * Probes with GET until a URL returns 200, and returns that URL; after eight attempts it
     * returns null. A 401 sleeps and refreshes the token, a 404 switches to the next alternate
     * folder without sleeping, and any other status or exception sleeps and retries the same URL.
     */
    public static String getFilePathToDelete(PciAuthorizationTokenElement authorizationTokenElement,
            String fileName, String chunkFilePath) {

        String pbFolderName = "PB";

        String userNameInPath = "";
        
        String downloadurl = getLibraryDownloadUrl(authorizationTokenElement.getSharePointUrl(),
                fileName, authorizationTokenElement.getAccountId(), userNameInPath, chunkFilePath,
                pbFolderName);

        boolean retry;
        boolean incrementPath = false;
        boolean decrementPath = false;
        boolean newPathCheck = false;
        boolean oldStylePath = false;
        boolean customOldStylePath = false;

        boolean increOldStylePath = false;
        boolean decreOldStylePath = false;

        int retryCount = 0;

        int sleepMultiplier = 1;

        // Back-off starts at 5 s and doubles with each sleeping retry, so a run of non-404
        // failures waits 5, 10, 20 s and so on.
        long sleepTime = 5000L
                * sleepMultiplier;

        do {
            retry = false;
            HttpGet httpGet = null;
            String modifiedPath = chunkFilePath;
            try {
                System.out.println(downloadurl + "......attempt url........" + retryCount);

                httpGet = new HttpGet(downloadurl);

                httpGet.addHeader("Authorization",
                        BEARER + authorizationTokenElement.getAccessToken());
                httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
                httpGet.addHeader(HEADER_KEY_CONTENT_TYPE,
                        "*/*");

                System.out.println(Thread.currentThread().getName() + "  without proxy ...");
                HttpClient httpclient = HttpClientUtil.getSSlConnection();

                HttpResponse result = httpclient.execute(httpGet);

                int responseCode = result.getStatusLine().getStatusCode();

                System.out.println(
                        Thread.currentThread().getName() + " >>>>>>>>>>>>>>>>>file Response status code: " + responseCode);

                if (responseCode == 200) {
                    System.out.println(Thread.currentThread().getName() + " File found so return path is " + downloadurl);
                    return downloadurl;
                } else if (responseCode == 401) {
                    retry = true;
                    retryCount++;
                    sleepTime = sleepForGivenTime(sleepTime);
                    authorizationTokenElement = Office365
                            .getAccessToken(authorizationTokenElement);

                } else {
                    if (responseCode != 200) {
                        retry = true;
                        retryCount++;
                        if (responseCode != 404) {
                            sleepTime = sleepForGivenTime(sleepTime);
                        }

                        System.out.println(Thread.currentThread().getName() 
                                + " ..retry attempt for response code ...." + responseCode
                                + "...." + retryCount);

                        // on 404 try the neighbouring and legacy folder layouts one after another
                        if (responseCode == 404) {
                            // Alternates are tried in a fixed order, one per 404: folder+1,
                            // folder+3000, folder-1, folder+1 again, the original folder,
                            // folder+3000, folder-1. For folder "7" that is 8, 3007, 6, 8, 7,
                            // 3007, 6. The first request plus these seven alternates use exactly
                            // the eight attempts allowed.
                            if (!increOldStylePath) {
                                String cloudPath = chunkFilePath;
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    // A non-numeric folder makes parseInt throw. The catch below
                                    // counts that as a failed attempt, sleeps and retries the same
                                    // URL, since no flag was set. An empty folder stays empty, so
                                    // its alternate URL equals the original.
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = (path + 1) + "";
                                }
                                downloadurl = getLibraryDownloadUrl(
                                        authorizationTokenElement.getSharePointUrl(), fileName,
                                        authorizationTokenElement.getAccountId(), "", cloudPath,
                                        pbFolderName);
                                modifiedPath = cloudPath;
                                System.out.println(Thread.currentThread().getName() + " ...increOldStylePath..."
                                        + modifiedPath);
                                increOldStylePath = true;
                            } else if (!newPathCheck && getRetryOdbFolderValue() > 0) {
                                String cloudPath = chunkFilePath;
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = (path + getRetryOdbFolderValue()) + "";
                                }
                                downloadurl = getLibraryDownloadUrl(
                                        authorizationTokenElement.getSharePointUrl(), fileName,
                                        authorizationTokenElement.getAccountId(), userNameInPath,
                                        cloudPath, pbFolderName);
                                newPathCheck = true;
                                modifiedPath = cloudPath;
                                System.out.println(Thread.currentThread().getName() + " ...newPathCheck ..."
                                        + modifiedPath);
                            } else if (!decrementPath) {
                                String cloudPath = chunkFilePath;
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = (path - 1) + "";
                                }
                                downloadurl = getLibraryDownloadUrl(
                                        authorizationTokenElement.getSharePointUrl(), fileName,
                                        authorizationTokenElement.getAccountId(), userNameInPath,
                                        cloudPath, pbFolderName);
                                decrementPath = true;
                                modifiedPath = cloudPath;
                                System.out.println(Thread.currentThread().getName() + " ...decre new path..."
                                        + modifiedPath);
                            } else if (!incrementPath) {
                                String cloudPath = chunkFilePath;
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = (path + 1) + "";
                                }
                                downloadurl = getLibraryDownloadUrl(
                                        authorizationTokenElement.getSharePointUrl(), fileName,
                                        authorizationTokenElement.getAccountId(), userNameInPath,
                                        cloudPath, pbFolderName);
                                modifiedPath = cloudPath;
                                System.out.println(Thread.currentThread().getName() + " ...incre new path..."
                                        + modifiedPath);
                                incrementPath = true;
                            } else if (!oldStylePath) {
                                downloadurl = getLibraryDownloadUrl(
                                        authorizationTokenElement.getSharePointUrl(), fileName,
                                        authorizationTokenElement.getAccountId(), "",
                                        chunkFilePath, pbFolderName);
                                oldStylePath = true;
                                System.out.println(Thread.currentThread().getName() + " ...oldStylePath restore ...");
                            } else if (!customOldStylePath && getRetryOdbFolderValue() > 0) {
                                String cloudPath = chunkFilePath;
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = (path + getRetryOdbFolderValue()) + "";
                                }
                                downloadurl = getLibraryDownloadUrl(
                                        authorizationTokenElement.getSharePointUrl(), fileName,
                                        authorizationTokenElement.getAccountId(), "", cloudPath,
                                        pbFolderName);
                                customOldStylePath = true;
                                modifiedPath = cloudPath;
                                System.out.println(Thread.currentThread().getName() + " ...customOldStylePath retryodbValue ..."
                                        + modifiedPath);
                            } else if (!decreOldStylePath) {
                                String cloudPath = chunkFilePath;
                                if (StringUtils.isNotEmpty(cloudPath)) {
                                    int path = Integer.parseInt(cloudPath);
                                    cloudPath = (path - 1) + "";
                                }
                                downloadurl = getLibraryDownloadUrl(
                                        authorizationTokenElement.getSharePointUrl(), fileName,
                                        authorizationTokenElement.getAccountId(), "", cloudPath,
                                        pbFolderName);
                                decreOldStylePath = true;
                                modifiedPath = cloudPath;
                                System.out.println(Thread.currentThread().getName() + " ...decreOldStylePath..."
                                        + modifiedPath);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Network errors and parse failures each use up one attempt and lengthen the
                // back-off.
                retry = true;
                retryCount++;
                sleepTime = sleepForGivenTime(sleepTime);
                System.out.println(Thread.currentThread().getName() 
                        + " Exception While Retying Download File From One Drive :"
                        + e.getMessage());
            }

        } while (retry && retryCount < 8);
        // Reached when all eight attempts end without a 200, including a run of 401 responses.
        return null;
    }

    /**
     * Reads a folder's item count from the folder URL plus "/itemcount", expecting JSON of the
     * form {"d":{"ItemCount":n}}. A 401 refreshes the token and retries once, using the
     * tokenRefreshed flag to stop further retries. A second 401, any other non-200 status or any
     * exception returns 0.
     */
    public static int getCountOfFilesInFolder(PciAuthorizationTokenElement pciTokenElement,
            String cloudStoragePath, boolean tokenRefreshed) {

        String userNameToGetUrl = "";

        String pbFolderName = "PB";

        String zallaViaFolderPath = getZallaviaLibraryUrl(pciTokenElement.getSharePointUrl(),
                pciTokenElement.getAccountId(), userNameToGetUrl, cloudStoragePath, pbFolderName);

        int count = 0;
        String fileUrl = zallaViaFolderPath + "/itemcount";

        HttpGet httpGet = new HttpGet(fileUrl);

        httpGet.addHeader("Authorization",
                BEARER + pciTokenElement.getAccessToken());
        httpGet.addHeader(HEADER_KEY_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
        try {

            HttpResponse result = null;

            HttpClient httpclient = HttpClientUtil.getSSlConnection();

            result = httpclient.execute(httpGet);

            int statusCode = result.getStatusLine().getStatusCode();
            if (statusCode == 401 && !tokenRefreshed) {
                pciTokenElement = Office365.getAccessToken(pciTokenElement);
                return getCountOfFilesInFolder(pciTokenElement, cloudStoragePath, true);
            } else if (statusCode != 200) {
                System.out.println(Thread.currentThread().getName() 
                        + "  path doesnot exists ......... " + statusCode);
                // IF the Folder Does not exists then return the count as 0.
                return count;
            }
            String json = EntityUtils.toString(result.getEntity());
            JSONObject jsonObject = new JSONObject(json);
            // org.json's optString yields "" rather than null for a missing "d", so the null check
            // passes. Parsing "" as a JSONObject then throws, and the catch turns that into a
            // count of 0.
            String itemCount = jsonObject.optString("d");
            if (itemCount != null) {
                jsonObject = new JSONObject(itemCount);
                itemCount = jsonObject.optString("ItemCount");
                count = Integer.parseInt(itemCount);
            }
        } catch (Exception e) {
            System.out.println(Thread.currentThread().getName() + " " + e);
            System.out.println(Thread.currentThread().getName() 
                    + " Exception While Getting Count of Files In Folder :" + e.getMessage());
        } finally {
            // Runs on every path, including the early returns and the recursive retry, so the
            // request's connection is released.
            httpGet.releaseConnection();
        }
        return count;
    }

    /**
     * Arrays.hashCode of the md5 bytes (in the platform default charset) modulo 101 lies in
     * -100..100, and Math.abs folds it to 0..100. Names therefore run from CHUNK_DETAIL_0 to
     * CHUNK_DETAIL_100, and on a given charset the same md5 always maps to the same collection.
     */
    private static String getChunkDetailCollections(String md5) {

        int hashCode = Arrays.hashCode(md5.getBytes());

        int chunkDetailDest = Math.abs(hashCode % 101);

        return "CHUNK_DETAIL_" + chunkDetailDest;
    }

}
