/*
 * Plain holder for a device's UUID, destination collection and decoupled flag.
 */
package com.zallavia.pcbd.domain;

public class Device {
	private String deviceUUID;
	private String destCollection;
	/**
	 * A Boolean rather than boolean, so it stays null until set, and unboxing that null throws a
	 * NullPointerException.
	 */
	private Boolean decoupled;

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getDestCollection() {
		return destCollection;
	}

	public void setDestCollection(String destCollection) {
		this.destCollection = destCollection;
	}

	public Boolean getDecoupled() {
		return decoupled;
	}

	public void setDecoupled(Boolean decoupled) {
		this.decoupled = decoupled;
	}
}
