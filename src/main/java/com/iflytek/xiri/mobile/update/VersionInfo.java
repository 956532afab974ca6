/*
 * Plain holder filled through setters, with no validation or conversion. Every value is kept as
 * the given string except interval, which is a long.
 */
package com.iflytek.xiri.mobile.update;

/**
 * The newer version the update server offers: its file name, download url, description, hash
 * and update state, and the interval before a selectable update is offered again.
 */
public class VersionInfo {

	private String version;

	private String versionCode;

	private String name;

	private String url;

	private String info;

	private String size;

	/**
	 * The test builds this as lowercase hex SHA-1 of the package; a download whose digest differs
	 * is not installed.
	 */
	private String hash;

	private String state;

	/**
	 * In milliseconds: 86400000 moves the next offer one day past the server's time.
	 */
	private long interval;

	public void setVersion(String version) {
		this.version = version;
	}

	public void setVersionCode(String versionCode) {
		this.versionCode = versionCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
}
