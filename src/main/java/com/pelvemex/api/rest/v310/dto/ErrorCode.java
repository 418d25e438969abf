/*
 * Contract for an error code descriptor exposing its severity, code, message, runtime message
 * template, annotation and nested severities.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.annotations.Undocumented;

import java.util.List;

@Undocumented
public interface ErrorCode {
    SeverityType getSeverityType();

    String getCode();
    String getMessage();
    String getRuntimeMessageTemplate();
    String getAnnotaion();
    List<SeverityType> getNestedSeverities();
}
