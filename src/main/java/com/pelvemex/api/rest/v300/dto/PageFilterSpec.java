/*
 * Parses a pagination offset string into a typed offset. Plain numbers keep the older position
 * form, while "type:value" strings choose POSITION, NAME or UUID and keep the text after the first
 * colon as the value.
 */
package com.pelvemex.api.rest.v300.dto;

import com.pelvemex.api.rest.v110.ErrorCodes;

import org.apache.commons.lang.StringUtils;

/**
 * Page filtering and parameter specification (returned in Page object)
 */
public class PageFilterSpec extends com.pelvemex.api.rest.v110.dto.PageFilterSpec {

	public static enum OffsetType {
		POSITION, 
		NAME, 
		UUID,
		INVALID;
		/**
		 * Matches without regard to case after trimming, so " name " gives NAME, while null, empty
		 * or unknown text gives INVALID.
		 */
		public static OffsetType findTypeByString(String typeValue)
		{
			if (StringUtils.isEmpty(typeValue))
			{
				return INVALID;
			}

			for (OffsetType type : OffsetType.values())
			{
				if (type.name().equalsIgnoreCase(typeValue.trim())) {
					return type;
				}
			}
			return INVALID;
		}
	}

	private OffsetType offsetType;

	private Object offsetValue;

	public PageFilterSpec()
	{
		offsetType = OffsetType.POSITION;
	}

	public OffsetType getOffsetType()
	{
		return offsetType;
	}

	public Object getOffsetValue()
	{
		return offsetValue;
	}

	@Override
	public void parseOffset(String offsetValueString) throws Page.PaginationException
	{
		if (StringUtils.isEmpty(offsetValueString))
		{
			setOffset(0);
			offsetValue = (Integer) 0;
			return;
		}

		// split drops trailing empty parts, so "5:" yields one element and goes down the numeric
		// path, where parsing fails and the offset becomes 0.
		String[] elements = offsetValueString.split(":");
		if (elements.length <= 1)
		{
			// Field has not been included - v110 pagination variant
			int position = 0;
			try {
			position = Integer.parseInt(offsetValueString.trim());
			} catch (NumberFormatException ne) {
				// An invalid offset value falls back to position 0
			}
			setOffset(position);
			offsetValue = (Integer) position;
			return;
		}

		// ":x" splits into an empty type and "x", which gives INVALID and throws below.
		offsetType = OffsetType.findTypeByString(elements[0].trim());
		if (offsetType == OffsetType.INVALID)
		{
			throw new Page.PaginationException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE, "Invalid offset type specifier: " + elements[0]);
		}

		// Only the first colon separates type from value, so "uuid:a:b" stores the String "a:b";
		// setOffset is not called on this path.
		offsetValue = offsetValueString.substring(offsetValueString.indexOf(":") + 1).trim();
	}

    @Override
    public IncludeFlagType getFlagTypeByField(String field)
    {
    	return super.getFlagTypeByField(field);
    }
}
