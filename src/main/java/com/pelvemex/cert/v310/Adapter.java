/*
 * Converts a certificate model that wraps an X509Certificate into the REST dto Certificate. toDto
 * copies identity, validity and signature fields from the X509 data, maps the type through
 * toDtoCertificateType by constant name, then fills subject alternative names through
 * populateSubjectAlternativeName. All methods are static and keep no state.
 */
package com.pelvemex.cert.v310;

import com.pelvemex.api.rest.v310.dto.domain.beans.Certificate;
import com.pelvemex.util.Log;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class Adapter {

    /**
     * Model-to-dto conversion
     *
     * @param cert model
     * @return dto representation
     */
    public static Certificate toDto(com.pelvemex.cert.model.Certificate cert) {
        // A model without X509 data yields null instead of a partly filled dto.
        if (cert == null || cert.getCert() == null) {
            return null;
        }

        Certificate dtoCert = new Certificate();
        dtoCert.setId(cert.getId());
        // A missing DN becomes an empty string; issuedTo and subject both carry the subject DN
        // name.
        dtoCert.setIssuedBy(cert.getCert().getIssuerDN() != null ? cert.getCert().getIssuerDN().getName() : "");
        dtoCert.setIssuedTo(cert.getCert().getSubjectDN() != null ? cert.getCert().getSubjectDN().getName() : "");
        dtoCert.setSerial(cert.getCert().getSerialNumber());
        // Throws IllegalStateException when the model type is null or unsupported, so a model with
        // X509 data but no type is not converted.
        dtoCert.setType(toDtoCertificateType(cert.getType()));
        dtoCert.setValidFrom(cert.getCert().getNotBefore() );
        dtoCert.setValidTo(cert.getCert().getNotAfter() );
        dtoCert.setVersion(cert.getCert().getVersion());
        dtoCert.setSigAlgorithm(cert.getCert().getSigAlgName());
        dtoCert.setSubject(cert.getCert().getSubjectDN() != null ? cert.getCert().getSubjectDN().getName() : "");

        populateSubjectAlternativeName(dtoCert, cert.getCert());

        return dtoCert;
    }

    private static void populateSubjectAlternativeName(Certificate dtoCert, X509Certificate cert) {
        try {
            if (cert == null) {
                return;
            }
            // Returns null when the certificate has no subject alternative name extension, and the
            // check below treats that like an empty collection.
            Collection<List<?>> generalNames = cert.getSubjectAlternativeNames();
            if (!CollectionUtils.isNotEmpty(generalNames)) {
                return;
            }

            List<Certificate.GeneralName> dtoGeneralNames = new ArrayList<>();
            // The list is attached before it is filled, so if a later entry fails, the dto keeps
            // the entries added so far and the error is only logged.
            dtoCert.setSubjectAlternativeNames(dtoGeneralNames);
            for (List<?> generalName : generalNames) {
                Certificate.GeneralName dtoGeneralName = new Certificate.GeneralName();
                dtoGeneralNames.add(dtoGeneralName);
                // Each entry holds an Integer name type, then a String or DER bytes; bytes become
                // signed decimals, such as [48, -127].
                dtoGeneralName.setNameType(((Integer) generalName.get(0)));
                Object nameValue = generalName.get(1);
                dtoGeneralName.setNameValue(nameValue instanceof byte[]
                        ? Arrays.toString((byte[]) nameValue)
                        : String.valueOf(nameValue));
            }

        } catch (Exception e) {
            Log.handleUnexpected(e);
        }
    }


    /**
     * Model-to-dto conversion
     *
     * @param type model
     * @return dto representation
     */
    public static Certificate.CertificateType toDtoCertificateType(com.pelvemex.cert.model.Certificate.CertificateType type) {
        if (type == null) {
            throw new IllegalStateException("Type is null");
        }

        // Matching is by constant name, so model SELF_SIGNED gives dto SELF_SIGNED; a name found
        // only in the model enum reaches the final throw.
        if (type.name().equals(Certificate.CertificateType.CA.name())) {
            return Certificate.CertificateType.CA;
        }

        if (type.name().equals(Certificate.CertificateType.SIGNED.name())) {
            return Certificate.CertificateType.SIGNED;
        }

        if (type.name().equals(Certificate.CertificateType.SELF_SIGNED.name())) {
            return Certificate.CertificateType.SELF_SIGNED;
        }

        throw new IllegalStateException("Type is unsupported: " + type.name());
    }
}
