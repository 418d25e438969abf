/*
 * Carries the parameters for cloning a running VM: source VM UUID, target name, clone count,
 * snapshot consistency, a sysprep file name, an optional destination and a flag to ignore the
 * default clone destination. Values are stored as passed, with no checks or copies, and XStream
 * serializes the class under the alias CloneVmRequest.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

/**
 * Clone a given VM based on the UUID of the VM and the consistency type.
 */
@XStreamAlias("CloneVmRequest")
public class CloneVmRequest implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String sourceVmUUID;
  private String targetVmName;
  private int count;
  /**
   * May be null; nothing here supplies a default consistency.
   */
  private SnapshotConsistency consistency;
  private String sysPrepFile;
  private CloneDestParam destParam;

  /**
   * Although marked deprecated, the field is still set by the seven-argument constructor and read
   * and written by its accessors, so it keeps taking part in serialization.
   */
  @Deprecated
  private boolean ignoreDefaultCloneDestination ;

  public CloneVmRequest() {}

  public CloneVmRequest(String sourceVmUUID, String targetVmName, int count, SnapshotConsistency consistency,
      String sysPrepFile, CloneDestParam dParam) {
    // Delegates with ignoreDefaultCloneDestination false, so the six-argument form never sets it.
    this(sourceVmUUID, targetVmName, count, consistency, sysPrepFile, dParam, false);
  }

  public CloneVmRequest(String sourceVmUUID, String targetVmName, int count, SnapshotConsistency consistency,
      String sysPrepFile, CloneDestParam dParam, boolean ignoreDefCloneDest) {
    this.sourceVmUUID = sourceVmUUID;
    this.targetVmName = targetVmName;
    this.count = count;
    this.consistency = consistency;
    this.sysPrepFile = sysPrepFile;
    // Keeps the caller's reference, so edits to that object later change this request too.
    this.destParam = dParam;
    this.ignoreDefaultCloneDestination = ignoreDefCloneDest;
  }

  public String getSourceVmUUID()
  {
    return sourceVmUUID;
  }

  public void setSourceVmUUID(String sourceVmUUID)
  {
    this.sourceVmUUID = sourceVmUUID;
  }

  public String getTargetVmName()
  {
    return targetVmName;
  }

  public void setTargetVmName(String targetVmName)
  {
    this.targetVmName = targetVmName;
  }

  public int getCount()
  {
    return count;
  }

  public void setCount(int count)
  {
    this.count = count;
  }

  public SnapshotConsistency getConsistency()
  {
    return consistency;
  }

  public void setConsistency(SnapshotConsistency consistency)
  {
    this.consistency = consistency;
  }

  public String getSysPrepFile()
  {
    return sysPrepFile;
  }

  public void setSysPrepFile(String sysPrepFile)
  {
    this.sysPrepFile = sysPrepFile;
  }

  public CloneDestParam getDestParam()
  {
    return destParam;
  }

  public void setDestParam(CloneDestParam destParam)
  {
    this.destParam = destParam;
  }

  public boolean isIgnoreDefaultCloneDestination()
  {
    return ignoreDefaultCloneDestination;
  }
  
  public void setIgnoreDefaultCloneDestination(boolean ignoreDefaultCloneDestination)
  {
    this.ignoreDefaultCloneDestination = ignoreDefaultCloneDestination;
  }
}
