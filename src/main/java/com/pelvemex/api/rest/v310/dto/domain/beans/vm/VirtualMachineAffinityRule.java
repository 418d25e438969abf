/*
 * Describes one VM placement rule: a rule type, a list of VMstore identifiers and a recommendation
 * identifier, marshalled as XML attributes and rendered as JSON by toString. equals and hashCode
 * compare the raw fields, while the list getter substitutes an empty list for null. A rule whose
 * list was never set therefore reads the same through the getter as one set to an empty list, yet
 * the two rules are not equal.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines the affinity rule based on which VM should not be placed on VMstores or DSs.
 *
 */
@XmlType
public class VirtualMachineAffinityRule extends PelvemexObject {
    private VirtualMachineAffinityRuleType ruleType;
    private List<String> vmstorePelvemexUuids;
    private String recommendationUuid;

    /**
     * Possible rule types for VM Affinity.
     */
    @XmlEnum(String.class)
    public enum VirtualMachineAffinityRuleType {
        /**
         * Each constant carries an int code, 1 for NEVER and 2 for EXCLUDE_DATASTORES, readable
         * through getValue. XML uses the constant name, not the code.
         */
        NEVER(1), EXCLUDE_DATASTORES(2);

        private final int value;

        VirtualMachineAffinityRuleType(int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Null fields contribute 0. The list's hash depends on its elements in order, so the same
      // identifiers in another order give a different hash.
      result = prime * result + ((ruleType == null) ? 0 : ruleType.hashCode());
      result = prime * result + ((vmstorePelvemexUuids == null) ? 0 : vmstorePelvemexUuids.hashCode());
      result = prime * result + ((recommendationUuid == null) ? 0 : recommendationUuid.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;

        if (obj == null)
            return false;

        if (getClass() != obj.getClass())
            return false;

        VirtualMachineAffinityRule other = (VirtualMachineAffinityRule) obj;


        if (ruleType != other.ruleType) {
            return false;

        }

        // Null-safe comparison: two null lists match, and one null and one non-null do not.
        // Otherwise the lists must hold equal elements in the same order, so [a, b] and [b, a] are
        // different rules.
        if (vmstorePelvemexUuids == null) {
            if (other.vmstorePelvemexUuids != null) {
                return false;
            }

        } else if (!vmstorePelvemexUuids.equals(other.vmstorePelvemexUuids)) {
            return false;
        }

        if (recommendationUuid == null) {
            if (other.recommendationUuid != null) {
                return false;
            }

        } else if (!recommendationUuid.equals(other.recommendationUuid)) {
            return false;
        }

        return true;
    }

    @XmlAttribute
    public VirtualMachineAffinityRuleType getRuleType() {
        return ruleType;
    }

    public void setRuleType(VirtualMachineAffinityRuleType ruleType) {
        this.ruleType = ruleType;
    }

    @XmlAttribute
    public List<String> getVmstorePelvemexUuids() {
        // With no list set, each call returns a new empty list, so adding to it does not change
        // this rule; use setVmstorePelvemexUuids instead.
        if (vmstorePelvemexUuids == null) {
            return new ArrayList<>();
        }
        return vmstorePelvemexUuids;
    }

    public void setVmstorePelvemexUuids(List<String> vmstorePelvemexUuids) {
        this.vmstorePelvemexUuids = vmstorePelvemexUuids;
    }

    @XmlAttribute
    public String getRecommendationUuid() {
        return recommendationUuid;
    }

    public void setRecommendationUuid(String recommendationUuid) {
        this.recommendationUuid = recommendationUuid;
    }


}
