/*
 * Keeps the appliance's feature licenses in memory, mirrored from the persistence service, and
 * answers whether a replication or encryption feature may be used. Permanent licenses are held in
 * one map keyed by id and trial licenses in another keyed by feature; both are rebuilt from stored
 * records at service start, after which keys from a factory file are installed. Adding, deleting,
 * activating or expiring a license writes the record first, then updates the maps, then resumes or
 * pauses asynchronous, cloud or synchronous replication through the replication and service-group
 * managers. A periodic timer, daily by default and started once the thrift server is up,
 * recomputes trial time left, raises reminders and expiry alerts, and counts down the grace period
 * before replication configuration may be removed. Events drive the lifecycle: becoming HA primary
 * restarts the service, and a sync replication group turning primary pauses it when unlicensed.
 */
package com.pelvemex.license;

import static com.pelvemex.util.Log.Message.*;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.License.LicenseFeatureType;
import com.pelvemex.api.rest.v310.dto.domain.License.LicenseModelType;
import com.pelvemex.api.rest.v310.dto.domain.LicenseActivationState;
import com.pelvemex.api.rest.v310.dto.domain.beans.license.TrialPeriodSummary;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventPriority;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.repl.ReplConfigCleanupException;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.securevm.model.EncryptionStatus;
import com.pelvemex.securevm.model.EncryptionStatus.EncryptionState;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.snapshot.CloudReplException;
import com.pelvemex.svg.event.ServiceGroupStateChangedEvent;
import com.pelvemex.svg.event.ServiceGroupStateChangedEvent.State;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Singleton that serves management start and stop calls and receives events; most methods that
 * change the maps or counters are synchronized on the instance, while readers such as
 * getLicenseList and checkHasValidLicenseForFeature read the maps without that lock.
 */
public class LicenseManager implements ManagementService, EventSubscriber {

    /**
     * Path of the factory key file read by initialInstallLicenses; each non-blank line not
     * starting with # is taken as a license key, and the file is deleted only after the whole loop
     * completes without an exception.
     */
    public static String sManufacturingLicensesFilename = "/var/pgsql/factory-licenses/licenses.txt";

    // Persistence information.
    protected static final long COMPACT_LIMIT = 16 * 1024 * 1024; // 16MB.
    /**
     * Both limits are passed to persistence.register for the License type in init.
     */
    protected static final int FILES_LIMIT = 2;

    protected static Logger logger = Logger.getLogger("license");

    /**
     * Lazily created by getInstance and replaceable through set.
     */
    private static LicenseManager instance = null;

    // Objects related to persistence.
    protected final Object licenseMapLock = new Object();
    /**
     * Permanent licenses keyed by license id, plus permanent-evaluation keys promoted to ACTIVE by
     * updateLicenseMap; deleted records are removed from this map rather than kept.
     */
    protected Map<String, License> licenseMapCache = new HashMap<>();
    /**
     * Held only around the put in persistEvalLicenseAndUpdateCache, just as licenseMapLock guards
     * only the put or remove in persistLicense.
     */
    protected final Object evalLicenseMapLock = new Object();
    /**
     * Trial licenses keyed by feature name, so at most one trial per feature; entries keep their
     * state, INACTIVE, ACTIVE or EXPIRED, instead of being removed.
     */
    protected Map<String, License> evalLicenseMapCache = new HashMap<>();
    protected PersistenceService persistence;
    /**
     * False until onServerStart finishes and reset by onServerStop;
     * processSyncReplSecondaryChangedToPrimaryEvent does nothing while it is false.
     */
    protected boolean isReady;
    /**
     * Created in init; its applianceModelName and applianceOSVersion fields are filled only when
     * FS_THRIFT_SERVER_STARTED arrives.
     */
    protected LicenseValidator licenseValidator;
    protected String taskTimerName = "license-task-runner";
    /**
     * Replaced by initializeLicenseTaskRunner and cancelled and cleared by onServerStop.
     */
    protected Timer taskTimer;

    // Maintenance.
    protected static final long TASK_TIMER_INTERVAL_MS = Constants.getAsLong(
            "pelvemex.license.task.runner.time.ms", 24 * 60 * 60 * 1000L);
    // Evaluation
    protected static final long EVALUATION_PERIOD = Constants.getAsLong("pelvemex.license.eval.expiration.ms", 30 * 24 * 60 * 60 * 1000L);
    /**
     * Reminder thresholds in milliseconds, read in order by updateEvalLicenseExpiry; the default
     * list becomes 14400, 4320 and 1440 minutes left, and each can fire once per feature.
     */
    protected static final String[] EVALUATION_EXPIRATION_REMINDER_TIME = Constants.getAsArray(
            "pelvemex.license.eval.expiration.reminder.time.ms", "864000000,259200000,86400000");
    protected static final long EVAL_LICENSE_USAGE_MESSAGE_TIME = Constants.getAsLong(
            "pelvemex.license.eval.dashboard.time.usage.ms", 24 * 60 * 60 * 1000L);
    /**
     * Threshold for the banner built by getEvalLicenseNotification; the default 86400000 ms is
     * 1440 minutes and is shown there as 1 day.
     */
    protected static final long EVAL_LICENSE_EXPIRE_MESSAGE_TIME = Constants.getAsLong(
            "pelvemex.license.eval.dashboard.time.expiry.ms", 24 * 60 * 60 * 1000L);
    /**
     * Grace period, in the same unit as TASK_TIMER_INTERVAL_MS, before the replication
     * configuration of an unlicensed feature may be cleaned up; the default 864000000 fits in an
     * int.
     */
    protected static final int EVALUATION_EXPIRY_REPL_CONFIG_REMOVAL_TIME = Constants.getAsInt(
            "pelvemex.license.eval.expiration.replconfig.removal.time.ms", 10 * 24 * 60 * 60 * 1000);
    protected static final long ONE_MINUTE_TIME_IN_MS = 60 * 1000L;

    /**
     * Remaining grace per feature; each timer run subtracts TASK_TIMER_INTERVAL_MS, and once the
     * value goes below zero the entry is removed, which isCleanUpReplConfigRequired reads as
     * permission to clean up.
     */
    Map<LicenseFeatureType, Integer> featureConfigRemovalCountDownForLicenses = new HashMap<>();
    /**
     * Per feature, how many reminder thresholds have already fired, which is also the index where
     * the next reminder search starts.
     */
    Map<LicenseFeatureType, Integer> numberOFRemindersThrownForFeature = new HashMap<>();

    /**
     * The four features for which trial licenses are created; each type name equals its constant
     * name, so both ways of matching by name accept the same strings.
     */
    private enum EvalLicenseFeatureType {
        REPL(1, "REPL"), SYNC(4, "SYNC"), CLDC(6, "CLDC"), SRPL(7, "SRPL");

        private int typeCode;
        private String typeName;

        private EvalLicenseFeatureType(int typeCode, String typeName) {
            this.typeCode = typeCode;
            this.typeName = typeName;
        }

