package com.pelvemex.oms;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.crashpoints.CrashpointManagerImpl;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.job.JobService;
import com.pelvemex.job.runtime.Workflow;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.StdWorkflow;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.NamedThreadFactory;
import com.pelvemex.util.PhaseTimer;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class implements the logic to clean up expired {@link StorageObject}s
 * and their {@link StorageObjectRelation}s.<br>
 * 
 * 
 * The deletion of the storage objects has 2 parts<br>
 *     1] Mark the storage objects & relations as deleted in database & persistent stores.<br>
 *     2] Physically delete all the files from filesystem & snapshots from FS.
 *
 * In addition, the destination StorageObjects of deleted StorageObjectRelations, which have no other
 * active parent relation, are marked as expired and cleaned up in a subsequent pass.
 * 
 * The service runs periodically, first after "INITIAL_DELAY_IN_SEC" seconds and then with a delay of
 * "INTERVAL_BETWEEN_RUNS_IN_SEC" seconds between runs, or immediately on request.
 */
public class StorageObjectDeletionService implements ManagementService, EventSubscriber {
	public static final String SERVICE_NAME = "StorageObjectDeletionService";
    private static Logger logger =
            Logger.getLogger("oms.deletionService");
    private static StorageObjectDeletionService instance = null;

    private static final int INITIAL_DELAY_IN_SEC =
            Constants.getAsInt("pelvemex.storage.object.deletion.service.initial.delay.seconds", 15 * 60);
    private static final int INTERVAL_BETWEEN_RUNS_IN_SEC =
            Constants.getAsInt("pelvemex.storage.object.deletion.service.interval.seconds", 45 * 60);
    
    /**
     * 600 seconds.
     */
    private static final long MAX_WAITING_TIME_TO_RUN_SERVICE_IN_SEC = 10 * 60;

    private ScheduledExecutorService executor = null;

    /**
     * This lock is needed to make sure the multiple jobs of the STorage Object Deletion Service
     * is not launched at the same point of time.
     */
    private Semaphore serviceRunningLock = null;

    /**
     * The single permit allows only one deletion run at a time, whether scheduled or immediate.
     */
    protected StorageObjectDeletionService() {
        serviceRunningLock = new Semaphore(1);

        // Register for any VMstore HA events if present
        EventSelector filter = new EventSelector();
        filter.select(EventType.HA_BECOME_PRIMARY);
        // Subscribing in the constructor means an HA_BECOME_PRIMARY event starts the scheduler
        // through accept.
        EventService.getInstance().subscribe(this, filter, null);
    }

    public static synchronized StorageObjectDeletionService getInstance() {
        if (instance == null) {
            instance = new StorageObjectDeletionService();
        }
        return instance;
    }

