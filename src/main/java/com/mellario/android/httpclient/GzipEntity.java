/*
 * Wraps a gzip-encoded response entity so that readers get decompressed bytes; AsyncHttpClient's
 * response interceptor installs it when Content-Encoding lists gzip.
 */
package com.mellario.android.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class GzipEntity extends HttpEntityWrapper {
    public GzipEntity(final HttpEntity entity) {
        super(entity);
    }

    @Override
    public InputStream getContent() {
        try {
            // Each call opens a new decompressing stream. A stream without a valid gzip header
            // fails here with IOException, which is rethrown unchecked.
            return new GZIPInputStream(wrappedEntity.getContent());
        } catch (final IOException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public long getContentLength() {
        // Reports an unknown length because the decompressed size differs from the wrapped
        // entity's Content-Length.
        return -1;
    }

    // Rethrows the checked exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown) throws T {
        throw (T) thrown;
    }
}