        /**
         * Case-insensitive match on constant name or type name; an unknown name throws
         * IllegalArgumentException, and a null name throws NullPointerException because it is the
         * receiver of equalsIgnoreCase.
         */
        public static EvalLicenseFeatureType getType(String name) throws IllegalArgumentException {
            for (EvalLicenseFeatureType type : EvalLicenseFeatureType.values()) {
                if (name.equalsIgnoreCase(type.name()) || name.equalsIgnoreCase(type.typeName)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Eval License feature type'" + name + "' does not match available features.");
        }

        /**
         * Linear search by numeric code, so 6 returns CLDC; an unknown code throws.
         */
        public static EvalLicenseFeatureType getTypeByCode(int code) {
            for (EvalLicenseFeatureType type : EvalLicenseFeatureType.values()) {
                if (type.typeCode == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unrecognized license feature type");
        }

        /**
         * Same matching as getType but answers false instead of throwing, and a null name yields
         * false because the constants are the receivers.
         */
        public static boolean isValidEvalLicenseFeatureType(String name) {
            for (EvalLicenseFeatureType type : EvalLicenseFeatureType.values()) {
                if (type.name().equalsIgnoreCase(name) || type.typeName.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Creation is synchronized on the class so concurrent first calls build one instance; passing
     * null to set makes the next call build a new manager.
     */
    public static LicenseManager getInstance() {
        synchronized (LicenseManager.class) {
            if (instance == null) {
                instance = new LicenseManager();
            }
        }
        return instance;
    }

    /**
     * The caches stay empty and the service not ready until onServerStart calls updateLicenseMap.
     */
    protected LicenseManager() {
        isReady = false;
        persistence = PersistenceService.getInstance();
        init();
    }

    public static void set(LicenseManager manager) {
        instance = manager;
    }

    /**
     * Registers the License type with persistence, builds the validator and subscribes to the
     * three event types handled in accept; it runs from the constructor.
     */
    protected void init() {
        persistence.register(License.class, COMPACT_LIMIT, FILES_LIMIT);

        licenseValidator = new LicenseValidator(true);
        EventSelector filter = new EventSelector();
        filter.select(EventType.FS_THRIFT_SERVER_STARTED);
        filter.select(EventType.HA_BECOME_PRIMARY);
        filter.select(EventType.SYNC_REPL_STATE_CHANGED);
        EventService.getInstance().subscribe(this, filter, null);
    }

    /**
     * The three checks are independent and each handles only its own event type; the first two log
     * failures instead of throwing.
     */
    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();

        if (type == EventType.HA_BECOME_PRIMARY) {
            try {
                Log.log(SERVICE_STARTING, "Got HA_BECOME_PRIMARY event, starting LicenseManagerService");
                // Stopping first cancels any running timer and clears isReady before the caches
                // are rebuilt; onServerStart does not restart the timer, which is started again
                // only by FS_THRIFT_SERVER_STARTED.
                onServerStop();
                onServerStart();
                Log.log(SERVICE_STARTED, "LicenseManagerService started successfully");
            } catch (Throwable t) {
                Log.log(SERVICE_START_FAILED, "LicenseManagerService", "Failed to start LicenseManagerService when application becomes primary: "
                        + Log.backtrace(t));
            }
        }

        if (type == EventType.FS_THRIFT_SERVER_STARTED) {
            try {
                // The platform values are cached on the validator before the timer starts, so its
                // first immediate run sees them; if either call throws, the timer is not started.
                licenseValidator.applianceModelName = PlatformServiceFactory.getPlatformService().getPlatformInfo().getModelName();
                licenseValidator.applianceOSVersion = Platform.get().getPlatformSoftwareVersion();
                initializeLicenseTaskRunner();
            } catch (ExecFailedException e) {
                Log.log(Log.Message.UI_GET_PLATFORM_INFO_FAILED, e.toString());
            } catch (PelvemexThriftException e) {
                Log.log(SERVICE_START_FAILED, "License manager failed to cache the appliance model name.");
            } catch (TException e) {
                Log.log(SERVICE_START_FAILED, "License manager failed to cache the appliance model name.");
            }
        }

        if (type == EventType.SYNC_REPL_STATE_CHANGED) {
            // The cast relies on every SYNC_REPL_STATE_CHANGED event being a
            // ServiceGroupStateChangedEvent; only a change to PRIMARY is acted on.
            ServiceGroupStateChangedEvent syncReplChangedEvent = (ServiceGroupStateChangedEvent) event;
            logger.debug("Got SYNC_REPL_STATE_CHANGED event with new state : " + syncReplChangedEvent.getState());
            if (syncReplChangedEvent.getState() == State.PRIMARY) {
                processSyncReplSecondaryChangedToPrimaryEvent((ServiceGroupStateChangedEvent) event);
            }
        }
    }

    /**
     * Pauses all sync replication when a group becomes primary on an appliance with no SRPL grant
     * from a permanent key, MSTR or an active trial; a failure is logged as an alert, not thrown.
     */
    protected void processSyncReplSecondaryChangedToPrimaryEvent(ServiceGroupStateChangedEvent event) {
        if (isReady() && !checkHasValidLicenseForFeature(LicenseFeatureType.SRPL)) {
            // Pause all the sync replication if any on the VMstore.
            try {
                getServiceGroupManager().pauseAllSyncRepl();
                Log.log(LICENSE_SYNCREPL_PAUSE_ALERT);
            } catch (PelvemexException e) {
                Log.log(LICENSE_SYNCREPL_PAUSE_FAILURE_ALERT, Util.getMessage(e));
            }
        }
    }

    /**
     * Order matters: caches are rebuilt, then factory keys are installed against them so known
     * keys are skipped, then grace countdowns are seeded from the result, then each unlicensed
     * kind of replication is paused. isReady is set and LICENSE_SERVICE_STARTED published only
     * after all of this; an ExecFailedException from updateLicenseMap escapes and skips every
     * later step.
     */
    @Override
    public void onServerStart() throws Exception {
        Log.log(SERVICE_STARTING, "LicenseManagerService");

        // Recreate in memory model from public data objects from JSON-DB.
        try {
            // On IOException the caches stay empty, because updateLicenseMap clears them before
            // reading, and startup continues as if no licenses were stored.
            updateLicenseMap();
        } catch (IOException e) {
            Log.log(Log.Message.LICENSE_READ_ERROR, "Failed to load object from JSON-DB. " + e.toString());
        }
        initialInstallLicenses();
        // Must follow updateLicenseMap, which clears the countdown map.
        initiallizeReplConfigRemovalCountDown();

        try {
            // Each pause is wrapped on its own so a failure for one kind of replication does not
            // stop the others from being checked.
            if (!checkHasValidLicenseForFeature(LicenseFeatureType.REPL)) {
                ReplManager.getInstance().pauseAllReplicationAysncOnly();
            }
        } catch (PelvemexException e) {
            logger.debug("Failed to pause assync replication for missing license on server start" + Log.backtrace(e));
        }

        try {
            if (!checkHasValidLicenseForFeature(LicenseFeatureType.CLDC)) {
                ReplManager.getInstance().pauseAllReplicationCloudOnly();
            }
        } catch (PelvemexException e) {
            logger.debug("Failed to pause cloud replication for missing license on server start" + Log.backtrace(e));
        }

        // Pause all the sync replication.
        try {
            if (!checkHasValidLicenseForFeature(LicenseFeatureType.SRPL)) {
                handleSyncReplPauseOnLicenseRemovalOrExpiry(LicenseFeatureType.SRPL, "service restart", "SRPL");
            }
        } catch (Exception e) {
            logger.debug("Failed to pause sync repl for missing license on startup" + Log.backtrace(e));
        }

        isReady = true;
        Log.log(SERVICE_STARTED, "LicenseManagerService");

        // Send the notification that the License Manager service is started.
        Event event = new Event(EventType.LICENSE_SERVICE_STARTED, null, EventPriority.LOW);
        EventService.getInstance().publish(event);
    }

    /**
     * Synchronized so two calls cannot leave two timers running; the earlier timer is cancelled
     * before a daemon timer is made that runs LicenseTaskTimer at once and then every
     * TASK_TIMER_INTERVAL_MS, 24 hours by default.
     */
    protected synchronized void initializeLicenseTaskRunner() {
        // Start license task timer.
        if (taskTimer != null) {
            Log.log(LICENSE_TASK_TIMER_CANCELLED, taskTimer.toString());
            taskTimer.cancel();
            taskTimer = null;
        }
        taskTimer = new Timer(taskTimerName, true);
        taskTimer.schedule(new LicenseTaskTimer(), 0, TASK_TIMER_INTERVAL_MS);
    }

    /**
     * Leaves the caches untouched; only readiness and the timer are reset.
     */
    @Override
    public void onServerStop() throws Exception {
        isReady = false;
        if (taskTimer != null) {
            taskTimer.cancel();
            taskTimer = null;
        }
    }

    public List<License> getLicenseList() {
        return getLicenseList(false);
    }

    /**
     * With isEval false returns the permanent cache; with true returns trials minus those not
     * EXPIRED that a permanent or MSTR license covers. The list is sorted by LicenseComparator and
     * read-only, but holds the same License objects as the cache.
     */
    public List<License> getLicenseList(boolean isEval) {
        List<License> list = new ArrayList<>();
        List<License> evalScrubList = new ArrayList<>();
        Collection<License> licenseCollection = null;
        if (isEval) { // If this is for evaluation licenses, use evalLicenseMapCache.
            licenseCollection = evalLicenseMapCache.values();
            addEvalLicensesIntoScrubList(evalScrubList, licenseCollection);
        } else {
            licenseCollection = licenseMapCache.values();
        }
        list.addAll(licenseCollection);
        // Example: an ACTIVE REPL trial on an appliance that also holds a permanent REPL key is
        // dropped here, while an EXPIRED REPL trial stays in the list.
        list.removeAll(evalScrubList);
        Collections.sort(list, new LicenseComparator());
        return Collections.unmodifiableList(list);
    }

    private void addEvalLicensesIntoScrubList(List<License> evalScrubList, Collection<License> licenseCollection) {
        for (License license : licenseCollection) {
            // evalLicenseCheck is false so the trial cannot count as its own cover; getType throws
            // on an unknown feature name.
            if (!LicenseActivationState.EXPIRED.toString().equalsIgnoreCase(license.getLicenseState())
                    && checkHasValidLicenseForFeature(LicenseFeatureType.getType(license.getLicenseFeature()), true, false)) {
                evalScrubList.add(license);
            }
        }
    }

    /**
     * Null when the id is unknown or its license was deleted.
     */
    public License getLicense(String licenseId) {
        return licenseMapCache.get(licenseId);
    }

    public License getEvalLicense(LicenseFeatureType feature) {
        return evalLicenseMapCache.get(feature.toString());
    }

    public boolean isReady() {
        return isReady;
    }

    /**
     * Default check, in which MSTR grants every feature and active trials count.
     */
    public boolean checkHasValidLicenseForFeature(LicenseFeatureType featureType) {
        return checkHasValidLicenseForFeature(featureType, true, true);
    }

    /**
     * Answers false at once when the hardware model is configured as unsupported for the feature
     * or cannot be read. Otherwise it tries, in order, permanent licenses, then trials for the
     * feature, then a trial entry for MSTR.
     */
    public boolean checkHasValidLicenseForFeature(LicenseFeatureType featureType, boolean checkMasterKeyAccess, boolean evalLicenseCheck) {
        try {
            if (!licenseValidator.isModelSupportedByFeature(Platform.get().getHardwareModel(),
                    licenseValidator.unSupportedModelForFeatureTunnables.get(featureType.toString()), featureType.toString())) {
                return false;
            }
        } catch (ExecFailedException e) {
            logger.debug("Exception validating model support for licenses : " + Log.backtrace(e));
            return false;
        }
        List<License> licenseList = getLicenseList();
        for (License license : licenseList) {
            LicenseFeatureType compareType = null;
            try {
                // Permanent licenses with an unrecognized feature string are skipped instead of
                // failing the whole check.
                compareType = LicenseFeatureType.getType(license.getLicenseFeature());
            } catch (IllegalArgumentException e) {
                continue;
            }
            // A permanent MSTR license grants any feature when master access is allowed, even
            // before a license for the requested feature is found.
            if (checkMasterKeyAccess && LicenseFeatureType.MSTR.equals(compareType)) {
                return true;
            }
            if (featureType.equals(compareType)) {
                return true;
            }

        }

        // Only an ACTIVE trial counts; an INACTIVE or EXPIRED trial for the feature does not.
        if (evalLicenseCheck && evalLicenseMapCache.containsKey(featureType.toString())
                && StringUtils.equalsIgnoreCase(evalLicenseMapCache.get(featureType.toString()).getLicenseState(), LicenseActivationState.ACTIVE.toString())) {
            return true;
        }

        // A trial entry keyed MSTR grants access whatever its state.
        if (checkMasterKeyAccess && evalLicenseMapCache.containsKey(LicenseFeatureType.MSTR.toString())) {
            return true;
        }

        return false;
    }

    /**
     * Rebuilds both caches from the stored records and clears countdown and reminder state, which
     * callers must seed again. Stored records may hold several versions of a license, including
     * deletion markers, and addOrUpdateLicenseInCache keeps the newest per key. Missing trials are
     * then created and written.
     */
    public synchronized void updateLicenseMap() throws IOException, ExecFailedException {
        licenseMapCache.clear();
        evalLicenseMapCache.clear();
        featureConfigRemovalCountDownForLicenses.clear();
        numberOFRemindersThrownForFeature.clear();
        List<Updatable> list = persistence.read(License.class);
        for (Updatable u : list) {
            if (License.class.isAssignableFrom(u.getClass())) {
                License license = (License) u;
                logger.debug("Enumarating licenses at HA failover: " + license + " with key : " + license.getLicenseKey() + " with feature : "
                        + license.getLicenseFeature() + " with model : " + license.getLicenseModel());
                if (license.isEval()) {
                    // A trial-type record whose key starts with EV and whose state is empty or
                    // UNKNOWN is handled as a permanent key: marked ACTIVE in memory and kept by
                    // id in the permanent cache.
                    if (isPermEvalLicense(license)) {
                        license.setLicenseState(LicenseActivationState.ACTIVE.toString());
                        addOrUpdateLicenseInCache(licenseMapCache, license, license.getId());
                    } else {
                        // Other trial records are keyed by feature, so versions of one feature's
                        // trial compete on update time.
                        addOrUpdateLicenseInCache(evalLicenseMapCache, license, license.getLicenseFeature());
                    }
                } else {
                    addOrUpdateLicenseInCache(licenseMapCache, license, license.getId());
                }
            }
        }
        // Create any evaluation licenses that are still missing.
        createAndPeristAllEvalLicensesOnVMstore();
    }

    // Add a feature license to the cache.
    private synchronized void addOrUpdateLicenseInCache(Map<String, License> licenseCache, License license, String mapCacheKey) {
        // The record with the later update time wins, and on equal times the cached one stays
        // because after is strict. A deletion marker removes the entry only if it is newer, and
        // one read before any live version removes nothing, so an older live version read
        // afterwards is still added.
        License findLicense = licenseCache.get(mapCacheKey);
        if (license.getDeleted() == (byte) 1) {
            if (findLicense != null) { // Since it's a deletion license, remove from the cache only if the update time of existing license is older than the deleted one.
                if (license.getUpdateTime().after(findLicense.getUpdateTime())) {
                    licenseCache.remove(mapCacheKey);
                }
            }
        } else {
            if (findLicense == null) {
                licenseCache.put(mapCacheKey, license);
            } else {
                // For updated license add, when there are two versions, use the latest license.
                if (license.getUpdateTime().after(findLicense.getUpdateTime())) {
                    licenseCache.put(mapCacheKey, license);
                }
            }
        }
    }

    /**
     * Moves a feature's trial from INACTIVE to ACTIVE; names outside the four eval features fail
     * validation, and a trial that is missing, already ACTIVE or EXPIRED is refused.
     */
    public synchronized License activateEvalLicenseForFeature(String feature) throws Exception {
        if (!EvalLicenseFeatureType.isValidEvalLicenseFeatureType(feature)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.FEATURE_NOT_SUPPORTED, "Evaluation feature type : " + feature
                    + " is invalid.");
        }
        License licenseToBeActivated = null;

        // The name has passed eval validation, and LicenseFeatureType.getType turns it into the
        // key form the cache uses.
        if (evalLicenseMapCache.containsKey(LicenseFeatureType.getType(feature).toString())) {
            licenseToBeActivated = evalLicenseMapCache.get(LicenseFeatureType.getType(feature).toString());
            if (StringUtils.equalsIgnoreCase(licenseToBeActivated.getLicenseState(), LicenseActivationState.EXPIRED.toString())) {
                throw new com.pelvemex.api.rest.v310.dto.PelvemexException("Evaluation license has already expired.");
            }
            if (StringUtils.equalsIgnoreCase(licenseToBeActivated.getLicenseState(), LicenseActivationState.ACTIVE.toString())) {
                throw new com.pelvemex.api.rest.v310.dto.PelvemexException("Evaluation license has already activated.");
            }
            // With the 30-day default, 2592000000 ms divided by 60000 stores a trial period of
            // 43200 minutes, and the expiration is set that far from now.
            licenseToBeActivated.setTrialPeriodInMinutes(EVALUATION_PERIOD / ONE_MINUTE_TIME_IN_MS);
            Date expirationDate = new Date();
            expirationDate.setTime(expirationDate.getTime() + EVALUATION_PERIOD);
            licenseToBeActivated.setExiparationTime(expirationDate);
            licenseToBeActivated.setActivationTime(new Date());
            licenseToBeActivated.setLicenseState(LicenseActivationState.ACTIVE.toString());
            // Written before activateFeatureOnLicenseAdd so the ACTIVE state is already in the
            // cache when replication is resumed.
            persistEvalLicenseAndUpdateCache(licenseToBeActivated);
            // Only REPL and CLDC trials resume replication here; SRPL and SYNC have no branch in
            // activateFeatureOnLicenseAdd.
            activateFeatureOnLicenseAdd(licenseToBeActivated.getLicenseFeature());
            Log.log(LICENSE_EVAL_ACTIVATION_ALERT, licenseToBeActivated.getLicenseFeature(), licenseToBeActivated.getExiparationTime());
            return licenseToBeActivated;
        }
        throw new com.pelvemex.api.rest.v310.dto.PelvemexException("Evaluation license to be activated is not present in the system.");
    }

    @VisibleForTesting
    public void initializeDataForEvaluationLicenses() throws IOException, ExecFailedException {
        createAndPeristAllEvalLicensesOnVMstore();
    }

    /**
     * Does nothing on models not supported for trials; otherwise writes an INACTIVE trial with an
     * empty TrialPeriodSummary for each eval feature that has no cache entry and is allowed on
     * this hardware model. Existing entries in any state are kept, so an expired trial is not
     * recreated.
     */
    private synchronized void createAndPeristAllEvalLicensesOnVMstore() throws IOException, ExecFailedException {
        if (licenseValidator.isModelSupportedForEvaluationLicense(Platform.get().getHardwareModel())) {
            for (EvalLicenseFeatureType type : EvalLicenseFeatureType.values()) {
                /*
                 * Do not create eval licenses for evaluation feature which is not supported on this particular model.
                 */
                if (!evalLicenseMapCache.containsKey(type.toString())
                        && licenseValidator.isModelSupportedByFeature(Platform.get().getHardwareModel(),
                                licenseValidator.unSupportedModelForFeatureTunnables.get(type.toString()), type.toString())) {
                    com.pelvemex.api.rest.v310.dto.domain.License evalLicenseEntity = new com.pelvemex.api.rest.v310.dto.domain.License();
                    evalLicenseEntity.setIsEval(true);
                    evalLicenseEntity.setFeature(LicenseFeatureType.getType(type.name()));
                    // Stays INACTIVE until activateEvalLicenseForFeature is called for the
                    // feature.
                    evalLicenseEntity.setState(LicenseActivationState.INACTIVE);
                    evalLicenseEntity.setTrialPeriod(new TrialPeriodSummary());
                    License evalLicense = new License(evalLicenseEntity);
                    persistEvalLicenseAndUpdateCache(evalLicense);
                }
            }
        }
    }

    /**
     * The cache keeps the object returned by persistence.write, keyed by the feature of the object
     * passed in.
     */
    private synchronized License persistEvalLicenseAndUpdateCache(License evalLicense) throws IOException {
        License savedLicense = (License) persistence.write(License.class, evalLicense);
        synchronized (evalLicenseMapLock) {
            evalLicenseMapCache.put(evalLicense.getLicenseFeature().toString(), savedLicense);
        }
        return savedLicense;
    }

    @VisibleForTesting
    public void subtractEvaluationPeriod(Date date) throws IOException {
        updateEvalLicenseExpiry(date);
    }

    /**
     * Run by the timer with the current time, or by tests with a chosen date. For each ACTIVE
     * trial not covered by a permanent license it recomputes minutes left from the expiration
     * time, expiring it at zero or below, then handles the expiry or sends at most one reminder.
     * The countdown is decreased on every call, even when there are no trials.
     */
    private synchronized void updateEvalLicenseExpiry(Date date) throws IOException {
        List<License> evalLicenseList = getLicenseList(true);
        if (evalLicenseList != null && evalLicenseList.size() > 0) {
            for (License evalLicense : evalLicenseList) {
                logger.debug("feature: " + evalLicense.getLicenseFeature());
                // Consider only active eval licenses.
                if (StringUtils.equalsIgnoreCase(LicenseActivationState.ACTIVE.toString(), evalLicense.getLicenseState())
                        && !checkHasValidLicenseForFeature(LicenseFeatureType.getType(evalLicense.getLicenseFeature()), true, false)) {
                    // Integer division truncates: 90 seconds left gives 1 minute, while 30 seconds
                    // left gives 0 and expires the trial.
                    long timeRemainingInMinutes = (evalLicense.getExiparationTime().getTime() - date.getTime()) / ONE_MINUTE_TIME_IN_MS;
                    if (timeRemainingInMinutes <= 0) {
                        evalLicense.setLicenseState(LicenseActivationState.EXPIRED.toString()); // Set as Expired.
                        timeRemainingInMinutes = 0;
                    }
                    evalLicense.setTrialPeriodInMinutes(timeRemainingInMinutes);
                    // Written before the pause below, so checkHasValidLicenseForFeature already
                    // sees the trial as EXPIRED and no longer counts it.
                    persistEvalLicenseAndUpdateCache(evalLicense);
                    // Starting the countdown keeps isCleanUpReplConfigRequired false for the grace
                    // period, so the paused configuration is kept until it elapses.
                    if (StringUtils.equalsIgnoreCase(evalLicense.getLicenseState(), LicenseActivationState.EXPIRED.toString())) {
                        // Eval license expired - start the countdown to clean up the replication configuration.
                        featureConfigRemovalCountDownForLicenses.put(LicenseFeatureType.getType(evalLicense.getLicenseFeature()),
                                EVALUATION_EXPIRY_REPL_CONFIG_REMOVAL_TIME);
                        pauseReplicationOnLicenseRemovalOrExpiry(LicenseFeatureType.getType(evalLicense.getLicenseFeature()), true, "expiration");
                        Log.log(LICENSE_EVAL_POST_EXPIRATION_ALERT, evalLicense.getLicenseFeature(), evalLicense.getExiparationTime());
                    } else {
                        // Defaults to zero so the search begins with the first, largest threshold.
                        Integer numberOfremindersSendAlready = numberOFRemindersThrownForFeature.get(LicenseFeatureType.getType(evalLicense
                                .getLicenseFeature())) != null ? numberOFRemindersThrownForFeature.get(LicenseFeatureType.getType(evalLicense
                                .getLicenseFeature())) : 0;
                        // Push the reminder to system messages.
                        logger.debug("numberOfremindersSendAlready: " + numberOfremindersSendAlready + ", timeRemainingInMinutes:" + timeRemainingInMinutes);
                        // Raise an alert if less than reminder time.
                        for (int reminderIndex = numberOfremindersSendAlready; reminderIndex < EVALUATION_EXPIRATION_REMINDER_TIME.length; reminderIndex++) {
                            if (EVALUATION_EXPIRATION_REMINDER_TIME[reminderIndex] != null) {
                                long reminder = Long.parseLong(EVALUATION_EXPIRATION_REMINDER_TIME[reminderIndex]);
                                logger.debug("reminder: " + reminder);
                                // Thresholds are compared in minutes. With the defaults, 5000
                                // minutes left and nothing sent, 5000 <= 14400 fires the first
                                // reminder and stores 1; a day later, at 3560 minutes, the search
                                // starts at index 1 and 3560 <= 4320 fires the second.
                                if (timeRemainingInMinutes <= reminder / ONE_MINUTE_TIME_IN_MS) {
                                    Log.log(LICENSE_EVAL_PRE_EXPIRATION_REMINDER_ALERT, evalLicense.getLicenseFeature(),
                                            evalLicense.getExiparationTime());
                                    // Update the map to reflect the reminders send so far.
                                    numberOFRemindersThrownForFeature.put(LicenseFeatureType.getType(evalLicense.getLicenseFeature()), reminderIndex + 1);
                                    // Limits each run to one reminder even when several thresholds
                                    // were crossed at once.
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    logger.debug("skipped eval license that has permanent key.");
                }
            }
        }
        // The default interval of 86400000 survives the int cast unchanged.
        updateCountDownForExpiredLicenses((int) TASK_TIMER_INTERVAL_MS);
    }

    /**
     * Pauses only when, after the removal or expiry, nothing else still grants the feature. MSTR
     * covered cloud, async and sync replication, so losing it checks each of the three separately;
     * other features have no branch and pause nothing. Failures are logged as alerts, not thrown.
     */
    private synchronized void pauseReplicationOnLicenseRemovalOrExpiry(LicenseFeatureType feature, boolean isEval, String operation) {
        String licenseType = "Permanent";
        if (isEval) {
            licenseType = "Evaluation";
        }
        if (feature == LicenseFeatureType.CLDC) {
            if (!checkHasValidLicenseForFeature(LicenseFeatureType.CLDC)) {
                try {
                    ReplManager.getInstance().pauseAllReplicationCloudOnly();
                    Log.log(LICENSE_REPLICATION_PAUSE_ALERT, ReplicationType.CLOUD.toString(), feature.toString(), licenseType, operation);
                } catch (PelvemexException e) {
                    Log.log(LICENSE_REPLICATION_PAUSE_FAILURE_ALERT, feature.toString(), licenseType, operation, Util.getMessage(e));
                }
            }
        } else if (feature == LicenseFeatureType.REPL) {
            if (!checkHasValidLicenseForFeature(LicenseFeatureType.REPL)) {
                handleAsyncReplPauseOnLicenseRemovalOrExpiry(feature, operation, licenseType);
            }
        } else if (feature == LicenseFeatureType.SRPL) {
            if (!checkHasValidLicenseForFeature(LicenseFeatureType.SRPL)) {
                handleSyncReplPauseOnLicenseRemovalOrExpiry(feature, operation, licenseType);
            }
        } // Master key.
        else if (feature == LicenseFeatureType.MSTR) {
            // Pause cloud replication if there is no cloud license left.
            if (!checkHasValidLicenseForFeature(LicenseFeatureType.CLDC)) {
                try {
                    ReplManager.getInstance().pauseAllReplicationCloudOnly();
                    Log.log(LICENSE_REPLICATION_PAUSE_ALERT, ReplicationType.CLOUD.toString(), feature.toString(), licenseType, operation);
                } catch (PelvemexException e) {
                    Log.log(LICENSE_REPLICATION_PAUSE_FAILURE_ALERT, feature.toString(), licenseType, operation, Util.getMessage(e));
                }
            }
            if (!checkHasValidLicenseForFeature(LicenseFeatureType.REPL)) {
                handleAsyncReplPauseOnLicenseRemovalOrExpiry(feature, operation, licenseType);
            }
            // Pause all the sync replication if any on the VMstore.
            if (!checkHasValidLicenseForFeature(LicenseFeatureType.SRPL)) {
                handleSyncReplPauseOnLicenseRemovalOrExpiry(feature, operation, licenseType);
            }
        }
    }

    /**
     * Pauses every asynchronous replication through ReplManager and logs a success or failure
     * alert naming the feature, license kind and operation.
     */
    private synchronized void handleAsyncReplPauseOnLicenseRemovalOrExpiry(LicenseFeatureType feature, String operation, String licenseType) {
        try {
            ReplManager.getInstance().pauseAllReplicationAysncOnly();
            Log.log(LICENSE_REPLICATION_PAUSE_ALERT, ReplicationType.ASYNC.toString(), feature.toString(), licenseType, operation);
        } catch (PelvemexException e) {
            Log.log(LICENSE_REPLICATION_PAUSE_FAILURE_ALERT, feature.toString(), licenseType, operation, Util.getMessage(e));
        }
    }

    /**
     * Same pattern for synchronous replication through the service-group manager; onServerStart
     * also calls it with the operation "service restart".
     */
    @VisibleForTesting
    public synchronized void handleSyncReplPauseOnLicenseRemovalOrExpiry(LicenseFeatureType feature, String operation, String licenseType) {
        try {
            getServiceGroupManager().pauseAllSyncRepl();
            Log.log(Log.Message.LICENSE_REPLICATION_PAUSE_ALERT, "Synchronous Replication", feature.toString(), licenseType, operation);
        } catch (PelvemexException e) {
            Log.log(Log.Message.LICENSE_REPLICATION_PAUSE_FAILURE_ALERT, feature.toString(), licenseType, operation, Util.getMessage(e));
        }
    }

    /**
     * Public and annotated for tests, so a subclass can return a different manager.
     */
    @VisibleForTesting
    public ServiceGroupManager getServiceGroupManager() {
        return ServiceGroupManagerImpl.getInstance();
    }

    /**
     * Only REPL, CLDC and MSTR are counted down. With defaults, a fresh entry of 864000000 less
     * 86400000 per run is 0 after ten runs and still kept; the eleventh run takes it below zero
     * and removes it.
     */
    @VisibleForTesting
    public synchronized void updateCountDownForExpiredLicenses(int countDownSubtraction) {
        LicenseFeatureType[] licenseFeatures = { LicenseFeatureType.REPL, LicenseFeatureType.CLDC, LicenseFeatureType.MSTR };
        for (LicenseFeatureType licenseFeature : licenseFeatures) {
            Integer countDown = featureConfigRemovalCountDownForLicenses.get(licenseFeature);
            if (countDown != null) {
                countDown = countDown - countDownSubtraction;
                if (countDown < 0) {
                    // Countdown elapsed - the replication configurations may now be cleaned up.
                    featureConfigRemovalCountDownForLicenses.remove(licenseFeature);
                } else {
                    featureConfigRemovalCountDownForLicenses.put(licenseFeature, countDown);
                }
            }
        }
    }

    /**
     * Builds the banner from stored trial minutes, which change only when the timer runs, not from
     * the clock; returns the empty string when no ACTIVE, uncovered trial has 1440 or fewer
     * minutes left under the default threshold.
     */
    public String getEvalLicenseNotification() throws PersistenceException {
        List<String> evaluationLicensesAboutToExpire = new ArrayList<>();
        Collection<License> evalLicenses = evalLicenseMapCache.values();
        for (License evalLicense : evalLicenses) {
            if (StringUtils.equalsIgnoreCase(LicenseActivationState.ACTIVE.toString(), evalLicense.getLicenseState())) { // Consider only active eval licenses.
                if (!checkHasValidLicenseForFeature(LicenseFeatureType.getType(evalLicense.getLicenseFeature()), true, false)) {
                    long timeRemainingInMinutes = evalLicense.getTrialPeriodInMinutes();
                    if (timeRemainingInMinutes <= EVAL_LICENSE_EXPIRE_MESSAGE_TIME / ONE_MINUTE_TIME_IN_MS) {
                        evaluationLicensesAboutToExpire.add(evalLicense.getLicenseFeature());
                    }
                }
            }
        }
        if (!evaluationLicensesAboutToExpire.isEmpty()) {
            // The feature list is printed with List.toString, such as [REPL, CLDC], and the day
            // count uses integer division, so a threshold under one day shows 0.
            return LICENSE_INACTIVE_EVAL_BANNER_NOTIFICATION.getFormattedMessage(evaluationLicensesAboutToExpire.toString(), EVAL_LICENSE_EXPIRE_MESSAGE_TIME
                    / (24 * 60 * 60 * 1000));
        }
        return "";
    }

    /**
     * Full async cleanup runs only when REPL is unlicensed and its grace countdown is gone;
     * otherwise only orphaned configurations are removed. A failure of the full cleanup is
     * rethrown as ReplConfigCleanupException.
     */
    public void removeReplConfigOnLicenseExpiryOrRemovalOfREPL() throws PelvemexException, InterruptedException {
        // If no active feature license and expiration date reached
        // cleanup REPL configurations.
        if (!checkHasValidLicenseForFeature(LicenseFeatureType.REPL) && isCleanUpReplConfigRequired(LicenseFeatureType.REPL)) {
            try {
                ReplManager.getInstance().cleanupAsyncReplication(true);
            } catch (Exception e) {
                throw new ReplConfigCleanupException(e);
            }
        } else {
            // Clean up orphaned replication configurations even if the feature is licensed.
            ReplManager.getInstance().cleanupOrphanedReplicationConfigurations();
        }
    }

    /**
     * Same rule for cloud replication keyed on CLDC, with failures rethrown as CloudReplException.
     */
    public void removeReplConfigOnLicenseExpiryOrRemovalOfCLDR() throws PelvemexException, InterruptedException {
        // If no active feature license and expiration date reached
        // cleanup cloud replication configurations.
        if (!checkHasValidLicenseForFeature(LicenseFeatureType.CLDC) && isCleanUpReplConfigRequired(LicenseFeatureType.CLDC)) {
            try {
                ReplManager.getInstance().cleanupCloudReplication();
            } catch (Exception e) {
                throw new CloudReplException(CloudReplException.CloudReplExceptionType.RUNTIME_ERROR, e);
            }
        } else {
            // Clean up orphaned replication configurations even if the feature is licensed.
            ReplManager.getInstance().cleanupOrphanedReplicationConfigurations();
        }
    }

    /**
     * A missing entry means the grace period elapsed or was never started; either way cleanup is
     * allowed.
     */
    private boolean isCleanUpReplConfigRequired(LicenseFeatureType type) {
        if (featureConfigRemovalCountDownForLicenses.get(type) == null) {
            return true;
        }
        return false;
    }

    @VisibleForTesting
    public synchronized License persistLicense(License license) throws Exception {
        return persistLicense(license, false);
    }

    /**
     * Stores a new key, or applies the deletion flag set on a license. A new key must pass the
     * validator, must not equal a cached key after trimming, and may be SWEN only when it comes
     * from the factory file. Deleting SWEN is refused, and while disk encryption is enabled CRPT
     * and MSTR may each be deleted only if the other remains.
     */
    @VisibleForTesting
    public synchronized License persistLicense(License license, boolean isFromManufactoringFile) throws Exception {
        // Serializes the whole license, key included, into the debug log.
        logger.debug("License manager persisting license: " + new Gson().toJson(license));
        if (license.getDeleted() != 1) {
            // validate also rewrites the key into upper-case dashed form and fills feature, model
            // and eval flag, so the duplicate check below compares formatted keys.
            String validationResult = validate(license);
            if (validationResult != null) {
                throw new com.pelvemex.api.rest.v310.dto.PelvemexException(validationResult);
            }
            for (License existingLicense : licenseMapCache.values()) {
                if (com.pelvemex.util.Util.safeTrimAndCompareEquality(existingLicense.getLicenseKey(), license.getLicenseKey())) {
                    throw new com.pelvemex.api.rest.v310.dto.PelvemexException("Duplicate license key found.");
                }
            }
            if (LicenseFeatureType.SWEN.equals(LicenseFeatureType.getType(license.getLicenseFeature())) && !isFromManufactoringFile) {
                throw new com.pelvemex.api.rest.v310.dto.PelvemexException("Pelvemex Encrypt license cannot be added through VMstore UI.");
            }
        } else {
            // For a deletion the feature comes from the stored license; getType throws on an
            // unknown name.
            LicenseFeatureType type = LicenseFeatureType.getType(license.getLicenseFeature());
            if (!type.equals(LicenseFeatureType.CRPT) && !type.equals(LicenseFeatureType.MSTR)) {
                if (type != null && type.equals(LicenseFeatureType.SWEN)) {
                    throw new com.pelvemex.api.rest.v310.dto.PelvemexException("Pelvemex Encrypt license can not be deleted.");
                }
            } else {
                EncryptionStatus encryptStatus = null;
                try {
                    // Any failure to read the encryption state blocks the deletion.
                    encryptStatus = Platform.get().getDiskEncryptionInfo();
                } catch (Exception e) {
                    throw new com.pelvemex.api.rest.v310.dto.PelvemexException(
                            "Unable to retrieve the encryption state from the system, license deletion is not allowed at this time");
                }
                if (encryptStatus != null && encryptStatus.getState() == EncryptionState.ENABLED) {
                    // With master access off, CRPT and MSTR count only as themselves: deleting
                    // CRPT needs a permanent MSTR, and deleting MSTR needs a permanent CRPT.
                    if (type.equals(LicenseFeatureType.CRPT) && !checkHasValidLicenseForFeature(LicenseFeatureType.MSTR, false, false)) {
                        throw new com.pelvemex.api.rest.v310.dto.PelvemexException("Encryption is currently enabled, the encryption license can not be deleted.");
                    }
                    if (type.equals(LicenseFeatureType.MSTR) && !checkHasValidLicenseForFeature(LicenseFeatureType.CRPT, false, false)) {
                        throw new com.pelvemex.api.rest.v310.dto.PelvemexException(
                                "Encryption is currently enabled and no standalone encryption license is currently present, the master license key can not be deleted. Please contact customer support.");
                    }
                }
            }
        }
        /* Evaluation helper - to set the license state as Active. */
        setLicenseStateValidity(license);
        // The write happens before any cache change, so if it throws, the cache and replication
        // are left as they were.
        License savedLicense = (License) persistence.write(License.class, license);
        synchronized (licenseMapLock) {
            if (license.getDeleted() != 1) {
                licenseMapCache.put(savedLicense.getId(), savedLicense);
            } else {
                licenseMapCache.remove(savedLicense.getId());
            }
        }
        LicenseModelType savedLicenseModel = LicenseModelType.getType(savedLicense.getLicenseModel());
        // TGCA and TGCS model licenses change only the cache; replication is neither paused nor
        // resumed for them.
        if (savedLicenseModel.equals(LicenseModelType.TGCA) || savedLicenseModel.equals(LicenseModelType.TGCS)) {
            // Nothing to pause or activate for these license models.
        } else {
            // The deleted license is already gone from the cache here, so the pause checks see
            // only the licenses that remain.
            if (license.getDeleted() == 1) {
                pauseReplicationOnLicenseRemovalOrExpiry(LicenseFeatureType.getType(license.getLicenseFeature()), false, " removal ");
            } else {
                boolean hasExistingLicense = false;
                // Check for an existing license for the feature, if there is any, do not activate since the feature was already active due to prior
                // license.
                for (License existingLicense : licenseMapCache.values()) {
                    // Any cached license for the same feature whose key is not the same String
                    // instance as this license's key counts as a prior license and skips
                    // activation.
                    if (existingLicense.getLicenseKey() != license.getLicenseKey() && existingLicense.getLicenseFeature().equals(license.getLicenseFeature())) {
                        hasExistingLicense = true;
                    }
                }
                if (!hasExistingLicense) {
                    activateFeatureOnLicenseAdd(license.getLicenseFeature());
                }
            }
        }
        return savedLicense;
    }

    /**
     * Resumes replication for a newly granted feature: MSTR resumes async and cloud, CLDC cloud,
     * REPL async; other features do nothing and unknown names are only logged.
     */
    private void activateFeatureOnLicenseAdd(String licenseFeature) {
        LicenseFeatureType type = null;
        try {
            type = LicenseFeatureType.getType(licenseFeature);
        } catch (Exception e) {
            logger.error("Uknown license feature type:" + licenseFeature);
        }
        if (type != null) {
            if (type == LicenseFeatureType.MSTR) {
                ReplManager.getInstance().onFeatureActivation();
                ReplManager.getInstance().onFeatureActivationForCloud(); // cloud license is a subset of master license.
            } else if (type == LicenseFeatureType.CLDC) {
                ReplManager.getInstance().onFeatureActivationForCloud(); // unpause cloud replication if it was paused.
            } else if (type == LicenseFeatureType.REPL) {
                ReplManager.getInstance().onFeatureActivation(); // unpause asynch replication if it was paused.
            }
        }
    }

    /**
     * Starts the grace countdown before the deletion, then marks the cached object itself deleted
     * and runs it through persistLicense, which checks, writes, drops it from the cache and pauses
     * replication. If persistLicense refuses, the object stays cached with its deleted flag set
     * and the countdown entry stored.
     */
    public synchronized void deleteLicense(String licenseId) throws Exception {
        License license = licenseMapCache.get(licenseId);
        if (license == null) {
            throw new com.pelvemex.api.rest.v310.dto.PelvemexException("Invalid license Id: license is not found.");
        }
        featureConfigRemovalCountDownForLicenses.put(LicenseFeatureType.getType(license.getLicenseFeature()), EVALUATION_EXPIRY_REPL_CONFIG_REMOVAL_TIME);
        // Mark as deleted and persist.
        license.setDeleted((byte) 1);
        persistLicense(license);
    }

    /**
     * Returns the validator's error text, or null for a valid key; only a valid key gets the
     * license fields rewritten.
     */
    private String validate(License license) {
        // Basic validation on character set.
        String result = licenseValidator.validateLicense(license.getLicenseKey());
        if (result == null) {
            // Set some extra fields on the license.
            // Always store the key in upper case.
            license.setLicenseKey(license.getLicenseKey().toUpperCase());
            // Feature, model and eval flag are read from validator state left by the
            // validateLicense call above, so that call must come first.
            license.setLicenseFeature(licenseValidator.getFeatureString());
            license.setLicenseModel(licenseValidator.getModelString());
            license.setEval(licenseValidator.getIsEval());
            // Now that we know the key is correct, make it easier to read by splitting it into dash-separated groups.
            if (license.getLicenseKey().indexOf("-") == -1) {
                // Keys without a dash are split from the end into 4-character groups. A
                // 24-character key MMMMMMMMFFFFAAAABBBBCCCC gives endSignatureIdx 20, then 16 and
                // 12, and the display key MMMMMMMM-FFFF-AAAA-BBBB-CCCC; the substrings need at
                // least 16 characters.
                String rawKey = license.getLicenseKey();
                int endSignatureIdx = rawKey.length() - 4;
                String endSignature = rawKey.substring(endSignatureIdx);
                int partSecretPartSignatureIdx = endSignatureIdx - 4;
                String partSecretPartSignature = rawKey.substring(partSecretPartSignatureIdx, endSignatureIdx);
                int beginSecretIdx = partSecretPartSignatureIdx - 4;
                String beginSecret = rawKey.substring(beginSecretIdx, partSecretPartSignatureIdx);
                String modelPlusFeaturePart = rawKey.substring(0, beginSecretIdx);
                String featureString = modelPlusFeaturePart.substring(modelPlusFeaturePart.length() - 4);
                String modelString = modelPlusFeaturePart.substring(0, modelPlusFeaturePart.length() - 4);
                String displayKey = modelString + "-" + featureString + "-" + beginSecret + "-" + partSecretPartSignature + "-" + endSignature;
                license.setLicenseKey(displayKey);
            }
        }
        return result;
    }

    /**
     * Installs each key from the factory file through persistLicense with the factory flag set, so
     * SWEN keys are accepted; a line that exactly equals a key already in the permanent cache is
     * skipped.
     */
    private void initialInstallLicenses() {
        File licenseFile = new File(sManufacturingLicensesFilename);
        logger.debug("Check for licenses installed during manufacturing process.");
        logger.debug("license file (" + sManufacturingLicensesFilename + " ) exists:" + licenseFile.exists() + ", can read:" + licenseFile.canRead());
        if (licenseFile.exists() && licenseFile.canRead()) {
            logger.debug("Found a license file.");
            BufferedReader br = null;
            try {
                br = new BufferedReader(new FileReader(licenseFile));
                String currentLine;
                while ((currentLine = br.readLine()) != null) {
                    // Blank lines and lines starting with # after trimming are ignored.
                    if (currentLine.trim().length() != 0 && !currentLine.trim().startsWith("#")) {
                        logger.debug("Installing license " + currentLine);
                        com.pelvemex.api.rest.v310.dto.domain.License entity = new com.pelvemex.api.rest.v310.dto.domain.License();
                        entity.setKey(currentLine);
                        License license = new License(entity);
                        boolean duplicate = false;
                        for (License existingLicense : licenseMapCache.values()) {
                            if (existingLicense.getLicenseKey().equals(license.getLicenseKey())) {
                                duplicate = true;
                                break;
                            }
                        }
                        if (!duplicate) {
                            // Log which controller installed the license from the file.
                            String controllerName = HaManager.isSecondary() ? "secondary" : "primary";
                            Log.log(LICENSE_INSTALLED_ON_SECONDARY_FROM_FILE_DEBUG, sManufacturingLicensesFilename, controllerName, license.toString());
                            // Any exception here, including a refused key, ends the loop, so the
                            // remaining lines are not installed and the file is not deleted.
                            persistLicense(license, true);
                        }
                    }
                }
                // Reached only after every line was handled; the result of delete is not checked.
                licenseFile.delete();
            } catch (Exception e) {
                logger.debug("Exception during loading of manufacturing licenses:" + e.toString());
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException ex) {
                    logger.debug("Exception during closing of manufacturing licenses file:" + ex.toString());
                }
            }
        } else {
            logger.debug("No licenses to install.");
        }
    }

    /**
     * Seeds the full grace period for each of CLDC, REPL and MSTR that no license grants, so their
     * configuration cleanup waits at least that long after a restart.
     */
    public void initiallizeReplConfigRemovalCountDown() {
        if (!checkHasValidLicenseForFeature(LicenseFeatureType.CLDC)) {
            featureConfigRemovalCountDownForLicenses.put(LicenseFeatureType.CLDC, EVALUATION_EXPIRY_REPL_CONFIG_REMOVAL_TIME);
        }
        if (!checkHasValidLicenseForFeature(LicenseFeatureType.REPL)) {
            featureConfigRemovalCountDownForLicenses.put(LicenseFeatureType.REPL, EVALUATION_EXPIRY_REPL_CONFIG_REMOVAL_TIME);
        }
        if (!checkHasValidLicenseForFeature(LicenseFeatureType.MSTR)) {
            featureConfigRemovalCountDownForLicenses.put(LicenseFeatureType.MSTR, EVALUATION_EXPIRY_REPL_CONFIG_REMOVAL_TIME);
        }
    }

    /**
     * When HaManager reports secondary, the file is installed first, and that pass deletes the
     * file once it completes; the delete below removes a file still present on either controller.
     */
    public void deleteManufacturingLicenseFile() {
        // On the secondary controller, install the licenses from the file again so that a file left behind is handled now.
        if (HaManager.isSecondary()) {
            initialInstallLicenses();
        }

        File licenseFile = new File(sManufacturingLicensesFilename);
        if (licenseFile != null && licenseFile.exists() && licenseFile.canRead()) {
            logger.debug("Found a license file on the secondary node so deleting it since primary has already loaded the licenses.");
            licenseFile.delete();
        }
    }

    /**
     * Each run first raises an alert for every permanent license whose key the validator rejects
     * as an eval version, then advances trial expiry with the current time. Only IOException is
     * caught; under java.util.Timer an unchecked exception leaving run ends the timer thread and
     * all later runs.
     */
    private class LicenseTaskTimer extends TimerTask {
        @Override
        public void run() {
            List<License> licenseList = getLicenseList();
            if (licenseList != null && licenseList.size() > 0) {
                for (License license : licenseList) {
                    if (!licenseValidator.isValidEvalLicense(license.getLicenseKey())) {
                        Log.log(LICENSE_INVALID_EVAL_VERSION_ALERT, license.getLicenseKey());
                    }
                }
            }

            try {
                updateEvalLicenseExpiry(new Date());
            } catch (IOException ioe) {
                Log.log(LICENSE_EVAL_TIME_PERIOD_ALERT, ioe);
            }
        }
    }

    /**
     * Checks a model against the sync replication unsupported-model tunable, independent of any
     * license.
     */
    public boolean isModelSupportedSyncRepl(String model) {
        return licenseValidator.isModelSupportedByFeature(model, "pelvemex.syncrepl.unsupported.models", "synchronous replication");
    }

    /**
     * Same answer as checkHasValidLicenseForFeature for SRPL, with a debug line when false.
     */
    public boolean isSyncReplSupportedbyLicense() {
        if (!checkHasValidLicenseForFeature(LicenseFeatureType.SRPL)) {
            logger.debug("Require Synchronous Replication license to support synchronous replication");
            return false;
        }
        return true;
    }

    /**
     * True for a trial-type record whose key is non-empty and starts with EV and whose state is
     * empty or UNKNOWN; once its state is set to ACTIVE it no longer matches.
     */
    public boolean isPermEvalLicense(License license) {
        return (license.isEval() && !Strings.isNullOrEmpty(license.getLicenseKey())) && license.getLicenseKey().startsWith("EV")
                && (Strings.isNullOrEmpty(license.getLicenseState()) || license.getLicenseState().equalsIgnoreCase(LicenseActivationState.UNKNOWN.toString()));
    }

    /**
     * Called by persistLicense just before the write, so a matching key is stored as ACTIVE.
     */
    public void setLicenseStateValidity(License license) {
        if (isPermEvalLicense(license)) {
            /* Mark the eval license as an active one on persist. */
            license.setLicenseState(LicenseActivationState.ACTIVE.toString());
        }
    }

}
