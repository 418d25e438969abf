/*
 * Holds a package-private static list of Updatable plus the SNMP, syslog forwarding and persisted
 * appliance, maintenance and user-agreement configuration classes, filled once by the static
 * initializer when the class is first initialized.
 */
package com.pelvemex.persist;

import com.pelvemex.platform.SyslogForwardingConfiguration;
import com.pelvemex.platform.config.PersistedApplianceConfig;
import com.pelvemex.platform.config.PersistedMaintenanceConfig;
import com.pelvemex.platform.config.PersistedUserAgreementConfig;
import com.pelvemex.snmp.config.AuthProtocol;
import com.pelvemex.snmp.config.PrivacyProtocol;
import com.pelvemex.snmp.config.SnmpConfiguration;
import com.pelvemex.snmp.config.SnmpV3User;
import com.pelvemex.snmp.config.TrapTarget;
import com.pelvemex.snmp.config.UserAlertToSnmpTrap;

import java.util.ArrayList;
import java.util.List;

final class XStreamClasses {
  /**
   * The list is mutable and not synchronized, so code in this package can still add to it after
   * initialization.
   */
  static List<Class> classes = new ArrayList<Class>();
  static {
    // Entries keep insertion order, with Updatable first.
    classes.add(Updatable.class);
    classes.add(SnmpConfiguration.class);
    classes.add(AuthProtocol.class);
    classes.add(PrivacyProtocol.class);
    classes.add(SnmpV3User.class);
    classes.add(TrapTarget.class);
    classes.add(UserAlertToSnmpTrap.class);
    classes.add(SyslogForwardingConfiguration.class);
    classes.add(PersistedApplianceConfig.class);
    classes.add(PersistedMaintenanceConfig.class);
    classes.add(PersistedUserAgreementConfig.class);
  }
}
