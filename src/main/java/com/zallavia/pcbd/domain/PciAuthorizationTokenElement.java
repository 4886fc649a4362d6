/*
 * Mutable holder for the credentials and tokens of one cloud account. Office365.getAccessToken
 * reads the client id, client secret, refresh token and SharePoint URL from it. It writes the new
 * access token back into the same object, along with a new refresh token when one is returned. An
 * instance is therefore state shared between that call and its caller.
 */
package com.zallavia.pcbd.domain;

public class PciAuthorizationTokenElement {
	/**
	 * Null until it is set or filled in by a token refresh.
	 */
	private String accessToken;
	private String authenticationToken;
	private String clientId;
	private String clientSecret;
	private String sharePointUrl;
	private String cloudName;
	/**
	 * Sent as the refresh grant and possibly overwritten by the refresh response, so read it again
	 * after each refresh before storing it.
	 */
	private String refreshToken;
	private String accountId;
	private String emailId;
	private boolean serviceAcct;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getSharePointUrl() {
		return sharePointUrl;
	}

	public void setSharePointUrl(String sharePointUrl) {
		this.sharePointUrl = sharePointUrl;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public boolean isServiceAcct() {
		return serviceAcct;
	}

	public void setServiceAcct(boolean serviceAcct) {
		this.serviceAcct = serviceAcct;
	}
}
