/*
 * Converts dp to pixels, and splits a query string into a map.
 */
package com.mellario.pay;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ParamConverter {
    private static Logger log = Logger.getLogger("[SkyPayConverter]");

    /**
     * Adding 0.5 before truncating rounds non-negative results to the nearest pixel: density 2.0
     * and 10.3 dp give 21.
     */
    public static int dpToPx(Context ctx, float dp) {
        return (int) ((ctx.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    /**
     * Returns null, not an empty map, for null or empty input. Pieces without = are skipped, keys
     * are trimmed and values are kept raw. A first value of literal null becomes empty, and
     * repeated keys are joined with commas: a=1&b=null&a=2 gives a=1,2 and an empty b.
     */
    public static Map<String, String> parseQuery(String query) {
        if (query == null || query.length() == 0) {
            return null;
        }
        Map<String, String> paramMap = new HashMap<>();
        int start = 0;
        while (true) {
            int idx = query.indexOf("&", start);
            if (idx == -1) {
                idx = query.length();
            }
            String element = query.substring(start, idx);
            start = idx + 1;
            int i = element.indexOf("=");
            if (-1 != i) {
                String key = element.substring(0, i).trim();
                String val = element.substring(i + 1);
                String oval = paramMap.get(key);
                if (oval == null) {
                    if ("null".equals(val)) {
                        val = "";
                    }
                    paramMap.put(key, val);
                } else {
                    paramMap.put(key, String.valueOf(oval) + "," + val);
                }
            }
            // The loop ends after the piece that reaches the end of the string, so a trailing &
            // only adds an empty piece, which is skipped.
            if (idx >= query.length()) {
                return paramMap;
            }
        }
    }
}
