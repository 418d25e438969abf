package com.pelvemex.api.rest.vcommon.dto.rbac;

import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Privilege;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This class is used to prohibit access to uris to certain _resource_ roles.
 * It provides an API that allows the client of this class
 * to add a set of restricting uris.
 * 
 **/
@Undocumented
public class RestrictedUriAccess extends RestApiAccess {

    private Set<String> restrictingUri;

    public RestrictedUriAccess() {
        super();
    }

    public RestrictedUriAccess(HttpServletRequest httpReq) {
        super(httpReq);
    }

    public RestrictedUriAccess(ResourceContext r, String hm) {
        super(r, hm);
    }

    public RestrictedUriAccess(Class<? extends ResourceContext> r, String hm) {
        super(r, hm);
    }

    @Override
    protected void initialize(String resourceName, String methodName) {
        super.initialize(resourceName, methodName);
        // The set exists only after initialize has run, and addRestrictingUri depends on that.
        this.restrictingUri = new HashSet<String>();
    }

    /**
     * Api to add restricting uris to given access. Blank uris are ignored.
     */
    public void addRestrictingUri(String u) {
        if (!StringUtils.isBlank(u)) {
            restrictingUri.add(u);
        }
    }

    /*
     * We are overriding the parent class here to determine equivalence.
     * The request uri matches if it contains a restricting uri, or if it matches
     * the restricting uri as a regex. For /api requests, a restricting uri without
     * the /api prefix is expanded to match any api version, with '*' as a wildcard.
     */
    @Override
    public boolean isEquivalent(Privilege owningPrivilege, Access accessRequested) {
        boolean result = false;

        // With no restricting uris, no request is ever matched.
        if (!CollectionUtils.isEmpty(this.restrictingUri)) {
            String restUri = null;

            for (String eachRestrictingUri : restrictingUri) {
                restUri = eachRestrictingUri;

                // A request with an empty uri never matches.
                if (!StringUtils.isEmpty(accessRequested.getRequestUri())) {

                    String requestUri = accessRequested.getRequestUri();

                    // A plain substring match is tried before any regex.
                    if (requestUri.contains(restUri)) {
                        return true;
                    }

                    if (requestUri.startsWith("/api") && !restUri.startsWith("/api")) {

                        if (!restUri.startsWith("/")) {
                            restUri = "/" + restUri;
                        }

                        restUri = restUri.replace("*", ".*");
                        restUri = "/api/v.*" + restUri;
                    }

                    // matches() needs the whole uri to match. For non-/api requests, the
                    // restricting uri is used unchanged as the pattern. An invalid pattern throws
                    // PatternSyntaxException.
                    if (requestUri.matches(restUri)) {
                        return true;
                    }
                }
            }
        }

        return result;
    }

}
