/*
 * Groups data for a set of MRP entries: two lists of name, id and version records, a list of plain
 * names, a list of nodes and one download URL. Fields start null. The setters keep the caller's
 * lists as given, so changes to a list are visible through this object.
 */
package com.mellario.moposns.api.bean;

import java.util.List;

public class MrpDependence {
	
	private List<MrpExtIdInfo> baseMrps;
	private List<MrpExtIdInfo> allMrps;
	private List<String> commonMrpNames;
	private List<MrpSingleNode> nodeList;
	private String downloadMrpUrl;
	
	public List<MrpExtIdInfo> getAllMrps() {
		return allMrps;
	}
	public List<MrpExtIdInfo> getBaseMrps() {
		return baseMrps;
	}
	public List<String> getCommonMrpNames() {
		return commonMrpNames;
	}
	public String getDownloadMrpUrl() {
		return downloadMrpUrl;
	}
	public List<MrpSingleNode> getNodeList() {
		return nodeList;
	}
	public void setAllMrps(List<MrpExtIdInfo> allMrps) {
		this.allMrps = allMrps;
	}
	public void setBaseMrps(List<MrpExtIdInfo> baseMrps) {
		this.baseMrps = baseMrps;
	}
	public void setCommonMrpNames(List<String> commonMrpNames) {
		this.commonMrpNames = commonMrpNames;
	}
	public void setDownloadMrpUrl(String downloadMrpUrl) {
		this.downloadMrpUrl = downloadMrpUrl;
	}
	public void setNodeList(List<MrpSingleNode> nodeList) {
		this.nodeList = nodeList;
	}

}
