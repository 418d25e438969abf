/*
 * Exception used by VM config operations such as updateSyncVmFlrConfig; each constructor passes a
 * message, a cause or both to PelvemexException.
 */
package com.pelvemex.vm.config;

import com.pelvemex.util.PelvemexException;

public class VmConfigException extends PelvemexException {

    private static final long serialVersionUID = 148548319242306558L;

    public VmConfigException(String msg) {
        super(msg);
    }

    public VmConfigException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public VmConfigException(Throwable cause) {
        super(cause);
    }
}
