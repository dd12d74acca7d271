/*
 * TLV-decoded payload of a push query, carrying the sender id and name, the notification title and
 * content, a target fragment name with its args string, and an interval. Fields are exposed only
 * through getters, and isValid decides whether the payload has text to show.
 */
package com.mellario.moposns.service.packet;

import android.text.TextUtils;

import com.mellario.commons.codec.bean.AbsInPacket;
import com.mellario.commons.codec.bean.tlv.annotation.TLVAttribute;

public class PushPayload extends AbsInPacket{

	@TLVAttribute(tag = 70910013)
	private int interval;
	
	@TLVAttribute(tag = 70910014)
	private String args;
	
	@TLVAttribute(tag = 70910015)
	private String fragmentName;
	
	@TLVAttribute(tag = 70910001)
	private long skyId;
	
	@TLVAttribute(tag = 70910002)
	private String senderName;
	
	@TLVAttribute(tag = 70910016)
	private String title;
	
	@TLVAttribute(tag = 70910004)
	private String content;

	/**
	 * Returned as decoded, with no minimum applied, unlike PushMessagePacket.getInterval.
	 */
	public int getInterval() {
		return interval;
	}

	public String getArgs() {
		return args;
	}

	public String getFragmentName() {
		return fragmentName;
	}

	public long getSkyId() {
		return skyId;
	}
	
	public String getSenderName() {
		return senderName;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Valid only when both title and content are non-null and non-empty, so a payload with only a
	 * fragment name is rejected.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(getTitle())&& !TextUtils.isEmpty(getContent());
	}

	@Override
	public String toString() {
		 // Content comes last and has no trailing newline.
		 StringBuilder sb = new StringBuilder();
			sb.append("#SkyId:").append(getSkyId()).append("\n");
			sb.append("#SenderName:").append(getSenderName()).append("\n");
			sb.append("#FragmentName:").append(getFragmentName()).append("\n");
			sb.append("#参数:").append(getArgs()).append("\n");
			sb.append("#间隔:").append(getInterval()).append("\n");
			sb.append("#标题:").append(getTitle()).append("\n");
			sb.append("#内容:").append(getContent());
			return sb.toString();
	}
	
}
