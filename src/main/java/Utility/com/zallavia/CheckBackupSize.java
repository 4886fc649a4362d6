/*
 * Checks backup storage against a configured limit and emails active admins through a mail service
 * when usage is too high. It takes four command-line values (Mongo host, port, alert threshold in
 * percent, mail service base URL). It reads the limit from the zallavia database and sums usage
 * from the zallavia001 database. The whole-number usage percentage is then compared with the
 * threshold. Exit code 400 means a wrong argument count, 1 means a missing limit, a parse failure
 * or a failed mail request, and 0 means the run finished, whether or not an alert was sent.
 */
package Utility.com.zallavia;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.zallavia.pcbd.domain.EmailProps;
import com.zallavia.pcbd.domain.EmailRecipent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.bson.Document;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class CheckBackupSize {

	
	/**
	 * Static settings filled from the command-line arguments at the start of main and read only by
	 * main.
	 */
	static String mongoIP = "";
	static String mongoPort = "";
	static long maxPercentage = 0;
	static String paramailURL="";
	
	public static void main(String[] args) throws ConfigurationException {

		// Exactly four arguments are required, in the order printed below; any other count prints
		// the usage line and exits with 400.
		if (args.length != 4) {
			System.out.println(" mongoIP/ mongoPort/ maxPercentage/ paramailURL/");
			System.exit(400);
		}

		mongoIP = args[0];
		mongoPort = args[1];
		// This parse runs before the try block below, so a non-numeric threshold throws without
		// being caught by its NumberFormatException handler.
		maxPercentage = Long.parseLong(args[2]);
		paramailURL = args[3];
		
		// A trailing slash keeps the later URL join correct, e.g. base "mailhost:8080" becomes
		// "mailhost:8080/" and the request goes to "mailhost:8080/paramail/send/mail/".
		if (!paramailURL.endsWith("/")) {
			paramailURL = paramailURL + "/";
		}

		// db is declared outside the try so the alert branch can reuse the zallavia001 connection
		// to read the USER collection; percent stays 0 if nothing is computed.
		MongoDatabase db = null;
		long percent = 0;

		try {
			// The storage limit lives in the zallavia database, while usage and users come from
			// zallavia001, so two clients are opened on the same host and port.
			MongoClientURI zallaviaURI = new MongoClientURI("mongodb://dbuser:CHANGE_ME@" + mongoIP + ":" + mongoPort + "/zallavia");
			
			MongoClient zallaviaClient = new MongoClient(zallaviaURI);
			MongoDatabase zallaviaDB = zallaviaClient.getDatabase(zallaviaURI.getDatabase());
			
			MongoClientURI uri = new MongoClientURI("mongodb://dbuser:CHANGE_ME@" + mongoIP + ":" + mongoPort + "/zallavia001");
			
			MongoClient client = new MongoClient(uri);
			db = client.getDatabase(uri.getDatabase());
			
			MongoCollection collection = zallaviaDB.getCollection("CLOUD_PROPERTIES");
            // Only the first CLOUD_PROPERTIES document is consulted; any others are ignored.
            Document cloudProperties = (Document) collection.find().first();
			
			if (cloudProperties == null || cloudProperties.get("storageLimitInKb") == null){
				System.out.println("In cloud property storageLimitInKb is empty...");
				System.exit(1);				
			}
			
			// Document.getLong casts the stored value, so storageLimitInKb must be stored as a
			// 64-bit integer or this line throws ClassCastException.
			long storageLimitInKb = cloudProperties.getLong("storageLimitInKb");
			
			// A zero or negative limit also exits with 1, which keeps the percentage division
			// below from dividing by zero.
			if (storageLimitInKb <= 0){
				System.out.println("In cloud property storageLimitInKb is empty...");
				System.exit(1);				
			}
			
			System.out.println("storageLimitInKb in cloud properties..."+ storageLimitInKb);

			MongoCollection deviceBkpOverview = db.getCollection("DEVICE_BACKUP_OVERVIEW");

			 // Only overviews whose device and user are both not deleted count towards usage.
			 BasicDBObject andQuery = new BasicDBObject();			
			    List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
			    whereQuery.add(new BasicDBObject("isDeviceDeleted", false));
			    whereQuery.add(new BasicDBObject("isUserDeleted", false));
			    andQuery.put("$and", whereQuery);

			FindIterable<Document> overviews = deviceBkpOverview.find(andQuery);
			long storageUtilized = 0;
			for (Document overview : overviews) {
				if (overview != null) {
					// Each matching document must carry storageUtilized as a 64-bit integer,
					// because the returned Long is unboxed into a long here.
					long size = overview.getLong("storageUtilized");
					storageUtilized += size;
				}
			}
						
			System.out.println("storageUtilized in backupOverview tables..."+ storageUtilized);
		
			// Integer division truncates, e.g. 7,999 used of a 10,000 limit gives 79, not 80.
			percent = (storageUtilized * 100) / storageLimitInKb;
				
			System.out.println("percent="+percent);
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
			System.exit(1);
		}

	// The comparison is strict: with a threshold of 80, a percent of exactly 80 sends nothing.
	if(percent > maxPercentage){
		try{
				
			// Usage beyond the limit is reported as 100, so the mail never shows more than 100
			// percent.
			if (percent > 100) {
				percent = 100;
			}
			
			MongoCollection userDBCollection = db.getCollection("USER");

			 BasicDBObject andQuery = new BasicDBObject();			
			    List<BasicDBObject> whereQuery = new ArrayList<BasicDBObject>();
			    // Recipients are the users flagged as both admin and active.
			    whereQuery.add(new BasicDBObject("admin", true));
			    whereQuery.add(new BasicDBObject("active", true));
			    andQuery.put("$and", whereQuery);

			FindIterable<Document> users = userDBCollection.find(andQuery);
			
			List<EmailRecipent> recipents = new ArrayList<EmailRecipent>();
			
			for (Document user : users) {
				EmailRecipent emailRecipent = new EmailRecipent();
				emailRecipent.setUserName(user.getString("userName"));
				emailRecipent.setEmail(user.getString("emailId"));
				recipents.add(emailRecipent);				
			}
			
			HttpComponentsClientHttpRequestFactory requestFactory = HttpClientUtil.getHttpRequestFactory();
			RestTemplate restTemplate = new RestTemplate(requestFactory);
			
			// Jackson is the only converter, so the EmailProps body is written as JSON.
			List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
			messageConverters.add(new MappingJackson2HttpMessageConverter());
			restTemplate.setMessageConverters(messageConverters);

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);
			
			EmailProps emailProps = new EmailProps();
			emailProps.setRecipents(recipents);
			
			// The entity holds the emailProps object itself, so the fields set on the next lines
			// are still in the body when it is serialized at the put call.
			HttpEntity<EmailProps> entity = new HttpEntity<EmailProps>(
					emailProps, headers);

			emailProps.setAction("overall-backup-limit-reached");
			// The percentage travels as text in the fileName field, e.g. "85".
			emailProps.setFileName(percent+"");
			emailProps.setToUser(true);			
			String url = paramailURL+"paramail/send/mail/";
			restTemplate.put(url,entity);			
		
		} catch (RestClientException eRest) {
			eRest.printStackTrace();
			System.exit(1);
		}
	}

	// Reached both after a successful alert and when usage is at or below the threshold.
	System.exit(0);
	}

}
