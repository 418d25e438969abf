package com.pelvemex.api.rest.v310.dto.domain.beans;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Filter of the downloadable report of VMstore pools.
 */
@XmlRootElement
public class VmstorePoolDownloadableReportFilter extends DownloadableReportFilter {
}
