/*
 * Converts secure-VM disk encryption models into REST DTOs. toApplianceDiskEncryptionInfoDto maps
 * the encryption state. When a key server is present it calls toKeyServerDto, which parses the key
 * server's certificate text through the certificate manager and converts each parsed certificate
 * with the cert DTO adapter. toApplianceDiskResultDto separately maps an operation result to OK or
 * FAILED. All methods are static and keep no state.
 */
package com.pelvemex.securevm;

import com.google.common.collect.Lists;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceDiskEncryptionResult;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.KeyServer;
import com.pelvemex.cert.CertManagerImpl;
import com.pelvemex.cert.model.Certificate;
import com.pelvemex.securevm.model.EncryptionResult;
import com.pelvemex.securevm.model.EncryptionStatus;
import com.pelvemex.util.PelvemexException;
import com.pelvemex.util.UnexpectedInternalException;
import com.pelvemex.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Adapter helpers.
 */
public class Adapter {

    /**
     * Returns dto instance for the given model
     */
    public static KeyServer toKeyServerDto(com.pelvemex.securevm.model.KeyServer model) throws PelvemexException {
        KeyServer config = new KeyServer();
        config.setHosts(model.getHosts());
        config.setPort(model.getPort());

        List<Certificate> clientCertsModel = Lists.newArrayList();
        List<Certificate> serverCaCertsModel = Lists.newArrayList();

        // Load SecureVm certs from the key server's cert contents
        try {
            // Both certificate contents must be non-null because getBytes is called on them, and
            // the no-argument getBytes encodes with the platform default charset. Client content
            // is loaded as SIGNED certificates and server CA content as CA certificates, and each
            // load may yield several certificates.
            InputStream is = new ByteArrayInputStream(model.getClientCertContent().getBytes());
            clientCertsModel = (List<Certificate>)CertManagerImpl.getInstance().load("ClientCert", is, Certificate.CertificateType.SIGNED);
            is.close();
            is = new ByteArrayInputStream(model.getServerCaCertContent().getBytes());
            serverCaCertsModel = (List<Certificate>)CertManagerImpl.getInstance().load("ServerCaCert", is, Certificate.CertificateType.CA);
            is.close();
        } catch (IOException e) {
            // An I/O failure while reading the in-memory streams is rethrown as
            // UnexpectedInternalException carrying only the message.
            throw new UnexpectedInternalException(e.getMessage());
        }

        // Convert models to dtos
        List<com.pelvemex.api.rest.v310.dto.domain.beans.Certificate> clientCertsDto = Lists.newArrayList();
        List<com.pelvemex.api.rest.v310.dto.domain.beans.Certificate> serverCaCertsDto = Lists.newArrayList();

        // Each parsed model becomes one DTO, so client content holding two certificates yields a
        // two-element clientCerts list.
        for (Certificate c : clientCertsModel) {
            clientCertsDto.add(com.pelvemex.cert.v310.Adapter.toDto(c));
        }

        for (Certificate c : serverCaCertsModel) {
            serverCaCertsDto.add(com.pelvemex.cert.v310.Adapter.toDto(c));
        }

        config.setClientCerts(clientCertsDto);
        config.setServerCaCerts(serverCaCertsDto);

        return config;
    }

    public static ApplianceDiskEncryptionInfo toApplianceDiskEncryptionInfoDto(EncryptionStatus status) throws PelvemexException {
        ApplianceDiskEncryptionInfo info = new ApplianceDiskEncryptionInfo();
        // NONE is the default and stays when the model state is NONE, so only ENABLED and
        // NOT_ENABLED change it. The model state must be non-null since equals is called on it.
        info.setState(ApplianceDiskEncryptionInfo.ApplianceEncryptionState.NONE);

        if (status.getState().equals(EncryptionStatus.EncryptionState.ENABLED)) {
            // Status is compared ignoring case, so a status that differs from
            // Util.UPPERCASE_OK_STATUS only in letter case still gives ENABLED_GOOD, and any other
            // status gives ENABLED_BAD. Status must be non-null whenever the state is ENABLED.
            if (status.getStatus().equalsIgnoreCase(Util.UPPERCASE_OK_STATUS)) {
                info.setState(ApplianceDiskEncryptionInfo.ApplianceEncryptionState.ENABLED_GOOD);
            } else {
                info.setState(ApplianceDiskEncryptionInfo.ApplianceEncryptionState.ENABLED_BAD);
            }
        } else if (status.getState().equals(EncryptionStatus.EncryptionState.NOT_ENABLED)) {
            info.setState(ApplianceDiskEncryptionInfo.ApplianceEncryptionState.DISABLED);
        }

        info.setMessage(status.getMessage());
        // The model's key age is exposed as the DTO's key timestamp.
        info.setKeyTimestamp(status.getKeyAge());
        // Key server conversion runs only when a key server is present. A failure there propagates
        // as PelvemexException.
        info.setKeyServer(status.getKeyServer() != null ? toKeyServerDto(status.getKeyServer()) : null);
        info.setIsFipsEncryptionEnabled(status.getIsFipsEncryptionEnabled());

        return info;
    }

    public static ApplianceDiskEncryptionResult toApplianceDiskResultDto(EncryptionResult res) {
        ApplianceDiskEncryptionResult result = new ApplianceDiskEncryptionResult();

        // FAILED is preset, so any result status other than OK maps to FAILED.
        result.setStatus(ApplianceDiskEncryptionResult.ApplianceEncryptionStatus.FAILED);
        if (res.getStatus().equals(EncryptionResult.EncryptionStatus.OK)) {
            result.setStatus(ApplianceDiskEncryptionResult.ApplianceEncryptionStatus.OK);
        }

        result.setMessage(res.getMessage());

        return result;
    }
}
