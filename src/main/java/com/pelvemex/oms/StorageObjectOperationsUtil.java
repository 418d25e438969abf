package com.pelvemex.oms;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvemex.exception.ObjectRepositoryException;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileMetadata;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.KeyValueErrorCode;
import com.pelvemex.ipc.generated.KeyValueIterationResult;
import com.pelvemex.ipc.generated.KeyValueReadResult;
import com.pelvemex.ipc.generated.KeyValueStore;
import com.pelvemex.ipc.generated.KeyValueUpdateResult;
import com.pelvemex.oms.exception.FileOperationException;
import com.pelvemex.oms.exception.StorageObjectException;
import com.pelvemex.repository.StorageObjRelationRepository;
import com.pelvemex.repository.StorageObjectRepository;
import com.pelvemex.repository.impl.DBStorageObjRelationRepository;
import com.pelvemex.repository.impl.DBStorageObjectRepository;
import com.pelvemex.tso.FileStorageObject;
import com.pelvemex.tso.State;
import com.pelvemex.tso.StorageObject;
import com.pelvemex.tso.StorageObjectRelation;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@SuppressWarnings("CastToConcreteClass")
public class StorageObjectOperationsUtil {


    private static StorageObjectOperationsUtil instance = null;

    private static final Logger logger = Logger.getLogger("oms.operations");

    /**
     * The store name is read once when the class loads, and every key-value call in this class
     * uses it.
     */
    private static String kvStoreDbName = Constants.getHAKVStoreDBName();



    private StorageObjectOperationsUtil() {
    }

    /**
     * The instance is created lazily. The class lock makes creation happen once even with
     * concurrent first calls.
     */
    public static synchronized StorageObjectOperationsUtil getInstance() {
        if (instance == null) {
            instance = new StorageObjectOperationsUtil();
        }
        return instance;
    }

    /**
     * Replaces the shared instance for every later getInstance call. Passing null makes the next
     * getInstance build a new default instance.
     */
    public static synchronized void setInstanceForTest(StorageObjectOperationsUtil testInstance) {
        instance = null;
        instance = testInstance;
    }

    public StorageObjectRepository getStorageObjectRepository() {
        return DBStorageObjectRepository.getInstance();
    }

    public StorageObjRelationRepository getStorageObjRelationRepository() {
        return DBStorageObjRelationRepository.getInstance();
    }

    /**
     * This is a recursive method that expands a given storage object in to the
     * complete set of its children.
     */
    public void expandStorageObjectHierarchy(StorageObject obj, Set<StorageObject> expandedObjects,
            Set<StorageObjectRelation> expandedObjectRelationships) {
        logger.debug("expanding object: " + obj.getName() + " ( " + obj.getId() + " )");
        // add parent to the set first
        expandedObjects.add(obj);
        // Nothing records visited objects, so the children graph must be acyclic. A child shared
        // by two parents is expanded twice, and the sets absorb the duplicates.
        for (Map.Entry<StorageObject, StorageObjectRelation> childEntry : obj.getChildren().entrySet()) {
            StorageObject child = childEntry.getKey();
            StorageObjectRelation childRelation = childEntry.getValue();
            // add relation to the set
            expandedObjectRelationships.add(childRelation);
            // now add the child
            expandStorageObjectHierarchy(child, expandedObjects, expandedObjectRelationships);
        }
    }

    /**
     * This function iterates over the storage object children's in the two
     * given {@link com.pelvemex.tso.StorageObject} instances and generates a
     * distinct set of storage objects that are added and removed in the updated
     * hierarchy.
     */
    public void compareStorageObjectChildren(StorageObject existingSo, StorageObject newSo,
            Map<StorageObject, StorageObjectRelation> createChildStorageObjects,
            Map<StorageObject, StorageObjectRelation> removeChildStorageObjects) {

        //If any child is found in the existing list but not in the new storage
        //object, it is deleted; if it is only in the new one, it is created.
        MapDifference<StorageObject, StorageObjectRelation> diff = Maps.difference(existingSo.getChildren(),
                newSo.getChildren());
        // Children are matched by key only. A child present on both sides with a different
        // relation value appears in neither output map. The output maps are added to, not cleared.
        createChildStorageObjects.putAll(diff.entriesOnlyOnRight());
        removeChildStorageObjects.putAll(diff.entriesOnlyOnLeft());
    }

    public void createPhysicalObjectsInFileSystem(List<StorageObject> physicalObjects) throws StorageObjectException {


        for (StorageObject obj : physicalObjects) {

            // Each object gets its own empty set, so a rollback removes only paths made for that
            // object. The first failure stops the loop, and objects created before it stay in
            // place.
            createFileSystemStorageObject(obj, Sets.<String>newHashSet(), false);

        }
    }

