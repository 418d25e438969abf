package com.pelvemex.platform.config.model;

/**
 * The user agreement that the appliance shows before sign-in, when enabled.
 */
public class ApplianceUserAgreementConfig {
    private boolean enabled;
    private String message;

    public ApplianceUserAgreementConfig(boolean enabled, String message) {
        this.enabled = enabled;
        this.message = message;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getMessage() {
        return message;
    }
}
