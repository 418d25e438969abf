/*
 * Holds one license as a JAXB-mapped bean: plain values such as key, feature, model, eval flag,
 * description and state are written as XML attributes, while the error, trial period and
 * activation date go out as child elements. The two nested enums turn free-form strings into
 * feature and model constants. Their getType methods return a constant or throw
 * IllegalArgumentException, while their isValidLicenseType methods answer true or false and treat
 * UNKNOWN as invalid. Feature lookup also accepts legacy VMS-prefixed names by delegating to
 * isValidVMStoreFeatureType.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.license.TrialPeriodSummary;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class License extends ManagedEntity {
    private String key;
    private LicenseFeatureType feature;
    private LicenseModelType model;
    /**
     * Exposed through getIsEval/setIsEval, so JAXB names the attribute isEval; as a primitive it
     * reads false when never set.
     */
    private boolean isEval;
    private String description;
    private PelvemexError error;
    private LicenseActivationState state;
    private TrialPeriodSummary trialPeriod;
    private Date licenseActivationDate;

    /**
     * The License Features supported on a Pelvemex Server.
     */
    @XmlEnum(String.class)
    public enum LicenseFeatureType {
        UNKNOWN(0, "UNKNOWN"),
        REPL(1, "REPL"),
        VMST(2, "VMST"),
        CRPT(3, "CRPT"),
        SYNC(4, "SYNC"),
        MSTR(5, "MSTR"),
        CLDC(6, "CLDC"),
        SRPL(7, "SRPL"),
        SWEN(8, "SWEN");

        /**
         * Numeric code looked up by getTypeByCode; codes run 0 to 8 without repeats, so each code
         * maps to exactly one constant.
         */
        private int typeCode;
        /**
         * Every constant's typeName equals its constant name, so the two case-insensitive tests in
         * getType and isValidLicenseType match the same strings.
         */
        private String typeName;

        LicenseFeatureType(int typeCode, String typeName) {
            this.typeCode = typeCode;
            this.typeName = typeName;
        }

        /**
         * Unlike isValidLicenseType, this also resolves "unknown" to UNKNOWN. A null name throws
         * NullPointerException at the first equalsIgnoreCase, because the name is the receiver.
         */
        public static LicenseFeatureType getType(final String name) throws IllegalArgumentException {
            for (LicenseFeatureType type: LicenseFeatureType.values()) {
                if (name.equalsIgnoreCase(type.name()) || name.equalsIgnoreCase(type.typeName)) {
                    return type;
                }
            }

            // Legacy 'VMS'-prefixed feature names are treated as the VMStore feature.
            if (isValidVMStoreFeatureType(name)) {
                return VMST;
            }

            throw new IllegalArgumentException("License feature '" + name + "' does not match available features.");
        }

        /**
         * Linear scan over values(); e.g. 2 returns VMST, while 9 or -1 matches nothing and
         * throws.
         */
        public static LicenseFeatureType getTypeByCode(int code) {
            for (LicenseFeatureType type : LicenseFeatureType.values()) {
                if (type.typeCode == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unrecognized license feature type");
        }

        /**
         * A null name fails every equalsIgnoreCase test and then the null check in
         * isValidVMStoreFeatureType, so it yields false rather than throwing.
         */
        public static boolean isValidLicenseType(final String name) {
            for (LicenseFeatureType type: LicenseFeatureType.values()) {
                if (type != LicenseFeatureType.UNKNOWN &&
                        (type.name().equalsIgnoreCase(name) ||
                         type.typeName.equalsIgnoreCase(name))) {
                    return true;
                }
            }

            return isValidVMStoreFeatureType(name);
        }

        public static boolean isValidVMStoreFeatureType(String feature) {
            if (feature == null) {
                return false;
            }

            // Upper-casing makes the match case-insensitive: "vmst" becomes "VMST" and passes the
            // check below.
            feature = feature.toUpperCase();
            // Recognize the current feature string as well as
            // the legacy strings for the vmstore feature.
            if (feature.equals(VMST.name())) {
                return true;
            }

            // The prefix is the first three letters of VMST, i.e. "VMS". Because the input is
            // already upper-cased, only a digit can fill the single [a-z0-9] slot: "vms5" becomes
            // "VMS5" and matches, while "VMS" alone or "VMS12" do not.
            String legacyVMSFeature = VMST.name().substring(0, 3);
            boolean matches = feature.matches("^" + legacyVMSFeature + "[a-z0-9]$");
            return matches;
        }
    }

    /**
     * The License Models supported on a Pelvemex server.
     */
    @XmlEnum(String.class)
    public enum LicenseModelType {
        UNKNOWN("unknown", "UNKNOWN"),
        EVAL("eval", "EV"),
        T440("T440", "T440"),
        T445("T445", "T445"),
        T540("T540", "T540"),
        T620("T620", "T620"),
        T650("T650", "T650"),
        T820("T820", "T820"),
        T850("T850", "T850"),
        T880("T880", "T880"),
        T885("T885", "T885"),
        T5040("T5040", "T5040"),
        T5060("T5060", "T5060"),
        T5080("T5080", "T5080"),
        EC6030("EC6030", "EC6030"),
        EC6050("EC6050", "EC6050"),
        EC6070("EC6070", "EC6070"),
        EC6090("EC6090", "EC6090"),
        T1000("T1000", "T1000"),
        TGCS("Pelvemex Global Center Standard", "TGCS"),
        TGCA("Pelvemex Global Center Advanced", "TGCA"),
        EC6055("EC6055", "EC6055"),
        EC6075("EC6075", "EC6075");

        /**
         * Accepted by getType but not checked by isValidLicenseType, so "Pelvemex Global Center
         * Standard" parses to TGCS yet is not reported valid.
         */
        private String displayName;
        /**
         * Short code returned by getTypeName; equals the constant name except for EVAL, whose code
         * is "EV".
         */
        private String typeName;

        LicenseModelType(final String displayName, final String typeName) {
            this.displayName = displayName;
            this.typeName = typeName;
        }

        /**
         * Get LicenseModelType by a string. Internal or display name will work.
         */
        public static LicenseModelType getType(final String name) {
            for (LicenseModelType type: LicenseModelType.values()) {
                if (name.equalsIgnoreCase(type.name())
                        || name.equalsIgnoreCase(type.typeName)
                        || name.equalsIgnoreCase(type.displayName)) {
                    return type;

                }
                // This test sits inside the loop, so it runs on the first pass right after UNKNOWN
                // is compared: any name starting with upper-case "EV", e.g. "EV-30", returns EVAL
                // before later constants are tried. The prefix test is case-sensitive, so "ev-30"
                // falls through and throws.
                if (name.startsWith(EVAL.typeName)) {
                    return EVAL;
                }
            }
            throw new IllegalArgumentException("License model '" + name + "' does not match available models");
        }

        public static boolean isTGCModelType(final String name) {
            if (name == null) {
                return false;
            }

            // valueOf needs the exact constant name, so "TGCA" returns true, while "tgca" or
            // "Pelvemex Global Center Advanced" make valueOf throw, leaving type null and the
            // result false.
            LicenseModelType type = null;
            try {
                type = valueOf(name);
            } catch (final Exception e) {
                // Do nothing.
            }
            if ((type == TGCS || type == TGCA)) {
                return true;
            }

            return false;
        }

        public String getTypeName() {
            return typeName;
        }

        /**
         * Compares constant name and typeName only, skipping UNKNOWN; "eval" and "ev" both match
         * EVAL. A null name makes every equalsIgnoreCase false and returns false.
         */
        public static boolean isValidLicenseType(String name) {
            for (LicenseModelType type: LicenseModelType.values()) {
                if (type != LicenseModelType.UNKNOWN &&
                        (type.name().equalsIgnoreCase(name)
                                || type.typeName.equalsIgnoreCase(name))) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Key for the License.
     */
    @XmlAttribute
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * License Feature.
     */
    @XmlAttribute
    public LicenseFeatureType getFeature() {
        return feature;
    }

    public void setFeature(LicenseFeatureType feature) {
        this.feature = feature;
    }

    /**
     * The model on which the License is requested.
     */
    @XmlAttribute
    public LicenseModelType getModel() {
        return model;
    }

    public void setModel(LicenseModelType model) {
        this.model = model;
    }

    /**
     * Flag to determine the License is for evaluation purpose.
     */
    @XmlAttribute
    public boolean getIsEval() {
        return isEval;
    }

    public void setIsEval(boolean isEval) {
        this.isEval = isEval;
    }

    /**
     * Description for the License.
     */
    @XmlAttribute
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * If an error was encountered, this field will contain further information.
     */
    @XmlElement
    public PelvemexError getError() {
        return error;
    }

    public void setError(PelvemexError error) {
        this.error = error;
    }

    /**
     * Current activation state of the License.
     */
    @XmlAttribute
    public LicenseActivationState getState() {
        return state;
    }

    public void setState(LicenseActivationState state) {
        this.state = state;
    }

    /**
     * Specifies the trial period details for unactivated evaluation licenses.
     */
    @XmlElement
    public TrialPeriodSummary getTrialPeriod() {
        return trialPeriod;
    }

    public void setTrialPeriod(TrialPeriodSummary trialPeriod) {
        this.trialPeriod = trialPeriod;
    }

    /**
     * The date and time when the License was activated.
     */
    @XmlElement
    public Date getLicenseActivationDate() {
        return licenseActivationDate;
    }

    public void setLicenseActivationDate(Date licenseActivationDate) {
        this.licenseActivationDate = licenseActivationDate;
    }
}
