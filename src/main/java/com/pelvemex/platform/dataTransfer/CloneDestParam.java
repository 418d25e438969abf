package com.pelvemex.platform.dataTransfer;

import java.io.Serializable;

public class CloneDestParam implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String vCenterHostName;
  private String datastoreName;

  /** folder moref for the clone VM */
  private String folderMorefValue;

  /** moref for the Host or Cluster where the clone VM will be deployed */
  private String hostClusterMorefValue;

  public CloneDestParam()
  {
  }

  /**
   * vCenterHostName stays null here, so isEmpty() returns true until setvCenterHostName is called.
   */
  public CloneDestParam(String ds, String folderMoref, String hcMoref)
  {
    datastoreName = ds;
    folderMorefValue = folderMoref;
    hostClusterMorefValue = hcMoref;
  }

  /** Verify if the object consists of any relevant clone destination param */
  public boolean isEmpty()
  {
    boolean result = true;

    // The object counts as non-empty only when the vCenter host name, datastore name and
    // host/cluster moref are all non-null and non-empty. The folder moref is not checked.
    if ((vCenterHostName != null) && (!vCenterHostName.isEmpty())
        && (datastoreName != null) && (!datastoreName.isEmpty())
        && (hostClusterMorefValue != null) && (!hostClusterMorefValue.isEmpty()))
    {
      result = false;
    }
    return result;
  }

  public String getDatastoreName()
  {
    return datastoreName;
  }

  public String getFolderMorefValue()
  {
    return folderMorefValue;
  }

  public String getHostClusterMorefValue()
  {
    return hostClusterMorefValue;
  }

  /** Return the VMM host name of this clone destination param. */
  public String getvCenterHostName()
  {
    return vCenterHostName;
  }

  /** Return the VMM host name of this clone destination param. */
  public String getVmmName()
  {
    return vCenterHostName;
  }

  public void setvCenterHostName(String vCenterHostName)
  {
    this.vCenterHostName = vCenterHostName;
  }

  public void setDatastoreName(String datastoreName)
  {
    this.datastoreName = datastoreName;
  }

  public void setFolderMorefValue(String folderMorefValue)
  {
    this.folderMorefValue = folderMorefValue;
  }

  public void setHostClusterMorefValue(String morefValue)
  {
    this.hostClusterMorefValue = morefValue;
  }

  @Override
  public String toString()
  {
    StringBuilder buf = new StringBuilder();

    buf.append("CloneDestParam: vCenterHostName=");
    buf.append(vCenterHostName);
    buf.append(", datastoreName=");
    buf.append(datastoreName);
    buf.append(", folderMorefValue=");
    buf.append(folderMorefValue);
    buf.append(", hostClusterMorefValue=");
    buf.append(hostClusterMorefValue);

    return buf.toString();
  }
}
