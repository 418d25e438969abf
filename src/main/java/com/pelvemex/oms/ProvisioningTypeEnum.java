package com.pelvemex.oms;

/**
 * Space provisioning of a file storage object; THICK files get their space reserved in the file system.
 */
public enum ProvisioningTypeEnum {
    THIN,
    THICK
}
