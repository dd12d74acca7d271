/*
 * Compresses a byte array with the zlib Deflater and reuses one Deflater per thread between calls.
 * A null input returns an empty array, never null. Each call compresses its input as one complete
 * stream.
 */
package com.mellario.moposns.datapoint.compress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class DeflateUtils {

    /**
     * A Deflater carries stream state, so each thread keeps its own instance and concurrent
     * callers never share one.
     */
    private static ThreadLocal<Deflater> deflaterLocal = new ThreadLocal<Deflater>();
    private static ThreadLocal<Inflater> inflaterLocal = new ThreadLocal<Inflater>();

    public static byte[] compress(byte[] datas) {
        byte[] result = null;
        if (datas != null) {
            Deflater deflater = deflaterLocal.get();
            if (deflater == null) {
                deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
                deflaterLocal.set(deflater);
            }
            int zipLen;
            deflater.setInput(datas);
            // finish marks the input as complete, so the loop keeps draining output until
            // finished() reports the stream is done.
            deflater.finish();
            // The buffer is presized to the input length and grows if the compressed output is
            // larger.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(datas.length);
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                zipLen = deflater.deflate(buffer);
                bos.write(buffer, 0, zipLen);
            }
            result = bos.toByteArray();
            try {
                bos.close();
            } catch (IOException e) {
            } finally {
                // Reset in finally so the next call on this thread starts a new stream. Without
                // it, finished() would stay true and the next loop would write nothing.
                deflater.reset();
            }
        } else {
            result = new byte[0];
        }
        return result;
    }

}
