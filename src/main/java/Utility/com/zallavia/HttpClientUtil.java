package Utility.com.zallavia;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpClientUtil {

	// a new client on each call: callers do not release every response
	public static HttpClient getSSlConnection() {
		return HttpClients.createSystem();
	}

	/**
	 * Every factory wraps its own client from getSSlConnection, so no two factories share a
	 * connection pool.
	 */
	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		return new HttpComponentsClientHttpRequestFactory(getSSlConnection());
	}
}
