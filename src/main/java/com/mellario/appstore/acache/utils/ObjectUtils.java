/*
 * Null-tolerant comparison and equality helpers, plus converters between boxed and primitive int
 * and long arrays, each a standalone static method with no shared state.
 */
package com.mellario.appstore.acache.utils;

/**
 * Provide object utils
 */
public class ObjectUtils {
	
	@SuppressWarnings("unchecked")
    public static <V> int compare(V v1, V v2) {
        if (v1 == null) {
            return v2 == null ? 0 : -1;
        }
        return v2 == null ? 1 : ((Comparable) v1).compareTo(v2);
    }
	
	public static boolean isEquals(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
	
	public static int[] transformIntArray(Integer[] is){
		int[] a = new int[is.length];
		for (int i = 0; i < is.length; i++) {
			a[i] = is[i];
		}
		return a;
	}
	
	public static Integer[] transformIntArray(int[] is){
		Integer[] a = new Integer[is.length];
		for (int i = 0; i < is.length; i++) {
			a[i] = is[i];
		}
		return a;
	}
	
	public static long[] transformLongArray(Long[] ls){
		long[] a = new long[ls.length];
		for (int i = 0; i < ls.length; i++) {
			a[i] = ls[i];
		}
		return a;
	}
	
	public static Long[] transformLongArray(long[] ls){
		Long[] a = new Long[ls.length];
		for (int i = 0; i < ls.length; i++) {
			a[i] = ls[i];
		}
		return a;
	}
}
