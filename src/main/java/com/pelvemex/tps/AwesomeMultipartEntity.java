package com.pelvemex.tps;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Variation of MultipartEntity with an optional user provided progress listener for upload.
 * The output stream handed to the super class implementation is wrapped in an AwesomeOutputStream,
 * which reports the number of bytes written to the UploadProgressListener and closes the stream
 * once the upload has been cancelled.
 */
class AwesomeMultipartEntity extends MultipartEntity {

    private final UploadProgressListener progressListener;

    /**
     * Read and written only under this object's lock, through cancel() and isCancelled(), so a
     * cancel from another thread is seen by the thread doing the upload.
     */
    private boolean isCancelled;

    /**
     * No listener: bytes are still counted, but progress is never reported.
     */
    public AwesomeMultipartEntity() {
        this(null);
    }

    public AwesomeMultipartEntity(UploadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new AwesomeOutputStream(outstream));
    }

    public synchronized void cancel() {
        isCancelled = true;
    }

    public synchronized boolean isCancelled() {
        return isCancelled;
    }

    private class AwesomeOutputStream extends FilterOutputStream {

        private long transferred = 0;
        private long transferredSinceLastProgressUpdate = 0;

        public AwesomeOutputStream(OutputStream outstream) {
            super(outstream);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Checked before each write, so a cancel takes effect at the next write call rather
            // than partway through one.
            closeIfCancelled();
            out.write(b, off, len);

            // The listener always receives the running total since writeTo() began, never the
            // bytes since its last call.
            transferred += len;
            transferredSinceLastProgressUpdate += len;
            // update the progress callback once more than 1K has been written since the last update
            if (transferredSinceLastProgressUpdate > 1024) {
                // Reset to zero rather than reduced by 1024, so the excess is dropped. With
                // 512-byte writes the listener fires after the third write (1536 bytes), then
                // again three writes later.
                transferredSinceLastProgressUpdate = 0;
                if (progressListener != null) {
                    progressListener.transferred(transferred);
                }
            }
        }

        @Override
        public void write(int b) throws IOException {
            closeIfCancelled();
            super.write(b);

            transferred++;
            transferredSinceLastProgressUpdate++;
            if (transferredSinceLastProgressUpdate > 1024) {
                transferredSinceLastProgressUpdate = 0;
                if (progressListener != null) {
                    progressListener.transferred(transferred);
                }
            }
        }

        private void closeIfCancelled() throws IOException {
            if (isCancelled()) {
                close();
            }
        }
    }
}
