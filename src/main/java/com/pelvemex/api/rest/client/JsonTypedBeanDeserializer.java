/*
 * Turns a JSON object whose "typeId" field holds a fully qualified class name into an instance of
 * that class, using one static Gson built on first use. deserialize returns null in several cases:
 * null input, a missing or empty typeId, a class name that does not load, and a version outside
 * the instance's supported list. Otherwise the version picks one of three ladders that compare
 * class names. Each ladder hands the element to Gson with the concrete class or, for Stats, a
 * parameterized type chosen from the first entry of "sortedStats". The v300 ladder falls back to
 * the v110 one, while the v310 ladder ends in null or, when the static test flag is set, an
 * exception.
 */
package com.pelvemex.api.rest.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.api.rest.RestApiModule;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.Task;
import com.pelvemex.api.rest.v110.dto.domain.Snapshot;
import com.pelvemex.api.rest.v110.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.v110.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlert;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.BaseStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.VirtualMachineStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpTarget;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpUser;
import com.pelvemex.api.rest.v310.dto.domain.Alert;
import com.pelvemex.api.rest.v310.dto.domain.ServiceGroup;
import com.pelvemex.api.rest.v310.dto.domain.beans.histogram.VirtualMachineHistogram;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.PolicyErrorStat;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * The json String received is typed (contains type information in the json payload). This allows a graph of types to be defined
 * and the receiver will create the types specified in the payload. Having said that, it is extremely hard to write a generic method
 * that will assign any object of a type to another generic type. Hence, the generic type assignments are put in a gigantic if-else ladder.
 */
public class JsonTypedBeanDeserializer<T>  implements JsonDeserializer<T> {
	
	/**
	 * Shared logger; its only use here records class names that fail to load.
	 */
	protected static Logger restApiLogger = RestApiModule.getApiLogger();
    /**
     * Built by the first deserialize call on any instance and then reused by every instance,
     * whatever its version list, so the adapters registered there are the same for all.
     */
    private static Gson gson;
    /**
     * Versions whose typeIds are handled; a typeId whose version is absent from this list gives
     * null rather than a bean.
     */
    private final List<RestApi.Version> supportedApiVersions;
    /**
     * Used only by the no-argument constructor, as the first accepted version.
     */
    private final RestApi.Version defaultApiVersion = RestApi.Version.IID110;
    /**
     * When true, a v310 typeId with no branch below raises a JsonParseException wrapping a
     * ClassNotFoundException instead of quietly giving null.
     */
    public static boolean isAssertUnhandledClassInTest = false;
    
    /**
     * Accepts v110, v300 and v310 typeIds, the same set the nested adapter in the shared Gson
     * accepts.
     */
    public JsonTypedBeanDeserializer(){
    	supportedApiVersions = new ArrayList<RestApi.Version>();
    	supportedApiVersions.add(defaultApiVersion);
    	supportedApiVersions.add(RestApi.Version.IID300);
    	supportedApiVersions.add(RestApi.Version.IID310);
    }
    
    /**
     * The list is kept by reference, so later changes by the caller change which versions are
     * accepted; an empty list makes every typed payload come back as null.
     */
    public JsonTypedBeanDeserializer(final List<RestApi.Version> supportedApiVersions) {
		this.supportedApiVersions = supportedApiVersions;
	}
 
