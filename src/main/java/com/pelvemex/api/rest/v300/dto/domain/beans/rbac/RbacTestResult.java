/*
 * Carries the outcome of one named RBAC test as a JAXB root element: the test name, a pass/fail
 * flag and a free-text detail, all written as XML attributes. Build it either with the three-value
 * constructor or by filling a default instance through the setters. equals, hashCode and toString
 * all use the same three values.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.rbac;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement
public class RbacTestResult extends PelvemexObject
{
    String testName;
    /**
     * Stays false when the no-argument constructor is used and the setter is never called.
     */
    boolean testResult;
    String testResultDetail;

    public RbacTestResult()
    {
    }

    public RbacTestResult(String testName, boolean testResult, String testResultDetail)
    {
        this.testName = testName;
        this.testResult = testResult;
        this.testResultDetail = testResultDetail;
    }

    @XmlAttribute
    public String getTestName()
    {
        return testName;
    }

    public void setTestName(String testName)
    {
        this.testName = testName;
    }

    /**
     * The is prefix lets JAXB treat this boolean getter as the testResult attribute.
     */
    @XmlAttribute
    public boolean isTestResult()
    {
        return testResult;
    }

    public void setTestResult(boolean testResult)
    {
        this.testResult = testResult;
    }

    @XmlAttribute
    public String getTestResultDetail()
    {
        return testResultDetail;
    }

    public void setTestResultDetail(String testResultDetail)
    {
        this.testResultDetail = testResultDetail;
    }

    @Override
    public boolean equals(Object obj)
    {

        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        // Uses instanceof, so subclass instances with the same three values compare equal;
        // PelvemexObject state is not compared.
        if (!(obj instanceof RbacTestResult))
        {
            return false;
        }
        RbacTestResult rhs = ((RbacTestResult) obj);
        return new EqualsBuilder().append(getTestName(), rhs.getTestName()).append(isTestResult(), rhs.isTestResult())
                .append(getTestResultDetail(), rhs.getTestResultDetail()).isEquals();
    }

    @Override
    public int hashCode()
    {

        // Hashes the same three values that equals compares, so equal results share a hash code.
        return new HashCodeBuilder().append(getTestName()).append(isTestResult()).append(getTestResultDetail())
                .toHashCode();
    }

    @Override
    public String toString()
    {

        return new StringBuilder("RbacTestResult [testName=").append(testName).append(", testResult=")
                .append(testResult).append(", testResultDetail=").append(testResultDetail).append("]").toString();
    }
}
