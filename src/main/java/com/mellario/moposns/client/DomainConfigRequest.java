/*
 * Outgoing packet carrying handset, client and emulator facts plus the domain types wanted. Each
 * field is encoded under the numeric tag of its TLVAttribute, and ResponseType names
 * DomainConfigResponse as the class the reply is read into. A caller fills it through the setters
 * and sets domainConfigItems before sending; unset fields keep Java defaults, null or 0.
 */
package com.mellario.moposns.client;

import com.mellario.android.httpclient.ext.ResponseType;
import com.mellario.commons.codec.bean.AbsOutPacket;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;
import com.mellario.moposns.client.common.DomainConfigReqItems;

/**
 * 域配置请求: 上报手机、客户端和模拟器的信息, 并列出要取的域类型
 */
@ResponseType(clazz = DomainConfigResponse.class)
public class DomainConfigRequest extends AbsOutPacket {

	/**
	 * Tags 40 to 57 hold handset facts, such as those PhoneInfo collects, in the units noted on
	 * each attribute.
	 */
	@TLVAttribute(tag = 40, description = "手机厂商")
	private String hsman;

	@TLVAttribute(tag = 41, description = "手机型号")
	private String hstype;

	@TLVAttribute(tag = 42)
	private String imei;

	@TLVAttribute(tag = 43)
	private String imsi;

	@TLVAttribute(tag = 44)
	private String clientMac;

	@TLVAttribute(tag = 45)
	private String mcc;

	@TLVAttribute(tag = 46)
	private String mnc;

	/**
	 * cellID, localCode, operator, netType, screenWidth and screenHeigh are short, so int sources
	 * such as PhoneInfo.cell_id or PhoneInfo.width must be cast by the caller before setting.
	 */
	@TLVAttribute(tag = 47, description = "基站号")
	private short cellID;

	@TLVAttribute(tag = 48, description = "位置区码")
	private short localCode;

	@TLVAttribute(tag = 49, description = "运营商")
	private short operator;

	@TLVAttribute(tag = 50)
	private short netType;

	@TLVAttribute(tag = 51)
	private int netID;

	@TLVAttribute(tag = 52)
	private int skdVersion;

	@TLVAttribute(tag = 53)
	private int dpi;

	@TLVAttribute(tag = 54)
	private short screenWidth;

	@TLVAttribute(tag = 55)
	private short screenHeigh;

	@TLVAttribute(tag = 56, description = "内存, 单位MB")
	private int ram;

	@TLVAttribute(tag = 57, description = "存储, 单位MB")
	private int rom;

	/**
	 * Tags 80 to 88 describe the client build and channel; 85 to 87 carry the emulator's maker,
	 * model and screen as separate strings.
	 */
	@TLVAttribute(tag = 80)
	private short clientType;

	@TLVAttribute(tag = 83)
	private String channelID;

	@TLVAttribute(tag = 84)
	private String packName;

	@TLVAttribute(tag = 85, description = "模拟器厂商")
	private String emulatorHsman;

	@TLVAttribute(tag = 86, description = "模拟器型号")
	private String emulatorHstype;

	@TLVAttribute(tag = 87, description = "模拟器屏幕")
	private String userScreenSize;

	@TLVAttribute(tag = 88)
	private short extPlat;

	@TLVAttribute(tag = 2001)
	private int clientVersion;

	@TLVAttribute(tag = 71610004)
	private String screenSize;

	/**
	 * Tag 601 nests a whole DomainConfigReqItems object; the response uses the same tag number for
	 * its own items.
	 */
	@TLVAttribute(tag = 601, description = "域请求项")
	private DomainConfigReqItems domainConfigItems;

	/**
	 * Plain setters with no checks; each stores the value as given, null included.
	 */
	public void setHsman(String hsman) {
		this.hsman = hsman;
	}

	public void setHstype(String hstype) {
		this.hstype = hstype;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public void setClientMac(String clientMac) {
		this.clientMac = clientMac;
	}

	public void setMcc(String mcc) {
		this.mcc = mcc;
	}

	public void setMnc(String mnc) {
		this.mnc = mnc;
	}

	public void setCellID(short cellID) {
		this.cellID = cellID;
	}

	public void setLocalCode(short localCode) {
		this.localCode = localCode;
	}

	public void setOperator(short operator) {
		this.operator = operator;
	}

	public void setNetType(short netType) {
		this.netType = netType;
	}

	public void setNetID(int netID) {
		this.netID = netID;
	}

	public void setSkdVersion(int skdVersion) {
		this.skdVersion = skdVersion;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public void setScreenWidth(short screenWidth) {
		this.screenWidth = screenWidth;
	}

	public void setScreenHeigh(short screenHeigh) {
		this.screenHeigh = screenHeigh;
	}

	public void setRam(int ram) {
		this.ram = ram;
	}

	public void setRom(int rom) {
		this.rom = rom;
	}

	public void setClientType(short clientType) {
		this.clientType = clientType;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	public void setPackName(String packName) {
		this.packName = packName;
	}

	public void setEmulatorHsman(String emulatorHsman) {
		this.emulatorHsman = emulatorHsman;
	}

	public void setEmulatorHstype(String emulatorHstype) {
		this.emulatorHstype = emulatorHstype;
	}

	public void setUserScreenSize(String userScreenSize) {
		this.userScreenSize = userScreenSize;
	}

	public void setExtPlat(short extPlat) {
		this.extPlat = extPlat;
	}

	public void setClientVersion(int clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setScreenSize(String screenSize) {
		this.screenSize = screenSize;
	}

	/**
	 * This is the only field with a getter as well as a setter.
	 */
	public DomainConfigReqItems getDomainConfigItems() {
		return domainConfigItems;
	}

	public void setDomainConfigItems(DomainConfigReqItems domainConfigItems) {
		this.domainConfigItems = domainConfigItems;
	}

}
