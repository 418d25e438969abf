/*
 * Exposes internal file-system operations under /v310/internal/file. Each endpoint takes its bean
 * from the request body, fetches a FileBroker from responseProvider by the FILE entity code, and
 * forwards the bean's protocol and path fields to the matching broker method. A
 * FileOperationException becomes FILE_OPERATION_FAILED with its message, and any other
 * PelvemexException becomes a 500 with a code specific to the operation. The class itself is not
 * @Undocumented; each method carries that annotation instead.
 */
package com.pelvemex.api.rest.v310.resource;

import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.annotations.AuditLog;
import com.pelvemex.api.rest.annotations.Errors;
import com.pelvemex.api.rest.annotations.RequiresRole;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.v310.broker.FileBroker;
import com.pelvemex.api.rest.v310.dto.FileOperationException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.FileAttr;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.FilePath;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.RenameOperation;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Resource class for File (links to broker as needed)
 */
@Path("/v310/internal/file")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class FileResource extends Resource {
    /**
     * Every endpoint here is a POST limited to VMstore, the PELVEMEX_INTERNAL role and audit
     * logging. Even readdir uses POST, since its FilePath travels in the request body.
     */
    @POST
    @Path("/rename")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.RENAME_FILES)
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @Errors(codes = {ErrorCodes.RENAME_FAILED, ErrorCodes.FILE_NOT_FOUND, ErrorCodes.FILE_OPERATION_FAILED})
    @Undocumented
    public void multiFileRename(RenameOperation op) {
        // The broker is resolved per request. The RenameOperation is unpacked into protocol,
        // source, destination and the overwrite flag, which are passed to the broker as they are.
        FileBroker broker = (FileBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.FILE.value(), this);
        try {
            broker.multiFileRename(op.getProtocol(), op.getSource(), op.getDestination(), op.getOverwrite());
        } catch (FileOperationException e) {
            // FileOperationException is mapped by error code alone, with no explicit status, and
            // keeps its message. It is caught ahead of the general PelvemexException handler.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.FILE_OPERATION_FAILED, e.getMessage());
        } catch (PelvemexException e) {
            // Other broker failures pass the original exception to
            // createWebAppExceptionFromThrowableWith and report a 500 with RENAME_FAILED.
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.RENAME_FAILED);
        }
    }
    
    @POST
    @Path("/mkdir")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.MKDIR)
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @Errors(codes = {ErrorCodes.MKDIR_FAILED, ErrorCodes.FILE_OPERATION_FAILED})
    @Undocumented
    public void mkdir(FilePath path) {
        // Follows the same pattern as rename, with the FilePath supplying protocol and path; a
        // successful void call gives 204 No Content.
        FileBroker broker = (FileBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.FILE.value(), this);
        try {
            broker.mkdir(path.getProtocol(), path.getPath());
        } catch (FileOperationException e) {
            throw createWebAppExceptionFromErrorCode(ErrorCodes.FILE_OPERATION_FAILED, e.getMessage());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.MKDIR_FAILED);
        }
    }

    @POST
    @Path("/rmdir")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.RMDIR)
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @Errors(codes = {ErrorCodes.RMDIR_FAILED, ErrorCodes.FILE_OPERATION_FAILED})
    @Undocumented
    public void rmdir(FilePath path) {
        // Directory removal uses the same mapping, with RMDIR_FAILED for broker failures other
        // than FileOperationException.
        FileBroker broker = (FileBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.FILE.value(), this);
        try {
            broker.rmdir(path.getProtocol(), path.getPath());
        } catch (FileOperationException e) {
            throw createWebAppExceptionFromErrorCode(ErrorCodes.FILE_OPERATION_FAILED, e.getMessage());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.RMDIR_FAILED);
        }
    }

    @POST
    @Path("/unlink")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.UNLINK)
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @Errors(codes = {ErrorCodes.UNLINK_FAILED, ErrorCodes.FILE_OPERATION_FAILED})
    @Undocumented
    public void unlink(FilePath path) {
        // Differs from rmdir only in the broker call and the UNLINK_FAILED code.
        FileBroker broker = (FileBroker)responseProvider.getBroker(ManagedEntity.EntityTypeCode.FILE.value(), this);
        try {
            broker.unlink(path.getProtocol(), path.getPath());
        } catch (FileOperationException e) {
            throw createWebAppExceptionFromErrorCode(ErrorCodes.FILE_OPERATION_FAILED, e.getMessage());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.UNLINK_FAILED);
        }
    }

    @POST
    @Path("/readdir")
    @VMstoreOnly
    @AuditLog(logMessage = Log.Message.READDIR)
    @RequiresRole(roles = RestApiRoleTypes.PELVEMEX_INTERNAL)
    @Errors(codes = {ErrorCodes.READDIR_FAILED, ErrorCodes.FILE_OPERATION_FAILED})
    @Undocumented
    public List<FileAttr> readdir(FilePath path) {
        FileBroker broker = (FileBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.FILE.value(), this);
        // The broker fills this list as an output argument rather than returning one, and the list
        // is returned afterwards. If the broker adds nothing, the response is an empty list, not
        // null.
        List<FileAttr> output = new ArrayList<FileAttr>();
        try {
            broker.readdir(path.getProtocol(), path.getPath(), output);
        } catch (FileOperationException e) {
            // On either exception the partly filled list is dropped, because the throw skips the
            // return.
            throw createWebAppExceptionFromErrorCode(ErrorCodes.FILE_OPERATION_FAILED, e.getMessage());
        } catch (PelvemexException e) {
            throw createWebAppExceptionFromThrowableWith(e, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), ErrorCodes.READDIR_FAILED);
        }
        return output;
    }

    /**
     * Pins these endpoints to API version IID310.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID310;
    }
}
