/*
 * Writes every service group, page by page, as one JSON document per line to allServiceGroups.json
 * in the UI directory. generate builds the query from getRequestParams and asks a broker from
 * getSvgBroker for each page. Before serializing each group, it masks the group's sync replication
 * auth keys through concealSyncReplAuthkey. XStream's Jettison JSON driver then writes the group,
 * leaving out the destination passphrase of datastore replication paths. The offset grows by the
 * page limit after each page, and the loop ends when a page reports no next link.
 */
package com.pelvemex.tps;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v310.broker.ServiceGroupBroker;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.PageFilterSpec;
import com.pelvemex.api.rest.v310.dto.ServiceGroupPageFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.QuorumServerInfo;
import com.pelvemex.api.rest.v310.dto.domain.ServiceGroup;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.SyncReplStateInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplVmstoreInfo;
import com.pelvemex.api.rest.v310.resource.ServiceGroupResource;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.broker.impl.v310.VmsBrokerImplFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class AllServiceGroupReportGenerator 
{
    private static final Logger logger = Logger.getLogger("tps");
    public static final String ALL_SVG_JSON_FILENAME = "allServiceGroups.json";
    private final File uiDirectory;

    public AllServiceGroupReportGenerator(File directory) 
    {
        this.uiDirectory = directory;
    }

    /**
     * Protected, so a subclass can supply a different broker; a new factory and resource are built
     * on every call, and generate calls this once per page.
     */
    protected ServiceGroupBroker getSvgBroker() 
    {
        BrokerFactory brokerFactory = new VmsBrokerImplFactory();
        ServiceGroupResource res = new ServiceGroupResource();

        return (ServiceGroupBroker) brokerFactory.getBroker(ManagedEntity.EntityTypeCode.SERVICE_GROUP.value(), res);
    }

    public void generate() throws IOException 
    {
        FileOutputStream allSVGsOut = null;
        File allSVGsFile = null;
        XStream allVmsStream = null;

        try 
        {
            allSVGsFile = new File(this.uiDirectory, ALL_SVG_JSON_FILENAME);
            allSVGsOut = new FileOutputStream(allSVGsFile);

            allVmsStream = new XStream(new JettisonMappedXmlDriver());
            // The field is dropped from the JSON of every DatastoreReplicationPath nested inside a
            // service group.
            allVmsStream.omitField(DatastoreReplicationPath.class, "destinationPassphrase");

            ServiceGroupPageFilterSpec params = getRequestParams();
            int offset = 0;
            // Paging starts at the first group in uuid order.
            params.setOffset(offset);

            Page page = null;
            List<ServiceGroup> result = null;

            do 
            {
                // Each request reuses the same params object, whose offset is the only value
                // changed between requests.
                page = getSvgBroker().getServiceGroups(params);
                result = (List<ServiceGroup>) page.getItems();

                if (result != null) 
                {
                    logger.debug("Generating report for " + result.size() + " service groups.");

                    for (ServiceGroup svg : result) 
                    {
                        // Must run before serialization: masking changes the group in place, and
                        // only the masked values reach the file.
                        concealSyncReplAuthkey(svg);
                        allVmsStream.toXML(svg, allSVGsOut);
                        // The newline separates the JSON documents, so the file holds one group
                        // per line.
                        allSVGsOut.write('\n');
                    }
                }

                // Example: if each page reports a limit of 100, requests use offsets 0, 100, 200
                // and so on, until a page has a blank next link.
                offset += page.getLimit(); // total elements processed so far.
                params.setOffset(offset); // offset only changes here.
            }
            while ((page != null) && !StringUtils.isBlank(page.getNext()));

            logger.debug("Generated " + ALL_SVG_JSON_FILENAME + " file successfully.");
        } 
        finally 
        {
            // Close errors are ignored so they cannot replace an exception from paging or writing.
            if (allSVGsOut != null) 
            {
                try 
                {
                    allSVGsOut.close();
                } 
                catch (Exception e) 
                {
                    // do nothing
                    ;
                }
            }
        }
    }

    /**
     * Mask the sync replication auth keys of the vmstores and the quorum server.
     * @param svg
     */
    private void concealSyncReplAuthkey(ServiceGroup svg)
    {
        // Each level of the sync replication policy may be null and is then skipped; groups
        // without a policy are left unchanged.
        if (svg.getSyncReplPolicy() != null)
        {
            SyncReplConfig config = svg.getSyncReplPolicy().getSyncReplConfig();
            SyncReplStateInfo state = svg.getSyncReplPolicy().getSyncReplStateInfo();

            if (config != null)
            {
                List<SyncReplVmstoreInfo> vmstores = config.getSyncReplVmstores();
                if (vmstores != null)
                {
                    for (SyncReplVmstoreInfo vmstore : vmstores)
                    {
                        if (vmstore != null)
                        {
                            // The key is replaced rather than omitted, so the field still appears
                            // in the JSON, with the value ***.
                            vmstore.setAuthKey("***");
                        }
                    }
                }

                QuorumServerInfo quorum = config.getQuorumServer();
                if (quorum != null)
                {
                    quorum.setAuthKey("***");
                }
            }

            // The state info holds its own primary and secondary vmstore entries, which are masked
            // separately from the config's vmstore list.
            if (state != null)
            {
                SyncReplVmstoreInfo pri = state.getPrimaryInfo();
                if ( pri != null)
                {
                    pri.setAuthKey("***");
                }

                SyncReplVmstoreInfo sec = state.getSecondaryInfo();
                if ( sec != null)
                {
                    sec.setAuthKey("***");
                }
            }
        }
    }

    private ServiceGroupPageFilterSpec getRequestParams()
    {
        ServiceGroupPageFilterSpec filterParams = new ServiceGroupPageFilterSpec();
        // The fixed ascending sort on uuid gives each request the same order, which the offset
        // stepping in generate relies on.
        filterParams.setQueryType(PageFilterSpec.PaginationQueryType.OFFSET_BY_SEQUENCE);
        // sort by uuid in ascending order
        filterParams.setSortOrder(BaseComparator.Sort.ASC.name());
        filterParams.setSortedBy("uuid.uuid");
        return filterParams;
    }
}
