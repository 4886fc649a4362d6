// Starts the three stand-ins with the sample data: java ... stubs.StandIns [mongoPort] [sharePointPort] [paramailPort]
package stubs;

import java.io.File;

public class StandIns {

	public static void main(String[] args) throws Exception {
		int mongoPort = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		int sharePointPort = args.length > 1 ? Integer.parseInt(args[1]) : 8181;
		int paramailPort = args.length > 2 ? Integer.parseInt(args[2]) : 8282;

		MongoStandIn mongo = new MongoStandIn(new File("stubs/mongo-users"));
		mongo.start(mongoPort);
		mongo.load(new File("stubs/seed"));
		System.out.println("MongoDB stand-in on 127.0.0.1:" + mongoPort + " with the data of stubs/seed");

		SharePointStandIn sharePoint = new SharePointStandIn(new File("stubs/onedrive"), new File("stubs/sharepoint.properties"));
		sharePoint.start(sharePointPort);
		System.out.println("SharePoint/OneDrive stand-in on http://127.0.0.1:" + sharePointPort + " serving a copy of stubs/onedrive in "
				+ sharePoint.getRoot());
		System.out.println("its token endpoint: http://127.0.0.1:" + sharePointPort + "/common/oauth2/token");

		File outbox = new File("target/paramail-outbox.json");
		new ParamailStandIn(outbox).start(paramailPort);
		System.out.println("paramail stand-in on http://127.0.0.1:" + paramailPort + "/paramail/send/mail/ writing to " + outbox);
	}
}
