/*
 * Writes CertificateReport.json into the given directory with one JSON object per line, one for
 * each certificate that the platform appliance broker returns for "default". generateReport builds
 * an XStream with a Jettison JSON driver, copies seven fields of each Certificate into a
 * CertificateInfo, serializes it and adds a newline. A ResourceNotFoundException from the broker
 * is swallowed, so the method returns normally. Any other exception propagates after the stream is
 * closed in the finally block.
 */
package com.pelvemex.tps;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.rest.ResponseProvider;
import com.pelvemex.api.rest.ResponseProviderImpl;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v310.broker.ApplianceBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.domain.beans.Certificate;
import com.pelvemex.api.rest.v310.resource.ApplianceResource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * This class generates a report of the certificates assigned to an appliance in a json file.
 *
 */
public class CertificateReportGenerator {

    private static final Logger logger = Logger.getLogger("tps");

    private final File uiDirectory;

    public static final String CERTIFICATES_REPORT_JSON_FILENAME = "CertificateReport.json";

    /**
     * This field and certOut hold the state of the latest generateReport call, so one instance
     * should not run two reports at once.
     */
    File certFile = null;

    FileOutputStream certOut = null;

    @XStreamOmitField
    public XStream certStream = null;

    public CertificateReportGenerator(File uiDirectory) {
        this.uiDirectory = uiDirectory;
    }

    public void generateReport() throws IOException {
        certFile = new File(uiDirectory, CERTIFICATES_REPORT_JSON_FILENAME);
        certStream = new XStream(new JettisonMappedXmlDriver());
        certStream.omitField(CertificateInfo.class, "this$0");
        // The alias makes the JSON object key read "CertificateInfo" rather than the fully
        // qualified nested class name.
        certStream.alias("CertificateInfo", CertificateInfo.class);

        ResponseProvider rp = new ResponseProviderImpl();
        try {
            // Opening the stream creates the file or truncates an existing one, even when the
            // broker later finds nothing to write.
            certOut = new FileOutputStream(certFile);
            @SuppressWarnings("unchecked")
            ApplianceBroker applianceBroker = (ApplianceBroker) rp.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(),
                    new ApplianceResource());
            Collection<Certificate> certificateList = applianceBroker.getCertificates("default");
            if (certificateList != null) {
                for (Certificate cert : certificateList) {
                    CertificateInfo view = new CertificateInfo(cert.getId(), cert.getType(), cert.getIssuedTo(),
                            cert.getIssuedBy(), cert.getValidFrom(), cert.getValidTo(), cert.getVersion());
                    // Each toXML call writes a complete JSON document, so the file holds
                    // newline-separated objects rather than a single array.
                    certStream.toXML(view, certOut);
                    certOut.write('\n');
                }
            }
        } catch (ResourceNotFoundException ex) {
            // Do nothing
        } finally {
            if (certOut != null) {
                try {
                    // A failure on close is ignored so that it cannot replace an exception already
                    // thrown from the try block.
                    certOut.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * XStream reads these package-private fields directly, so the field names become the JSON
     * keys.
     */
    public static class CertificateInfo {
        String id;

        Certificate.CertificateType type;

        String issuedTo;

        String issuedBy;

        Date validFrom;

        Date validTo;

        int version;

        public CertificateInfo(String id, Certificate.CertificateType type, String issuedTo, String issuedBy,
                Date validFrom, Date validTo, int version) {
            this.id = id;
            this.type = type;
            this.issuedTo = issuedTo;
            this.issuedBy = issuedBy;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.version = version;
        }

    }
}
