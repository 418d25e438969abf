/*
 * Pairs each report reason with a display label that toString returns, and maps a filename back to
 * a reason.
 */
package com.pelvemex.tps;

public enum ReportReason
{
    QA ("QA"),
    PLATFORM ("Platform"),
    TEST ("JUnit"),
    NIGHTLY ("Nightly"),
    INTERACTIVE ("Interactive"),
    ALERT ("Alert"),
    SECONDARY ("Secondary");

    String label = null;

    ReportReason(String s) { label = s; }

    @Override
    public String toString() { return label; }

    public static ReportReason guessReasonFromFilename(String filename)
    {
        // Labels are checked case-sensitively from QA to ALERT, and the first one contained in the
        // name wins, e.g. "Nightly_QA" gives QA; no match gives null.
        if (filename.contains(QA.toString())) return QA;
        if (filename.contains(PLATFORM.toString())) return PLATFORM;
        if (filename.contains(TEST.toString())) return TEST;
        if (filename.contains(NIGHTLY.toString())) return NIGHTLY;
        if (filename.contains(INTERACTIVE.toString())) return INTERACTIVE;
        if (filename.contains(ALERT.toString())) return ALERT;
        return null;
    }
}