    /**
     * This method creates the {@link com.pelvemex.tso.StorageObject} on the file
     * system.  The method returns a boolean value representing whether any
     * filePath is created or not
     * @param physicalObject Storage object that needs to be created
     * @param createdFilePaths  list of file paths created on the fs, while trying to create the physical object
     *                          If there is a error during the creation of the objects in the fs,
     *                          then the elements in the filePath to the file should be
     *                          removed in the opposite order of their addition
     * @param ignoreFileExists  whether an already existing file is accepted instead of failing
     * @return boolean value representing whether any filePath is created or not
     * @throws StorageObjectException
     */
    public boolean createFileSystemStorageObject(StorageObject physicalObject,
            Set<String> createdFilePaths,
            boolean ignoreFileExists) throws StorageObjectException {
        // The assert is checked only when assertions are enabled; otherwise a wrong type fails at
        // the cast below.
        assert physicalObject instanceof FileStorageObject : " physical object should be of type FileStorageObject";
        FileStorageObject phyObj = (FileStorageObject) physicalObject;
        if (StringUtils.isBlank(phyObj.getPath())) {
            throw new IllegalArgumentException(
                    "Invalid argument: filePath must not be blank for physical storage object "
                    + phyObj.getName() + " ( " + phyObj.getId() + " )");
        }
        // An object already flagged as existing skips every file system call and reports false.
        if (!phyObj.isExistsInFs()) {
            logger.debug("Create " + phyObj.getPath() + " in FS.");
            // The creation time is set before any file system call, so it is set even when
            // creation fails and rolls back.
            phyObj.setCreationTimeInMs(System.currentTimeMillis());
            // The path is split on the literal separator and rebuilt one element at a time,
            // creating each prefix in order. For example, "vol/dir/f.img" for a non-directory
            // object runs mkdir "vol", mkdir "vol/dir", then create "vol/dir/f.img".
            String[] pathElements = phyObj.getPath().split(Pattern.quote(File.separator));
            String pathSoFar = "";
            boolean objectCreated = false;
            for (int i = 0; i < pathElements.length; i++) {
                String pathElement = pathElements[i];
                // Only the last element of a non-directory object is created as a file. Every
                // other element, and every element of a directory object, is created with mkdir.
                boolean isFile = (!phyObj.isDirectory()) && (i == (pathElements.length - 1));
                boolean createdPath = false;
                // A separator is added before every element but the first, so a leading separator
                // is kept and the empty root prefix is not created.
                if (i > 0) {
                    pathSoFar += File.separator;
                }
                pathSoFar += pathElement;
                if (StringUtils.isEmpty(pathSoFar)) {
                    continue;
                }
                FileOperationsCreateResult opResult = null;
                try {
                    if (isFile) {
                        FileOperationsCreateResult createFileResult = getFileOperationService().create(pathSoFar);
                        if (createFileResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                            // An existing file accepted here still falls through: it is counted as
                            // created, recorded in createdFilePaths and resized, so a later
                            // rollback in this call can delete it.
                            if (createFileResult.errorCode == FileOperationsErrorCode.ERROR_EXIST
                                    && ignoreFileExists) {
                                logger.debug("File " + pathSoFar + " already exists in FS.");
                            } else {
                                throw new StorageObjectException(
                                        "Create file " + pathSoFar + " failed with result " + createFileResult.toString());
                            }
                        }
                        //create operation succeeded
                        createdPath = true;
                        logger.info("Created filePath '" + pathSoFar + "' in file system");
                        if (createdFilePaths != null) {
                            createdFilePaths.add(pathSoFar);
                        }
                        // This resize skips reservation because a THICK object is reserved once,
                        // below, after the whole path exists. A resize failure triggers the
                        // rollback like any other error.
                        resizeFileInFS(phyObj, false);
                    } else {
                        // An existing directory (ERROR_EXIST) is accepted but not recorded.
                        // Rollback therefore stops below it and never removes a directory this
                        // call did not make.
                        opResult = getFileOperationService().mkdir(pathSoFar);
                        if (opResult == null) {
                            throw new StorageObjectException(
                                    "Create directory " + pathElement + " in the path " + phyObj.getPath() + " failed with [result is null]");
                        } else if (opResult.getErrorCode() == FileOperationsErrorCode.NO_ERROR) {
                            createdPath = true;
                            if (createdFilePaths != null) {
                                createdFilePaths.add(pathSoFar);
                            }
                        } else if (opResult.getErrorCode() != FileOperationsErrorCode.ERROR_EXIST) {
                            throw new StorageObjectException(
                                    "Create directory " + pathElement + " in the path " + phyObj.getPath() + " failed with result " + opResult.toString());
                        }
                    }

                    // One newly created element is enough to report true, even if the leaf already
                    // existed.
                    objectCreated |= createdPath;
                } catch (Exception e) {
                    // Every failure in the loop lands here, including the StorageObjectExceptions
                    // thrown above and a failed resize. The recorded paths are removed and the
                    // error is rethrown wrapped. A failing rollback is only logged, so the caller
                    // sees the original cause.
                    logger.debug(Log.backtrace(e));
                    // With a null createdFilePaths the rollback is not limited to recorded paths.
                    // It removes path elements from the leaf upward until it reaches the container
                    // path, a non-empty directory or an empty prefix.
                    try {
                        //if file could not be created, delete the file if it exists
                        deleteFileStorageObjectInFs(phyObj, createdFilePaths);
                    } catch (Exception ex) {
                        logger.debug(Log.backtrace(ex));
                    }

                    throw new StorageObjectException("Cannot create " + pathElement
                            + " on FS, in the filePath " + phyObj.getPath() + " of the file storageObject. Reason: "
                            + e.getLocalizedMessage(), e);
                }
            }

            //modify the space provisioning type to thick and set it for the files
            if (ProvisioningTypeEnum.THICK == phyObj.getProvisioningType()) {
                // A failed space reservation is logged, not thrown. The object is still marked as
                // existing, and the created paths are kept.
                try {
                    boolean result = getFileMetadataService().spaceReserve(phyObj.getPath(), true);
                    if (result) {
                        logger.debug("Changed the space provisioning type to THICK for the object "
                                + phyObj.getName() + " ( " + phyObj.getId() + " ) in the file system");
                    } else {
                        Log.log(Log.Message.TSO_THICK_PROVISIONING_FAILED, phyObj.getName(), phyObj.getId(),
                                " Operation failed on the fileSystem with result false");
                    }
                } catch (Exception e) {
                    logger.debug(Log.backtrace(e));
                    Log.log(Log.Message.TSO_THICK_PROVISIONING_FAILED, phyObj.getName(), phyObj.getId(),
                            e.getLocalizedMessage());
                }
            }
            // Reached only when every element succeeded. Any exception above leaves existsInFs
            // false, so a later call tries the creation again.
            phyObj.setExistsInFs(true);
            return objectCreated;
        } else {
            logger.debug(phyObj.getPath() + " already exists in FS");
            return false;
        }
    }

    public void deleteFileStorageObjectInFs(FileStorageObject fileObj,
            Set<String> createdFilePaths) throws StorageObjectException {
        if (fileObj != null) {
            String containerPath = fileObj.getContainerPath();
            String filePath = fileObj.getPath();
            try {
                deleteFileInFs(filePath, containerPath, createdFilePaths, fileObj.isDirectory());
            } catch (FileOperationException foe) {
                throw new StorageObjectException(foe);
            }
        }

    }

