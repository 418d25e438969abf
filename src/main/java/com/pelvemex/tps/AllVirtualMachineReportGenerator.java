/*
 * Writes every live virtual machine, page by page, as one JSON document per line to
 * allVirtualMachines.json in the UI directory. An XStream instance with the Jettison JSON driver
 * is set up to leave out passphrase, access key, secret key, encryption key and auth key fields.
 * generate then requests pages of 100 VMs sorted by uuid through a VirtualMachineBroker, advancing
 * a position offset by each page's limit until a page has a blank next link. If the file is still
 * empty after the loop, this is logged at debug level.
 */
package com.pelvemex.tps;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v310.broker.VirtualMachineBroker;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.VirtualMachineFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.EndPointInfo;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v310.dto.domain.beans.migration.VirtualMachineMigrationConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.AwsInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CleversafeInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.CloudReplDestination;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.EncryptionKeyInfo;
import com.pelvemex.api.rest.v310.resource.VirtualMachineResource;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.broker.impl.v310.VmsBrokerImplFactory;
import com.pelvemex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Report generator for all live VMs.
 */
public class AllVirtualMachineReportGenerator 
{
    private static final Logger logger = Logger.getLogger("tps");
    public static final String ALL_VIRTUAL_MACHINE_JSON_FILENAME = "allVirtualMachines.json";
    private final File uiDirectory;

    public AllVirtualMachineReportGenerator(File directory) 
    {
        this.uiDirectory = directory;
    }

    public void generate() throws IOException, PelvemexException {
        Page page = null;
        List<VirtualMachine> result = null;
        FileOutputStream allVmsOut = null;
        File allVMsFile = null;
        XStream allVmsStream = null;

        try 
        {
            allVMsFile = new File(this.uiDirectory, ALL_VIRTUAL_MACHINE_JSON_FILENAME);

            // Set up a XStream driver to conceal some password and secret key fields.
            allVmsStream = new XStream(new JettisonMappedXmlDriver());
            // omitField applies wherever an instance of the class appears in the VM object graph,
            // so these fields are absent from the file rather than masked.
            allVmsStream.omitField(DatastoreReplicationPath.class, "destinationPassphrase");
            allVmsStream.omitField(CloudReplDestination.class, "userPassPhrase");
            allVmsStream.omitField(CloudReplDestination.class, "userPassPhraseNew");
            allVmsStream.omitField(AwsInfo.class, "secretKey");
            allVmsStream.omitField(AwsInfo.class, "accessKey");
            allVmsStream.omitField(CleversafeInfo.class, "secretKey");
            allVmsStream.omitField(CleversafeInfo.class, "accessKey");
            allVmsStream.omitField(EncryptionKeyInfo.class, "aekValue");
            allVmsStream.omitField(EndPointInfo.class, "authKey");
            allVmsStream.omitField(VirtualMachineMigrationConfig.class, "destinationPassphrase");

            // Opened only after the serializer is configured; an existing file is truncated.
            allVmsOut = new FileOutputStream(allVMsFile);

            VirtualMachineFilterSpec reqParams = getRequestParams();
            int positionOffset = 0;
            // The offset is passed as text of the form position:N, here position:0.
            reqParams.parseOffset("position:" + positionOffset);

            // Get the broker to use for retrieving the VMs
            BrokerFactory brokerFactory = new VmsBrokerImplFactory();
            VirtualMachineResource vmr = new VirtualMachineResource();

            do 
            {
                // The broker is looked up again from the same factory and resource for each page.
                page = ((VirtualMachineBroker) brokerFactory.getBroker(ManagedEntity.EntityTypeCode.VIRTUAL_MACHINE.value(), vmr)).getVms(reqParams);
                result = (List<VirtualMachine>) page.getItems();

                if (result != null) 
                {
                    logger.debug("Generating report for " + result.size() + " VirtualMachines.");

                    for (VirtualMachine vm : result) 
                    {
                        // The VM objects are not altered; which fields are hidden depends only on
                        // the omitField list above.
                        allVmsStream.toXML(vm, allVmsOut);
                        allVmsOut.write('\n');
                    }
                }

                // now the result size is known, adjust the offset
                positionOffset += page.getLimit(); // total elements processed so far.

                // Example: with the limit of 100 from getRequestParams, and pages reporting that
                // limit, the offsets go position:0, position:100, position:200.
                reqParams.parseOffset("position:" + positionOffset); // offset only changes here.
            } while ((page != null) && !StringUtils.isBlank(page.getNext()));

            logger.debug("Generated " + ALL_VIRTUAL_MACHINE_JSON_FILENAME + " file successfully.");
            // FileOutputStream is unbuffered, so the length counts every byte written; zero means
            // no page returned any VM.
            if (allVMsFile.length() == 0) 
            {
                String noDataMsg = Log.Message.REPORT_CREATOR_NO_REPORT_DATA.getFormattedMessage("AllVirtualMachineReportGenerator");
                logger.debug(noDataMsg);
            }
        } 
        finally 
        {
            // Close failures are ignored so they cannot hide an exception from paging or writing.
            if (allVmsOut != null) 
            {
                try 
                {
                    allVmsOut.close();
                } 
                catch (Exception e) 
                {
                    // do nothing
                    ;
                }
            }
        }
    }

    private VirtualMachineFilterSpec getRequestParams()
    {
        VirtualMachineFilterSpec filterParams = new VirtualMachineFilterSpec();
        // Date(0) is the epoch, so the since filter excludes no VM by time.
        filterParams.setSince(new Date(0));
        filterParams.setQueryType(PageFilterSpec.PaginationQueryType.OFFSET_BY_SEQUENCE);

        // sort by uuid in ascending order
        filterParams.setSortOrder(BaseComparator.Sort.ASC.name());
        filterParams.setSortedBy("uuid.uuid");

        MultivaluedMap<String, String> qParams = new MultivaluedMapImpl();
        // Only VMs matching isLive=True are requested.
        qParams.add("isLive", "True");
        filterParams.setqParams(qParams);

        filterParams.setAllStats(false);
        filterParams.setLimit(100); // page size

        return filterParams;
    }
}
