package com.pelvemex.persist;

import com.google.common.annotations.VisibleForTesting;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.pelvemex.db.TypeNotRegisteredException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.job.Job;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.rbac.persist.PersistedUserAccount;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.snmp.SnmpV3User;
import com.pelvemex.svg.persist.PersistedGenericServiceGroup;
import com.pelvemex.util.CacheOutputStream;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.Util;
import com.pelvemex.util.crypt.JceEncryption;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * This class supports storing of objects as a single record in a log file. If the object is modified, only the most
 * recently written record is read in.
 *
 * Unlike a database system, this source code does not need to be modified when adding a new persistable class. Just
 * annotate the types with XStream annotations to define which fields should appear in the serialized form.
 */
public class PersistenceService {
    private static Lock flagLock = new ReentrantLock();
    private static boolean isSnmpV3UserEncrypted =  false;
    private static Logger logger = Logger.getLogger("persist");

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd.hhmmssSSS");

    private static final int DEFAULT_BUF_SIZE = 1024;

    protected static Set<Class<? extends Updatable>> supportedCacheType = new HashSet<Class<? extends Updatable>>();

    public static final long DEFAULT_COMPACT_LIMIT = 16 * 1024 * 1024;
    private static String ROOT;
    private static String SYNC_DIR;

    private static final byte RECORD_SEPARATOR = '\n';
    private static final String FILE_SUFFIX = ".log";
    private static final String TMP_SUFFIX = ".compacting";

    private static PersistenceService instance;
    private static XStream xstream;

    private Map<Class<? extends Updatable>, CompactionInfo> compactLimitMap;
    protected Map<Class<?>, WriteSession> sessionMap;
    private final Object newSessionLock = new Object();

    // initialized during class load
    static {
        supportedCacheType.add(Job.class);
    }

    /**
     * This is used for caching the objects to avoid disk reads.
     */
    private ConcurrentMap<String, ReadWriteLock> cacheLocks = new ConcurrentHashMap<String, ReadWriteLock>();
    protected ConcurrentMap<Class<? extends Updatable>, Map<String, Updatable>> persistenceCache;
    private boolean isCacheReadable = false;

    private class CompactionInfo {
        private long fileSizeMax;
        private int fileCountMax;
        private AtomicBoolean compactionToken;

        public CompactionInfo(final long fileSizeMax, final int fileCountMax) {
            this.fileSizeMax = fileSizeMax;
            this.fileCountMax = fileCountMax;
            this.compactionToken = new AtomicBoolean(false);
        }
    }

    public static synchronized PersistenceService getInstance() {
        if (instance == null) {
            instance = new PersistenceService();
        }
        return instance;
    }

    /**
     * This method should only be invoked in unit testing.
     */
    @VisibleForTesting
    public static synchronized void reset() {
        // This method should only be invoked in unit tests.
        // Attempting to invoke it in the live product is a programming error.
        instance = null;
    }

    protected PersistenceService() {
        reinitializeProperties();
        // With the Jettison driver, toXML and fromXML produce and read JSON text rather than XML.
        xstream = new MyXstream(new JettisonMappedXmlDriver());
        XStream.setupDefaultSecurity(xstream);
        // Besides XStream's default security, every type under the first two package segments is
        // allowed. Example: the package "com.pelvemex.persist" yields "com.pelvemex.**".
        xstream.allowTypesByWildcard(new String[] { PersistenceService.class.getPackage().getName().split("\\.")[0]
                + "." + PersistenceService.class.getPackage().getName().split("\\.")[1] + ".**" });
        for (Class<?> c : XStreamClasses.classes) {
            xstream.processAnnotations(c);
            xstream.allowTypes(new Class[] { c });
        }
        sessionMap = new HashMap<>();

        compactLimitMap = new ConcurrentHashMap<>();

        initCache();
    }

    public synchronized void initCache() {
        logger.debug("Initializing PersistenceService cache");
        // Cache reads are disabled during the rebuild so readers fall back to the file instead of
        // seeing a partly filled map.
        isCacheReadable = false;
        persistenceCache = new ConcurrentHashMap<>();
        for (Class clazz : supportedCacheType) {
            try {
                List<Updatable> objs = _read(clazz);
                if (!persistenceCache.containsKey(clazz)) {
                    persistenceCache.put(clazz, new LinkedHashMap<String, Updatable>());
                }
                for (Updatable obj : objs) {
                    persistenceCache.get(clazz).put(obj.getId(), obj);
                }
            } catch (IOException e) {
                // A failure for one type is logged and the loop continues with the remaining
                // types.
                logger.error("Initialization of the cache failed. " + Log.backtrace(e));
            }
        }
        isCacheReadable = true;
    }

    public static void reinitializeProperties() {
        ROOT = System.getProperty("persist.root", "/var/pgsql/json-db");
        SYNC_DIR = System.getProperty("persist.syncdir", "/var/pgsql/sync-dir");
    }

    protected ReadWriteLock getCacheLock(final Class<? extends Updatable> type) {
        String key = type.getName();
        ReadWriteLock newLock = new ReentrantReadWriteLock();
        // putIfAbsent makes concurrent callers agree on a single lock per type name. Only the
        // first created lock is ever kept.
        ReadWriteLock existingLock = cacheLocks.putIfAbsent(key, newLock);
        if (existingLock == null) {
            // There was no lock already for this key, so we use the one just created.
            return newLock;
        }
        // Use the lock already in the map.
        return existingLock;
    }

    protected Lock getCacheReadLock(final Class<? extends Updatable> type) {
        return getCacheLock(type).readLock();
    }

