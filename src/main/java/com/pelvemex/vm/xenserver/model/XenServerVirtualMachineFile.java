/*
 * Represents one XenServer disk or snapshot file, identified by its path. The constructor derives
 * the file's flags from its type through XenServerFileFlags, so the type must be one of the two
 * constants declared here. Equality, hash code and isSame compare only the path and ignore flags
 * and file id.
 */
package com.pelvemex.vm.xenserver.model;

import com.pelvemex.fs.file.DataProtocol;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.VmFileFlags;
import com.pelvemex.vm.xenserver.XenServerConstants;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class XenServerVirtualMachineFile implements VirtualMachineFile {

   private static final Logger logger = XenServerConstants.getLogger();

   private String path; // path of the virtual disk file for XenServer VM
   private XenServerFileFlags flags;
   /**
    * The -1 initializer is replaced in every case, since the only constructor assigns the passed
    * id.
    */
   private long fileId = -1;
   // We use Type.diskExtent for disk files and Type.snapshotData for
   // snapshot files
   public static VmFileFlags.Type SnapshotDiskFile = VmFileFlags.Type.snapshotData;
   /**
    * XenServerFileFlags compares a file's type to these two fields by reference to choose its
    * flags.
    */
   public static VmFileFlags.Type DiskExtentFile = VmFileFlags.Type.diskExtent;

   public XenServerVirtualMachineFile(String path, VmFileFlags.Type type, long fileId) {
      assert StringUtils.isNotBlank(path) : "path is blank string.";
      assert type != null : "file type is null";

      this.path = path;
      // Flags are fixed here from the type; a type other than the two constants trips the
      // assertion in XenServerFileFlags.
      this.flags = new XenServerFileFlags(type);
      this.fileId = fileId;
   }

   @Override
   public String path() {
      return path;
   }

   @Override
   public VmFileFlags flags() {
      return flags;
   }

   @Override
   public long fileId() {
      return this.fileId;
   }

   @Override
   public boolean isSame(VirtualMachineFile anotherFile) {
      // Matches on path alone, so a file with the same path but a different id or type counts as
      // the same.
      return anotherFile.path().equals(this.path);
   }

   @Override
   public int hashCode() {
      // Hashes only the path, matching equals, e.g. path "a" gives 31 * 1 + "a".hashCode() = 31 +
      // 97 = 128.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((path == null) ? 0 : path.hashCode());
      return result;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj)
         return true;
      if (obj == null)
         return false;
      // instanceof also accepts subclasses, which are then compared by path as well.
      if (!(obj instanceof XenServerVirtualMachineFile))
         return false;
      XenServerVirtualMachineFile other = (XenServerVirtualMachineFile) obj;
      if (path == null) {
         if (other.path != null)
            return false;
      } else if (!path.equals(other.path))
         return false;
      return true;
   }

   @Override
   public String toString() {
      return "XenServerVirtualMachineFile [path=" + path + ", flags=" + flags + ", fileId=" + fileId + "]";
   }

   @Override
   public boolean getIsCaseInsensitive() {
      // Paths compare case-sensitively, consistent with equals and isSame using String.equals.
      return false;
   }

   @Override
   public void setPath(String path) throws NotImplementedException {
      // The path cannot change after construction, which keeps hashCode and equals stable for a
      // file stored in a set.
      throw new NotImplementedException("XenServer File does not support setting file path");
   }

   @Override
   public DataProtocol getDataProtocol() {
      return DataProtocol.NFS;
   }
}
