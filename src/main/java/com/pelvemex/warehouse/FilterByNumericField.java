/*
 * Accepts a reflected attribute value when it lies inside a MinMax range, both bounds inclusive,
 * and leaves isMatching to concrete subclasses. The value's runtime type decides how the bounds
 * are converted: Double, Float, Long and Integer compare numerically, while Date and joda DateTime
 * compare their epoch milliseconds against the bounds as longs.
 */
package com.pelvemex.warehouse;

import com.pelvemex.api.rest.vcommon.dto.MinMax;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;

import java.util.Date;

import org.joda.time.DateTime;

/**
 * The filter by numeric field
 */
public abstract class FilterByNumericField implements FilterBy {
    private SortFilterAttribute field;
    private MinMax minMax;

    public FilterByNumericField(SortFilterAttribute field, MinMax minMax) {
        super();
        this.field = field;
        this.minMax = minMax;
    }

    public SortFilterAttribute getField() {
        return field;
    }

    public String getFieldString() {
        return field.getActualAttributeName();
    }

    public MinMax getMinMax() {
        return minMax;
    }

    private Number getMin() {
        return minMax.getMin();
    }

    private Number getMax() {
        return minMax.getMax();
    }

    @Override
    public boolean validateValue(Object fieldValue) {
        // Null, and any type not tested below such as Short or BigDecimal, leaves result false.
        boolean result = false;

        if (fieldValue == null) {
            return result;
        }
        
        if (fieldValue instanceof Double) {
            result = ((Double)fieldValue) >= getMin().doubleValue() && ((Double)fieldValue) <= getMax().doubleValue();
        } else if (fieldValue instanceof Date) {
            // Bounds here are milliseconds since the epoch, e.g. MinMax(0, 1000) admits a Date at
            // most one second after the epoch.
            result = (((Date)fieldValue).getTime()) >= getMin().longValue() && ((Date)fieldValue).getTime() <= getMax().longValue();
        } else if (fieldValue instanceof Float) {
            result = ((Float)fieldValue) >= getMin().floatValue() && ((Float)fieldValue) <= getMax().floatValue();
        } else if (fieldValue instanceof Long) {
            result = ((Long)fieldValue) >= getMin().longValue() && ((Long)fieldValue) <= getMax().longValue();
        } else if (fieldValue instanceof Integer) {
            // intValue() truncates the bounds: with min 2.7 and max 10, an Integer 2 passes
            // because min becomes 2, while a Double 2.0 fails against 2.7.
            result = ((Integer)fieldValue) >= getMin().intValue() && ((Integer)fieldValue) <= getMax().intValue();
        } else if (fieldValue instanceof DateTime) {
        	result = ((DateTime)fieldValue).getMillis() >= getMin().longValue() && ((DateTime)fieldValue).getMillis() <= getMax().longValue();
        }

        return result;
    }	
}