	/**
	 * The casts to T below are unchecked: the bean's class comes from the payload, so a caller
	 * expecting a different T finds out only when it uses the result.
	 */
	@SuppressWarnings("unchecked")
	@Override
    public T deserialize(JsonElement element, Type type, JsonDeserializationContext ctx) throws JsonParseException {

		// A null element gives null before the shared Gson is even built.
		if (element == null)
        {
            return null;
        }
    	
        // Only the first call builds the Gson; later calls skip this block.
        if (gson == null)
        {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(Date.class, new DateJsonDeserializer());
            // Nested PelvemexObject fields come back through a fresh instance built with the default
            // constructor. Those nested beans resolve their own typeId and accept v110, v300 and
            // v310 whatever list this instance was given.
            builder.registerTypeAdapter(PelvemexObject.class, new JsonTypedBeanDeserializer<T>());
            builder.registerTypeAdapter(DateTime.class, new DateTimeJsonDeserializer());
            
            gson = builder.create();
        }

        // getAsJsonObject throws IllegalStateException for a primitive, array or JSON null, so
        // only objects reach the typeId lookup.
        JsonObject thisObj=element.getAsJsonObject();
        // Without a typeId field the object is not typed, and the method falls through to null at
        // the end.
        JsonElement canonicalTypeElement = thisObj.get("typeId"); 
        if (canonicalTypeElement != null) {
            String canonicalType = canonicalTypeElement.getAsString();
            // StringUtils.isEmpty catches only null and zero length; a name of spaces goes on and
            // fails in Class.forName below, where it is logged.
            if (StringUtils.isEmpty(canonicalType)) {
                return null;
            }
            
            try {
                // Loads the class only to prove it exists; a name that does not load jumps to the
                // catch below, which logs it and returns null.
                Class.forName(canonicalType);
                // The version is derived from the class name; null means it maps to no known
                // version.
                RestApi.Version typeVersion = RestApi.Version.identifyVersion(canonicalType);
                if(typeVersion == null || !supportedApiVersions.contains(typeVersion)){
                	return null;
                }
                // A ClassNotFoundException thrown inside a ladder, such as from the Stats branch
                // when the first entry names a class that does not load, is also caught below.
                switch(typeVersion){
				case IID110:
					return getType_v110(element, thisObj, canonicalType);
				case IID300:
					return getType_v300(element, thisObj, canonicalType);
				case IID310:
					return getType_v310(element, thisObj, canonicalType);
				// A version other than these three that was passed in the constructor's list still
				// gives null here.
				default:
					return null;
                }
            } catch (ClassNotFoundException e) {
            	// Only the exception text is logged, and the caller receives null instead of an
            	// exception.
            	restApiLogger.error(e.toString());
                return null;
            }
        }
        
		// Reached when the object has no typeId field.
		return null;
    }
	
