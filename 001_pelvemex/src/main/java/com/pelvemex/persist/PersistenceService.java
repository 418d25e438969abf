/*
 * Stores Updatable objects as an append-only log of JSON records, one file per type in a directory
 * per type under a root directory, serialized by XStream with a Jettison driver and ended by a
 * separator byte. Writers take a reference-counted WriteSession per type from startSession, append
 * records, and release it through closeSession, which flushes, tries compaction and publishes a
 * write event; the last release removes the session and closes its channel. Reads replay the log
 * so a later record with the same id replaces an earlier one and a deleted record drops it.
 * Compaction copies the live records into a temporary file while concurrent appends go to both
 * files, then swaps the files under the type's read lock and prunes old rotated copies. SnmpV3User
 * passwords are encrypted on the way to disk and decrypted on the way back while the encryption
 * flag is set.
 */
package com.pelvemex.persist;

import com.google.common.annotations.VisibleForTesting;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.reflection.ReflectionProvider;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.thoughtworks.xstream.mapper.Mapper;
import com.thoughtworks.xstream.mapper.MapperWrapper;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.transactions.GetGlobalVar;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventType;
import com.pelvemex.snmp.config.SnmpV3User;
import com.pelvemex.util.CacheOutputStream;
import com.pelvemex.util.Log;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.util.PelvemexStringUtils;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Singleton reached through getInstance; the XStream instance, the root paths and the encryption
 * flag are static, so a service built after resetInstance replaces them for every holder of an
 * earlier instance.
 */
public class PersistenceService {

    /**
     * Guards isSnmpV3UserEncrypted; the getter and setter wait at most 10 seconds for it, while
     * setSnmpEncryptionState blocks until it gets it.
     */
    private static Lock flagLock = new ReentrantLock();
	private static boolean isSnmpV3UserEncrypted = false;

    private static Logger logger = Logger.getLogger("persist");

    /**
     * SimpleDateFormat keeps mutable state, so compact formats with it only inside
     * synchronized(timeFormat).
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd.hhmmssSSS");

    private static final int DEFAULT_BUF_SIZE = 1024;

    /**
     * 1024 * 1024 * 16 = 16,777,216 bytes, a size callers can pass to register as the compaction
     * limit.
     */
    public static final long DEFAULT_COMPACT_LIMIT = 1024 * 1024 * 16; 

    /**
     * Set from system properties by reinitializeProperties; each type gets its own directory under
     * ROOT.
     */
    private static String ROOT;
    private static String SYNC_DIR;

    /**
     * Newline byte that ends each record; readRecord splits the log on it and every writer appends
     * it after a record.
     */
    private static final byte RECORD_SEPARATOR = 10; 

    private static final String FILE_SUFFIX = ".log";
    /**
     * Appended to the log file name to name the compaction output, so Foo.log is compacted into
     * Foo.log.compacting in the same directory.
     */
    private static final String TMP_SUFFIX = ".compacting";

    private static PersistenceService instance;

    private static XStream xstream;

    /**
     * Source of the integer handles handed out by open and later passed to write(Integer, ...) and
     * close.
     */
    private AtomicInteger token;

    /**
     * Per-type limits stored by register; compact throws when a type has no entry, so register
     * must run before the first session for a type is closed.
     */
    private Map<Class<? extends Updatable>, CompactionInfo> compactLimitMap;

    /**
     * At most one live WriteSession per type; every change to a session's referenceCount happens
     * while holding this map's monitor.
     */
    private Map<Class<?>, WriteSession> sessionMap;

    /**
     * Serializes session creation so two threads cannot open two channels for the same type,
     * without holding the sessionMap monitor while the file is opened.
     */
    private final Object newSessionLock = new Object();

    /**
     * Sessions held open by token, from open until close.
     */
    private Map<Integer, WriteSession> openFiles;

    /**
     * One monitor per type, held by _read while it opens the log and by compact while it renames
     * files, so a reader never opens the file between the two renames.
     */
    private Map<Class<?>, Object> readLocks;

    /**
     * fileSizeMax can grow after a compaction; compactionToken lets only one compaction per type
     * run at a time.
     */
    private class CompactionInfo {
        private long fileSizeMax;
        private int fileCountMax;
        private AtomicBoolean compactionToken; 

        public CompactionInfo(long fileSizeMax, int fileCountMax) {
            this.fileSizeMax = fileSizeMax;
            this.fileCountMax = fileCountMax;
            this.compactionToken = new AtomicBoolean(false);
        }
    }

    /**
     * Lazily builds the single instance; synchronized so concurrent first calls create only one.
     */
    public static synchronized PersistenceService getInstance() {
        if (instance == null) {
            instance = new PersistenceService();
        }
        return instance;
    }

