/*
 * Read-only Srm settings: source, destination and live destination directories, failover state,
 * target key and tag, all as strings.
 */
package com.pelvemex.svg.model;

public interface SrmConfig {

    public String getSourceDir();
    public String getDestDir();
    public String getLiveDestDir();
    public String getFailoverState();
    public String getSrmTargetKey();
    public String getTag();

}