	/**
	 * Matches the loaded class by its full name against the v110 beans and returns what Gson
	 * builds for the match, or null for any other class; the v300 ladder also ends here.
	 */
	private T getType_v110(final JsonElement element, final JsonObject jsonObj,final String canonicalType) throws ClassNotFoundException{
		T typedBean;
		Class<?> cls=Class.forName(canonicalType);
        // Names are compared as strings, so each branch matches exactly one class and a subclass
        // of these types does not match it.
        if (cls.getName().equals(VirtualMachineStat.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, VirtualMachineStat.class);
        }
        
        else
        if (cls.getName().equals(VirtualMachine.class.getName())) { 
        	typedBean=(T)gson.fromJson(element, VirtualMachine.class);
        }
        
        else
        if (cls.getName().equals(VirtualDisk.class.getName())) { 
        	typedBean=(T)gson.fromJson(element, VirtualDisk.class);
        }
        
        else
        if (cls.getName().equals(Snapshot.class.getName())) { 
        	typedBean=(T)gson.fromJson(element, Snapshot.class);
        }
        
        else if(cls.getName().equals(Stats.class.getName())){
            // The type parameter of Stats cannot be read from the class alone, so the first
            // entry's typeId in sortedStats decides which parameterized type Gson is given.
            JsonArray slices = jsonObj.getAsJsonArray("sortedStats");
            Type tokenType;
            // A missing or empty array leaves nothing to inspect, so Stats<BaseStat> is used.
            if(slices == null || slices.size() == 0){
            	tokenType = new TypeToken<Stats<BaseStat>>(){}.getType();
            }
            else{
            	// Only the first entry is examined; if it names DatastoreStat, the whole bean is
            	// read as Stats<DatastoreStat> whatever later entries say.
            	JsonObject slice = slices.get(0).getAsJsonObject();
                JsonElement sliceType = slice.get("typeId");
                String genericType = sliceType.getAsString();
                // Default kept when the first entry names a loadable class other than the three
                // checked below.
                tokenType = new TypeToken<Stats<VirtualMachineStat>>(){}.getType();
                // A name that does not load throws ClassNotFoundException out of this method, and
                // deserialize logs it and returns null.
                Class<? extends PelvemexObject> genericTypeClass = (Class<? extends PelvemexObject>) Class.forName(genericType);
                if(genericTypeClass.getName().equals(VirtualMachineStat.class.getName())){
                    tokenType = new TypeToken<Stats<VirtualMachineStat>>() {}.getType();
                }
                else if(genericTypeClass.getName().equals(com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat.class.getName())){
                    tokenType = new TypeToken<com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats<com.pelvemex.api.rest.v110.dto.domain.beans.perf.CommonStat>>() {}.getType();
                }
                else if(genericTypeClass.getName().equals(DatastoreStat.class.getName())){
                    tokenType = new TypeToken<com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats<DatastoreStat>>() {}.getType();
                }
            }
            typedBean=(T)gson.fromJson(element, tokenType);
        }
        
        else
        if (cls.getName().equals(CommonStat.class.getName())) { 
        	typedBean=(T)gson.fromJson(element, CommonStat.class);
        }
                
        else
        if (cls.getName().equals(Task.class.getName())) { 
        	typedBean=(T)gson.fromJson(element, Task.class);
        }
                
        else
        if (cls.getName().equals(ApplianceSnmp.class.getName())) { 
        	typedBean=(T)gson.fromJson(element, ApplianceSnmp.class);
        }
                
        else
        if (cls.getName().equals(ApplianceSnmpUser.class.getName())) { 
        	typedBean=(T)gson.fromJson(element, ApplianceSnmpUser.class);
        }
                
        else
        if (cls.getName().equals(ApplianceSnmpTarget.class.getName())) { 
        	typedBean=(T)gson.fromJson(element, ApplianceSnmpTarget.class);
        }
                
        else
        if (cls.getName().equals(ApplianceAlert.class.getName())) { 
        	typedBean=(T)gson.fromJson(element, ApplianceAlert.class);
        }
                
        else {
        	// Any v110 class not listed gives null, with nothing logged.
        	typedBean = null;
        }
		return typedBean;
	}
	
	
	/**
	 * Checks three v300 beans first and sends every other typeId to the v110 ladder, which
	 * compares against v110 class names only, so a v300 class absent from both lists gives null.
	 */
	private T getType_v300(final JsonElement element, final JsonObject jsonObj,final String canonicalType) throws ClassNotFoundException{
		T typedBean;
		Class<?> cls=Class.forName(canonicalType);
		if (cls.getName().equals(com.pelvemex.api.rest.v300.dto.domain.VirtualMachine.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v300.dto.domain.VirtualMachine.class);
		}
        
		else if (cls.getName().equals(com.pelvemex.api.rest.v300.dto.domain.Snapshot.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v300.dto.domain.Snapshot.class);
		}
        
		else if (cls.getName().equals(com.pelvemex.api.rest.v300.dto.domain.beans.alerts.ApplianceAlert.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v300.dto.domain.beans.alerts.ApplianceAlert.class);
		}
		
		else
			typedBean=getType_v110(element, jsonObj, canonicalType);

		return typedBean;
	}
	
	
	/**
	 * Unlike the v300 ladder, this one has no fallback to an older ladder, so every v310 type must
	 * be listed here to be built.
	 */
	private T getType_v310(final JsonElement element, final JsonObject jsonObj,final String canonicalType) throws ClassNotFoundException{
		T typedBean;
		Class<?> cls=Class.forName(canonicalType);
		if (cls.getName().equals(com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat.class);
		}
        
		else if (cls.getName().equals(com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v310.dto.domain.VirtualMachine.class);
		}
        
		else if (cls.getName().equals(com.pelvemex.api.rest.v310.dto.domain.VirtualDisk.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v310.dto.domain.VirtualDisk.class);
		}
        
		else if (cls.getName().equals(com.pelvemex.api.rest.v310.dto.domain.Snapshot.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v310.dto.domain.Snapshot.class);
		}
		
		else if (cls.getName().equals(VirtualMachineHistogram.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, VirtualMachineHistogram.class);
		}

		
		else if(cls.getName().equals(com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats.class.getName())){
            // Same choice as in the v110 Stats branch but with the v310 classes: a missing or
            // empty sortedStats gives Stats<BaseStat>. Otherwise the first entry's typeId picks
            // VirtualMachineStat, CommonStat or DatastoreStat, and any other loadable class gives
            // VirtualMachineStat.
            JsonArray slices = jsonObj.getAsJsonArray("sortedStats");
            Type tokenType;
            if(slices == null || slices.size() == 0){
            	tokenType = new TypeToken<com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats<com.pelvemex.api.rest.v310.dto.domain.beans.perf.BaseStat>>(){}.getType();
            }
            else{
            	JsonObject slice = slices.get(0).getAsJsonObject();
                JsonElement sliceType = slice.get("typeId");
                String genericType = sliceType.getAsString();
                tokenType = new TypeToken<com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats<com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat>>(){}.getType();
                // As in the v110 branch, a first-entry typeId that does not load ends as a logged
                // null in deserialize.
                Class<? extends PelvemexObject> genericTypeClass = (Class<? extends PelvemexObject>) Class.forName(genericType);
                if(genericTypeClass.getName().equals(com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat.class.getName())){
                    tokenType = new TypeToken<com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats<com.pelvemex.api.rest.v310.dto.domain.beans.perf.VirtualMachineStat>>() {}.getType();
                }
                else if(genericTypeClass.getName().equals(com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat.class.getName())){
                    tokenType = new TypeToken<com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats<com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat>>() {}.getType();
                }
                else if(genericTypeClass.getName().equals(com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat.class.getName())){
                    tokenType = new TypeToken<com.pelvemex.api.rest.v310.dto.domain.beans.perf.Stats<com.pelvemex.api.rest.v310.dto.domain.beans.perf.DatastoreStat>>() {}.getType();
                }
            }
            typedBean=(T)gson.fromJson(element, tokenType);
        }
        
		else if (cls.getName().equals(com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v310.dto.domain.beans.perf.CommonStat.class);
		}
        
		else if (cls.getName().equals(com.pelvemex.api.rest.v310.dto.Task.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v310.dto.Task.class);
		}
        
		else if (cls.getName().equals(com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmp.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmp.class);
		}
        
		else if (cls.getName().equals(com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpUser.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpUser.class);
		}
        
		else if (cls.getName().equals(com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpTarget.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, com.pelvemex.api.rest.v310.dto.domain.beans.snmp.ApplianceSnmpTarget.class);
		}
        
		else if (cls.getName().equals(Alert.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, Alert.class);
		}
        
		else if (cls.getName().equals(ServiceGroup.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, ServiceGroup.class);
		}
        
		else if (cls.getName().equals(PolicyErrorStat.class.getName())) { 
	        typedBean=(T)gson.fromJson(element, PolicyErrorStat.class);
		}
        
		// Add additional entries for new types converted to Json as needed
		else if(isAssertUnhandledClassInTest)
		{
			// This exception is unchecked and not caught by the deserialize method, so with the
			// flag set it reaches the caller instead of giving null.
			throw new JsonParseException(new ClassNotFoundException("Un-handled class in json deserializer: " + cls.getName()));
		}
		else {
        	// Reached only when isAssertUnhandledClassInTest is false, so an unlisted v310 type
        	// becomes null with nothing logged.
        	typedBean = null;
        }
		return typedBean;
	}
}