    /**
     * Runs the global-variable lookup through reinitializeProperties, then builds the XStream
     * instance with default security so only allowed types can be deserialized.
     */
    private PersistenceService() {
        reinitializeProperties();
        xstream = new MyXstream(new JettisonMappedXmlDriver());
        XStream.setupDefaultSecurity(xstream);
        // Allows every type under the first two package segments. For the package
        // com.pelvemex.persist this is "com.pelvemex.**".
        xstream.allowTypesByWildcard(new String[] { PersistenceService.class.getPackage().getName().split("\\.")[0] + "." + PersistenceService.class.getPackage().getName().split("\\.")[1] + ".**" });
        // Each listed class is allowed for deserialization and its XStream annotations applied
        // before any read or write.
        for (Class<?> c :  XStreamClasses.classes) {
            xstream.allowTypes(new Class[] { c });
            xstream.processAnnotations(c);
        }

        // Plain HashMaps; each is only touched inside synchronized blocks on the map itself.
        sessionMap = new HashMap<Class<?>, WriteSession>();
        openFiles = new HashMap<Integer, WriteSession>();
        readLocks = new HashMap<Class<?>, Object>();
        token = new AtomicInteger();
        compactLimitMap = new HashMap<Class<? extends Updatable>, CompactionInfo>();
    }

    /**
     * Rereads both paths on every call, falling back to the defaults when a property is unset, and
     * refreshes the encryption flag from the global variable.
     */
    public static void reinitializeProperties() {
        ROOT = System.getProperty("persist.root", "/var/pgsql/json-db");
        SYNC_DIR = System.getProperty("persist.syncdir", "/var/pgsql/sync-dir");
        setSnmpEncryptionState();
    }
    
    /**
     * Sets the flag to true when the comma-separated global variable passwords_encrypted lists
     * snmpv3user. This method only ever sets it to true; when the key is absent or the lookup
     * fails, the flag keeps its previous value.
     */
    private static void setSnmpEncryptionState() {
        flagLock.lock();
        try 
        {
	        String encryptedPasswordKeys = new GetGlobalVar("passwords_encrypted").execute();        
	        if (StringUtils.isNotBlank(encryptedPasswordKeys)) {
	        	Set<String> encryptedPasswordsKeySet = PelvemexStringUtils.createTrimmedSet(encryptedPasswordKeys, ",");
	        	if (encryptedPasswordsKeySet.contains("snmpv3user")) {
	        		isSnmpV3UserEncrypted = true;
	        	}
	        }
        }
        catch (PersistenceException e) {
        	String message = Log.log(Log.Message.JSONDB_SNMPV3_USER_ENCRYPTION_STATE_ERROR, e.getMessage());
        	logger.error(message, e);
        }
        finally {
        	flagLock.unlock();
        }
    }

    public String getRootDirectory() {
        return ROOT;
    }

    public String getSyncDirectory() {
        return SYNC_DIR;
    }

    /**
     * Lets a type outside the package wildcard be deserialized and applies its annotations.
     */
    public void registerType(Class<?> type) {
        xstream.allowTypes(new Class[] { type });
        xstream.processAnnotations(type);
    }

    /**
     * Stores the size and file-count limits for a type, then opens and closes a session once. The
     * limits go in first because closing the session calls compact, which throws for a type
     * without limits.
     */
    public <T extends Updatable> void register(Class<T> c, long compactionLimit, int fileCountLimit) {
        WriteSession session = null;

        synchronized(compactLimitMap) {
            CompactionInfo info = new CompactionInfo(compactionLimit, fileCountLimit);
            compactLimitMap.put(c, info);
            session = null;
        }

        // Open and close a session once so the type's log file exists.
        try {
            // If startSession throws, session is still null, so the finally block skips
            // closeSession and nothing is released twice.
            session = startSession(c);
        }
        catch (IOException e) {
            logger.debug("Initial JSON-DB file for " + c.getSimpleName() + " failed: " + Log.backtrace(e));
            return;
        }
        finally {
            if (session != null) {
                // Closing with signal true may compact the file and publishes a write event for
                // the type.
                closeSession(session, true);
            }
        }
    }


    /**
     * The converter class needs a public constructor taking a Mapper and a ReflectionProvider; any
     * reflection or cast failure is logged and the converter is skipped.
     */
    public void registerConverter(Class<?> c) {
        Constructor<?> con;
        try {
            con = c.getConstructor(Mapper.class, ReflectionProvider.class);
            Converter converter = (Converter) con.newInstance(xstream.getMapper(), xstream.getReflectionProvider());
            xstream.registerConverter(converter);
        }
        catch (Exception ex) {
            logger.error("unable to register converter", ex);
        }
    }