    /**
     * This method takes a file path and deletes the elements of the filePath in the
     * file system.
     *
     * 	-	First and foremost, the method checks that the path is not null or empty
     *		and deletes the elements of the file path from the file system in the
     *		reverse order of their existence.
     *
     *  -	The last element is deleted as a file unless the path is a directory.
     *
     * 	-	Deletion stops at the parent container path, at an element that was not
     * 		created by this operation, or at a directory that is not empty.
     *
     * @param filePath				path of the file to be deleted
     * @param parentContainerPath   identifies the container filePath of the filePath
     * @param createdFilePaths		list of the paths collected while creation of the file on fs
     * @param isDirectory			whether the path points to a directory
     * @throws FileOperationException
     */
    public void deleteFileInFs(String filePath, String parentContainerPath,
            Set<String> createdFilePaths, boolean isDirectory)
            throws FileOperationException {
        if (filePath != null) {
            FileOperationsResult opResult = null;
            // strip a trailing separator from the paths
            if (filePath.endsWith(File.separator)) {
                // Only one trailing separator is stripped; "a/b/" becomes "a/b". This keeps the
                // equality test against the container path working.
                filePath = filePath.substring(0, filePath.length() - 1);
            }
            if (StringUtils.isNotEmpty(parentContainerPath)
                    && parentContainerPath.endsWith(File.separator)) {
                parentContainerPath = parentContainerPath.substring(0,
                        parentContainerPath.length() - 1);
            }
            if (StringUtils.isNotEmpty(filePath)) {
                String[] pathElements = filePath.split(Pattern.quote(File.separator));
                String pathSoFar = filePath;
                for (int i = pathElements.length - 1; i >= 0; i--) {
                    String pathElement = pathElements[i];
                    boolean isFile = (!isDirectory) && (i == (pathElements.length - 1));
                    // Stop at the container path so the container itself is never deleted. For
                    // example, with filePath "vol/dir/f.img" and container "vol", only f.img and
                    // "vol/dir" are removed. An empty prefix, from a leading separator, also ends
                    // the walk.
                    if (StringUtils.isEmpty(pathSoFar)
                            || (StringUtils.isNotEmpty(parentContainerPath)
                            && pathSoFar.equals(parentContainerPath))) {
                        break;
                    }
                    // Walking up stops at the first element this operation did not record. For
                    // example, with only "vol/dir/f.img" recorded, "vol/dir" is kept even if it is
                    // empty. A null set turns this check off.
                    if (createdFilePaths != null && !createdFilePaths.contains(pathSoFar)) {
                        // only delete path elements that were created by this operation
                        break;
                    }
                    try {
                        //Call the respective delete statements on file or directories
                        if (isFile) {
                            logger.info("Deleting filePath '" + pathSoFar + "' in file system");
                            opResult = getFileOperationService().recursiveDelete(pathSoFar);
                        } else {
                            logger.info("Deleting dirPath '" + pathSoFar + "' in file system");
                            opResult = getFileOperationService().rmdir(pathSoFar);
                        }
                        if (opResult != null) {
                            // A non-empty directory ends the walk quietly. Its ancestors are
                            // necessarily non-empty as well, so nothing above it is attempted.
                            if (opResult.errorCode == FileOperationsErrorCode.DIRECTORY_NOT_EMPTY) {
                                logger.warn("Could not delete directory element "
                                        + pathSoFar + " for file path " + filePath + ", because it is not empty.");
                                break;
                            } else if (opResult.errorCode != FileOperationsErrorCode.NO_ERROR
                                    && opResult.errorCode != FileOperationsErrorCode.ERROR_NOENT) {
                                throw new FileOperationException(
                                        "Could not delete the path element " + pathSoFar
                                        + " in the File System for file path " + filePath
                                        + ". Operation failed with result " + opResult.toString());
                            }
                        } else {
                            throw new FileOperationException("Unexpected error while deleting pathElement: "
                                    + pathSoFar + " for file path " + filePath + ". Reason: "
                                    + "FileOperationsResult is null from FS.");
                        }
                    } catch (Exception e) {
                        // This also catches the FileOperationExceptions thrown just above, so
                        // callers always get a wrapper whose cause holds the specific failure.
                        logger.error(Log.backtrace(e));
                        throw new FileOperationException("Error while deleting file path " + filePath
                                + " in file system.", e);
                    }
                    // Trim the element just handled and its separator to get the parent. For
                    // example, "vol/dir/f.img" minus "f.img" (5 chars) leaves "vol/dir/", which
                    // becomes "vol/dir". For "/a", the result is "" and the loop ends at the check
                    // above.
                    pathSoFar = pathSoFar.substring(0, pathSoFar.length() - pathElement.length());
                    if (pathSoFar.endsWith(File.separator)) {
                        pathSoFar = pathSoFar.substring(0, pathSoFar.length() - 1);
                    }
                }
            }
        } else {
            // Only null is rejected. A path that is empty, or becomes empty after trimming, such
            // as "/", deletes nothing and returns normally.
            logger.warn("The file path to be deleted is null");
            throw new FileOperationException("Cannot delete null file path ");
        }
    }

    public void createStorageObjects(List<StorageObject> objectsToBeCreated) throws StorageObjectException {

        if (CollectionUtils.isNotEmpty(objectsToBeCreated)) {
            // update the data stores
            // persist storage objects in database
            try {
                logger.debug("persisting storageObjects in ORS. ");
                getStorageObjectRepository().createStorageObject(objectsToBeCreated);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to persist the object in the repository. ", e);
            }
        }
    }

    /**
     * This method inserts the storage object in the database in the form of
     * json string in the Object Repository Service (ORS).
     *
     * @param storageObjectIds The identifier of the storage objects to insert
     * in the database.
     * @param storageObjectJson The storage object converted to json string to
     * insert in the database.
     * @throws StorageObjectException
     */
    public void insertJsonStorageObjects(final List<String> storageObjectIds,
            final List<String> storageObjectJson)
            throws StorageObjectException {

        // Both lists must be non-empty, or the call silently does nothing. Matching their sizes is
        // left to the repository.
        if (CollectionUtils.isNotEmpty(storageObjectIds) && CollectionUtils.isNotEmpty(storageObjectJson)) {
            try {
                logger.debug("Persisting " + storageObjectIds.size() + " storage objects in the form of "
                        + "json strings in ORS");
                getStorageObjectRepository().insertJsonStorageObjects(storageObjectIds, storageObjectJson);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to persist storage objects in the repository. ", e);
            }
        }

    }

    /**
     * This method updates the storage object in the database in the form of
     * json string in the Object Repository Service (ORS).
     *
     * @param storageObjectIds  The identifier of the storage objects to update
     *                          in the database.
     * @param storageObjectJson The storage object converted to json string to
     *                          update in the database.

     * @throws StorageObjectException
     */
    public void updateJsonStorageObjects(final List<String> storageObjectIds, final List<String> storageObjectJson)
            throws StorageObjectException {
        if (CollectionUtils.isNotEmpty(storageObjectIds) && CollectionUtils.isNotEmpty(storageObjectJson)) {
            try {
                logger.debug("Updating " + storageObjectIds.size() + " storage objects in the form of "
                        + "json strings in ORS");
                getStorageObjectRepository().updateJsonStorageObjects(storageObjectIds, storageObjectJson);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to persist storage objects in the repository. ", e);
            }
        }
    }

    public void updateStorageObjects(List<StorageObject> objectsToBeUpdated) throws StorageObjectException {
        if (CollectionUtils.isNotEmpty(objectsToBeUpdated)) {
            // update database state
            //	persist storage objects in database
            try {
                logger.debug("persisting storageObjects in ORS. ");
                getStorageObjectRepository().updateStorageObject(objectsToBeUpdated);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to update the object in the repository. ", e);
            }
        }
    }

    void updateStorageObject(StorageObject storageObject) throws StorageObjectException {

        if (storageObject != null) {
            // update database state
            //	persist storage objects in database
            try {
                logger.debug("updating storageObject " + storageObject.getId() + " in ORS. ");
                getStorageObjectRepository().updateStorageObject(storageObject);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to update the Storage objects in the repository. ", e);
            }
        }
    }

    public void deleteObjectsInKVStoreAndDb(Map<String, StorageObject> objectsToBeDeleted)
            throws StorageObjectException {

        if (MapUtils.isNotEmpty(objectsToBeDeleted)) {
            // Values go through a set so an object stored under several keys is changed and
            // persisted once.
            Set<StorageObject> storageObjectsForDeletion = Sets.newHashSet(objectsToBeDeleted.values());
            // mark the objects as deleted, then persist them in the KV store before the database
            for (StorageObject storageObject : storageObjectsForDeletion) {
                // The objects are changed in place before anything is persisted. If persistence
                // fails or no data is returned, they stay DELETED with a bumped version in memory.
                storageObject.setState(State.DELETED);
                storageObject.setLastModifiedTimeInMs(System.currentTimeMillis());
                storageObject.incrementVersion();
            }
            // The repository returns only data that is ready to persist. A null result skips both
            // the key-value store write and the database update.
            StorageObjectDataCollection storageObjectData = getPersistableStorageObjectData(storageObjectsForDeletion);
            if (storageObjectData != null) {
                // The key-value store is written before the database. A key-value failure throws
                // before the database update, so the database never runs ahead of the store.
                persistStorageObjectDataInFS(storageObjectData.getIds(), storageObjectData.getJsonStrings(),
                        storageObjectData.getLastModifiedTimestamps());
                updateStorageObjects(Lists.newArrayList(storageObjectsForDeletion));
            }
        }
    }