    protected Lock getCacheWriteLock(final Class<? extends Updatable> type) {
        return getCacheLock(type).writeLock();
    }

    public String getRootDirectory() {
        return ROOT;
    }

    public String getSyncDirectory() {
        return SYNC_DIR;
    }

    public void registerType(Class<?> type) {
        xstream.processAnnotations(type);
        xstream.allowTypes(new Class[] { type });
    }

    public <T extends Updatable> void register(Class<T> c, final long compactionLimit, final int fileCountLimit) {
        CompactionInfo info = new CompactionInfo(compactionLimit, fileCountLimit);
        compactLimitMap.put(c, info);
        WriteSession session = null;
        try {
            // Opening and closing a session creates the type's directory and an empty log file,
            // and can run a first compaction.
            session = startSession(c);
        } catch (IOException e) {
            logger.debug("Initial JSON-DB file for " + c.getSimpleName() + " failed: " + Log.backtrace(e));
            return;
        } finally {
            if (session != null) {
                closeSession(session, /* fsync */ true);
            }
        }
    }

    /**
     * Traverses the inheritance graph upwards from the given type looking for a registered
     * type.
     *
     * @return the lowest base class registered under compactLimitMap.Returns null if it is
     * not found; otherwise, returns the found type.
     */
    protected Class<? extends Updatable> findRegisteredLowestBaseClass(final Class<? extends Updatable> type) {
        // The original type is updatable
        Class<? extends Updatable> baseClass = type;
        // The key set of all the registered types
        Set<Class<? extends Updatable>> keySet = compactLimitMap.keySet();
        // Traversing the type up if base class is not registered yet
        while (!keySet.contains(baseClass)) {
            // The walk moves up one superclass at a time. It returns null at the first ancestor
            // that is not Updatable, for example Object.
            Class baseClassType = (Class) baseClass.getGenericSuperclass();
            // Type not found return null
            if (!Updatable.class.isAssignableFrom(baseClassType)) {
                return null;
            }
            baseClass = baseClassType;
        }
        // Found the type return base class type
        return baseClass;
    }

    private void handleUnregisteredTypeException(final Class<? extends Updatable> type,
                                                final String operation) throws TypeNotRegisteredException {
        String typeName = null;
        if (type != null) {
            typeName = type.getName();
        }
        String message = Log.log(Log.Message.UI_JSONDB_TYPE_NOT_REGISTERED, new Object[]{operation, typeName});
        TypeNotRegisteredException exception = new TypeNotRegisteredException(message);
        logger.error(message, exception);
        throw exception;
    }

    public void registerConverter(Class<?> c) {
        try {
            Constructor<?> con = c.getConstructor(new Class[] { Mapper.class, ReflectionProvider.class });
            Converter converter = (Converter) con.newInstance(xstream.getMapper(), xstream.getReflectionProvider());
            xstream.registerConverter(converter);
        } catch (Exception ex) {
            logger.error("unable to register converter", ex);
        }
    }

    private File checkCreate(Class<?> type) throws IOException {
        // Each type has its own directory named by its simple class name under ROOT, so registered
        // simple names must be distinct.
        File dir = new File(ROOT, type.getSimpleName());
        if (!dir.exists()) {
            if (!dir.mkdirs())
                throw new IOException("unable to create directory " + dir.getAbsolutePath());
        }
        return dir;
    }

    private File checkExists(Class<?> type) throws FileNotFoundException {
        File dir = new File(ROOT, type.getSimpleName());
        if (!dir.exists() || !dir.isDirectory()) {
            throw new FileNotFoundException(dir.getAbsolutePath()
                    + " either does not exist or is not a directory");
        }
        return dir;
    }

