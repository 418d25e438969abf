package com.pelvemex.stubs.engine;

import com.pelvemex.ipc.generated.DirOperationsResult;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsClientInfoResult;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.SnapshotGlobalId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the storage engine's file system (FileOperations, and the FileMetadata calls that
 * the program makes): files and directories in memory, by absolute path. A parent directory is
 * made when a file below it is made.
 */
class Files {
    static final int DIR = 0040000;
    static final int REG = 0100000;

    static class Node {
        final long id;
        final boolean dir;
        final int created = (int) (System.currentTimeMillis() / 1000);
        byte[] data = new byte[0];
        boolean thick;
        /** Reads, writes, bytes read, bytes written. */
        final long[] io = new long[4];

        Node(long id, boolean dir) {
            this.id = id;
            this.dir = dir;
        }
    }

    final TreeMap<String, Node> nodes = new TreeMap<>();
    final AtomicLong ids = new AtomicLong(1);
    final AtomicLong readBytes = new AtomicLong();
    final AtomicLong writtenBytes = new AtomicLong();
    final Metadata metadata = new Metadata();
    Snapshots snapshots;

    Files() {
        nodes.put("/", new Node(ids.getAndIncrement(), true));
    }

    static String norm(String path) {
        String p = ("/" + path).replaceAll("/+", "/");
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    static String parent(String p) {
        int i = p.lastIndexOf('/');
        return i <= 0 ? "/" : p.substring(0, i);
    }

    private static boolean under(String p, String dir) {
        return p.startsWith(dir.equals("/") ? "/" : dir + "/");
    }

    private static FileOperationsResult result(FileOperationsErrorCode code) {
        FileOperationsResult r = new FileOperationsResult();
        r.errorCode = code;
        r.contents = new ArrayList<>();
        return r;
    }

    private static FileOperationsCreateResult created(FileOperationsErrorCode code, long id) {
        FileOperationsCreateResult r = new FileOperationsCreateResult();
        r.errorCode = code;
        r.fileId = id;
        return r;
    }

    private static FileOperationsRenameResult renamed(FileOperationsErrorCode code, List<Long> ids) {
        FileOperationsRenameResult r = new FileOperationsRenameResult();
        r.errorCode = code;
        r.fileIds = ids;
        return r;
    }

    synchronized Node make(String p, boolean dir) {
        Node n = nodes.get(p);
        if (n == null) {
            if (!p.equals("/")) {
                make(parent(p), true);
            }
            n = new Node(ids.getAndIncrement(), dir);
            nodes.put(p, n);
        }
        return n;
    }

    static FileAttr attr(String p, Node n) {
        FileAttr a = new FileAttr();
        a.name = p.equals("/") ? "/" : p.substring(p.lastIndexOf('/') + 1);
        a.path = p.substring(1);   // internal form: no leading "/"
        a.fileId = n.id;
        a.fileType = n.dir ? DIR : REG;
        a.fileSize = n.data.length;
        a.physicalSpaceUsedLive = n.data.length;
        a.fileCreationTime = n.created;
        return a;
    }

    private static FileAttr named(String name, String p, Node n) {
        FileAttr a = attr(p, n);
        a.name = name;
        return a;
    }

    static List<Byte> bytes(byte[] data, long max) {
        List<Byte> l = new ArrayList<>();
        for (int i = 0; i < data.length && i < max; i++) {
            l.add(data[i]);
        }
        return l;
    }

    /** Logical bytes written under dir (the whole file system for "/"). */
    synchronized long sizeUnder(String dir) {
        long size = 0;
        for (Map.Entry<String, Node> e : nodes.entrySet()) {
            if (e.getKey().equals(dir) || under(e.getKey(), dir)) {
                size += e.getValue().data.length;
            }
        }
        return size;
    }

    synchronized Node lookup(String path) {
        return nodes.get(norm(path));
    }

    /** The path of the file with this id, or null. */
    synchronized String pathOf(long id) {
        for (Map.Entry<String, Node> e : nodes.entrySet()) {
            if (e.getValue().id == id) {
                return e.getKey();
            }
        }
        return null;
    }

    public synchronized FileOperationsCreateResult create(String path) {
        String p = norm(path);
        Node n = nodes.get(p);
        if (n != null) {
            return created(FileOperationsErrorCode.ERROR_EXIST, n.id);
        }
        return created(FileOperationsErrorCode.NO_ERROR, make(p, false).id);
    }

    public synchronized FileOperationsCreateResult mkdir(String path) {
        String p = norm(path);
        Node n = nodes.get(p);
        if (n != null) {
            return created(FileOperationsErrorCode.ERROR_EXIST, n.id);
        }
        return created(FileOperationsErrorCode.NO_ERROR, make(p, true).id);
    }

    public synchronized FileOperationsResult write(String path, List<Byte> contents) {
        String p = norm(path);
        Node n = nodes.get(p);
        if (n != null && n.dir) {
            return result(FileOperationsErrorCode.ERROR_INVAL);
        }
        n = make(p, false);
        n.data = new byte[contents.size()];
        for (int i = 0; i < n.data.length; i++) {
            n.data[i] = contents.get(i);
        }
        writtenBytes.addAndGet(n.data.length);
        n.io[1]++;
        n.io[3] += n.data.length;
        FileOperationsResult r = result(FileOperationsErrorCode.NO_ERROR);
        r.fileSize = n.data.length;
        return r;
    }

    public synchronized FileOperationsResult read(String path, long maxReadSize) {
        Node n = nodes.get(norm(path));
        if (n == null || n.dir) {
            return result(n == null ? FileOperationsErrorCode.ERROR_NOENT : FileOperationsErrorCode.ERROR_INVAL);
        }
        FileOperationsResult r = result(FileOperationsErrorCode.NO_ERROR);
        r.contents = bytes(n.data, maxReadSize);
        r.fileSize = n.data.length;
        readBytes.addAndGet(r.contents.size());
        n.io[0]++;
        n.io[2] += r.contents.size();
        return r;
    }

    public FileOperationsResult readFileFromSnapshot(String path, SnapshotGlobalId id, long maxReadSize) {
        byte[] data = snapshots.fileContents(id, norm(path));
        if (data == null) {
            return result(FileOperationsErrorCode.ERROR_NOENT);
        }
        FileOperationsResult r = result(FileOperationsErrorCode.NO_ERROR);
        r.contents = bytes(data, maxReadSize);
        r.fileSize = data.length;
        readBytes.addAndGet(r.contents.size());
        return r;
    }

    public synchronized FileOperationsResult truncate(String path, long size) {
        Node n = nodes.get(norm(path));
        if (n == null || n.dir) {
            return result(n == null ? FileOperationsErrorCode.ERROR_NOENT : FileOperationsErrorCode.ERROR_INVAL);
        }
        n.data = Arrays.copyOf(n.data, (int) size);
        n.io[1]++;
        return result(FileOperationsErrorCode.NO_ERROR);
    }

    public synchronized FileOperationsResult unlink(String path) {
        String p = norm(path);
        Node n = nodes.get(p);
        if (n == null || n.dir) {
            return result(n == null ? FileOperationsErrorCode.ERROR_NOENT : FileOperationsErrorCode.ERROR_PERM);
        }
        nodes.remove(p);
        return result(FileOperationsErrorCode.NO_ERROR);
    }

    public synchronized FileOperationsResult rmdir(String path) {
        String p = norm(path);
        Node n = nodes.get(p);
        if (n == null || !n.dir) {
            return result(n == null ? FileOperationsErrorCode.ERROR_NOENT : FileOperationsErrorCode.ERROR_INVAL);
        }
        String next = nodes.higherKey(p);
        if (next != null && under(next, p)) {
            return result(FileOperationsErrorCode.DIRECTORY_NOT_EMPTY);
        }
        nodes.remove(p);
        return result(FileOperationsErrorCode.NO_ERROR);
    }

    public synchronized FileOperationsResult recursiveDelete(String path) {
        String p = norm(path);
        if (!nodes.containsKey(p)) {
            return result(FileOperationsErrorCode.ERROR_NOENT);
        }
        nodes.keySet().removeIf(k -> k.equals(p) || under(k, p));
        return result(FileOperationsErrorCode.NO_ERROR);
    }

    /** Not synchronized: the snapshot check takes the Snapshots lock, which is taken before this one elsewhere. */
    public FileOperationsResult deleteIfNoDataAndSnapshots(String path) {
        Node n = lookup(path);
        if (n == null) {
            return result(FileOperationsErrorCode.ERROR_NOENT);
        }
        if (n.data.length > 0 || snapshots.holdsFile(n.id)) {
            return result(FileOperationsErrorCode.ERROR_PERM);
        }
        return n.dir ? rmdir(path) : unlink(path);
    }

    /** Moves src (and all below it) to dst; dst must not exist unless overwrite. */
    private FileOperationsErrorCode move(String src, String dst, boolean overwrite, List<Long> ids) {
        Node n = nodes.get(src);
        if (n == null) {
            return FileOperationsErrorCode.SRCFILE_NOT_FOUND;
        }
        if (nodes.containsKey(dst) && !overwrite) {
            return FileOperationsErrorCode.DSTFILE_EXISTS;
        }
        make(parent(dst), true);
        for (String k : new ArrayList<>(nodes.subMap(src, true, src + "/\uffff", true).keySet())) {
            if (k.equals(src) || under(k, src)) {
                nodes.put(dst + k.substring(src.length()), nodes.remove(k));
            }
        }
        ids.add(n.id);
        return FileOperationsErrorCode.NO_ERROR;
    }

    public synchronized FileOperationsRenameResult rename(String src, String dst) {
        List<Long> ids = new ArrayList<>();
        return renamed(move(norm(src), norm(dst), false, ids), ids);
    }

    /** Each source file takes the place of its destination, which may exist, as a file system's rename does. */
    public synchronized FileOperationsRenameResult renameFiles(List<String> srcs, List<String> dsts) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < srcs.size(); i++) {
            FileOperationsErrorCode code = move(norm(srcs.get(i)), norm(dsts.get(i)), true, ids);
            if (code != FileOperationsErrorCode.NO_ERROR) {
                return renamed(code, ids);
            }
        }
        return renamed(FileOperationsErrorCode.NO_ERROR, ids);
    }

    /** Puts each source file in place of its destination file, which must exist. */
    public synchronized FileOperationsRenameResult revertFiles(List<String> srcs, List<String> dsts) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < srcs.size(); i++) {
            if (!nodes.containsKey(norm(dsts.get(i)))) {
                return renamed(FileOperationsErrorCode.DSTFILE_NOT_FOUND, ids);
            }
            FileOperationsErrorCode code = move(norm(srcs.get(i)), norm(dsts.get(i)), true, ids);
            if (code != FileOperationsErrorCode.NO_ERROR) {
                return renamed(code, ids);
            }
        }
        return renamed(FileOperationsErrorCode.NO_ERROR, ids);
    }

    /** Moves dst aside to tmp and src to dst; answers the entries now in dst. */
    public synchronized FileOperationsReaddirResult renameDirs(String src, String dst, String tmp) {
        String s = norm(src);
        String d = norm(dst);
        List<Long> ids = new ArrayList<>();
        FileOperationsErrorCode code = nodes.containsKey(s) ? FileOperationsErrorCode.NO_ERROR
                : FileOperationsErrorCode.SRCFILE_NOT_FOUND;
        if (code == FileOperationsErrorCode.NO_ERROR && nodes.containsKey(d)) {
            code = move(d, norm(tmp), false, ids);
        }
        if (code == FileOperationsErrorCode.NO_ERROR) {
            code = move(s, d, false, ids);
        }
        FileOperationsReaddirResult r = code == FileOperationsErrorCode.NO_ERROR ? readdir(d) : new FileOperationsReaddirResult();
        r.errorCode = code;
        return r;
    }

    public synchronized FileOperationsReaddirResult readdir(String path) {
        String p = norm(path);
        FileOperationsReaddirResult r = new FileOperationsReaddirResult();
        r.dirEntries = new ArrayList<>();
        Node n = nodes.get(p);
        if (n == null || !n.dir) {
            r.errorCode = n == null ? FileOperationsErrorCode.ERROR_NOENT : FileOperationsErrorCode.ERROR_INVAL;
            return r;
        }
        // "." and ".." first, as a file system lists them
        r.dirEntries.add(named(".", p.equals("/") ? "/." : p + "/.", n));
        r.dirEntries.add(named("..", p.equals("/") ? "/.." : p + "/..", nodes.get(parent(p))));
        for (Map.Entry<String, Node> e : nodes.tailMap(p, false).entrySet()) {
            if (!under(e.getKey(), p)) {
                break;
            }
            if (parent(e.getKey()).equals(p)) {
                r.dirEntries.add(attr(e.getKey(), e.getValue()));
            }
        }
        r.numEntries = r.dirEntries.size();
        r.errorCode = FileOperationsErrorCode.NO_ERROR;
        return r;
    }

    public synchronized FileOperationsAttrResult getattr(String path) {
        String p = norm(path);
        FileOperationsAttrResult r = new FileOperationsAttrResult();
        Node n = nodes.get(p);
        r.errorCode = n == null ? FileOperationsErrorCode.ERROR_NOENT : FileOperationsErrorCode.NO_ERROR;
        r.fileAttr = n == null ? null : attr(p, n);
        return r;
    }

    public synchronized FileOperationsAttrResult getattrCaseInsensitive(String path) {
        String p = norm(path);
        for (String k : nodes.keySet()) {
            if (k.equalsIgnoreCase(p)) {
                return getattr(k);
            }
        }
        return getattr(p);
    }

    public synchronized DirOperationsResult getDirLogicalWrittenSize(String dirPath) {
        DirOperationsResult r = new DirOperationsResult();
        String p = norm(dirPath);
        r.errorCode = nodes.containsKey(p) ? FileOperationsErrorCode.NO_ERROR : FileOperationsErrorCode.ERROR_NOENT;
        r.dirLogicalWrittenSize = sizeUnder(p);
        return r;
    }

    /** Files here carry no security attributes: both ends must exist. */
    public synchronized FileOperationsResult copySecurityAttr(String src, String dst) {
        boolean both = nodes.containsKey(norm(src)) && nodes.containsKey(norm(dst));
        return result(both ? FileOperationsErrorCode.NO_ERROR : FileOperationsErrorCode.ERROR_NOENT);
    }

    /** No NFS or SMB clients reach the stand-in. */
    public FileOperationsClientInfoResult getClientInfo() {
        FileOperationsClientInfoResult r = new FileOperationsClientInfoResult();
        r.uptimeSeconds = (System.currentTimeMillis() - EngineStub.STARTED_MS) / 1000;
        r.clients = new ArrayList<>();
        return r;
    }

    /** The FileMetadata calls that the program makes. */
    class Metadata {
        public boolean spaceReserve(String path, boolean convertToThick) {
            Node n = lookup(path);
            if (n == null) {
                return false;
            }
            n.thick = convertToThick;
            return true;
        }

        /** Nothing is buffered: every write is already in place. */
        public boolean earlyFlush() {
            return true;
        }
    }
}
