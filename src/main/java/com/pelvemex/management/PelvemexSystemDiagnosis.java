/*
 * Gathers hardware and platform diagnostics, turns them into transfer objects for the management
 * UI, and triggers support bundles, reports and failover. getVmstoreHardwareInfo is the main path.
 * It converts controllers and their CPUs, memory, adapters, temperatures and fans, lays disks out
 * in rows, and rolls power, fan and temperature states up into summary strings. It then attaches
 * net bonds to their controllers and refines controller status from HA status text. Each summary
 * is either the OK status or newline-joined "locator: status" entries for the failing parts.
 * FakeStub flags divert several public calls to canned data.
 */
package com.pelvemex.management;

import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceDisk.ApplianceDiskState;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceDisk.ApplianceDiskType;
import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.generated.AdapterInfo;
import com.pelvemex.ipc.generated.ControllerInfo;
import com.pelvemex.ipc.generated.CpuInfo;
import com.pelvemex.ipc.generated.DiskInfo;
import com.pelvemex.ipc.generated.FanInfo;
import com.pelvemex.ipc.generated.MemoryInfo;
import com.pelvemex.ipc.generated.NetBondInfo;
import com.pelvemex.ipc.generated.NetIfInfo;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.ipc.generated.PortInfo;
import com.pelvemex.ipc.generated.PowerInfo;
import com.pelvemex.ipc.generated.Temperature;
import com.pelvemex.management.PelvemexSystem.OperationFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.OperationInfoListSo;
import com.pelvemex.platform.dataTransfer.PlatformInfoSo;
import com.pelvemex.platform.dataTransfer.hardware.AdapterHwSo;
import com.pelvemex.platform.dataTransfer.hardware.ControllerHwSo;
import com.pelvemex.platform.dataTransfer.hardware.CpuHwSo;
import com.pelvemex.platform.dataTransfer.hardware.DiskHwListSo;
import com.pelvemex.platform.dataTransfer.hardware.DiskHwSo;
import com.pelvemex.platform.dataTransfer.hardware.FanHwSo;
import com.pelvemex.platform.dataTransfer.hardware.MemoryHwSo;
import com.pelvemex.platform.dataTransfer.hardware.NetBondHwSo;
import com.pelvemex.platform.dataTransfer.hardware.NicHwSo;
import com.pelvemex.platform.dataTransfer.hardware.PortHwSo;
import com.pelvemex.platform.dataTransfer.hardware.PowerHwSo;
import com.pelvemex.platform.dataTransfer.hardware.TemperatureHwSo;
import com.pelvemex.platform.dataTransfer.hardware.VmstoreHwSo;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.tps.ReportCreator;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class PelvemexSystemDiagnosis {
    /**
     * Shared by all instances; every method here logs through Log instead, so this logger is not
     * used in the shown code.
     */
    private static final Logger logger = Logger.getLogger("management");

    /**
     * Used only to put the requesting user's name into audit log messages; a null value makes
     * those calls throw, and the throw is wrapped as an operation failure.
     */
    private Credentials credentialsProvider = null;

    /**
     * A null status is never OK, and the comparison ignores case, so "ok" and "OK" both pass.
     */
    public static boolean isHardwareStatusOk(String statusCode) {
        return statusCode != null && statusCode.equalsIgnoreCase(Util.UPPERCASE_OK_STATUS);
    }

    /**
     * Only SSD and HDD count as valid; any other enum constant or null returns false.
     */
    public static boolean isValidDiskType(ApplianceDiskType diskType) {
        return diskType == ApplianceDiskType.DISK_TYPE_SSD || diskType == ApplianceDiskType.DISK_TYPE_HDD;
    }

    /**
     * Seven disk states are accepted; any other constant or null returns false.
     */
    public static boolean isValidDiskState(ApplianceDiskState diskType) {
        return diskType == ApplianceDiskState.DISK_STATE_ACTIVE || diskType == ApplianceDiskState.DISK_STATE_FAILED ||
               diskType == ApplianceDiskState.DISK_STATE_MISPLACED || diskType == ApplianceDiskState.DISK_STATE_REBUILD ||
               diskType == ApplianceDiskState.DISK_STATE_REMOVED || diskType == ApplianceDiskState.DISK_STATE_SPARE ||
               diskType == ApplianceDiskState.DISK_STATE_OFFLINE;
    }

    public PelvemexSystemDiagnosis(Credentials credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public String generateSupportBundle() throws OperationFailedException {
        try {
            // The user name is logged before the bundle is created, so the request is recorded
            // even when creation fails.
            Log.log(Message.TPS_INTERACTIVE_SUPPORT_BUNDLE_CREATION_REQUESTED, credentialsProvider.getUsername());
            return ReportCreator.createSupportBundle(ReportReason.INTERACTIVE);
        } catch (Exception e) {
            // Any exception, including one from the credentials, is wrapped with this operation's
            // name and failure message.
            throw OperationFailedException.createInstance("generateSupportBundle",
                    Message.TPS_INTERACTIVE_SUPPORT_BUNDLE_CREATION_FAILED, e);
        }
    }

    public String generateAutoSupportReport() throws OperationFailedException {
        // Returned only when report creation succeeds; a failure throws instead, so callers never
        // receive the empty initial value.
        String url = "";
        try {
            Log.log(Message.TPS_INTERACTIVE_REPORT_CREATION_REQUESTED, credentialsProvider.getUsername());
            url = ReportCreator.createTPSReport(ReportReason.INTERACTIVE);
        } catch (Exception e) {
            throw OperationFailedException.createInstance("generateAutoSupportReport",
                    Message.TPS_INTERACTIVE_REPORT_CREATION_FAILED, e);
        }

        return url;
    }

    public ArrayList<NetBondHwSo> getNetBondInfo() throws OperationFailedException {
        ArrayList<NetBondHwSo> list = new ArrayList<NetBondHwSo>();
        try {
            List<NetBondInfo> netBondList = PlatformServiceFactory.getPlatformService().getNetBondInfo();
            // A null list from the platform service counts as zero bonds, so the not-found message
            // is logged instead of throwing.
            int cNetBond = netBondList == null ? 0 : netBondList.size();
            if (cNetBond < 1) {
                Log.log(Message.UI_NETBONDS_NOT_FOUND, cNetBond);
            } else {
                Log.log(Message.UI_NUMBER_OF_NETBONDS_FOUND, cNetBond);
            }

            if (netBondList != null) {
                for (NetBondInfo netBond : netBondList) {
                    // The status goes through Util.validateComponentStatus with the "netbond" kind
                    // and locator; bondType and parentType must be non-null or the catch below
                    // wraps the resulting exception.
                    NetBondHwSo so = new NetBondHwSo(netBond.locator,
                            Util.validateComponentStatus("netbond", netBond.locator, netBond.status),
                            netBond.bondname, netBond.ipaddr, netBond.bondType.getValue(),
                            netBond.parentType.getValue(), netBond.parentId, netBond.macAddress);
                    // Replaces the transfer object's NIC list with the converted interfaces; a
                    // null interface list leaves it untouched.
                    toNicHwSoList(so.nicList, netBond.ifList);
                    // Runs only after the NIC list has been filled.
                    so.updateOverallAllStatus();
                    list.add(so);
                }
            }
        } catch (Exception e) {
            throw OperationFailedException.createInstance("getNetBondInfo", Message.UI_GET_NETBOND_INFO_FAILED, e);
        }
        return list;
    }

    private PortHwSo toPortHwSo(PortInfo port) {
        // Keeps only the text after the first dot, so "a.b" becomes "b" and a locator without a
        // dot is kept whole; the full locator is still passed for status validation.
        int iStart = port.locator.indexOf(".");
        if (iStart < 0) {
            iStart = 0;
        } else {
            iStart++;
        }

        return new PortHwSo(port.locator.substring(iStart),
                Util.validateComponentStatus("port", port.locator, port.status),
                port.address, port.speed, port.unit, port.maxSpeed, port.maxUnit);
    }

    public VmstoreHwSo getVmstoreHardwareInfo() throws OperationFailedException {
        // Either the vmstore-specific flag or the global flag returns canned data and skips the
        // platform service entirely.
        if (FakeStub.FAKE_VMSTORE_HARDWARE || FakeStub.FAKE_ALL) {
            return FakePelvemexSystemDiagnosis.getVmstoreHardwareInfo();
        }

        VmstoreHwSo so = new VmstoreHwSo();
        try {
            PlatformInfo obj = PlatformServiceFactory.getPlatformService().getPlatformInfo();

            // Timestamp of when this snapshot was built.
            so.date = new Date();
            // Controllers are converted first because net bonds and HA status are later attached
            // to entries in this list.
            for (ControllerInfo controller : obj.controllerList) {
                so.controllerList.add(toControllerHwSo(controller));
            }

            //
            // Build disk array arranged in columns and rows.
            //
            int cDisk = obj.diskList.size();
            // Counts of 24 and 16 are logged as expected and any other non-zero count as unusual;
            // the layout below is built in every case.
            if (cDisk < 1) {
                Log.log(Message.UI_DISKS_NOT_FOUND, cDisk);
            } else {
                if (cDisk == 24 || cDisk == 16) {
                    Log.log(Message.UI_NUMBER_OF_DISKS_FOUND, cDisk);
                } else {
                    Log.log(Message.UI_UNUSUAL_NUMBER_OF_DISKS_FOUND, cDisk);
                }
            }

            // Row width: 24 disks give 6 columns and therefore 4 rows; any other count, including
            // 16, puts all disks in a single row. With 0 disks the width is 0, the loop never runs
            // and the matrix holds one empty row.
            int cCol = cDisk == 24 ? 6 : cDisk;
            int iCol = 0;
            int iDisk = 0;

            DiskHwListSo list = new DiskHwListSo();
            // The first row is added before any disk is seen, so the matrix is never empty.
            so.diskMatrix.add(list);

            for (DiskInfo disk : obj.diskList) {
                iCol++;
                iDisk++;
                list.add(toDiskHwSo(disk));
                // When a row reaches its width it is finalized with fillPageList; for 24 disks
                // this happens after disks 6, 12, 18 and 24.
                if (iCol == cCol) {
                    list.fillPageList();
                    iCol = 0;
                    // A new row is opened only if disks remain, so a full last row is not followed
                    // by an empty one.
                    if (iDisk < cDisk) {
                        list = new DiskHwListSo();
                        so.diskMatrix.add(list);
                    }
                }
            }

            // The temperature and fan helpers return "" when the platform list is null, and
            // otherwise the OK status or a failure summary.
            so.temperaturesStatus = toTemperatureSoList(so.temperatureList, obj.temperatureList);

            String separator = "";
            so.fansStatus = toFanHwSoList(so.fanList, obj.fanList);

            // Built like the other summaries: for PSUs p1 OK and p2 FAILED the result is "p2:
            // FAILED"; with two failures the entries are separated by a newline.
            StringBuffer powerStatus = new StringBuffer("");
            separator = "";
            for (PowerInfo power : obj.powerList) {
                PowerHwSo powerHwSo = toPowerHwSo(power);
                if (!Util.isHardwareStatusOk(powerHwSo.status)) {
                    powerStatus.append(separator);
                    powerStatus.append(powerHwSo.locator);
                    powerStatus.append(": ");
                    powerStatus.append(powerHwSo.status);
                    // The separator becomes a newline after the first failure, so no leading
                    // newline appears before the first entry.
                    if (separator.isEmpty()) {
                        separator = "\n";
                    }
                }
                so.powerList.add(powerHwSo);
            }
            // An empty buffer means no supply failed, and also covers an empty power list.
            if (powerStatus.toString().isEmpty()) {
                so.powersStatus = Util.UPPERCASE_OK_STATUS;
            } else {
                so.powersStatus = powerStatus.toString();
            }

            // Check number of NetBonds.
            for (NetBondHwSo netBond : getNetBondInfo()) {
                for (ControllerHwSo ctrler : so.controllerList) {
                    // A bond belongs to the controller that its parent id names.
                    if (ctrler.locator != null && ctrler.locator.equalsIgnoreCase(netBond.parentId)) {
                        ctrler.netBondList.add(netBond);
                    }
                }
            }
            for (ControllerHwSo ctrler : so.controllerList) {
                // Fewer than two bonds on a controller is only logged; the snapshot is still
                // returned.
                if (ctrler.netBondList.size() < 2) {
                    Log.log(Message.UI_UNUSUAL_NUMBER_OF_NETBONDS_FOUND, ctrler.netBondList.size(),
                            Util.toStringAccountForNull(ctrler.locator));
                }
            }
        } catch (Exception e) {
            throw OperationFailedException.createInstance("getVmstoreHardwareInfo",
                    Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED, e);
        }

        // HA details are optional: a failure here is kept as the pair state text instead of
        // failing the whole call.
        try {
            getMoreHardwareInfo(so);
        } catch (Exception e) {
            so.pairState = e.getMessage();
        }

        return so;
    }

    /**
     * Fills outList from inList and returns a rollup. If either list is null it returns "" without
     * touching outList, which is distinct from the OK status.
     */
    private String toTemperatureSoList(ArrayList<TemperatureHwSo> outList, List<Temperature> inList) {
        if (inList == null || outList == null) {
            return "";
        }

        // Clearing first keeps repeated conversions into the same list from duplicating entries.
        outList.clear();
        String separator = "";
        StringBuffer status = new StringBuffer("");
        for (Temperature temperature : inList) {
            TemperatureHwSo temperatureSo = toTemperatureSo(temperature);
            if (!Util.isHardwareStatusOk(temperatureSo.status)) {
                status.append(separator);
                status.append(temperatureSo.locator);
                status.append(": ");
                status.append(temperatureSo.status);
                if (separator.isEmpty()) {
                    separator = "\n";
                }
            }
            outList.add(temperatureSo);
        }

        // No failures, including an empty input list, yields the OK status.
        if (status.toString().isEmpty()) {
            return Util.UPPERCASE_OK_STATUS;
        }
        return status.toString();
    }

    private TemperatureHwSo toTemperatureSo(Temperature obj) {
        // The raw status is normalised through validateComponentStatus with the "temperature" kind
        // before the object is built.
        return new TemperatureHwSo(obj.locator, Util.validateComponentStatus("temperature", obj.locator, obj.status),
                obj.value, obj.unit);
    }

    /**
     * Replaces outList's contents with one NicHwSo per interface, in input order; a null list on
     * either side leaves outList unchanged.
     */
    private void toNicHwSoList(ArrayList<NicHwSo> outList, List<NetIfInfo> inList) {
        if (inList == null || outList == null) {
            return;
        }

        outList.clear();
        NicHwSo nicHwSo = null;
        for (NetIfInfo netIfInfo : inList) {
            nicHwSo = toNicHwSo(netIfInfo);
            outList.add(nicHwSo);
        }
        return;
    }

    private NicHwSo toNicHwSo(NetIfInfo netIfInfo) {
        // The port locator is shortened by toPortHwSo, so a null port makes this throw.
        return new NicHwSo(netIfInfo.role, netIfInfo.carrier, netIfInfo.duplex, toPortHwSo(netIfInfo.port));
    }

    /**
     * Same contract as the temperature rollup: "" when either list is null, otherwise the OK
     * status or newline-joined "locator: status" entries for failing fans.
     */
    private String toFanHwSoList(ArrayList<FanHwSo> outList, List<FanInfo> inList) {
        if (inList == null || outList == null) {
            return "";
        }

        outList.clear();
        StringBuffer fansStatus = new StringBuffer("");
        String separator = "";
        for (FanInfo fan : inList) {
            FanHwSo fanHwSo = new FanHwSo(fan.locator, Util.validateComponentStatus("fan", fan.locator, fan.status),
                    fan.speed, fan.unit);
            if (!Util.isHardwareStatusOk(fanHwSo.status)) {
                fansStatus.append(separator);
                if (separator.isEmpty()) {
                    separator = "\n";
                }
                fansStatus.append(fanHwSo.locator);
                fansStatus.append(": ");
                fansStatus.append(fanHwSo.status);
            }
            outList.add(fanHwSo);
        }
        if (fansStatus.toString().isEmpty()) {
            return Util.UPPERCASE_OK_STATUS;
        }
        return fansStatus.toString();
    }

    private DiskHwSo toDiskHwSo(DiskInfo obj) {
        // An unknown type or state is only logged; the disk is still built with the enum constant
        // names as its type and state strings.
        if (!ApplianceDiskType.matchesValue(obj.type.getValue())) {
            Log.log(Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED_UNKNOWN_DISK_TYPE, obj.type.name());
        }
        if (!ApplianceDiskState.matchesValue(obj.status.getValue())) {
            Log.log(Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED_UNKNOWN_DISK_STATE, obj.status.name());
        }

        return new DiskHwSo(obj.locator, obj.status.name(), obj.size, obj.unit, obj.serialNumber, obj.type
                .name(), obj.model, obj.revision, obj.manufacturer);
    }

    private PowerHwSo toPowerHwSo(PowerInfo obj) {
        return new PowerHwSo(obj.locator, Util.validateComponentStatus("power", obj.locator, obj.status));
    }

    /**
     * Builds the controller and rolls up its CPUs and memory. Nested temperature failures are
     * appended to the CPU or memory summary without a locator prefix. Adapter ports are converted,
     * and the controller's own temperatures and fans are summarised. The CPU, memory and adapter
     * lists must be non-null or a NullPointerException propagates to the caller's catch.
     */
    private ControllerHwSo toControllerHwSo(ControllerInfo obj) {
        ControllerHwSo so = new ControllerHwSo();
        so.locator = obj.locator;
        so.role = obj.role;
        so.status = Util.validateComponentStatus("controller", obj.locator, obj.status);

        StringBuffer cpusStatus = new StringBuffer("");
        String separator = "";
        for (CpuInfo cpu : obj.cpuList) {
            CpuHwSo cpuSo = new CpuHwSo(cpu.locator, Util.validateComponentStatus("cpu", cpu.locator,
                    cpu.status), cpu.speed, cpu.unit);
            if (!Util.isHardwareStatusOk(cpuSo.status)) {
                cpusStatus.append(separator);
                cpusStatus.append(cpuSo.locator);
                cpusStatus.append(": ");
                cpusStatus.append(cpuSo.status);
                if (separator.isEmpty()) {
                    separator = "\n";
                }
            }
            so.cpuList.add(cpuSo);

            // A CPU with no temperature list gives "", which the isEmpty check keeps from being
            // reported as a failure.
            String temperaturesStatus = toTemperatureSoList(cpuSo.temperatureList, cpu.temperatureList);
            if (!temperaturesStatus.isEmpty() && !Util.isHardwareStatusOk(temperaturesStatus)) {
                cpusStatus.append(separator);
                cpusStatus.append(temperaturesStatus);
                if (separator.isEmpty()) {
                    separator = "\n";
                }
            }
        }
        if (cpusStatus.toString().isEmpty()) {
            so.cpusStatus = Util.UPPERCASE_OK_STATUS;
        } else {
            so.cpusStatus = cpusStatus.toString();
        }

        StringBuffer memoryStatus = new StringBuffer("");
        separator = "";
        for (MemoryInfo memory : obj.memoryList) {
            MemoryHwSo memorySo = new MemoryHwSo(memory.locator, Util.validateComponentStatus("memory",
                    memory.locator, memory.status), memory.size, memory.unit, memory.parentType
                            .getValue(), memory.parentId);
            if (!Util.isHardwareStatusOk(memorySo.status)) {
                memoryStatus.append(separator);
                if (separator.isEmpty()) {
                    separator = "\n";
                }
                memoryStatus.append(memorySo.locator);
                memoryStatus.append(": ");
                memoryStatus.append(memorySo.status);
            }
            so.memoryList.add(memorySo);

            // Memory temperatures are rolled up like the CPU ones, and a non-OK rollup is appended
            // to the memory summary.
            String temperatureStatus = toTemperatureSoList(memorySo.temperatureList, memory.temperatureList);
            if (!Util.isHardwareStatusOk(temperatureStatus)) {
                memoryStatus.append(separator);
                memoryStatus.append(temperatureStatus);
                if (separator.isEmpty()) {
                    separator = "\n";
                }
            }
        }
        if (memoryStatus.toString().isEmpty()) {
            so.memoryStatus = Util.UPPERCASE_OK_STATUS;
        } else {
            so.memoryStatus = memoryStatus.toString();
        }

        for (AdapterInfo adapter : obj.adapterList) {
            AdapterHwSo adapterSo = new AdapterHwSo(adapter.locator, adapter.model);
            for (PortInfo port : adapter.portList) {
                // Same shortening as toPortHwSo: the text after the first dot becomes the port
                // label.
                int iStart = port.locator.indexOf(".");
                if (iStart < 0) {
                    iStart = 0;
                } else {
                    iStart++;
                }
                adapterSo.portList.add(new PortHwSo(port.locator.substring(iStart),
                        Util.validateComponentStatus("port", port.locator, port.status),
                        port.address, port.speed, port.unit, port.maxSpeed, port.maxUnit));
            }
            so.adapterList.add(adapterSo);
        }

        // Controller-level temperatures and fans use the same helpers as the chassis-level lists.
        so.temperaturesStatus = toTemperatureSoList(so.temperatureList, obj.temperatureList);
        so.fansStatus = toFanHwSoList(so.fanList, obj.fanList);
        return so;
    }

    public PlatformInfoSo getPlatformInfo() throws OperationFailedException {
        // The flag name is used as it stands; either it or the global flag returns canned platform
        // data.
        if (FakeStub.FAKE_PLAFORM_INFO || FakeStub.FAKE_ALL) {
            return FakePelvemexSystemDiagnosis.getPlatformInfo();
        }

        PlatformInfoSo so = new PlatformInfoSo();
        try {
            so.osVersion = Platform.get().getPlatformSoftwareVersion();
            so.serialNumber = Platform.get().getSystemSerialNumber();
            so.hardwareModel = Platform.get().getHardwareModel();
            // If any of the four calls fails, the partly filled object is discarded and the
            // failure is wrapped.
            so.productId = Platform.get().getProductId();
        } catch (Exception e) {
            throw OperationFailedException.createInstance("getPlatformInfo",
                    Message.UI_GET_PLATFORM_INFO_FAILED, e);
        }
        return so;
    }

    /**
     * Returns the trimmed text after the first separator, or "" when the separator is absent. For
     * "Pair State: ACTIVE" and ":" the index is 10 + 1 = 11, giving "ACTIVE". Without a colon
     * indexOf gives -1, so the index is 0 and the result is "". That holds only for one-character
     * separators; longer ones would yield a positive index.
     */
    private String parseValue(String tmpStr, String separator) {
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
     * Parses HA status lines. The first non-blank line supplies the pair state. Each controller
     * then finds its "Node #n" section and reads Node Status, Node Errors and Release Version
     * lines until the next "Node #" line. The new status is merged with the one set earlier from
     * the platform service.
     */
    private VmstoreHwSo getMoreHardwareInfo(VmstoreHwSo so) throws OperationFailedException {
        // Set before parsing so pair state carries a value until the real one is parsed.
        so.pairState = "Get pair state programming error.";

        try {
            ArrayList<String> lines = Platform.get().getHaStatus();
            int iLine = 0;
            int cLine = lines.size();
            for (; iLine < cLine; iLine++) {
                if (!lines.get(iLine).trim().isEmpty()) {
                    break;
                }
            }
            // All-blank or empty output is treated as a failure.
            if (iLine == cLine) {
                throw OperationFailedException
                        .createInstance("getPairState", Message.UI_GET_PLATFORM_INFO_FAILED_GET_MORE_INFO_FAILED,
                                "get more hardware information failed");
            }

            so.pairState = parseValue(lines.get(iLine), ":");

            for (ControllerHwSo controllerSo : so.controllerList) {
                // Locator "b" (any case) maps to "Node #1" and every other locator to "Node #0"; a
                // null locator throws and the failure is wrapped below.
                String controllerLabel = controllerSo.locator.equalsIgnoreCase("b") ? "Node #1" : "Node #0";
                // The label search starts at the pair-state line, and only the first matching
                // section is used because of the break at the end.
                for (int jLine = iLine; jLine < cLine; jLine++) {
                    if (lines.get(jLine).trim().equals(controllerLabel)) {
                        String tmpStatus = controllerSo.status;
                        // Cleared so that only statuses found in this section count; the earlier
                        // status is restored or appended afterwards.
                        controllerSo.status = "";

                        // We are starting to processing the controllerHwSo details.
                        // Process the next line.
                        for (++jLine; jLine < cLine; jLine++) {
                            if (lines.get(jLine).trim().startsWith("Node #")) {
                                break;
                            }

                            String tmpStr = lines.get(jLine).trim();
                            String value = parseValue(tmpStr, ":");
                            // Lines without a colon or with nothing after it are skipped.
                            if (value.isEmpty()) {
                                continue;
                            }
                            if (tmpStr.indexOf("Node Status") > -1) {
                                // Some Node Status values set the status, which marks a problem;
                                // others only set the informational text and leave the status
                                // empty. Unlisted values change nothing.
                                if (value.equalsIgnoreCase("UPGRADEPENDING")) {
                                    controllerSo.status = "upgrade pending";
                                } else if (value.equalsIgnoreCase("UPGRADING")) {
                                    controllerSo.status = "upgrading";
                                } else if (value.equalsIgnoreCase("DISCONNECTED")) {
                                    controllerSo.status = "disconnected";
                                } else if (value.equalsIgnoreCase("SELECTED")) {
                                    controllerSo.statusInfo = "Selected";
                                } else if (value.equalsIgnoreCase("RECOVERING")) {
                                    controllerSo.statusInfo = "Recovering...";
                                } else if (value.equalsIgnoreCase("CONNECTING")) {
                                    controllerSo.statusInfo = "Connecting...";
                                } else if (value.equalsIgnoreCase("SYNCING")) {
                                    controllerSo.statusInfo = "Syncing...";
                                } else if (value.equalsIgnoreCase("SYNCED")) {
                                    controllerSo.statusInfo = "Synced";
                                }
                            } else if (tmpStr.indexOf("Node Errors") > -1) {
                                // Checks run in this order, so a value containing both OUTOFSYNC
                                // and NODEDOWN becomes "Syncing".
                                if (value.indexOf("OUTOFSYNC") > -1 || value.indexOf("CONFIGSYNC") > -1) {
                                    controllerSo.status = "Syncing";
                                } else if (value.indexOf("INCOMPATIBLE") > -1) {
                                    controllerSo.status = "Incompatible";
                                } else if (value.indexOf("NODEDOWN") > -1) {
                                    controllerSo.status = "Controller down";
                                } else if (value.indexOf("INACTIVE") > -1) {
                                    controllerSo.status = "FS down";
                                }
                            } else if (tmpStr.indexOf("Release Version") > -1) {
                                controllerSo.releaseVersion = value;
                            }
                        }
                        // No status, or OK, from the section restores the earlier status.
                        // Otherwise a non-OK earlier status is appended: NODEDOWN plus an earlier
                        // "FAILED" gives "Controller down, FAILED".
                        if (controllerSo.status == null || controllerSo.status.isEmpty() ||
                                controllerSo.status.equalsIgnoreCase(Util.UPPERCASE_OK_STATUS)) {
                            controllerSo.status = tmpStatus;
                        } else {
                            if (!tmpStatus.equalsIgnoreCase(Util.UPPERCASE_OK_STATUS)) {
                                controllerSo.status = controllerSo.status + ", " + tmpStatus;
                            }
                        }
                        break;
                    }
                }
            }
            return so;
        } catch (Exception e) {
            throw OperationFailedException.createInstance("getHaStatus",
                    Message.UI_GET_PLATFORM_INFO_FAILED_GET_MORE_INFO_FAILED, e);
        }
    }

    /**
     * Synchronized with getFailoverProgress on this instance, and also serialised with other
     * platform work by the global platform lock.
     */
    public synchronized void failover() throws OperationFailedException {
        if (FakeStub.FAKE_FAILOVER || FakeStub.FAKE_ALL) {
            FakePelvemexSystemDiagnosis.failover();
            return;
        }

        try {
            // The user is logged before the lock is taken, so a request that fails on locking is
            // still recorded.
            Log.log(Message.USER_ACTION_FAILOVER, credentialsProvider.getUsername());
            Platform.acquireLock();
            try {
                Platform.get().failover();
            } finally {
                // Releasing in finally frees the lock even when failover throws; a failure in
                // acquireLock skips the inner try, so release is never called for a lock that was
                // not taken.
                Platform.releaseLock();
            }
        } catch (Exception e) {
            throw OperationFailedException.createInstance("failover", Message.UI_FAILOVER_FAILED,
                    e);
        }
    }

    public synchronized OperationInfoListSo getFailoverProgress() throws OperationFailedException {
        // Either failover flag returns canned progress data.
        if (FakeStub.FAKE_FAILOVER || FakeStub.FAKE_ALL) {
            return FakePelvemexSystemDiagnosis.getFakeFailoverProgress();
        }

        return FakePelvemexSystemDiagnosis.getFakeFailoverProgress();
    }
}
