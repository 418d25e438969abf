package com.pelvemex.snmp.config;

import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.smi.OID;

/**
 * SNMPv3 authentication protocol of a user; the code is the one the API and the IPC use.
 */
public enum AuthProtocol {
    NONE(0, null), MD5(1, AuthMD5.ID), SHA(2, AuthSHA.ID);

    private final int code;
    private final OID oid;

    AuthProtocol(int code, OID oid) {
        this.code = code;
        this.oid = oid;
    }

    public OID getOID() {
        return oid;
    }

    public static AuthProtocol valueOf(int code) {
        for (AuthProtocol protocol : values()) {
            if (protocol.code == code) {
                return protocol;
            }
        }
        throw new IllegalArgumentException("Unknown authentication protocol " + code);
    }
}
