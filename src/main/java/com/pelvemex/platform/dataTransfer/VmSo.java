/*
 * Holds one virtual machine's metrics, snapshot, schedule and replication state as an
 * XStream-serialized transfer object, and builds sorters over those values. The allocation type e
 * picks between two parallel sets of performance reserve fields. fillCalculatedFields copies the
 * chosen values into perfRes, perfResChange and perfResChangePrecent, and the sorters for those
 * three columns read only the copies, so it must run on every object before such a sort.
 * getKeyComparator turns a column name into a typed key extractor, and getComparator turns it into
 * a full Comparator; both hand any name they do not match to IdValueSo.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.sorting.BaseLongKeyComparator;
import com.pelvemex.api.sorting.BaseStringKeyComparator;
import com.pelvemex.api.sorting.KeyComparator;
import com.pelvemex.api.sorting.comparator.BaseBooleanKeyComparator;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.BaseFloatKeyComparator;
import com.pelvemex.util.Util;

import java.util.Comparator;

/**
 * XStream reads and writes this class under the element name VmSo, whatever its Java package.
 */
@XStreamAlias("VmSo")
public class VmSo extends IdValueSo {
	
    // Short field names are part of the serialized form.
    public String vCenter;
    public  String h = null; // host name
    public  String w = null; // power state
    public  String supportMode = null;
    public  String typeDescription = null;
    public  boolean tt = false; // template
    public  boolean hasSnapshots = false;
    public  SsSo cloneFromSnapshot;
    public  float percentAligned = 0.0f;
    public  int e = 0; // allocation type

    /**
     * p and pm hold the same quantity for the two allocation modes. getPerfRes reads p only when e
     * is exactly 0 and reads pm for every other value, negative ones included.
     */
    public  float p = 0.0f; // performance reserve, used when e == 0
    public  float pm = 0.0f; // performance reserve, used otherwise
    
    /**
     * The change pairs d/dm and s/sm follow the same rule through getPerfResChange and
     * getPerfResChangePrecent.
     */
    public  float d = 0.0f; // performance reserve change, used when e == 0
    public  float s = 0.0f; // performance reserve change percent, used when e == 0
    public  float dm = 0.0f; // performance reserve change, used otherwise
    public  float sm = 0.0f; // performance reserve change percent, used otherwise
    public  float t = 0.0f; // throughput
    /**
     * Besides being a sort column, i drives isInactive, where a value under 3.0 counts as
     * inactive.
     */
    public  float i = 0.0f; // IOPS
    public  float latencyIopsPercent = 0.0f;
    public  float c = 0.0f; // cache hit ratio
    public  float flashMissMbpsPercent = 0.0f;
    public  float a = 0.0f; // provisioned capacity
    
    /**
     * Both sorters read u as a signed value. For r and g, getComparator orders by magnitude, while
     * getKeyComparator keys the signed value.
     */
    public  float u = 0.0f; // used space
    public  float r = 0.0f; // used space change
    public  float g = 0.0f; // used space change percent
    
    /**
     * These are derived copies of the reserve fields chosen by e. They stay 0.0 until
     * fillCalculatedFields runs, and later changes to e or to the source fields do not refresh
     * them. Call it again after the last update, or the three reserve sorters see zero or stale
     * values.
     */
    protected  float perfRes = 0.0f;
    protected  float perfResChange = 0.0f;
    protected  float perfResChangePrecent = 0.0f; 

    // Difference between the space used by this VM and the space used by the most utilized VM in its set.
    public  float diffFromMaxSpaceUsageInSet = 0.0f;
    
    public  float pelvemexSnapshotSpace = 0.0f;
    public  float pelvemexSnapshotPhysicalSpace = 0.0f;
    public  float vmwareSnapshotSpace = 0.0f;
    
    public  float logicalMappedSpaceUsedLive = 0.0f;
	
	// Difference between the latency of this VM and the latency of the slowest VM in its set.
	public  float diffFromMaxLatencyInSet = 0.0f;
	
	/**
	 * hostLatencyMs is the only latency both sorters use for the latency column. The network, fs
	 * and hhd values are not read by any sorter in this class.
	 */
	public  float hostLatencyMs = 0.0f;
	public  float networkLatencyMs = 0.0f;
	public  float fsLatencyMs = 0.0f;
	public  float hhdLatencyMs = 0.0f;
		
	public  float cpuPercentUsage = 0.0f;
	public  float cpuSwapMs = 0.0f;
	public  float cpuReadyMs = 0.0f;
    
