/*
 * Contract for saving a list of disks under an id, either replacing or adding to what is stored,
 * and reading them back for one id or for all ids.
 */
package com.pelvemex.vm.config;

import com.pelvemex.vm.VirtualDisk;

import java.util.List;
import java.util.Map;

public interface VmConfigManager {

    void updateSyncVmFlrConfig(String id, List<VirtualDisk> disks, boolean isReplace) throws VmConfigException;

    Map<String, VirtualDisk> getSyncVmFlrConfig(String id);

    Map<String, List<VirtualDisk>> getAllSyncVmFlrConfigs();
}
