/*
 * Holds one chunk's MD5, file name and cloud storage path. Jackson reads it from JSON and skips
 * unknown properties.
 */
package com.zallavia.pcbd.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChunkFile {
	private String md5;
	private String fileName;
	private String cloudStoragePath;

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getCloudStoragePath() {
		return cloudStoragePath;
	}

	public void setCloudStoragePath(String cloudStoragePath) {
		this.cloudStoragePath = cloudStoragePath;
	}

	/**
	 * Prints every field, nulls included, for example ChunkFile [md5=null, fileName=a,
	 * cloudStoragePath=null].
	 */
	@Override
	public String toString() {
		return "ChunkFile [md5=" + md5 + ", fileName=" + fileName + ", cloudStoragePath=" + cloudStoragePath + "]";
	}
}
