/*
 * Plain data holder for one backed-up image, filled by Jackson from JSON. Properties that are not
 * declared here are skipped instead of failing the read. Nothing is checked or derived; each field
 * simply keeps whatever was set last.
 */
package com.zallavia.pcbd.domain;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BackUpImage {
	private String devicePath;
	private String fileName;
	private String storagePlace;
	private long lastServerModifiedTime;
	private long size;
	/**
	 * Null until set; the setter stores the caller's list itself, so later changes to that list
	 * show through this object.
	 */
	private List<ChunkFile> chunkFiles;

	public String getDevicePath() {
		return devicePath;
	}

	public void setDevicePath(String devicePath) {
		this.devicePath = devicePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getStoragePlace() {
		return storagePlace;
	}

	public void setStoragePlace(String storagePlace) {
		this.storagePlace = storagePlace;
	}

	public long getLastServerModifiedTime() {
		return lastServerModifiedTime;
	}

	public void setLastServerModifiedTime(long lastServerModifiedTime) {
		this.lastServerModifiedTime = lastServerModifiedTime;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public List<ChunkFile> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<ChunkFile> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}
}
