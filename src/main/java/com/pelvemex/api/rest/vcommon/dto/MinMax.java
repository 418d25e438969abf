/*
 * Holds a pair of numeric bounds for monitoring stats, set through the constructor, and lets
 * callers raise the upper bound as new samples arrive.
 */
package com.pelvemex.api.rest.vcommon.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A bucket to organize monitoring stats.
 *
 */
@XmlType
public class MinMax extends PelvemexObject {

    private Number min;

    private Number max;

    public MinMax() {
    }

    public MinMax(Number min, Number max) {
        this();
        this.min = min;
        this.max = max;
    }


	@XmlElement
    public Number getMin() {
        return min;
    }

	@XmlElement
    public Number getMax() {
        return max;
    }

    /* Replaces the max value when the new value is greater. */
    public void update(Number newValue) {
        boolean isMax = false;

        // The comparison uses the primitive type of the new value, not of max: a Double max of 5.7
        // against an Integer sample of 6 compares 6 > 5, so max becomes 6. Samples of any other
        // Number subtype, such as Float, leave max unchanged.
        if (newValue instanceof Integer) {
            if (isGreater(newValue.intValue(), max.intValue())) {
                isMax = true;
            }
        } else if ((newValue instanceof Long)) {
            if (isGreater(newValue.longValue(), max.longValue())) {
                isMax = true;
            }
        } else if ((newValue instanceof Double)) {
            if (isGreater(newValue.doubleValue(), max.doubleValue())) {
                isMax = true;
            }
        }

        // The min field is never touched here.
        if (isMax) {
            max = newValue;
        }
    }

    private boolean isGreater(int value1, int value2) {
        return (value1 > value2) ? true : false;
    }

    private boolean isGreater(long value1, long value2) {
        return (value1 > value2) ? true : false;
    }

    private boolean isGreater(double value1, double value2) {
        return (value1 > value2) ? true : false;
    }
}