    /**
     * Returns ROOT/<simple class name>, creating missing parent directories; for a class Foo that
     * is ROOT/Foo.
     */
    private File checkCreate(Class<?> type) throws IOException {
        File dir = new File(ROOT, type.getSimpleName());
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("unable to create directory " + dir.getAbsolutePath());
        }
        return dir;
    }

    /**
     * Throws when the directory path does not exist; _read treats that as an empty database.
     */
    private File checkExists(Class<?> type) throws FileNotFoundException {
        File dir = new File(ROOT, type.getSimpleName());
        if (!dir.exists() && !dir.isDirectory())
            throw new FileNotFoundException(dir.getAbsolutePath());
        return dir;
    }

    /**
     * Lazily creates one monitor per type and keeps it for the life of the service, so every
     * caller for a type synchronizes on the same object.
     */
    private Object getReadLock(Class<?> type) {
        Object lock;
        synchronized(readLocks) {
            lock = readLocks.get(type);
            if (lock == null) {
                lock = new Object();
                readLocks.put(type, lock);
            }
        }
        return lock;
    }

    // Deletes the oldest files in the directory so that at most fileCountMax + 1 remain.
    private void gc(File dir, CompactionInfo info, File currentFile) {
        // Lists every entry in the type directory, so the live log, rotated copies and any
        // leftover temporary file all count toward the limit.
        File files[] = dir.listFiles();
        if (files == null) {
            return;
        }
        // With fileCountMax 3 and 6 files, 6 > 4, so the loop deletes the 6 - 3 - 1 = 2 oldest by
        // last-modified time.
        if (files.length > (info.fileCountMax + 1)) {
            List<File> fileList = Arrays.asList(files);
            Collections.sort(fileList, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2)
                {
                    long d1 = o1.lastModified();
                    long d2 = o2.lastModified();
                    if (d1 < d2) {
                        return -1;
                    } else if (d1 > d2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            logger.debug("Deleting expired backup files from: " + fileList.toString());
            for (int i = 0; i < files.length - info.fileCountMax - 1; i++) {
                File old = fileList.get(i);
                // The live log is skipped even when it sorts among the oldest, so that pass
                // deletes one file fewer.
                if (old.equals(currentFile)) {
                    logger.debug("Attempt to delete current log!  Skipping.");
                } else {
                    // The result of delete is only logged; a failed delete leaves the file for a
                    // later pass.
                    Log.log(Log.Message.JSONDB_GC_DELETE_FILE, old.getName() + ":" + old.delete());
                }
            }
        }
    }

    /**
     * Returns true only when the files were swapped. It returns false when another compaction of
     * the type is running, the file is below the limit, a rename fails or an IOException occurs.
     * Compaction runs inside closeSession, so it happens on the writer's thread.
     */
    private boolean compact(WriteSession session) {
        Class<? extends Updatable> c = session.type;
        CompactionInfo info = null;
        synchronized(compactLimitMap) {
            info = compactLimitMap.get(c);
        }

        if (info == null) {
            throw new RuntimeException("Persistence DB compaction limit was not initialized for class " + c.toString());
        }

        // Claims the per-type token without waiting; a concurrent close for the same type gets
        // false and publishes its own event instead.
        if (!info.compactionToken.compareAndSet(false,  true)) {
            return false;
        }

        try {
            File currentFile = session.getCurrentFile();
            long currentLen = session.currentFileLength();

            // With the default limit of 16,777,216 bytes, a 10 MiB log returns here untouched.
            if (currentLen < info.fileSizeMax) {
                logger.trace("Current length " + currentLen + " less than max " + info.fileSizeMax);
                return false;
            }

            logger.debug("file length (" + currentLen + ") has reached compaction limit (" + info.fileSizeMax + "), compacting " + currentFile.getName());
            Log.log(Log.Message.JSONDB_COMPACT_START, currentFile.getName());
            
            File tmp = new File(currentFile.getParentFile(), currentFile.getName() + TMP_SUFFIX);
            // The temporary file is opened in append mode, so a leftover from an earlier run is
            // deleted first to start it empty.
            if (tmp.exists()) {
                boolean deleted = tmp.delete();
                logger.debug("Temporiary file " + tmp.getName() + " deleted:" + deleted);
            }

            // From here on every append to the session also goes to the temporary file and records
            // its id.
            session.startCompaction(tmp);
            // Replays the live log, which still holds every record, to get the newest non-deleted
            // version of each object; read decrypts, hence the re-encryption below.
            List<Updatable> list = read(c);
            logger.debug("Number of entries of type " + c + " after compaction " + list.size());

            for (Updatable u : list) {
                // copyRecordForCompaction skips ids already appended during compaction, since the
                // appended version is newer than this copy.
                session.copyRecordForCompaction(encryptSnmpV3User(u));
            }

            // The read lock keeps readers from opening the log between renames; the session
            // monitor blocks appends until the session has switched to the new channel.
            Object readerLock = getReadLock(c);
            synchronized(readerLock) {
                synchronized(session) {
                    String stamp;
                    synchronized(timeFormat) {
                        stamp = timeFormat.format(new Date());
                    }
                    // The rotated copy is named by the log name, a dot and the formatted stamp,
                    // next to the log.
                    File rollingFile = new File(currentFile.getParentFile(), currentFile.getName() + "." + stamp);
                    boolean renamed = currentFile.renameTo(rollingFile);
                    boolean swapped = false;
                    if (renamed) {
                        // Second rename puts the compacted file in place; if it fails, the rotated
                        // file is renamed back so the log path keeps its data.
                        renamed = tmp.renameTo(currentFile);
                        swapped = renamed;
                        if (!renamed) {
                            logger.debug("Unable to rename tmp file " + tmp.getName() + "to " + currentFile.getName());
                            
                            renamed = rollingFile.renameTo(currentFile);
                            logger.debug("recover rollling file back to current file:" + renamed);
                        }
                        else {
                            logger.debug("compaction complete for " + currentFile.getName());
                        }
                    }
                    else {
                        logger.error("Unable to rename current file " + currentFile.getName() + "to rolling file " + rollingFile.getName());
                    }

                    // On any failed rename the session keeps its old channel; the finally block
                    // still closes the temporary channel and releases the token.
                    if (!swapped) {
                        return false;
                    }
                    // Closes the old channel and adopts the temporary file's channel, which after
                    // the rename now points at the log path.
                    session.finishCompaction();
                }
            }

            // Grow the limit when the compacted file is still more than half of it.
            long newLen = currentFile.length();
            // With a limit of 16 MiB and a compacted file of 10 MiB, 10 > 8, so the limit becomes
            // 20 MiB; this keeps a file of mostly live data from being compacted on every write.
            if (newLen > (info.fileSizeMax / 2)) {
                long newSize = newLen * 2;
                Log.log(Log.Message.JSONDB_FILE_TOO_LARGE, c.toString(), newLen, newSize);
                info.fileSizeMax = newSize;
            }

            gc(currentFile.getParentFile(), info, currentFile);

            // Compaction publishes its own write event without the verbose flag, which is why
            // closeSession publishes none when compact returns true.
            Event event = new Event(EventType.DB_UPDATABLE_WRITE, session.type.toString());
            EventService.getInstance().publish(event);
        }
        catch (IOException ioex) {
            Log.log(Log.Message.JSONDB_COMPACT_ERROR, c.toString(), Log.backtrace(ioex));
            return false;
        }
        finally {
            // Runs on every exit, including the early returns: closes the temporary channel unless
            // finishCompaction adopted it, and frees the token for the next close.
            session.cleanupCompaction();
            info.compactionToken.set(false);
        }

        return true;
    }

    public Updatable write(Class<? extends Updatable> type, Updatable object) throws IOException {
    	return write(type, object, true);
    }
    
    
    /**
     * Clones before encrypting so the caller's object is not changed, then copyAndWrite sets id
     * and time and releases the session reference taken here. The result is decrypted, so the
     * caller gets plaintext passwords plus the assigned id and update time.
     */
    public Updatable write(Class<? extends Updatable> type, Updatable updatable, boolean verbose) throws IOException {
        WriteSession session = startSession(type);
        
        updatable = encryptSnmpV3User((Updatable) updatable.clone());
        updatable = copyAndWrite(session, updatable, verbose);
        updatable = decryptSnmpV3User(updatable);
        
        return updatable;
    }

    /**
     * Truncating the channel to zero discards every earlier record of the type, so the log
     * afterwards holds only this object.
     */
    public Updatable overwrite(Class<? extends Updatable> type, Updatable updatable) throws IOException {
        updatable = encryptSnmpV3User((Updatable) updatable.clone());
        WriteSession session = startSession(type);
        session.channel.truncate(0L);
        return decryptSnmpV3User(copyAndWrite(session, updatable, true));
    }

    /**
     * Always releases the session in finally, consuming the reference the caller took with
     * startSession, whether or not the append succeeds.
     */
    private Updatable copyAndWrite(WriteSession session, Updatable updatable, boolean verbose) throws IOException {
        updatable = (Updatable)updatable.clone(); 
        updatable.setUpdateTime(new Date());
        
        try {            
            // An object without an id gets one from genID; an existing id is kept, so writing it
            // again appends a newer version of the same record.
            if (updatable.getId() == null) {
                Long id = genID();
                updatable.setId(updatable.long2String(id));
            }
            session.append(updatable);
        }
        catch (IOException e) {
            logger.debug("Exception during persistent write: " + Log.backtrace(e));
            throw e;
        }
        finally {
            closeSession(session, true, verbose);
        }
        
        return updatable;
}

    // Returns the shared session for the type, creating it on first use; each call adds a reference.
    protected WriteSession startSession(Class<? extends Updatable> type) throws IOException {
        // The first lookup is a fast path under sessionMap only; the second, under newSessionLock,
        // repeats it because another thread may have created the session while this one waited.
        WriteSession s;

        synchronized(sessionMap) {
            s = sessionMap.get(type);
            if (s != null) {
                s.referenceCount++;
                return s;
            }
        }

        synchronized(newSessionLock) {
            synchronized(sessionMap) {
                s = sessionMap.get(type);
                if (s != null) {
                    s.referenceCount++;
                    return s;
                }
            }

            // If opening the file throws, nothing is stored in the map and the exception reaches
            // the caller.
            s = sessionFactory(type);
            // The creator holds the first reference; each later startSession adds one and each
            // closeSession removes one.
            s.referenceCount = 1L;
            synchronized(sessionMap) {
                sessionMap.put(type, s);
            }
            return s;
        }
    }

    private WriteSession sessionFactory(Class<? extends Updatable> type) throws IOException  {
        return sessionFactory(type, null);
    }

    /**
     * With no file given, the log is ROOT/<Name>/<Name>.log, e.g. ROOT/Foo/Foo.log.
     */
    private WriteSession sessionFactory(Class<? extends Updatable> type, File file) throws IOException {
        if (file == null) {
            File dir = checkCreate(type);
            file = new File(dir, type.getSimpleName() + FILE_SUFFIX);
        }

        // Opened in append mode so records already in the log are kept.
        FileOutputStream out = new FileOutputStream(file, true);
        FileChannel channel = out.getChannel();

        return new WriteSession(channel, file.getAbsolutePath(), type);
    }

    /**
     * Defaults verbose to true for the published event.
     */
    protected void closeSession(WriteSession session, boolean signal) {
        closeSession(session, signal, true);
    }

    /**
     * Flushes and tries compaction on every close, even while other references remain. A flush
     * error is only logged. The last reference removes the map entry and then closes the channel
     * outside the map lock.
     */
    protected void closeSession(WriteSession session, boolean signal, boolean verbose) {
        try {
            try {
                session.flushChannel();
            }
            catch (IOException e) {
                logger.warn("Error flushing channel for " + session.type.toString() + ": " + e.toString());
            }

            boolean compaction = compact(session);

            // When compaction succeeded, compact already published the event.
            if (signal && !compaction) {
                Event event = new Event(EventType.DB_UPDATABLE_WRITE, session.type.toString());
                EventService.getInstance().publish(event, verbose);
            }
        }
        finally {
            synchronized(sessionMap) {
                // Decremented under the same monitor that startSession uses to increment, so a
                // concurrent start cannot revive a session being removed.
                session.referenceCount--;

                if (session.referenceCount < 0L) {
                    throw new RuntimeException("WriteSession reference count less than zero.");
                }
                else if (session.referenceCount > 0L) {
                    return;
                }

                WriteSession current = sessionMap.get(session.type);
                if (current == null) {
                    throw new RuntimeException("No WriteSession for type in persistence service map.");
                }
                else if (current != session) {
                    throw new RuntimeException("Closed WriteSession does not match current persistence service map.");
                }

                // Removed before the channel is closed, so the next startSession for the type
                // opens a fresh channel.
                sessionMap.remove(session.type);
            }

            try {
                session.closeChannel();
            }
            catch (IOException e) {
                logger.warn("Error closing channel for " + session.type.toString() + ": " + e.toString());
            }
        }
    }

    /**
     * Takes a session reference that stays held until close(token), so the log stays open across
     * several write(token, ...) calls.
     */
    public Integer open(Class<? extends Updatable> type) throws IOException {
        int res = token.incrementAndGet();
        WriteSession session = startSession(type);
        synchronized(openFiles) {
            openFiles.put(res, session);
        }
        return res;
    }

    /**
     * The Txn holds one session reference, released by end whether it commits or not.
     */
    public Txn getTxn(Class<? extends Updatable> type) throws IOException {
        WriteSession session = startSession(type);
        return new Txn(session);
    }


    private static final Object idLock = new Object();

    private static long idCounter = 0;

    /**
     * On the first call the counter is seeded with the current time in milliseconds shifted left
     * by 32 bits, then increments per call under idLock. For 1,000 ms the first id is 1000 *
     * 4,294,967,296 = 4,294,967,296,000 and the next is one more.
     */
    public static Long genID() {
        synchronized(idLock) {
            if (idCounter == 0) {
                idCounter = (System.currentTimeMillis() << 32);
            }
            long id = idCounter++;
            return new Long(id);
        }
    }

    /**
     * Like copyAndWrite but keeps the session open; no event is published until close(token).
     */
    public Updatable write(Integer token, Updatable object) throws IOException {
        WriteSession session;
        synchronized(openFiles) {
            session = openFiles.get(token);
        }

        object = (Updatable)object.clone(); 
        object.setUpdateTime(new Date());

        if (object.getId() == null) {
            Long id = genID();
            object.setId(object.long2String(id));
        }

        // Encrypts a second clone so the returned object keeps plaintext passwords.
        session.append(encryptSnmpV3User((Updatable) object.clone()));
        return object;
    }

    /**
     * Removes the token and releases its reference with a write event; the channel closes only if
     * no other reference remains.
     */
    public void close(Integer token) throws IOException {
        WriteSession session;
        synchronized(openFiles) {
            session = openFiles.remove(token);
            assert(session != null);
        }

        closeSession(session, true);
    }

    // Reads the next separator-terminated record into the buffer; returns null when no data is left.
    private InputStream readRecord(InputStream in, ChannelBuffer buffer) throws IOException {
        // Separator bytes before any data are skipped, so blank lines between records are ignored.
        // The returned stream wraps the buffer's backing array, so it holds the record only until
        // the next call clears the buffer.
        buffer.clear();
        int recordLen = -1;

        for (int available = in.available(); available > 0; available = in.available()) {
            int b = in.read();
            if (b == RECORD_SEPARATOR) {
                recordLen = buffer.readableBytes();
                // A separator with nothing buffered is a leading one, so reading continues to the
                // next record.
                if (recordLen > 0) { 
                    break;
                }
            }
            if (b != RECORD_SEPARATOR) {    
                buffer.writeByte(b);
            }           
        }

        if (buffer.readableBytes() > 0) {
            // A final record without a trailing separator is still returned, with a warning.
            if (recordLen == -1) {
                logger.warn("unable to determine record length, possible corruption");
            }

            byte []array = buffer.array();
            return new ByteArrayInputStream(array, 0, buffer.readableBytes());
        }
        else {
            return null;
        }
    }

    // Keeps every record in file order and ignores removals, for raw reads.
    private static class FakeMap extends HashMap<String, Updatable> {
        private List<Updatable> allObjects;

        public FakeMap() {
            allObjects = new ArrayList<Updatable>();
        }

        @Override
        public Updatable put(String id, Updatable object) {
            allObjects.add(object);
            return null;
        }

        @Override
        public Updatable remove(Object key) {
            return null;
        }

        @Override
        public Collection<Updatable> values() {
            return allObjects;
        }
    }

    /**
     * Replays the whole log. In normal mode each id keeps its latest version and moves to the end
     * of objectIds when rewritten, so records A1, B1, A2 yield B1 then A2. In raw mode every
     * non-deleted matching record is returned in file order. A missing directory or file yields an
     * empty list.
     */
    protected List<Updatable> _read(Class<? extends Updatable> type, Updatable filter, boolean rawOutput) throws IOException {
        List<Updatable> res = new ArrayList<Updatable>();

        File dir;
        try {
            dir = checkExists(type);
        }
        catch (FileNotFoundException e) {
            logger.debug("Database is empty: " + e.toString()); 
            return res;
        }

        InputStream in = null;
        Object readerLock = getReadLock(type);
        try {
            // The read lock is held only while the stream is opened; parsing continues after
            // release.
            synchronized(readerLock) {
                File file = new File(dir, type.getSimpleName() + FILE_SUFFIX);

                if (!file.exists()) {
                    logger.debug("JSON database file does not exist:" + file.getAbsolutePath());
                    return res;
                }

                in = new BufferedInputStream(new FileInputStream(file));
            }
            List<String> objectIds = new ArrayList<String>();

            Map<String, Updatable> objects;
            if (rawOutput) {
                objects = new FakeMap();
            }
            else {
                objects = new HashMap<String, Updatable>();
            }

            InputStream bufIn;
            // One buffer is reused for every record; it grows past its initial 1024 bytes when a
            // record is longer.
            ChannelBuffer buffer = ChannelBuffers.dynamicBuffer(DEFAULT_BUF_SIZE);
            while ( (bufIn = readRecord(in, buffer)) != null) {
                Updatable o;
                try {
                    // A record that fails to parse or decrypt is logged, with sensitive text
                    // cleansed, and skipped.
                    o = (Updatable)xstream.fromXML(bufIn);
                    o = decryptSnmpV3User(o);
                }
                catch (Throwable tx) {
                    if (tx != null) {
                    	String message = Util.cleanseSensitiveInformation(tx.toString(), Util.MessageType.JsonMessage);
                        logger.error("object deserialization:" +
                               tx.getClass().getSimpleName() + ": at " + dir.toString() + ":"  + message);
                    }
                    continue;
                }

                // A deleted marker removes earlier versions of the id in normal mode; in raw mode
                // FakeMap ignores the removal, so earlier versions stay.
                if (o.getDeleted() == 1) {
                    objects.remove(o.getId());
                    objectIds.remove(o.getId());
                    continue;
                }

                // filter.match decides which live records are kept; with no filter all are.
                if (filter != null && !(filter.match(o))) {
                    continue;
                }

                objects.put(o.getId(), o);
                // Removing and re-adding moves the id to the end, so ids are ordered by their last
                // write.
                objectIds.remove(o.getId());
                objectIds.add(o.getId());
            }

            res = new ArrayList<Updatable>();
            if (rawOutput) {
                res.addAll(objects.values());
                return res;
            }

            for (String id : objectIds) {
                Updatable object =  objects.get(id);
                assert(object != null);
                res.add(object);
            }
        }
        finally {
            if (in != null)
                in.close();
        }

        return res;
    }
    
    
    /**
     * Decrypts both passwords in place when the flag is set; a GeneralSecurityException becomes an
     * IOException, and a flag lock timeout surfaces as IllegalStateException.
     */
    private Updatable decryptSnmpV3User(Updatable updatable) throws IOException {    	  
    	try {    	
    		if (updatable instanceof SnmpV3User && isSnmpV3UserEncrypted())	{
    			SnmpV3User user = (SnmpV3User) updatable;
    			user.setAuthPassword(JceEncryption.decrypt(user.getAuthPassword()));
    			user.setPrivPassword(JceEncryption.decrypt(user.getPrivPassword()));
    		}
	    }
	    catch (GeneralSecurityException e) {
	    	throw new IOException("Unable to decrypt SnmpV3User", e);
	    }    
    	return updatable;    	
	}

	/**
	 * Encrypts in place and mutates its argument, so callers pass a clone.
	 */
	private Updatable encryptSnmpV3User(Updatable updatable) throws IOException {    		
        try {    	
        	if (updatable instanceof SnmpV3User && isSnmpV3UserEncrypted())	{
        		SnmpV3User user = (SnmpV3User) updatable;
        		user.setAuthPassword(JceEncryption.encrypt(user.getAuthPassword()));
        		user.setPrivPassword(JceEncryption.encrypt(user.getPrivPassword()));
        	}
        }
	    catch (GeneralSecurityException e) {
	    	throw new IOException("Unable to encrypt SnmpV3User", e);
	    }   
        
        return updatable;
	}

	public List<Updatable> read(Class<? extends Updatable> type) throws IOException {
        return _read(type, null, false);
    }

    /**
     * Raw mode returns every non-deleted record in file order, including older versions of an id.
     */
    public List<Updatable> readRawFile(Class<? extends Updatable> type) throws IOException {
        return _read(type, null, true);
    }

    /**
     * Keeps only records for which template.match returns true.
     */
    public List<Updatable> read(Class<? extends Updatable> type, Updatable template) throws IOException {
        return _read(type, template, false);
    }

    /**
     * State of one running compaction: the channel to the temporary file and the ids appended
     * while it runs.
     */
    private class CompactionProgress {
        public FileChannel channel;
        public Set<String> idsWrittenDuringCompaction;

        CompactionProgress(File tempFile) throws IOException {
            FileOutputStream out = new FileOutputStream(tempFile, true);
            channel = out.getChannel();
            idsWrittenDuringCompaction = new HashSet<String>();
        }
    }

    
    /**
     * Closes the channel behind a token while its reference stays held, so later appends through
     * that token hit a closed channel.
     */
    protected void injectPrematureCloseFault(Integer token) throws IOException {
        WriteSession session;
        synchronized(openFiles) {
            session = openFiles.get(token);
        }

        session.closeChannel();
    }

    /**
     * One open log per type; its monitor guards the channel and the compaction state between
     * appends and the file swap.
     */
    private class WriteSession {

        private FileChannel channel;
        private String filePath;
        public Class<? extends Updatable> type;
        public long referenceCount;

        /**
         * Non-null only between startCompaction and finishCompaction or cleanupCompaction.
         */
        private CompactionProgress compaction;

        /**
         * After finishCompaction this is the size of the compacted file.
         */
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

        /**
         * force(false) flushes file content to the device without requiring metadata updates.
         */
        public synchronized void flushChannel() throws IOException {
            channel.force(false);
        }

        public void closeChannel() throws IOException {
            channel.close();
        }

        /**
         * A second start before cleanup throws; compact's token normally prevents that.
         */
        public synchronized void startCompaction(File f) throws IOException {
            if (compaction != null) {
                throw new RuntimeException("Compaction started twice on type " + type.toString());
            }

            compaction = new CompactionProgress(f);
        }

        /**
         * After finishCompaction the field is null, so the adopted channel is not closed here;
         * otherwise the temporary channel is closed and its file is left for the next compaction
         * to delete.
         */
        public synchronized void cleanupCompaction() {
            if (compaction != null) {
                if (compaction.channel != null) {
                    try {
                        compaction.channel.close();
                    }
                    catch (IOException e) {
                        logger.error("Error cleaning up compaction state: " + e.toString());
                    }
                }

                compaction = null;
            }
        }

        /**
         * Swaps channels under the session monitor so no append can write to the closed old
         * channel.
         */
        public synchronized void finishCompaction() throws IOException {
            if (compaction == null) {
                throw new RuntimeException("finishCompaction called when compaction is not in progress for " + type.toString());
            }

            channel.close();
            channel = compaction.channel;

            compaction = null;
        }

        // Records written while compaction runs are newer than the copied ones, so those are skipped.
        public void copyRecordForCompaction(Updatable object) throws IOException {
            // Serialization happens outside the monitor; only the id check and the write hold it.
            CacheOutputStream buf = new CacheOutputStream(DEFAULT_BUF_SIZE);
            xstream.toXML(object, buf);
            buf.write(RECORD_SEPARATOR);
            ByteBuffer bb = buf.getCachedBuffer();

            String id = object.getId();

            if (id == null) {
                throw new RuntimeException("Compacted object has null ID in " + filePath.toString());
            }

            synchronized(this) {
                if (compaction == null) {
                    throw new RuntimeException("Copying record when compaction is not active.");
                }
                if (compaction.idsWrittenDuringCompaction.contains(id)) {
                    return;
                }

                compaction.channel.write(bb);
            }
        }

        /**
         * Requires an id and update time already set; serializes outside the monitor and writes
         * inside it.
         */
        public void append(Updatable object) throws IOException {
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

            synchronized(this) {
                // While compaction runs, the record's id is noted so the older copy from the
                // replay is not written to the temporary file.
                if (compaction != null) {
                    logger.debug("Persisting to compaction as well: " + bb);
                    compaction.idsWrittenDuringCompaction.add(object.getId());
                    compaction.channel.write(bb);
                }
                channel.write(bb);
            }
        }

        /**
         * Used by Txn commit to write a whole batch at once, marking every id in it for
         * compaction.
         */
        public void append(ByteBuffer bb, Set<String> ids) throws IOException {
            synchronized(this) {
                if (compaction != null) {
                    compaction.idsWrittenDuringCompaction.addAll(ids);
                    compaction.channel.write(bb);
                }
                channel.write(bb);
            }

        }
    }

    /**
     * Buffers serialized records in memory; nothing reaches the log until end(true), which appends
     * the whole buffer in one write.
     */
    public class Txn {
        private WriteSession session;
        private CacheOutputStream transactionBuf;
        private Set<String> ids;

        private Txn(WriteSession s) {
            this.session = s;
            transactionBuf = new CacheOutputStream(DEFAULT_BUF_SIZE);
            ids = new HashSet<String>();
        }

        /**
         * Commit appends the buffer and releases the session with an event, even if the append
         * throws; rollback drops the buffer and releases it without an event.
         */
        public void end(boolean commit) throws IOException {
            if (commit) {
                ByteBuffer bb = transactionBuf.getCachedBuffer();
                try {
                    logger.debug("Committing transaction for ids " + ids.toString());
                    session.append(bb, ids);
                }
                finally {
                    closeSession(session, true);
                }
            }
            else {
                closeSession(session, false);
            }
        }

        /**
         * Applies the same clone, update-time and id rules as the direct writes; the returned
         * object keeps plaintext passwords while the buffer holds the encrypted copy.
         */
        public Updatable write(Updatable object) throws IOException {
            object = (Updatable)object.clone(); 
            object.setUpdateTime(new Date());

            if (object.getId() == null) {
                Long id = genID();
                object.setId(object.long2String(id));
            }

            xstream.toXML(encryptSnmpV3User((Updatable) object.clone()), transactionBuf);
            transactionBuf.write(RECORD_SEPARATOR);
            ids.add(object.getId());
            return object;
        }
    }

    /**
     * Uses the shared XStream with the Jettison driver, so the output is JSON despite the method
     * name toXML.
     */
    public String toJson(Updatable u) {
        return xstream.toXML(u);
    }

    /**
     * Subject to the same type allow list as reading the log.
     */
    public Object fromJson(String json) {
        return xstream.fromXML(json);
    }

    /**
     * Drops fields whose declaring class is Object from serialization; all other members follow
     * the default mapper.
     */
    private static class MyXstream extends XStream {
        public MyXstream() {
        }

        public MyXstream(HierarchicalStreamDriver driver) {
            super(driver);
        }

        @Override
        protected MapperWrapper wrapMapper(MapperWrapper next) {
            return new MapperWrapper(next) {
                @SuppressWarnings("rawtypes")
                @Override
                public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                    if (definedIn == Object.class) {
                        return false;
                    } else {
                        return super.shouldSerializeMember(definedIn, fieldName);
                    }
                }
            };
        }
    }

    
    /**
     * Keeps only objects assignable to targetClass and, per id, the entry with the later update
     * time; a deleted entry removes a cached one only when it is newer.
     */
    public Map<String, Updatable> getPersistedObjectMapByType(Class<? extends Updatable> targetClass) throws IOException {
        List<Updatable> list = read(targetClass);
        Map<String, Updatable> cacheMap = new HashMap<String, Updatable>();

        // Keep only the newest non-deleted entry per id.
        for (Updatable existingItem : list) {
            if (targetClass.isAssignableFrom(existingItem.getClass())) {
                Updatable cachedItem = cacheMap.get(existingItem.getId());
                if (existingItem.getDeleted() == 1) {
                    if (cachedItem != null && existingItem.getUpdateTime().after(cachedItem.getUpdateTime())) {
                        cacheMap.remove(existingItem.getId());
                    }
                } else {
                    if (cachedItem == null) {
                        cacheMap.put(existingItem.getId(), existingItem);
                    } else if (existingItem.getUpdateTime().after(cachedItem.getUpdateTime())) {
                        cacheMap.put(existingItem.getId(), existingItem);
                    }
                }
            }
        }

        return cacheMap;
    }

    /**
     * The next getInstance builds a new service, which also replaces the static XStream instance.
     */
    public static void resetInstance() {
        instance = null;
    }

    PerformanceTimer sortTimer = new PerformanceTimer("sort-result");

    /**
     * Orders by update time ascending; Collections.sort is stable, so equal times keep their
     * order.
     */
    void sort(List<Updatable> objects) {
        sortTimer.start();
        try {
            Collections.sort(objects, new Comparator<Updatable>() {
                @Override
                public int compare(Updatable o1, Updatable o2) {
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
     * Waits up to 10 seconds for the lock and returns the flag; a timeout or interrupt throws
     * IllegalStateException rather than guessing a value.
     */
    public boolean isSnmpV3UserEncrypted() {
        boolean locked = false;
        try {
                locked = flagLock.tryLock(10, TimeUnit.SECONDS);
                if (locked) {
                    return isSnmpV3UserEncrypted;
                }
            }
            catch (InterruptedException e) {
                throw new IllegalStateException("Unable to retrieve SnmpV3User encryption state because the flag lock attempt was interrupted", e);
            }
            finally {
                if (locked) {
                    flagLock.unlock();
                }
            }    
        
        throw new IllegalStateException("Unable to retrieve SnmpV3User encryption state because the retrieval timed out");
    }
    
    /**
     * Same lock rules as the getter: a timeout or interrupt throws IllegalStateException and
     * leaves the flag unchanged.
     */
    public void setSnmpV3UserEncrypted(boolean value) {
            boolean locked = false;
            try {
                locked = flagLock.tryLock(10, TimeUnit.SECONDS);
                if (locked) {
                    isSnmpV3UserEncrypted = value;
                    return;
                }
            }
            catch (InterruptedException e) {
                throw new IllegalStateException("Unable to set SnmpV3User encryption state because the flag lock attempt was interrupted", e);
            }
            finally {
                if (locked) {
                    flagLock.unlock();
                }
            }

        throw new IllegalStateException("Unable to set SnmpV3User encryption state because the lock timed out");
    }
    
    @VisibleForTesting
    public static void setSnmpV3UserEncryptedForTest(boolean value) {
    	// Writes the flag without taking flagLock.
    	isSnmpV3UserEncrypted = value;
    }
}
