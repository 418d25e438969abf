package com.pelvemex.tps;

import java.io.File;

/**
 * Report created by the secondary for its own controller only; it has no
 * secondary report of its own to start or copy.
 *
 */
class TpsReportLocalHalf extends TPSReport
{
    public TpsReportLocalHalf()
    {
        // The reason is always SECONDARY, and there is no second argument to pass.
        super(ReportReason.SECONDARY, null);
    }

    @Override
    public File stagingLocation()
    {
        // Staging happens directly in the controller subdirectory.
        return controllerSubdir;
    }

    @Override
    protected void beginReport() throws ReportCreationException
    {
        setupStagingDirectories();
    }

    @Override
    protected void tearDown()
    {}

    @Override
    protected File finishReport(String secondaryReport)
    {
        // The controller subdirectory itself is the finished report; nothing further is packed.
        return controllerSubdir;
    }

    @Override
    protected String startSecondaryReport()
    {
        // Null means no secondary report exists, so copySecondaryReport has nothing to fetch.
        return null;
    }

    @Override
    protected void copySecondaryReport(String remoteLocation)
    {}

    @Override
    public void prepareServerFiles()
    {
        prepareCommonServerFiles();
    }
}
