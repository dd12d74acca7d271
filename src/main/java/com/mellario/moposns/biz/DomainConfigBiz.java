/*
 * Fetches the device's domain configuration and session id from the server, keeps the domains in a
 * static DomainConfigInfo shared by every instance, and reports the outcome to an
 * IDomainConfigStateListener. getDomain seeds all six domain URLs with UrlConfig.baseUrl, builds a
 * request from PhoneInfo and AppInfo fields and sends it through the protocol stack. The stack
 * callbacks only post messages to a main-looper Handler, so response handling and the in-flight
 * flag reset happen on the main thread. On success the returned URLs are copied into
 * DomainConfigInfo and UrlConfig and the session time is recorded; on failure defaults are
 * restored and ERROR_MSG is reported.
 */
package com.mellario.moposns.biz;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.ralnorio.core.Emulator;
import com.mellario.android.httpclient.ext.IProtocolResponseListener;
import com.mellario.android.httpclient.ext.IProtocolStack;
import com.mellario.moposns.api.IDomainConfigSupport;
import com.mellario.moposns.api.IEmulator;
import com.mellario.moposns.api.IHttpUtil;
import com.mellario.moposns.api.bean.AppInfo;
import com.mellario.moposns.api.bean.DomainConfigInfo;
import com.mellario.moposns.api.bean.PhoneInfo;
import com.mellario.moposns.api.listener.IDomainConfigStateListener;
import com.mellario.moposns.api.util.AppUtils;
import com.mellario.moposns.client.DomainConfigRequest;
import com.mellario.moposns.client.DomainConfigResponse;
import com.mellario.moposns.client.common.DomainConfigReqItem;
import com.mellario.moposns.client.common.DomainConfigReqItems;
import com.mellario.moposns.client.common.DomainConfigRspConcurrencyItem;
import com.mellario.moposns.client.common.DomainConfigRspItem;
import com.mellario.moposns.client.common.DomainConfigRspItems;
import com.mellario.moposns.common.CommonInitializer;
import com.mellario.moposns.common.UrlConfig;

import java.util.ArrayList;
import java.util.UUID;

import org.springframework.util.StringUtils;

public class DomainConfigBiz implements IDomainConfigSupport {
	private static final String TAG = "DomainConfigBiz";
	/** session超时时间 */
	static final long SESSION_ID_EFFECIVE_TIME = 12 * 60 * 60 * 1000L; // 12个小时
	
	private static final String URL_CDN_DOMAIN = "/mis/communityDomainConfig";
	
	/**
	 * Handler message codes: the error code restores defaults, and the success code carries the
	 * DomainConfigResponse in obj.
	 */
	public static final int DOMAIN_CONFIG_ERROR = 0x01;
	public static final int DOMAIN_CONFIG_SUCCESS = 0x02;
	/**
	 * Passed to the listener in place of a session id when the request fails, so listeners must
	 * compare against it.
	 */
	public static final String ERROR_MSG = new StringBuilder().append(DomainConfigBiz.class.getCanonicalName()).append("_ERROR").toString();
	/**
	 * Static, so every instance reads and writes the same domain set.
	 */
	private static DomainConfigInfo domainConfigInfo = new DomainConfigInfo();
	private final IEmulator emulator = Emulator.getInstance();
	private final IProtocolStack stack;

	/**请求CDN域名地址*/
	private static final int[] CDNDOMAINS = {DomainConfigInfo.DOMAIN_TYPE_COMMPROTOCOL, DomainConfigInfo.DOMAIN_TYPE_DOWNLOADAPK,
		DomainConfigInfo.DOMAIN_TYPE_DOWNLOADIMG, DomainConfigInfo.DOMAIN_TYPE_DOWNLOADAPK_CHANNELID, DomainConfigInfo.DOMAIN_TYPE_MRP, DomainConfigInfo.DOMAIN_TYPE_PLUGIN};
	private String sessionId;
	/**
	 * Zero means never fetched, so isSessionIdOutOfDate stays true until the first successful
	 * response.
	 */
	private long sessionIdGottenTime = 0L;
	/**
	 * Set by getDomain and cleared by every handler message, so at most one request from this
	 * instance is outstanding.
	 */
	private  boolean isgetting = false;
	private IDomainConfigStateListener domainConfigStateListener;
	
	public DomainConfigBiz(final IProtocolStack stack) {
		this.stack = stack;
	}
	
