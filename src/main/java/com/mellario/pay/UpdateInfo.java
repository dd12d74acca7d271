/*
 * Plain data holder describing an available package update: package name, download url, size, md5
 * digest, version code and signatures. Fields are filled through setters and read through getters,
 * with no validation or defaults. toString prints every field under its own label for logging.
 */
package com.mellario.pay;

public class UpdateInfo {
	private String packageName;
	private String url;
	private long size;
	private String md5;
	private int versionCode;
	private String signatures;
	
	
	public String getPackageName() {
		return packageName;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public long getSize() {
		return size;
	}
	public void setSignatures(String signatures) {
		this.signatures = signatures;
	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public void setMd5(String md5) {
		this.md5 = md5;
	}
	
	public String getSignatures() {
		return signatures;
	}
	public String getMd5() {
		return md5;
	}
	
	@Override
	public String toString() {
		// The printed label differs from the class name, so log searches must use the label.
		return "SkyPayRetApkInfo [md5=" + md5 + ", packageName=" + packageName
				+ ", signatures=" + signatures + ", size=" + size + ", url="
				+ url + ", versionCode=" + versionCode + "]";
	}
	
}
