/*
 * Holds the state of one download: source URL, save path, byte counts and per-part progress.
 * Per-part progress sits in a concurrent map that addParts overwrites wholesale and reset swaps
 * for a new empty map.
 */
package com.mellario.android.download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 封装下载信息
 */
class LogEntity
{
	/**
	 * 下载的url路径
	 */
	String url = null;

	/**
	 * 保存文件路径
	 */
	String location = null;

	/**
	 * 已经下载的文件大小
	 */
	int downloaded = 0;

	/**
	 * 文件总大小
	 */
	int filesize = 0;

	/**
	 * 文件各分块的已经完成的下载进度, key是分块的id, value是该分块的下载进度
	 */
	private ConcurrentMap<Integer, Integer> parts = new ConcurrentHashMap<Integer, Integer>();

	public LogEntity()
	{
	}

	/**
	 * 构造函数
	 */
	public LogEntity(String url)
	{
		this.url = url;
	}

	/**
	 * 添加分块进度信息
	 */
	void addParts(Map<Integer, Integer> map)
	{
		if (null == parts)
		{
			parts = new ConcurrentHashMap<Integer, Integer>();
		}
		// Clearing first makes the map an exact copy of the given one, so parts missing from it
		// are dropped.
		this.parts.clear();
		this.parts.putAll(map);
	}

	/**
	 * 得到所有分块的进度map
	 */
	Map<Integer, Integer> getParts()
	{
		if (null == parts)
		{
			parts = new ConcurrentHashMap<Integer, Integer>();
		}
		// Returns the live map, so changes made through it show up in this entity.
		return parts;
	}

	boolean isValid()
	{
		// Sizes are not checked, so an entry with a url, a location and a filesize of zero still
		// counts as valid.
		return null != this.url && null != this.location;
	}

	/**
	 * 本实体类的信息重置
	 */
	public void reset()
	{
		this.location = null;
		this.downloaded = 0;
		this.filesize = 0;
		// The url is kept. A new map is installed rather than the old one cleared, so a map
		// returned earlier by getParts keeps its old entries.
		this.parts = new ConcurrentHashMap<Integer, Integer>();
	}

	@Override
	public String toString()
	{
		return "url=" + url + ",location=" + location + ",filesize=" + filesize + ",downloaded=" + downloaded + ",parts=" + parts;
	}
}
