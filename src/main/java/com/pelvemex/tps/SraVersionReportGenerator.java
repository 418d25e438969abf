/*
 * Writes a version file into a given directory: generate opens the output, fetches two version
 * strings from an SraBroker, and serialises each with XStream's Jettison JSON driver under its own
 * alias, one object per line. The stream is closed even when a step throws.
 */
package com.pelvemex.tps;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v310.broker.SraBroker;
import com.pelvemex.api.rest.v310.resource.SraResource;
import com.pelvemex.broker.impl.v310.VmsBrokerImplFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

public class SraVersionReportGenerator
{
    @SuppressWarnings("hiding")
    private static final Logger logger = Logger.getLogger("tps");

    public static final String SRA_VERSION_JSON_FILENAME = "sraVersionReport.json";

    private final File uiDirectory;

    public SraVersionReportGenerator(File directory)
    {
        uiDirectory = directory;
    }

    /**
     * Builds a new factory and broker on each call, so generate creates two of them; subclasses
     * can override it to supply a different broker.
     */
    protected SraBroker getSraBroker()
    {
        BrokerFactory brokerFactory = new VmsBrokerImplFactory();
        SraResource res  = new SraResource();
        return (SraBroker)brokerFactory.getBroker(ManagedEntity.EntityTypeCode.SRA.value(), res);
    }

    /**
     * Generate sraVersionReport.json
     */
    public void generate() throws IOException
    {
        FileOutputStream sraVersionOut = null;
        File sraVersionFile = null;
        XStream sraVersionStream = null;

        try
        {
            sraVersionFile = new File(uiDirectory, SRA_VERSION_JSON_FILENAME);
            sraVersionStream = new XStream(new JettisonMappedXmlDriver());
            // The file is created, or truncated, before any broker call, so a failed lookup leaves
            // it empty or partly written.
            sraVersionOut = new FileOutputStream(sraVersionFile);
            String sraVersion = getSraBroker().getSraVersion();
            // The alias becomes the JSON key of the single string, e.g.
            // {"Pelvemex-Api-Client":"<version>"}. Each value is written as a separate object on its
            // own line, not as one JSON document.
            sraVersionStream.alias("Pelvemex-Api-Client", String.class);
            sraVersionStream.toXML(sraVersion, sraVersionOut);
            sraVersionOut.write('\n');
            logger.debug("Add "+sraVersion+" to "+SRA_VERSION_JSON_FILENAME);

            String srmVersion = getSraBroker().getSrmVersion();
            sraVersionStream.alias("VMWare-SRM-Version", String.class);
            sraVersionStream.toXML(srmVersion, sraVersionOut);
            sraVersionOut.write('\n');
            // Puts String back under XStream's default "string" alias once both keyed values are
            // written.
            sraVersionStream.alias("string", String.class);
            logger.debug("Add "+srmVersion+" to "+SRA_VERSION_JSON_FILENAME);

            logger.debug("Generated "+SRA_VERSION_JSON_FILENAME+" file successfully.");
        }
        finally
        {
            if (sraVersionOut != null)
            {
                try
                {
                    // Close errors are ignored; failures from the writes still reach the caller.
                    sraVersionOut.close();
                }
                catch(Exception e) {}
            }
        }
    }
}
