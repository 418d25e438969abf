/*
 * Validates generic hypervisor manager configs and stores, lists, updates or deletes them through
 * PelvemexSystem, reading stored configs with GetVcenterConfig. It also pushes instance objects
 * (VMs with their volumes and files) to one generic manager that HypervisorMultiplexor finds by
 * id. An object request logs its input, checks the VM count limit, and resolves the endpoint to a
 * GenericVirtualMachineManager. It then turns each InstanceObject into a VmInfo with DiskInfo and
 * FileInfo children, calls updateVms or replaceVms, and logs any ids the manager skipped.
 * Validation errors from the common API layer are mapped to v310 PelvemexError codes, and the only
 * shared state is the static logger.
 */
package com.pelvemex.broker.impl.v310;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvemex.api.rest.util.validation.ValidationUtil;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.broker.GenericInterfaceBroker;
import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.GenericManagerConfig;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.DataProtocol;
import com.pelvemex.api.rest.v310.dto.domain.beans.generic.FileObject;
import com.pelvemex.api.rest.v310.dto.domain.beans.generic.GenericEndpointConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.generic.InstanceDisplayAttributes;
import com.pelvemex.api.rest.v310.dto.domain.beans.generic.InstanceObject;
import com.pelvemex.api.rest.v310.dto.domain.beans.generic.VolumeObject;
import com.pelvemex.broker.impl.v310.adapter.GenericInterfaceAdapter;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemCredentialsProvider;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.generic.info.DiskInfo;
import com.pelvemex.vm.generic.info.FileInfo;
import com.pelvemex.vm.generic.info.Utils;
import com.pelvemex.vm.generic.info.VmInfo;
import com.pelvemex.vm.generic.model.GenericVirtualMachineManager;
import com.pelvemex.vm.shim.ShimVirtualMachineManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds no per-instance state: each config operation builds its own PelvemexSystem with system
 * credentials, and each object operation looks up its manager again through the
 * HypervisorMultiplexor singleton.
 */
public class GenericInterfaceBrokerImpl implements GenericInterfaceBroker
{
    /**
     * One "api" logger is shared by all instances and by the static helpers; getLogger returns
     * this same object.
     */
    protected static PelvemexDebugLogger logger = com.pelvemex.util.PelvemexDebugLogger.getLogger("api");

    /**
     * Always logs the full backtrace; getEndpoint and the per-object adaptation failures use this
     * form.
     */
    public static void logException(Throwable e)
    {
        logExceptionVerbose(e, true);
    }

    /**
     * With verbose false only e.toString() is logged, with no stack; every validation failure in
     * this class uses that short form.
     */
    public static void logExceptionVerbose(Throwable e, boolean verbose)
    {
        if (verbose)
        {
            logger.warn(String.format("GenericInterfaceBrokerImpl exception: %s %s", e.toString(),
                    com.pelvemex.util.Log.backtrace(e)));
        }
        else
        {
            logger.warn(String.format("GenericInterfaceBrokerImpl exception: %s", e.toString()));
        }
    }

// Prechecks

