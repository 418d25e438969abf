package com.pelvemex.api.rest.vcommon.dto;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.SeverityType;

import java.util.List;

/**
 * Describes a server error.
 *
 */
@Undocumented
public interface ErrorCode {

    /**
     * Severity type of the server error.
     *
     * @return
     */
    SeverityType getSeverityType();

    /**
     * Vendor assigned unique error code.
     *
     * @return
     */
    String getCode();

    /**
     * Short description of the error.
     *
     * @return
     */
    String getMessage();

    /**
     * Runtime generated message.
     *
     * @return
     */
    String getRuntimeMessageTemplate();

    /**
     * Unique annotation to identify particular error from web interface.
     *
     * @return
     */
    String getAnnotaion();

    /**
     * List of the severities nested in the current error.
     *
     * @return
     */
    List<SeverityType> getNestedSeverities();

}
