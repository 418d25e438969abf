/*
 * Base exception for virtual machine operation failures; its three constructors pass message,
 * cause or both straight to PelvemexException and add no state.
 */
package com.pelvemex.util;

public class VirtualMachineOperationException extends PelvemexException {
    private static final long serialVersionUID = 1500116843727992943L;

    public VirtualMachineOperationException(String message) {
        super(message);
    }

    public VirtualMachineOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public VirtualMachineOperationException(Throwable cause) {
        super(cause);
    }
}