    protected void validateGenericIdAndConfig(String managerConfigId, GenericManagerConfig config)
            throws ValidationException
    {
        // Checks run in this order: null config, null URL id, then equality of the URL id with the
        // DTO id. updateGenericManagerConfig calls this after validateGenericManagerConfig, so
        // config.getId() has already passed the format rules here. For example, URL id "NAS01-a"
        // with DTO id "NAS01-b" fails only at the equals test.
        if (config == null)
        {
            ValidationException ex = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig null configs specified");
            logException(ex);
            throw ex;
        }
        if (managerConfigId == null)
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "Id cannot be NULL");
            logExceptionVerbose(e, false);
            throw e;
        }

        if (!managerConfigId.equals(config.getId()))
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "Id specified in the URL must match the ID specified in the DTO");
            logExceptionVerbose(e, false);
            throw e;
        }
    }

    /**
     * Checks are null, then length over 50, then the character set. "NAS01-east" passes,
     * "NAS01_east" fails on the underscore, and a 51-character id fails on length before the regex
     * runs.
     */
    protected void validateGenericManagerId(String Id) throws ValidationException
    {
        if (Id == null)
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig id cannot be NULL");
            logExceptionVerbose(e, false);
            throw e;
        }

        if (Id.length() > 50)
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig id cannot be longer than 50");
            logExceptionVerbose(e, false);
            throw e;
        }


        // String.matches must cover the whole string, and "+" needs at least one character, so an
        // empty id, which passes the length check, is rejected here.
        if (!Id.matches("[-a-zA-Z0-9]+"))
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig id can only contain letters, numbers and hyphens(-)");
            logExceptionVerbose(e, false);
            throw e;
        }
    }

    /**
     * Precondition: config is non-null, because it is dereferenced at once;
     * validateGenericManagerConfig calls this last, after its own null check. configInfo is
     * required and size-limited, while sensitiveConfigInfo may be null and is checked only for
     * length.
     */
    public void checkGenericEndpointConfig(GenericManagerConfig config) throws ValidationException
    {
        GenericEndpointConfig genericEndpointConfig = config.getGenericEndpointConfig();

        if (genericEndpointConfig == null)
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig GenericEndpointConfig cannot be NULL ");
            logExceptionVerbose(e, false);
            throw e;
        }
        if (genericEndpointConfig.getConfigInfo() == null)
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig configuration information cannot be null");
            logExceptionVerbose(e, false);
            throw e;
        }

        // Both size limits come from Constants; the error texts carry their own fixed numbers.
        if (genericEndpointConfig.getConfigInfo().length() > Constants.GENERIC_CONFIGINFO_SIZE_MAX)
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig configuration information cannot be longer than 4096");
            logExceptionVerbose(e, false);
            throw e;
        }

        if (genericEndpointConfig.getSensitiveConfigInfo() != null &&
                genericEndpointConfig.getSensitiveConfigInfo().length() > Constants.GENERIC_SENSITIVE_CONFIGINFO_SIZE_MAX)
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig sensitive configuration information cannot be longer than 1024");
            logExceptionVerbose(e, false);
            throw e;
        }
    }

    /**
     * Rules are applied in a fixed order and the first failure throws: non-null config,
     * managerType present, exactly 5 characters, uppercase letters and digits only, id format, id
     * prefixed by the type, JSR-303 annotations, then endpoint config. For example, type "NAS01"
     * with id "NAS01-east" passes, type "nas01" fails the uppercase check, and id "NAS01east"
     * fails the prefix check.
     */
    protected void validateGenericManagerConfig(GenericManagerConfig config) throws ValidationException
    {
        if (config == null)
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig null configs specified");
            logExceptionVerbose(e, false);
            throw e;
        }
        if (config.getManagerType() == null)
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig managerType cannot be NULL ");
            logExceptionVerbose(e, false);
            throw e;
        }
        if (config.getManagerType().length() != 5)
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig managerType must be exactly 5 characters long");
            logExceptionVerbose(e, false);
            throw e;
        }
        if (!config.getManagerType().matches("[A-Z0-9]+"))
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig managerType can only contain uppercase characters and numbers");
            logExceptionVerbose(e, false);
            throw e;
        }
        // Running the id checks first guarantees config.getId() is non-null for the startsWith
        // call below.
        validateGenericManagerId(config.getId());

        // Validate id should start with type
        if (!config.getId().startsWith(config.getManagerType() + "-"))
        {
            ValidationException e = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig Id should be of the format ManagerType-Id");
            logExceptionVerbose(e, false);
            throw e;
        }

        // Annotation-based bean checks run only after the hand-written rules, so those rules'
        // messages win when both would fail. The javax exception is turned into the v310
        // ValidationException, keeping only its message.
        try
        {
            ValidationUtil.ensureJsr303Valid(config);
        }
        catch (javax.validation.ValidationException e)
        {
            ValidationException ex = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    e.getMessage());
            logExceptionVerbose(ex, false);
            throw ex;
        }

        checkGenericEndpointConfig(config);
    }

    protected void validateGenericManagerConfigList(List<GenericManagerConfig> configList) throws ValidationException
    {
        // A null or empty list is rejected outright. Configs are then checked in list order, and
        // the first invalid one throws, so later entries are not examined and nothing is stored.
        if (configList == null || configList.isEmpty())
        {
            ValidationException ex = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                    "GenericManagerConfig no configs specified");
            logExceptionVerbose(ex, false);
            throw ex;
        }
        for (GenericManagerConfig config : configList)
        {
            validateGenericManagerConfig(config);
        }
    }

    //=========================================================================
    // Helpers
    //=========================================================================
    private GenericVirtualMachineManager getEndpoint(String endpointId)
            throws ResourceNotFoundException, PelvemexException
    {
        // Endpoint ids are turned into manager names with the same Utils conversion that the
        // config update and delete calls use, so lookups and stored configs agree.
        String modifiedEndpointId = Utils.adaptGenericManagerIdToName(endpointId);
        HypervisorMultiplexor multiplexor = HypervisorMultiplexor.getInstance();
        VirtualMachineManager vmm = multiplexor.getMangerByName(modifiedEndpointId);
        // A missing manager gives ResourceNotFoundException, a separate type that callers rethrow
        // unchanged, unlike the other failures below.
        if (vmm == null)
        {
            ResourceNotFoundException e =
                    new ResourceNotFoundException("getEndpoint: No VirtualMachineManager found for id:", endpointId);
            logException(e);
            throw e;
        }
        // The type is checked before the casts below. Any cast failure is still caught and
        // rethrown as a PelvemexException that keeps only the message.
        if (vmm.getType() != VirtualMachineManager.Type.GENERIC)
        {
            PelvemexException e = new PelvemexException("getEndpoint: VirtualMachineManager found for id " +
                    endpointId + " is not of generic type");
            logException(e);
            throw e;
        }

        try
        {
            ShimVirtualMachineManager shvmm = (ShimVirtualMachineManager)vmm;
            // The multiplexor holds a shim; getRealManager unwraps it to reach the
            // GenericVirtualMachineManager that exposes updateVms, replaceVms and removeVms.
            GenericVirtualMachineManager gvmm = (GenericVirtualMachineManager)shvmm.getRealManager();
            return gvmm;
        }
        catch (Exception ex)
        {
            PelvemexException e = new PelvemexException("getEndpoint: " + ex.getMessage());
            logException(e);
            throw e;
        }
    }

    //============================================================================
    public static HashMap<String, List<String>> getHashMapFromJsonString(String s) throws Exception
    {
        // The anonymous TypeToken subclass keeps the full generic type HashMap<String,
        // List<String>>, which Gson needs to build typed lists. For example, {"a":["x","y"]}
        // becomes a map from "a" to [x, y]. A parse failure is logged at debug level with the
        // input string and then rethrown unchanged.
        try
        {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, List<String>>>()
            {
            }.getType();
            return gson.fromJson(s, type);
        }
        catch (Exception e)
        {
            logger.debug("getHashMapFromJsonString: Unable to generate hashmap from string " + s + ". " +
                    "Message is " + e.getMessage() + ". Cause is " + String.valueOf(e.getCause()));
            throw e;
        }
    }


    /**
     * @see GenericInterfaceBroker#addGenericManagerConfig(List)
     */
    @Override
    public void addGenericManagerConfig(List<GenericManagerConfig> configList) throws PelvemexException
    {
        // The whole list is validated before any system call, so one bad config stops the request
        // before anything is stored.
        validateGenericManagerConfigList(configList);

        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        try
        {
            // The adapter turns the DTO list into the stored config form;
            // PelvemexSystem.ConfigurationException is wrapped in the v310 PelvemexException.
            pelvemexSystem.addHypervisorManagerConfigList(GenericInterfaceAdapter.adaptFromGenericDTOListToVcenter(configList));
        }
        catch (PelvemexSystem.ConfigurationException e)
        {
            PelvemexException ex = new com.pelvemex.api.rest.v310.dto.PelvemexException(e);
            logExceptionVerbose(ex, false);
            throw ex;
        }
    }

    /**
     * @see GenericInterfaceBroker#getGenericManagerConfig()
     */
    @Override
    public List<GenericManagerConfig> getGenericManagerConfig() throws PelvemexException
    {
        try
        {
            // Stored configs are read and adapted back to DTOs. A null adapter result is treated
            // as an error, while an empty list is returned as is.
            List<GenericManagerConfig> list = GenericInterfaceAdapter.adaptToGenericDtoList(new GetVcenterConfig().execute());
            if (list == null)
            {
                PelvemexException e = new PelvemexException("Generic manager list is null");
                logExceptionVerbose(e, false);
                throw e;
            }
            return list;
        }
        catch (PersistenceException e)
        {
            PelvemexException ex = new com.pelvemex.api.rest.v310.dto.PelvemexException(e);
            logExceptionVerbose(ex, false);
            throw ex;
        }
    }

    /**
     * @see GenericInterfaceBroker#updateGenericManagerConfig(String, GenericManagerConfig)
     */
    @Override
    public void updateGenericManagerConfig(String managerConfigId, GenericManagerConfig config) throws PelvemexException
    {
        logger.debug("CONFIGURATION updateGenericManagerConfig: managerConfigId:" + managerConfigId);

        // Format rules come first, then the check that the URL id matches the DTO id; the URL id,
        // converted to a manager name, selects the stored config to replace.
        validateGenericManagerConfig(config);
        validateGenericIdAndConfig(managerConfigId, config);

        Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        try
        {
            pelvemexSystem.updateGenericManagerConfig(
                    GenericInterfaceAdapter.adaptFromGenericManagerConfigDTOToVcenter(config),
                    Utils.adaptGenericManagerIdToName(managerConfigId));
        }
        catch (PelvemexSystem.ConfigurationException e)
        {
            PelvemexException ex = new com.pelvemex.api.rest.v310.dto.PelvemexException(e);
            logExceptionVerbose(ex, false);
            throw ex;
        }
        logger.debug("CONFIGURATION updateGenericManagerConfig: END");
    }

    /**
     * @see GenericInterfaceBroker#deleteGenericManagerConfig(String)
     */
    @Override
    public void deleteGenericManagerConfig(String managerConfigId) throws PelvemexException
    {
        logger.debug("CONFIGURATION deleteGenericManagerConfig: managerConfigId:" + managerConfigId);

        // Only the id format is checked here; whether the config exists is left to PelvemexSystem,
        // whose ConfigurationException is wrapped like the other config calls.
        validateGenericManagerId(managerConfigId);

        Credentials credentialsProvider = new com.pelvemex.management.PelvemexSystemCredentialsProvider();
        PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

        try
        {
            pelvemexSystem.deleteHypervisorManagerConfigList(Utils.adaptGenericManagerIdToName(managerConfigId));
        }
        catch (PelvemexSystem.ConfigurationException e)
        {
            PelvemexException ex = new com.pelvemex.api.rest.v310.dto.PelvemexException(e);
            logExceptionVerbose(ex, false);
            throw ex;
        }
        logger.debug("CONFIGURATION deleteGenericManagerConfig: END");
    }

    /**
     * @see GenericInterfaceBroker#updateGenericObjects(String endpointId, List<InstanceObject> objsList)
     */
    @Override
    public void updateGenericObjects(String endpointId, List<InstanceObject> objsList)
            throws ResourceNotFoundException, MultiErrorPelvemexException, PelvemexException
    {
        // The count is logged as "null" when no list is sent; at debug level 4 every object is
        // also logged in full.
        getLogger().debug(String.format("Received updateGenericObjects request with endpoint id: %s, VM Count: %s",
                endpointId, objsList != null ? objsList.size() : "null"));
        if (PelvemexDebugLogger.isDebugLevelEnabled(4) && CollectionUtils.isNotEmpty(objsList))
        {
            for (InstanceObject vm : objsList)
            {
                getLogger().debug4(vm.toString());
            }
        }

        // Known exception types are rethrown unchanged. ObjValidationExceptionList, which can come
        // from updateVms, is rebuilt as a MultiErrorPelvemexException with v310 codes, and any
        // other exception is wrapped in PelvemexException.
        try
        {
            // The limit check runs before the endpoint lookup, so an over-limit request is
            // rejected even when the endpoint id is unknown.
            validateUpdateObjectsCountWithinLimit(objsList);

            GenericVirtualMachineManager vmm = getEndpoint(endpointId);
            // A null list is replaced by an empty one, so the adapter and updateVms never receive
            // null. Adaptation throws one MultiErrorPelvemexException holding every object's
            // errors, and updateVms is not called.
            List<VmInfo> vmInfos = adaptInstanceObjListToVmInfoList(vmm,
                    objsList != null ? objsList : new ArrayList<InstanceObject>());
            // updateVms returns the ids it handled; any input id missing from that set is logged
            // as skipped.
            Set<String> processedVMIds = vmm.updateVms(vmInfos);
            //Log VMs which would be skipped during processing (if required)
            logUnprocessedVMs(processedVMIds, objsList, "update");
        }
        catch (ResourceNotFoundException ex)
        {
            throw ex;
        }
        catch (MultiErrorPelvemexException ex)
        {
            throw ex;
        }
        catch (Utils.ObjValidationExceptionList ex)
        {
            MultiErrorPelvemexException e = new MultiErrorPelvemexException("UpdateGenericObjects failed.");
            e.setErrors(adaptPelvemexErrorCommonToPelvemexErrorV310(ex.getErrors()));
            throw e;
        }
        catch (PelvemexException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new PelvemexException(ex);
        }

    }

    /**
     * @see GenericInterfaceBroker#replaceGenericObjects(String endpointId, List<InstanceObject> objsList)
     */
    @Override
    public void replaceGenericObjects(String endpointId, List<InstanceObject> objsList)
            throws ResourceNotFoundException, MultiErrorPelvemexException, PelvemexException
    {
        getLogger().debug(String.format("Received updateGenericObjects request with endpoint id: %s, VM Count: %s",
                endpointId, objsList != null ? objsList.size() : "null"));
        if (PelvemexDebugLogger.isDebugLevelEnabled(4) && !CollectionUtils.isEmpty(objsList))
        {
            for (InstanceObject vm : objsList)
            {
                getLogger().debug4(vm.toString());
            }
        }

        try
        {
            GenericVirtualMachineManager vmm = getEndpoint(endpointId);

            // A null or empty list clears every VM of this endpoint instead of replacing them, and
            // the count check is skipped because nothing is added.
            if (CollectionUtils.isEmpty(objsList))
            {
                vmm.clearAllVms();
            }
            else
            {
                // The endpoint's current VM count is passed so that its VMs, which the replace
                // removes, are subtracted from the global total.
                validateReplaceObjectsCountWithinLimit(objsList, vmm.allVirtualMachines().size());
                List<VmInfo> vmInfos = adaptInstanceObjListToVmInfoList(vmm, objsList);
                Set<String> processedVMIds = vmm.replaceVms(vmInfos);
                //Log VMs which would be skipped during processing (if required)
                logUnprocessedVMs(processedVMIds, objsList, "replace");
            }
        }
        catch (ResourceNotFoundException ex)
        {
            throw ex;
        }
        catch (MultiErrorPelvemexException ex)
        {
            throw ex;
        }
        catch (Utils.ObjValidationExceptionList ex)
        {
            MultiErrorPelvemexException e = new MultiErrorPelvemexException("ReplaceGenericObjects failed.");
            e.setErrors(adaptPelvemexErrorCommonToPelvemexErrorV310(ex.getErrors()));
            throw e;
        }
        catch (PelvemexException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new PelvemexException(ex);
        }
    }

    /**
     * @see GenericInterfaceBroker#deleteGenericObjects(String endpointId, Set<String> objIds)
     */
    @Override
    public void deleteGenericObjects(String endpointId, Set<String> objIds)
            throws ResourceNotFoundException, PelvemexException
    {
        logger.debug(String.format("Received deleteGenericObjects request with endpoint id: %s, VM Count: %s",
                endpointId, objIds != null ? objIds.size() : "null"));
        if (PelvemexDebugLogger.isDebugLevelEnabled(4) && CollectionUtils.isNotEmpty(objIds))
        {
            for (String uuid : objIds)
            {
                getLogger().debug4(uuid);
            }
        }

        // objIds is passed to removeVms as given; null or empty sets are not checked here.
        try
        {
            GenericVirtualMachineManager vmm = getEndpoint(endpointId);
            // Here any error other than ResourceNotFoundException is wrapped in a new
            // PelvemexException, including the non-generic-type PelvemexException from getEndpoint.
            vmm.removeVms(objIds);
        }
        catch (ResourceNotFoundException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new PelvemexException(ex);
        }
    }

