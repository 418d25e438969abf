/*
 * Buffers the whole request body into a byte array when the wrapper is built, so the body can be
 * read any number of times. getBody decodes the bytes to text. Each getInputStream call gives a
 * new stream over the same bytes, and getReader wraps one of those streams. Decoding uses the
 * request's declared character encoding, or UTF-8 when none is declared. The original stream is
 * drained in the constructor, so the wrapper must be built before anything else reads the body.
 */
package com.pelvemex.api.rest;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.io.IOUtils;

/**
 * Reads the request body once, so that a filter can look at it and the API still reads it after.
 */
public class PelvemexRequestWrapper extends HttpServletRequestWrapper {

    private final byte[] body;

    public PelvemexRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        InputStream in = request.getInputStream();
        // A null stream becomes an empty body, so every later reader hits end of stream at once.
        body = in == null ? new byte[0] : IOUtils.toByteArray(in);
    }

    public String getBody() {
        return new String(body, charset());
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        // Each call starts a new stream at the first byte, so readers never share a read position.
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // Finished once every buffered byte has been read; for an empty body this is true
                // from the start.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                // Asynchronous reading through a listener is not supported.
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() throws IOException {
        return new BufferedReader(new InputStreamReader(getInputStream(), charset()));
    }

    private Charset charset() {
        String encoding = getCharacterEncoding();
        // Charset.forName throws for an unknown or illegal encoding name.
        return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }
}
