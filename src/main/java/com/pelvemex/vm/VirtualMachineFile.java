package com.pelvemex.vm;

import com.pelvemex.fs.file.DataProtocol;

import org.apache.commons.lang.NotImplementedException;

/**
 * Virtual machine file.
 */
public interface VirtualMachineFile
{
    /**
     * Returns path to file.
     *
     * @return Full path name.
     */
    String path();

    /**
     * Returns property flags of file.
     *
     * @return Property flags.
     */
    VmFileFlags flags();

    /**
     * Returns inode id of this file.
     *
     * @return Inode id.
     */
    long fileId();

    /**
     * Return true if this file does not have any difference
     * from other file.
     *
     * @return true or false.
     */
    boolean isSame(VirtualMachineFile other);

    /**
    * @return Returns whether it is case insensitive.
    */
    boolean getIsCaseInsensitive();

    /**
     * Sets path of file.
     *
     * @param path New path.
     */
    void setPath(String path) throws NotImplementedException;

    /**
     * @return the dataProtocol of this VM file.
     */
    DataProtocol getDataProtocol();
}
