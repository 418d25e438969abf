/*
 * Secondary-side support bundle made with the SECONDARY reason and no creation date. It only sets
 * up staging directories and collects the common server files, leaves every file in place, and
 * returns controllerSubdir as both staging location and result without starting or copying a
 * secondary report.
 */
package com.pelvemex.tps;

import java.io.File;

class SupportBundleLocalHalf extends SupportBundle
{
    public SupportBundleLocalHalf()
    {
        super(ReportReason.SECONDARY, null);
    }

    @Override
    public File stagingLocation()
    {
        return controllerSubdir;
    }
    
    @Override
    protected void beginReport() throws ReportCreationException
    {
        setupStagingDirectories();
    }

    @Override
    protected void tearDown()
    {
        // Do nothing to retain all files
    }

    @Override
    protected File finishReport(String secondaryReport)
    {
        return controllerSubdir;
    }

    @Override
    protected String startSecondaryReport()
    {
        return null;
    }

    @Override
    protected void copySecondaryReport(String remoteLocation)
    {
    }

    @Override
    public void prepareServerFiles() {
        prepareCommonServerFiles();
    }
}
