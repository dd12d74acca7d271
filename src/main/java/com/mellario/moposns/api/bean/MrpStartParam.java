/*
 * Collects the values for one start: name, URL, entry code, ext id, integer node type, flags and
 * arguments, plus an array of MrpExtIdInfo describing dependencies. Every setter returns this, so
 * a caller can build an instance in one chained expression. Fields never set stay at 0 or null.
 */
package com.mellario.moposns.api.bean;

public class MrpStartParam {

    private int _arg;
    private int _arg1;
    private int _entryCode;
    private int _extId;
    private int _hasToken;
    /**
     * Set through setdependsInfo and read through get_dependsInfo, which break the naming pattern
     * of the other accessors.
     */
    private MrpExtIdInfo[] _dependsInfo;
    private String _mrpName;
    private int _nodeType;
    private int _unloadFlag;
    private String _url;

    public int getArg() {
        return _arg;
    }

    public int getArg1() {
        return _arg1;
    }

    public int getEntryCode() {
        return _entryCode;
    }

    public int getExtId() {
        return _extId;
    }

    public int getHasToken() {
        return _hasToken;
    }

    public String getMrpName() {
        return _mrpName;
    }

    public int getNodeType() {
        return _nodeType;
    }

    public int getUnloadFlag() {
        return _unloadFlag;
    }

    public String getUrl() {
        return _url;
    }

    public MrpExtIdInfo[] get_dependsInfo() {
        return _dependsInfo;
    }

    public MrpStartParam setArg(int arg) {
        _arg = arg;
        return this;
    }

    public MrpStartParam setArg1(int arg1) {
        _arg1 = arg1;
        return this;
    }

    public MrpStartParam setEntryCode(int entryCode) {
        _entryCode = entryCode;
        return this;
    }

    public MrpStartParam setExtId(int extId) {
        _extId = extId;
        return this;
    }

    public MrpStartParam setHasToken(int hasToken) {
        _hasToken = hasToken;
        return this;
    }

    public MrpStartParam setMrpName(String mrpName) {
        _mrpName = mrpName;
        return this;
    }

    public MrpStartParam setNodeType(int nodeType) {
        _nodeType = nodeType;
        return this;
    }

    public MrpStartParam setUnloadFlag(int unloadFlag) {
        _unloadFlag = unloadFlag;
        return this;
    }

    public MrpStartParam setUrl(String url) {
        _url = url;
        return this;
    }

    /**
     * Keeps the caller's array itself, so later changes to it show through get_dependsInfo.
     */
    public MrpStartParam setdependsInfo(MrpExtIdInfo[] dependsInfo) {
        _dependsInfo = dependsInfo;
        return this;
    }

}
