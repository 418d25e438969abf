/*
 * Holds process-wide static state: the alerts keyed by id, which load replaces wholesale, and the
 * maintenance configuration set last. isInMaintenanceMode copies that configuration into a local
 * once, so its null, enabled and time checks all see one object even if another thread swaps it.
 */
package com.pelvemex.alertmgmt.alert;

import com.pelvemex.platform.config.model.ApplianceMaintenanceConfig;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory copy of the stored alerts and of the appliance maintenance window.
 */
public class AlertCacheManager {
    private static final Map<Long, Alert> alerts = new ConcurrentHashMap<>();
    private static volatile ApplianceMaintenanceConfig maintenanceConfig;

    public static void load(Collection<Alert> stored) {
        // Between this clear and the puts, a concurrent getAlert can find nothing. When two stored
        // alerts share an id, the later one wins.
        alerts.clear();
        for (Alert alert : stored) {
            alerts.put(alert.getId(), alert);
        }
    }

    public static Alert getAlert(long id) {
        return alerts.get(id);
    }

    public static ApplianceMaintenanceConfig getMaintenanceConfig() {
        return maintenanceConfig;
    }

    public static void setMaintenanceConfig(ApplianceMaintenanceConfig config) {
        maintenanceConfig = config;
    }

    /**
     * Whether the time falls inside the enabled maintenance window, ends excluded.
     */
    public static boolean isInMaintenanceMode(Date time) {
        ApplianceMaintenanceConfig config = maintenanceConfig;
        return config != null && config.isEnabled() && time.after(config.getStartTime())
                && time.before(config.getEndTime());
    }
}