	private Handler hanlder = new Handler(Looper.getMainLooper()){
		public void handleMessage(Message msg) {
			isgetting = false;
			Log.d(TAG, "receive msg: " + msg.what);
			switch(msg.what) {
			case DomainConfigBiz.DOMAIN_CONFIG_SUCCESS :
				hanldeDomainConfigResponse((DomainConfigResponse)msg.obj);
				break;
			case DomainConfigBiz.DOMAIN_CONFIG_ERROR :
				// The false flag fills domains only if none were set yet, so URLs from an earlier
				// success are kept.
				initDomainConfig(UrlConfig.baseUrl, false);
				if (domainConfigStateListener != null) {
					domainConfigStateListener.onStateChanged(ERROR_MSG);
				}
				Log.d(TAG, "get domain error");
				break;
			}
			
		}
	};
	
	/**
	 * Placeholder id built from imei, imsi and package name; it is returned while no real id
	 * exists and is rebuilt after the real id expires.
	 */
	String tmpSessionId = null;

	/**
	 * With canUseUserSetUrl false this only fills defaults the first time, since COMMPROTOCOL is
	 * then non-null; with true it overwrites all six domains with url.
	 */
	private void initDomainConfig(String url, boolean canUseUserSetUrl) {
		if (domainConfigInfo.getDOMAIN_COMMPROTOCOL() != null && !canUseUserSetUrl) {
			return;
		}
		domainConfigInfo.setDOMAIN_COMMPROTOCOL(url);
		domainConfigInfo.setDOMAIN_DOWNLOADAPK(url);
		domainConfigInfo.setDOMAIN_DOWNLOADIMG(url);
		domainConfigInfo.setDOMAIN_DOWNLOADAPK_CHANNELID(url);
		domainConfigInfo.setDOMAIN_MRP(url);
		domainConfigInfo.setDOMAIN_PLUGIN(url);
	}

	@Override
	public void checkSessionId(IDomainConfigStateListener domainConfigStateListener) {
		Log.d(TAG, "check seesionId：" + sessionId);
		this.domainConfigStateListener = domainConfigStateListener;
		if (TextUtils.isEmpty(sessionId)) {
			if (!isgetting) {
				getDomain();
			}
		}else{
			domainConfigStateListener.onStateChanged(sessionId);
		}
	}
	
	public void getDomain() {
		if(isgetting){
			return;
		}
		// Defaults are seeded before sending so getDomainConfigInfo returns usable URLs while the
		// request is pending.
		initDomainConfig(UrlConfig.baseUrl, false);
		isgetting = true;
		
		DomainConfigRequest request = new DomainConfigRequest();
		request.setHsman(PhoneInfo.brand);
		request.setHstype(PhoneInfo.model);
		request.setImei(PhoneInfo.imei);
		request.setImsi(PhoneInfo.imsi);
		
		request.setClientType(AppInfo.getClientType());
		request.setChannelID(AppInfo.getChannelId());
		// Width and height digits are concatenated with no separator, e.g. 720 and 1280 give
		// "7201280".
		request.setScreenSize(String.valueOf(PhoneInfo.width).concat(String.valueOf(PhoneInfo.height)));
		request.setUserScreenSize(emulator.getScreenSize());
		request.setEmulatorHsman(CommonInitializer.emulatorHsman);
		request.setEmulatorHstype(AppUtils.getEmualtorHSType());
		request.setCellID((short) PhoneInfo.cell_id);
		request.setClientMac(PhoneInfo.mac);
		request.setClientVersion(AppInfo.getVersionCode());
		request.setDpi(PhoneInfo.density);
		request.setExtPlat((short) 0);
		request.setLocalCode((short)PhoneInfo.lac);
		request.setMnc(PhoneInfo.mnc);
		request.setMcc(PhoneInfo.mcc);
		
		request.setNetID(PhoneInfo.netType2);
		request.setNetType((short)PhoneInfo.netType);
		request.setOperator((short)PhoneInfo.businessType);
		request.setPackName(AppInfo.getPackageName());
		request.setRam(PhoneInfo.ramSize);
		request.setRom(PhoneInfo.romSize);
		request.setScreenHeigh((short)PhoneInfo.height);
		request.setScreenWidth((short)PhoneInfo.width);
		request.setSkdVersion(PhoneInfo.sdk_version_code);
		
		DomainConfigReqItems domainConfigReqItems = new DomainConfigReqItems();
		// One request item per CDNDOMAINS entry, six in all.
		ArrayList<DomainConfigReqItem> itemList = new ArrayList<DomainConfigReqItem>(CDNDOMAINS.length);
		for(int i = 0; i < CDNDOMAINS.length; i++) {
			DomainConfigReqItem domainConfigRequestItem = new DomainConfigReqItem();
			domainConfigRequestItem.setDomainType(CDNDOMAINS[i]);
			itemList.add(domainConfigRequestItem);
		}
		domainConfigReqItems.setDomainConfigItemList(itemList);
		request.setDomainConfigItems(domainConfigReqItems);
		
		// Each call sends a fresh random UUID string, and the callbacks hand off to the handler
		// rather than touching state on the stack's thread.
		stack.sendRequest(URL_CDN_DOMAIN, request,
				10, UUID.randomUUID().toString(),
				new IProtocolResponseListener<String, DomainConfigResponse>() {
					@Override
					public void onFail(String url, int reason, Throwable tr) {
						Log.d(TAG, "get Domain config fail: " + reason);
						if (hanlder != null)
							hanlder.sendEmptyMessage(DomainConfigBiz.DOMAIN_CONFIG_ERROR);
					}

					@Override
					public void onSuccess(String url, DomainConfigResponse response) {
						Log.d(TAG, "get Domain config  success:") ;
						hanlder.sendMessage(hanlder.obtainMessage(DomainConfigBiz.DOMAIN_CONFIG_SUCCESS,response));
					}

				});
		
	}

