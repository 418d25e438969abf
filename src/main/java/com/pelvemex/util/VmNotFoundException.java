package com.pelvemex.util;

/**
 * A virtual machine named by its id is not in the hypervisor repository.
 */
public class VmNotFoundException extends PelvemexException {

    public VmNotFoundException(String message) {
        super(message);
    }
}
