/*
 * Read-only contract that gives an error's severity, code, message, runtime message template and
 * nested severities.
 */
package com.pelvemex.api.rest.v110.dto;

import java.util.List;

public interface ErrorCode {
    SeverityType getSeverityType();

    String getCode();

    String getMessage();

    String getRuntimeMessageTemplate();

    String getAnnotaion();

    List<SeverityType> getNestedSeverities();
}
