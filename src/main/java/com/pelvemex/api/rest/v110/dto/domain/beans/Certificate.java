/*
 * Describes a certificate as a JAXB root element: its type, parties, validity period, version,
 * serial number, signature algorithm, subject and content. Each property is written as an XML
 * attribute. The class has only the implicit no-argument constructor and does no checking, so
 * every field stays unset until its setter runs.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.math.BigInteger;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * {@link Certificate} is the representation of a SSL certificate, of one of the supported
 * types.
 */
@XmlRootElement
public class Certificate extends PelvemexObject {

    // @formatter:off
    @XmlEnum(String.class)
    public enum CertificateType {
        // This is a self-signed ssl certificate
        SELF_SIGNED,
        // This is an ssl certificate signed by a certificate authority
        SIGNED,
        CA
    };
    // @formatter:on

    private String id;
    private CertificateType type;
    private String issuedTo;
    private String issuedBy;
    /**
     * JAXB writes java.util.Date by default as an xs:dateTime value; the Joda adapter in the
     * domain package does not apply to this type.
     */
    private Date validFrom;
    private Date validTo;
    /**
     * An int that reads 0 until set.
     */
    private int version;
    /**
     * BigInteger maps to xs:integer, so a serial number longer than 64 bits is kept without
     * overflow.
     */
    private BigInteger serial;
    private String sigAlgorithm;
    private String subject;
    private String content;

    @XmlAttribute
    public String getId() {
        return id;
    }

    /**
     * The argument is stored as the id returned by getId, whatever its parameter name.
     */
    public void setId(String filename) {
        this.id = filename;
    }

    /**
     * The enum is written as its constant name, for example "SELF_SIGNED".
     */
    @XmlAttribute
    public CertificateType getType() {
        return type;
    }

    public void setType(CertificateType type) {
        this.type = type;
    }

    @XmlAttribute
    public String getIssuedTo() {
        return issuedTo;
    }

    public void setIssuedTo(String issuedTo) {
        this.issuedTo = issuedTo;
    }

    @XmlAttribute
    public String getIssuedBy() {
        return issuedBy;
    }

    public void setIssuedBy(String issuedBy) {
        this.issuedBy = issuedBy;
    }

    @XmlAttribute
    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    @XmlAttribute
    public Date getValidTo() {
        return validTo;
    }

    public void setValidTo(Date validTo) {
        this.validTo = validTo;
    }

    @XmlAttribute
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @XmlAttribute
    public BigInteger getSerial() {
        return serial;
    }

    public void setSerial(BigInteger serial) {
        this.serial = serial;
    }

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

    @XmlAttribute
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
