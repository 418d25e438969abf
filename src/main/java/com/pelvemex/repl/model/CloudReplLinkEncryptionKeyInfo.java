/*
 * Holds the encryption key settings of a cloud replication link: key versions, key size, cipher
 * transformation and a key value. The key value is transient, so Gson leaves it out of JSON, and
 * toString also masks it on a copy. Equality and hashing still compare it along with the other
 * four fields.
 */
package com.pelvemex.repl.model;

import com.google.gson.Gson;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CloudReplLinkEncryptionKeyInfo implements Cloneable {
    private int aekVersion;
    /**
     * Because it is transient, default Gson output omits it, so an info read back from JSON has it
     * null and is not equal to the same info with a value set.
     */
    private transient String aekValue;
    private int mekVersion;
    private int encKeySize;
    private String cipherTransformation;

    public int getAekVersion() {
        return aekVersion;
    }

    public void setAekVersion(int aekVersion) {
        this.aekVersion = aekVersion;
    }

    public String getAekValue() {
        return aekValue;
    }

    public void setAekValue(String aekValue) {
        this.aekValue = aekValue;
    }

    public int getMekVersion() {
        return mekVersion;
    }

    public void setMekVersion(int mekVersion) {
        this.mekVersion = mekVersion;
    }

    public int getEncKeySize() {
        return encKeySize;
    }

    public void setEncKeySize(int encKeySize) {
        this.encKeySize = encKeySize;
    }

    public String getCipherTransformation() {
        return cipherTransformation;
    }

    public void setCipherTransformation(String cipherTransformation) {
        this.cipherTransformation = cipherTransformation;
    }

    @Override
    public String toString() {
        try {
            // Object.clone copies the fields shallowly, so setting the mask on the copy keeps this
            // object's value.
            CloudReplLinkEncryptionKeyInfo aClone = (CloudReplLinkEncryptionKeyInfo) this.clone();
            aClone.setAekValue("****");

            return new Gson().toJson(aClone);
        } catch (CloneNotSupportedException e) {
            // Reached only if cloning fails.
            return "";
        }
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // Covers the same five fields as equals, so equal infos hash alike.
        hashCodeBuilder.append(aekVersion);
        hashCodeBuilder.append(aekValue);
        hashCodeBuilder.append(mekVersion);
        hashCodeBuilder.append(cipherTransformation);
        hashCodeBuilder.append(encKeySize);
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        if (!(object instanceof CloudReplLinkEncryptionKeyInfo)) {
            return false;
        }
        CloudReplLinkEncryptionKeyInfo encryptKeyInfo = (CloudReplLinkEncryptionKeyInfo) object;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(getAekVersion(), encryptKeyInfo.getAekVersion());
        equalsBuilder.append(getAekValue(), encryptKeyInfo.getAekValue());
        equalsBuilder.append(getMekVersion(), encryptKeyInfo.getMekVersion());
        equalsBuilder.append(getCipherTransformation(), encryptKeyInfo.getCipherTransformation());
        equalsBuilder.append(getEncKeySize(), encryptKeyInfo.getEncKeySize());

        return equalsBuilder.isEquals();
    }
}
