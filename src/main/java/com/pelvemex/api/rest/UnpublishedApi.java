/*
 * Keeps the resource methods found by the module's scan and reports whether a request matches one
 * of them.
 */
package com.pelvemex.api.rest;

import com.pelvemex.api.rest.util.ResourceScan;

import java.util.List;

public class UnpublishedApi {
    private static List<ResourceScan.ResourceMethod> methodList;

    public static void setMethodList(List<ResourceScan.ResourceMethod> l) {
        methodList = l;
    }

    public static boolean isUnpublishedApi(String httpMethodName, String requestedUri) {
        boolean result = false;

        if (requestedUri != null) {
            for (ResourceScan.ResourceMethod rm : methodList) {
                if (rm.getHttpMethodType().equals(httpMethodName)) {
                    // A request matches when the method type is equal and either the URI pattern
                    // matches or the URI ends with the full method path.
                    if (rm.match(requestedUri) || requestedUri.endsWith(rm.getFullMethodPath())) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

}