    /**
     * This method updates the key value store and the database tables with the changed state of the involved {@link StorageObject} instances.
     * @param objectsToBeUpdated objects to be persisted in the key value store and the database tables.
     * @return true if the objects were persisted, false otherwise
     * @throws StorageObjectException
     */
    public boolean updateObjectsInKVStoreAndDb(Map<String, StorageObject> objectsToBeUpdated)
            throws StorageObjectException {

        if (MapUtils.isNotEmpty(objectsToBeUpdated)) {
            // The key-value store receives the de-duplicated set, while the database update below
            // receives the raw map values.
            StorageObjectDataCollection storageObjectData = getPersistableStorageObjectData(
                    Sets.newHashSet(objectsToBeUpdated.values()));
            if (storageObjectData != null) {
                persistStorageObjectDataInFS(storageObjectData.getIds(), storageObjectData.getJsonStrings(),
                        storageObjectData.getLastModifiedTimestamps());
                updateStorageObjects(Lists.newArrayList(objectsToBeUpdated.values()));
                return true;
            }
        }
        // False covers both an empty map and the case where the repository returns no persistable
        // data; in neither case is anything written.
        return false;
    }

    /*------------ START: DB relation related Operations ------------*/
    public void persistStorageObjectRelations(List<StorageObjectRelation> relationsToBeCreated)
            throws StorageObjectException {
        if (CollectionUtils.isNotEmpty(relationsToBeCreated)) {
            // update the data stores
            // persist relations in database
            try {
                getStorageObjRelationRepository().createRelation(relationsToBeCreated);
            } catch (ObjectRepositoryException e) {
                throw new StorageObjectException("Unable to persist the relations in the repository. ", e);
            }
        }
    }

    public void updateStorageObjectRelations(List<StorageObjectRelation> relationsToBeModified)
            throws StorageObjectException {
        if (CollectionUtils.isNotEmpty(relationsToBeModified)) {
            // update the data stores
            // persist modified relations in database
            try {
                getStorageObjRelationRepository().updateRelation(relationsToBeModified);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to update the relations in the repository. ", e);
            }
        }
    }

    /**
     * This method looks up all the {@link StorageObjectRelation} instances from the ORS having specified destinationObjectId.
     * @param destObjId of the parent {@link StorageObjectRelation}s to be looked up from the ORS.
     * @return collection of parent {@link StorageObjectRelation} instances.
     * @throws StorageObjectException
     */
    public Collection<StorageObjectRelation> lookupParentRelations(String destObjId) throws StorageObjectException {
        if (StringUtils.isNotBlank(destObjId)) {
            try {
                return getStorageObjRelationRepository().getParentRelations(destObjId);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException(
                        "Unable to find the parents relations in the repository for destinaton object id " + destObjId + " . ", e);
            }
        } else {
            // A blank id is rejected here rather than answered with an empty collection.
            throw new StorageObjectException("Cannot query for parent relations, for invalid blank destination object id.");
        }

    }

    /**
     * This method looks up all the {@link StorageObjectRelation} instances from the ORS having specified sourceObjectId.
     * @param sourceObjId of the child {@link StorageObjectRelation}s to be looked up from the ORS.
     * @return collection of child {@link StorageObjectRelation} instances.
     * @throws StorageObjectException
     */
    public Collection<StorageObjectRelation> lookupChildRelations(String sourceObjId) throws StorageObjectException {
        if (StringUtils.isNotBlank(sourceObjId)) {
            try {
                return getStorageObjRelationRepository().getChildRelations(sourceObjId);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException(
                        "Unable to find the child relations in the repository for source object id " + sourceObjId
                        + " . ", e);
            }
        } else {
            throw new StorageObjectException("Cannot query for child relations, for invalid blank source object id.");
        }
    }

    /**
     * This method looks up all the DELETED {@link StorageObjectRelation} instances from the ORS.
     * @return collection of deleted {@link StorageObjectRelation} instances.
     * @throws StorageObjectException
     */
    public Collection<StorageObjectRelation> lookupDeletedRelations() throws StorageObjectException {
        try {
            return getStorageObjRelationRepository().getDeletedRelations();
        } catch (ObjectRepositoryException e) {
            logger.error(Log.backtrace(e));
            throw new StorageObjectException("Unable to query for the deleted relations in the repository. ", e);
        }
    }

    public void deleteStorageObjectRelations(List<StorageObjectRelation> relations, boolean deletePermanently)
            throws StorageObjectException {
        if (CollectionUtils.isNotEmpty(relations)) {
            try {
                getStorageObjRelationRepository().deleteRelation(relations, deletePermanently);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to delete the relations from the repository. ", e);
            }
        }
    }

    /**
     * This method updates the key value store and the database tables with the changed state of the involved {@link StorageObjectRelation} instances.
     * @param relationsToBeDeleted  {@link StorageObjectRelation} instances to be persisted in the key value store and the database tables.
     * @throws StorageObjectException
     */
    public void deleteRelationsFromKVStoreAndDB(Collection<StorageObjectRelation> relationsToBeDeleted)
            throws StorageObjectException {
        if (CollectionUtils.isNotEmpty(relationsToBeDeleted)) {
            for (StorageObjectRelation relation : relationsToBeDeleted) {
                // The timestamp and version are bumped before the relation data is built, so the
                // stored records carry the new version.
                relation.setLastModifiedTimeInMs(System.currentTimeMillis());
                relation.incrementVersion();
            }
            StorageObjectDataCollection storageObjRelData = getStorageObjRelationDataForDeletion(relationsToBeDeleted);
            if (storageObjRelData != null) {
                persistStorageObjectDataInFS(storageObjRelData.getIds(), storageObjRelData.getJsonStrings(),
                        storageObjRelData.getLastModifiedTimestamps());
                // The key-value store is written first. Relations are then only soft-deleted
                // (deletePermanently false) in the database.
                deleteStorageObjectRelations(Lists.newArrayList(relationsToBeDeleted), false);
            }
        }
    }

    /**
     * This method is used to lookup a {@link StorageObject} with the
     * identifier passed to the method.
     *
     * @param id    Identifier of the {@link StorageObject} to searched for.
     * @return  {@link StorageObject} instance if found a record with the
     *          identifier, otherwise null.
     */
    public StorageObject lookupStorageObject(String id) throws StorageObjectException {
        // A blank id returns null rather than throwing, unlike the relation lookups, which reject
        // blank ids.
        if (StringUtils.isNotBlank(id)) {
            try {
                return getStorageObjectRepository().getStorageObjectById(id);
            } catch (ObjectRepositoryException e) {
                logger.error("Unexpected error while looking up storageObject by id " + id);
                throw new StorageObjectException("Could not lookup storage object by id", e);
            }
        } else {
            logger.error("null or blank storage object id provided for the lookup");
            return null;
        }
    }

