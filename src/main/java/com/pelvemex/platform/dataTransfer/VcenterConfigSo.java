/*
 * Holds the connection settings for one hypervisor manager endpoint, mapped through XStream. Each
 * constructor fills a different set of fields: plain credentials; credentials plus mount point and
 * region; an explicit XenServer config; a JSON string parsed according to hypervisor type; or a
 * Hyper-V host with flags. fillMissingValues merges blank fields from another instance, and
 * isValid checks the fields each hypervisor type requires. toJsonOtherConfigs writes the
 * type-specific config back to JSON. equals and compareTo both judge by host name without regard
 * to case.
 */
package com.pelvemex.platform.dataTransfer;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorType;
import com.pelvemex.vm.generic.model.GenericEndpointConfigModel;
import com.pelvemex.vm.xenserver.model.XenServerManagerConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XStreamAlias("VcenterConfigSo")
public class VcenterConfigSo extends Deserializable implements Comparable {

    public int id;
    /**
     * Static logger shared by all instances; it is used only when parsing the generic config
     * fails.
     */
    protected static final Logger logger = Logger.getLogger("management");
    /**
     * Transient, so default serialization skips it. In this class it is set only by the
     * JSON-parsing constructor and by setHypervisorManagerId, and the copy constructor does not
     * carry it over.
     */
    public transient String hypervisorManagerId;
    public String host;
    public String username;
    public String password;
    public String hypervisorType;

    // these two are for synthetic files
    public String mointPoint;
    public String region;

    /**
     * Set for XenServer managers, either directly or parsed from JSON; it is read by isValid and
     * toJsonOtherConfigs.
     */
    public XenServerManagerConfig xenConfig;
    /**
     * Set only for the GENERIC type, by the JSON-parsing constructor or the setter.
     */
    public GenericEndpointConfigModel genericEndpointConfigModel;
    /**
     * Transient, and set only by the Hyper-V constructor; the copy constructor does not carry it
     * over.
     */
    public transient int hypervHostFlags = 0;

    public String hypervisorManagerUuid;

    public VcenterConfigSo() {
    }

    /**
     * Leaves genericEndpointConfigModel, hypervisorManagerUuid and hypervisorManagerId null.
     */
    public VcenterConfigSo(int id, String host, String username, String password, String hypervisorType) {
        this();
        this.id = id;
        this.host = host;
        this.username = username;
        this.password = password;
        this.hypervisorType = hypervisorType;
        mointPoint = null;
        region = null;
        xenConfig = null;
    }

    public VcenterConfigSo(int id, String host, String username, String password, String hypervisorType,
            String mountPt, String region) {
        this();
        this.id = id;
        this.host = host;
        this.username = username;
        this.password = password;
        this.hypervisorType = hypervisorType;
        this.mointPoint = mountPt;
        this.region = region;
        xenConfig = null;
    }

    /**
     * Takes the XenServer config as given, without parsing JSON; hypervisorManagerId stays null.
     */
    public VcenterConfigSo(int id, String host, String username, String password, String hypervisorType,
            XenServerManagerConfig xenServerManagerConfig) {
        this();
        this.id = id;
        this.host = host;
        this.username = username;
        this.password = password;
        this.hypervisorType = hypervisorType;
        mointPoint = null;
        region = null;
        xenConfig = xenServerManagerConfig;
    }

