/*
 * Pairs a VersionInfo with a current-time string. With the no-argument constructor both fields
 * start null and can be set later; the class holds no other logic.
 */
package com.iflytek.xiri.mobile.update;

public class UpdateInfo {

	private VersionInfo versionInfo;

	private String curTime;

	public UpdateInfo(){}

	public UpdateInfo(VersionInfo versionInfo, String curTime){
		this.versionInfo = versionInfo;
		this.curTime = curTime;
	}

	public VersionInfo getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(VersionInfo versionInfo) {
		this.versionInfo = versionInfo;
	}

	public String getCurTime() {
		return curTime;
	}

	public void setCurTime(String curTime) {
		this.curTime = curTime;
	}
}
