/*
 * Exposes rename, mkdir, rmdir, unlink and readdir by forwarding each to the FileOperations Thrift
 * service, which is fetched from ServiceFactory on every call. Each method first maps the API
 * DataProtocol onto the filesystem DataProtocol by enum name and turns the caller's path into an
 * internal path with PelvemexPath, then sends the request. A result code other than NO_ERROR
 * becomes a FileOperationException, and Thrift failures become PelvemexException. Directory
 * listings come back the other way: each entry is rebuilt as an API FileAttr, with its path made
 * external again and its numeric type mapped to an enum.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.broker.FileBroker;
import com.pelvemex.api.rest.v310.dto.FileOperationException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.DataProtocol;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.FileAttr;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.FilePath;
import com.pelvemex.fs.file.PelvemexPath;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TException;

public class FileBrokerImpl implements FileBroker
{
    /**
     * A single static logger on the "api" channel, shared by every instance and by the static
     * helpers below.
     */
    protected static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("api");

    public static void logException(Throwable e) {
        logExceptionVerbose(e, true);
    }

    /**
     * With verbose set, the warning carries the backtrace from Log.backtrace as well as the
     * exception text; logException always takes this verbose form.
     */
    public static void logExceptionVerbose(Throwable e, boolean verbose) {
        if (verbose) {
            logger.warn(String.format("FileBrokerImpl exception: %s %s", e.toString(), Log.backtrace(e)));
        } else {
            logger.warn(String.format("FileBrokerImpl exception: %s", e.toString()));
        }
    }

    @Override
    public boolean multiFileRename(DataProtocol protocol, List<String> source, List<String> destination,
                                   boolean overwrite) throws PelvemexException, FileOperationException {
        List<String> convertedSource = new ArrayList<String>();
        List<String> convertedDestination = new ArrayList<String>();

        // The API constant's name is looked up in the filesystem enum with fromString, so the
        // conversion relies on both enums using the same constant names.
        com.pelvemex.fs.file.DataProtocol prot = com.pelvemex.fs.file.DataProtocol.fromString(protocol.name());
        // Sources and destinations are converted in list order, so the i-th entry of each list
        // keeps its position when sent to renameFiles; the two list sizes are not compared here.
        for (String p : source) {
            String c = PelvemexPath.toInternalPath(prot, p, false, false);
            convertedSource.add(c);
        }

        for (String p : destination) {
            String c = PelvemexPath.toInternalPath(prot, p, false, false);
            convertedDestination.add(c);
        }

        FileOperations.Iface fileService = ServiceFactory.getFileOperationsService();
        try {
            // One service call handles the whole batch; an error code other than NO_ERROR fails
            // the request, and the exception carries an empty path because no single file is
            // named.
            FileOperationsRenameResult res = fileService.renameFiles(convertedSource, convertedDestination);
            if (res.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                throw new FileOperationException(protocol.getName(), "", "Operation failed. Error code: " + res.getErrorCode());
            }
            // Success always returns true and failure always leaves by an exception, so no method
            // in this class ever returns false.
            return true;

        } catch (PelvemexThriftException e) {
            throw new PelvemexException(Util.getMessage(e));
        } catch (TException e) {
            throw new PelvemexException(Util.getMessage(e));
        }
    }

    @Override
    public boolean mkdir(DataProtocol protocol, String path) throws FileOperationException, PelvemexException {
        com.pelvemex.fs.file.DataProtocol prot = com.pelvemex.fs.file.DataProtocol.fromString(protocol.name());
        String convertedPath = PelvemexPath.toInternalPath(prot, path, false, false);

        FileOperations.Iface fileService = ServiceFactory.getFileOperationsService();
        try {
            FileOperationsCreateResult res = fileService.mkdir(convertedPath);
            if (res.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                throw new FileOperationException(protocol.getName(), path, "Operation failed. Error code: " + res.getErrorCode());
            }
            return true;

        } catch (PelvemexThriftException e) {
            throw new PelvemexException(Util.getMessage(e));
        } catch (TException e) {
            throw new PelvemexException(Util.getMessage(e));
        }
    }

    @Override
    public boolean rmdir(DataProtocol protocol, String path) throws FileOperationException, PelvemexException {
        com.pelvemex.fs.file.DataProtocol prot = com.pelvemex.fs.file.DataProtocol.fromString(protocol.name());
        String convertedPath = PelvemexPath.toInternalPath(prot, path, false, false);

        FileOperations.Iface fileService = ServiceFactory.getFileOperationsService();
        try {
            FileOperationsResult res = fileService.rmdir(convertedPath);
            if (res.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                throw new FileOperationException(protocol.getName(), path, "Operation failed. Error code: " + res.getErrorCode());
            }
            return true;

        } catch (PelvemexThriftException e) {
            throw new PelvemexException(Util.getMessage(e));
        } catch (TException e) {
            throw new PelvemexException(Util.getMessage(e));
        }
    }

    @Override
    public boolean unlink(DataProtocol protocol, String path) throws FileOperationException, PelvemexException {
        com.pelvemex.fs.file.DataProtocol prot = com.pelvemex.fs.file.DataProtocol.fromString(protocol.name());
        String convertedPath = PelvemexPath.toInternalPath(prot, path, false, false);

        FileOperations.Iface fileService = ServiceFactory.getFileOperationsService();
        try {
            FileOperationsResult res = fileService.unlink(convertedPath);
            if (res.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                throw new FileOperationException(protocol.getName(), path, "Operation failed. Error code: " + res.getErrorCode());
            }
            return true;

        } catch (PelvemexThriftException e) {
            throw new PelvemexException(Util.getMessage(e));
        } catch (TException e) {
            throw new PelvemexException(Util.getMessage(e));
        }
    }

    @Override
    public boolean readdir(DataProtocol protocol, String path, List<FileAttr> output) throws FileOperationException, PelvemexException {
        com.pelvemex.fs.file.DataProtocol prot = com.pelvemex.fs.file.DataProtocol.fromString(protocol.name());
        // Unlike the other operations, readdir passes true as the fourth argument to
        // toInternalPath.
        String convertedPath = PelvemexPath.toInternalPath(prot, path, false, true);

        FileOperations.Iface fileService = ServiceFactory.getFileOperationsService();
        try {
            FileOperationsReaddirResult res = fileService.readdir(convertedPath);
            // Entries are appended to the caller's output list only when the result is NO_ERROR.
            // The list is not cleared first, so new entries are added after whatever it already
            // holds.
            if (res.getErrorCode() == FileOperationsErrorCode.NO_ERROR) {
                for (com.pelvemex.ipc.generated.FileAttr entry : res.getDirEntries()) {
                    FileAttr converted = convertFileAttr(entry, prot, protocol);
                    output.add(converted);
                }
            }
            if (res.getErrorCode() != FileOperationsErrorCode.NO_ERROR) {
                throw new FileOperationException(protocol.getName(), path, "Operation failed. Error code: " + res.getErrorCode());
            }
            return true;

        } catch (PelvemexThriftException e) {
            throw new PelvemexException(Util.getMessage(e));
        } catch (TException e) {
            throw new PelvemexException(Util.getMessage(e));
        }
    }

    /**
     * The entry's path is turned back into external form with the filesystem protocol, while the
     * FilePath records the API protocol, so callers see the same enum they passed in.
     */
    private static FileAttr convertFileAttr(com.pelvemex.ipc.generated.FileAttr src, com.pelvemex.fs.file.DataProtocol protocol, DataProtocol apiProtocol)
            throws FileOperationException {
        FileAttr dest = new FileAttr();
        dest.setName(src.getName());

        FilePath p = new FilePath();
        p.setProtocol(apiProtocol);
        p.setPath(PelvemexPath.toExternalPath(protocol, src.getPath()));

        dest.setPath(p);
        dest.setFileId(src.getFileId());
        dest.setFileSize(src.getFileSize());
        dest.setFileType(convertFileType(src.getFileType()));
        dest.setFileCreationTime(src.getFileCreationTime());
        return dest;
    }

    /**
     * The switch needs the Constants values to be compile-time constants; any value not listed
     * maps to UNKNOWN instead of failing.
     */
    private static FileAttr.FileType convertFileType(int src) {
        switch (src) {
            case Constants.DIR_FILE_TYPE_VALUE:
                return FileAttr.FileType.DIR;
            case Constants.FILE_FILE_TYPE_VALUE:
                return FileAttr.FileType.FILE;
            case Constants.SYMLINK_FILE_TYPE_VALUE:
                return FileAttr.FileType.SYMLINK;
            default:
                return FileAttr.FileType.UNKNOWN;
        }
    }
}
