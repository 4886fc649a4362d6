/*
 * Holds one device's backup summary together with details of its user and device, as a plain bean
 * with a getter and a setter for each field. Setters store values as given, without checks. String
 * fields stay null, and number and flag fields stay 0 and false, until they are set. Nothing in
 * the class ties fields to each other, so keeping related values consistent is up to the code that
 * fills it.
 */
package com.zallavia.pcbd.domain;

import org.bson.types.ObjectId;

public class DeviceBackupOverView {
	/**
	 * MongoDB ObjectId, null until setId is called.
	 */
	private ObjectId id;
	/**
	 * The first and last backup start and end times are kept as strings, while the last successful
	 * backup times below are longs; nothing here converts between the two forms.
	 */
	private String firstBkpStartTime;
	private String firstBkpEndTime;
	private String lastBkpStartTime;
	private String lastBkpEndTime;
	private String lastSuccessfulBkp;
	private String lastBkpStatus;
	private String reason;
	/**
	 * storageUtilized and storageUtilizedInCloud are separate longs, and no relation between them
	 * is enforced here.
	 */
	private long storageUtilized;
	/**
	 * Restore and backup counts are longs, but totalNoOfFiles and noOfFilesRemaining are strings,
	 * so callers must parse them before doing any arithmetic.
	 */
	private long noOfSuccessfulRestores;
	private long noOfSuccessfulBackups;
	private String totalNoOfFiles;
	private String noOfFilesRemaining;
	private long lastSuccessfulBackupStartTime;
	private long lastSuccessfulBackupEndTime;
	private long storageUtilizedInCloud;
	/**
	 * lastHeardTime and policyUpdatedTime are longs and stay 0 when never set.
	 */
	private long lastHeardTime;
	private long policyUpdatedTime;
	private String userName;
	/**
	 * The boolean fields keep an "is" prefix in their names, but their accessors follow bean
	 * naming, for example isUserActive() and setUserActive(boolean). Bean-based mappers therefore
	 * see the property as userActive.
	 */
	private boolean isUserActive;
	private boolean isUserDeleted;
	private String emailId;
	private String location;
	private String department;
	/**
	 * accountStatus is a boolean read through isAccountStatus(), kept apart from isUserActive and
	 * isUserDeleted.
	 */
	private boolean accountStatus;
	private String policyName;
	private String deviceName;
	private String deviceUUID;
	/**
	 * Spelled isDeviceBolcked here and in isDeviceBolcked() and setDeviceBolcked(), so any mapping
	 * by name must use this spelling.
	 */
	private boolean isDeviceBolcked;
	private boolean isDeviceDeleted;
	private String clientVersion;
	private String epaInstallationDate;
	/**
	 * displayName is stored apart from userName and deviceName, and setting one leaves the others
	 * unchanged.
	 */
	private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public long getLastHeardTime() {
		return lastHeardTime;
	}

	public void setLastHeardTime(long lastHeardTime) {
		this.lastHeardTime = lastHeardTime;
	}

	public long getPolicyUpdatedTime() {
		return policyUpdatedTime;
	}

	public void setPolicyUpdatedTime(long policyUpdatedTime) {
		this.policyUpdatedTime = policyUpdatedTime;
	}

	

	public ObjectId getId() {
		return id;
	}

	public void setId(ObjectId id) {
		this.id = id;
	}

	public long getNoOfSuccessfulRestores() {
		return noOfSuccessfulRestores;
	}

	public void setNoOfSuccessfulRestores(long noOfSuccessfulRestores) {
		this.noOfSuccessfulRestores = noOfSuccessfulRestores;
	}

	public long getNoOfSuccessfulBackups() {
		return noOfSuccessfulBackups;
	}

	public void setNoOfSuccessfulBackups(long noOfSuccessfulBackups) {
		this.noOfSuccessfulBackups = noOfSuccessfulBackups;
	}

	public String getTotalNoOfFiles() {
		return totalNoOfFiles;
	}

	public void setTotalNoOfFiles(String totalNoOfFiles) {
		this.totalNoOfFiles = totalNoOfFiles;
	}