	@Override
	public DomainConfigInfo getDomainConfigInfo() {
		return domainConfigInfo;
	}

	@Override
	public String getSessionId() {
		if (sessionId != null) {
			// An expired id is still returned while the refresh runs in the background.
			if (isSessionIdOutOfDate()) {
				tmpSessionId = null;
				Log.d(TAG, "seesion out of date, retry get sessionId");
				if (!isgetting) {
					getDomain();
				}
			}
			return sessionId;
		} else {
			// A request is started only when the network state is not NETWORK_ERROR, but the
			// placeholder is returned either way.
			if (PhoneInfo.getConnectState() != IHttpUtil.NETWORK_ERROR) {
				if(!isgetting){
					getDomain();
				}
			}
			if (tmpSessionId == null) {
				tmpSessionId = "_"+PhoneInfo.imei+ "-" +PhoneInfo.imsi+"-" +AppInfo.getPackageName();
			}
			return tmpSessionId;
		}
	}

	@Override
	public String getUrlFromCmd(String cmd) {
		return new UrlConfig().toUrl(cmd);
	}
	
	/**
	 * A null response only restores defaults, and the listener is not called in that case.
	 */
	protected void hanldeDomainConfigResponse(DomainConfigResponse response){
		if(response == null){
			Log.d(TAG, "DomainConfigResponse is null");
			initDomainConfig(UrlConfig.baseUrl, false);
			} else {
				sessionId = response.getSessionId();
				// Restarts the 12-hour validity window.
				sessionIdGottenTime = System.currentTimeMillis();
				Log.d(TAG, "get seesionId: " + sessionId);
				
				DomainConfigRspItems domainConfigResponseItems = response.getDomainConfigResponseItems();
				if((domainConfigResponseItems == null) || (domainConfigResponseItems.getDomainConfigResponseItemList() == null)) {
					initDomainConfig(UrlConfig.baseUrl, false);
				} else {
					for(DomainConfigRspItem responseItem:domainConfigResponseItems.getDomainConfigResponseItemList()) {
					
						// Blank URLs are skipped, so any domain the server leaves out keeps its
						// default.
						if(responseItem == null || StringUtils.isBlank(responseItem.getDomainURL())) {
							continue;
						} else {
							String domainURL = responseItem.getDomainURL();
							if(domainURL == null) {
								continue;
							}
							switch(responseItem.getDomainType()) {
							case DomainConfigInfo.DOMAIN_TYPE_COMMPROTOCOL:
								domainConfigInfo.setDOMAIN_COMMPROTOCOL(domainURL);
								UrlConfig.baseUrl = domainURL;
								// This rewrites all six domains with the new base, so the list
								// order matters. With [DOWNLOADIMG=x, COMMPROTOCOL=y], DOWNLOADIMG
								// ends as y; with the order reversed, it ends as x.
								initDomainConfig(UrlConfig.baseUrl, true);
								Log.i(TAG, "DOMAIN_TYPE_COMMPROTOCOL url: " + domainURL);
								break;
							case DomainConfigInfo.DOMAIN_TYPE_DOWNLOADAPK:
								domainConfigInfo.setDOMAIN_DOWNLOADAPK(domainURL);
								Log.i(TAG, "DOMAIN_TYPE_DOWNLOADAPK url: " + domainURL);
								break;
							case DomainConfigInfo.DOMAIN_TYPE_DOWNLOADIMG:
								domainConfigInfo.setDOMAIN_DOWNLOADIMG(domainURL);
								Log.i(TAG, "DOMAIN_TYPE_DOWNLOADIMG url: " + domainURL);
								break;
							case DomainConfigInfo.DOMAIN_TYPE_DOWNLOADAPK_CHANNELID:
								domainConfigInfo.setDOMAIN_DOWNLOADAPK_CHANNELID(domainURL);
								Log.i(TAG, "DOMAIN_TYPE_DOWNLOADAPK_CHANNELID url: " + domainURL);
								break;
							case DomainConfigInfo.DOMAIN_TYPE_MRP:
								domainConfigInfo.setDOMAIN_MRP(domainURL);
								Log.i(TAG, "DOMAIN_TYPE_MRP url: " + domainURL);
								break;
							case DomainConfigInfo.DOMAIN_TYPE_PLUGIN:
								domainConfigInfo.setDOMAIN_PLUGIN(domainURL);
								Log.i(TAG, "DOMAIN_TYPE_PLUGIN url: " + domainURL);
								break;
							}
						}
					}
				}
				
				// Cleared on every successful response, so overrides from a previous response do
				// not survive.
				UrlConfig.urlOverrides.clear();
				Log.d(TAG, "get seesionId: " + sessionId);
				// Every success path below ends by reporting sessionId, which is null if the
				// response carried none.
				if (response.getDomainConfigRespConcurrencyItems() == null) {
					if (domainConfigStateListener != null) {
						Log.d(TAG, "domainConfigStateListener: " + sessionId);
						domainConfigStateListener.onStateChanged(sessionId);
					}
					return;
				}
				ArrayList<DomainConfigRspConcurrencyItem> subDomainConfigs = response.getDomainConfigRespConcurrencyItems().getDomainConfigRespConcurrencyUrlItemList();
				if (subDomainConfigs == null) {
					if (domainConfigStateListener != null) {
						Log.d(TAG, "domainConfigStateListener: " + sessionId);
						domainConfigStateListener.onStateChanged(sessionId);
					}
					return;
				}
				for (DomainConfigRspConcurrencyItem subDomainConfig : subDomainConfigs) {
					// Entries with a null item, a blank URL or an empty type are skipped; a
					// repeated type keeps the last URL put into the map.
					if (subDomainConfig == null || StringUtils.isBlank(subDomainConfig.getSubDomainURL())) {
						continue;
					}
					if (TextUtils.isEmpty(subDomainConfig.getSubDomainURL()) || TextUtils.isEmpty(subDomainConfig.getSubDomainType())) {
						continue;
					}
					Log.i(TAG, "domain config type:"+subDomainConfig.getSubDomainType()+" url:" + subDomainConfig.getSubDomainURL());
					UrlConfig.urlOverrides.put(subDomainConfig.getSubDomainType(), subDomainConfig.getSubDomainURL());
				}

				if (domainConfigStateListener != null) {
					Log.d(TAG, "domainConfigStateListener: " + sessionId);
					domainConfigStateListener.onStateChanged(sessionId);
				}


			}
	}

	/**
	 * 判断session是否过期
	 */
	public boolean isSessionIdOutOfDate() {
		long currTime = System.currentTimeMillis();
		// The check is strict, so a session exactly 43,200,000 ms old still counts as current.
		return currTime - sessionIdGottenTime > SESSION_ID_EFFECIVE_TIME;
	}

	/**
	 * 判断session是否有效
	 */
	public boolean validSessionId() {
		// Valid only when the id is non-empty and within the 12-hour window.
		if (!TextUtils.isEmpty(sessionId) && !isSessionIdOutOfDate()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replaces the handler that receives the request's success and failure messages.
	 */
	public void setHanlder(Handler hanlder) {
		this.hanlder = hanlder;
	}

	/**
	 * Sets the listener without triggering a request, unlike checkSessionId.
	 */
	public void setOnDomainConfigStateListener(IDomainConfigStateListener l) {
		this.domainConfigStateListener = l;
	}


}
