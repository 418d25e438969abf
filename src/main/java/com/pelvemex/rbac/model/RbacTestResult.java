/*
 * Holds the outcome of one named check as a name, a pass or fail flag and a free-text detail,
 * filled through the full constructor or through the setters; equality and hash code are built
 * from all three values, so two results that agree on them are interchangeable in sets and maps.
 */
package com.pelvemex.rbac.model;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Data object for containing Ads or Ldap test result.
 */
public class RbacTestResult {
	String testName;
	boolean testResult;
	String testResultDetail;

	/**
	 * Leaves testName and testResultDetail null and testResult false until the setters fill them.
	 */
	public RbacTestResult() {
	}

	public RbacTestResult(String testName, boolean testResult, String testResultDetail) {
		this.testName = testName;
		this.testResult = testResult;
		this.testResultDetail = testResultDetail;
	}

	/**
	 * @return the testName
	 */
	public String getTestName() {
		return testName;
	}

	/**
	 * @param testName the testName to set
	 */
	public void setTestName(String testName) {
		this.testName = testName;
	}

	/**
	 * @return the testResult
	 */
	public boolean isTestResult() {
		return testResult;
	}

	/**
	 * @param testResult the testResult to set
	 */
	public void setTestResult(boolean testResult) {
		this.testResult = testResult;
	}

	/**
	 * @return the testResultDetail
	 */
	public String getTestResultDetail() {
		return testResultDetail;
	}

	/**
	 * @param testResultDetail the testResultDetail to set
	 */
	public void setTestResultDetail(String testResultDetail) {
		this.testResultDetail = testResultDetail;
	}

	/**
	 * Null, self and type are checked before any value is compared; two null names or two null
	 * details count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof RbacTestResult)) {
			return false;
		}

		RbacTestResult rhs = (RbacTestResult) obj;
		return new EqualsBuilder()
				.append(getTestName(), rhs.getTestName())
				.append(isTestResult(), rhs.isTestResult())
				.append(getTestResultDetail(), rhs.getTestResultDetail())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same three values as equals, so results that are equal also hash alike.
		return new HashCodeBuilder()
				.append(getTestName())
				.append(isTestResult())
				.append(getTestResultDetail())
				.toHashCode();
	}

	@Override
	public String toString() {
		return "RbacTestResult [testName=" + testName + ", testResult=" + testResult + ", testResultDetail="
				+ testResultDetail + "]";
	}
}