    /**
     * The schedule objects start null. isScheduleSystemDefault starts true, and nothing in this
     * class changes it.
     */
    public  HourlySnapshotSchedule hourlySchedule;
    public  DailySnapshotSchedule dailySchedule;
    public  WeeklySnapshotSchedule weeklySchedule;
    public  boolean isScheduleSystemDefault = true;
     
    public  ReplicationState replicationState;
    public  float logicalThroughput = 0.0f;
    public  float physicalThroughput = 0.0f;
    public  float bytesRemaining = 0.0f;
    public  float changeRate = 0.0f;
    public  long timeRemaining = 0;
    public  SsSo lastSnapshot;
    public  SsSo lastReplicatedSnapshot;
    public  boolean replConfigDependent = false;

    public  long replId;
    public  boolean hasIncomingReplConfig;
    public boolean snapshotAllowed;

    public boolean  displayAsSynthetic;

    public String replicationSource;
	
	/**
	 * Stores the e-dependent reserve values in the cached fields that the reserve comparators read
	 * directly. Example: e = 2, pm = 40, dm = -5, sm = -11 gives perfRes 40, perfResChange -5 and
	 * perfResChangePrecent -11. If e is then set to 0, all three keep those values until this
	 * method runs again and switches them to p, d and s.
	 */
	public void fillCalculatedFields() {
		this.perfRes = getPerfRes();
		this.perfResChange = getPerfResChange();
		this. perfResChangePrecent = getPerfResChangePrecent();
		
	}

	/**
	 * Returns p when e is 0 and pm for any other allocation type. The default branch covers every
	 * non-zero e, so the initial 0.0f is always overwritten.
	 */
	protected float getPerfRes() {
		float retValue = 0.0f;
		switch(this.e) {
			default:
				retValue = this.pm;
				break;
			case 0:
				retValue = this.p;
				break;
		}
		return retValue;
	}
	
	/**
	 * Treats a VM as inactive when its IOPS field i is below 3.0. For example, i = 2.9 gives true
	 * and i = 3.0 gives false. A NaN i also gives false, because every comparison with NaN is
	 * false.
	 */
	public boolean isInactive() {
		return this.i < 3.0f;
	}

	/**
	 * Uses the same selection as getPerfRes on the change fields: d when e == 0, dm otherwise.
	 */
	protected float getPerfResChange() {
		float retValue = 0.0f;
		switch(this.e) {
			default:
				retValue = this.dm;
				break;
			case 0:
				retValue = this.d;
				break;
		}
		return retValue;
	}

	/**
	 * Uses the same selection for the change percent: s when e == 0, sm otherwise.
	 */
	protected float getPerfResChangePrecent() {
		float retValue = 0.0f;
		switch(this.e) {
			default:
				retValue = this.sm;
				break;
			case 0:
				retValue = this.s;
				break;
		}
		return retValue;
	}

