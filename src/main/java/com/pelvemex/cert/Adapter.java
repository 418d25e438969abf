/*
 * Converts the certificate model into the REST DTO by copying fields read from the wrapped
 * certificate and mapping the type enum across by constant name.
 */
package com.pelvemex.cert;

import com.pelvemex.api.rest.v110.dto.domain.beans.Certificate;

public class Adapter {
   public static Certificate toDto(com.pelvemex.cert.model.Certificate cert) {
      // A model with no wrapped certificate returns null instead of a partly filled DTO, so
      // callers must handle null.
      if (cert == null || cert.getCert() == null) {
         return null;
      }

      Certificate dtoCert = new Certificate();
      dtoCert.setId(cert.getId());
      // A null issuer or subject principal becomes an empty string; the subject name fills both
      // issuedTo and subject.
      dtoCert.setIssuedBy(cert.getCert().getIssuerDN() != null ? cert.getCert().getIssuerDN().getName() : "");
      dtoCert.setIssuedTo(cert.getCert().getSubjectDN() != null ? cert.getCert().getSubjectDN().getName() : "");
      dtoCert.setSerial(cert.getCert().getSerialNumber());
      dtoCert.setType(toDtoCertificateType(cert.getType()));
      dtoCert.setValidFrom(cert.getCert().getNotBefore());
      dtoCert.setValidTo(cert.getCert().getNotAfter());
      dtoCert.setVersion(cert.getCert().getVersion());
      dtoCert.setSigAlgorithm(cert.getCert().getSigAlgName());
      dtoCert.setSubject(cert.getCert().getSubjectDN() != null ? cert.getCert().getSubjectDN().getName() : "");

      return dtoCert;
   }

   public static Certificate.CertificateType toDtoCertificateType(com.pelvemex.cert.model.Certificate.CertificateType type) {
      if (type == null) {
         throw new IllegalStateException("Type is null");
      }
      // Matching is by constant name, so model CA maps to DTO CA; any model constant without one
      // of these three names throws.
      if (type.name().equals(Certificate.CertificateType.CA.name())) {
         return Certificate.CertificateType.CA;
      }
      else if (type.name().equals(Certificate.CertificateType.SIGNED.name())) {
         return Certificate.CertificateType.SIGNED;
      }
      else if (type.name().equals(Certificate.CertificateType.SELF_SIGNED.name())) {
         return Certificate.CertificateType.SELF_SIGNED;
      }
      throw new IllegalStateException("Type is unsupported: " + type.name());
   }
}
