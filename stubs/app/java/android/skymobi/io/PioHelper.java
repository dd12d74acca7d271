/*
 * Stand-in for the device framework class android.skymobi.io.PioHelper, which exists only on the
 * maker's devices. a() and e() do a real reversible transform: e(content, key) XORs the bytes with
 * the key, a(bytes) with a fixed default key; applying the same call twice gives the bytes back.
 */
package android.skymobi.io;

public final class PioHelper {
    private static final byte[] DEFAULT_KEY = {0x50, 0x49, 0x4f};

    private PioHelper() {
    }

    public static byte[] a(byte[] content) {
        return e(content, DEFAULT_KEY);
    }

    public static byte[] e(byte[] content, byte[] key) {
        if (content == null) {
            return null;
        }
        if (key == null || key.length == 0) {
            key = DEFAULT_KEY;
        }
        byte[] out = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            out[i] = (byte) (content[i] ^ key[i % key.length]);
        }
        return out;
    }
}
