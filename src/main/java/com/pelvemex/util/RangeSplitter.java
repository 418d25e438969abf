/*
 * Compresses names such as vm-1, vm-2, vm-3, vm-5 and db into a short summary like
 * db,vm-[1-3],vm-5. Each name is parsed into a prefix and a trailing number. The parsed names are
 * sorted by prefix and then number, and fed in that order into a per-prefix map that extends a
 * range when the next number follows its end. toString joins the ranges and ends with ... once the
 * length limit would be reached.
 */
package com.pelvemex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

public class RangeSplitter {

    //All sub class instances use this
    private Logger logger;
    
    /**
     * Null when the constructor received no names; toString checks for that.
     */
    private RangeContainer accumulatedRanges;
    
    /**
     * Maximum output length used by toString; stays 0 when no names were given.
     */
    private int limit;
    
    TreeSet<IndexedName> sortedNames = null;
    
    public RangeSplitter(List<String> names, int lm, String numSeparator, Logger l) {
        // Set before any IndexedName is built, because IndexedName logs parse failures through
        // this logger.
        logger = l;
        
        if (names == null || names.isEmpty()) return;
        
        sortedNames = new TreeSet<IndexedName>();
        
        for (String aName : names)
            sortedNames.add(new IndexedName(aName, numSeparator));
        
        limit = lm;
        
        //Sorted Split into ranges
        accumulatedRanges = new RangeContainer();

        if (names == null || names.isEmpty()) return;

	    // Ascending order lets a RangeMap extend a range whose end is one below the incoming
	    // number. Unnumbered names go in with a null separator and index -1, so each stays a
	    // single range printing the bare name.
	    for (IndexedName aName : sortedNames) {
	        if (aName.confirmingToPattern) 
	            accumulatedRanges.add(aName);
	        else 
	            accumulatedRanges.add(aName.prefix, null, -1);
	    }
	}
	
    /**
     * Construct the output string from these ranges
     */
    public String toString() {
        String result = "";
        StringBuffer sb = new StringBuffer(result);
        if (accumulatedRanges == null || accumulatedRanges.isEmpty()) return result;
        
        int l = sb.length();

        Collection<Range> accRagnes = accumulatedRanges.getRanges();
        for (Range r : accRagnes) {
            String s = r.toString();
            // The check runs before appending: with limit 10 and ranges db, vm-[1-3], db fits
            // (0+2<10), then 3+8=11 reaches the limit, giving db,... .
            if (l + s.length() >= limit) {
                sb.append("...");
                break;
            }
                
            sb.append(s);
            sb.append(",");
            l = sb.length();
        }
        
        result = sb.toString();
        
        // Only a completed loop leaves a trailing comma to drop; a truncated result ends in ...
        // instead.
        if (result.endsWith(",")) 
            result = result.substring(0, result.length() - 1);
        
        return result;
    }
    
    private class RangeContainer {
        private Map<String, RangeMap> prefixRangeMap = new TreeMap<String, RangeMap>();
        
        //Called only once for each name
        private void add(IndexedName iName) {
            add(iName.prefix, iName.separator, iName.index);
        }
        
        private void add(String prefix, String sep, int index) {
            RangeMap rm = prefixRangeMap.get(prefix);
            if (rm == null) {
                rm = new RangeMap(prefix);
                prefixRangeMap.put(prefix, rm);
            }
            
            rm.add(prefix, sep, index);
        }
        
        private boolean isEmpty() {
            return prefixRangeMap.isEmpty();
        }
        
        private Collection<Range> getRanges() {
            List<Range> result = new ArrayList<Range>();
            Set<String> prefixes =  prefixRangeMap.keySet();
            
            for (String aPrefix : prefixes) {
                result.addAll(prefixRangeMap.get(aPrefix).getRanges());
            }
            
            return result;
        }
        
    }
    
    private class RangeMap {
        private String prefix;

        /**
         * Keyed by each range's current end index, so the next number can find the range it
         * continues with a lookup of index - 1.
         */
        private Map<Integer, Range> endRangeMap;
        
        private Collection<Range> getRanges() {
            return endRangeMap.values();
        }
        
        private RangeMap(String prefix) {
            this.prefix = prefix;
            endRangeMap = new TreeMap<Integer, Range>();
        }
        
        private void add(String prefix, String sep, int index) {
            if (! this.prefix.equals(prefix)) return;
            
            Range r = endRangeMap.get(index);
            
            if (r == null) {
                //Check for a range whose endIndex is index - 1
                r = endRangeMap.get(index - 1);
                // Ranges with a null separator are never extended. A merge rekeys the range from
                // index - 1 to index, so vm-1 then vm-2 yields [1-2] stored under key 2.
                if (r != null && r.separator != null) {
                    r.incrementEndIndex();
                    endRangeMap.remove(index - 1);
                    endRangeMap.put(index, r);
                } else {
                    r = new Range(prefix, sep, index);
                    endRangeMap.put(index, r);
                }
            } // else ignore - dupe!
        }
    }

    private class Range {
        private String prefix;
        
        private String separator;
        
        private int startIndex;
        
        private int endIndex;
        
        //Start of range and end of range are initialized with the same value
        private Range(String prefix, String sep, int startIndex)
        {
            this.prefix = prefix;
            this.separator = sep;
            this.startIndex = startIndex;
            this.endIndex = startIndex;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer(prefix);
            if (separator != null) {
                sb.append(separator);
                // A single number prints plainly, as vm-5; a run prints with brackets, as
                // vm-[1-3]; with a null separator only the prefix is printed.
                if (endIndex > startIndex) {
                    sb.append("[");
                    sb.append(startIndex);
                    sb.append("-");
                    sb.append(endIndex);
                    sb.append("]");
                } else
                    sb.append(startIndex);
            }
                
            return sb.toString();
        }
        
        private void incrementEndIndex() {
            this.endIndex ++;
        }
    }

    private class IndexedName implements Comparable<IndexedName> {
        private String prefix;
        
        private int index;
        
        private String separator;
        
        private boolean confirmingToPattern = true;
        
        private IndexedName (String name, String numSeparator) {
            this.separator = numSeparator;
            index = -1;
            prefix = name;
            // The last occurrence is used, so only the text after the final separator is taken as
            // the number; for a-b-7 the prefix is a-b and the index 7.
            int begin = name.lastIndexOf(separator);
        
            if (begin > -1) {
                String expectedNumStr = name.substring(begin + 1);
                // A name ending in the separator, or one with a non-numeric suffix as handled
                // below, keeps the whole name as prefix and index -1.
                if (expectedNumStr == null || expectedNumStr.isEmpty()) {
                    confirmingToPattern = false;
                    return;
                }
        
                try {
                    index = Integer.parseInt(expectedNumStr);
                    prefix = name.substring(0,begin);
                } catch (NumberFormatException nfe) {
                    logger.debug("Did not find expected number in name " + name);
                    confirmingToPattern = false;
                }
        
            } else {
                confirmingToPattern = false;
            }
        }

        @Override
        public int compareTo(IndexedName o) {
            int result = 1; // Enforce last when o is null
            
            if (o == null)
                return result;

            // Equal prefix and index compare equal, so the TreeSet keeps only one of them,
            // including same-text unnumbered names, which all have index -1.
            if (prefix.equals(o.prefix))
                result = new Integer(index).compareTo(new Integer(o.index));
            else 
                result = prefix.compareTo(o.prefix);
            
            return result;
        }
    }
}