    /**
     * This method looks up the ORS to find the {@link StorageObject} with a
     * particular set of identifiers.
     *
     * @param ids   Set of identifiers for the {@link StorageObject} records
     *              that need to be looked up.
     * @return  Set of {@link StorageObject} instances matching the IDs found in
     *          the parameter.
     */
    public StorageObjectQueryResult lookupStorageObject(Set<String> ids) throws StorageObjectException {
        // Empty or null ids return null, not an empty result, so callers must check for null.
        if (CollectionUtils.isNotEmpty(ids)) {
            try {
                List<FilterConstraint> constraints = Lists.newArrayList(
                        new FilterConstraint("id", ids, FilterConstraint.ComparisonOperator.IN));
                StorageObjectFilterSpec spec = new StorageObjectFilterSpec(constraints);
                return getStorageObjectRepository().getStorageObject(spec);
            } catch (ObjectRepositoryException e) {
                logger.error("Unexpected error while looking up storage objects.");
                throw new StorageObjectException("Could not lookup storage objects by ids. ", e);
            }
        } else {
            logger.error("null or empty storage object ids provided for the lookup");
            return null;
        }
    }

    /**
     * This method looks up the ORS to find the {@link StorageObject}s matching
     * a particular set of constraints.
     *
     * @param filterSpec   A list of filter constraints.
     * @return  Set of {@link StorageObject} instances matching the
     *          {@link FilterConstraint} set.
     */
    public StorageObjectQueryResult lookupStorageObjects(StorageObjectFilterSpec filterSpec)
            throws ObjectRepositoryException {
        // Repository errors pass through as ObjectRepositoryException here instead of being
        // wrapped in StorageObjectException.
        if (filterSpec != null) {
            return getStorageObjectRepository().getStorageObject(filterSpec);
        } else {
            logger.error("storage object filter spec provided for the lookup, was null");
            return null;
        }
    }

    /**
     * This method looks up the ORS to find the {@link StorageObject}s along
     * with their children matching a particular set of constraints.
     *
     * @param filterSpec   A list of filter constraints.
     * @return  Set of {@link StorageObject} instances matching the
     *          {@link FilterConstraint} set and their children.
     */
    public StorageObjectQueryResult lookupStorageObjectsWithChildren(StorageObjectFilterSpec filterSpec)
            throws ObjectRepositoryException {
        if (filterSpec != null) {
            return getStorageObjectRepository().getStorageObjectWithChildren(filterSpec);
        } else {
            logger.error("Storage object filter spec provided for the lookup, was null");
            return null;
        }
    }

    /**
     * This method looks up the ORS to find the {@link StorageObject} ids matching
     * a particular set of constraints.
     *
     * @param filterSpec   A list of filter constraints.
     * @return  List of {@link StorageObject} ids matching the
     *          {@link FilterConstraint} set.
     */
    public List<String> lookupStorageObjectIds(StorageObjectFilterSpec filterSpec)
            throws ObjectRepositoryException {
        if (filterSpec != null) {
            return getStorageObjectRepository().getStorageObjectIds(filterSpec);
        } else {
            logger.error("storage object filter spec provided for the lookup, was null");
            return null;
        }
    }

    /**
     * This method looks up the ORS to find the set of expired {@link StorageObject}
     * instances.
     *
     * @return  Set of expired {@link StorageObject} instances.
     */
    public StorageObjectQueryResult lookupExpiredStorageObjects(Integer limit, Integer offset)
            throws StorageObjectException {
        try {
            return getStorageObjectRepository().getExpiredStorageObjects(limit, offset);
        } catch (ObjectRepositoryException e) {
            logger.error("Unexpected error while looking up storage object.");
            throw new StorageObjectException("Could not find expired storage objects. ", e);
        }
    }

    /**
     * This method looks up the ORS to find the set of {@link StorageObject}
     * Ids deleted before certain time and can be purged in ORS
     *
     * @param beforeTime
     * @return	Set of {@link StorageObject} Ids deleted before certain time and can be purged in ORS
     */
    public List<String> lookupPurgeableStorageObjectIdsBeforeModifiedTime(long beforeTime)
            throws StorageObjectException {
        try {
            return getStorageObjectRepository().getPurgeableStorageObjectIdsBeforeModifiedTime(beforeTime);
        } catch (ObjectRepositoryException e) {
            logger.warn("Unexpected error while looking up storage object.");
            throw new StorageObjectException("Could not find deleted storage objects before modified time "
                    + beforeTime + ". ", e);
        }
    }

    /**
     * This method deletes a set of {@link com.pelvemex.tso.StorageObject}
     * instances from the ORS.
     *
     * @param deleteObjectIds Set of {@link StorageObject} instances that need
     *                        to be deleted.
     * @throws StorageObjectException
     */
    public void deleteStorageObjects(List<String> deleteObjectIds) throws StorageObjectException {
        // Empty or null input only logs a warning; nothing is sent to the repository.
        if (CollectionUtils.isNotEmpty(deleteObjectIds)) {
            try {
                getStorageObjectRepository().deleteStorageObject(deleteObjectIds);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to delete the storage objects from the repository. ", e);
            }
        } else {
            logger.warn("null or empty storage object ids provided for the deletion");
        }
    }

    public void deleteStorageObjectsPermanently(String deleteObjectId) throws StorageObjectException {
        if (StringUtils.isNotBlank(deleteObjectId)) {
            try {
                getStorageObjectRepository().deleteStorageObject(deleteObjectId, true);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to delete the storage object from the repository. ", e);
            }
        } else {
            logger.warn("null or empty storage object ids provided for the deletion");
        }
    }

    public void deleteStorageObjectsPermanently(List<String> deleteObjectIds) throws StorageObjectException {
        if (CollectionUtils.isNotEmpty(deleteObjectIds)) {
            try {
                getStorageObjectRepository().deleteStorageObject(deleteObjectIds, true);
            } catch (ObjectRepositoryException e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Unable to delete the storage objects from the repository. ", e);
            }
        } else {
            logger.warn("null or empty storage object ids provided for the deletion");
        }
    }