    @Override
    public void accept(Event event, Object handback) {
        EventType type = event.getType();
        if (type == EventType.HA_BECOME_PRIMARY) {
            try {
                logger.debug("Got HA_BECOME_PRIMARY event, so starting the StorageObjectDeletionService..");
                onServerStart();
            } catch (Throwable t) {
                // Errors are only logged, so a failed start does not propagate into the event
                // delivery.
                logger.error("Error starting the StorageObjectDeletionService. Reason:  " + t.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onServerStart() throws Exception {
        Log.log(Log.Message.SERVICE_STARTING, "StorageObjectDeletionService");
        startDeletionService(false);
        Log.log(Log.Message.SERVICE_STARTED, "StorageObjectDeletionService");
    }

    @Override
    public void onServerStop() throws Exception {
        Log.log(Log.Message.SERVICE_STOPPING, "StorageObjectDeletionService");
        if (executor != null) {
            // shutdown lets a run in progress finish. Clearing the field lets a later start create
            // a new executor.
            executor.shutdown();
            executor = null;
        }
        Log.log(Log.Message.SERVICE_STOPPED, "StorageObjectDeletionService");
    }
    
    /**
     * A caller can choose either to run the deletion service "immediately"
     * or to delay the first run and subsequently run periodically.
     * 
     * If runImmediately is true, we try to get a lock to run the deletion service and
     * would throw an exception if we cannot get the lock within MAX_WAITING_TIME_TO_RUN_SERVICE_IN_SEC.
     * 
     * If runImmediately is false, then we would delay the first run by
     * INITIAL_DELAY_IN_SEC and the subsequent runs by INTERVAL_BETWEEN_RUNS_IN_SEC.
     * 
     * @param runImmediately
     */
    public void startDeletionService(boolean runImmediately) {
        if (runImmediately) {
            boolean canRunDeletionService = false;
            try {
                // Waits up to 600 s for a scheduled run to release the single permit. The timeout
                // exception is caught below and rethrown wrapped.
                canRunDeletionService = serviceRunningLock.tryAcquire(
                                MAX_WAITING_TIME_TO_RUN_SERVICE_IN_SEC, TimeUnit.SECONDS);
                if(!canRunDeletionService) {
                    throw new RuntimeException("Could not start StorageObjectDeletionService execution after waiting for a maximum of "
                            + MAX_WAITING_TIME_TO_RUN_SERVICE_IN_SEC + " seconds.");
                }
                attemptStorageObjectDeletion();
            } catch (Throwable t) {
            	logger.debug(Log.backtrace(t));
                throw new RuntimeException("Unexpected error while trying to run the StorageObjectDeletionService: " + t.getLocalizedMessage(), t);
            } finally {
                // Release only a permit this call acquired, so a timed-out call does not free a
                // permit held by another run.
                if (canRunDeletionService) {
                    serviceRunningLock.release();
                }
            }
        } else {
            // Locks the semaphore's monitor, not its permit. This keeps repeated starts, such as
            // an HA_BECOME_PRIMARY event followed by onServerStart, from creating a second
            // executor. With fixed delay, each interval is measured from the end of the previous
            // run.
            synchronized(serviceRunningLock) {
                if (executor == null) {
                    logger.debug("delaying the first execution of the StorageObjectDeletionService by : " +
                        INITIAL_DELAY_IN_SEC + " seconds");
                    executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(SERVICE_NAME));
                    executor.scheduleWithFixedDelay(new StorageObjectDeletionTask(), INITIAL_DELAY_IN_SEC,
                        INTERVAL_BETWEEN_RUNS_IN_SEC, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Query the repository for deleted StorageObjectRelations and deletes those no-longer in-use
     * {@link StorageObject}s.
     */
    private void attemptStorageObjectDeletion() {
        PhaseTimer timer = new PhaseTimer(logger, "StorageObject deletion");
    	
    	// Used only to label timer phases.
    	int level = 0;
        
        boolean continueDeletion = false;
        Set<StorageObjectRelation> seenRelations = Sets.newHashSet();
        try {
            List<FileStorageObject> directoryObjects = Lists.newArrayList();
            do {
                continueDeletion = false;
                level++;
                // Each pass marks expired objects and their relations DELETED. The pass that
                // follows expires the destinations of those deleted relations, so the loop walks
                // one level further down the relation graph per iteration. It stops once no new
                // child was expired. seenRelations is shared across passes, so each relation is
                // looked at at most once per run.
                directoryObjects.addAll(handleExpiredObjects(timer, level, seenRelations));
                continueDeletion = handleDeletedRelations(timer, seenRelations);
            } while (continueDeletion);

            timer.nextPhase("sort all directory objects based on number of levels in path");
            // Runs only after all levels are processed, so directories found in every pass are
            // sorted together.
            Collections.sort(directoryObjects, new DirectoryComparator());
            
            // Delete all the directory objects found above.
            timer.nextPhase("delete all required directory objects in FS ( total = " + directoryObjects.size() + " )");
            List<String> failedDirPaths = Lists.newArrayList();
            Throwable firstFailedError = null;
            for (FileStorageObject directory : directoryObjects) {
                logger.debug("delete directory " + directory.getPath() + " in FS");
                try {
                    getStorageObjectOpUtil().deleteFileStorageObjectInFs(directory, null);
                } catch(Throwable t) {
                    if (firstFailedError == null) {
                        firstFailedError = t;
                    }
                    failedDirPaths.add(directory.getPath());
                }
            }
            
            // One failed directory does not stop the others. Every directory is attempted, and a
            // single summary is logged with the first error.
            if (!failedDirPaths.isEmpty()) {
                logger.error("Failed to delete directories on the file system: " + failedDirPaths);
                Log.log(Log.Message.STOR_OBJ_DELETION_SERVICE_DELETE_DIRECTORY_ERROR, directoryObjects.size(),
                        firstFailedError.getLocalizedMessage());
            }
        } finally {
        	timer.done();
        }
    }
    
    /**
     * Pages through expired objects. For each one it deletes plain files and snapshots, then marks
     * its relations and the objects DELETED. It returns the directories it found so they can be
     * deleted at the end of the run.
     */
    private Set<FileStorageObject> handleExpiredObjects(PhaseTimer timer, int level,
    		Set<StorageObjectRelation> seenRelations) {
        Integer offset = 0;
        Set<FileStorageObject> directoryObjects = Sets.newHashSet();
        StorageObjectQueryResult expiredResults;
        do {
            Map<String, StorageObject> expiredMap = Maps.newHashMap();
            expiredResults = null;
            try {
                timer.nextPhase("Get all storage objects eligible for deletion at level = " + level);
                expiredResults = getStorageObjectOpUtil().lookupExpiredStorageObjects(
                        com.pelvemex.oms.utils.Constants.MAX_PAGE_SIZE, offset);

                if ((expiredResults == null) || (expiredResults.getResults() == null)) {
                    logger.debug("error while querying expired objects from the database. The result is null");
                    break;
                } else if ((expiredResults.getTotalRecords() == 0) || (expiredResults.getLimit() == 0)) {
                    logger.debug("no expired storage objects in the database to look at.");
                    break;
                } else {
                    // uniqueIndex throws on a duplicate id. That is caught below and ends this
                    // pass.
                    expiredMap = Maps.uniqueIndex(expiredResults.getResults(),
                            new Function<StorageObject, String>() {
                                @Override
                                public String apply(StorageObject input) {
                                    return input.getId();
                                }
                            });
                }
            } catch (Throwable t) {
            	logger.debug(Log.backtrace(t));
                Log.log(Log.Message.STOR_OBJ_DELETION_SERVICE_EXPIRED_OBJECTS_UNEXPECTED_ERROR,
                        INTERVAL_BETWEEN_RUNS_IN_SEC);
                break;
            }
            
            // Empty when the page has no results. In that case nothing on this page is touched.
            if (MapUtils.isNotEmpty(expiredMap)) {
                Set<StorageObjectRelation> parentRelationsToDelete = Sets.newHashSet();
                Set<StorageObjectRelation> childRelationsToDelete = Sets.newHashSet();
                Map<String, StorageObject> expiredObjectsToDelete = Maps.newHashMap();
                
                timer.nextPhase("prepare the exclusion set of the storage object Ids, which should be ignored.");
                // Built once per page, so a job that starts while the page is being processed is
                // not seen until the next page or pass.
                Set<String> exclusionSet = getStorageObjectExclusionSet();
                
                timer.nextPhase("fetch all parent and child relations for all expired objects (total = " + expiredMap.size() + ")");
                for (StorageObject expiredObj : expiredMap.values()) {
                    // Objects targeted by a running job stay expired and come back in later
                    // queries, so they count toward the offset to keep paging moving.
                    if (exclusionSet.contains(expiredObj.getId())) {
                        logger.debug("Not deleting the expired storage object " + expiredObj.getName() + " ( "
                                    + expiredObj.getId() + " ), since it is currently in use.");
                        offset++;
                        continue;
                    }
                    try {
                        // set all the parentRelations to be deleted
                        Collection<StorageObjectRelation> parentRelations =
                            getStorageObjectOpUtil().lookupParentRelations(expiredObj.getId());

                        // do not consider those parentRelations that have been deleted already
                        if (CollectionUtils.isNotEmpty(parentRelations)) {
                            parentRelations = Collections2.filter(parentRelations, new Predicate<StorageObjectRelation>() {
                                @Override
                                public boolean apply(StorageObjectRelation input) {
                                    if (input.getState() == State.DELETED) {
                                        return false;
                                    }
                                    return true;
                                }
                            });

                            parentRelationsToDelete.addAll(parentRelations);
                            // These relations point at the expired object itself. Recording them
                            // as seen keeps handleDeletedRelations from treating this object as a
                            // child to expire again.
                            seenRelations.addAll(parentRelations);
                        }

                        // set all the childRelations to be deleted
                        Collection<StorageObjectRelation> childRelations =
                            getStorageObjectOpUtil().lookupChildRelations(expiredObj.getId());

                        // do not consider those childRelations that have been deleted already
                        if (CollectionUtils.isNotEmpty(childRelations)) {
                            childRelations = Collections2.filter(childRelations, new Predicate<StorageObjectRelation>() {
                                @Override
                                public boolean apply(StorageObjectRelation input) {
                                    if (input.getState() == State.DELETED) {
                                        return false;
                                    }
                                    return true;
                                }
                            });
                            
                            childRelationsToDelete.addAll(childRelations);
                        }

                        // Files are removed before the snapshot step and before marking, so a
                        // later failure for this object leaves its file already gone.
                        if (expiredObj.isPhysicalStorageObject()) {
                            // delete the files associated with the object.
                            FileStorageObject fileObj = expiredObj.getPhysicalObject();

                            //save the details of the directory objects to be deleted later from the FS.
                            if(fileObj.isDirectory()) {
                                // Directories are not removed here. They are collected and deleted
                                // after every pass of the run is done.
                                directoryObjects.add(fileObj);
                            } else {
                                logger.debug("delete file " + fileObj.getPath() + " in FS");
                                getStorageObjectOpUtil().deleteFileStorageObjectInFs(fileObj, null);
                            }
                        }

                        // Issue request to delete the snapshots for logical objects.
                        List<StorageObjectSnapshotId> snapshotIds = expiredObj.getSnapshotIds();
                        if (CollectionUtils.isNotEmpty(snapshotIds)) {
                            List<SnapshotGlobalId> snapshotsToBeDeleted = Lists.newArrayList();
                            for (StorageObjectSnapshotId snapId : snapshotIds) {
                                String creatorFilesystemUUID = snapId.getCreatorFilesystemUUID();
                                long creatorSnapshotId = snapId.getCreatorSnapshotId();
                                snapshotsToBeDeleted.add(new SnapshotGlobalId(creatorFilesystemUUID, creatorSnapshotId));
                            }
                            List<SnapshotErrorCode> errorCodes = getSnapshotInventory().deleteSnapshots(
                                    snapshotsToBeDeleted, false);

                            // check if the deleteSnapshot operation was successful or not.
                            if (CollectionUtils.isNotEmpty(errorCodes)) {
                                for (SnapshotErrorCode error : errorCodes) {
                                    // SNAPSHOT_NOT_FOUND counts as success, so a rerun after a
                                    // partial deletion still goes through. Any other code throws.
                                    // The catch below then leaves the object unmarked and counts
                                    // it in the offset, even though its plain file may already be
                                    // removed from the FS.
                                    if ((SnapshotErrorCode.NO_ERROR != error) && 
                                        (SnapshotErrorCode.SNAPSHOT_NOT_FOUND != error)) {
                                        throw new StorageObjectException("Cannot delete storage object "
                                                    + expiredObj.getName() + "( " + expiredObj.getId()
                                                    + " ), since some file system snapshots were not deleted. First failed operation errorCode: " 
                                                    + error.toString());
                                    }
                                }
                            }
                        }

                        // Reached only after the object's file is handled and its snapshots are
                        // deleted or already gone. Only these objects are marked DELETED.
                        expiredObjectsToDelete.put(expiredObj.getId(), expiredObj);
                    } catch (Exception e) {
                    	logger.debug(Log.backtrace(e));
                        Log.log(Log.Message.STOR_OBJ_DELETION_SERVICE_EXPIRED_OBJECTS_PROCESSING_ERROR, 
                                expiredObj.getName(), expiredObj.getId(), INITIAL_DELAY_IN_SEC);
                        offset++;
                    }
                }
                // A relation between two expired objects shows up as a child relation of its
                // source and a parent relation of its destination. Removing it from the child set
                // means it is marked DELETED only once, through the parent set.
                childRelationsToDelete = Sets.difference(childRelationsToDelete, parentRelationsToDelete);

                try {
                    // mark all the valid relations to DELETED.
                    timer.nextPhase("Mark all the parent relations of the expired objects as DELETED (total = " + parentRelationsToDelete.size() + ")");
                    getStorageObjectOpUtil().deleteRelationsFromKVStoreAndDB(parentRelationsToDelete);

                    timer.nextPhase("Mark all the child relations of the expired objects as DELETED (total = " + childRelationsToDelete.size() + ")");
                    getStorageObjectOpUtil().deleteRelationsFromKVStoreAndDB(childRelationsToDelete);
                    
                    // update the state of all the expired objects to DELETED.
                    timer.nextPhase("change state of the expired objects to DELETED");
                    getStorageObjectOpUtil().deleteObjectsInKVStoreAndDb(expiredObjectsToDelete);
                } catch (Throwable t) {
                	logger.debug(Log.backtrace(t));
                    Log.log(Log.Message.STOR_OBJ_DELETION_SERVICE_MARK_OBJECTS_DELETED_ERROR, INTERVAL_BETWEEN_RUNS_IN_SEC);
                    // When marking fails, the whole page stays expired. Advance past all the
                    // objects prepared on it so the paging loop can still end.
                    offset += expiredObjectsToDelete.size();
                }
            }
        } while ((expiredResults == null) || (expiredResults.getTotalRecords() > offset));
        return directoryObjects;
    }

    /**
     * Expires the destinations of deleted relations that have no other ACTIVE parent and are not
     * targeted by a running job. Returns whether any destination was expired.
     */
    private boolean handleDeletedRelations(PhaseTimer timer,
    		Set<StorageObjectRelation> seenRelations) {
        // 1. handling deleted StorageObjectRelations.
        // 2. Mark all the child {@link StorageObject}s for expiry, such that they
        //            are cleaned up as expired objects in the next pass.
        Collection<StorageObjectRelation> deletedRelations = null;
        try {
            timer.nextPhase("fetch all deleted relations from the repository");
            deletedRelations = getStorageObjectOpUtil().lookupDeletedRelations();
            if (deletedRelations == null) {
                logger.debug("error while querying for deleted relations from the database. The result is null");
            } else if (deletedRelations.size() == 0) {
                logger.debug("no more deleted storage object relations to look at.");
            }
        } catch (Throwable t) {
        	logger.debug(Log.backtrace(t));
            Log.log(Log.Message.STOR_OBJ_DELETION_SERVICE_DELETED_RELATIONS_UNEXPECTED_ERROR, 
                            INTERVAL_BETWEEN_RUNS_IN_SEC);
        }
        
        if (CollectionUtils.isNotEmpty(deletedRelations)) {
            Map<String, StorageObject> expiredChildren = Maps.newHashMap();
            
            // A named debug point, reached only when there are deleted relations to process.
            CrashpointManagerImpl.getInstance().debugPoint("com.pelvemex.oms.StorageObjectsDeletionService.duringHandleDeletedRelations");

            timer.nextPhase("prepare the exclusion set of the storage object Ids, which should be ignored.");
            Set<String> exclusionSet = getStorageObjectExclusionSet();
            
            timer.nextPhase("check if destination of deleted relations (total = " + deletedRelations.size() + ") have active parent relations");
            for (StorageObjectRelation relation : deletedRelations) {
                if (seenRelations.contains(relation)) {
                    continue;
                }

                boolean expireChild = true;

                try {
                    // if destination storage object of this storage object relation 
                    // have any other active relations with any other parent,
                    // then do not process this child object.
                    // also, if this storage object is a part of any running workflow, then do not process this as well.
                    Collection<StorageObjectRelation> childParentRelations = 
                        getStorageObjectOpUtil().lookupParentRelations(relation.getDestinationObjId());
                    for (StorageObjectRelation parentRelation : childParentRelations) {
                        if (parentRelation.getState() == State.ACTIVE) {
                            logger.debug("Skipping the child object " + relation.getDestinationObjId()
                                    + ", since it has at least one active relation with another parent storage object.");
                            expireChild = false;
                            break;
                        }
                    }
                    
                    // make sure this is not a part of the storage objects belonging to a currently running workflow
                    if (exclusionSet.contains(relation.getDestinationObjId())) {
                        logger.debug("Not expiring the child storage object " + relation.getDestinationObjId()
                                + ", since it is currently in use.");
                        expireChild = false;
                    }
                    
                    // if all checks pass, add this child object to the expiredChildren set.
                    if (expireChild) {
                        timer.nextPhase("get the child object from the db");
                        StorageObject child = getStorageObjectOpUtil()
                                .lookupStorageObject(relation.getDestinationObjId());
                        
                        // Only ACTIVE children are expired. A TTL of 0 with the last modified time
                        // set to now makes the object show up as expired in the next pass.
                        if ((child != null) && (child.getState() == State.ACTIVE)) {
                            // change the object state to expired and set its last modified time to current
                            child.setTimeToLiveInMs(0);
                            child.setLastModifiedTimeInMs(System.currentTimeMillis());
            
                            // populate on the expiredChildren set.
                            child.incrementVersion();
                            expiredChildren.put(child.getId(), child);
                        }
                    }
                } catch (Throwable t) {
                	logger.debug(Log.backtrace(t));
                    Log.log(Log.Message.STOR_OBJ_DELETION_SERVICE_DELETED_RELATIONS_PROCESSING_ERROR, 
                                    relation.getDestinationObjId(), INTERVAL_BETWEEN_RUNS_IN_SEC);
                }

                // Added even when the child was not expired or the lookup threw, so each deleted
                // relation is examined once per run.
                seenRelations.add(relation);
            }
            try {
                timer.nextPhase("update all the child objects and mark them as expired (total = " + expiredChildren.size() + ") in db");
                getStorageObjectOpUtil().updateObjectsInKVStoreAndDb(expiredChildren);
                // True only when at least one child was newly expired. This is what drives another
                // pass in attemptStorageObjectDeletion.
                return expiredChildren.size() > 0;
            } catch(Throwable t) {
            	logger.debug(Log.backtrace(t));
                Log.log(Log.Message.STOR_OBJ_DELETION_SERVICE_EXPIRING_DEST_OBJ_ERROR, 
                        expiredChildren.size(), INITIAL_DELAY_IN_SEC);
                return false;
            }
        }
        return false;
    }

    /**
     * 
     * @return
     * This method provides the set of StorageObjectIds for which 
     * a new operation cannot be enqueued.
     */
    private Set<String> getStorageObjectExclusionSet() {
        // Skip those StorageObjects which are targets of a currently running job.
        Set<String> exclusionSet = Sets.newHashSet();
        // Collects the expanded target ids of RUNNING jobs. Objects in this set are neither
        // deleted nor expired.
        List<StdWorkflow> runningStorageObjectWorkflows = Lists.transform(
            getJobService().getJobs(null, Lists.newArrayList(JobState.RUNNING)),
                new Function<Workflow, StdWorkflow>() {
                    @Override
                    public StdWorkflow apply(Workflow input) {
                        if(input instanceof StdWorkflow) {
                            return (StdWorkflow)input;
                        } 
                        return null;
                    }
            });

        for(StdWorkflow workflow : runningStorageObjectWorkflows) {
            if (workflow == null) {
                continue;
            }
            exclusionSet.addAll(workflow.getExpandedTargetTsoIds());
        }
        logger.debug("StorageObjectIds in exclusionSet: " + exclusionSet.toString());
        
        return exclusionSet;
    }
    
    /**
     * Orders directories by the number of segments in their path, shallowest first. For example,
     * "/a/b" splits into 3 segments and "/a/b/c" into 4, so "/a/b" sorts first. If either path is
     * blank, the pair compares as equal.
     */
    private class DirectoryComparator implements Comparator<FileStorageObject> {
        @Override
        public int compare(FileStorageObject dirObj1, FileStorageObject dirObj2) {
            // the directory with less number of levels should be deleted first.
            if (StringUtils.isNotBlank(dirObj1.getPath()) && StringUtils.isNotBlank(dirObj2.getPath())) {
                String[] matches1 = dirObj1.getPath().split(Pattern.quote(File.separator));
                String[] matches2 = dirObj2.getPath().split(Pattern.quote(File.separator));
                if (matches1.length > matches2.length) {
                    return 1;
                } else if (matches1.length < matches2.length) {
                    return -1;
                }
            }
            return 0;
        }
    }
    
    protected StorageObjectOperationsUtil getStorageObjectOpUtil() {
        return StorageObjectOperationsUtil.getInstance();
    }
    
    protected JobService getJobService() {
        return JobService.getInstance();
    }
    
    @VisibleForTesting
    SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    
    class StorageObjectDeletionTask implements Runnable {
        @Override
        public void run() {
            boolean canRunDeletionService = false;
            try {
                logger.debug("attempt to delete storage object starts");
                // No waiting here. If an immediate run or a test holds the permit, this scheduled
                // run is skipped.
                canRunDeletionService = serviceRunningLock.tryAcquire();
                if (!canRunDeletionService) {
                    logger.debug("StorageObjectDeletionService is already running, so skipping this scheduled run..");
                    return; // ignore this run and wait for the subsequent scheduled run
                }

                attemptStorageObjectDeletion();
                logger.debug("attempt to delete storage object finishes");
            } catch (Throwable t) {
                logger.warn("Exception caught in StorageObjectDeletionTask", t);
            } finally {
                if (canRunDeletionService) {
                    logger.debug("Releasing the service running lock");
                    serviceRunningLock.release();
                }
            }
        }
    }
    
    /**
     * Also true while a test holds the permit through setDeletionServiceRunning.
     */
    public boolean isDeletionServiceRunning() {
        // when serviceRunningLock is taken, it means StorageObjectDeletionService is running, so return true.
        return (serviceRunningLock.availablePermits() == 0);
    }

    @VisibleForTesting
    // this should be called by test cases only. 
    // Production code should do a force refresh by calling startDeletionService(true).
    public void setDeletionServiceRunning() throws InterruptedException {
        // Blocks until the permit is free, then holds it. Scheduled runs skip and immediate runs
        // wait until resetDeletionServiceRunning is called.
        serviceRunningLock.acquire();
    }

    @VisibleForTesting
    public void resetDeletionServiceRunning() throws InterruptedException {
        serviceRunningLock.release();
    }
}
