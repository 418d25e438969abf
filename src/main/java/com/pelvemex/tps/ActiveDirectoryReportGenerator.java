/*
 * Runs the directory join test and the SMB configuration test through an RBAC manager and writes
 * each result list as JSON to its own fixed file in the UI directory. Each generate method opens
 * its file and keeps the stream and file in its own pair of instance fields. It serializes the
 * results with the one shared XStream instance using the Jettison JSON driver, appends a newline
 * and closes the stream in a finally block. A failing test does not stop the report: the failure
 * becomes a one-item result list, which is written instead.
 */
package com.pelvemex.tps;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.RbacTestResult;
import com.pelvemex.rbac.model.SmbTestResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

    /**
     * This class runs the Active Directory and SMB configuration tests and
     * writes their results as JSON reports to the UI directory.
     */
    public class ActiveDirectoryReportGenerator 
    {
        private static final Logger logger = Logger.getLogger("tps");
        private final File uiDirectory;
        public static final String DIR_JOIN_TEST_JSON_FILENAME = "directoryJoinTestReport.json";
        FileOutputStream dirJoinOut = null;
        File dirJoinFile = null;
        public static final String SMB_TEST_JSON_FILENAME = "smbTestReport.json";
        FileOutputStream smbOut = null;
        File smbFile = null;
        
        /**
         * The annotation keeps the serializer itself out of the output if this object is ever
         * serialized by XStream with annotation processing.
         */
        @XStreamOmitField
        public XStream stream = null;

        public ActiveDirectoryReportGenerator(File uiDirectory) 
        {
            this.uiDirectory = uiDirectory;
            this.stream = new XStream(new JettisonMappedXmlDriver());
            this.stream.alias("TestResult", RbacTestResult.class);
            // Both result types get the same alias, so list elements of either kind appear under
            // the name TestResult in the JSON.
            this.stream.alias("TestResult", SmbTestResult.class);
        }
        
        /**
         * Close errors are swallowed, so a failed close cannot replace an exception already
         * propagating from the caller's try block.
         */
        private void closeFile(FileOutputStream s) 
        {
            try 
            {
                if (s != null) 
                {
                    s.close();
                }
            } 
            catch (Exception e) 
            {
                // do nothing if unable to close file
            }
        }
        
        /**
         * Write failures are logged, not thrown, so the report method still goes on to log success
         * and close the file.
         */
        private void writeNewLine(FileOutputStream s)
        {
            try 
            {
                s.write('\n');
            } 
            catch (IOException ex) 
            {
                logger.error(ex);
            }
        }

        /**
         * Cleanly write out the SMB test results to UI
         * directory.
         */
        public void generateSmbTestReport(RbacManagerImpl manager) throws IOException
        {
            this.smbFile = new File(this.uiDirectory, SMB_TEST_JSON_FILENAME);
            // Opened outside the try, so if the file cannot be created the IOException propagates
            // and there is no stream to close.
            this.smbOut = new FileOutputStream(smbFile);
            try
            {
            List<SmbTestResult> smbTestResults = null;

            try 
            {
                // Any Throwable raised while fetching the config or running the test, errors
                // included, is caught below.
                smbTestResults = manager.testSmbConfig(manager.getSmbConfig());
            }
            catch (Throwable ex)
            {
                smbTestResults = new ArrayList<>();
                // Example: a NullPointerException with no message yields one entry built from
                // "NullPointerException", false and a null message.
                smbTestResults.add(new SmbTestResult(ex.getClass().getSimpleName(), false, ex.getMessage()));
            }
            finally
            {
                // Serializing in finally writes whichever list was set, either the real results or
                // the one-item failure list.
                stream.toXML(smbTestResults, this.smbOut);
            }

            writeNewLine(this.smbOut);
            logger.info("SMB test report created");
            }
            finally
            {
                // Runs even if serialization throws, so the file handle is released on every path
                // after the open.
                closeFile(this.smbOut);
            }
        }
        
        /**
         * Cleanly write out the Active Directory/LDAP test results to UI
         * directory.
         */
        public void generateDomainJoinTestReport(RbacManagerImpl manager) throws IOException 
        {
            this.dirJoinFile = new File(this.uiDirectory, DIR_JOIN_TEST_JSON_FILENAME);
            this.dirJoinOut = new FileOutputStream(dirJoinFile);
            try
            {
            List<RbacTestResult> rbacTestResults = null;
            try 
            {
                // The test receives both the stored config and the admin short host name.
                rbacTestResults = manager.testConfig(manager.getConfig(), 
                        manager.getAdminShortHostName());
            } 
            catch (Throwable ex) 
            {
                rbacTestResults = new ArrayList<>();
                rbacTestResults.add(new RbacTestResult(
                        ex.getClass().getSimpleName(), false, 
                        ex.getMessage()));
            } 
            finally
            {
                stream.toXML(rbacTestResults, this.dirJoinOut);
            }

            try 
{
                this.dirJoinOut.write('\n');
            } 
catch (IOException ex) 
{
                logger.error(ex);
            }

            writeNewLine(this.dirJoinOut);
            logger.info("Directory join report created");
            }
            finally
            {
                closeFile(this.dirJoinOut);
            }
        }
    }
