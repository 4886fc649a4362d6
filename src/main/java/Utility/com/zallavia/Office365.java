/*
 * Swaps a stored refresh token for a new access token at an OAuth2 token endpoint and writes the
 * result back into the token element it was given. The element supplies the client id, secret,
 * refresh token and SharePoint URL, which is sent as the resource. The same object is updated and
 * returned, so the caller sees the new tokens through either reference. A status other than 200
 * throws an IOException carrying the status and body, and leaves the element unchanged.
 */
package Utility.com.zallavia;

import com.zallavia.pcbd.domain.PciAuthorizationTokenElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Office365 {

	public static final String TOKEN_URL = "https://login.microsoftonline.com/common/oauth2/token";

	public static PciAuthorizationTokenElement getAccessToken(PciAuthorizationTokenElement tokenElement) throws Exception {
		// When the system property office365.tokenUrl is set it replaces TOKEN_URL, so the
		// endpoint can be redirected without changing code.
		HttpPost httpPost = new HttpPost(System.getProperty("office365.tokenUrl", TOKEN_URL));
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "refresh_token"));
		form.add(new BasicNameValuePair("client_id", tokenElement.getClientId()));
		form.add(new BasicNameValuePair("client_secret", tokenElement.getClientSecret()));
		form.add(new BasicNameValuePair("refresh_token", tokenElement.getRefreshToken()));
		form.add(new BasicNameValuePair("resource", tokenElement.getSharePointUrl()));
		httpPost.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		try {
			HttpResponse result = HttpClientUtil.getSSlConnection().execute(httpPost);
			String json = EntityUtils.toString(result.getEntity());
			if (result.getStatusLine().getStatusCode() != 200) {
				throw new IOException("token refresh refused: " + result.getStatusLine().getStatusCode() + " " + json);
			}
			JSONObject jsonObject = new JSONObject(json);
			tokenElement.setAccessToken(jsonObject.getString("access_token"));
			// The old refresh token is kept unless the response carries a new one.
			if (jsonObject.has("refresh_token")) {
				tokenElement.setRefreshToken(jsonObject.getString("refresh_token"));
			}
			return tokenElement;
		} finally {
			httpPost.releaseConnection();
		}
	}
}