    private void gc(File dir, final CompactionInfo info, final File currentFile) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // we need +1 here to make room for the current log file
        if (files.length > info.fileCountMax + 1) {
            List<File> fileList = Arrays.asList(files);
            Collections.sort(fileList, new Comparator<File>() {
                public int compare(File o1, File o2) {
                    long d1 = o1.lastModified();
                    long d2 = o2.lastModified();
                    if (d1 < d2) {
                        return -1;
                    } else if (d1 > d2) {
                        return 1;
                    }
                    return 0;
                }
            });
            logger.debug("Deleting expired backup files from: " + fileList.toString());
            for (int i = 0; i < files.length - info.fileCountMax - 1; i++) {
                File old = fileList.get(i);
                // The live log is never deleted, even when it sorts among the oldest. A skipped
                // entry still counts toward the deletion quota.
                if (old.equals(currentFile)) {
                    logger.debug("Attempt to delete current log!  Skipping.");
                    continue;
                }
                Log.log(Log.Message.JSONDB_GC_DELETE_FILE, new Object[] { old.getName() + ":" + old.delete() });
            }
        }
    }

    /**
     * Returns "true" if compaction was actually performed and "false" otherwise.
     *
     * This routine can be called explicitly, for example, to compact one type
     * in a "maintenance window."
     */
    private boolean compact(final WriteSession session) {
        File currentFile = null;
        long currentLen = 0;
        Class<? extends Updatable> c = session.type;
        CompactionInfo info = null;
        info = compactLimitMap.get(c);
        // register must be called for a type before any session on it is closed, because every
        // close attempts compaction.
        if (info == null) {
            throw new RuntimeException("Persistence DB compaction limit was not initialized for class " + c.toString());
        }
        // Only one compaction per type runs at a time. A concurrent caller returns false at once
        // instead of waiting, and the finally block always releases the token.
        if (!info.compactionToken.compareAndSet(false, true)) {
            return false;
        }
        try {
            currentFile = session.getCurrentFile();
            currentLen = session.currentFileLength();
            if (currentLen < info.fileSizeMax) {
                logger.trace("Current length " + currentLen + " less than max " + info.fileSizeMax);
                return false;
            }
            logger.debug("file length (" + currentLen + ") has reached compaction limit (" + info.fileSizeMax
                    + "), compacting " + currentFile.getName());
            Log.log(Log.Message.JSONDB_COMPACT_START, new Object[] { currentFile.getName() });

            File tmp = new File(currentFile.getParentFile(), currentFile.getName() + TMP_SUFFIX);
            // The temporary file is opened in append mode, so a file left by an interrupted
            // compaction must be removed first. Otherwise its records would end up ahead of the
            // new snapshot.
            if (tmp.exists()) {
                boolean deleted = tmp.delete();
                logger.debug("Temporiary file " + tmp.getName() + " deleted:" + deleted);
            }

            // This thread may already hold the type's write lock, taken in write or Txn.end.
            // ReentrantReadWriteLock lets a write-lock holder also take the read lock, so this
            // read does not deadlock.
            List<Updatable> list = read(c);
            logger.debug("Number of entries of type " + c + " after compaction " + list.size());

            // read() has been done outside the synchronized block to minimize the amount of time
            // we block appends on this.
            session.startCompaction(tmp);
            for (Updatable u : list) {
                encryptJsonObject(u);
                session.copyRecordForCompaction(u);
            }
            // now the tricky part.
            synchronized (session) {
                String stamp;
                synchronized (timeFormat) {
                    stamp = timeFormat.format(new Date());
                }
                File rollingFile = new File(currentFile.getParentFile(), currentFile.getName() + "." + stamp);
                // The live log is moved aside as a backup first, then the compacted file takes its
                // name. If the second rename fails, the backup is renamed back so the live path
                // still holds the full log.
                boolean renamed = currentFile.renameTo(rollingFile);
                boolean swapped = false;
                if (renamed) {
                    renamed = tmp.renameTo(currentFile);
                    swapped = renamed;
                    if (!renamed) {
                        logger.debug("Unable to rename tmp file " + tmp.getName() + "to " + currentFile.getName());
                        renamed = rollingFile.renameTo(currentFile);
                        logger.debug("recover rollling file back to current file:" + renamed);
                    } else {
                        logger.debug("compaction complete for " + currentFile.getName());
                    }
                } else {
                    logger.error("Unable to rename current file " + currentFile.getName()
                            + "to rolling file " + rollingFile.getName());
                }
                // The old channel is closed and the channel opened on the temporary file becomes
                // the session's channel. Later appends go to the compacted file, which now sits at
                // the live path. Without the swap the session keeps the old channel.
                if (!swapped) {
                    return false;
                }
                session.finishCompaction();
            }
            long newLen = currentFile.length();
            // The file is still large after compaction, so the limit is doubled to stop compaction
            // from running again on every write. Example: with a limit of 16777216 the threshold
            // is 13421772; a compacted size of 14000000 raises the limit to 28000000. The new
            // limit is kept in memory only.
            if (newLen > (long) (info.fileSizeMax * .8f)) {
                long newSize = newLen * 2;
                Log.log(Log.Message.JSONDB_FILE_TOO_LARGE, new Object[] { c.toString(), newLen, newSize });
                info.fileSizeMax = newSize;
            }

            gc(currentFile.getParentFile(), info, currentFile);

            // Send an event that this update happened
            Event event = new Event(EventType.DB_UPDATABLE_WRITE, session.type.toString());
            EventService.getInstance().publish(event);

            return true;
        } catch (IOException ioex) {
            // Logged at most once an hour.
            LogThrottler.logMessage(Log.Message.JSONDB_COMPACT_ERROR,
                LogInterval.HOUR, c.toString(), Log.backtrace(ioex));
            return false;
        } finally {
            session.cleanupCompaction();
            info.compactionToken.set(false);
        }
    }

    /**
     * Writes an Updatable object to the log file.
     */
    public Updatable write(final Class<? extends Updatable> type, final Updatable object) throws IOException {
        return write(type, object, /* verbose */true);
    }

    /**
     * Write an object to persistent storage. This always uses an append operation; it semantically serves as
     * both create and update functions.
     *
     * @param type covariance type of object.
     * @param updatable object to be written.
     * @param verbose passed on when publishing the write event.
     * @throws IOException if the write fails.
     */
    public Updatable write(final Class<? extends Updatable> type, Updatable updatable, final boolean verbose) throws IOException {
        Class<? extends Updatable> baseType = findRegisteredLowestBaseClass(type);
        // handleUnregisteredTypeException always throws, so baseType is non-null past this point.
        if (baseType == null) {
            handleUnregisteredTypeException(type, "write");
        }
        // The per-type write lock serializes writers and keeps cache readers out while the file
        // and cache are updated together.
        Lock writeLock = getCacheWriteLock(baseType);
        writeLock.lock();
        try {
            WriteSession session = startSession(baseType);
            updatable = copyAndWrite(session, updatable, verbose);
        } finally {
            writeLock.unlock();
        }
        return updatable;
    }

    /**
     * Overwrites the file for this type with a new object.
     */
    public Updatable overwrite(final Class<? extends Updatable> type, Updatable updatable) throws IOException {
        Class<? extends Updatable> baseType = findRegisteredLowestBaseClass(type);
        if (baseType == null) {
            handleUnregisteredTypeException(type, "overwrite");
        }
        Lock writeLock = getCacheWriteLock(baseType);
        writeLock.lock();
        try {
            WriteSession session = startSession(baseType);
            // Truncating discards every earlier record for this type, including those appended by
            // other holders of the shared session. Because the channel is in append mode, the next
            // write lands at the new end.
            session.channel.truncate(0);
            Map<String, Updatable> cached = persistenceCache.get(baseType);
            if (cached != null) {
                cached.clear();
            }
            updatable = copyAndWrite(session, updatable, /* verbose */true);
        } finally {
            writeLock.unlock();
        }
        return updatable;
    }

    private Updatable copyAndWrite(final WriteSession session, final Updatable updatable,
                                   final boolean verbose) throws IOException {
        // Working on a clone keeps the caller's object free of encryption, the new update time and
        // the assigned id. The clone is what gets stored and returned.
        Updatable updatableClone = (Updatable) updatable.clone();
        try {
            encryptJsonObject(updatableClone);
            updatableClone.setUpdateTime(new Date());
            assignIdIfNeeded(updatableClone);
            session.append(updatableClone);
            // The clone is decrypted again so the returned and cached object holds plaintext fields.
            decryptJsonObject(updatableClone);
            // This is reached only when the append succeeded, so the cache never holds a record that
            // was not written. It runs before the session is closed, since closing may compact from
            // the cache.
            putToCache(updatableClone);
        } catch (IOException e) {
            logger.debug("Exception during persistent write: " + Log.backtrace(e));
            throw e;
        } finally {
            // The session reference is released even when the append fails.
            closeSession(session, /* fsync */true, verbose);
        }

        return updatableClone;
    }

    private void putToCache(final Updatable updatable) {
        Class<? extends Updatable> baseClazz = findRegisteredLowestBaseClass(updatable.getClass());
        if (!supportedCacheType.contains(baseClazz)) {
            return;
        }
        persistenceCache.putIfAbsent(baseClazz, new LinkedHashMap<String, Updatable>());
        // Remove-then-put moves the id to the end of the LinkedHashMap, matching the order _read
        // produces from the file.
        persistenceCache.get(baseClazz).remove(updatable.getId());
        // Deleted instances should be removed, because rarely in the same JVM session we write with deleted = 0 and
        // then we write with deleted = 1.
        if (updatable.getDeleted() != 1) {
            persistenceCache.get(baseClazz).put(updatable.getId(), updatable);
        }
    }

    /**
     * The Updatable object interface enforces that every object must have an id, but the id field can be missing
     * during new object creation.
     */
    protected void assignIdIfNeeded(Updatable updatable) {
        if (updatable.getId() == null) {
            Long id = genID();
            updatable.setId(updatable.long2String(id));
        }
    }

    /**
     * If a session is already open, it is reused.
     */
    protected WriteSession startSession(final Class<? extends Updatable> type) throws IOException {
        WriteSession session;

        // First try to steal the session from the map without locking the newSessionLock so we do not
        // block other callers.
        synchronized (sessionMap) {
            // The fast path reuses a live session without taking newSessionLock. The reference
            // count is changed only under the sessionMap monitor, matching closeSession.
            session = sessionMap.get(type);
            // The current session is live; use it.
            if (session != null) {
                session.referenceCount += 1;
                return session;
            }
        }

        // There is no session yet or it is closing. Create a new session if necessary.
        synchronized (newSessionLock) {
            // First try to steal the session again since it might have been created already while waiting for lock.
            synchronized (sessionMap) {
                session = sessionMap.get(type);
                if (session != null) {
                    session.referenceCount += 1;
                    return session;
                }
            }
            // Create the new session with ref cnt of 1 and publish it in the session map.
            session = sessionFactory(type);
            session.referenceCount = 1;
            // The session is published only after sessionFactory succeeds. If opening the file
            // throws, the map is left unchanged and no reference is taken.
            synchronized (sessionMap) {
                sessionMap.put(type, session);
            }
            return session;
        }
    }

    private WriteSession sessionFactory(final Class<? extends Updatable> type) throws IOException {
        return sessionFactory(type, (File) null);
    }

    private WriteSession sessionFactory(final Class<? extends Updatable> type, File file) throws IOException {
        if (file == null) {
            File dir = checkCreate(type);
            file = new File(dir, type.getSimpleName() + FILE_SUFFIX);
        }
        FileOutputStream stream = new FileOutputStream(file, /* append */true);
        FileChannel channel = stream.getChannel();
        return new WriteSession(channel, file.getAbsolutePath(), type);
    }

    protected void closeSession(WriteSession session, boolean flushChannel) {
        closeSession(session, flushChannel, /* verbose */true);
    }

    protected void closeSession(WriteSession session, boolean flushChannel, boolean verbose) {
        try {
            try {
                if (flushChannel) {
                    session.flushChannel();
                }
            } catch (IOException e) {
                logger.warn("Error flushing channel for " + session.type.toString() + ": " + e.toString());
            }
            // Compaction is attempted on every close, after the flush. A successful compaction
            // publishes its own write event, so the event here is sent only when no compaction
            // happened.
            boolean compaction = compact(session);
            if (flushChannel && !compaction) {
                Event event = new Event(EventType.DB_UPDATABLE_WRITE, session.type.toString());
                EventService.getInstance().publish(event, verbose);
            }
        } finally {
            boolean lastReference;
            synchronized (sessionMap) {
                // Every startSession must be balanced by exactly one closeSession. A count below
                // zero, or a map entry that differs from this session, means that pairing was
                // broken.
                session.referenceCount -= 1;
                if (session.referenceCount < 0) {
                    throw new RuntimeException("WriteSession reference count less than zero.");
                }

                lastReference = session.referenceCount == 0;
                if (lastReference) {
                    WriteSession current = sessionMap.get(session.type);
                    if (current == null) {
                        throw new RuntimeException("No WriteSession for type in persistence service map.");
                    }
                    if (current != session) {
                        throw new RuntimeException("Closed WriteSession does not match current persistence service map.");
                    }
                    // The session cannot be used now because it has been removed from the map.
                    sessionMap.remove(session.type);
                }
            }
            // The channel is closed outside the sessionMap monitor. Once the session is out of the
            // map, no other caller can obtain it.
            if (lastReference) {
                try {
                    session.closeChannel();
                } catch (IOException e) {
                    logger.warn("Error closing channel for " + session.type.toString() + ": " + e.toString());
                }
            }
        }
        return;
    }

    public Txn getTxn(final Class<? extends Updatable> type) throws IOException {
        return new Txn(type);
    }

    private static final Object idLock = new Object();
    private static long idCounter = 0;

    public static Long genID() {
        synchronized (idLock) {
            if (idCounter == 0) {
                // ensure different executions of the service do not have
                // overlapping ids.
                idCounter = System.currentTimeMillis() << 32;
            }
            long id = idCounter;
            idCounter++;
            return new Long(id);
        }
    }

    private InputStream readRecord(final InputStream in, final ChannelBuffer buffer) throws IOException {
        buffer.clear();
        // recordLen stays -1 until a record separator ends a non-empty record.
        int recordLen = -1;
        // End of input is detected through available(). A record ends at a separator byte, and
        // empty lines are skipped because they leave recordLen at 0. Example: the bytes "\n\nA\n"
        // yield the single record "A".
        int available = in.available();
        while (available > 0) {
            int value = in.read();
            if (value == RECORD_SEPARATOR) {
                // finished reading this record
                recordLen = buffer.readableBytes();
                if (recordLen > 0) {
                    break;
                }
            }
            if (value != RECORD_SEPARATOR) {
                buffer.writeByte(value);
            }
            available = in.available();
        }
        if (buffer.readableBytes() > 0) {
            if (recordLen == -1) {
                // Trailing data without a record separator may indicate corruption.
                logger.warn("unable to determine record length, possible corruption");
            }
            // The buffer was just cleared and only written to, so readable bytes start at index 0
            // of the backing array. The returned stream shares that array and must be fully read
            // before the next readRecord call.
            byte[] array = buffer.array();
            return new ByteArrayInputStream(array, 0, buffer.readableBytes());
        }
        // Null means no bytes were left, which ends the caller's loop.
        return null;
    }

    protected List<Updatable> _read(final Class<? extends Updatable> type) throws IOException {
        return _read(type, (Updatable) null);
    }

    /**
     * Returns a list of non-deleted objects, filtered by "filter" matching.
     */
    private List<Updatable> _read(final Class<? extends Updatable> type, final Updatable filterToMatch) throws IOException {
        List<Updatable> res = new ArrayList<>();
        File dir = null;
        try {
            dir = checkExists(type);
        } catch (FileNotFoundException e) {
            logger.debug("Database is empty: " + e.toString());
            return res;
        }
        InputStream in = null;
        try {
            File file = new File(dir, type.getSimpleName() + ".log");
            if (!file.exists()) {
                logger.debug("JSON database file does not exist:" + file.getAbsolutePath());
                return res;
            }
            in = new BufferedInputStream(new FileInputStream(file));
            List<String> objectIds = new ArrayList<>();
            Map<String, Updatable> objects = new HashMap<>();
            ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(DEFAULT_BUF_SIZE);
            InputStream bufIn;
            while ((bufIn = readRecord(in, buffer)) != null) {
                Updatable obj;
                try {
                    obj = (Updatable) xstream.fromXML(bufIn);
                    obj = decryptJsonObject(obj);
                } catch (Throwable t) {
                    // log the unreadable record and continue with the next one
                    if (t != null) {
                        String message = Util.cleanseSensitiveInformation(t.toString(), Util.MessageType.JsonMessage);
                        logger.error("object deserialization:" + t.getClass().getSimpleName()
                                + ": at " + dir.toString() + ":" + message);
                    }
                    continue;
                }
                // A deleted record drops every earlier version of that id, so only records after
                // the deletion can bring it back.
                if (obj.getDeleted() == 1) {
                    objects.remove(obj.getId());
                    objectIds.remove(obj.getId());
                } else {
                    // if function is present filter out if not match
                    if (filterToMatch != null) {
                        if (!filterToMatch.match(obj)) {
                            continue;
                        }
                    }
                    objects.put(obj.getId(), obj);
                    // Removing before adding moves the id to the end, so the list order follows
                    // each object's last write.
                    objectIds.remove(obj.getId());
                    objectIds.add(obj.getId());
                }
            }
            res = new ArrayList<>();
            for (String id : objectIds) {
                Updatable object = objects.get(id);
                assert object != null;
                res.add(object);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return res;
    }

    /**
     * Decrypt passwords stored in the file.
     */
    private Updatable decryptJsonObject(final Updatable updatable) throws IOException {
        try {
            // The SnmpV3User branch depends on the encryption flag, which must have the same value
            // when a record is read as when it was written. Otherwise passwords are decrypted or
            // stored in the wrong form.
            if ((updatable instanceof SnmpV3User) && isSnmpV3UserEncrypted()) {
                SnmpV3User user = (SnmpV3User) updatable;
                user.setAuthPassword(JceEncryption.decrypt(user.getAuthPassword()));
                user.setPrivPassword(JceEncryption.decrypt(user.getPrivPassword()));
            } else if (updatable instanceof PersistedUserAccount) {
                PersistedUserAccount user = (PersistedUserAccount) updatable;
                user.setJcePassword(JceEncryption.decrypt(user.getJcePassword()));
            } else if(updatable instanceof PersistedGenericServiceGroup){
                PersistedGenericServiceGroup svcGrp = (PersistedGenericServiceGroup) updatable;
                svcGrp.decryptData();
            } else if (updatable instanceof ReplLink) {
                ReplLink link = (ReplLink) updatable;
                link.decryptData();
            }
            return updatable;
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to decrypt Json object - " + updatable.getClass().getSimpleName(), e);
        }

    }

    /**
     * Encrypt passwords before writing to file.
     */
    private Updatable encryptJsonObject(final Updatable updatable) throws IOException {
        try {
            // This mirrors decryptJsonObject; each type handled here must be handled the same way
            // there.
            if ((updatable instanceof SnmpV3User) && isSnmpV3UserEncrypted()) {
                SnmpV3User user = (SnmpV3User) updatable;
                user.setAuthPassword(JceEncryption.encrypt(user.getAuthPassword()));
                user.setPrivPassword(JceEncryption.encrypt(user.getPrivPassword()));
            } else if (updatable instanceof PersistedUserAccount) {
                PersistedUserAccount user = (PersistedUserAccount) updatable;
                user.setJcePassword(JceEncryption.encrypt(user.getJcePassword()));
            } else if(updatable instanceof PersistedGenericServiceGroup){
                PersistedGenericServiceGroup svcGrp = (PersistedGenericServiceGroup) updatable;
                svcGrp.encryptData();
            } else if (updatable instanceof ReplLink ) {
                ReplLink link = (ReplLink) updatable;
                link.encryptData();
            }
            return updatable;
        } catch (GeneralSecurityException e) {
            throw new IOException("Unable to encrypt Json Object ", e);
        }
    }

    protected Updatable _read(final Class<? extends Updatable> type, final String id) throws IOException {
        Updatable res = null;
        // A blank id returns null without touching the disk.
        if (StringUtils.isBlank(id)) {
            return res;
        }
        File dir = null;
        try {
            dir = checkExists(type);
        } catch (FileNotFoundException e) {
            logger.debug("Database is empty: " + e.toString());
            return res;
        }
        InputStream in = null;
        try {
            File file = new File(dir, type.getSimpleName() + FILE_SUFFIX);
            if (!file.exists()) {
                logger.debug("JSON database file does not exist:" + file.getAbsolutePath());
                return res;
            }
            in = new BufferedInputStream(new FileInputStream(file));
            ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(DEFAULT_BUF_SIZE);
            InputStream bufIn;
            while ((bufIn = readRecord(in, buffer)) != null) {
                Updatable obj;
                try {
                    obj = (Updatable) xstream.fromXML(bufIn);
                    obj = decryptJsonObject(obj);
                } catch (Throwable t) {
                    // log the unreadable record and continue with the next one
                    if (t != null) {
                        String message = Util.cleanseSensitiveInformation(t.toString(), Util.MessageType.JsonMessage);
                        logger.error("object deserialization:" + t.getClass().getSimpleName()
                                + ": at " + dir.toString() + ":" + message);
                    }
                    continue;
                }
                // The last record for the id decides the result; a later delete turns an earlier
                // match back into null.
                if (obj.getDeleted() == 1) {
                    if (id.equals(obj.getId())) {
                        res = null;
                    }
                } else {
                    if(obj.getId().equals(id)) {
                      res = obj;
                    }
                }
            }
            return res;
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public List<Updatable> read(final Class<? extends Updatable> type) throws IOException {
        List<Updatable> baseTypeList = new ArrayList<>();
        Class<? extends Updatable> registeredType = findRegisteredLowestBaseClass(type);
        if (registeredType == null) {
            handleUnregisteredTypeException(type, "read");
        }
        Lock readLock = getCacheReadLock(registeredType);
        readLock.lock();
        try {
            // The cache is used only for cached types and only after initCache has finished. While
            // it is rebuilding, reads go to the file.
            if (supportedCacheType.contains(registeredType) && isCacheReadable) {
                baseTypeList = new ArrayList<>(persistenceCache.get(registeredType).values());
            } else {
                baseTypeList = _read(registeredType);
            }
            // Exact-type reads return here. Subtype reads are filtered after the lock is released,
            // working on the copied list.
            if (type.equals(registeredType)) {
                return baseTypeList;
            }
        } finally {
            readLock.unlock();
        }

        return typeFilter(baseTypeList, type);
    }

    /**
     * Returns a filtered set of entities, removing all not of the target type.
     */
    protected List<Updatable>typeFilter(final List<Updatable> baseTypeList, final Class<? extends Updatable> type) {
        List<Updatable> result = new ArrayList<Updatable>();
        for (Updatable u : baseTypeList) {
            if (type.isAssignableFrom(u.getClass())) {
                result.add(u);
            }
        }
        return result;
    }

    /**
     * The channel is not created until the compaction starts.
     */
    private class CompactionProgress {
        public FileChannel channel;
        public Set<String> idsWrittenDuringCompaction;

        CompactionProgress(final File tempFile) throws IOException {
            // The channel is opened for appending, which is why compact deletes any stale
            // temporary file before starting.
            FileOutputStream stream = new FileOutputStream(tempFile, /* append */true);
            channel = stream.getChannel();
            idsWrittenDuringCompaction = new HashSet<>();
        }
    }

    /**
     * Holds the FileChannel of one type's log file. This channel is used for all writes by the threads sharing the
     * WriteSession.
     */
    protected class WriteSession {
        private FileChannel channel;

        private String filePath;

        public Class<? extends Updatable> type;

        /**
         * the reference count of the session.  Note this field is protected by the sessionMap object, not
         * by the this's lock monitor.  When the count drops to 0, the session is removed from the map and closed.
         */
        public long referenceCount;

        /**
         * All synchronization on compaction occurs on "this" lock monitor.
         */
        private CompactionProgress compaction;

        public long currentFileLength() throws IOException {
            return channel.size();
        }

        public File getCurrentFile() {
            return new File(filePath);
        }

        public WriteSession(FileChannel channel, String path, Class<? extends Updatable> type) {
            this.channel = channel;
            this.filePath = path;
            this.type = type;
            this.referenceCount = 0;
            this.compaction = null;
        }

        public void flushChannel() throws IOException {
            channel.force(/* metaData */false);
        }

        public void closeChannel() throws IOException {
            channel.close();
        }

        public synchronized void startCompaction(final File f) throws IOException {
            // Each startCompaction must be paired with a cleanupCompaction, which compact does in
            // its finally block.
            if (compaction != null) {
                throw new RuntimeException("Compaction started twice on type " + type.toString());
            }
            compaction = new CompactionProgress(f);
        }

        /**
         * Called at the end of a compaction attempt to clean up state.
         */
        public synchronized void cleanupCompaction() {
            // After finishCompaction this is a no-op. After a failed attempt it closes the
            // temporary file's channel.
            if (compaction != null) {
                if (compaction.channel != null) {
                    try {
                        compaction.channel.close();
                    } catch (IOException e) {
                        logger.error("Error cleaning up compaction state: " + e.toString());
                    }
                }
                compaction = null;
            }
        }

        public synchronized void finishCompaction() throws IOException {
            if (compaction == null) {
                throw new RuntimeException("finishCompaction called when compaction is not in progress for " + type.toString());
            }
            channel.close();
            channel = compaction.channel;
            compaction = null;
        }

        public void copyRecordForCompaction(final Updatable object) throws IOException {
            CacheOutputStream buf = new CacheOutputStream(DEFAULT_BUF_SIZE);
            xstream.toXML(object, buf);
            // The separator ends the record for readRecord. A serialized record must therefore not
            // contain that byte.
            buf.write(RECORD_SEPARATOR);
            ByteBuffer bb = buf.getCachedBuffer();
            String id = object.getId();
            // An id is required because compaction filtering is keyed by id.
            if (id == null) {
                throw new RuntimeException("Compacted object has null ID in " + filePath.toString());
            }
            synchronized (this) {
                if (compaction == null) {
                    throw new RuntimeException("Copying record when compaction is not active.");
                }
                // We do not want the compacted copy to be made if a transaction has overwritten it.
                if (compaction.idsWrittenDuringCompaction.contains(id)) {
                    return;
                }
                compaction.channel.write(bb);
            }
        }

        public void append(final Updatable object) throws IOException {
            // Every record must carry an id and an update time. copyAndWrite and Txn.write assign
            // both before appending.
            if (object.getId() == null) {
                throw new RuntimeException("Updatable " + type.toString() + " object does not have an ID.");
            }
            if (object.getUpdateTime() == null) {
                throw new RuntimeException("Updatable " + type.toString() + " object does not have an update time.");
            }
            CacheOutputStream buf = new CacheOutputStream(DEFAULT_BUF_SIZE);
            xstream.toXML(object, buf);
            buf.write(RECORD_SEPARATOR);
            ByteBuffer bb = buf.getCachedBuffer();
            synchronized (this) {
                if (compaction != null) {
                    logger.debug("Persisting to compaction as well: " + bb);
                    // Recording the id first makes any later copyRecordForCompaction for the same
                    // id a no-op. This holds the rule that the compacted file never ends with an
                    // older version than the live log.
                    compaction.idsWrittenDuringCompaction.add(object.getId());
                    compaction.channel.write(bb.duplicate());
                }
                channel.write(bb);
            }
        }

        public void append(final ByteBuffer bb, final Set<String> ids) throws IOException {
            synchronized (this) {
                if (compaction != null) {
                    compaction.idsWrittenDuringCompaction.addAll(ids);
                    compaction.channel.write(bb.duplicate());
                }
                channel.write(bb);
            }
        }
    }

    public class Txn {
        private Class<? extends Updatable> type;
        private CacheOutputStream transactionBuf;
        private Set<String> ids;
        private List<Updatable> updatableBuffer = new ArrayList<>();

        private Txn(Class<? extends Updatable> type) {
            this.type = type;
            this.transactionBuf = new CacheOutputStream(DEFAULT_BUF_SIZE);
            this.ids = new HashSet<String>();
        }

        public void end(boolean commit) throws IOException {
            Class<? extends Updatable> type = findRegisteredLowestBaseClass(this.type);
            if (type == null) {
                handleUnregisteredTypeException(this.type, "endTxn");
            }
            Lock writeLock = getCacheWriteLock(type);
            writeLock.lock();
            try {
                if (commit) {
                    WriteSession session = startSession(type);
                    boolean success = false;
                    try {
                        ByteBuffer bb = transactionBuf.getCachedBuffer();
                        logger.debug("Committing transaction for " + type + "; ids " + ids.toString());
                        // The whole transaction buffer is appended under the session monitor, so
                        // its records stay contiguous in the log.
                        session.append(bb, ids);
                        success = true;
                        sendBufferToCache();
                    } finally {
                        // The channel is flushed only when the append succeeded, but the session
                        // reference is always released; closing it publishes the write event.
                        closeSession(session, success);
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * At txn end time send the contents of updateable buffer to the cache and clear buffer.
         */
        protected void sendBufferToCache() {
            if (updatableBuffer.isEmpty()) {
                return;
            }
            // The cache target is taken from the first buffered object, so all objects in one
            // transaction are expected to share the same registered base type.
            Class<? extends Updatable> clazz = updatableBuffer.get(0).getClass();
            Class<? extends Updatable> baseClazz = findRegisteredLowestBaseClass(clazz);
            if (!supportedCacheType.contains(baseClazz)) {
                return;
            }
            persistenceCache.putIfAbsent(baseClazz, new LinkedHashMap<String, Updatable>());
            for (Updatable obj : updatableBuffer) {
                persistenceCache.get(baseClazz).remove(obj.getId());
                // Deleted instances should be removed, because rarely in the same JVM session we write with deleted = 0
                // and then we write with deleted = 1.
                if (obj.getDeleted() != 1) {
                    persistenceCache.get(baseClazz).put(obj.getId(), obj);
                }
            }
            updatableBuffer.clear();
        }

        /**
         * Buffer the updateable and send it to cache once the transaction is successful.
         */
        protected void addToBuffer(final Updatable updatable) {
            updatableBuffer.add(updatable);
        }

        public Updatable write(Updatable object) throws IOException {
            // Records are only serialized into the buffer here. Nothing reaches the log or the
            // cache until end(true); end(false) writes nothing.
            object = (Updatable) object.clone();
            object.setUpdateTime(new Date());
            assignIdIfNeeded(object);
            xstream.toXML(object, transactionBuf);
            transactionBuf.write(RECORD_SEPARATOR);
            // These ids are passed to the session so a compaction running at commit time will not
            // copy older snapshots over them.
            ids.add(object.getId());
            addToBuffer(object);
            return object;
        }
    }

    public String toJson(Updatable u) {
        return xstream.toXML(u);
    }

    public Object fromJson(String json) {
        return xstream.fromXML(json);
    }

    private static class MyXstream extends XStream {
        public MyXstream(HierarchicalStreamDriver driver) {
            super(driver);
        }

        @Override
        protected MapperWrapper wrapMapper(MapperWrapper next) {
            return new MapperWrapper(next) {
                @Override
                public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                    // Members declared by Object are never serialized.
                    if (definedIn == Object.class) {
                        return false;
                    }
                    return super.shouldSerializeMember(definedIn, fieldName);
                }
            };
        }
    }

    /**
     * Returns the latest non-deleted version of each object of the provided type, keyed by id.
     */
    public Map<String, Updatable> getPersistedObjectMapByType(final Class<? extends Updatable> targetClass)
            throws IOException {
        List<Updatable> list = read(targetClass);
        Map<String, Updatable> cacheMap = new HashMap<>();
        for (Updatable existingItem : list) {
            if (!targetClass.isAssignableFrom(existingItem.getClass())) {
                continue;
            }
            Updatable cachedItem = cacheMap.get(existingItem.getId());
            if (existingItem.getDeleted() == 1) {
                // A deletion removes the kept entry only when it is newer than that entry.
                if (cachedItem != null && existingItem.getUpdateTime().after(cachedItem.getUpdateTime())) {
                    cacheMap.remove(existingItem.getId());
                }
                continue;
            }
            if (cachedItem == null) {
                cacheMap.put(existingItem.getId(), existingItem);
            } else if (existingItem.getUpdateTime().after(cachedItem.getUpdateTime())) {
                cacheMap.put(existingItem.getId(), existingItem);
            }
        }
        return cacheMap;
    }

    /**
     * Measures sorting performance.
     */
    PerformanceTimer sortTimer = new PerformanceTimer("sort-result");
    void sort(final List<Updatable> objects) {
        sortTimer.start();
        try {
            Collections.sort(objects, new Comparator<Updatable>() {
                @Override
                public int compare(final Updatable o1, final Updatable o2) {
                    // Every object must have an update time; the sort is ascending by that time.
                    if (o1.getUpdateTime().before(o2.getUpdateTime())) {
                        return -1;
                    } else if (o1.getUpdateTime().after(o2.getUpdateTime())) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
        } finally {
            sortTimer.stop();
            logger.debug(sortTimer);
        }
    }

    /**
     * Returns whether the SNMPV3 User information is encrypted, or not.
     */
    public boolean isSnmpV3UserEncrypted() {
        try {
            // The wait is limited to 10 seconds; a timeout or an interrupt raises
            // IllegalStateException.
            if (flagLock.tryLock(10, TimeUnit.SECONDS)) {
                try {
                    return isSnmpV3UserEncrypted;
                } finally {
                    flagLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException("Unable to retrieve SnmpV3User encryption state because the flag lock"
                    + " attempt was interrupted", e);
        }
        throw new IllegalStateException("Unable to retrieve SnmpV3User encryption state because the retrieval timed"
                + " out");
    }

    /**
     * Sets the SnmpV3User encryption flag to the input value.
     */
    public void setSnmpV3UserEncrypted(final boolean value) {
        try {
            if (flagLock.tryLock(10, TimeUnit.SECONDS)) {
                try {
                    isSnmpV3UserEncrypted = value;
                    return;
                } finally {
                    flagLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException("Unable to set SnmpV3User encryption state because the flag lock"
                    + " attempt was interrupted", e);
        }
        throw new IllegalStateException("Unable to set SnmpV3User encryption state because the lock timed out");
    }

    /**
     * Unregisters a type from the compaction limit map.
     */
    public boolean unregisterTypeFromCompactionLimit(final Class<? extends Updatable> type) {
        // After removal, closing a session for this type throws in compact.
        return (null != compactLimitMap.remove(type));
    }
}
