/*
 * Forwards each FileShare.Iface call to a remote Thrift service in one pattern: check out a
 * protocol from FileShareServiceFactory under the name "FileShare", build a new FileShare.Client
 * on it, make one call, and check the transport back in inside finally. Unlike
 * FileOperationsService, no timeout is passed on checkout, because
 * FileShareServiceFactory.checkoutProtocol takes only the service name. That factory is a
 * singleton whose constructor sets hostname to localhost and port to 9090.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.FileShare;
import com.pelvemex.ipc.generated.FileShareAttr;
import com.pelvemex.ipc.generated.FileShareErrorCode;
import com.pelvemex.ipc.generated.FileShareList;
import com.pelvemex.ipc.generated.ParentVhdInfo;
import com.pelvemex.ipc.generated.ParentVhdxInfo;
import com.pelvemex.ipc.generated.SmbPrivilege;
import com.pelvemex.ipc.generated.SmbPrivilegeList;
import com.pelvemex.ipc.generated.SmbServerSetting;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * Thrift client for the file share service.
 */
public class FileShareService implements FileShare.Iface {

    /**
     * The sole argument to every FileShareServiceFactory.checkoutProtocol call here; unlike the
     * FileOperations and Iscsi wrappers, no socket timeout accompanies it.
     */
    private static final String SERVICE_NAME = "FileShare";

    @Override
    public FileShareAttr fileShareCreate(FileShareAttr fileShare) throws PelvemexThriftException, TException {
        // Checked out before the try, so a failed checkout skips the finally block and nothing is
        // checked in.
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new FileShare.Client(p).fileShareCreate(fileShare);
        } finally {
            // Checkin goes back to FileShareServiceFactory, the same factory the protocol came
            // from; calling ServiceFactory here would hand the transport to a different factory.
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public FileShareAttr fileShareDelete(FileShareAttr fileShare) throws PelvemexThriftException, TException {
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new FileShare.Client(p).fileShareDelete(fileShare);
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Both the current and the goal share attributes are sent; this wrapper does not compare them
     * or compute a difference.
     */
    @Override
    public FileShareAttr fileShareUpdate(FileShareAttr currentShare, FileShareAttr goalShare) throws PelvemexThriftException, TException {
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new FileShare.Client(p).fileShareUpdate(currentShare, goalShare);
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public FileShareList fileShareEnumerate() throws PelvemexThriftException, TException {
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new FileShare.Client(p).fileShareEnumerate();
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get a fileshare based on input name or path */
    public FileShareAttr fileShareLookup(String fileShareName, String fileSharePath) throws PelvemexThriftException, TException {
        // Both name and path are forwarded as given; which one the lookup uses is not decided
        // here.
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new FileShare.Client(p).fileShareLookup(fileShareName, fileSharePath);
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public FileShareErrorCode setSmbServerSetting(SmbServerSetting setting) throws PelvemexThriftException, TException {
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // An error reported in the returned FileShareErrorCode is not turned into an exception
            // here, so callers must inspect the code as well as catch PelvemexThriftException.
            return new FileShare.Client(p).setSmbServerSetting(setting);
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SmbServerSetting getSmbServerSetting() throws PelvemexThriftException, TException {
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new FileShare.Client(p).getSmbServerSetting();
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public FileShareErrorCode setSmbPrivileges(List<SmbPrivilege> privileges) throws PelvemexThriftException, TException {
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // The whole privilege list is sent as one request; it is not split or checked for
            // duplicates here.
            return new FileShare.Client(p).setSmbPrivileges(privileges);
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public SmbPrivilegeList getSmbPrivileges() throws PelvemexThriftException, TException {
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new FileShare.Client(p).getSmbPrivileges();
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public ParentVhdxInfo getParentVhdxInfo(String childVhdPath) throws PelvemexThriftException, TException {
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // getParentVhdxInfo and getParentVhdInfo take the same child path but return different
            // types, ParentVhdxInfo and ParentVhdInfo, so the caller picks the method matching the
            // result type it needs.
            return new FileShare.Client(p).getParentVhdxInfo(childVhdPath);
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    };

    @Override
    public ParentVhdInfo getParentVhdInfo(String childVhdPath) throws PelvemexThriftException, TException {
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new FileShare.Client(p).getParentVhdInfo(childVhdPath);
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    };

    @Override
    public FileShareErrorCode fileShareResetFileAcls(String fileShareName, boolean preserveExistingAces)
            throws PelvemexThriftException, TException {
        final TProtocol p = FileShareServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            // preserveExistingAces is forwarded unchanged; its effect on existing entries is
            // decided by the remote call.
            return new FileShare.Client(p).fileShareResetFileAcls(fileShareName, preserveExistingAces);
        } finally {
            FileShareServiceFactory.checkinProtocol(p.getTransport());
        }
    }
}
