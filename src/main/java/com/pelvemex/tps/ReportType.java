/*
 * Pairs the two report types with labels that toString returns; guessTypeFromFilename returns the
 * first label contained in the name, checking SupportBundle before Autosupport, or null if neither
 * appears.
 */
package com.pelvemex.tps;

public enum ReportType
{
    SUPPORT_BUNDLE("SupportBundle"),
    TPS_REPORT("Autosupport");

    String label = null;

    ReportType(String s) { label = s; }

    @Override
    public String toString() { return label; }

    public static ReportType guessTypeFromFilename(String filename)
    {
        if (filename.contains(SUPPORT_BUNDLE.toString())) return SUPPORT_BUNDLE;
        if (filename.contains(TPS_REPORT.toString())) return TPS_REPORT;
        return null;
    }
}
