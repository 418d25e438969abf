/*
 * Rewrites the body of POST requests to the appliance enable-encryption endpoints. matches picks
 * the requests, and filter reads the whole entity stream as text. Because reading uses up the
 * original stream, filter then installs a new in-memory stream holding either a default body
 * naming the KeyServer type or the text it read.
 */
package com.pelvemex.api.rest.v310.filter;

import com.sun.jersey.core.util.ReaderWriter;
import com.sun.jersey.spi.container.ContainerRequest;
import com.pelvemex.api.rest.filter.ApiFilter;
import com.pelvemex.api.rest.filter.ApiFilterType;
import com.pelvemex.api.rest.filter.RequestFilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

/**
 * A filter that handles requests for enabling encryption on an appliance.
 *
 */

@ApiFilter(ApiFilterType.REQUEST_FILTER)
public class ApplianceEnableEncryptionFilterV310 implements RequestFilter {

    protected final static Logger logger = Logger.getLogger("api");

    @Override
    public boolean matches(final String method, final String url) {
        // Plain appliance URLs must end with /enableEncryption, but flex URLs only need to contain
        // it. So "v310/flex/appliance/a/enableEncryption/b" matches, while
        // "v310/appliance/a/enableEncryption/b" does not.
        return "POST".equals(method) && (url != null) && ((url.startsWith("v310/appliance/") && url.endsWith("/enableEncryption")) || (url.startsWith("v310/flex/appliance/") && url.contains("/enableEncryption")));
    }

    /**
     * This method replaces the request body with
     * '{"typeId":"com.pelvemex.api.rest.v310.dto.domain.beans.hardware.KeyServer"}'
     * if the client had passed an empty body, '{}' or '{"":""}'.
     *
     */
    @Override
    public ContainerRequest filter(final ContainerRequest request) {
        InputStream is = request.getEntityInputStream();
        Charset charset = ReaderWriter.getCharset(request.getMediaType());
        BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
        String in;
        StringBuilder payload = new StringBuilder();
        try {
            // readLine strips line breaks, so a body of "{", newline, "}" is read as "{}" and gets
            // the default body.
            while ((in = br.readLine()) != null) {
                payload.append(in);
            }
            String json = payload.toString();
            // The check is an exact string match, so "{ }" with a space passes through unchanged.
            if (json.length() == 0 || "{\"\":\"\"}".equals(json) || "{}".equals(json)) {
                request.setEntityInputStream(new ByteArrayInputStream(("{\"typeId\":\"com.pelvemex.api.rest.v310.dto.domain.beans.hardware.KeyServer\"}").getBytes(charset)));
            } else {
                request.setEntityInputStream(new ByteArrayInputStream(json.getBytes(charset)));
            }
        } catch (IOException e) {
            // If reading fails, no new stream is installed and the request is returned with its
            // partly read original stream.
            logger.info("Failed to read request input stream. Error:" + e.getMessage());
        }
        return request;
    }

}
