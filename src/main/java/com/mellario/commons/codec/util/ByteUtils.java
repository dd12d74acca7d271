package com.mellario.commons.codec.util;

import java.util.List;

/**
 * 字节数组工具.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    /**
     * 依次连接多个字节数组.
     * @param parts 各部分, 其中的null跳过.
     * @return 连接后的数组; parts为null时为null.
     */
    public static byte[] union(List<byte[]> parts) {
        if (parts == null) {
            return null;
        }
        // Two passes: the first sizes the result exactly, treating null parts as zero length, and
        // the second copies. For example, [{1,2}, null, {3}] gives {1,2,3}, and an empty list
        // gives an empty array.
        int length = 0;
        for (byte[] part : parts) {
            length += part == null ? 0 : part.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            if (part != null) {
                System.arraycopy(part, 0, result, pos, part.length);
                pos += part.length;
            }
        }
        return result;
    }
}