//=========================================================================
// Adaptation helpers
//=========================================================================

    public static List<VmInfo> adaptInstanceObjListToVmInfoList(GenericVirtualMachineManager manager,
                                                                List<InstanceObject> src)
            throws MultiErrorPelvemexException
    {
        // Errors are collected across all objects instead of stopping at the first, and the index
        // loop lets each error be tagged with src.get(i).getId(). Precondition: src is non-null.
        // For example, with three objects where the second has two field errors and the third
        // throws a plain Exception, three errors are thrown and no list is returned.
        List<PelvemexError> errors = new ArrayList<PelvemexError>();
        List<VmInfo> ret = new ArrayList<VmInfo>();

        MultiErrorPelvemexException e = new MultiErrorPelvemexException("Unable to adapt Instance Objects");

        for (int i = 0; i < src.size(); i++)
        {
            try
            {
                ret.add(adaptInstanceObjToVmInfo(manager, src.get(i)));
            }
            catch (Utils.ObjValidationExceptionList ex)
            {
                // A validation exception without detailed errors becomes a single INVALID_DATA
                // error carrying its message and the object's id; otherwise each detailed error is
                // converted, keeping the target id that was already set.
                if (ex.getErrors().size() == 0)
                {
                    PelvemexError err = PelvemexError.getError(ErrorCodes.INVALID_DATA, ex.getMessage());
                    err.setTargetId(src.get(i).getId());
                    errors.add(err);
                }
                else
                {
                    errors.addAll(adaptPelvemexErrorCommonToPelvemexErrorV310(ex.getErrors()));
                }
            }
            catch (Exception ex)
            {
                // Any other failure, such as the null DataProtocol Exception from
                // adaptFileObjToFileInfo, is logged with its backtrace and recorded as
                // INVALID_DATA against this object's id.
                logException(ex);
                PelvemexError err = PelvemexError.getError(ErrorCodes.INVALID_DATA, ex.getMessage());
                err.setTargetId(src.get(i).getId());
                errors.add(err);
            }
        }

        // All or nothing: if any object failed, the exception carries every error and no VmInfo is
        // returned.
        if (errors.size() != 0)
        {
            e.setErrors(errors);
            throw e;
        }

        return ret;
    }

    public static VmInfo adaptInstanceObjToVmInfo(GenericVirtualMachineManager manager, InstanceObject src)
            throws Utils.ObjValidationExceptionList, Exception
    {
        try
        {
            // Java asserts run only with -ea, so without it a null manager is passed on to the
            // VmInfo constructor.
            assert (manager != null);

            VmInfo ret = new VmInfo(manager);
            ret.setId(src.getId());
            ret.setName(src.getName());

            // Display attributes are copied first, then volumes become disks and files become
            // FileInfo. A child failure stops this object at that child.
            adaptDisplayAttributesToVmInfo(src.getDisplayAttributes(), ret.getDisplay());

            List<VolumeObject> volObjs = src.getVolumes();
            if (volObjs != null)
            {
                for (VolumeObject volObj : volObjs)
                {
                    ret.addDisk(adaptVolObjToDiskInfo(manager, volObj));
                }
            }

            List<FileObject> fileObjs = src.getFiles();
            if (fileObjs != null)
            {
                for (FileObject fileObj : fileObjs)
                {
                    ret.addFile(adaptFileObjToFileInfo(manager, fileObj));
                }
            }

            // Validation runs last, so it sees the object with all disks and files attached.
            ret.validate();

            return ret;
        }
        catch (Utils.ObjValidationExceptionList ex)
        {
            // Only errors with no target id get this instance's id. Errors already tagged by a
            // disk (volume id) or a file (path) keep their own target as they pass through here.
            for (com.pelvemex.api.rest.vcommon.dto.PelvemexError err : ex.getErrors())
            {
                String targetId = err.getTargetId();
                if (targetId == null || targetId.isEmpty())
                {
                    err.setTargetId(src.getId());
                }
            }
            throw ex;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * A null src leaves the display unchanged. Storage containers are copied only when the source
     * list is non-null, so a null list keeps whatever list the display already had.
     */
    public static void adaptDisplayAttributesToVmInfo(InstanceDisplayAttributes src, VmInfo.Display ret)
    {
        if (src != null)
        {
            ret.setPath(src.getPath());
            ret.setTemplate(src.getTemplate());
            ret.setPoweredOn(src.getPoweredOn());
            ret.setNumCpu(src.getNumCpu());
            ret.setMemoryProvisionedMB(src.getMemoryProvisionedMB());
            ret.setHasExternalSnapshots(src.getHasExternalSnapshots());
            ret.setManagerDisplayName(src.getManagerDisplayName());
            ret.setHostname(src.getHostname());
            ret.setIsOwnerOfBaseExtents(src.getIsOwnerOfBaseExtents());

            if (src.getStorageContainers() != null)
            {
                List<VmInfo.Display.StorageContainer> l = new ArrayList<VmInfo.Display.StorageContainer>();
                for (InstanceDisplayAttributes.StorageContainer isc : src.getStorageContainers())
                {
                    VmInfo.Display.StorageContainer osc = new VmInfo.Display.StorageContainer();
                    osc.id = isc.getId();
                    osc.name = isc.getName();
                    l.add(osc);
                }
                ret.setStorageContainers(l);
            }
        }
    }


    /**
     * Builds a DiskInfo bound to the manager the same way as for instances, but takes only the
     * path from the display attributes; its files are adapted and attached before validate.
     */
    public static DiskInfo adaptVolObjToDiskInfo(GenericVirtualMachineManager manager, VolumeObject src)
            throws Utils.ObjValidationExceptionList, Exception
    {
        try
        {
            assert (manager != null);

            DiskInfo ret = new DiskInfo(manager);
            ret.setId(src.getId());
            ret.setName(src.getName());

            if (src.getDisplayAttributes() != null)
            {
                ret.getDisplay().setPath(src.getDisplayAttributes().getPath());
            }

            List<FileObject> fileObjs = src.getFiles();
            if (fileObjs != null)
            {
                for (FileObject fileObj : fileObjs)
                {
                    ret.addFile(adaptFileObjToFileInfo(manager, fileObj));
                }
            }

            ret.validate();

            return ret;
        }
        catch (Utils.ObjValidationExceptionList ex)
        {
            for (com.pelvemex.api.rest.vcommon.dto.PelvemexError err : ex.getErrors())
            {
                String targetId = err.getTargetId();
                if (targetId == null || targetId.isEmpty())
                {
                    err.setTargetId(src.getId());
                }
            }
            throw ex;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * A protocol is required. A null one throws a plain Exception rather than a validation error,
     * so it skips the target-id tagging below. It reaches adaptInstanceObjListToVmInfoList as
     * INVALID_DATA tagged with the instance id.
     */
    public static FileInfo adaptFileObjToFileInfo(GenericVirtualMachineManager manager, FileObject src)
            throws Utils.ObjValidationExceptionList, Exception
    {
        try
        {
            assert (manager != null);

            FileInfo ret = new FileInfo();

            DataProtocol proto = src.getProtocol();
            if (proto == null)
            {
                Exception e = new Exception("DataProtocol cannot be null");
                throw e;
            }
            // The API DataProtocol is turned into the file-system DataProtocol by enum name, so
            // the two enums must share constant names for the conversion to match.
            ret.setPath(src.getPath(), com.pelvemex.fs.file.DataProtocol.fromString(proto.name()));
            ret.setSnapshotPath(src.getSnapshotPath());

            ret.validate();

            return ret;
        }
        catch (Utils.ObjValidationExceptionList ex)
        {
            // File-level errors are tagged with the file path, since a file object carries no id.
            for (com.pelvemex.api.rest.vcommon.dto.PelvemexError err : ex.getErrors())
            {
                String targetId = err.getTargetId();
                if (targetId == null || targetId.isEmpty())
                {
                    err.setTargetId(src.getPath());
                }
            }
            throw ex;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    /**
     * Each common error's code, message and target id are carried into a v310 error with an empty
     * third argument, and then the codes are remapped in place. Precondition: vcErrs is non-null.
     */
    public static List<PelvemexError> adaptPelvemexErrorCommonToPelvemexErrorV310(List<com.pelvemex.api.rest.vcommon.dto.PelvemexError> vcErrs)
    {
        List<PelvemexError> errs = new ArrayList<PelvemexError>();

        for (com.pelvemex.api.rest.vcommon.dto.PelvemexError vcErr : vcErrs)
        {
            PelvemexError err = PelvemexError.createError(vcErr.getCode(), vcErr.getMessage(), "");
            err.setTargetId(vcErr.getTargetId());
            errs.add(err);
        }

        convertPelvemexErrorV310CodeFromObjValidationToAPIErrorCode(errs);

        return errs;
    }

    /**
     * Mutates the given errors in place: each code string is parsed as an object validation code
     * and replaced by the matching API error code.
     */
    public static void convertPelvemexErrorV310CodeFromObjValidationToAPIErrorCode(Collection<PelvemexError> errs)
    {
        for (PelvemexError err : errs)
        {
            String objValCode = err.getCode();
            ErrorCodes errCode = getAPIErrorCodeFromObjValidationErrorCode(objValCode);
            err.setCode(errCode.getCode());
        }
    }

    /**
     * Maps each object validation code to its client-error API code one to one. Codes not listed
     * reach the default, where an enabled assert fails; with asserts off, INVALID_DATA is
     * returned.
     */
    public static ErrorCodes getAPIErrorCodeFromObjValidationErrorCode(String sErrCode)
    {
        Utils.ObjValidationErrorCode errCode = Utils.ObjValidationErrorCode.fromString(sErrCode);

        switch (errCode)
        {
            case OBJ_ID_ALREADY_FOUND:
                return ErrorCodes.GENERIC_INT_OBJ_ID_ALREADY_FOUND_CLIENT_ERR;

            case OBJ_NAMESPACE_NOT_VALID:
                return ErrorCodes.GENERIC_INT_OBJ_NAMESPACE_NOT_VALID_CLIENT_ERR;

            case OBJ_PROPERTY_NULL_OR_EMPTY:
                return ErrorCodes.GENERIC_INT_OBJ_PROPERTY_NULL_OR_EMPTY_CLIENT_ERR;

            case OBJ_ADAPTATION_FAILED:
                return ErrorCodes.GENERIC_INT_OBJ_ADAPTATION_FAILED_CLIENT_ERR;

            case OBJ_PATH_VALIDATION_FAILED:
                return ErrorCodes.GENERIC_INT_OBJ_PATH_VALIDATION_FAILED_CLIENT_ERR;

            case OBJ_PROPERTY_EXCEEDS_MAX_LEN:
                return ErrorCodes.GENERIC_INT_OBJ_PROPERTY_EXCEEDS_MAX_LEN_CLIENT_ERR;

            case OBJ_DATAPROTOCOL_INVALID:
                return ErrorCodes.GENERIC_INT_OBJ_DATAPROTOCOL_INVALID_CLIENT_ERR;

            case OBJ_DATAPROTOCOL_NOT_SAME:
                return ErrorCodes.GENERIC_INT_OBJ_DATAPROTOCOL_NOT_SAME_CLIENT_ERR;

            default:
                assert (false);
                return ErrorCodes.INVALID_DATA;
        }
    }

    /** Validates number of instance objects in the request. So that Pelvemex Server can add those VMs
     * @param src List<InstanceObject> List of InstanceObject
     * @throws MultiErrorPelvemexException if the number of objects<b/> is more than max objects supported, a
     * <b>MultiErrorPelvemexException</b> is thrown<br/>
     * otherwise normal flow</b>
     */
    protected void validateUpdateObjectsCountWithinLimit(List<InstanceObject> src) throws MultiErrorPelvemexException
    {
        // The limit is read per model each call. Only incoming ids not already known to any
        // manager count as new, and they are added to the total across all managers. For example,
        // with a max of 100, 98 existing VMs and 5 incoming objects of which 2 are known, 98 + 3 =
        // 101 exceeds the limit and the request is rejected.
        int maxVMsSupported = com.pelvemex.util.Constants.getPerModelAsInt("pelvemex.max.vms.supported");
        // Fetch instance UUIDs of all known VMs
        List<String> allVMInstanceUUIDs =
                HypervisorMultiplexor.getInstance().getAllVirtualMachineInstanceUuids();
        int existingObjCount = allVMInstanceUUIDs.size();

        // A null or empty request skips the check, although the limit and the id list have already
        // been fetched.
        if (CollectionUtils.isNotEmpty(src))
        {
            // Get new VM count i.e. (Total incoming instance objects excluding previously pushed objects)
            int newVMCount = 0;
            for (InstanceObject incomingVM : src)
            {
                // Membership is tested against a List, so the cost grows with existing times
                // incoming counts. A new id that appears twice in the request is counted twice.
                if (!allVMInstanceUUIDs.contains(incomingVM.getId()))
                {
                    ++newVMCount;
                }
            }

            if ((existingObjCount + newVMCount) > maxVMsSupported)
            {
                MultiErrorPelvemexException exception =
                        new MultiErrorPelvemexException("Failed to update. Cannot add more than maximum supported objects.");
                PelvemexError err =
                        PelvemexError.getError(ErrorCodes.GENERIC_INT_OBJ_COUNT_EXCEEDS_MAX_SUPPORTED,
                                existingObjCount, newVMCount, maxVMsSupported);
                List<PelvemexError> errors = new ArrayList<PelvemexError>();
                errors.add(err);
                exception.setErrors(errors);
                logExceptionVerbose(exception, false);
                throw exception;
            }
        }
    }

    /**
     * The projected total is the global count minus this endpoint's current VMs plus every
     * incoming object, counted without removing duplicates. For example, with 90 VMs in total, 10
     * on this endpoint and 15 incoming, the result is 95, which passes a limit of 100.
     */
    protected void validateReplaceObjectsCountWithinLimit(List<InstanceObject> src, int currentEndpointVMCount)
            throws MultiErrorPelvemexException
    {
        if (CollectionUtils.isNotEmpty(src))
        {
            int maxVMsSupported = com.pelvemex.util.Constants.getPerModelAsInt("pelvemex.max.vms.supported");
            int currentTotalVMCount = HypervisorMultiplexor.getInstance().allVirtualMachines().size();
            int countAfterReplaceOperation = currentTotalVMCount - currentEndpointVMCount + src.size();

            if (countAfterReplaceOperation > maxVMsSupported)
            {
                MultiErrorPelvemexException exception =
                        new MultiErrorPelvemexException("Failed to replace. Cannot add more than maximum supported objects.");
                PelvemexError err =
                        PelvemexError.getError(ErrorCodes.GENERIC_INT_OBJ_COUNT_REPLACE_EXCEEDS_MAX_SUPPORTED,
                                currentTotalVMCount, countAfterReplaceOperation, maxVMsSupported);
                List<PelvemexError> errors = new ArrayList<PelvemexError>();
                errors.add(err);
                exception.setErrors(errors);
                logExceptionVerbose(exception, false);
                throw exception;
            }
        }
    }


    /**
     * An input id is reported when the processed set is null or lacks it. LogThrottler.canLog,
     * keyed on action and id, gates each report, and logDaily uses a separate
     * "generic-vm-skipped-" key, so repeated pushes of the same skipped VM do not flood the log.
     */
    private void logUnprocessedVMs(Set<String> processedVMIds, List<InstanceObject> inputVMs, String action)
    {
        if (CollectionUtils.isNotEmpty(inputVMs))
        {
            for (InstanceObject vm : inputVMs)
            {
                if ((processedVMIds == null || !processedVMIds.contains(vm.getId())) &&
                        LogThrottler.canLog(action + "-" + vm.getId(), false))
                {
                    LogThrottler.logDaily("generic-vm-skipped-" + action + "-" + vm.getId(),
                            Log.Message.UNPROCESSED_VM_MESSAGE, action, vm.getId(), vm.toString());
                }
            }
        }
    }

    /**
     * Instance accessor over the static logger. updateGenericObjects and replaceGenericObjects log
     * through it, so an override changes their output, while the static helpers use the field
     * directly.
     */
    @VisibleForTesting
    public PelvemexDebugLogger getLogger()
    {
        return logger;
    }
}
