/*
 * Carries the values one email needs from whoever builds it to whoever sends or renders it. These
 * include addressing flags, two recipient lists, subject and body text, and many string fields for
 * support, sharing and backup-report content. Callers fill it through setters and read it back
 * through getters, and the object does no validation, formatting or copying. The only behaviour
 * beyond plain storage is in the seven weekday status lists, which each have two setter overloads:
 * the String one appends a single status and the List one replaces the whole list.
 */
package com.zallavia.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.CollectionUtils;

/**
 * A plain mutable bean with the default no-argument constructor, so it can be created empty and
 * filled property by property. It has no synchronization, so concurrent writers must coordinate
 * outside it.
 */
public class EmailProps {

	private String actionBy;
	private String action;
	private String actionOn;
	/**
	 * The three addressing flags start false, so a new instance targets no group until a caller
	 * opts in. They are independent, and nothing here stops more than one being true at once.
	 */
	private boolean toAdmins = false;
	private boolean toUser = false;
	private boolean toAllMinicloudUsers = false;
	/**
	 * Both recipient lists stay null until set and are stored and returned by reference. A caller
	 * that changes a list after setting it changes what this object holds.
	 */
	private List<EmailRecipent> recipents;
	private List<EmailRecipent> notifyRecipents;
	private String text;
	private boolean autoHtmlMail = false;
	private String subject;
	/**
	 * Unlike cloudName just below, this holds a list of names, and it is null until set.
	 */
	private List<String> miniCloudName;
	private String cloudName;
	private String startDate;
	private String fileName;
	private String mcName;
	private String userName;
	private String downloadLink; 
	private String deviceName;
	/**
	 * Boxed Integer, so it can be null when no count was given, unlike the boolean flags. Unboxing
	 * it without a null check would throw.
	 */
	private Integer noOfDevices;
	private String cloudURL;
	private String supportRequest;
	private String supportEmail;
	private String supportSubject;
	private String supportDescription;
	private String supportRequestId;
	private String clientMailName;
	private String clientSupportMailName;
	private String customMailSubject;
	private String customMailMessage;
	/**
	 * The getter and setter drop the leading "is", so under JavaBeans naming the property is
	 * shareFileNameEnabled.
	 */
	private boolean isShareFileNameEnabled;
	/**
	 * Report figures are kept as Strings, not numbers. Units and formatting are whatever the
	 * caller stored, and no arithmetic happens here.
	 */
	private String usersConnected;
	private String devicesConnected;
	private String totalStorageUtilized;
	private String restoresDone;
	private String avgStoragePerUser;
	private String avgRestorePerUser;
	private String backupsDone;
	private String backupStatus;
	private String backupCoverage;
	private String lastSuccessfulBackup;
	/**
	 * Each weekday has four string-based fields: a label, a status list, a remark and a date. Only
	 * the status list has append behaviour.
	 */
	private String monday;
	/**
	 * Null until the first append or list assignment. See setMondayStatus(String) for how the two
	 * overloads interact.
	 */
	private List<String> mondayStatus;
	private String mondayRemark;
	private String mondayDate;
	private String tuesday;
	private List<String> tuesdayStatus;
	private String tuesdayRemark;
	private String tuesdayDate;
	private String wednesday;
	private List<String> wednesdayStatus;
	private String wednesdayRemark;
	private String wednesdayDate;
	private String thursday;
	private List<String> thursdayStatus;
	private String thursdayRemark;
	private String thursdayDate;
	private String friday;
	private List<String> fridayStatus;
	private String fridayRemark;
	private String fridayDate;
	private String saturday;
	private List<String> saturdayStatus;
	private String saturdayRemark;
	private String saturdayDate;
	private String sunday;
	private List<String> sundayStatus;
	private String sundayRemark;
	private String sundayDate;
	private String bodyData;
	private String loginUserName;
	private String loginPwd;
	private String attachFileName;
	
	public String getLoginUserName() {
		return loginUserName;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public String getLoginPwd() {
		return loginPwd;
	}

	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}

	public String getCustomMailSubject() {
		return customMailSubject;
	}

	public void setCustomMailSubject(String customMailSubject) {
		this.customMailSubject = customMailSubject;
	}

	public String getCustomMailMessage() {
		return customMailMessage;
	}

	public void setCustomMailMessage(String customMailMessage) {
		this.customMailMessage = customMailMessage;
	}
 
	public String getClientMailName() {
		return clientMailName;
	}

	public void setClientMailName(String clientMailName) {
		this.clientMailName = clientMailName;
	}

	public String getClientSupportMailName() {
		return clientSupportMailName;
	}

	public void setClientSupportMailName(String clientSupportMailName) {
		this.clientSupportMailName = clientSupportMailName;
	}

	public boolean isShareFileNameEnabled() {
		return isShareFileNameEnabled;
	}

