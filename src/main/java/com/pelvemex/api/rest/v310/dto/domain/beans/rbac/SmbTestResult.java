/*
 * Records one named check with a pass/fail flag and a detail text, with equality and hashing over
 * all three fields through the commons-lang builders. Unlike RbacTestResult, it renders itself as
 * JSON through Gson instead of a hand-built string.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement
public class SmbTestResult extends PelvemexObject {
    String testName;
    boolean testResult;
    String testResultDetail;

    /**
     * Needed by JAXB for unmarshalling. The flag defaults to false, so a result that has not been
     * set reads as failed.
     */
    public SmbTestResult() {
    }

    public SmbTestResult(String testName, boolean testResult, String testResultDetail) {
        super();
        this.testName = testName;
        this.testResult = testResult;
        this.testResultDetail = testResultDetail;
    }

    @XmlAttribute
    public String getTestName() {
        return testName;
    }

    public void setTestName(String testName) {
        this.testName = testName;
    }

    @XmlAttribute
    public boolean isTestResult() {
        return testResult;
    }

    public void setTestResult(boolean testResult) {
        this.testResult = testResult;
    }

    @XmlAttribute
    public String getTestResultDetail() {
        return testResultDetail;
    }

    public void setTestResultDetail(String testResultDetail) {
        this.testResultDetail = testResultDetail;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // instanceof lets a subclass instance compare equal, but an RbacTestResult never does,
        // because the two classes are unrelated.
        if (!(obj instanceof SmbTestResult)) {
            return false;
        }

        final SmbTestResult rhs = (SmbTestResult)obj;
        return new EqualsBuilder().append(getTestName(), rhs.getTestName()).append(isTestResult(), rhs.isTestResult())
                .append(getTestResultDetail(), rhs.getTestResultDetail()).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(getTestName()).append(isTestResult()).append(getTestResultDetail())
                .toHashCode();
    }

    @Override
    public String toString() {
        // Gson serializes the object's fields by reflection, using a new instance on each call,
        // and leaves null fields out by default. A result without detail text therefore has no
        // testResultDetail key.
        return new Gson().toJson(this);
    }

}
