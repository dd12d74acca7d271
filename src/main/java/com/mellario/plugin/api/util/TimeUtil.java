/*
 * Millisecond interval helper.
 */
package com.mellario.plugin.api.util;

public class TimeUtil {

	/**
	 * 计算两个时间点(ms)之间的间隔
	 */
	public static long calBetweenTime(long start, long end) {
		// Start 1000 and end 1500 give 500, and the result is negative when end precedes start.
		return end - start;
	}
}
