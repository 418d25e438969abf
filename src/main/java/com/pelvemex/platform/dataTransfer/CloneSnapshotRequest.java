/*
 * Carries the parameters for cloning from a snapshot: snapshot id, target VM name, clone count, a
 * sysprep file name, an optional destination and a flag to ignore the default clone destination.
 * The class does no validation, and every value is stored exactly as passed. XStream serializes it
 * under the alias CloneSnapshotRequest.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

@XStreamAlias("CloneSnapshotRequest")
public class CloneSnapshotRequest implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String snapshotID ;
  private String targetVmName ;
  /**
   * Taken as given, with no range check, so zero or negative counts pass through unchanged.
   */
  private int count ;
  private String sysPrepFile ;
  private CloneDestParam destParam ;

  private boolean ignoreDefaultCloneDestination ;

  public CloneSnapshotRequest() {}

  public CloneSnapshotRequest(String snapshotID, String targetVmName, int count, String sysPrepFile,
      CloneDestParam dParam) {
    // The five-argument form leaves ignoreDefaultCloneDestination false.
    this(snapshotID, targetVmName, count, sysPrepFile, dParam, false);
  }

  public CloneSnapshotRequest(String snapshotID, String targetVmName, int count, String sysPrepFile,
      CloneDestParam dParam, boolean ignoreDefCloneDest)
  {
    this.snapshotID = snapshotID;
    this.targetVmName = targetVmName;
    this.count = count;
    this.sysPrepFile = sysPrepFile;
    // Stores the caller's object itself, which may be null, so later changes to it show through
    // getDestParam.
    this.destParam = dParam ;
    this.ignoreDefaultCloneDestination = ignoreDefCloneDest;
  }

  public String getSnapshotID()
  {
    return snapshotID;
  }

  public void setSnapshotID(String snapshotID)
  {
    this.snapshotID = snapshotID;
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

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    // Prints only the snapshot id, as in "RestoreRequest [snapshotID=s1]"; the other fields never
    // appear in the text.
    builder.append("RestoreRequest [snapshotID=");
    builder.append(snapshotID);
    builder.append("]");
    return builder.toString();
  }
}