    /**
     * This method purges a set of {@link StorageObject} instances
     * from the KV store
     *
     * @param deletedObjectIds Set of {@link StorageObject} ids that need
     *                        to be purged.
     * @return purged Set of {@link StorageObject} ids that need
     *                        to be purged.
     * @throws StorageObjectException
     */
    public List<String> purgeStorageObjectsInFS(List<String> deletedObjectIds) throws StorageObjectException {
        if (CollectionUtils.isNotEmpty(deletedObjectIds)) {
            try {
                KeyValueUpdateResult result = getKeyValueStoreService().remove(kvStoreDbName, deletedObjectIds);
                // A null result or an empty code list means the outcome of every id is unknown, so
                // nothing is reported as purged.
                if (result == null || CollectionUtils.isEmpty(result.getErrorCodes())) {
                    throw new StorageObjectException("No result is retured from key value store service after purging request.");
                }

                List<KeyValueErrorCode> errorCodes = result.getErrorCodes();
                int errorCodeSize = errorCodes.size();
                // The error codes are matched to the ids by index. A length mismatch would pair a
                // code with the wrong id, so the whole batch is refused instead.
                if (deletedObjectIds.size() != errorCodeSize) {
                    throw new StorageObjectException("Unable to purge soft delete storage objects from the repository due result size mismatch.");
                }

                List<String> purgedStorageObjectIds = new ArrayList<>(deletedObjectIds.size());
                int errorCount = 0;
                for (int idx = 0; idx < errorCodeSize; idx++) {
                    KeyValueErrorCode errorCode = errorCodes.get(idx);
                    // ENTRY_NOT_FOUND counts as purged, since the record is gone either way. Any
                    // other error only leaves that id out of the returned list and does not fail
                    // the call.
                    if (errorCode != KeyValueErrorCode.NO_ERROR && errorCode != KeyValueErrorCode.ENTRY_NOT_FOUND) {
                        // Only the first 5 failures are logged, which bounds log volume on large
                        // batches. Later failures are still left out of the result.
                        if (errorCount++ < 5) {
                            logger.debug("Failed to remove record from KV store - ID: " + deletedObjectIds.get(idx)
                                    + ", error: " + errorCode.toString());
                        }
                        continue;
                    }

                    purgedStorageObjectIds.add(deletedObjectIds.get(idx));
                }
                return purgedStorageObjectIds;
            } catch (Exception e) {
                logger.debug(Log.backtrace(e));
                // Our own validation errors pass through unchanged. Only other failures get the
                // generic wrapper.
                if (e instanceof StorageObjectException) {
                    throw (StorageObjectException) e;
                }
                throw new StorageObjectException(
                        "Unable to purge deleted storage objects from the FS key value store. ", e);
            }

        } else {
            logger.warn("null or empty storage object ids provided for the purging.");
            // Empty input returns an empty list, never null, so callers can iterate the result
            // directly.
            return Lists.newArrayList();
        }
    }


    /**
     * This method deletes a set of {@link com.pelvemex.tso.StorageObject}
     * instances from the ORS.
     *
     * @return deleted  count of {@link StorageObject} instances deleted permanenlty from ors.
     * @throws StorageObjectException
     */
    public int purgeStorageObjectsBeforeModifiedTime(long beforeTime)
            throws StorageObjectException {
        try {
            return getStorageObjectRepository().purgeStorageObjectsBeforeModifiedTime(beforeTime);
        } catch (ObjectRepositoryException e) {
            logger.debug(Log.backtrace(e));
            throw new StorageObjectException(
                    "Unable to delete soft delete storage object records from the database. ", e);
        }
    }

    /**
     * This method resizes the file in the filesystem to the size mentioned
     * as part of the {@link com.pelvemex.tso.FileStorageObject}.  The method
     * resizes the file to reflect the change in size and updates the provisioning
     * type based on the flag value that is passed and what the object stores
     *
     * @param fileObj						the {@link com.pelvemex.tso.FileStorageObject} instance that needs to be
     * 										resized
     * @param updateProvisioningType		flat value signalling whether the provisioning
     * 										type should be updated along with the resize operation
     * @throws StorageObjectException
     */
    @SuppressWarnings("null")
    public void resizeFileInFS(FileStorageObject fileObj, boolean updateProvisioningType) throws StorageObjectException {
        // Null objects, directories and sizes of 0 or less are skipped, so nothing is truncated to
        // zero here.
        if (fileObj != null && !fileObj.isDirectory() && fileObj.getSizeInBytes() > 0) {
            try {
                FileOperationsResult resizeResult = getFileOperationService().truncate(fileObj.getPath(),
                        fileObj.getSizeInBytes());
                // A non-NO_ERROR code is thrown inside the try and rewrapped by the catch below,
                // so callers always see the generic resize error with this one as its cause.
                if (resizeResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
                    throw new StorageObjectException("Could not resize file "
                            + fileObj.getPath() + " in the File system. " + "Operation failed with result "
                            + resizeResult.toString());
                } else {
                    //check for provisioning type changes and update them accordingly
                    if (updateProvisioningType && ProvisioningTypeEnum.THICK == fileObj.getProvisioningType()) {
                        // Reservation runs only when the caller asks for it and the object is
                        // THICK. A failed reservation is logged and does not fail the resize.
                        try {
                            boolean result = getFileMetadataService().spaceReserve(fileObj.getPath(), true);
                            if (result) {
                                logger.debug("Changed the space provisioning type to THICK for the object "
                                        + fileObj.getName() + " ( " + fileObj.getId() + " ) in the file system");
                            } else {
                                Log.log(Log.Message.TSO_THICK_PROVISIONING_FAILED, fileObj.getName(), fileObj.getId(),
                                        " Operation failed on the fileSystem with result false");
                            }
                        } catch (Exception e) {
                            logger.debug(Log.backtrace(e));
                            Log.log(Log.Message.TSO_THICK_PROVISIONING_FAILED, fileObj.getName(), fileObj.getId(),
                                    e.getLocalizedMessage());
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Error while resizing file "
                        + fileObj.getPath() + ".", e);
            }
        }
    }

    /**
     * This method deletes the backing file for the
     * {@link com.pelvemex.tso.FileStorageObject} instance.
     *
     * @param fileObj   {@link com.pelvemex.tso.FileStorageObject} instance that
     *                  needs to be deleted on the file system.
     * @throws StorageObjectException
     */
    void deleteFileInFS(FileStorageObject fileObj) throws StorageObjectException {
        // Directories are ignored. Failure codes other than ERROR_NOENT are only logged; only an
        // exception from the call itself is thrown.
        if (fileObj != null && !fileObj.isDirectory()) {
            try {
                FileOperationsResult deleteFileResult = getFileOperationService().recursiveDelete(fileObj.getPath());
                if (deleteFileResult.errorCode != FileOperationsErrorCode.NO_ERROR
                        && deleteFileResult.errorCode != FileOperationsErrorCode.ERROR_NOENT) {
                    logger.error("Could not delete the file " + fileObj.getPath() + " in the File System. "
                            + "Operations failed with result " + deleteFileResult.toString());
                }
            } catch (Exception e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Error while deleting file "
                        + fileObj.getPath() + ".", e);
            }
        }
    }

    /**
     * This method checks if the file pointed by the path provided by the parameter
     * exists in the filesystem or not.  We check in fs using file operations service
     * by getting the file attributes of the path.
     *
     * @param path			path of the file in the fs
     * @return		boolean true, if the file exists, false if it does not
     * @throws StorageObjectException
     */
    public boolean existsInFs(String path) throws StorageObjectException {
        boolean existsInFs = false;

        // An empty path reports false without calling the file system.
        if (StringUtils.isNotEmpty(path)) {
            try {
                FileOperationsAttrResult attrResult = getFileOperationService().getattr(path);
                if (attrResult == null) {
                    logger.error("Getting file attributes for path: " + path + " failed with [result is null]");
                }
                // Any error code, not just "not found", yields false. Only an exception from the
                // service call is thrown.
                if (attrResult != null && attrResult.errorCode == FileOperationsErrorCode.NO_ERROR) {
                    existsInFs = true;
                } else {
                    //there was some error in finding the path in the file system
                    if (attrResult != null) {
                        logger.error("Getting file attributes for path: " + path + " failed with result " + attrResult.toString());
                    }
                }
            } catch (Exception e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Error while trying to check if filePath "
                        + path + " exists in FS.", e);
            }
        }
        return existsInFs;
    }

