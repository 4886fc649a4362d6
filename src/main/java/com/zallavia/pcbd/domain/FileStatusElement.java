/*
 * Plain holder for the outcome of one delete: a numeric status code, a success flag and the file
 * URL. The code and flag default to 0 and false until set.
 */
package com.zallavia.pcbd.domain;

public class FileStatusElement {
	private int deleteStatuscode;
	private boolean deleteStatus;
	private String deleteFileUrl;

	public int getDeleteStatuscode() {
		return deleteStatuscode;
	}

	public void setDeleteStatuscode(int deleteStatuscode) {
		this.deleteStatuscode = deleteStatuscode;
	}

	public boolean isDeleteStatus() {
		return deleteStatus;
	}

	public void setDeleteStatus(boolean deleteStatus) {
		this.deleteStatus = deleteStatus;
	}

	public String getDeleteFileUrl() {
		return deleteFileUrl;
	}

	public void setDeleteFileUrl(String deleteFileUrl) {
		this.deleteFileUrl = deleteFileUrl;
	}
}
