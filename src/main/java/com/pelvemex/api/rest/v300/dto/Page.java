package com.pelvemex.api.rest.v300.dto;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Model: Page
 * <p>
 * A <code>Page</code> object containing the following additional fields:
 * <ul>
 * <li>filteredTotal - number of elements matching the filtering spec</li>
 * <li>total - total number of elements in the current view</li>
 * <li>offsetMatchFound - specifies whether an exact match was found for the
 * offset given</li>
 * </ul>
 * </p>
 */
@XmlRootElement
public class Page extends com.pelvemex.api.rest.v110.dto.Page {
	/**
	 * -1 means the total has not been set. The same holds for total below. Both are marshalled as
	 * XML attributes.
	 */
	private long filteredTotal = -1;

	private long total = -1;

	/**
	 * Defaults to true, so a page reports an exact offset match unless a caller clears it.
	 */
	private boolean offsetMatchFound = true;

	public Page() {
	}

	/**
	 * Only the inherited paging state is set from params. The three fields here keep their
	 * defaults.
	 */
	public Page(PageFilterSpec params)
	{
		super(params);
	}

	@XmlAttribute
	public long getFilteredTotal() {
		return filteredTotal;
	}

	public void setFilteredTotal(long filteredTotal) {
		this.filteredTotal = filteredTotal;
	}

	@XmlAttribute
	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	@XmlAttribute
	public boolean getOffsetMatchFound() {
		return offsetMatchFound;
	}

	public void setOffsetMatchFound(boolean offsetMatchFound)
	{
		this.offsetMatchFound = offsetMatchFound;
	}
}
