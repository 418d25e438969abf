/*
 * Carries the outcome of one named check as a name, a pass or fail flag and a detail text, set
 * either all at once through the full constructor or one by one through the setters. Equality and
 * hash code cover exactly these three values, so results that match on all of them count as the
 * same entry in sets and maps.
 */
package com.pelvemex.rbac.model;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Data object for containing SMB test result.
 */
public class SmbTestResult {
	String testName;
	boolean testResult;
	String testResultDetail;

	/**
	 * testName and testResultDetail stay null and testResult stays false until the setters are
	 * called.
	 */
	public SmbTestResult() {
	}

	public SmbTestResult(String testName, boolean testResult, String testResultDetail) {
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

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof SmbTestResult)) {
			return false;
		}

		SmbTestResult rhs = (SmbTestResult) obj;
		return new EqualsBuilder()
				.append(getTestName(), rhs.getTestName())
				.append(isTestResult(), rhs.isTestResult())
				.append(getTestResultDetail(), rhs.getTestResultDetail())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Built from the same three values as equals, which keeps equal results in the same hash
		// bucket.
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
