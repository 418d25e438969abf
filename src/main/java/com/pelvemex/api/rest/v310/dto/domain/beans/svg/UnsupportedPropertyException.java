package com.pelvemex.api.rest.v310.dto.domain.beans.svg;

import com.pelvemex.api.rest.v310.dto.PelvemexException;

/**
 * Exception raised if SVG attribute is not supported and caller is asked to set it.
 */
public class UnsupportedPropertyException extends PelvemexException {

    /**
     * Kept fixed so serialized instances stay compatible when the class changes.
     */
    private static final long serialVersionUID = 4076632535295560514L;

}