    //generic hypervisor manager constructor
    public VcenterConfigSo(int id, String host, String username, String password,
            String hypervisorType, String mountPt, String region, String otherConfigs,
            String hypervisorManagerUUID) throws JsonSyntaxException {
        this();
        this.id = id;
        this.host = host;
        this.username = username;
        this.password = password;
        this.hypervisorType = hypervisorType;
        this.mointPoint = mountPt;
        this.region = region;
        this.hypervisorManagerUuid = hypervisorManagerUUID;

        // These asserts run only when assertions are enabled. Otherwise an unrecognized type
        // simply matches neither branch below and leaves both configs null.
        HypervisorType type = HypervisorType.fromString(hypervisorType);
        assert type != null && HypervisorType.UNKNOWN != type : "hypervisor type is invalid.";

        if (HypervisorType.XENSERVER == type) {
            assert StringUtils.isNotBlank(otherConfigs) : "otherConfigs for XenServer is blank.";
            // A JsonSyntaxException here propagates unlogged, unlike in the GENERIC branch.
            this.xenConfig = (new Gson()).fromJson(otherConfigs, XenServerManagerConfig.class);
        } else if (HypervisorType.GENERIC == type) {
            assert StringUtils.isNotBlank(otherConfigs) : "otherConfigs for GenericManager is blank.";
            try {
                this.genericEndpointConfigModel = (new Gson()).fromJson(otherConfigs,
                        GenericEndpointConfigModel.class);
            } catch (JsonSyntaxException e) {
                // Logs the parse failure and then rethrows it, so the caller still sees the
                // exception.
                logger.error(
                        "Eror unmarshalling GenericEndpointConfig from String otherConfigs, error: "
                        + e.getMessage() + " database may be corrupt");
                throw e;
            }
        } else {
            this.xenConfig = null;
        }

        // Runs after host is assigned, because the id is derived from it.
        this.hypervisorManagerId = Util.generateHypervisorManagerIdFromHost(this.host);
    }

    /**
     * Builds a Hyper-V entry with id -1 and no credentials, which is enough for isValid's HYPERV
     * case, since that case needs only a host.
     */
    public VcenterConfigSo(String host, int hypervHostFlags) {
        this();
        this.id = -1;
        this.host = host;
        this.hypervisorType = "HYPERV";
        this.hypervHostFlags = hypervHostFlags;
    }

    /**
     * A null source leaves every field at its default. xenConfig and genericEndpointConfigModel
     * are shared with the source, not copied, and the two transient fields are not carried over.
     */
    public VcenterConfigSo(VcenterConfigSo from) {
        this();
        if (from == null) {
            return;
        }

        id = from.id;
        host = from.host;
        username = from.username;
        password = from.password;
        hypervisorType = from.hypervisorType;
        mointPoint = from.mointPoint;
        region = from.region;
        xenConfig = from.xenConfig;
        genericEndpointConfigModel = from.genericEndpointConfigModel;
        hypervisorManagerUuid = from.hypervisorManagerUuid;
    }

    /**
     * Fills only the fields that are missing here; a null source changes nothing. The four
     * credential and type strings count as missing when null or empty, while mointPoint, region,
     * xenConfig and hypervisorManagerUuid count as missing only when null. For example an empty
     * host takes the source's host, but an empty region stays empty. genericEndpointConfigModel is
     * never filled in.
     */
    public void fillMissingValues(VcenterConfigSo from) {
        if (from == null) {
            return;
        }

        // the id is always taken from the source
        id = from.id;

        if (host == null || host.isEmpty()) {
            host = from.host;
        }
        if (username == null || username.isEmpty()) {
            username = from.username;
        }
        if (password == null || password.isEmpty()) {
            password = from.password;
        }
        if (hypervisorType == null || hypervisorType.isEmpty()) {
            hypervisorType = from.hypervisorType;
        }
        if (mointPoint == null) {
            mointPoint = from.mointPoint;
        }
        if (region == null) {
            region = from.region;
        }
        if (xenConfig == null) {
            xenConfig = from.xenConfig;
        }
        if (hypervisorManagerUuid == null) {
            hypervisorManagerUuid = from.hypervisorManagerUuid;
        }
    }

