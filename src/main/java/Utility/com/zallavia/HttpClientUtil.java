package Utility.com.zallavia;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;

public class HttpClientUtil {

	// a new client on each call: callers do not release every response
	public static HttpClient getSSlConnection() throws GeneralSecurityException {
		SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build();
		return HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE).build();
	}

	public static HttpComponentsClientHttpRequestFactory getHttpRequestFactory() {
		try {
			return new HttpComponentsClientHttpRequestFactory(getSSlConnection());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