    /**
     * This method is used to move one file system path to another.
     *
     * @param oldPath   Old path of the {@link StorageObject}
     * @param newPath   New path of the {@link StorageObject}.
     * @throws FileOperationException
     */
    public void moveOperationInFs(String oldPath, String newPath) throws FileOperationException {
        // A blank old or new path makes this a silent no-op.
        if (StringUtils.isNotBlank(oldPath)
                && StringUtils.isNotBlank(newPath)) {
            try {
                logger.debug("moving the file/directory from " + oldPath + " to " + newPath);
                FileOperationsRenameResult result = getFileOperationService().rename(oldPath, newPath);
                if (result == null) {
                    throw new FileOperationException("Renaming/moving file path: "
                            + oldPath + " to: " + newPath + " failed with [result is null].");
                }
                if (result.errorCode != FileOperationsErrorCode.NO_ERROR) {
                    throw new FileOperationException("Renaming/moving file path: "
                            + oldPath + " to: " + newPath + " failed with result " + result.toString());
                }
            } catch (Exception e) {
                // The FileOperationExceptions thrown above are also caught here and rewrapped with
                // the generic rename message.
                logger.error(Log.backtrace(e));
                throw new FileOperationException("Renaming/moving file path: "
                        + oldPath + " to: " + newPath + " on the file system, failed.", e);
            }
        }
    }

    /**
     * This method inserts/updates the storage object records in the file system, in the form of json strings
     *
     * @param objectIds                  The identifier of the storage objects to persist.
     * @param objectJsonStrings          The json string representations of the storage objects.
     * @param lastModifiedTimestamps     last modification timestamps for the storage objects.
     * @throws StorageObjectException
     */
    public void persistStorageObjectDataInFS(List<String> objectIds, List<String> objectJsonStrings,
            List<Long> lastModifiedTimestamps) throws StorageObjectException {
        // An empty or null list is a caller error and raises IllegalArgumentException, not
        // StorageObjectException. The three lists are index-aligned: id, json and timestamp at the
        // same position.
        if (CollectionUtils.isEmpty(objectIds) || CollectionUtils.isEmpty(objectJsonStrings)
                || CollectionUtils.isEmpty(lastModifiedTimestamps)) {
            throw new IllegalArgumentException("List of storage object ids/data/last modified timestamps cannot be empty");
        }
        logger.debug("Persisting " + objectIds.size() + " storageObjects in key-value store. ");
        // The guard avoids building potentially large id and json strings when trace logging is
        // off.
        if (logger.isTraceEnabled()) {
            logger.trace("Storage object IDs being persisted in key-value store : " + objectIds.toString());
            logger.trace("Storage object json strings being persisted in key-value store : " + objectJsonStrings.toString());
        }
        try {
            KeyValueUpdateResult result = getKeyValueStoreService().put(kvStoreDbName, objectIds, objectJsonStrings,
                    lastModifiedTimestamps);
            // A null result is treated as success; only returned error codes can fail the write.
            if (result != null) {
                readFSErrorCodes(result.getErrorCodes());
            }
        } catch (Exception e) {
            logger.error(Log.backtrace(e));
            throw new StorageObjectException("Error while persisting storage objects in the key-value store. ", e);
        }
    }

    /**
     * This method restores the storageObject records in the file system, in the form of json strings.
     *
     * @param dataToBeRestored  The data of the StorageObjectData and StorageObjRelationData that needs to be restored.
     * @throws StorageObjectException
     */
    public void restoreStorageObjectsInFS(KeyValueStoreData dataToBeRestored) throws StorageObjectException {

        if (dataToBeRestored == null) {
            throw new IllegalArgumentException("Storage object data to be restored in KV store cannot be null");
        }
        List<String> objectIds = dataToBeRestored.getKeys();
        List<String> objectData = dataToBeRestored.getValues();
        List<Long> lastModifiedTimestamps = dataToBeRestored.getTimestamps();

        // Unlike persistStorageObjectDataInFS, empty restore data is skipped silently instead of
        // being rejected.
        if (CollectionUtils.isNotEmpty(objectIds) && CollectionUtils.isNotEmpty(objectData)
                && CollectionUtils.isNotEmpty(lastModifiedTimestamps)) {
            logger.debug("Restoring " + objectIds.size() + " storageObjects in key-value store. ");
            try {
                KeyValueUpdateResult result = getKeyValueStoreService().put(kvStoreDbName, objectIds, objectData,
                        lastModifiedTimestamps);
                if (result != null) {
                    readFSErrorCodes(result.getErrorCodes());
                }
            } catch (Exception e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Error while restoring storage objects in the key-value store. ", e);
            }
        }
    }

    /**
     * This method deletes the storageObject records from the file system
     *
     * @param objectIds  The identifier of the storage objects that needs to be deleted.
     * @throws StorageObjectException
     */
    public void deleteStorageObjectsInFS(List<String> objectIds) throws StorageObjectException {

        if (CollectionUtils.isNotEmpty(objectIds)) {
            try {
                logger.debug("Deleting " + objectIds.size() + "storage objects from the FS key value store");
                KeyValueUpdateResult result = getKeyValueStoreService().remove(kvStoreDbName, objectIds);
                // A null result is treated as success; returned codes other than NO_ERROR fail the
                // whole removal.
                if (result != null) {
                    readFSErrorCodes(result.getErrorCodes());
                }
            } catch (Exception e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Error deleting storage objects in the key-value store. ", e);
            }
        }
    }

    /**
     * This method gets the set of valid storage object IDs in the given list.
     *
     * @param objectIds  The identifier of the set of storage objects that needs to be checked for existence.
     * @throws StorageObjectException
     */
    public List<String> getStorageObjectIdsInFS(List<String> objectIds) throws StorageObjectException {
        if (CollectionUtils.isNotEmpty(objectIds)) {
            logger.debug("Looking up storage object ids from the FS key-value store");
            try {
                KeyValueReadResult result = getKeyValueStoreService().get(kvStoreDbName, objectIds);
                if (result == null) {
                    return null;
                } else {
                    readFSErrorCodes(result.getErrorCodes());

                    // The keys come from the store's answer, not from the input list. Any code
                    // other than NO_ERROR throws before they are returned.
                    return result.getKeys();
                }
            } catch (Exception e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Error getting storage object ids from the key-value store. ", e);
            }
        } else {
            return null;
        }
    }

    /**
     * This method looks for the storage objects (as json Strings) corresponding to a set of identifiers in the file
     * system and returns the set of storage objects that are found.
     *
     * @param objectIds  The identifier of the storage objects.
     * @return the storage object data, containing storage objects' string ids and data, in the form of list of strings
     * and the keys and values correspond to index to index
     * @throws StorageObjectException
     */
    public KeyValueReadResult getStorageObjectsInFS(List<String> objectIds) throws StorageObjectException {

        if (CollectionUtils.isNotEmpty(objectIds)) {
            logger.debug("Looking up " + objectIds.size() + " storage objects from the FS key-value store");
            try {
                long startTime = System.currentTimeMillis();
                KeyValueReadResult result = getKeyValueStoreService().get(kvStoreDbName, objectIds);
                // The elapsed time is computed only when trace logging is enabled.
                if (logger.isTraceEnabled()) {
                    logger.trace("KV Store get call took " + (System.currentTimeMillis() - startTime)
                            + " millis for " + objectIds.size() + " keys");
                }
                if (result == null) {
                    return null;
                } else {
                    readFSErrorCodes(result.getErrorCodes());
                    return result;
                }
            } catch (Exception e) {
                logger.error(Log.backtrace(e));
                throw new StorageObjectException("Error getting storage objects from the key-value store. ", e);
            }
        } else {
            return null;
        }
    }

