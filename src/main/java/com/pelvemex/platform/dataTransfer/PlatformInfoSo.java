/*
 * Plain platform data holder; fileSystemId starts empty, and the other fields start null.
 */
package com.pelvemex.platform.dataTransfer;

public class PlatformInfoSo extends Deserializable {
    public String fileSystemId = "";
    public String osVersion;
    public String serialNumber;
    public String hardwareModel;
    public String productId;
}