    public boolean isValid() {
        // Blank means null, empty or whitespace only (commons-lang); for example a host of "  "
        // makes the entry invalid.
        if (!StringUtils.isNotBlank(this.hypervisorType) || !StringUtils.isNotBlank(this.host)) {
            return false;
        }

        HypervisorType type = HypervisorType.fromString(this.hypervisorType);
        // Any type without a case, such as UNKNOWN, falls through the empty default to false.
        switch (type) {
        case OPENSTACK:
        case RHEV:
        case SCVMM:
        case VMWARE:
            return StringUtils.isNotBlank(this.username) && StringUtils.isNotBlank(this.password);
        case HYPERV:
            // a Hyper-V entry only needs a host
            return true;
        case XENSERVER:
            // A XenServer entry needs a config with a non-blank uuid, a master host with a
            // non-blank IP, and a username and password.
            return this.xenConfig != null && StringUtils.isNotBlank(this.xenConfig.getUuid())
                    && this.xenConfig.getMasterHost() != null
                    && StringUtils.isNotBlank(this.xenConfig.getMasterHost().getHostIP())
                    && StringUtils.isNotBlank(this.username) && StringUtils.isNotBlank(this.password);
        case GENERIC:
            // A GENERIC entry needs only a config model whose config info is not blank.
            return this.genericEndpointConfigModel != null
                    && StringUtils.isNotBlank(this.genericEndpointConfigModel.getConfigInfo());
        default:
        }

        return false;
    }

    /**
     * Compares only host and hypervisorType, ignoring case; id, credentials and configs play no
     * part. This object's host and type must be non-null or a NullPointerException follows, and a
     * null argument gives false.
     */
    public boolean equals(VcenterConfigSo other) {
        if (other == null) {
            return false;
        }
        return host.equalsIgnoreCase(other.host) && hypervisorType.equalsIgnoreCase(other.hypervisorType);
    }

    public int compareTo(Object obj) {
        // Orders entries by host name in lower case; for example "alpha" comes before "Beta". The
        // argument must be a VcenterConfigSo, and both hosts must be non-null.
        return this.host.toLowerCase().compareTo(((VcenterConfigSo) obj).host.toLowerCase());
    }

    public String getHypervisorType() {
        return hypervisorType;
    }

    public String getHypervisorManagerId() {
        return hypervisorManagerId;
    }

    public void setHypervisorManagerId(String id) {
        hypervisorManagerId = id;
    }

    public GenericEndpointConfigModel getGenericEndpointConfig() {
        return this.genericEndpointConfigModel;
    }

    public void setGenericEndpointConfig(GenericEndpointConfigModel config) {
        genericEndpointConfigModel = config;
    }

    /**
     * Returns null for any type other than XENSERVER or GENERIC. includeSensitiveInfo is passed
     * only to the generic model's serializer, and the null-config asserts run only when assertions
     * are enabled.
     */
    public String toJsonOtherConfigs(boolean includeSensitiveInfo) {
        String jsonString = null;
        HypervisorType type = HypervisorType.fromString(hypervisorType);
        switch (type) {
        case XENSERVER:
            assert this.xenConfig != null : "xenConfig is null";
            jsonString = this.xenConfig.toJson();
            break;
        case GENERIC:
            assert this.genericEndpointConfigModel != null : "genericEndpointConfig is null";
            jsonString = this.genericEndpointConfigModel.toJson(includeSensitiveInfo);
            break;
        default:
            break;
        }

        return jsonString;
    }

    public String getHypervisormanagerUuid() {
        return hypervisorManagerUuid;
    }

    public void setHypervisorManagerUuid(String hypervisorUuid) {
        hypervisorManagerUuid = hypervisorUuid;
    }

    @Override
    public String toString() {
        // Lists the identifying fields but leaves out password and the two transient fields.
        return "VcenterConfigSo [id=" + id + ", host=" + host + ", username=" + username + ", hypervisorType="
                + hypervisorType + ", mointPoint=" + mointPoint + ", region=" + region + ", xenConfig=" + xenConfig
                + ", genericEndpointConfig=" + genericEndpointConfigModel + ", hypervisorManagerUuid="
                + hypervisorManagerUuid + "]";
    }


}
