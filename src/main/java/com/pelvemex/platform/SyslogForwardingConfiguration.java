package com.pelvemex.platform;

import com.pelvemex.persist.Updatable;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * The remote syslog target that the SNMP agent forwards alert log lines to, as "host" or
 * "host:port"; null when forwarding is off.
 *
 * persistent: Yes
 */
@XStreamAlias("SyslogForwardingConfiguration")
public class SyslogForwardingConfiguration extends Updatable {
    private static final long serialVersionUID = -7021658263406214370L;

    private String remoteHost;

    public String getRemoteHost() {
        return remoteHost;
    }

    public void setRemoteHost(String remoteHost) {
        this.remoteHost = remoteHost;
    }
}
