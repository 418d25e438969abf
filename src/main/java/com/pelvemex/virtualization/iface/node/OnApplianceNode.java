/*
 * Contract for nodes that can report a single on-appliance flag.
 */
package com.pelvemex.virtualization.iface.node;

public interface OnApplianceNode {
    boolean getIsOnAppliance();
}
