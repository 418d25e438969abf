/*
 * Writes a 64 KiB file part through a multipart entity into memory and checks that the last
 * progress count the entity reports ends within 1 KiB of the bytes that actually came out.
 */
package com.pelvemex.tps;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.apache.http.entity.mime.content.ByteArrayBody;
import org.junit.Test;

public class AwesomeMultipartEntityTest {

    @Test
    public void progressCountsEachUploadedByteOnce() throws Exception {
        // A one-element array lets the anonymous listener store the count where the test can read
        // it afterwards.
        final long[] lastTransferred = new long[1];
        AwesomeMultipartEntity entity = new AwesomeMultipartEntity(new UploadProgressListener() {
            public void uploadStarting() { }
            public void transferred(long num) { lastTransferred[0] = num; }
            public void uploadEnded() { }
        });
        entity.addPart("file", new ByteArrayBody(new byte[64 * 1024], "report.zip"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        entity.writeTo(out);

        // The last update comes at the last write that passed 1K since the one before.
        long sent = out.size();
        // The two longs widen to the double overload of assertEquals, so the last count may differ
        // from the written size by up to 1024 bytes.
        assertEquals(sent, lastTransferred[0], 1024);
    }
}
