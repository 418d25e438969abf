/*
 * Holds test results in public fields, all null at first: version strings, a time zone and a
 * HyperVConfig.
 */
package com.pelvemex.vm.hyperv;

import com.pelvemex.vm.hyperv.model.HyperVConfig;

/**
 * Class to store test results
 */
public class HyperVTestResults {
	public String thsVersion = null;
	public String hyperVHostVersion = null;
	public String hyperVTimeZone = null;
	public HyperVConfig hyperVConfig = null;
}
