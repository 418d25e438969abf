/*
 * Records one named check with a pass/fail flag and a detail text. It is built either empty, for
 * JAXB, or through the three-argument constructor, with equality, hashing and a bracketed toString
 * over all three fields.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement
public class RbacTestResult extends PelvemexObject {
    String testName;
    boolean testResult;
    String testResultDetail;

    /**
     * JAXB needs this no-argument constructor to unmarshal. The testResult flag then stays false
     * until it is set.
     */
    public RbacTestResult() {
    }

    public RbacTestResult(String testName, boolean testResult, String testResultDetail) {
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

    /**
     * The boolean is exposed through an is-prefixed getter, so the attribute is still named
     * testResult.
     */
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
        if (!(obj instanceof RbacTestResult)) {
            return false;
        }

        final RbacTestResult rhs = (RbacTestResult)obj;
        // An SmbTestResult with the same three values never compares equal, because neither class
        // extends the other.
        return new EqualsBuilder().append(getTestName(), rhs.getTestName()).append(isTestResult(), rhs.isTestResult())
                .append(getTestResultDetail(), rhs.getTestResultDetail()).isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder adds 0 for true and 1 for false. With both strings null, true gives
        // (17×37+0)×37 = 861101 and false gives (17×37+1)×37 = 861138.
        return new HashCodeBuilder().append(getTestName()).append(isTestResult()).append(getTestResultDetail())
                .toHashCode();
    }

    @Override
    public String toString() {
        return "RbacTestResult [testName=" + testName + ", testResult=" + testResult + ", testResultDetail=" + testResultDetail + "]";
    }

}
