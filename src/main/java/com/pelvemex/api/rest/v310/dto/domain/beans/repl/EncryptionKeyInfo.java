/*
 * Carries key versions, a key value, a key size and a cipher transformation string as JAXB
 * attributes. It also builds a cloud object id from the two version numbers.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class EncryptionKeyInfo extends PelvemexObject {
    /**
     * Both versions default to 1, so an object whose versions were never set yields the id
     * mek_1_1.
     */
    private int aekVersion = 1;
    private String aekValue;
    private int mekVersion = 1;
    private int encKeySize;
    private String cipherTransformation;

    @XmlAttribute
    public int getAekVersion() {
        return aekVersion;
    }

    public void setAekVersion(final int aekVersion) {
        this.aekVersion = aekVersion;
    }

    @XmlAttribute
    public String getAekValue() {
        return aekValue;
    }

    public void setAekValue(String aekValue) {
        this.aekValue = aekValue;
    }

    @XmlAttribute
    public int getMekVersion() {
        return mekVersion;
    }

    public void setMekVersion(int mekVersion) {
        this.mekVersion = mekVersion;
    }

    @XmlAttribute
    public int getEncKeySize() {
        return encKeySize;
    }

    public void setEncKeySize(int encKeySize) {
        this.encKeySize = encKeySize;
    }

    @XmlAttribute
    public String getCipherTransformation() {
        return cipherTransformation;
    }

    public void setCipherTransformation(String cipherTransformation) {
        this.cipherTransformation = cipherTransformation;
    }

    /**
     * The mek version goes first, then the aek version: mekVersion 3 and aekVersion 7 give
     * "mek_3_7", and a negative number keeps its minus sign.
     */
    public String toCloudObjectId() {
        return String.format("mek_%d_%d", this.mekVersion, this.aekVersion);
    }
}
