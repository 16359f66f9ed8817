/*
 * Streams a file as an OkHttp request body in chunks of at most 2048 bytes. After each chunk it
 * flushes the sink and passes the running byte total to the listener. contentLength reports the
 * file size, so a listener can compare the total against it to get a percentage. writeTo opens and
 * closes the file itself on every call, so a retried request reads the file again from the start.
 */
package net.renvivex.android.anaara.model;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A file request body that reports, after each chunk it writes, how many bytes of the file have
 * been written so far.
 */
public class ProgressRequestBody extends RequestBody {

    private static final int SEGMENT_SIZE = 2048;

    private final File file;
    private final MediaType contentType;
    private final ProgressListener listener;

    public ProgressRequestBody(File file, MediaType contentType, ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            long total = 0;
            long read;
            // read moves up to SEGMENT_SIZE bytes straight into the sink's buffer and returns -1
            // at end of file. Flushing each chunk makes the reported total count bytes passed on
            // rather than bytes held in the buffer; for example, a 5000-byte file typically
            // reports 2048, 4096 and then 5000.
            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                sink.flush();
                listener.transferred(total);
            }
        } finally {
            // This runs even when a read, the flush or the listener throws, so the file is closed
            // in every case.
            Util.closeQuietly(source);
        }
    }

    public interface ProgressListener {
        /**
         * Called on the thread that writes the body, with the cumulative count rather than the
         * size of the latest chunk.
         */
        void transferred(long num);
    }
}
