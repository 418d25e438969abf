/*
 * Narrows VirtualMachineOperationException to configuration failures; each constructor only
 * forwards its message and/or cause, so handlers catching the parent type also catch this one.
 */
package com.pelvemex.util;

public class VirtualMachineOperationConfigException extends
        VirtualMachineOperationException {

    private static final long serialVersionUID = -1843586987016556031L;

    public VirtualMachineOperationConfigException(String message) {
        super(message);
    }

    public VirtualMachineOperationConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public VirtualMachineOperationConfigException(Throwable cause) {
        super(cause);
    }
}
