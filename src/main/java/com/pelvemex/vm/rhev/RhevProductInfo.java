/*
 * Holds the product name and version string returned by the version probe; findRhevManagerVersion
 * reads only getVcVersion.
 */
package com.pelvemex.vm.rhev;

public class RhevProductInfo
{
    public String vcFullname = null;
    public String vcVersion = null;

    public RhevProductInfo(String vcFullName , String vcVersion)
    {
        this.vcFullname = vcFullName;
        this.vcVersion = vcVersion;

    }

    public String getVcFullname()
    {
        return vcFullname;
    }

    public String getVcVersion()
    {
        return vcVersion;
    }
}
