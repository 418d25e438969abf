/*
 * Converts the certificate model into the integration DTO, copying id, filename and certificate
 * data and matching the type by constant name.
 */
package com.pelvemex.vasa;

import com.pelvemex.intg.sm.dto.Certificate;

public class Adapter {
    public static Certificate adaptToVasaDTO(com.pelvemex.cert.model.Certificate cert) {
        // Throws IllegalArgumentException if the DTO enum has no constant with the same name as
        // the model's type.
        Certificate.CertificateType type = Certificate.CertificateType.valueOf(cert.getType().name());
        return new Certificate(cert.getId(), cert.getFilename(), type, cert.getCert());
    }
}
