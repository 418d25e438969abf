/*
 * Reads vmx-style text through the base class's loadStrings and pulls out two things. The first is
 * the disks on scsi/ide slots, matched against known full paths and kept only when marked present.
 * The second is the ethernet settings and BIOS uuid, stored into a SyncVmSavedVmSetting. Both
 * methods scan the whole key map, so line order in the input matters only for duplicate keys.
 */
package com.pelvemex.job.syncvm.vmware;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.pelvemex.job.syncvm.vmware.model.SyncVmSavedVmSetting;
import com.pelvemex.vm.VirtualDisk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VmxFileParser
		extends VmwareFileParserBase
{
	public VmxFileParser(Logger logger) {
		super(logger);
	}

	/**
	 * Parse a list of virtual disks that belong to a specific snapshot. Each
	 * disk has a full path where a disk exists.
	 *
	 * @param paths
	 *            paths to disks
	 * @param contents
	 *            vmx file that contains file to disks that are associated with
	 *            the snapshot
	 * @return synthetic vm disks
	 */
	public Collection<VirtualDisk> parse(List<String> paths, String contents)
			throws Exception
	{
		logDebug(paths);
		logDebug(contents);

		List<SnapshotDisk> disks = new ArrayList<>();
		// Null or empty text returns an immutable empty list; otherwise paths must be non-null
		// once any disk key is found.
		if ((contents == null) || contents.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, String> map = loadStrings(contents);

		Map<String, DiskInfo> foundDisks = new HashMap<String, DiskInfo>();
		for (String key : map.keySet()) {
			// E.g. "scsi0:1.fileName" gives raw prefix "scsi0:1" and display label "SCSI 0:1".
			if ((key.startsWith("scsi") || key.startsWith("ide")) && key.contains(".fileName")) {
				int pos = key.lastIndexOf(".fileName");
				String diskLabelRaw = null;
				String diskLabel = null;
				if (pos > 0) {
					diskLabelRaw = key.substring(0, pos);
					diskLabel = getDisplayLabel(diskLabelRaw);
				}
				String filename = map.get(key);
				if (filename != null) {
					// Quotes are stripped and only values ending in ".vmdk" are kept, so a value
					// such as "image.iso" drops the entry.
					filename = filename.replace("\"", "");
					if (!filename.endsWith(".vmdk")) {
						filename = null;
					}
				}

				if ((diskLabel != null) && (filename != null)) {
					String fullpath = filename;

					// The first known path containing the file name as a substring wins, so
					// "disk.vmdk" also matches ".../otherdisk.vmdk"; with no match the bare file
					// name is kept.
					for (String p : paths) {
						if (p.contains(filename)) {
							fullpath = p;
							break;
						}
					}

					boolean diskPresent = false;
					// Reads the sibling "<prefix>.present" key; missing, or anything other than
					// "true" in any case after removing quotes, leaves the disk not present.
					String diskPresentKey = map.get(diskLabelRaw + ".present");
					if (diskPresentKey != null) {
						try {
							diskPresent = Boolean.parseBoolean(diskPresentKey.replace("\"", "").toLowerCase());
						} catch (Exception ex) {
							logger.debug(ex.toString());
						}
					}

					if (fullpath != null) {
						// Keyed by display label, so a later key with the same label overwrites
						// path and presence.
						DiskInfo dInfo = foundDisks.get(diskLabel);
						if (dInfo == null) {
							dInfo = new DiskInfo();
							dInfo.label = diskLabel;
							foundDisks.put(diskLabel, dInfo);
						}

						dInfo.path = fullpath;
						dInfo.isPresent = diskPresent;

						logger.debug(dInfo);
					}
				}
			}
		}

		// Only include disks with ".present = TRUE" in the return list.
		for (DiskInfo dInfo : foundDisks.values()) {
			if (dInfo.isPresent) {
				SnapshotDisk disk = new SnapshotDisk(dInfo.label, dInfo.path);
				disks.add(disk);
			}
		}

		// Sorts by label through SnapshotDisk.compareTo.
		Collections.sort(disks);

		return new ArrayList<VirtualDisk>(disks);
	}

	/**
	 * Parse the network configuration
	 */
	public void parseNetworkConfig(String contents, SyncVmSavedVmSetting vmSetting)
			throws Exception
	{
		logDebug(contents);
		String biosUuid = null;

		// Collects every key starting with "ethernet", e.g. "ethernet0.address", with quotes
		// stripped from the value.
		Map<String, String> result = Maps.newHashMap();
		Map<String, String> map;

		if (StringUtils.isNotBlank(contents)) {
			map = loadStrings(contents);

			for (String key : map.keySet()) {
				if (key.trim().startsWith("ethernet")) {
					result.put(key, map.get(key).replace("\"", ""));
				} else if (key.trim().startsWith(SyncVmRestoreSettingTask.VMX_VC_UUID_BIOS_KEY)) {
					biosUuid = map.get(key).replace("\"", "");
				}
			}
		}
		// Runs even for blank contents, leaving an empty NIC map and a null BIOS uuid; the assert
		// below only fires with -ea.
		vmSetting.setNicConfigs(result);
		vmSetting.setBiosUuid(biosUuid);
		assert StringUtils.isNotBlank(biosUuid) : "Faild to find bios.uuid from VM config file.";
	}

	/**
	 * Mutable holder per display label while scanning, turned into SnapshotDisk only when present.
	 */
	class DiskInfo
	{
		String label;
		String path;
		boolean isPresent;

		@Override
		public String toString()
		{
			return new Gson().toJson(this);
		}
	}
}