	public String getNoOfFilesRemaining() {
		return noOfFilesRemaining;
	}

	public void setNoOfFilesRemaining(String noOfFilesRemaining) {
		this.noOfFilesRemaining = noOfFilesRemaining;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public String getLastBkpStartTime() {
		return lastBkpStartTime;
	}

	public void setLastBkpStartTime(String lastBkpStartTime) {
		this.lastBkpStartTime = lastBkpStartTime;
	}

	public String getLastBkpStatus() {
		return lastBkpStatus;
	}

	public void setLastBkpStatus(String lastBkpStatus) {
		this.lastBkpStatus = lastBkpStatus;
	}

	public long getStorageUtilized() {
		return storageUtilized;
	}

	public void setStorageUtilized(long storageUtilized) {
		this.storageUtilized = storageUtilized;
	}

	public String getLastSuccessfulBkp() {
		return lastSuccessfulBkp;
	}

	public void setLastSuccessfulBkp(String lastSuccessfulBkp) {
		this.lastSuccessfulBkp = lastSuccessfulBkp;
	}

	public String getFirstBkpStartTime() {
		return firstBkpStartTime;
	}

	public void setFirstBkpStartTime(String firstBkpStartTime) {
		this.firstBkpStartTime = firstBkpStartTime;
	}

	public String getFirstBkpEndTime() {
		return firstBkpEndTime;
	}

	public void setFirstBkpEndTime(String firstBkpEndTime) {
		this.firstBkpEndTime = firstBkpEndTime;
	}

	public long getStorageUtilizedInCloud() {
		return storageUtilizedInCloud;
	}

	public void setStorageUtilizedInCloud(long storageUtilizedInCloud) {
		this.storageUtilizedInCloud = storageUtilizedInCloud;
	}

	public String getLastBkpEndTime() {
		return lastBkpEndTime;
	}

	public void setLastBkpEndTime(String lastBkpEndTime) {
		this.lastBkpEndTime = lastBkpEndTime;
	}

	public long getLastSuccessfulBackupStartTime() {
		return lastSuccessfulBackupStartTime;
	}

	public void setLastSuccessfulBackupStartTime(long lastSuccessfulBackupStartTime) {
		this.lastSuccessfulBackupStartTime = lastSuccessfulBackupStartTime;
	}

	public long getLastSuccessfulBackupEndTime() {
		return lastSuccessfulBackupEndTime;
	}

	public void setLastSuccessfulBackupEndTime(long lastSuccessfulBackupEndTime) {
		this.lastSuccessfulBackupEndTime = lastSuccessfulBackupEndTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public boolean isUserActive() {
		return isUserActive;
	}

	/**
	 * The parameter shares the field's name and shadows it, so the field must be reached through
	 * this.
	 */
	public void setUserActive(boolean isUserActive) {
		this.isUserActive = isUserActive;
	}

	public String getEmailId() {
		return emailId;
	}

	public void setEmailId(String emailId) {
		this.emailId = emailId;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public boolean isAccountStatus() {
		return accountStatus;
	}

	public void setAccountStatus(boolean accountStatus) {
		this.accountStatus = accountStatus;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public String getEpaInstallationDate() {
		return epaInstallationDate;
	}

	public void setEpaInstallationDate(String epaInstallationDate) {
		this.epaInstallationDate = epaInstallationDate;
	}

	public boolean isUserDeleted() {
		return isUserDeleted;
	}

	public void setUserDeleted(boolean isUserDeleted) {
		this.isUserDeleted = isUserDeleted;
	}

	public boolean isDeviceBolcked() {
		return isDeviceBolcked;
	}

	public void setDeviceBolcked(boolean isDeviceBolcked) {
		this.isDeviceBolcked = isDeviceBolcked;
	}

	public boolean isDeviceDeleted() {
		return isDeviceDeleted;
	}

	public void setDeviceDeleted(boolean isDeviceDeleted) {
		this.isDeviceDeleted = isDeviceDeleted;
	}

}