    /**
     * Each anonymous subclass overrides getKey to pull one field out of a VmSo, and most branches
     * pass a null item to the base getKey. Column names are matched without regard to case. A null
     * name returns null. Unmatched names go to IdValueSo.getKeyComparator, and that includes the
     * latency-per-IOPS and flash-miss columns, which only getComparator handles.
     */
    public static synchronized KeyComparator getKeyComparator(String keyFieldName, String sortOrder) {

    	// The order string is normalized before the name is checked for null, so this call runs
    	// even when the method then returns null.
    	sortOrder = BaseComparator.Sort.toSortType(sortOrder).name();
        if ( keyFieldName == null) {
            return null;
        }
        
        // Host and power state use string keys; a null item or a null field falls back to the base
        // class key.
        if (keyFieldName.equalsIgnoreCase(Util.HOST_NAME_FIELD)) {
            return new BaseStringKeyComparator(keyFieldName, sortOrder) {
                
                @Override
				public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null || item.h == null) {
                        return super.getKey(obj);
                    } 
                    
                    return item.h;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.POWER_STATE_FIELD)) {
            return new BaseStringKeyComparator(keyFieldName, sortOrder) {
                
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null || item.w == null) {
                        return super.getKey(obj);
                    } 
                    
                    return item.w;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.ALLOC_TYPE_FIELD)) {
            // Allocation type is keyed by its raw int, so 0 sorts before 1 here. getComparator
            // instead moves 0 after the other types.
            return new BaseLongKeyComparator(keyFieldName, sortOrder) {
                
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj);
                    } 
                    
                    return item.e;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.PERF_RES_FIELD)) {
            // The three reserve columns read the cached fields, so fillCalculatedFields must have
            // run on every item; otherwise every key is 0.0.
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
                
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj);
                    } 
                    
                    return item.perfRes;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.PERF_RES_CHANGE_FIELD)) {
            // Keys the signed change, so -5 sorts before 3 in ascending order. getComparator
            // orders this same column by magnitude instead.
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
                
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return "";
                    } 
                    
                    return item.perfResChange;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.PERF_RES_CHANGE_PERCENT_FIELD)) {
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
               
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return "";
                    } 
                    
                    return item.perfResChangePrecent;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.USE_SPACE_CHANGE_FIELD)) {
            // Used space change and its percent are keyed by signed value here too, unlike in
            // getComparator.
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
                
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj); 
                    } 
                    
                    return item.r;
                }
            };
        }  else if (keyFieldName.equalsIgnoreCase(Util.USE_SPACE_CHANGE_PRECENT_FIELD)) {
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
                
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj); 
                    } 
                    
                    return item.g;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.USE_SPACE_FIELD)) {
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
               
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj); 
                    } 
                    
                    return item.u;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.THROUGHPUT_FIELD)) {
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
              
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj); 
                    } 
                    
                    return item.t;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.IOPS_FIELD)) {
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
              
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj); 
                    } 
                    
                    return item.i;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.LATENCY_FIELD)) {
            // The latency column is keyed by hostLatencyMs alone.
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
               
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj); 
                    } 
                    
                    return item.hostLatencyMs;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.CACHE_HIT_RATIO_FIELD)) {
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
                
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj); 
                    } 
                    
                    return item.c;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.PROVI_CAPACITY_FIELD)) {
            return new BaseFloatKeyComparator(keyFieldName, sortOrder) {
                
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj); 
                    } 
                    
                    return item.a;
                }
            };
        } else if (keyFieldName.equalsIgnoreCase(Util.TEMPLATE_FIELD)) {
            // Template is a boolean key taken straight from tt.
            return new BaseBooleanKeyComparator(keyFieldName, sortOrder) {
                
                @Override
                public Object getKey(Object obj ) {
                    VmSo item = (VmSo)obj;
                    if (item == null ) {
                        return super.getKey(obj); 
                    } 
                    
                    return item.tt;
                }
            };
        } else {
        	// Names not matched above go to the parent's static factory, which receives the
        	// already normalized sort order.
        	return IdValueSo.getKeyComparator(keyFieldName, sortOrder);
        }

    }
    
	/**
	 * Unlike getKeyComparator, this method matches names with case and does not normalize
	 * sortOrder. Only a value equal to Sort.ASC's name gives ascending order; any other value
	 * reverses it. Every comparator returns 0 when either object is null, so a null item compares
	 * equal to everything.
	 */
	@Override
	public synchronized Comparator getComparator( String sortFieldName, String sortOrder) {
        if ( sortFieldName == null ) {
            return null;
        }
        
        // Host names compare ignoring case. A null name on either side compares equal, so null
        // against "esx1" returns 0 in both orders.
        if ( sortFieldName.equals(Util.HOST_NAME_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
				public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null && vm1.h != null && vm2.h != null) {
                        int compValue = vm1.h.compareToIgnoreCase(vm2.h);
                        // Descending order comes from negating the ascending result rather than
                        // swapping the arguments. Every comparator below uses the same pattern.
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }              
            };
        } else if ( sortFieldName.equals(Util.POWER_STATE_FIELD)) { 
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null && vm1.w != null && vm2.w != null) {
                        int compValue = vm1.w.compareToIgnoreCase(vm2.w);
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.ALLOC_TYPE_FIELD)) {
        	return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                    	// allocation type 0 sorts as 3
                    	int e1 = vm1.e == 0 ? 3 : vm1.e; 
                    	int e2 = vm2.e == 0 ? 3 : vm2.e; 
                    	
                    	// With e values 0, 1 and 2, the mapped keys are 3, 1 and 2, so ascending
                    	// order is 1, 2, 0. A VM whose e is 3 ties with one whose e is 0.
                    	int diff = e1 - e2;

                        // The difference is reduced to its sign, so callers only ever see -1, 0 or
                        // 1.
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.PERF_RES_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                        // Reads the cached perfRes, so every item needs fillCalculatedFields
                        // first; otherwise all items compare as 0.0 and therefore equal. A NaN
                        // difference fails both tests and also yields 0.
                        float diff = vm1.perfRes - vm2.perfRes;
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.PERF_RES_CHANGE_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                    	// Change is ordered by absolute value. For example, -7 against 5 gives fa
                    	// = 7, fb = 5 and diff = 2, so the result is 1 and -7 sorts after 5 in
                    	// ascending order. Like perfRes, this is a cached field that
                    	// fillCalculatedFields must fill.
                    	float fa = vm1.perfResChange < 0.0f ? -vm1.perfResChange: vm1.perfResChange; 
                    	float fb = vm2.perfResChange < 0.0f ? -vm2.perfResChange: vm2.perfResChange; 
                        float diff = fa - fb;
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.PERF_RES_CHANGE_PERCENT_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                    	// The percent change is also ordered by magnitude: -12 and 12 tie at 0,
                    	// and both sort after 8 in ascending order.
                    	float fa = vm1.perfResChangePrecent < 0.0f ? -vm1.perfResChangePrecent: vm1.perfResChangePrecent; 
                    	float fb = vm2.perfResChangePrecent < 0.0f ? -vm2.perfResChangePrecent: vm2.perfResChangePrecent; 
                        float diff = fa - fb;
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.USE_SPACE_CHANGE_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                    	// Used space change is ordered by magnitude, so a shrink of 4 and a growth
                    	// of 4 compare equal.
                    	float fa = vm1.r < 0.0f ? -vm1.r: vm1.r; 
                    	float fb = vm2.r < 0.0f ? -vm2.r: vm2.r; 
                        float diff = fa - fb;
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.USE_SPACE_CHANGE_PRECENT_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                    	// The used space change percent is likewise ordered by magnitude, so -0.5
                    	// sorts after 0.2 in ascending order.
                    	float fa = vm1.g < 0.0f ? -vm1.g: vm1.g; 
                    	float fb = vm2.g < 0.0f ? -vm2.g: vm2.g; 
                        float diff = fa - fb;
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.USE_SPACE_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                        // This is a plain signed difference. For example, u = 10.5 against u = 12
                        // gives diff = -1.5 and a result of -1 in ascending order.
                        float diff = vm1.u - vm2.u;                   
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.THROUGHPUT_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                        // Throughput compares by signed difference, with the sign taken as the
                        // result.
                        float diff = vm1.t - vm2.t;                    
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.IOPS_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                        // IOPS compares the same field that isInactive tests, so inactive VMs
                        // gather at the low end in ascending order.
                        float diff = vm1.i - vm2.i;                    
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.LATENCY_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                        // Compares hostLatencyMs only, the same field the key comparator uses for
                        // this column.
                        float diff = vm1.hostLatencyMs - vm2.hostLatencyMs;                    
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.LATENCY_IOPS_PERCENT_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                        float diff = vm1.latencyIopsPercent - vm2.latencyIopsPercent;                    
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.CACHE_HIT_RATIO_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                        // Cache hit ratio compares by signed difference in the same way.
                        float diff = vm1.c - vm2.c;                    
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.FLASH_MISS_MBPS_PERCENT_FIELD)) {
            // Flash-miss percent is, like latency-per-IOPS, only sortable through this method.
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                        float diff = vm1.flashMissMbpsPercent - vm2.flashMissMbpsPercent;
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.PROVI_CAPACITY_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                        // Provisioned capacity compares by signed difference in the same way.
                        float diff = vm1.a - vm2.a;                    
                        
                        int compValue =  diff > 0? 1 : ( diff < 0? -1 : 0 );

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else if ( sortFieldName.equals(Util.TEMPLATE_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    VmSo vm1 = (VmSo)obj1;
                    VmSo vm2 = (VmSo)obj2;
                    if (vm1 != null && vm2 != null) {
                         // The booleans map to 0 and 1, so non-templates come before templates in
                         // ascending order. The difference is already -1, 0 or 1, so no sign step
                         // is needed.
                         int val1 = vm1.tt ? 1 : 0; 
                         int val2 = vm2.tt ? 1 : 0; 
                         int compValue = val1 - val2;
                        
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                    return 0;
                }             
            };
        } else {
        	// Names with no branch here go to IdValueSo's comparator. That includes a name that
        	// differs from one above only in case, because matching here uses equals.
        	return super.getComparator(sortFieldName, sortOrder);
        }
    }
    
}
