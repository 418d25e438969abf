/*
 * Base class for persisted records that carry a string id, a deleted flag byte, and creation and
 * update times, with XStream aliases naming each field in serialized form. Identity rests on the
 * id alone: hashCode and equals both read only id, and match delegates to equals. persist hands
 * the object to the PersistenceService singleton under its runtime class and turns an IOException
 * into a null result. long2String and string2long convert between a number and a
 * "SimpleName-number" string, and toString renders the object as JSON through a Gson built with
 * DepthAwareGsonTypeAdapterFactory and SkipPasswordsSerializationStrategy.
 */
package com.pelvemex.persist;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.rest.util.DepthAwareGsonTypeAdapterFactory;
import com.pelvemex.util.SkipPasswordsSerializationStrategy;

import java.io.Serializable;
import java.util.Date;

public abstract class Updatable implements Cloneable, Serializable {
  private static final long serialVersionUID = 1L;

  // Deleted overall instance
  public static final byte DELETED = 0x01;

  @XStreamAlias(value = "_name")
  protected String id;

  @XStreamAlias(value = "_deleted")
  protected byte deleted;

  @XStreamAlias(value = "createtime")
  protected Date createTime = new Date();

  @XStreamAlias(value = "timestamp")
  protected Date updateTime;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public byte getDeleted() {
    return deleted;
  }

  public void setDeleted(byte deleted) {
    this.deleted = deleted;
  }

  public Date getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(Date updateTime) {
    this.updateTime = updateTime;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only id feeds the hash, matching equals; a null id gives 31 * 1 + 0 = 31.
    result = prime * result + ((this.id == null) ? 0 : this.id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }

    // Any Updatable subclass passes this check, so instances of different subclasses that share an
    // id compare equal.
    if (!Updatable.class.isInstance(o)) {
      return false;
    }

    Updatable u = (Updatable) o;

    if (this.id == null && u.id == null) {
      return true;
    } else if (this.id == null && u.id != null) {
      return false;
    } else if (this.id != null && u.id == null) {
      return false;
    }

    return this.id.equals(u.id);
  }

  public Date getCreateTime() {
    return createTime;
  }

  // For testing purpose
  @VisibleForTesting
  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
  }

  public boolean match(Updatable o) {
    return this.equals(o);
  }

  @Override
  public Object clone() {
    try {
      // Object.clone makes a shallow copy, so the Date fields are shared with the original; the
      // class implements Cloneable, so the null branch below is not reached.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      return null;
    }
  }

  /**
   * Writes this object under its own class; returns the stored object, or null when the write
   * failed.
   */
  public Updatable persist(boolean verbose) {
    try {
      return PersistenceService.getInstance().write(getClass(), this, verbose);
    } catch (java.io.IOException e) {
      return null;
    }
  }

  public Updatable persist() {
    return persist(true);
  }

  public String long2String(long id) {
    return getClass().getSimpleName() + "-" + id;
  }

  public long string2long(String id) {
    // Everything after the first dash is parsed: "Foo-42" gives 42; with no dash, indexOf returns
    // -1 and the whole string is parsed.
    int index = id.indexOf('-');
    return Long.parseLong(id.substring(index + 1));
  }

  @Override
  public String toString() {
    // A new Gson is built on every call.
    Gson gson = new GsonBuilder()
        .registerTypeAdapterFactory(new DepthAwareGsonTypeAdapterFactory(3))
        .addSerializationExclusionStrategy(new SkipPasswordsSerializationStrategy())
        .create();
    return gson.toJson(this);
  }

}
