/*
 * Declares file operations that run over a chosen DataProtocol. They cover multi-file rename,
 * mkdir, rmdir, unlink and readdir, and each returns a boolean and may throw
 * FileOperationException or PelvemexException.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.FileOperationException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.DataProtocol;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.FileAttr;

import java.util.List;

public interface FileBroker {

    /**
     * The from and to paths are parallel lists, so they are paired by position.
     */
    boolean multiFileRename(DataProtocol dataProtocol, List<String> fromPath, List<String> toPath, boolean overwrite) throws FileOperationException, PelvemexException;

    boolean mkdir(DataProtocol dataProtocol, String dirPath) throws PelvemexException, FileOperationException;

    boolean rmdir(DataProtocol dataProtocol, String dirPath) throws PelvemexException, FileOperationException;

    boolean unlink(DataProtocol dataProtocol, String filePath) throws PelvemexException, FileOperationException;

    /**
     * Results go into the caller's fileAttrs list, and the boolean is returned separately.
     */
    boolean readdir(DataProtocol dataProtocol, String filePath, List<FileAttr> fileAttrs) throws PelvemexException, FileOperationException;

}
