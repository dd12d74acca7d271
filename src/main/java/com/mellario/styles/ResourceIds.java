/*
 * Holds two fixed integer arrays, attrs and extraAttrs, as public constants under a nested class.
 */
package com.mellario.styles;

public final class ResourceIds {
	public static final class StyleableIds {
		/**
		 * The order of the values matters to whatever code indexes into these arrays.
		 */
		public static final int[] attrs = { 16842948, 16842964, 2130771974,
				2130771976, 2130771978, 2130771979, 2130771980, 2130771981,
				2130771982 };
		public static final int[] extraAttrs = { 2130771968, 2130771969,
				2130771970, 2130771971, 2130771972, 2130771973 };
	}
}