	public void setShareFileNameEnabled(boolean isShareFileNameEnabled) {
		this.isShareFileNameEnabled = isShareFileNameEnabled;
	}
 
	public String getSupportRequestId() {
		return supportRequestId;
	}

	public void setSupportRequestId(String supportRequestId) {
		this.supportRequestId = supportRequestId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public void setCloudName(String cloudName) {
		this.cloudName = cloudName;
	}

	/**
	 * Returns the stored reference or null, so the caller shares the same list this object keeps.
	 */
	public List<String> getMiniCloudName() {
		return miniCloudName;
	}

	public void setMiniCloudName(List<String> miniCloudName) {
		this.miniCloudName = miniCloudName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getActionBy() {
		return actionBy;
	}

	public void setActionBy(String actionBy) {
		this.actionBy = actionBy;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getActionOn() {
		return actionOn;
	}

	public void setActionOn(String actionOn) {
		this.actionOn = actionOn;
	}

	public boolean isToAdmins() {
		return toAdmins;
	}

	public void setToAdmins(boolean toAdmins) {
		this.toAdmins = toAdmins;
	}

	public boolean isToAllMinicloudUsers() {
		return toAllMinicloudUsers;
	}

	public void setToAllMinicloudUsers(boolean toAllMinicloudUsers) {
		this.toAllMinicloudUsers = toAllMinicloudUsers;
	}

	public List<EmailRecipent> getRecipents() {
		return recipents;
	}

	public void setRecipents(List<EmailRecipent> recipents) {
		this.recipents = recipents;
	}

	public List<EmailRecipent> getNotifyRecipents() {
		return notifyRecipents;
	}

	public void setNotifyRecipents(List<EmailRecipent> notifyRecipents) {
		this.notifyRecipents = notifyRecipents;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isAutoHtmlMail() {
		return autoHtmlMail;
	}

	public void setAutoHtmlMail(boolean autoHtmlMail) {
		this.autoHtmlMail = autoHtmlMail;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public void setSupportEmail(String supportEmail) {
		this.supportEmail = supportEmail;
	}

	public String getSupportSubject() {
		return supportSubject;
	}

	public void setSupportSubject(String supportSubject) {
		this.supportSubject = supportSubject;
	}

	public String getSupportDescription() {
		return supportDescription;
	}

	public void setSupportDescription(String supportDescription) {
		this.supportDescription = supportDescription;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * May return null, so callers needing an int must check first.
	 */
	public Integer getNoOfDevices() {
		return noOfDevices;
	}

	public void setNoOfDevices(Integer noOfDevices) {
		this.noOfDevices = noOfDevices;
	}

	public String getCloudURL() {
		return cloudURL;
	}

	public void setCloudURL(String cloudURL) {
		this.cloudURL = cloudURL;
	}

	public String getSupportRequest() {
		return supportRequest;
	}

	public void setSupportRequest(String supportRequest) {
		this.supportRequest = supportRequest;
	}

	public String getUsersConnected() {
		return usersConnected;
	}

	public void setUsersConnected(String usersConnected) {
		this.usersConnected = usersConnected;
	}

	public String getDevicesConnected() {
		return devicesConnected;
	}

	public void setDevicesConnected(String devicesConnected) {
		this.devicesConnected = devicesConnected;
	}

	public String getTotalStorageUtilized() {
		return totalStorageUtilized;
	}

	public void setTotalStorageUtilized(String totalStorageUtilized) {
		this.totalStorageUtilized = totalStorageUtilized;
	}

	public String getRestoresDone() {
		return restoresDone;
	}

	public void setRestoresDone(String restoresDone) {
		this.restoresDone = restoresDone;
	}

	public String getAvgStoragePerUser() {
		return avgStoragePerUser;
	}

	public void setAvgStoragePerUser(String avgStoragePerUser) {
		this.avgStoragePerUser = avgStoragePerUser;
	}

	public String getAvgRestorePerUser() {
		return avgRestorePerUser;
	}

	public void setAvgRestorePerUser(String avgRestorePerUser) {
		this.avgRestorePerUser = avgRestorePerUser;
	}

	public String getBackupsDone() {
		return backupsDone;
	}

	public void setBackupsDone(String backupsDone) {
		this.backupsDone = backupsDone;
	}

	public String getBackupStatus() {
		return backupStatus;
	}

	public void setBackupStatus(String backupStatus) {
		this.backupStatus = backupStatus;
	}

	public String getBackupCoverage() {
		return backupCoverage;
	}

	public void setBackupCoverage(String backupCoverage) {
		this.backupCoverage = backupCoverage;
	}

	public String getMonday() {
		return monday;
	}

	public void setMonday(String monday) {
		this.monday = monday;
	}

	/**
	 * Returns the live list that the String overload appends to, so later appends show through
	 * this reference. The exception is when the list was null or empty at append time: the append
	 * then switches to a fresh list, and an earlier reference stops tracking it.
	 */
	public List<String> getMondayStatus() {
		return mondayStatus;
	}

	/**
	 * Appends one status rather than overwriting. Trace: appending "OK" then "FAILED" gives [OK,
	 * FAILED]. If setMondayStatus(List) then stores an empty list, the next append of "OK"
	 * replaces it with a new list [OK] and leaves the caller's empty list untouched. If a
	 * non-empty list was stored, the append goes into that caller-owned list, which must support
	 * add.
	 */
	public void setMondayStatus(String mondayStatus) {
		// CollectionUtils.isEmpty is true for both null and an empty list. So a stored empty list
		// is swapped for a new ArrayList instead of being written into.
		if (CollectionUtils.isEmpty(this.mondayStatus)) {
			this.mondayStatus = new ArrayList<String>();
		}
		// A null argument is added as a null element; it does not clear the list.
		this.mondayStatus.add(mondayStatus);
	}

	public String getTuesday() {
		return tuesday;
	}

	public void setTuesday(String tuesday) {
		this.tuesday = tuesday;
	}

	public List<String> getTuesdayStatus() {
		return tuesdayStatus;
	}

	/**
	 * Same append rule as setMondayStatus(String): a null or empty list is first replaced by a new
	 * ArrayList, then the status is added.
	 */
	public void setTuesdayStatus(String tuesdayStatus) {
		if (CollectionUtils.isEmpty(this.tuesdayStatus)) {
			this.tuesdayStatus = new ArrayList<String>();
		}
		this.tuesdayStatus.add(tuesdayStatus);
	}

	public String getWednesday() {
		return wednesday;
	}

	public void setWednesday(String wednesday) {
		this.wednesday = wednesday;
	}

	public List<String> getWednesdayStatus() {
		return wednesdayStatus;
	}

	/**
	 * Appends like the other String overloads: two calls with "A" and "B" on a fresh object leave
	 * [A, B].
	 */
	public void setWednesdayStatus(String wednesdayStatus) {
		if (CollectionUtils.isEmpty(this.wednesdayStatus)) {
			this.wednesdayStatus = new ArrayList<String>();
		}
		this.wednesdayStatus.add(wednesdayStatus);
	}

	public String getThursday() {
		return thursday;
	}

	public void setThursday(String thursday) {
		this.thursday = thursday;
	}

	public List<String> getThursdayStatus() {
		return thursdayStatus;
	}

	/**
	 * Appends one status, starting a new list when the stored one is null or empty.
	 */
	public void setThursdayStatus(String thursdayStatus) {
		if (CollectionUtils.isEmpty(this.thursdayStatus)) {
			this.thursdayStatus = new ArrayList<String>();
		}
		this.thursdayStatus.add(thursdayStatus);
	}

	public String getFriday() {
		return friday;
	}

	public void setFriday(String friday) {
		this.friday = friday;
	}

	public List<String> getFridayStatus() {
		return fridayStatus;
	}

	/**
	 * Appends one status, starting a new list when the stored one is null or empty.
	 */
	public void setFridayStatus(String fridayStatus) {
		if (CollectionUtils.isEmpty(this.fridayStatus)) {
			this.fridayStatus = new ArrayList<String>();
		}
		this.fridayStatus.add(fridayStatus);
	}

	public String getSaturday() {
		return saturday;
	}

	public void setSaturday(String saturday) {
		this.saturday = saturday;
	}

	public List<String> getSaturdayStatus() {
		return saturdayStatus;
	}

	/**
	 * Appends one status, starting a new list when the stored one is null or empty.
	 */
	public void setSaturdayStatus(String saturdayStatus) {
		if (CollectionUtils.isEmpty(this.saturdayStatus)) {
			this.saturdayStatus = new ArrayList<String>();
		}
		this.saturdayStatus.add(saturdayStatus);
	}

	public String getSunday() {
		return sunday;
	}

	public void setSunday(String sunday) {
		this.sunday = sunday;
	}

	public List<String> getSundayStatus() {
		return sundayStatus;
	}

	/**
	 * Appends one status, starting a new list when the stored one is null or empty.
	 */
	public void setSundayStatus(String sundayStatus) {
		if (CollectionUtils.isEmpty(this.sundayStatus)) {
			this.sundayStatus = new ArrayList<String>();
		}
		this.sundayStatus.add(sundayStatus);
	}

	/**
	 * Kept as a String, so the date or time format is whatever the caller stored.
	 */
	public String getLastSuccessfulBackup() {
		return lastSuccessfulBackup;
	}

	public void setLastSuccessfulBackup(String lastSuccessfulBackup) {
		this.lastSuccessfulBackup = lastSuccessfulBackup;
	}

	public String getMcName() {
		return mcName;
	}

	public void setMcName(String mcName) {
		this.mcName = mcName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getMondayRemark() {
		return mondayRemark;
	}

	public void setMondayRemark(String mondayRemark) {
		this.mondayRemark = mondayRemark;
	}

	public String getMondayDate() {
		return mondayDate;
	}

	public void setMondayDate(String mondayDate) {
		this.mondayDate = mondayDate;
	}

	public String getTuesdayRemark() {
		return tuesdayRemark;
	}

	public void setTuesdayRemark(String tuesdayRemark) {
		this.tuesdayRemark = tuesdayRemark;
	}

	public String getTuesdayDate() {
		return tuesdayDate;
	}

	public void setTuesdayDate(String tuesdayDate) {
		this.tuesdayDate = tuesdayDate;
	}

	public String getWednesdayRemark() {
		return wednesdayRemark;
	}

	public void setWednesdayRemark(String wednesdayRemark) {
		this.wednesdayRemark = wednesdayRemark;
	}

	public String getWednesdayDate() {
		return wednesdayDate;
	}

	public void setWednesdayDate(String wednesdayDate) {
		this.wednesdayDate = wednesdayDate;
	}

	public String getThursdayRemark() {
		return thursdayRemark;
	}

	public void setThursdayRemark(String thursdayRemark) {
		this.thursdayRemark = thursdayRemark;
	}

	public String getThursdayDate() {
		return thursdayDate;
	}

	public void setThursdayDate(String thursdayDate) {
		this.thursdayDate = thursdayDate;
	}

	public String getFridayRemark() {
		return fridayRemark;
	}

	public void setFridayRemark(String fridayRemark) {
		this.fridayRemark = fridayRemark;
	}

	public String getFridayDate() {
		return fridayDate;
	}

	public void setFridayDate(String fridayDate) {
		this.fridayDate = fridayDate;
	}

	public String getSaturdayRemark() {
		return saturdayRemark;
	}

	public void setSaturdayRemark(String saturdayRemark) {
		this.saturdayRemark = saturdayRemark;
	}

	public String getSaturdayDate() {
		return saturdayDate;
	}

	public void setSaturdayDate(String saturdayDate) {
		this.saturdayDate = saturdayDate;
	}

	public String getSundayRemark() {
		return sundayRemark;
	}

	public void setSundayRemark(String sundayRemark) {
		this.sundayRemark = sundayRemark;
	}

	public String getSundayDate() {
		return sundayDate;
	}

	public void setSundayDate(String sundayDate) {
		this.sundayDate = sundayDate;
	}

	public String getBodyData() {
		return bodyData;
	}

	public void setBodyData(String bodyData) {
		this.bodyData = bodyData;
	}

	public String getAttachFileName() {
		return attachFileName;
	}

	public void setAttachFileName(String attachFileName) {
		this.attachFileName = attachFileName;
	}

	public boolean isToUser() {
		return toUser;
	}

	public void setToUser(boolean toUser) {
		this.toUser = toUser;
	}

	/**
	 * Replaces the whole list with the caller's reference, including null, which resets the day so
	 * the next String append starts a new list. Because both overloads share a name, a bare null
	 * literal matches both and does not compile; a null typed as a List picks this one.
	 */
	public void setMondayStatus(List<String> mondayStatus) {
		this.mondayStatus = mondayStatus;
	}

	/**
	 * Replaces rather than appends, and keeps the caller's reference, so later changes to that
	 * list show here.
	 */
	public void setTuesdayStatus(List<String> tuesdayStatus) {
		this.tuesdayStatus = tuesdayStatus;
	}

	/**
	 * Replaces rather than appends; storing null or an empty list makes the next String append
	 * start a fresh list.
	 */
	public void setWednesdayStatus(List<String> wednesdayStatus) {
		this.wednesdayStatus = wednesdayStatus;
	}

	/**
	 * Replaces rather than appends, and keeps the caller's reference uncopied.
	 */
	public void setThursdayStatus(List<String> thursdayStatus) {
		this.thursdayStatus = thursdayStatus;
	}

	/**
	 * Replaces rather than appends; storing null or an empty list makes the next String append
	 * start a fresh list.
	 */
	public void setFridayStatus(List<String> fridayStatus) {
		this.fridayStatus = fridayStatus;
	}

	/**
	 * Replaces rather than appends, and keeps the caller's reference uncopied.
	 */
	public void setSaturdayStatus(List<String> saturdayStatus) {
		this.saturdayStatus = saturdayStatus;
	}

	/**
	 * Replaces rather than appends; a non-empty list stored here receives any later String appends
	 * directly.
	 */
	public void setSundayStatus(List<String> sundayStatus) {
		this.sundayStatus = sundayStatus;
	}
}