    /**
     * This method looks for the storage objects (as json Strings) corresponding to a set of identifiers in the
     * file system and returns the non-blank ones mapped by their identifier.
     *
     * @param objectIds  The identifier of the storage objects to retrieve.
     * @return A map from object ID to corresponding data string.
     * @throws StorageObjectException
     */
    public Map<String, String> getStorageObjectsInFSAsStrings(List<String> objectIds) throws StorageObjectException {

        // The map is never null. It is empty for empty input or a null read result.
        Map<String, String> idToStorageObjStrMap = Maps.newHashMap();

        KeyValueReadResult readResult = getStorageObjectsInFS(objectIds);
        if (readResult != null) {
            List<String> keys = readResult.getKeys();
            List<String> values = readResult.getData();
            // Keys and data are read by index. The data list must be at least as long as the keys
            // list.
            if (keys != null && values != null) {
                for (int i = 0; i < keys.size(); i++) {
                    String key = keys.get(i);
                    String valueStr = values.get(i);
                    // Blank values are dropped and the rest are trimmed. An id without data is
                    // missing from the map rather than mapped to an empty string.
                    if (StringUtils.isNotBlank(valueStr)) {
                        idToStorageObjStrMap.put(key, valueStr.trim());
                    }
                }
            }
        }
        return idToStorageObjStrMap;
    }

    /**
     * This method iterates through storage object records in FS from the given offset.
     *
     * @param offset  The offset to start looking up from.
     * @return list of storage object ids and the corresponding timestamps in string format
     * @throws StorageObjectException
     */
    public KeyValueIterationResult iterateOverStorageObjectsInFS(Long offset) throws StorageObjectException {

        // A null offset starts the iteration from the beginning (0).
        if (offset == null) {
            offset = new Long(0);
        }
        logger.debug("Getting storage object ids and timestamps starting with offset " + offset + " from the FS key-value store");
        try {
            KeyValueIterationResult result = getKeyValueStoreService().iterate(kvStoreDbName, offset);
            if (result == null) {
                return null;
            } else {
                // The single error code is wrapped in a list so the same all-or-nothing check
                // applies.
                readFSErrorCodes(Lists.newArrayList(result.getErrorCode()));
                return result;
            }
        } catch (Exception e) {
            logger.error(Log.backtrace(e));
            throw new StorageObjectException("Error iterating over the key-value store. ", e);
        }

    }

    /**
     * This method gets the data of storage objects in the specified {@link Set}, if the data has changed in the database.
     * @param objectsToBeCreated Set of storage objects for which the data needs to be retrieved.
     * @return the storage object data (and version), containing storage object ids, jsons and last modified time stamps in the form of list of strings
     * and the keys and values correspond to index to index
     * @throws StorageObjectException
     */
    public StorageObjectDataCollection getPersistableStorageObjectData(Set<StorageObject> objectsToBeCreated)
            throws StorageObjectException {
        try {
            logger.debug("Getting persistable storage object data from ORS. ");
            return getStorageObjectRepository().getPersistableStorageObjectData(objectsToBeCreated);
        } catch (ObjectRepositoryException e) {
            logger.error(Log.backtrace(e));
            throw new StorageObjectException("Unable to get persistable storage object data from the repository. ", e);
        }
    }

    /**
     * This method gets the data of storage object relations in the specified {@link Collection}, if the data has changed in the database.
     * @param relationsToBeCreated Collection of storage object relations for which the data needs to be retrieved.
     * @return the storage object relation data, containing storage object relation ids and json strings in the form of list of strings
     * and the keys and values correspond to index to index
     * @throws StorageObjectException
     */
    public StorageObjectDataCollection getStorageObjRelationDataForCreation(Collection<StorageObjectRelation> relationsToBeCreated)
            throws StorageObjectException {
        try {
            logger.debug("getStorageObjRelationDataForCreation: Getting persistable storage object relation data to from ORS. ");
            return getStorageObjRelationRepository().getStorageObjRelationDataForCreation(relationsToBeCreated);
        } catch (ObjectRepositoryException e) {
            logger.error(Log.backtrace(e));
            throw new StorageObjectException("Unable to get persistable storage object relation data from the repository. ", e);
        }
    }

    /**
     * This method gets the data of storage object relations in the specified {@link Collection}, if the data has changed in the database.
     * @param relationsToBeDeleted Collection of storage object relations for which the data needs to be retrieved.
     * @return the storage object relation data, containing storage object relation ids and json strings in the form of list of strings
     * and the keys and values correspond to index to index
     * @throws StorageObjectException
     */
    public StorageObjectDataCollection getStorageObjRelationDataForDeletion(Collection<StorageObjectRelation> relationsToBeDeleted)
            throws StorageObjectException {
        try {
            logger.debug("getStorageObjRelationDataForDeletion: Getting persistable storage object relation data from ORS. ");
            return getStorageObjRelationRepository().getStorageObjRelationDataForDeletion(relationsToBeDeleted);
        } catch (ObjectRepositoryException e) {
            logger.error(Log.backtrace(e));
            throw new StorageObjectException("Unable to get persistable storage object relation data from the repository. ", e);
        }
    }

    /**
     * Overridable to aid in mock testing.
     */
    @VisibleForTesting
    public FileOperations.Iface getFileOperationService() {
        // Called on every operation rather than cached, so a subclass can override it to return a
        // test double.
        return ServiceFactory.getFileOperationsService();
    }

    /**
     * Overridable to aid in mock testing.
     */
    @VisibleForTesting
    FileMetadata.Iface getFileMetadataService() {
        return ServiceFactory.getFileMetadataService();
    }

    /**
     * Overridable to aid in mock testing.
     */
    @VisibleForTesting
    public KeyValueStore.Iface getKeyValueStoreService() {
        return ServiceFactory.getKeyValueStoreService();
    }

    /**
     * Any code other than NO_ERROR fails the whole batch, ENTRY_NOT_FOUND included, unlike the
     * purge path. All failing codes are collected first so one exception names them all.
     */
    private void readFSErrorCodes(List<KeyValueErrorCode> errorCodes) throws StorageObjectException {
        List<String> errorCodeStrings = Lists.newArrayList();
        for (KeyValueErrorCode errorCode : errorCodes) {
            if (errorCode != KeyValueErrorCode.NO_ERROR) {
                errorCodeStrings.add(errorCode.toString());
            }
        }
        if (CollectionUtils.isNotEmpty(errorCodeStrings)) {
            logger.error("Operation on key-value store failed with error codes : " + errorCodeStrings.toString());
            throw new StorageObjectException(errorCodeStrings.toString());
        }
    }

}
