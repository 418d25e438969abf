package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.math.BigInteger;
import java.util.Collection;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class containing the descriptor of the certificate
 */
@XmlRootElement
public class Certificate extends PelvemexObject {

    private String id;
    private CertificateType type;
    private String issuedTo;
    private String issuedBy;
    /**
     * Both dates are stored as the given Date objects; validFrom is the not-before date and
     * validTo the not-after date.
     */
    private Date validFrom;
    private Date validTo;
    private int version;
    /**
     * BigInteger because certificate serial numbers can run past the range of a long.
     */
    private BigInteger serial;
    private String sigAlgorithm;
    private String subject;

    /**
     * Kept out of audit logs.
     */
    @AuditLogExclude
    private String content;

    /**
     * Class containing the base properties of either a self-signed, CA or signed certificate
     */
    @XmlEnum(String.class)
    public enum CertificateType {SELF_SIGNED, SIGNED, CA}

    /**
     * Name entry for subjectAlternativeNames; nameType is passed through as given.
     */
    @XmlRootElement
    public static class GeneralName extends PelvemexObject {

        private int nameType;

        private String nameValue;

        @XmlAttribute
        public int getNameType() {
            return nameType;
        }

        public void setNameType(int nameType) {
            this.nameType = nameType;
        }

        @XmlAttribute
        public String getNameValue() {
            return nameValue;
        }

        public void setNameValue(String nameValue) {
            this.nameValue = nameValue;
        }
    }

    /**
     * Not initialised, so it is null until set; callers must handle a null collection.
     */
    Collection<GeneralName> subjectAlternativeNames;

    /**
     * Returns the id of the certificate (the filename it is set from).
     *
     * @return the unique resource identifier of the certificate
     */
    @XmlAttribute
    public String getId() {
        return id;
    }

    /**
     * The id is the filename the certificate was loaded from.
     */
    public void setId(String filename) {
        this.id = filename;
    }

    /**
     * Returns the type of keystore this certificate resides in - SELF_SIGNED, CA key/root certificate or signed.
     *
     * @return the type of certificate descriptor
     */
    @XmlAttribute
    public CertificateType getType() {
        return type;
    }

    public void setType(CertificateType type) {
        this.type = type;
    }

    /**
     * Returns to entity the certificate is issued to
     *
     * @return the entity the certificate is issued to
     */
    @XmlAttribute
    public String getIssuedTo() {
        return issuedTo;
    }

    public void setIssuedTo(String issuedTo) {
        this.issuedTo = issuedTo;
    }

    /**
     * Returns to entity the certificate is issued by
     *
     * @return the entity the certificate is issued by
     */
    @XmlAttribute
    public String getIssuedBy() {
        return issuedBy;
    }

    public void setIssuedBy(String issuedBy) {
        this.issuedBy = issuedBy;
    }

    /**
     * Returns the issue date of the certificate
     *
     * @return the not before date of the certificate
     */
    @XmlAttribute
    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    /**
     * Returns the expiry date of the certificate
     *
     * @return the not after date of the certificate
     */
    @XmlAttribute
    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    /**
     * Returns the version number of the certificate
     *
     * @return the version number
     */
    @XmlAttribute
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Returns the serial number of the certificate
     *
     * @return the serial number
     */
    @XmlAttribute
    public BigInteger getSerial() {
        return serial;
    }

    public void setSerial(BigInteger serial) {
        this.serial = serial;
    }

    /**
     * Returns the signature algorithm being used to sign the certificate
     *
     * @return the signature algorithm
     */
    @XmlAttribute
    public String getSigAlgorithm() {
        return sigAlgorithm;
    }

    public void setSigAlgorithm(String algorithm) {
        this.sigAlgorithm = algorithm;
    }

    @XmlAttribute
    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Returns the X509 Certificate in Privacy Enhanced Mail (PEM) format
     *
     * @return the PEM content of the certificate
     */
    @XmlAttribute
    public String getContent() {
        return content;
    }

    /**
     * PEM text of the certificate; the field is excluded from audit logs.
     */
    public void setContent(String content) {
        this.content = content;
    }

    @XmlElement(name="subjectAlternativeNames")
    public Collection<GeneralName> getSubjectAlternativeNames() {
        return subjectAlternativeNames;
    }

    public void setSubjectAlternativeNames(Collection<GeneralName> subjectAlternativeNames) {
        this.subjectAlternativeNames = subjectAlternativeNames;
    }

}
