/*
 * Builds the appliance view served by the REST layer and applies changes to it. Reads draw on four
 * sources: hardware data fetched over IPC, shell queries through Platform, system-config database
 * rows, and the SNMP manager. getDefaultPlatform calls the per-area getters in turn. Several of
 * those go through initPlatformInfo, which keeps the fetched PlatformInfo for later calls on the
 * same broker instance. For writes, updatePlatform copies each requested property into an
 * AppliancePropertiesImpl, whose overriding setters persist the value and park any failure for
 * updatePlatform to collect before the next property. SNMP user and target lists are replaced by
 * deleting entries missing from the request and then updating each requested entry.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.SoapTrafficListener;
import com.pelvemex.api.rest.v110.broker.ApplianceBroker;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.Appliance;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDateTime;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDns;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSupport;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceComponent;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceController;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceControllerNetworkBond;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceControllerNetworkBondPort;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceDisk;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceFailedComponent;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceFailedComponents;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.Temperature;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpTarget;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpUser;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.GetNotificationCount;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.client.SnmpAgentServiceFactory;
import com.pelvemex.ipc.generated.AdapterInfo;
import com.pelvemex.ipc.generated.ControllerInfo;
import com.pelvemex.ipc.generated.CpuInfo;
import com.pelvemex.ipc.generated.DiskInfo;
import com.pelvemex.ipc.generated.FanInfo;
import com.pelvemex.ipc.generated.MemoryInfo;
import com.pelvemex.ipc.generated.NetBondInfo;
import com.pelvemex.ipc.generated.NetIfInfo;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.ipc.generated.PowerInfo;
import com.pelvemex.ipc.generated.SnmpTrapTarget;
import com.pelvemex.ipc.generated.USMProfile;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemManagedObjects;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.SyslogForwardingConfiguration;
import com.pelvemex.platform.config.ApplianceConfigException;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.snmp.SnmpConfiguration;
import com.pelvemex.snmp.SnmpManager;
import com.pelvemex.snmp.SnmpV3User;
import com.pelvemex.snmp.TrapTarget;
import com.pelvemex.util.HostUtil;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.transport.TTransportException;
import org.azeckoski.reflectutils.ReflectUtils;

public class ApplianceBrokerImpl extends
		BaseManagedEntityBroker<Appliance> implements
		ApplianceBroker {

	/**
	 * One logger named "restapi", shared by every instance and by the inner properties class.
	 */
	protected static Logger logger = Logger.getLogger("restapi");
	/**
	 * Created on first use by getPelvemexSystemManagedObjects, then shared by every broker
	 * instance because it is static.
	 */
	private static PelvemexSystemManagedObjects pelvemexSystemManagedObjects = null;

	/**
	 * Per-instance cache of the IPC hardware snapshot. It stays null until initPlatformInfo
	 * succeeds, and after that it is reused for the life of this broker object, so data read later
	 * can be older than the hardware state.
	 */
	private PlatformInfo platformInfo = null;

	public static boolean sFileUploadInProgress = false;

	/*
	 * Returns platform info.
	 * 
	 * Initializes platform info if it is not initialized.
	 */
	private PlatformInfo initPlatformInfo() throws PelvemexException {
		// A snapshot that is already cached short-circuits the IPC call. A failed fetch leaves the
		// field null, so the next call tries again.
		if (platformInfo != null) {
			return platformInfo;
		}
		// The "No platform information found" exception thrown inside this try is caught by the
		// catch below and wrapped again. Callers therefore see that text inside the rewrapped
		// exception's message, not as the original exception.
		try {
			platformInfo = PlatformServiceFactory.getPlatformService()
					.getPlatformInfo();
			if (platformInfo == null) {
				throw new PelvemexException(
						Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED,
								"No platform information found."));
			}
		} catch (Exception e) {
			throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, e.toString()));
		}
		return platformInfo;
	}

	@Override
	public Appliance getPlatform(Uuid uuid) {
		return null;
	}

	@Override
	public List<Appliance> searchPlatforms(
			MultivaluedMap<String, String> queryParameters) {
		return null;
	}

	/**
	 * The appliance is a single default entity, so the list always holds exactly one element built
	 * with the caller's filter.
	 */
	@Override
	public List<Appliance> getPlatforms(PageFilterSpec params) throws PelvemexException {
		return Collections.singletonList(getDefaultPlatform(params));
	}


	/**
	 * Without field queries every section is filled in. With field queries, only syslogForwarding
	 * can be filled, and only when its query value is "*". For example, a request filtering on
	 * syslogForwarding=* returns an appliance holding just the syslog forwarding host, and any
	 * other field query returns an otherwise empty Appliance.
	 */
	@Override
  public Appliance getDefaultPlatform(PageFilterSpec params) throws PelvemexException {
		Appliance appliance = new Appliance();
		boolean hasFieldQueries = params.hasFieldQueries();
		String value = params.getFieldValueFromQueryMap("syslogForwarding");
		if ( ! hasFieldQueries || "*".equals(value) ) {
		  appliance.setSyslogForwarding(getSyslogForwardingConfig());
		}

		// Each getter below that throws aborts the whole response, because getDefaultPlatform does
		// not catch anything. getOperationalInfo is the exception: it absorbs its own lookup
		// failures.
		if ( ! hasFieldQueries ) {
  		appliance.setInfo(getApplianceInfo());
  		List<ApplianceDisk> disks = getDisks();
  		appliance.setDisks(disks);
  		appliance.setCustomizationInfo(getApplianceCustomizationInfo());
  		// getConfigIps adds IP entries directly onto this appliance instead of returning a fresh
  		// list.
  		getConfigIps(appliance);
  		appliance.setOperationalInfo(getOperationalInfo());
  		ApplianceAlertCounts alertCounts = getAlertCounts();
  		appliance.setAlertCounts(alertCounts);
  		ApplianceLacp lacp = getLacpConfiguration();
  		appliance.setLacpConfig(lacp);
  		ApplianceIpmi ipmi = getIpmiConfiguration();
  		appliance.setIpmiConfig(ipmi);
  		appliance.setUpgradeInfo(getUpgradeInfo());
  		ApplianceSnmp snmpConfig = getSnmpConfiguration();
  		appliance.setSnmpConfig(snmpConfig);
  		// Controllers are stored before updateHardwarePairState runs. That method then finds a
  		// non-empty list, skips its own fetch, and writes OS versions onto these same controller
  		// objects.
  		List<ApplianceController> controllers = getControllers();
  	    appliance.setControllers(controllers);
  	    updateHardwarePairState(appliance);
  	    List<Temperature> temperatures = getApplianceTemperatures();
  	    appliance.setTemperatures(temperatures);
  	    List<ApplianceComponent> applianceComponents = getApplianceComponents();
  	    appliance.setComponents(applianceComponents);
        // The temperature summary is built from the chassis-level list fetched just above, not
        // from the per-controller or per-CPU temperatures.
        appliance.setTemperatureDescription(getApplianceTemperatureStatus(temperatures));
        appliance.setFanDescription(getApplianceFanStatus());
        appliance.setPowerDescription(getAppliancePowerDescription());
          // Get configuration settings
        appliance.setDnsConfig(getDnsConfiguration());
        appliance.setDateTimeConfig(getDateTimeConfiguration());
        appliance.setSupportConfig(getAutoSupportConfiguration());
        appliance.setEmailConfig(getEmailConfiguration());
		}
		return appliance;
	}

	/**
	 * Reads the HA status text and sets the appliance's redundancy description and each
	 * controller's OS version from it. The placeholder description is replaced once the first
	 * non-blank status line is parsed. Any error before that throws and leaves the placeholder in
	 * place.
	 */
	private void updateHardwarePairState(Appliance appliance) throws PelvemexException {
		appliance.setRedundancyDescription("Get pair state programming error.");
		// This refetch runs only when the caller has not already attached controllers, so
		// getDefaultPlatform does not pay for it twice.
		if (appliance.getControllers() == null || appliance.getControllers().size() == 0) {
			List<ApplianceController> controllers = getControllers();
			appliance.setControllers(controllers);
		}

        // Expected shape of the output: blank lines, then a "label: value" line giving the pair
        // state, then blocks headed by "Node #0" and "Node #1". Example: ["", "Pair: Active",
        // "Node #0", "Release Version: abc", "Node #1", ...] yields redundancy "Active", and Node
        // #0's controller gets OS version "abc".
        try {
			ArrayList<String> lines = Platform.get().getHaStatus();
			int lineIdx = 0;
	        int numLines = lines.size();

	        // skip empty lines
	        for (; lineIdx < numLines; lineIdx++) {
	            String tmpStr = lines.get(lineIdx).trim();

	            if (!tmpStr.isEmpty()) {
	            		break;
	            }
	        }
	        // If every line is blank, there is no pair-state line to parse. The exception thrown
	        // here is caught by the catch at the end of this try and wrapped again under the same
	        // log message.
	        if (lineIdx == numLines)  {
	        		throw new PelvemexException(Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED_GET_MORE_INFO_FAILED, "get more hardware information failed"));
	        }

        	String redundancyDescription = parseHaStatusValue(lines.get(lineIdx), ":");
		    appliance.setRedundancyDescription(redundancyDescription);

		    for (ApplianceController controller : appliance.getControllers()) {
                // A locator of "b" (in either case) reads the "Node #1" block. Every other
                // locator, including "a", reads "Node #0". A null locator throws, and that
                // exception is rewrapped below.
                String controllerLabel = controller.getLocator().equalsIgnoreCase("b") ? "Node #1" : "Node #0";

			    // The search starts at the pair-state line. It stops at the first line equal to
			    // the node label, so only the first block for a label is used.
			    for (int jLine = lineIdx; jLine < numLines; jLine++) {
	                String tmpStr = lines.get(jLine).trim();

	                if (tmpStr.equals(controllerLabel)) {
	                		// The pre-increment steps past the label line itself. The block ends
	                		// at the next line starting with "Node #" or at the end of the output.
	                		for (++jLine; jLine < numLines; jLine++) {
	        	                tmpStr = lines.get(jLine).trim();

	                     	if (tmpStr.startsWith("Node #")) {
	                     		break;
	                     	}

	                        String value = parseHaStatusValue(tmpStr, ":");

							// The match is case-insensitive and anywhere in the line. If several
							// lines in a block match, the last one wins, because each match
							// overwrites the OS version.
							if (tmpStr.toLowerCase().indexOf("release version") > -1) {
			                	controller.setOsVersion(value);
			                }
	        	            	}

	                    break;
	                }
	            }
			}
        } catch (Exception e) {
     		throw new PelvemexException(Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED_GET_MORE_INFO_FAILED, e.toString()));
        }
	}

	/**
	 * Returns the trimmed text after the first separator, or "" when the separator is absent.
	 * Example: "Pair state: Active" has ':' at index 10, so the text is taken from index 11,
	 * giving "Active". A missing ':' gives -1 + 1 = 0, which fails the > 0 test. That test catches
	 * a missing separator only for one-character separators, as in every call here.
	 */
	private String parseHaStatusValue(String tmpStr, String separator) {
        int iSeparator = tmpStr.indexOf(separator) + separator.length();
        String value = "";

        if (iSeparator > 0) {
            value = tmpStr.substring(iSeparator);
            	if (value == null) {
            	 	value = "";
            	} else {
            	    value = value.trim();
            	}
        }

        return value;
	}

	/**
	 * Each value comes from a separate Platform query. The first ExecFailedException stops the
	 * rest and is rethrown as a PelvemexException with the platform-info log message. Unlike
	 * getInfo, this method fails loudly and also fills in the product id.
	 */
	public ApplianceInfo getApplianceInfo() throws PelvemexException {
		ApplianceInfo info = new ApplianceInfo();
		try {
			info.setModelName(Platform.get().getHardwareModel());
			info.setSerialNumber(Platform.get().getSystemSerialNumber());
			info.setOsVersion(Platform.get().getPlatformSoftwareVersion());
            info.setProductId(Platform.get().getProductId());
		} catch (ExecFailedException e) {
			throw new PelvemexException(Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED,
					e.toString()));
		}
		return info;
	}

	@Override
	public ApplianceSyslogForwarding getSyslogForwardingConfig() {
		SyslogForwardingConfiguration config = ApplianceManagerImpl
				.getInstance().getSyslogForwardingConfig();
		ApplianceSyslogForwarding applianceSyslogForwarding = new ApplianceSyslogForwarding();
		applianceSyslogForwarding.setRemoteHost(config.getRemoteHost());
		return applianceSyslogForwarding;
	}

	@Override
	public List<ApplianceDisk> getDisks() throws PelvemexException {
		initPlatformInfo();

		List<ApplianceDisk> disks = new ArrayList<ApplianceDisk>();
		int numDisks = platformInfo.diskList.size();
		if (numDisks < 1) {
			Log.log(Log.Message.UI_DISKS_NOT_FOUND, numDisks);
		} else if (numDisks == 24 || numDisks == 16) {
			Log.log(Log.Message.UI_NUMBER_OF_DISKS_FOUND, numDisks);
		} else {
			Log.log(Log.Message.UI_UNUSUAL_NUMBER_OF_DISKS_FOUND, numDisks);
		}
		for (DiskInfo diskInfo : platformInfo.diskList) {
			ApplianceDisk disk = toApplianceDisk(diskInfo);
			disks.add(disk);
		}
		return disks;
	}

	/**
	 * State and type are mapped by enum constant name. The IPC enum's name() is looked up through
	 * the REST enum's getType, so both enums must keep matching names. Rebuild progress and
	 * remaining seconds are copied as they are.
	 */
	private ApplianceDisk toApplianceDisk(DiskInfo diskInfo) {
		ApplianceDisk disk = new ApplianceDisk();
		disk.setLocator(diskInfo.locator);
		disk.setState(ApplianceDisk.ApplianceDiskState.getType(diskInfo
				.getStatus().name()));
		disk.setType(ApplianceDisk.ApplianceDiskType.getType(diskInfo
				.getType().name()));
		disk.setRebuildPercent(diskInfo.getRebuildPercent());
		disk.setRebuildRemainingSeconds(diskInfo
				.getRebuildSecLeft());
		return disk;
	}

	@Override
	public Appliance getManagedEntity(Uuid meUuid) {
		return getPlatform(meUuid);
	}

	@Override
	public List<Appliance> searchManagedEntities(
			MultivaluedMap<String, String> queryParameters) {
		return searchPlatforms(queryParameters);
	}

	/**
	 * A null appliance, or a null or empty property set, is a silent no-op. Otherwise properties
	 * are applied one at a time in the set's iteration order, and the first failure stops the
	 * loop. Properties saved before that failure stay saved, and the audit log entry is written
	 * only after every property has been applied.
	 */
	@Override
	public void updatePlatform(Appliance platform,
			Set<String> propertiesToBeUpdated) throws PelvemexException {
		if (platform == null || propertiesToBeUpdated == null || propertiesToBeUpdated.isEmpty()) {
			return;
		}
		AppliancePropertiesImpl applianceImpl = new AppliancePropertiesImpl();
		// The reflective copy writes through applianceImpl's overriding setter, and that setter is
		// what actually persists the value.
		ReflectUtils ru = ReflectUtils.getInstance();
		BrokerImplInfo implInfo = new BrokerImplInfo(applianceImpl);
        ArrayList<String> nameAndValues = new ArrayList<String>();
		for (String aProperty : propertiesToBeUpdated) {
			// A property that BrokerImplInfo does not report as having an implemented setter on
			// AppliancePropertiesImpl is rejected with an exception naming it. Nothing after it in
			// the set is applied.
			if (implInfo.isSetterImplemented(aProperty)) {
				ru.setFieldValue(applianceImpl, aProperty,
						ru.getFieldValue(platform, aProperty));
                nameAndValues.add(aProperty + ":" + ru.getFieldValue(platform, aProperty));
				// Checked right after each setter, so an error is tied to the property that caused
				// it. Reading the error also clears it for the next property.
				Exception te = applianceImpl.getLastOperationException();
				if (te != null) throw new PelvemexException(te);
			} else {
				throw new PelvemexException("Update of property " + aProperty
						+ " is not supported.");
			}
		}

		// The audit entry records the system credentials' user name, the fixed entity name
		// "default" and every "property:value" pair applied.
		Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
		Log.log(Log.Message.USER_ACTION_UPDATE_APPLIANCE, credentialsProvider.getUsername(), "default", Arrays.toString(nameAndValues.toArray()));
	}

	/**
	 * Requires PelvemexSystem to return exactly three lists, ordered admin, data, replication, and
	 * requires the admin list to contain at least one admin-service entry. Entries are appended to
	 * whatever IP configs the appliance already holds, so calling this twice on one appliance
	 * repeats them.
	 */
	@Override
	public Appliance getConfigIps(Appliance appliance) throws PelvemexException {
		Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
		PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
		
		List<ArrayList<ApplianceIp>> allIpsList = pelvemexSystem.getAllIps();

		if (allIpsList.size() != 3) {
			throw new PelvemexException(
					"Programmer error: expected 3 list of IPs but received:"
							+ allIpsList.size());
		}

		ArrayList<ApplianceIp> adminIPs = allIpsList.get(0);
		ArrayList<ApplianceIp> dataIPs = allIpsList.get(1);
		ArrayList<ApplianceIp> replIPs = allIpsList.get(2);

		boolean foundAdmin = false;

		for (ApplianceIp adminIP : adminIPs) {
			appliance.addIpConfig(adminIP);
			if (adminIP.getServiceType() == ApplianceIp.ADMIN_SERVICE) {
				foundAdmin = true;
			}
		}
		if (!foundAdmin) {
			throw new PelvemexException(
					"Programmer error: no admin IP received.");
		}

		for (ApplianceIp dataIP : dataIPs) {
			appliance.addIpConfig(dataIP);
		}

		// Replication addresses are reported only when the replication interface is installed.
		// Failing to find out aborts the whole lookup instead of omitting them.
		boolean hasReplNICInstalled = false;
		try {
			hasReplNICInstalled = Platform.get().isReplicationInterfaceInstalled();
		} catch (Exception e) {
			logger.error("Problem getting ip info:" + e);
			throw new PelvemexException("Error checking if repl interface installed" + e.toString());
		}

		if (hasReplNICInstalled) {
			for (ApplianceIp replIP : replIPs) {
				appliance.addIpConfig(replIP);
			}
		}

		return (appliance);
	}

	/**
	 * Builds one controller bean with its components, temperatures and network bonds. Any role
	 * string other than "active" (case-insensitive) becomes STANDBY. Only the controller and CPU
	 * statuses pass through Util.validateComponentStatus. Memory, fan and adapter statuses are
	 * copied raw.
	 */
	public ApplianceController toApplianceController(
			ControllerInfo controllerInfo) throws PelvemexException {
		ApplianceController controller = new ApplianceController();
		controller.setLocator(controllerInfo.getLocator());
		controller.setRole(ApplianceController.ApplianceControllerRole.ACTIVE);
		if (!controllerInfo.getRole().equalsIgnoreCase("active")) {
			controller.setRole(ApplianceController.ApplianceControllerRole.STANDBY);
		}
		controller.setState(Util.validateComponentStatus("controller",
				controllerInfo.locator, controllerInfo.status));

		// CPUs and memory modules carry their own temperature lists. Fans and adapters get none.
		for (CpuInfo cpu : controllerInfo.cpuList) {
			String cpuStatus = Util.validateComponentStatus("cpu", cpu.locator,
					cpu.status);
			ApplianceComponent component = toApplianceComponent(
					ApplianceComponent.ApplianceComponentType.CPU, cpu.getLocator(),
					cpuStatus);
			for (com.pelvemex.ipc.generated.Temperature tempInfo : cpu.temperatureList) {
				component.getTemperatures().add(toTemperature(tempInfo));
			}
			controller.getComponents().add(component);
		}
		for (MemoryInfo memInfo : controllerInfo.memoryList) {
			ApplianceComponent component = toApplianceComponent(
					ApplianceComponent.ApplianceComponentType.MEMORY,
					memInfo.getLocator(), memInfo.getStatus());
			for (com.pelvemex.ipc.generated.Temperature tempInfo : memInfo.temperatureList) {
				component.getTemperatures().add(toTemperature(tempInfo));
			}
			controller.getComponents().add(component);
		}
		for (FanInfo fanInfo : controllerInfo.fanList) {
			ApplianceComponent component = toApplianceComponent(
					ApplianceComponent.ApplianceComponentType.FAN, fanInfo.getLocator(),
					fanInfo.getStatus());
			controller.getComponents().add(component);
		}
		// Adapters with a blank model are left out. For the rest, the model string stands in as
		// the component locator.
		for (AdapterInfo adapterInfo : controllerInfo.adapterList) {
            String model = adapterInfo.getModel();
			if (!StringUtils.isBlank(model)) {
			ApplianceComponent component = toApplianceComponent(
					ApplianceComponent.ApplianceComponentType.MISC,
					adapterInfo.getModel(), adapterInfo.getStatus());
			controller.getComponents().add(component);
            }
		}

		for (com.pelvemex.ipc.generated.Temperature tempInfo : controllerInfo.temperatureList) {
			controller.getTemperatures().add(toTemperature(tempInfo));
		}

		// This makes a separate IPC call for every controller converted, because
		// setControllerNetworkBond fetches the full bond list each time.
		setControllerNetworkBond(controller);
		return controller;
	}

	@Override
	public ApplianceLacp getLacpConfiguration() throws PelvemexException {
		Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
		PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

		ApplianceLacp lacp = new ApplianceLacp();

		try {
			lacp.setIsAdminEnabled(pelvemexSystem.getIsLACPEnabledAdmin());
			lacp.setIsDataEnabled(pelvemexSystem.getIsLACPEnabledData());
			lacp.setIsReplEnabled(pelvemexSystem.getIsLACPEnabledRepl());
		} catch (PersistenceException e) {
			throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_LACP_INFO_FAILED,
					e.toString()));
		}

		return lacp;
	}

	@Override
	public ApplianceIpmi getIpmiConfiguration() throws PelvemexException {
		Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
		PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

		ApplianceIpmi ipmi = new ApplianceIpmi();
		try {
		    ipmi.setIsEnabled(pelvemexSystem.getIsIPMIEnabled());
		    ipmi.setUsername(pelvemexSystem.getIPMIUsername());
		    ipmi.setPassword(pelvemexSystem.getIPMIPassword());
		    ipmi.setIpA(pelvemexSystem.getIPMIIpA());
		    ipmi.setIpB(pelvemexSystem.getIPMIIpB());
		    ipmi.setNetmask(pelvemexSystem.getIPMINetmask());
		    ipmi.setGateway(pelvemexSystem.getIPMIGateway());
		    ipmi.setVlanId(pelvemexSystem.getIPMIVlanId());
		} catch (PersistenceException e) {
			throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_IPMI_INFO_FAILED,
					e.toString()));
		}
		return ipmi;
	}

	private Temperature toTemperature(
			com.pelvemex.ipc.generated.Temperature tempInfo) {
		Temperature temperature = new Temperature();
		temperature.setLocator(tempInfo.getLocator());
		temperature.setValue(tempInfo.getValue());
		temperature.setStatus(tempInfo.getStatus());
		temperature.setUnit(tempInfo.getUnit());
		return temperature;
	}

	/**
	 * Chassis-level components only, with power supplies listed before fans. A null list is
	 * skipped rather than treated as an error.
	 */
	private List<ApplianceComponent> getApplianceComponents() throws PelvemexException {
	    initPlatformInfo();

		List<ApplianceComponent> components = new ArrayList<ApplianceComponent>();
		if (platformInfo.powerList != null) {
			for (PowerInfo powerInfo : platformInfo.powerList) {
				components.add(toApplianceComponent(
						ApplianceComponent.ApplianceComponentType.POWER_SUPPLY,
						powerInfo.getLocator(), powerInfo.getStatus()));
			}
		}

		if (platformInfo.fanList != null) {
			for (FanInfo fanInfo : platformInfo.fanList) {
				components.add(toApplianceComponent(ApplianceComponent.ApplianceComponentType.FAN,
						fanInfo.getLocator(), fanInfo.getStatus()));
			}
		}
		return components;
	}

	private ApplianceComponent toApplianceComponent(ApplianceComponent.ApplianceComponentType type, String locator, String status) {
		ApplianceComponent component = new ApplianceComponent(type);
		component.setLocator(locator);
		component.setStatus(status);
		return component;
	}

	/**
	 * Joins the non-OK sensors as "locator: status" lines separated by newlines. Example: two bad
	 * sensors give "T1: Warn\nT2: Crit". An empty list, or one where every status is OK, returns
	 * Util.UPPERCASE_OK_STATUS. A null list returns "" instead.
	 */
	private String getApplianceTemperatureStatus(List<Temperature> temperatures) {
		if (temperatures == null) {
			return "";
		}
		StringBuffer status = new StringBuffer("");
		for (Temperature temperature : temperatures) {
			if (!Util.isHardwareStatusOk(temperature.getStatus())) {
				// The separator goes in only before the second and later entries, so the text
				// never starts with a newline.
				if (status.length() > 0) {
					status.append("\n");
				}
				status.append(temperature.getLocator()).append(": ").append(temperature.getStatus());
			}
		}

		if (status.toString().isEmpty()) {
			return Util.UPPERCASE_OK_STATUS;
		}

		return status.toString();
	}


	/**
	 * Same summary format as the temperature status, built from the chassis fan list. A null fan
	 * list counts as OK.
	 */
	private String getApplianceFanStatus() throws PelvemexException {
	    initPlatformInfo();

		StringBuffer status = new StringBuffer("");
		if (platformInfo.fanList != null) {
	        for (FanInfo fanInfo : platformInfo.fanList) {
	            if (!Util.isHardwareStatusOk(fanInfo.status)) {
	                if (status.length() > 0) {
	                    status.append("\n");
	                }
	                status.append(fanInfo.getLocator()).append(": ").append(fanInfo.getStatus());
	            }
	        }
		}
        if (status.toString().isEmpty()) {
            return Util.UPPERCASE_OK_STATUS;
        }
        return status.toString();
	}

	/**
	 * Same summary format built from the chassis power supply list. A null list also yields the OK
	 * status.
	 */
	private String getAppliancePowerDescription() throws PelvemexException {
	    initPlatformInfo();

		StringBuffer status = new StringBuffer("");
		if (platformInfo.powerList != null) {
	        for (PowerInfo powerInfo : platformInfo.powerList) {
	            if (!Util.isHardwareStatusOk(powerInfo.status)) {
	                if (status.length() > 0) {
	                    status.append("\n");
	                }
	                status.append(powerInfo.getLocator()).append(": ").append(powerInfo.getStatus());
	            }
	        }
		}
		if (status.toString().isEmpty()) {
			return Util.UPPERCASE_OK_STATUS;
		}

		return status.toString();
	}

	/**
	 * Attaches to this controller every bond whose parent id matches the controller's locator,
	 * ignoring case. Bonds are added to the controller's existing list. When the platform reports
	 * no bonds, that fact is logged and the controller is left unchanged.
	 */
	public void setControllerNetworkBond(ApplianceController controller) throws PelvemexException {
		List<NetBondInfo> netBondList = null;
		try {
		    netBondList = PlatformServiceFactory.getPlatformService().getNetBondInfo();
		} catch (Exception e) {
			throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, e.toString()));
		}

		// A null reply from the platform service is counted as zero bonds, so it takes the same
		// early return as an empty list.
		int cNetBond = netBondList == null ? 0 : netBondList.size();

		if (cNetBond < 1) {
			Log.log(Log.Message.UI_NETBONDS_NOT_FOUND, cNetBond);
			return;
		}

		Log.log(Log.Message.UI_NUMBER_OF_NETBONDS_FOUND, cNetBond);

		for (NetBondInfo netBond : netBondList) {
			if (netBond.getParentId().equalsIgnoreCase(controller.getLocator())) {
				ApplianceControllerNetworkBond nb = new ApplianceControllerNetworkBond();
				nb.setName(netBond.getBondname());
				// The bond type is mapped by enum constant name, in the same way as the disk state
				// and type.
				nb.setType(ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType.getType(netBond.getBondType().name()));
				nb.setLocator(netBond.getLocator());
				nb.setStatus(netBond.getStatus());
				nb.setMacAddress(netBond.getMacAddress());
				List<ApplianceControllerNetworkBondPort> ports = new ArrayList<ApplianceControllerNetworkBondPort>();
				for (NetIfInfo ifInfo : netBond.getIfList()) {
					ApplianceControllerNetworkBondPort port = new ApplianceControllerNetworkBondPort();
					// Carrier, duplex and role are always copied. Locator, speeds, units and
					// status are copied only when the interface reports a physical port, and
					// otherwise stay at the bean's defaults.
					port.setCarrier(ifInfo.getCarrier());
					port.setDuplex(ifInfo.getDuplex());
					port.setRole(ifInfo.getRole());
					if (ifInfo.getPort() != null) {
					    port.setLocator(ifInfo.getPort().getLocator());
					    port.setMaxSpeed(ifInfo.getPort().getMaxSpeed());
					    port.setMaxUnit(ifInfo.getPort().getMaxUnit());
					    port.setSpeed(ifInfo.getPort().getSpeed());
					    port.setUnit(ifInfo.getPort().getUnit());
					    port.setStatus(ifInfo.getPort().getStatus());
					}
					ports.add(port);
				}
				nb.setPorts(ports);
				controller.getNetworkBonds().add(nb);
			}
		}
	}

	/**
	 * Chassis temperatures from the cached snapshot. Unlike the fan and power lists, this list is
	 * iterated without a null check.
	 */
	public List<Temperature> getApplianceTemperatures() throws PelvemexException {
		List<Temperature> temperatures = new ArrayList<Temperature>();
	    initPlatformInfo();

		for (com.pelvemex.ipc.generated.Temperature tempInfo: platformInfo.temperatureList) {
			temperatures.add(toTemperature(tempInfo));
		}
		return temperatures;
	}

	@Override
	public List<ApplianceController> getControllers() throws PelvemexException {
	    initPlatformInfo();

		ArrayList<ApplianceController> controllers = new ArrayList<ApplianceController>();
		for (ControllerInfo controllerInfo : platformInfo.controllerList) {
			controllers.add(toApplianceController(controllerInfo));
		}
		return controllers;
	}

	@Override
	public ApplianceOperationalInfo getOperationalInfo() {
		ApplianceOperationalInfo applianceOpStatus = new ApplianceOperationalInfo();

		int numUnreadAlerts = 0;
		try {
			numUnreadAlerts = new GetNotificationCount(false, "n", false, "a").execute();
		} catch (PersistenceException e) {
			logger.debug(e.getMessage());
		}

		applianceOpStatus.setSampleTime(System.currentTimeMillis());
		applianceOpStatus.setAlertsUnreadCount(numUnreadAlerts);
		applianceOpStatus.setUptime("");

		try {
			applianceOpStatus.setUptime(Platform.get().getSystemUptime());
		} catch (Exception e) {
			logger.debug("Problem getting hardware status info:" + e.toString());
		}

		// When the file store is not accepting files, the shared managed-objects helper supplies
		// the down message. Otherwise its reset call supplies whatever message it returns after
		// clearing that state.
		if (!Util.isRealstoreAcceptingFiles()) {
			applianceOpStatus.setIsFilesystemUp(false);
			applianceOpStatus.setUrgentMessage(getPelvemexSystemManagedObjects()
					.getRealstoreDownMessage());
		} else {
			applianceOpStatus.setIsFilesystemUp(true);
			applianceOpStatus.setUrgentMessage(getPelvemexSystemManagedObjects()
					.resetRealstoreDownAlertMessage());
		}
		return applianceOpStatus;
	}

	@Override
	public ApplianceInfo getInfo() {
		ApplianceInfo appliance = new ApplianceInfo();
		try {
			appliance.setOsVersion(Platform.get().getPlatformSoftwareVersion());
			appliance.setSerialNumber(Platform.get().getSystemSerialNumber());
			appliance.setModelName(Platform.get().getHardwareModel());
		} catch (Exception e) {
			logger.debug("Problem getting hardware info:" + e.toString());
		}

		return appliance;
	}

	@Override
	public ApplianceUpgradeInfo getUpgradeInfo() throws PelvemexException {
		ApplianceUpgradeInfo upgradeInfo = new ApplianceUpgradeInfo();
		try {
			upgradeInfo = new ApplianceUpgradeInfo(Platform.get()
					.getUpgradeInfo());
		} catch (Exception e) {
			throw new PelvemexException(Log.log(
					Log.Message.OOTB_UPGRADE_EXEC_EXCEPTION, e.toString()));
		}

	    return upgradeInfo;
	}

    @Override
    public void startUpgrade() throws PelvemexException {
	    // The lock is taken before the try, so the finally block releases it only once it is
	    // actually held. Whatever goes wrong, the cause is replaced by a fixed message pointing
	    // the user to Alerts.
	    Platform.acquireLock();
		try {
		    Platform.get().startUpgrade();
	    } catch (Exception e) {
			throw new PelvemexException("See Alerts for more information.");
	    } finally {
	        Platform.releaseLock();
	    }
    }

	@Override
    public ApplianceCustomizationInfo getApplianceCustomizationInfo() throws PelvemexException {
		ApplianceCustomizationInfo customizationInfo = new ApplianceCustomizationInfo();
        try {
        	customizationInfo.setIsReplicationInterfaceInstalled(Platform.get().isReplicationInterfaceInstalled());
        } catch (Exception e) {
        	customizationInfo.setIsReplicationInterfaceInstalled(false);
            throw new PelvemexException("Error checking if replication interface is installed on appliance:" + e.toString());
        }

		return customizationInfo;
    }

	/**
	 * Builds the helper on first use with the default system credentials and the hypervisor
	 * multiplexor singleton. Every later call, from any instance, reuses it.
	 */
	protected PelvemexSystemManagedObjects getPelvemexSystemManagedObjects() {
		if (pelvemexSystemManagedObjects == null) {
			pelvemexSystemManagedObjects = new PelvemexSystemManagedObjects(
					new DefaultPelvemexSystemCredentialsProvider(), HypervisorMultiplexor.getInstance());
		}
		return pelvemexSystemManagedObjects;
	}

	@Override
	public ApplianceFailedComponents getFailedComponents() throws PelvemexException {
		ApplianceFailedComponents failedComponents = new ApplianceFailedComponents();
		failedComponents.getFailedComponents().addAll(getFailedControllerComponents());
		failedComponents.getFailedComponents().addAll(getFailedDisks());
		failedComponents.getFailedComponents().addAll(getFailedApplianceComponents());
		return failedComponents;
	}

	/**
	 * Chassis power supplies and fans. Null or empty lists are skipped through
	 * CollectionUtils.isEmpty.
	 */
	private List<ApplianceFailedComponent> getFailedApplianceComponents() throws PelvemexException {
	    initPlatformInfo();

		List<ApplianceFailedComponent> failedComponents = new ArrayList<ApplianceFailedComponent>();

		if (!CollectionUtils.isEmpty(platformInfo.powerList)) {
	        for (PowerInfo powerInfo : platformInfo.powerList) {
	            updateFailedComponentsList(failedComponents, powerInfo.getDescription());
	        }
		}

		if (!CollectionUtils.isEmpty(platformInfo.fanList)) {
			for (FanInfo fanInfo : platformInfo.fanList) {
				updateFailedComponentsList(failedComponents, fanInfo.getDescription());
			}
		}
		return failedComponents;
	}

	public List<ApplianceFailedComponent> getFailedDisks() throws PelvemexException {
	    initPlatformInfo();

		List<ApplianceFailedComponent> failedComponents = new ArrayList<ApplianceFailedComponent>();
		if (!CollectionUtils.isEmpty(platformInfo.diskList)) {
			for (DiskInfo diskInfo : platformInfo.diskList) {
				updateFailedComponentsList(failedComponents, diskInfo.getDescription());
			}
		}
		return failedComponents;
	}

	/**
	 * For each controller, the controller's own description is checked, then its CPUs, fans,
	 * memory and adapters, in that order.
	 */
	public List<ApplianceFailedComponent> getFailedControllerComponents() throws PelvemexException {
	    initPlatformInfo();

		List<ApplianceFailedComponent> failedComponents = new ArrayList<ApplianceFailedComponent>();
		if (!CollectionUtils.isEmpty(platformInfo.controllerList)) {
			for (ControllerInfo controllerInfo : platformInfo.controllerList) {
				updateFailedComponentsList(failedComponents, controllerInfo.getDescription());
				if (!CollectionUtils.isEmpty(controllerInfo.cpuList)) {
					for (CpuInfo cpuInfo : controllerInfo.cpuList) {
						updateFailedComponentsList(failedComponents, cpuInfo.getDescription());
					}
				}
				if (!CollectionUtils.isEmpty(controllerInfo.fanList)) {
					for (FanInfo fanInfo : controllerInfo.fanList) {
						updateFailedComponentsList(failedComponents, fanInfo.getDescription());
					}
				}
				if (!CollectionUtils.isEmpty(controllerInfo.memoryList)) {
					for (MemoryInfo memoryInfo : controllerInfo.memoryList) {
						updateFailedComponentsList(failedComponents, memoryInfo.getDescription());
					}
				}
				if (!CollectionUtils.isEmpty(controllerInfo.adapterList)) {
					for (AdapterInfo adapterInfo : controllerInfo.adapterList) {
						updateFailedComponentsList(failedComponents, adapterInfo.getDescription());
					}
				}
			}
		}
		return failedComponents;
	}

	/**
	 * StringUtils.isBlank treats null, "" and whitespace alike, so any of these means the
	 * component is healthy and nothing is added.
	 */
	private void updateFailedComponentsList(List<ApplianceFailedComponent> failedComponents, String description) {
		if (!StringUtils.isBlank(description)) {
			ApplianceFailedComponent failedComponent = new ApplianceFailedComponent();
			failedComponent.setDescription(description);
			failedComponents.add(failedComponent);
		}
	}

    @Override
    public ApplianceSnmp getSnmpConfiguration() throws PelvemexException {
        return new ApplianceSnmp(SnmpManager.getInstance().getSnmpConfiguration().getUsername(), getSnmpUsers(), getSnmpTargets());
    }

    /**
     * An empty list returns at once and deletes nothing, which differs from updateSnmpTargets.
     * Otherwise existing users whose names are missing from the request are deleted first, then
     * every requested user is passed to updateSnmpUser. Example: existing {u1, u2} and request
     * {u2, u3} deletes u1, then updates u2 and u3.
     */
    public void updateSnmpUsers(List<ApplianceSnmpUser> users) throws PelvemexException
    {
        if (users.isEmpty()) {
            return;
        }
        Set<String> usernameList = new HashSet<>();

        for (ApplianceSnmpUser user : users) {
            usernameList.add(user.getUsername());
        }
        for (ApplianceSnmpUser user : getSnmpUsers()) {
            if (!usernameList.contains(user.getUsername())) {
                deleteSnmpUser(user.getUsername());
            }
        }

        for (ApplianceSnmpUser user : users) {
            updateSnmpUser(user);
        }
    }


    /**
     * A null list is treated as empty, so every existing trap target is deleted. Deletion of
     * targets whose ids are absent runs before each requested target is passed to
     * updateSnmpTarget.
     */
    public void updateSnmpTargets(List<ApplianceSnmpTarget> targets) throws PelvemexException
    {
        if (targets == null) {
            targets = new ArrayList<ApplianceSnmpTarget>();
        }
        Set<String> targetIdList = new HashSet<>();

        for (ApplianceSnmpTarget target: targets) {
            targetIdList.add(target.getId());
        }
        for (ApplianceSnmpTarget target : getSnmpTargets()) {
            if (!targetIdList.contains(target.getId())) {
                deleteTrapTarget(target.getId());
            }
        }

        for (ApplianceSnmpTarget target: targets) {
            updateSnmpTarget(target);
        }
    }

    @Override
    public void updateSnmpConfig(ApplianceSnmp entity) throws PelvemexException {
        if (entity == null) {
            return;
        }
        updateSnmpUsers(entity.getUsers());
        SnmpConfiguration config = new SnmpConfiguration(entity.getUsername());
        SnmpManager.getInstance().updateSnmpConfiguration(config);
        updateSnmpTargets(entity.getTargets());
    }

    @Override
    public List<ApplianceSnmpUser> getSnmpUsers() throws PelvemexException
    {
        Collection<SnmpV3User> list = SnmpManager.getInstance().getSnmpUsers();
        List<ApplianceSnmpUser> snmpUsers = new ArrayList<ApplianceSnmpUser>();
        for (SnmpV3User item: list) {
            ApplianceSnmpUser snmpUser = new ApplianceSnmpUser(item.getUsername(),
                    ApplianceSnmpUser.ApplianceSnmpAuthProtocol.valueOf(item.getAuthProtocol().toUpperCase(Locale.ENGLISH)),
                    item.getAuthPassword(),
                    ApplianceSnmpUser.ApplianceSnmpPrivacyProtocol.valueOf(item.getPrivProtocol().toUpperCase(Locale.ENGLISH)),
                    item.getPrivPassword());
            snmpUsers.add(snmpUser);
        }
        return snmpUsers;
    }

    @Override
    public ApplianceSnmpUser getSnmpUser(String username) throws PelvemexException
    {
        SnmpV3User user = SnmpManager.getInstance().getSnmpUser(username);
        if (user == null) {
            return null;
        }
        return new ApplianceSnmpUser(user.getUsername(),
                ApplianceSnmpUser.ApplianceSnmpAuthProtocol.valueOf(user.getAuthProtocol().toUpperCase(Locale.ENGLISH)),
                user.getAuthPassword(),
                ApplianceSnmpUser.ApplianceSnmpPrivacyProtocol.valueOf(user.getPrivProtocol().toUpperCase(Locale.ENGLISH)),
                user.getPrivPassword());
    }

    @Override
    public void updateSnmpUser(ApplianceSnmpUser entity) throws PelvemexException
    {
        if (entity != null) {
            SnmpV3User user = new SnmpV3User(entity.getUsername(),
                    entity.getAuthProtocol().name(), entity.getAuthPassword(),
                    entity.getPrivacyProtocol().name(), entity.getPrivacyPassword());
            SnmpManager.getInstance().updateSnmpUser(user);
        }
    }

    @Override
    public void deleteSnmpUser(String username) throws PelvemexException
    {
        SnmpManager.getInstance().deleteSnmpUser(username);
    }

    @Override
    public List<ApplianceSnmpTarget> getSnmpTargets() throws PelvemexException
    {
        Collection<TrapTarget> list = SnmpManager.getInstance().getTrapTargets();
        List<ApplianceSnmpTarget> snmpTargets = new ArrayList<ApplianceSnmpTarget>();
        for (TrapTarget item: list) {
            ApplianceSnmpTarget trapTarget = new ApplianceSnmpTarget(item.getId(), item.getUsername(), item.getHost(), item.getPort());
            snmpTargets.add(trapTarget);
        }
        return snmpTargets;
    }

    @Override
    public ApplianceSnmpTarget getSnmpTarget(String id) throws PelvemexException
    {
        TrapTarget target = SnmpManager.getInstance().getTrapTarget(id);
        if (target == null) {
            return null;
        }
        return new ApplianceSnmpTarget(target.getId(), target.getUsername(), target.getHost(), target.getPort());
    }

    @Override
    public void updateSnmpTarget(ApplianceSnmpTarget entity) throws PelvemexException
    {
        if (entity != null) {
            TrapTarget target = new TrapTarget(entity.getId(), entity.getUsername(), entity.getHost(), entity.getPort());
            SnmpManager.getInstance().updateTrapTarget(target);
        }
    }

    @Override
    public void deleteTrapTarget(String id) throws PelvemexException
    {
        SnmpManager.getInstance().deleteSnmpTrapTarget(id);
    }

	/**
	 * Appliance subclass whose setters persist each section as it is set. updatePlatform drives it
	 * through reflection. Setters do not throw. They store a failure in lastOperationException,
	 * and only the last failure within one setter call survives. Being an inner class, it calls
	 * the enclosing broker's updateSnmpConfig.
	 */
	private class AppliancePropertiesImpl extends Appliance {

		private Exception lastOperationException;
		/**
		 * A separate broker with its own empty platform cache, used only to read the current
		 * syslog forwarding setting.
		 */
		private ApplianceBrokerImpl broker = new ApplianceBrokerImpl();

		@Override
		public ApplianceSyslogForwarding getSyslogForwarding() {
			return broker.getSyslogForwardingConfig();
		}

		@Override
		public void setSyslogForwarding(
				ApplianceSyslogForwarding syslogForwarding) {
			SyslogForwardingConfiguration config = ApplianceManagerImpl
					.getInstance().getSyslogForwardingConfig();
			config.setRemoteHost(syslogForwarding.getRemoteHost());
			try {
				ApplianceManagerImpl.getInstance().updateSyslogForwardingConfig(
						config);
			} catch (ApplianceConfigException e) {
				logger.error(Log.backtrace(e));
				lastOperationException = e;
			}
		}

		@Override
		public void setConfigIps(List<ApplianceIp> ipConfigs) {

			PelvemexSystem.DatastoreIpConfiguration adminList = null;
			PelvemexSystem.DatastoreIpConfiguration dataList = null;
			PelvemexSystem.DatastoreIpConfiguration replList = null;
			String hostName = "";

			for (ApplianceIp ipConfig : ipConfigs) {

				String netBondName = ipConfig.getNetworkBond();
				PelvemexSystem.DatastoreIpConfiguration currentList = dataList;

				if (netBondName
						.equals(ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType.NET_BOND_DATA
								.toString())) {
					if (dataList == null) {
						dataList = new PelvemexSystem.DatastoreIpConfiguration();
					}
					currentList = dataList;
					// Each data entry overwrites the jumbo-frame flag, so the last data entry in
					// the list decides it.
					currentList.useJumboFrame = ipConfig.getIsJumboFrameEnabled();
				} else if (netBondName
						.equals(ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType.NET_BOND_ADMIN
								.toString())) {
					if (adminList == null) {
						adminList = new PelvemexSystem.DatastoreIpConfiguration();
					}
					currentList = adminList;
					// The last admin entry with a non-empty host name decides the host name saved
					// with the admin addresses.
					if (ipConfig.getHostname() != null && ipConfig.getHostname().length() > 0) {
						hostName = ipConfig.getHostname();
					}
				} else if (netBondName
						.equals(ApplianceControllerNetworkBond.ApplianceControllerNetworkBondType.NET_BOND_REPL
								.toString())) {
					if (replList == null) {
						replList = new PelvemexSystem.DatastoreIpConfiguration();
					}
					currentList = replList;
				} else {
					lastOperationException = new PelvemexException(
							"Programmer error: invalide network bond type for ip address:"
									+ ipConfig.getIp());
					continue;
				}

				// The first entry for a bond sets all five strings to "" so the appends below
				// start from empty text. Later entries add a comma to all five together, keeping
				// the positions aligned across fields.
				if (currentList.ip != null && currentList.ip.length() > 0) {
					currentList.ip += ",";
					currentList.netmask += ",";
					currentList.gateway += ",";
					currentList.vlanId += ",";
					currentList.serviceType += ",";
				} else {
					currentList.ip = "";
					currentList.netmask = "";
					currentList.gateway = "";
					currentList.vlanId = "";
					currentList.serviceType = "";
				}

				currentList.ip += ipConfig.getIp();
				currentList.netmask += ipConfig.getNetmask();
				currentList.gateway += ipConfig.getGateway();
				currentList.vlanId += ipConfig.getVlanId();
				// Admin service maps to ADMIN and data service to DATA. Every other service type
				// is saved as REPL.
				if (ipConfig.getServiceType().equals(ApplianceIp.ADMIN_SERVICE)) {
					currentList.serviceType += PelvemexSystem.ServiceType.ADMIN.toString();
				} else if (ipConfig.getServiceType().equals(ApplianceIp.DATA_SERVICE)) {
					currentList.serviceType += PelvemexSystem.ServiceType.DATA.toString();
				} else {
					currentList.serviceType += PelvemexSystem.ServiceType.REPL.toString();
				}
			}

			Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
			PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
			// Admin and data are saved only when the request contained at least one entry for
			// them, so an absent bond keeps its stored addresses. Each save has its own try, so an
			// admin failure does not stop the data save.
			if (adminList != null) {
				try {
					logger.debug("saving admin->" + adminList.ip);
					pelvemexSystem.setServiceIpConfiguration(
							PelvemexSystem.NicType.ADMIN, adminList, hostName, null);
				} catch (Exception e) {
					logger.error("Problem saving admin ips:" + e);
					lastOperationException = e;
				}
			}

			if (dataList != null) {
				try {
					logger.debug("saving data->" + dataList.ip);
					pelvemexSystem.setServiceIpConfiguration(
								PelvemexSystem.NicType.DATA, dataList, "", null);
				} catch (Exception e) {
					logger.error("Problem saving datastore ips:" + e);
					lastOperationException = e;
				}
			}

			boolean hasReplNICInstalled = false;
			try {
				hasReplNICInstalled = Platform.get().isReplicationInterfaceInstalled();
			} catch (Exception e) {
				logger.error("Problem saving datastore ips:" + e);
				lastOperationException = e;
			}

			// With the interface installed, the replication save runs even when the request had no
			// replication entries. It then passes null, which the debug log describes as deleting
			// all replication addresses.
			if (hasReplNICInstalled) {
		    		try {
		    			if (replList == null) {
		    				logger.debug("deleteing all replication ips");
		    			} else {
		    				logger.debug("saving repl->" + replList.ip);
		    			}

					pelvemexSystem.setServiceIpConfiguration(
								PelvemexSystem.NicType.REPL, replList, "", null);
				} catch (Exception e) {
					logger.error("Problem saving replication ips:" + e);
					lastOperationException = e;
				}
		    }
		}

		@Override
		public void setLacpConfig(ApplianceLacp lacp) {
			try {
				Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
				PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

				pelvemexSystem.setIsUseLACP(lacp.getIsAdminEnabled(), PelvemexSystem.NicType.ADMIN);
				pelvemexSystem.setIsUseLACP(lacp.getIsDataEnabled(), PelvemexSystem.NicType.DATA);
				boolean hasReplNICInstalled = false;
				try {
					hasReplNICInstalled = Platform.get().isReplicationInterfaceInstalled();
				} catch (Exception e) {
					logger.error("Error checking if repl interface installed" + e.toString());
					lastOperationException = new PelvemexException("Error checking if repl interface installed" + e.toString());
				}
				if (hasReplNICInstalled) {
					pelvemexSystem.setIsUseLACP(lacp.getIsReplEnabled(), PelvemexSystem.NicType.REPL);
				}
				super.setLacpConfig(lacp);
			} catch (PelvemexSystem.ConfigurationException e) {
				lastOperationException = new PelvemexException(
						"Error saving LACP configuration:" + e.toString());
			}
		}

		@Override
		public void setIpmiConfig(ApplianceIpmi ipmi) {
			try {
				Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
				PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

				pelvemexSystem.setIpmiConfig(ipmi);
				super.setIpmiConfig(ipmi);
			} catch (PelvemexSystem.ConfigurationException e) {
				lastOperationException = new PelvemexException(
						"Error saving LACP configuration:" + e.toString());
			}
		}

            @Override
        public void setSnmpConfig(ApplianceSnmp snmpConfig) {
            try {
                snmpConfig.validate();
                updateSnmpConfig(snmpConfig);
                super.setSnmpConfig(snmpConfig);
            } catch (PelvemexException e) {
                lastOperationException = e;
            } catch (WebApplicationException e) {
                PelvemexError error = (PelvemexError) e.getResponse().getEntity();
                String errorText = "";
                if (error != null) {
                    errorText = error.getMessage();
                }
                logger.error("ApplianceSnmp validation failed. Reason: " + errorText);
                lastOperationException = new PelvemexException(errorText);
             }
        }

		@Override
		public void setDnsConfig(ApplianceDns dnsSettings) {
			Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
			PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

			try {
				PelvemexSystem.DnsConfiguration config = new PelvemexSystem.DnsConfiguration();
				config.primaryDns = dnsSettings.getDnsPrimary();
				config.secondaryDns = dnsSettings.getDnsSecondary();

				pelvemexSystem.setDnsConfiguration(config);
				super.setDnsConfig(dnsSettings);
			} catch (PelvemexSystem.ConfigurationException e) {
				lastOperationException = new PelvemexException(
						"Error saving DNS configuration:" + e.toString());
			}
		}

		@Override
		public void setDateTimeConfig(ApplianceDateTime dtSettings) {
			Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
			PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

			try {
				PelvemexSystem.TimeConfiguration config = new PelvemexSystem.TimeConfiguration();
				config.timeZone= dtSettings.getTimezone();
				config.ntpServer1 = dtSettings.getNtpPrimary();
				config.ntpServer2 = dtSettings.getNtpSecondary();

				pelvemexSystem.setTimeConfiguration(config);

				super.setDateTimeConfig(dtSettings);
				SoapTrafficListener.setTimeChanged();
			} catch (PelvemexSystem.ConfigurationException e) {
				lastOperationException = new PelvemexException(
						"Error saving DNS configuration:" + e.toString());
			}
		}

		@Override
		public void setSupportConfig(ApplianceSupport asSettings) {
			Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
			PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
			try {
				PelvemexSystem.SupportConfiguration config = new PelvemexSystem.SupportConfiguration();
				config.optIn = asSettings.getIsEnabled();
				config.name = asSettings.getContact();
				config.email = asSettings.getEmail();
				config.phone = asSettings.getPhone();
				config.location = asSettings.getLocation();
				config.proxyHost = asSettings.getWebProxyHostname();
				config.proxyPort = asSettings.getWebProxyPort();
				config.proxyUsername = asSettings.getWebProxyUsername();
				config.proxyPassword = asSettings.getWebProxyPassword();

				pelvemexSystem.setSupportConfiguration(config, true);
				super.setSupportConfig(asSettings);
			} catch (PelvemexSystem.ConfigurationException e) {
				lastOperationException = new PelvemexException(
						"Error saving Autosupport configuration:" + e.toString());
			}
		}

		@Override
		public void setEmailConfig(ApplianceEmail email) {
			Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
			PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);

			try {
				PelvemexSystem.EmailClientConfiguration config = new PelvemexSystem.EmailClientConfiguration();
				config.toAddresses = email.getToEmail();
				config.fromAddress = email.getFromEmail();
				config.smtpHost = email.getSmtpHost();
				// A single connection enum becomes two flags: SSL sets ssl, TLS sets tls, and
				// NO_SECURE_CONNECTION leaves both false.
				config.ssl = email.getSmtpConnection() == ApplianceEmail.ApplianceEmailConnectionType.SSL;
				config.tls = email.getSmtpConnection() == ApplianceEmail.ApplianceEmailConnectionType.TLS;
				config.smtpPort = email.getSmtpPort();
				config.smtpSslPort = email.getSmtpSSLPort();
				config.useAuthentication = email.getSmtpIsLoginRequired();
				config.username = email.getUsername();
				config.password = email.getPassword();
				// Notice levels are stored as numbers: ALERTS_ONLY and any other value give 0,
				// some notices give 1, all notices give 2. getEmailConfiguration applies the
				// reverse mapping.
				config.emailNoticeLevel = 0;
				if (email.getEmailNoticeLevel() == ApplianceEmail.EmailNoticeLevelType.ALERTS_AND_SOME_NOTICES) {
					config.emailNoticeLevel = 1;
				} else if (email.getEmailNoticeLevel() == ApplianceEmail.EmailNoticeLevelType.ALERTS_AND_ALL_NOTICES) {
					config.emailNoticeLevel = 2;
				}

				pelvemexSystem.setAlertsConfiguration(config);
				super.setEmailConfig(email);

			} catch (PelvemexSystem.ConfigurationException e) {
				lastOperationException = new PelvemexException(
						"Error saving DNS configuration:" + e.toString());
			}
		}

		// Returns the last operation's exception. After returning the exception, it resets exception.
		private Exception getLastOperationException() {
			Exception t = lastOperationException;
			// Clearing here keeps an error from one property from being reported again for the
			// next property updatePlatform applies.
			lastOperationException = null;
			return t;
		}
	}

	@Override
	public void testSNMP(ApplianceSnmp snmp) throws PelvemexException {
	    Exception exception = null;
        snmp.validate();

        ApplianceSnmpTarget testTarget = snmp.getTargets().get(0);
        ApplianceSnmpUser testUser = snmp.getUsers().get(0);

        testTarget.setUsername(testUser.getUsername());

        SnmpTrapTarget target = new SnmpTrapTarget();
        target.host = testTarget.getHost();
        try {
            HostUtil.validateHost(testTarget.getHost());
        } catch (Exception e) {
            throw new PelvemexException(e.getMessage());
        }

        target.userProfile = new USMProfile();
        target.userProfile.username = testUser.getUsername();
        // Auth and privacy protocols are sent over Thrift as the enums' integer values, not by
        // name.
        target.userProfile.authProtocol = testUser.getAuthProtocol().intValue();
        target.userProfile.authPassword = testUser.getAuthPassword();
        target.userProfile.privProtocol = testUser.getPrivacyProtocol().intValue();
        target.userProfile.privPassword = testUser.getPrivacyPassword();
        final int numOfRetry = 3;
        for (int i = 0; i < numOfRetry; i++){
            exception = null;
            try {
                SnmpAgentServiceFactory.getSnmpAgentService().sendTestTrap(target);
                return;
            } catch (TTransportException e) {
                exception = new PelvemexException("SNMP agent is not responding.");
                // Only the user name is logged; the profile also holds the passwords.
                logger.info("Calling thrift sendTestTrap(" + target.userProfile.username
                        + ") failed with exception: " + e.toString());
                // A timeout stops retrying, because another attempt would wait for the full
                // timeout again. Other transport failures, such as a refused connection, are tried
                // again up to the limit.
                if (e.getMessage() != null && e.getMessage().contains("SocketTimeoutException")) {
                    break;
                }
            } catch (Exception e) {
                exception = e;
                break;
            }
        }
        // Only the message survives: the last failure is rethrown as a PelvemexException carrying
        // that text.
        if (exception != null) {
            throw new PelvemexException(exception.getMessage());
        }
	}

	@Override
	public void testAlertEmail(ApplianceEmail email) throws PelvemexException {
	}

	@Override
	public void testSyslogForwarding(ApplianceSyslogForwarding logForwarding) throws PelvemexException {
	    String theHost = logForwarding.getRemoteHost();
	    Exception exception = null;

        final int numOfRetry = 3;
        for (int i = 0; i < numOfRetry; i++){
            exception = null;
		try {
			HostUtil.validateHost(theHost);
			SnmpAgentServiceFactory.getSnmpAgentService().sendTestSyslogMessage(theHost);
			break;
		} catch (TTransportException e) {
            exception = new PelvemexException("SNMP agent is not responding.");
		    logger.info("Calling thrift sendTestSyslogMessage(" + theHost + ") failed with exception: " + e.toString());
		} catch (Exception e) {
		    exception = e;
		    break;
		}
	    }
        if (exception != null) {
            throw new PelvemexException(exception.getMessage());
        }
	}

	@Override
	public List<String> getTimezones() throws PelvemexException {
		return null;
	}

	@Override
	public ApplianceDns getDnsConfiguration() throws PelvemexException {
		try {
			String primaryDns = new GetSystemConfigValue(SystemConfigKey.PRIMARY_DNS).execute().getStringNotNull();
			String secondaryDns = new GetSystemConfigValue(SystemConfigKey.SECONDARY_DNS).execute().getStringNotNull();
			return new ApplianceDns(primaryDns, secondaryDns);
		} catch (Exception e) {
			throw new PelvemexException(e.toString());
		}
	}

	@Override
	public ApplianceDateTime getDateTimeConfiguration() throws PelvemexException {
		try {
			String timeZone = new GetSystemConfigValue(SystemConfigKey.TIME_TIMEZONE).execute().getStringNotNull();
			String ntpPrimary = new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_1).execute().getStringNotNull();
			String ntpSecondary = new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_2).execute().getStringNotNull();
			return new ApplianceDateTime(timeZone, ntpPrimary, ntpSecondary);
		} catch (Exception e) {
			throw new PelvemexException(e.toString());
		}
	}

	@Override
	public ApplianceSupport getAutoSupportConfiguration() throws PelvemexException {
		try {
			boolean optIn = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_OPT_IN).execute().getBooleanNotNull(true);
			String name = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_NAME).execute().getStringNotNull();
			String email = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_EMAIL).execute().getStringNotNull();
			String phone = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_PHONE).execute().getStringNotNull();
			String location = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_CONTACT_LOCATION).execute().getStringNotNull();
			String proxyHost = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_HOST).execute().getStringNotNull();
			// Not null here in case proxyPort really is null.
			SystemConfigValue proxyPortValue = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_PORT).execute();
			// An unset proxy port is reported as -1 instead of being read with getInt.
			int proxyPort = proxyPortValue.isNull() ? -1 : proxyPortValue.getInt();
			String proxyUsername = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_USERNAME).execute().getStringNotNull();
			String proxyPassword = new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_PROXY_PASSWORD).execute().getStringNotNull();

		return new ApplianceSupport(optIn, name, email, phone, location, proxyHost, proxyPort, proxyUsername, proxyPassword);
		} catch (Exception e) {
			throw new PelvemexException(e.toString());
		}
	}

	@Override
	public ApplianceEmail getEmailConfiguration() throws PelvemexException {
		try {
			PelvemexSystem.EmailClientConfiguration alertsConfig = PelvemexSystem.getEmailClientConfiguration();
			ApplianceEmail.ApplianceEmailConnectionType smtpConnection = ApplianceEmail.ApplianceEmailConnectionType.NO_SECURE_CONNECTION;
			if (alertsConfig.ssl) {
				smtpConnection = ApplianceEmail.ApplianceEmailConnectionType.SSL;
			} else if(alertsConfig.tls){
				smtpConnection = ApplianceEmail.ApplianceEmailConnectionType.TLS;
			}
			ApplianceEmail.EmailNoticeLevelType noticeType = ApplianceEmail.EmailNoticeLevelType.ALERTS_ONLY;
			if (alertsConfig.emailNoticeLevel == 1) {
				noticeType = ApplianceEmail.EmailNoticeLevelType.ALERTS_AND_SOME_NOTICES;
			} else if (alertsConfig.emailNoticeLevel == 2) {
				noticeType = ApplianceEmail.EmailNoticeLevelType.ALERTS_AND_ALL_NOTICES;
			}
			return new ApplianceEmail(alertsConfig.fromAddress, alertsConfig.toAddresses, alertsConfig.smtpHost, alertsConfig.useAuthentication, smtpConnection, alertsConfig.smtpPort, alertsConfig.smtpSslPort, 
            alertsConfig.username, alertsConfig.password, noticeType);
		} catch (Exception e) {
			throw new PelvemexException(e.toString());
		}
	}

	@Override
	public ApplianceAlertCounts getAlertCounts() throws PelvemexException {
        ApplianceAlertCounts ac = new ApplianceAlertCounts();

        try {
    		ac.setNumUnreadAlerts(new GetNotificationCount(false, "n", false, "a").execute());
    	} catch (PersistenceException e) {
    		logger.debug(e.getMessage());
    	}

        try {
           		ac.setNumArchivedAlerts(new GetNotificationCount(false, "ac", false, "a").execute());
           	} catch (Exception e) {
           		logger.debug(e.getMessage());
           	}

        try {
       		ac.setNumInboxAlerts(new GetNotificationCount(true, "ac", false, "a").execute());
       	} catch (Exception e) {
       		logger.debug(e.getMessage());
       	}

        try {
           		ac.setNumArchivedNotices(new GetNotificationCount(false, "ac", false, "n").execute());
           	} catch (Exception e) {
           		logger.debug(e.getMessage());
           	}

        try {
       		ac.setNumInboxNotices(new GetNotificationCount(true, "ac", false, "n").execute());
       	} catch (Exception e) {
       		logger.debug(e.getMessage());
       	}
            return ac;
	}
}
