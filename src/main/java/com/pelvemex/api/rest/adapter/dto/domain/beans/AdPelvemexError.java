/*
 * Builds a new v110 error bean by copying six fields (code, cause, cause details, message, target
 * id, title) from a v310 error. Nothing else is carried over, and a null argument fails on the
 * first getter call.
 */
package com.pelvemex.api.rest.adapter.dto.domain.beans;

import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;

/**
 * Adapt pelvemexError for restapi v310 to restapi v110.
 */
public class AdPelvemexError {
    public static com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError adaptv310Tov110(com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError te) {
        com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError result = new com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError();

        result.setCode(te.getCode());
        result.setCause(te.getCause());
        result.setCauseDetails(te.getCauseDetails());
        result.setMessage(te.getMessage());
        result.setTargetId(te.getTargetId());
        result.setTitle(te.getTitle());

        return result;
    }
}
