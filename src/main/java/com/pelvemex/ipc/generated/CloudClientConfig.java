/*
 * Holds optional client connection settings, a source address string plus five integer timeout and
 * retry values, and moves them through Thrift protocols and Java serialization. Each int field's
 * presence is tracked by one bit in a shared bit vector, while the string counts as present
 * whenever it is non-null. Setters, unsetters, equals, compareTo, toString and write all go by
 * these presence flags rather than by the raw values. read fills fields from a protocol stream and
 * skips unknown ids or mismatched types, while write emits only present fields and then a stop
 * marker. The nested _Fields enum maps wire ids and names to fields for generic access through
 * setFieldValue, getFieldValue and isSet.
 */
package com.pelvemex.ipc.generated;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Fields are public, so callers can assign them directly, but assigning an int field that way does
 * not mark it present, and write, equals and toString will then ignore it; use the setters to keep
 * value and flag in step.
 */
public class CloudClientConfig implements TBase<CloudClientConfig, CloudClientConfig._Fields>,
    Serializable, Cloneable {
  /**
   * Source IP address for the client.
   */
  public String sourceIpAddress; // optional
  /**
   * Per request timeout.
   */
  public int perRequestTimeout; // optional
  /**
   * Socket connect timeout.
   */
  public int socketConnectTimeout; // optional
  /**
   * Client execute timeout.
   */
  public int clientExecTimeout; // optional
  /**
   * Socket timeout.
   */
  public int socketTimeout; // optional
  /**
   * Number of retries for error requests.
   */
  public int numErrorRetries; // optional

  /**
   * The set of fields this struct contains, along with convenience methods for
   * finding and manipulating them.
   */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant's numeric id is the wire id. It must agree with the switch in findByThriftId,
     * the case labels in read and the field descriptors at the end of the class, and changing one
     * changes the serialized format.
     */
    SOURCE_IP_ADDRESS((short) 1, "sourceIpAddress"),
    PER_REQUEST_TIMEOUT((short) 2, "perRequestTimeout"),
    SOCKET_CONNECT_TIMEOUT((short) 3, "socketConnectTimeout"),
    CLIENT_EXEC_TIMEOUT((short) 4, "clientExecTimeout"),
    SOCKET_TIMEOUT((short) 5, "socketTimeout"),
    NUM_ERROR_RETRIES((short) 6, "numErrorRetries");

    /**
     * Filled once by the static block below and only read afterwards, keyed by the exact field
     * name string.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields >();

    static {
      // Iterating allOf covers every constant, so a new constant is picked up here automatically,
      // unlike the hand-written switch in findByThriftId.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Maps ids to constants, for example 4 gives CLIENT_EXEC_TIMEOUT. Any id outside 1 to 6,
      // including 0 or a negative value, yields null.
      switch (fieldId) {
        case 1: // SOURCE_IP_ADDRESS
          return SOURCE_IP_ADDRESS;
        case 2: // PER_REQUEST_TIMEOUT
          return PER_REQUEST_TIMEOUT;
        case 3: // SOCKET_CONNECT_TIMEOUT
          return SOCKET_CONNECT_TIMEOUT;
        case 4: // CLIENT_EXEC_TIMEOUT
          return CLIENT_EXEC_TIMEOUT;
        case 5: // SOCKET_TIMEOUT
          return SOCKET_TIMEOUT;
        case 6: // NUM_ERROR_RETRIES
          return NUM_ERROR_RETRIES;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // For example, id 7 produces the message "Field 7 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Lookup is an exact, case-sensitive match on the field name, so "socketTimeout" finds
      // SOCKET_TIMEOUT, while "SOCKET_TIMEOUT" returns null.
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __PERREQUESTTIMEOUT_ISSET_ID = 0;
  /**
   * Only the five int fields get a bit index, numbered 0 to 4 in field order; the string field has
   * none because its presence is its own non-null value.
   */
  private static final int __SOCKETCONNECTTIMEOUT_ISSET_ID = 1;
  private static final int __CLIENTEXECTIMEOUT_ISSET_ID = 2;
  private static final int __SOCKETTIMEOUT_ISSET_ID = 3;
  private static final int __NUMERRORRETRIES_ISSET_ID = 4;
  /**
   * Starts with every bit clear, so a fresh object reports each int field as absent even though
   * each holds 0.
   */
  private BitSet __isset_bit_vector = new BitSet(5);

  public static final Map<_Fields, FieldMetaData> metaDataMap;

  static {
    // An EnumMap keeps entries in enum declaration order, so iteration follows the wire id order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.SOURCE_IP_ADDRESS, new FieldMetaData(
        "sourceIpAddress", (byte) 2, new FieldValueMetaData((byte) 11)));
    tmpMap.put(_Fields.PER_REQUEST_TIMEOUT, new FieldMetaData(
        "perRequestTimeout", (byte) 2, new FieldValueMetaData((byte) 8)));
    tmpMap.put(_Fields.SOCKET_CONNECT_TIMEOUT, new FieldMetaData(
        "socketConnectTimeout", (byte) 2, new FieldValueMetaData((byte) 8)));
    tmpMap.put(_Fields.CLIENT_EXEC_TIMEOUT, new FieldMetaData(
        "clientExecTimeout", (byte) 2, new FieldValueMetaData((byte) 8)));
    tmpMap.put(_Fields.SOCKET_TIMEOUT, new FieldMetaData(
        "socketTimeout", (byte) 2, new FieldValueMetaData((byte) 8)));
    tmpMap.put(_Fields.NUM_ERROR_RETRIES, new FieldMetaData(
        "numErrorRetries", (byte) 2, new FieldValueMetaData((byte) 8)));
    // Wrapped as unmodifiable so the shared static map cannot be altered by callers after class
    // initialisation.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map globally under this class, so generic Thrift code can look up field
    // metadata from the class object alone.
    FieldMetaData.addStructMetaDataMap(CloudClientConfig.class, metaDataMap);
  }

  /**
   * Leaves every field absent: the string is null and every presence bit is clear.
   */
  public CloudClientConfig() {
  }

  /**
   * Performs a deep copy on other.
   */
  public CloudClientConfig(CloudClientConfig other) {
    // Clearing and then OR-ing makes this bit vector an exact copy of the other's flags, so each
    // int field's presence carries over unchanged.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetSourceIpAddress()) {
      // Strings are immutable, so sharing the reference is enough for a deep copy.
      this.sourceIpAddress = other.sourceIpAddress;
    }
    // Int values are copied whether or not their flag is set, so an unset field keeps whatever raw
    // value the source held.
    this.perRequestTimeout = other.perRequestTimeout;
    this.socketConnectTimeout = other.socketConnectTimeout;
    this.clientExecTimeout = other.clientExecTimeout;
    this.socketTimeout = other.socketTimeout;
    this.numErrorRetries = other.numErrorRetries;
  }

  @Override
  public CloudClientConfig deepCopy() {
    // Delegates to the copy constructor, giving an independent object whose later changes do not
    // affect this one.
    return new CloudClientConfig(this);
  }

  @Override
  public void clear() {
    // Resets every flag and value to its initial state, so a cleared object equals a freshly
    // constructed one.
    this.sourceIpAddress = null;
    setPerRequestTimeoutIsSet(false);
    this.perRequestTimeout = 0;
    setSocketConnectTimeoutIsSet(false);
    this.socketConnectTimeout = 0;
    setClientExecTimeoutIsSet(false);
    this.clientExecTimeout = 0;
    setSocketTimeoutIsSet(false);
    this.socketTimeout = 0;
    setNumErrorRetriesIsSet(false);
    this.numErrorRetries = 0;
  }

  /**
   * Source IP address for the client.
   *
   * @return Source IP address.
   */
  public String getSourceIpAddress() {
    return this.sourceIpAddress;
  }

  public CloudClientConfig setSourceIpAddress(String sourceIpAddress) {
    // Passing null here leaves the field absent, because presence is tested as non-null.
    this.sourceIpAddress = sourceIpAddress;
    return this;
  }

  public void unsetSourceIpAddress() {
    // Same effect as setSourceIpAddress(null).
    this.sourceIpAddress = null;
  }

  /**
   * Returns true if field sourceIpAddress is set (has been assigned a value) and false otherwise
   */
  public boolean isSetSourceIpAddress() {
    // Presence of the string is its non-null value; no bit in the vector is involved.
    return this.sourceIpAddress != null;
  }

  public void setSourceIpAddressIsSet(boolean value) {
    // Passing true has no effect, because only a non-null value can make this field present.
    if (!value) {
      this.sourceIpAddress = null;
    }
  }

  /**
   * Per request timeout.
   *
   * @return Per request timeout
   */
  public int getPerRequestTimeout() {
    return this.perRequestTimeout;
  }

  public CloudClientConfig setPerRequestTimeout(int perRequestTimeout) {
    // The value is stored first and then the flag is set; returning this allows chaining, for
    // example new CloudClientConfig().setSocketTimeout(5000).setNumErrorRetries(3) marks exactly
    // two fields present.
    this.perRequestTimeout = perRequestTimeout;
    setPerRequestTimeoutIsSet(true);
    return this;
  }

  public void unsetPerRequestTimeout() {
    // Only the flag is cleared; the stored value remains and getPerRequestTimeout still returns
    // it, but equals, compareTo, toString and write ignore it from then on.
    __isset_bit_vector.clear(__PERREQUESTTIMEOUT_ISSET_ID);
  }

  /**
   * Returns true if field perRequestTimeout is set (has been assigned a value) and false otherwise
   */
  public boolean isSetPerRequestTimeout() {
    // Reads bit 0, the index reserved for this field.
    return __isset_bit_vector.get(__PERREQUESTTIMEOUT_ISSET_ID);
  }

  public void setPerRequestTimeoutIsSet(boolean value) {
    // Sets or clears the bit without touching the stored value.
    __isset_bit_vector.set(__PERREQUESTTIMEOUT_ISSET_ID, value);
  }

  /**
   * Socket connect timeout.
   *
   * @return Connect timeout for connections
   */
  public int getSocketConnectTimeout() {
    return this.socketConnectTimeout;
  }

  public CloudClientConfig setSocketConnectTimeout(int socketConnectTimeout) {
    this.socketConnectTimeout = socketConnectTimeout;
    setSocketConnectTimeoutIsSet(true);
    return this;
  }

  public void unsetSocketConnectTimeout() {
    // As with the other ints, the stored value survives; only bit 1 is cleared.
    __isset_bit_vector.clear(__SOCKETCONNECTTIMEOUT_ISSET_ID);
  }

  /**
   * Returns true if field socketConnectTimeout is set (has been assigned a value) and false otherwise
   */
  public boolean isSetSocketConnectTimeout() {
    return __isset_bit_vector.get(__SOCKETCONNECTTIMEOUT_ISSET_ID);
  }

  public void setSocketConnectTimeoutIsSet(boolean value) {
    __isset_bit_vector.set(__SOCKETCONNECTTIMEOUT_ISSET_ID, value);
  }

  /**
   * Client execute timeout.
   *
   * @return The client execute timeout
   */
  public int getClientExecTimeout() {
    return this.clientExecTimeout;
  }

  public CloudClientConfig setClientExecTimeout(int clientExecTimeout) {
    this.clientExecTimeout = clientExecTimeout;
    setClientExecTimeoutIsSet(true);
    return this;
  }

  public void unsetClientExecTimeout() {
    // Clears bit 2 and leaves the stored value in place.
    __isset_bit_vector.clear(__CLIENTEXECTIMEOUT_ISSET_ID);
  }

  /**
   * Returns true if field clientExecTimeout is set (has been assigned a value) and false otherwise
   */
  public boolean isSetClientExecTimeout() {
    return __isset_bit_vector.get(__CLIENTEXECTIMEOUT_ISSET_ID);
  }

  public void setClientExecTimeoutIsSet(boolean value) {
    __isset_bit_vector.set(__CLIENTEXECTIMEOUT_ISSET_ID, value);
  }

  /**
   * Socket timeout.
   *
   * @return Socket timeout for connections
   */
  public int getSocketTimeout() {
    return this.socketTimeout;
  }

  public CloudClientConfig setSocketTimeout(int socketTimeout) {
    this.socketTimeout = socketTimeout;
    setSocketTimeoutIsSet(true);
    return this;
  }

  public void unsetSocketTimeout() {
    // Clears bit 3 and leaves the stored value in place.
    __isset_bit_vector.clear(__SOCKETTIMEOUT_ISSET_ID);
  }

  /**
   * Returns true if field socketTimeout is set (has been assigned a value) and false otherwise
   */
  public boolean isSetSocketTimeout() {
    return __isset_bit_vector.get(__SOCKETTIMEOUT_ISSET_ID);
  }

  public void setSocketTimeoutIsSet(boolean value) {
    __isset_bit_vector.set(__SOCKETTIMEOUT_ISSET_ID, value);
  }

  /**
   * Number of retries for error requests.
   *
   * @return Number of retries on error
   */
  public int getNumErrorRetries() {
    return this.numErrorRetries;
  }

  public CloudClientConfig setNumErrorRetries(int numErrorRetries) {
    this.numErrorRetries = numErrorRetries;
    setNumErrorRetriesIsSet(true);
    return this;
  }

  public void unsetNumErrorRetries() {
    // Clears bit 4 and leaves the stored value in place.
    __isset_bit_vector.clear(__NUMERRORRETRIES_ISSET_ID);
  }

  /**
   * Returns true if field numErrorRetries is set (has been assigned a value) and false otherwise
   */
  public boolean isSetNumErrorRetries() {
    return __isset_bit_vector.get(__NUMERRORRETRIES_ISSET_ID);
  }

  public void setNumErrorRetriesIsSet(boolean value) {
    __isset_bit_vector.set(__NUMERRORRETRIES_ISSET_ID, value);
  }

  @Override
  public void setFieldValue(_Fields field, Object value) {
    // A null value unsets the field. Any other value is cast to the field's type, so passing a
    // Long for a timeout throws ClassCastException, while an Integer is unboxed before the setter
    // marks the field present.
    switch (field) {
      case SOURCE_IP_ADDRESS:
        if (value == null) {
          unsetSourceIpAddress();
        } else {
          setSourceIpAddress((String) value);
        }
        break;

      case PER_REQUEST_TIMEOUT:
        if (value == null) {
          unsetPerRequestTimeout();
        } else {
          setPerRequestTimeout((Integer) value);
        }
        break;

      case SOCKET_CONNECT_TIMEOUT:
        if (value == null) {
          unsetSocketConnectTimeout();
        } else {
          setSocketConnectTimeout((Integer) value);
        }
        break;

      case CLIENT_EXEC_TIMEOUT:
        if (value == null) {
          unsetClientExecTimeout();
        } else {
          setClientExecTimeout((Integer) value);
        }
        break;

      case SOCKET_TIMEOUT:
        if (value == null) {
          unsetSocketTimeout();
        } else {
          setSocketTimeout((Integer) value);
        }
        break;

      case NUM_ERROR_RETRIES:
        if (value == null) {
          unsetNumErrorRetries();
        } else {
          setNumErrorRetries((Integer) value);
        }
        break;

    }
  }

  @Override
  public Object getFieldValue(_Fields field) {
    // Int values come back boxed as Integer. The value is returned even when the field is unset,
    // which gives 0 or whatever stale value remains after an unset call.
    switch (field) {
      case SOURCE_IP_ADDRESS:
        return getSourceIpAddress();

      case PER_REQUEST_TIMEOUT:
        return getPerRequestTimeout();

      case SOCKET_CONNECT_TIMEOUT:
        return getSocketConnectTimeout();

      case CLIENT_EXEC_TIMEOUT:
        return getClientExecTimeout();

      case SOCKET_TIMEOUT:
        return getSocketTimeout();

      case NUM_ERROR_RETRIES:
        return getNumErrorRetries();

    }
    // Reached only for a constant that the switch above does not handle.
    throw new IllegalStateException();
  }

  @Override
  public boolean isSet(_Fields field) {
    // A null field is rejected up front with IllegalArgumentException instead of reaching the
    // switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
      case SOURCE_IP_ADDRESS:
        return isSetSourceIpAddress();
      case PER_REQUEST_TIMEOUT:
        return isSetPerRequestTimeout();
      case SOCKET_CONNECT_TIMEOUT:
        return isSetSocketConnectTimeout();
      case CLIENT_EXEC_TIMEOUT:
        return isSetClientExecTimeout();
      case SOCKET_TIMEOUT:
        return isSetSocketTimeout();
      case NUM_ERROR_RETRIES:
        return isSetNumErrorRetries();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Any object that is not a CloudClientConfig, including null, compares unequal.
    if (that == null) {
      return false;
    }
    if (that instanceof CloudClientConfig) {
      return this.equals((CloudClientConfig) that);
    }
    return false;
  }

  /**
   * For each field, two objects match when both leave it absent, or both have it present with the
   * same value. One present and one absent means unequal. For example, if both leave socketTimeout
   * unset, one holding a stale 5 and the other 0 still match on that field.
   */
  public boolean equals(CloudClientConfig that) {
    if (that == null) {
      return false;
    }

    boolean this_present_sourceIpAddress = true && this.isSetSourceIpAddress();
    boolean that_present_sourceIpAddress = true && that.isSetSourceIpAddress();
    if (this_present_sourceIpAddress || that_present_sourceIpAddress) {
      if (!(this_present_sourceIpAddress && that_present_sourceIpAddress)) {
        return false;
      }
      // Both sides are present here, which for the string means both are non-null, so the equals
      // call cannot hit a null receiver.
      if (!this.sourceIpAddress.equals(that.sourceIpAddress)) {
        return false;
      }
    }

    boolean this_present_perRequestTimeout = true && this.isSetPerRequestTimeout();
    boolean that_present_perRequestTimeout = true && that.isSetPerRequestTimeout();
    if (this_present_perRequestTimeout || that_present_perRequestTimeout) {
      if (!(this_present_perRequestTimeout && that_present_perRequestTimeout)) {
        return false;
      }
      // Ints are compared by value only after both flags are confirmed set.
      if (this.perRequestTimeout != that.perRequestTimeout) {
        return false;
      }
    }

    boolean this_present_socketConnectTimeout = true && this.isSetSocketConnectTimeout();
    boolean that_present_socketConnectTimeout = true && that.isSetSocketConnectTimeout();
    if (this_present_socketConnectTimeout || that_present_socketConnectTimeout) {
      if (!(this_present_socketConnectTimeout && that_present_socketConnectTimeout)) {
        return false;
      }
      if (this.socketConnectTimeout != that.socketConnectTimeout) {
        return false;
      }
    }

    boolean this_present_clientExecTimeout = true && this.isSetClientExecTimeout();
    boolean that_present_clientExecTimeout = true && that.isSetClientExecTimeout();
    if (this_present_clientExecTimeout || that_present_clientExecTimeout) {
      if (!(this_present_clientExecTimeout && that_present_clientExecTimeout)) {
        return false;
      }
      if (this.clientExecTimeout != that.clientExecTimeout) {
        return false;
      }
    }

    boolean this_present_socketTimeout = true && this.isSetSocketTimeout();
    boolean that_present_socketTimeout = true && that.isSetSocketTimeout();
    if (this_present_socketTimeout || that_present_socketTimeout) {
      if (!(this_present_socketTimeout && that_present_socketTimeout)) {
        return false;
      }
      if (this.socketTimeout != that.socketTimeout) {
        return false;
      }
    }

    boolean this_present_numErrorRetries = true && this.isSetNumErrorRetries();
    boolean that_present_numErrorRetries = true && that.isSetNumErrorRetries();
    if (this_present_numErrorRetries || that_present_numErrorRetries) {
      if (!(this_present_numErrorRetries && that_present_numErrorRetries)) {
        return false;
      }
      if (this.numErrorRetries != that.numErrorRetries) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance hashes to 0. This agrees with equals, since equal objects always get equal
    // hash codes, but all instances land in the same hash bucket.
    return 0;
  }

  /**
   * Fields are compared in wire id order, and the first difference decides. For each field,
   * presence is compared before value, and because false sorts before true, an absent field sorts
   * first; for example, unset perRequestTimeout against one set to 100 gives -1.
   */
  public int compareTo(CloudClientConfig other) {
    // Objects of different runtime classes, such as a subclass, are ordered by class name instead
    // of by field.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    CloudClientConfig typedOther = (CloudClientConfig) other;

    lastComparison = Boolean.valueOf(isSetSourceIpAddress()).compareTo(typedOther.isSetSourceIpAddress());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Values are compared only when both sides are present, since the presence comparison above
    // has already returned if the flags differed.
    if (isSetSourceIpAddress()) {
      lastComparison = TBaseHelper.compareTo(this.sourceIpAddress, typedOther.sourceIpAddress);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetPerRequestTimeout()).compareTo(typedOther.isSetPerRequestTimeout());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPerRequestTimeout()) {
      lastComparison = TBaseHelper.compareTo(this.perRequestTimeout, typedOther.perRequestTimeout);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSocketConnectTimeout()).compareTo(typedOther.isSetSocketConnectTimeout());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSocketConnectTimeout()) {
      lastComparison = TBaseHelper.compareTo(this.socketConnectTimeout, typedOther.socketConnectTimeout);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetClientExecTimeout()).compareTo(typedOther.isSetClientExecTimeout());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetClientExecTimeout()) {
      lastComparison = TBaseHelper.compareTo(this.clientExecTimeout, typedOther.clientExecTimeout);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSocketTimeout()).compareTo(typedOther.isSetSocketTimeout());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSocketTimeout()) {
      lastComparison = TBaseHelper.compareTo(this.socketTimeout, typedOther.socketTimeout);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetNumErrorRetries()).compareTo(typedOther.isSetNumErrorRetries());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetNumErrorRetries()) {
      lastComparison = TBaseHelper.compareTo(this.numErrorRetries, typedOther.numErrorRetries);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Delegates to the enum lookup, so an unknown id returns null rather than throwing.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  @Override
  public void read(final TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true) {
      field = iprot.readFieldBegin();
      // A STOP field marks the end of the struct and ends the loop before the id switch.
      if (field.type == TType.STOP) {
        break;
      }
      switch (field.id) {
        case 1: // SOURCE_IP_ADDRESS
          if (field.type == TType.STRING) {
            // No flag call is needed, because the string read in here is treated as present.
            this.sourceIpAddress = iprot.readString();
          } else {
            // If the id matches but the wire type does not, the value is skipped and the field
            // stays as it was.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // PER_REQUEST_TIMEOUT
          if (field.type == TType.I32) {
            this.perRequestTimeout = iprot.readI32();
            // Each int is stored first and then flagged, matching what the public setter does.
            setPerRequestTimeoutIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // SOCKET_CONNECT_TIMEOUT
          if (field.type == TType.I32) {
            this.socketConnectTimeout = iprot.readI32();
            setSocketConnectTimeoutIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // CLIENT_EXEC_TIMEOUT
          if (field.type == TType.I32) {
            this.clientExecTimeout = iprot.readI32();
            setClientExecTimeoutIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // SOCKET_TIMEOUT
          if (field.type == TType.I32) {
            this.socketTimeout = iprot.readI32();
            setSocketTimeoutIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // NUM_ERROR_RETRIES
          if (field.type == TType.I32) {
            this.numErrorRetries = iprot.readI32();
            setNumErrorRetriesIsSet(true);
          } else {
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        default:
          // Ids outside 1 to 6 are skipped whole, so a stream carrying extra fields still reads
          // without error.
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      // Each field, whether read or skipped, must be closed before the next readFieldBegin.
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct has been consumed; it checks nothing, so it never rejects input.
    validate();
  }

  public void write(final TProtocol oprot) throws TException {
    // Validation runs before anything is written, so a failing check would leave the output
    // untouched.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Absent fields are omitted entirely rather than written as defaults, and fields go out in id
    // order.
    if (this.sourceIpAddress != null && isSetSourceIpAddress()) {
      oprot.writeFieldBegin(SOURCE_IP_ADDRESS_FIELD_DESC);
      oprot.writeString(this.sourceIpAddress);
      oprot.writeFieldEnd();
    }
    if (isSetPerRequestTimeout()) {
      oprot.writeFieldBegin(PER_REQUEST_TIMEOUT_FIELD_DESC);
      oprot.writeI32(this.perRequestTimeout);
      oprot.writeFieldEnd();
    }
    if (isSetSocketConnectTimeout()) {
      oprot.writeFieldBegin(SOCKET_CONNECT_TIMEOUT_FIELD_DESC);
      oprot.writeI32(this.socketConnectTimeout);
      oprot.writeFieldEnd();
    }
    if (isSetClientExecTimeout()) {
      oprot.writeFieldBegin(CLIENT_EXEC_TIMEOUT_FIELD_DESC);
      oprot.writeI32(this.clientExecTimeout);
      oprot.writeFieldEnd();
    }
    if (isSetSocketTimeout()) {
      oprot.writeFieldBegin(SOCKET_TIMEOUT_FIELD_DESC);
      oprot.writeI32(this.socketTimeout);
      oprot.writeFieldEnd();
    }
    if (isSetNumErrorRetries()) {
      oprot.writeFieldBegin(NUM_ERROR_RETRIES_FIELD_DESC);
      oprot.writeI32(this.numErrorRetries);
      oprot.writeFieldEnd();
    }
    // The stop marker is what ends the loop in read; without it, a reader would keep consuming
    // following bytes as fields.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Only present fields appear. For example, with socketTimeout 5000 and numErrorRetries 3 set,
    // the result is CloudClientConfig(socketTimeout:5000, numErrorRetries:3), and an empty object
    // yields CloudClientConfig().
    StringBuilder sb = new StringBuilder("CloudClientConfig(");
    boolean first = true;

    if (isSetSourceIpAddress()) {
      sb.append("sourceIpAddress:");
      if (this.sourceIpAddress == null) {
        sb.append("null");
      } else {
        sb.append(this.sourceIpAddress);
      }
      first = false;
    }
    if (isSetPerRequestTimeout()) {
      // The first flag places a comma separator before every field except the first one printed.
      if (!first) sb.append(", ");
      sb.append("perRequestTimeout:");
      sb.append(this.perRequestTimeout);
      first = false;
    }
    if (isSetSocketConnectTimeout()) {
      if (!first) sb.append(", ");
      sb.append("socketConnectTimeout:");
      sb.append(this.socketConnectTimeout);
      first = false;
    }
    if (isSetClientExecTimeout()) {
      if (!first) sb.append(", ");
      sb.append("clientExecTimeout:");
      sb.append(this.clientExecTimeout);
      first = false;
    }
    if (isSetSocketTimeout()) {
      if (!first) sb.append(", ");
      sb.append("socketTimeout:");
      sb.append(this.socketTimeout);
      first = false;
    }
    if (isSetNumErrorRetries()) {
      if (!first) sb.append(", ");
      sb.append("numErrorRetries:");
      sb.append(this.numErrorRetries);
      first = false;
    }
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is required, so read and write never fail here on missing fields.
   */
  public void validate() throws TException {
    // no required fields to check
  }

  /**
   * Java serialization writes the compact Thrift form in place of the default field layout, and
   * any TException is rethrown as IOException as the serialization contract requires.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Mirrors writeObject: the stream must hold compact-protocol data produced by that method.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // java serialization doesn't run field initializers, so the bit vector must be recreated here.
      __isset_bit_vector = new BitSet(1);
      // Because the bit vector was just replaced with an empty one, only fields found in the
      // stream end up flagged as present.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  /**
   * Names the struct when write begins it on the output protocol.
   */
  private static final TStruct STRUCT_DESC = new TStruct("CloudClientConfig");

  /**
   * Each descriptor's id and type must match the corresponding case label and type check in read,
   * or written values would be skipped when read back.
   */
  private static final TField SOURCE_IP_ADDRESS_FIELD_DESC = new TField("sourceIpAddress", TType.STRING, (short) 1);
  private static final TField PER_REQUEST_TIMEOUT_FIELD_DESC = new TField("perRequestTimeout", TType.I32, (short) 2);
  private static final TField SOCKET_CONNECT_TIMEOUT_FIELD_DESC = new TField("socketConnectTimeout", TType.I32, (short) 3);
  private static final TField CLIENT_EXEC_TIMEOUT_FIELD_DESC = new TField("clientExecTimeout", TType.I32, (short) 4);
  private static final TField SOCKET_TIMEOUT_FIELD_DESC = new TField("socketTimeout", TType.I32, (short) 5);
  private static final TField NUM_ERROR_RETRIES_FIELD_DESC = new TField("numErrorRetries", TType.I32, (short) 6);

}
