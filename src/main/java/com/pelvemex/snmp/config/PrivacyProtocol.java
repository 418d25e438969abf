package com.pelvemex.snmp.config;

import org.snmp4j.security.Priv3DES;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.smi.OID;

/**
 * SNMPv3 privacy protocol of a user; the code is the one the API and the IPC use.
 */
public enum PrivacyProtocol {
    NONE(0, null), PRIV_DES(1, PrivDES.ID), PRIV_3DES(2, Priv3DES.ID), PRIV_AES128(3, PrivAES128.ID);

    private final int code;
    private final OID oid;

    PrivacyProtocol(int code, OID oid) {
        this.code = code;
        this.oid = oid;
    }

    public OID getOID() {
        return oid;
    }

    public static PrivacyProtocol valueOf(int code) {
        for (PrivacyProtocol protocol : values()) {
            if (protocol.code == code) {
                return protocol;
            }
        }
        throw new IllegalArgumentException("Unknown privacy protocol " + code);
    }
}
