package com.pelvemex.stubs.engine;

import com.pelvemex.ipc.generated.FileShareAttr;
import com.pelvemex.ipc.generated.FileShareErrorCode;
import com.pelvemex.ipc.generated.FileShareList;
import com.pelvemex.ipc.generated.ShareSecurityDescriptor;
import com.pelvemex.ipc.generated.SmbServerSetting;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Stand-in for the storage engine's FileShare service: the SMB server's settings and its shares,
 * named case-insensitively, each with its security descriptor. No SMB client is served. A share's
 * directory is made in the stand-in's files when the share asks for it.
 */
class FileShares {
    /** The bit of a security descriptor's securityInformation that names its DACL. */
    private static final int DACL_SECURITY_INFORMATION = 4;

    final Files fs;
    final SmbServerSetting setting = new SmbServerSetting();
    final TreeMap<String, FileShareAttr> shares = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    FileShares(Files fs) {
        this.fs = fs;
        setting.errorCode = FileShareErrorCode.NO_ERROR;
    }

    private static FileShareAttr error(FileShareAttr share) {
        FileShareAttr out = share == null ? new FileShareAttr() : new FileShareAttr(share);
        out.errorCode = FileShareErrorCode.ERROR_INVALID_SHARE;
        return out;
    }

    /** A share's path as the file operations name it: the "/pelvemex" mount prefix dropped. */
    private static String dir(String filePathName) {
        return filePathName != null && filePathName.startsWith("/pelvemex/") ? filePathName.substring("/pelvemex".length()) : null;
    }

    public synchronized SmbServerSetting getSmbServerSetting() {
        return new SmbServerSetting(setting);
    }

    /** Only the fields whose flag is set change. */
    public synchronized FileShareErrorCode setSmbServerSetting(SmbServerSetting s) {
        if (s.setSmbDataPathHostname != 0) {
            setting.smbDataPathHostname = s.smbDataPathHostname;
        }
        if (s.setDnsAuthenticationDomain != 0) {
            setting.dnsAuthenticationDomain = s.dnsAuthenticationDomain;
        }
        if (s.setNetBIOSWorkgroupName != 0) {
            setting.netBIOSWorkgroupName = s.netBIOSWorkgroupName;
        }
        if (s.setShortHostname != 0) {
            setting.shortHostname = s.shortHostname;
        }
        if (s.setEncryptData != 0) {
            setting.encryptData = s.encryptData;
        }
        if (s.setRejectUnencryptedAccess != 0) {
            setting.rejectUnencryptedAccess = s.rejectUnencryptedAccess;
        }
        return FileShareErrorCode.NO_ERROR;
    }

    public synchronized FileShareList fileShareEnumerate() {
        FileShareList out = new FileShareList(new ArrayList<>());
        for (FileShareAttr s : shares.values()) {
            out.fileShares.add(new FileShareAttr(s));
        }
        return out;
    }

    /** By name, or by path when no name is given. */
    public synchronized FileShareAttr fileShareLookup(String fileShareName, String fileSharePath) {
        if (fileShareName != null && !fileShareName.isEmpty()) {
            FileShareAttr s = shares.get(fileShareName);
            return s == null ? error(null) : new FileShareAttr(s);
        }
        for (FileShareAttr s : shares.values()) {
            if (s.filePathName != null && s.filePathName.equals(fileSharePath)) {
                return new FileShareAttr(s);
            }
        }
        return error(null);
    }

    public synchronized FileShareAttr fileShareCreate(FileShareAttr fileShare) {
        String name = fileShare.fileShareName;
        String d = dir(fileShare.filePathName);
        if (name == null || name.isEmpty() || shares.containsKey(name) || d == null) {
            return error(fileShare);
        }
        Files.Node n = fs.lookup(d);
        if (n == null && fileShare.createDirectory) {
            String p = "";
            for (String part : Files.norm(d).substring(1).split("/")) {
                p += "/" + part;
                if (fs.lookup(p) == null) {
                    fs.mkdir(p);
                }
            }
        } else if (n == null || !n.dir) {
            return error(fileShare);
        }
        FileShareAttr s = new FileShareAttr(fileShare);
        s.errorCode = FileShareErrorCode.NO_ERROR;
        if (s.shareSecDesc == null) {
            s.shareSecDesc = new ShareSecurityDescriptor();
            s.shareSecDesc.revision = 1;
        }
        if (s.shareSecDesc.shareDacl == null) {
            s.shareSecDesc.shareDacl = new ArrayList<>();
        }
        shares.put(name, s);
        return new FileShareAttr(s);
    }

    /**
     * The current share must be the one held, else the caller worked from a stale copy. The name
     * and path stay; the security descriptor's DACL changes only when the goal's
     * securityInformation asks for it.
     */
    public synchronized FileShareAttr fileShareUpdate(FileShareAttr currentShare, FileShareAttr goalShare) {
        FileShareAttr held = shares.get(currentShare.fileShareName);
        if (held == null || !held.equals(currentShare)) {
            return error(currentShare);
        }
        FileShareAttr s = new FileShareAttr(goalShare);
        s.errorCode = FileShareErrorCode.NO_ERROR;
        s.fileShareName = held.fileShareName;
        s.filePathName = held.filePathName;
        s.shareSecDesc = new ShareSecurityDescriptor(held.shareSecDesc);
        if (goalShare.shareSecDesc != null && (goalShare.shareSecDesc.securityInformation & DACL_SECURITY_INFORMATION) != 0) {
            s.shareSecDesc.shareDacl = new ArrayList<>(goalShare.shareSecDesc.shareDacl);
        }
        shares.put(s.fileShareName, s);
        return new FileShareAttr(s);
    }

    public synchronized FileShareAttr fileShareDelete(FileShareAttr fileShare) {
        FileShareAttr s = shares.remove(fileShare.fileShareName);
        if (s == null) {
            return error(fileShare);
        }
        return new FileShareAttr(s);
    }

    /** No file holds an ACL here: resetting them is done once the share is known. */
    public synchronized FileShareErrorCode fileShareResetFileAcls(String fileShareName, boolean preserveExistingAces) {
        return shares.containsKey(fileShareName) ? FileShareErrorCode.NO_ERROR : FileShareErrorCode.ERROR_INVALID_SHARE;
    }
}
