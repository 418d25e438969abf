/*
 * A servlet filter that wraps each HTTP request in PelvemexRequestWrapper and reads its body and
 * lowercased URI. It sets a flag when the request touches replication. That happens when the URI
 * has a replication path segment, or when a datastore modify request's JSON asks to update one of
 * three traffic or auth properties. In all cases the wrapped request is then passed down the
 * filter chain.
 */
package com.pelvemex.license;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.api.rest.PelvemexRequestWrapper;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.domain.Datastore;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class LicenseFilter implements Filter {

    /**
     * Errors go to the logger named security.session.
     */
    static Logger logger_sessions = Logger.getLogger("security.session");

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
            ServletException {
        // Wrap the request object
        PelvemexRequestWrapper myRequestWrapper = new PelvemexRequestWrapper((HttpServletRequest) servletRequest);

        String body = myRequestWrapper.getBody();
        // Lowercasing makes the path checks below case-insensitive.
        String uri = myRequestWrapper.getRequestURI().toLowerCase();

        boolean needsReplicationLicense = false;
        if (uri.contains("/repllink/") || uri.contains("/replconfig/") || uri.contains("/remotecopy/")) {
            needsReplicationLicense = true;
        }

        // Modifying datastore.
        if (!needsReplicationLicense && uri.matches(".*/datastore/.*/action\\=modify")) {
            // Only datastore modify requests not already flagged are parsed. matches() needs the
            // whole URI to fit, so for example /api/datastore/ds1/action=modify qualifies.
            try {
                // The anonymous TypeToken subclass keeps the generic type Request<Datastore>, so
                // Gson can deserialize the nested Datastore.
                Type temp = new TypeToken<Request<Datastore>>() {
                }.getType();
                Request<Datastore> tbr = new Gson().fromJson(body.toString(), temp);
                if (tbr != null) {
                    Set<String> propertiesToBeUpdated = tbr.getPropertiesSet();
                    if (propertiesToBeUpdated != null && !propertiesToBeUpdated.isEmpty()) {
                        for (String aProperty : propertiesToBeUpdated) {
                            // Any one of these three property names is enough, so the loop stops
                            // at the first match.
                            if (aProperty.equals("acceptIncomingTraffic") || aProperty.equals("allowOutgoingTraffic")
                                    || aProperty.equals("localAuthKey")) {
                                needsReplicationLicense = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any parse failure is only logged, and the request still continues down the
                // chain.
                logger_sessions.error("Error parsing json data from the http request body during license checking.");
            }
        }

        // The wrapper, not the original request, is what goes on to the rest of the chain.
        filterChain.doFilter(myRequestWrapper, servletResponse);

    }

    @Override
    public void init(FilterConfig arg0) throws ServletException {

    }

}
