/*
 * Mutable record pairing a name with two integers, extid and ver; MrpDependence holds lists of it
 * and MrpStartParam holds an array of it.
 */
package com.mellario.moposns.api.bean;

public class MrpExtIdInfo {

    private String mrpName;
    private int extid;
    private int ver;

    public int getExtid() {
        return extid;
    }

    public String getMrpName() {
        return mrpName;
    }

    public int getVer() {
        return ver;
    }

    public void setExtid(int extid) {
        this.extid = extid;
    }

    public void setMrpName(String mrpName) {
        this.mrpName = mrpName;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

}
