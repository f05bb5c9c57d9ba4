/*
 * GZIP stream whose standard finish and close do nothing, so wrappers or try-with-resources cannot
 * end it. Callers must call finishStream and then closeStream themselves.
 */
package com.bytedance.crashthanos.net;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class FinishableGzipStream extends GZIPOutputStream {
    public FinishableGzipStream(OutputStream outputStream) throws IOException {
        super(outputStream);
    }

    /**
     * Real close: it writes the GZIP trailer and closes the underlying stream.
     */
    public void closeStream() throws IOException {
        super.close();
    }

    @Override
    public void close() {
    }

    public void finishStream() throws IOException {
        super.finish();
    }

    @Override
    public void finish() {
    }
}
