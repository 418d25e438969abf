/*
 * Carries a message of seven numbered fields (an error code, an error message, four summed latency
 * counters and a list of OperationDoneState entries) and moves it to and from any Apache Thrift
 * TProtocol. read walks the incoming fields by numeric id and fills the public fields, while write
 * emits them in id order 1 through 7 and then a stop marker; each of the two calls validate. The
 * four long counters record presence in one shared BitSet, while the three object fields count as
 * present whenever they are non-null. Java serialization goes through the same read and write
 * using the compact protocol.
 */
package com.pelvemex.ipc.generated;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

public class FetchAsyncOpResultsReply implements TBase<FetchAsyncOpResultsReply, FetchAsyncOpResultsReply._Fields>, Serializable, Cloneable {
  /**
   * Struct name handed to writeStructBegin; read never checks it, so only the field ids below
   * decide how incoming data is matched.
   */
  private static final TStruct STRUCT_DESC = new TStruct("FetchAsyncOpResultsReply");

  /**
   * Each descriptor pairs a wire name, a wire type and a numeric id; read switches on the id and
   * the type, so changing either here makes this class disagree with peers that still use the old
   * values.
   */
  private static final TField ERROR_CODE_FIELD_DESC = new TField("ErrorCode", TType.I32, (short)1);
  private static final TField ERROR_MSG_FIELD_DESC = new TField("ErrorMsg", TType.STRING, (short)2);
  private static final TField SUM_SUBMIT_WORK_LATENCY_FIELD_DESC = new TField("sumSubmitWorkLatency", TType.I64, (short)3);
  private static final TField SUM_CLOUD_LATENCY_FIELD_DESC = new TField("sumCloudLatency", TType.I64, (short)4);
  private static final TField SUM_RESPOND_WAIT_LATENCY_FIELD_DESC = new TField("sumRespondWaitLatency", TType.I64, (short)5);
  private static final TField SUM_TOTAL_CPROXY_LATENCY_FIELD_DESC = new TField("sumTotalCProxyLatency", TType.I64, (short)6);
  private static final TField DONE_LIST_FIELD_DESC = new TField("DoneList", TType.LIST, (short)7);

  /**
   * Public and mutable; a null value means the field is unset, and write then leaves it out of the
   * output entirely.
   */
  public CloudProxyErrorCode ErrorCode;
  public String ErrorMsg;
  /**
   * Primitive counters cannot be null, so their presence lives in __isset_bit_vector; until set
   * they hold the Java default of 0.
   */
  public long sumSubmitWorkLatency;
  public long sumCloudLatency;
  public long sumRespondWaitLatency;
  public long sumTotalCProxyLatency;
  /**
   * Null means unset; an empty list counts as set and is written as a list of zero elements.
   */
  public List<OperationDoneState> DoneList;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Ids and names here must match the TField descriptors above, because findByThriftId and
     * findByName are how callers map wire data to these constants.
     */
    ERROR_CODE((short)1, "ErrorCode"),
    ERROR_MSG((short)2, "ErrorMsg"),
    SUM_SUBMIT_WORK_LATENCY((short)3, "sumSubmitWorkLatency"),
    SUM_CLOUD_LATENCY((short)4, "sumCloudLatency"),
    SUM_RESPOND_WAIT_LATENCY((short)5, "sumRespondWaitLatency"),
    SUM_TOTAL_CPROXY_LATENCY((short)6, "sumTotalCProxyLatency"),
    DONE_LIST((short)7, "DoneList");

    /**
     * Filled once in the static block below from every constant, so findByName needs no scan;
     * lookups are case-sensitive because HashMap compares the exact string.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /** Find the _Fields constant that matches fieldId, or null if its not found. */
    public static _Fields findByThriftId(int fieldId) {
      // Maps the numeric wire id straight to its constant; any id outside 1 to 7, such as 8 or 0,
      // returns null, which callers like fieldForId pass on unchanged.
      switch(fieldId) {
        case 1: // ERROR_CODE
          return ERROR_CODE;
        case 2: // ERROR_MSG
          return ERROR_MSG;
        case 3: // SUM_SUBMIT_WORK_LATENCY
          return SUM_SUBMIT_WORK_LATENCY;
        case 4: // SUM_CLOUD_LATENCY
          return SUM_CLOUD_LATENCY;
        case 5: // SUM_RESPOND_WAIT_LATENCY
          return SUM_RESPOND_WAIT_LATENCY;
        case 6: // SUM_TOTAL_CPROXY_LATENCY
          return SUM_TOTAL_CPROXY_LATENCY;
        case 7: // DONE_LIST
          return DONE_LIST;
        default:
          return null;
      }
    }

    /** Find the _Fields constant that matches fieldId, throwing an exception if it is not found. */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      // Turns the null from findByThriftId into an exception, so findByThriftIdOrThrow(9) throws
      // with the message "Field 9 doesn't exist!".
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /** Find the _Fields constant that matches name, or null if its not found. */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    /**
     * Numeric id used on the wire; kept as a short to match the TField id type.
     */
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
  private static final int __SUMSUBMITWORKLATENCY_ISSET_ID = 0;
  private static final int __SUMCLOUDLATENCY_ISSET_ID = 1;
  private static final int __SUMRESPONDWAITLATENCY_ISSET_ID = 2;
  private static final int __SUMTOTALCPROXYLATENCY_ISSET_ID = 3;
  /**
   * Bits 0 to 3 record whether each of the four long counters was assigned; the index constants
   * above pick the bit for each counter.
   */
  private BitSet __isset_bit_vector = new BitSet(4);

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // EnumMap keeps entries in _Fields declaration order, which is also id order.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.ERROR_CODE, new FieldMetaData("ErrorCode", TFieldRequirementType.DEFAULT, 
        new EnumMetaData(TType.ENUM, CloudProxyErrorCode.class)));
    tmpMap.put(_Fields.ERROR_MSG, new FieldMetaData("ErrorMsg", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.SUM_SUBMIT_WORK_LATENCY, new FieldMetaData("sumSubmitWorkLatency", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SUM_CLOUD_LATENCY, new FieldMetaData("sumCloudLatency", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SUM_RESPOND_WAIT_LATENCY, new FieldMetaData("sumRespondWaitLatency", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.SUM_TOTAL_CPROXY_LATENCY, new FieldMetaData("sumTotalCProxyLatency", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.I64)));
    tmpMap.put(_Fields.DONE_LIST, new FieldMetaData("DoneList", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, OperationDoneState.class))));
    // Wrapped as unmodifiable so callers reading metaDataMap cannot alter the shared description.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers this map with Thrift's global metadata registry under this class, so library code
    // can look up the field description by class.
    FieldMetaData.addStructMetaDataMap(FetchAsyncOpResultsReply.class, metaDataMap);
  }

  /**
   * Leaves every field unset: object fields null and all four presence bits clear.
   */
  public FetchAsyncOpResultsReply() {
  }

  public FetchAsyncOpResultsReply(
      CloudProxyErrorCode ErrorCode, 
      String ErrorMsg, 
      long sumSubmitWorkLatency, 
      long sumCloudLatency, 
      long sumRespondWaitLatency, 
      long sumTotalCProxyLatency, 
      List<OperationDoneState> DoneList)
  {
    // After this call the four counters are always marked set, even when the value passed is 0,
    // while ErrorCode, ErrorMsg and DoneList are set only if the arguments are non-null.
    this();
    this.ErrorCode = ErrorCode;
    this.ErrorMsg = ErrorMsg;
    this.sumSubmitWorkLatency = sumSubmitWorkLatency;
    setSumSubmitWorkLatencyIsSet(true);
    this.sumCloudLatency = sumCloudLatency;
    setSumCloudLatencyIsSet(true);
    this.sumRespondWaitLatency = sumRespondWaitLatency;
    setSumRespondWaitLatencyIsSet(true);
    this.sumTotalCProxyLatency = sumTotalCProxyLatency;
    setSumTotalCProxyLatencyIsSet(true);
    this.DoneList = DoneList;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public FetchAsyncOpResultsReply(FetchAsyncOpResultsReply other) {
    // Clearing and then OR-ing copies the other object's presence bits exactly, so set and unset
    // counters keep their state in the copy.
    __isset_bit_vector.clear();
    __isset_bit_vector.or(other.__isset_bit_vector);
    if (other.isSetErrorCode()) {
      // Assigned directly; an enum constant is shared rather than duplicated.
      this.ErrorCode = other.ErrorCode;
    }
    if (other.isSetErrorMsg()) {
      // Assigned directly; Java strings are immutable, so sharing the reference cannot let one
      // object change the other's message.
      this.ErrorMsg = other.ErrorMsg;
    }
    // The four counters are copied whatever their presence bits say; the bits themselves were
    // already copied above.
    this.sumSubmitWorkLatency = other.sumSubmitWorkLatency;
    this.sumCloudLatency = other.sumCloudLatency;
    this.sumRespondWaitLatency = other.sumRespondWaitLatency;
    this.sumTotalCProxyLatency = other.sumTotalCProxyLatency;
    if (other.isSetDoneList()) {
      // A new ArrayList is built and each element passes through OperationDoneState's copy
      // constructor, so adding to or removing from one list does not affect the other.
      List<OperationDoneState> __this__DoneList = new ArrayList<OperationDoneState>();
      for (OperationDoneState other_element : other.DoneList) {
        __this__DoneList.add(new OperationDoneState(other_element));
      }
      this.DoneList = __this__DoneList;
    }
  }

  /**
   * Same result as the copy constructor; it exists to satisfy the TBase interface.
   */
  public FetchAsyncOpResultsReply deepCopy() {
    return new FetchAsyncOpResultsReply(this);
  }

  /**
   * Returns the object to the state of the no-argument constructor: object fields null, presence
   * bits clear and counters back to 0.
   */
  public void clear() {
    this.ErrorCode = null;
    this.ErrorMsg = null;
    setSumSubmitWorkLatencyIsSet(false);
    this.sumSubmitWorkLatency = 0;
    setSumCloudLatencyIsSet(false);
    this.sumCloudLatency = 0;
    setSumRespondWaitLatencyIsSet(false);
    this.sumRespondWaitLatency = 0;
    setSumTotalCProxyLatencyIsSet(false);
    this.sumTotalCProxyLatency = 0;
    this.DoneList = null;
  }

  public CloudProxyErrorCode getErrorCode() {
    return this.ErrorCode;
  }

  public FetchAsyncOpResultsReply setErrorCode(CloudProxyErrorCode ErrorCode) {
    this.ErrorCode = ErrorCode;
    return this;
  }

  /**
   * Presence of ErrorCode is its non-null state, so unsetting just drops the reference.
   */
  public void unsetErrorCode() {
    this.ErrorCode = null;
  }

  /** Returns true if field ErrorCode is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorCode() {
    return this.ErrorCode != null;
  }

  /**
   * Passing true does nothing here, because there is no separate flag; ErrorCode becomes set only
   * when a non-null value is assigned.
   */
  public void setErrorCodeIsSet(boolean value) {
    if (!value) {
      this.ErrorCode = null;
    }
  }

  public String getErrorMsg() {
    return this.ErrorMsg;
  }

  public FetchAsyncOpResultsReply setErrorMsg(String ErrorMsg) {
    this.ErrorMsg = ErrorMsg;
    return this;
  }

  public void unsetErrorMsg() {
    this.ErrorMsg = null;
  }

  /** Returns true if field ErrorMsg is set (has been assigned a value) and false otherwise */
  public boolean isSetErrorMsg() {
    return this.ErrorMsg != null;
  }

  /**
   * As with ErrorCode, true has no effect and false clears the message.
   */
  public void setErrorMsgIsSet(boolean value) {
    if (!value) {
      this.ErrorMsg = null;
    }
  }

  public long getSumSubmitWorkLatency() {
    return this.sumSubmitWorkLatency;
  }

  /**
   * Stores the value and raises bit 0 together, so isSetSumSubmitWorkLatency reports true
   * afterwards even for a value of 0.
   */
  public FetchAsyncOpResultsReply setSumSubmitWorkLatency(long sumSubmitWorkLatency) {
    this.sumSubmitWorkLatency = sumSubmitWorkLatency;
    setSumSubmitWorkLatencyIsSet(true);
    return this;
  }

  /**
   * Only the presence bit is cleared; the stored number is kept, so getSumSubmitWorkLatency and
   * write still see the old value.
   */
  public void unsetSumSubmitWorkLatency() {
    __isset_bit_vector.clear(__SUMSUBMITWORKLATENCY_ISSET_ID);
  }

  /** Returns true if field sumSubmitWorkLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetSumSubmitWorkLatency() {
    return __isset_bit_vector.get(__SUMSUBMITWORKLATENCY_ISSET_ID);
  }

  public void setSumSubmitWorkLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__SUMSUBMITWORKLATENCY_ISSET_ID, value);
  }

  public long getSumCloudLatency() {
    return this.sumCloudLatency;
  }

  /**
   * Same pattern as the other counters, using bit 1.
   */
  public FetchAsyncOpResultsReply setSumCloudLatency(long sumCloudLatency) {
    this.sumCloudLatency = sumCloudLatency;
    setSumCloudLatencyIsSet(true);
    return this;
  }

  public void unsetSumCloudLatency() {
    __isset_bit_vector.clear(__SUMCLOUDLATENCY_ISSET_ID);
  }

  /** Returns true if field sumCloudLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetSumCloudLatency() {
    return __isset_bit_vector.get(__SUMCLOUDLATENCY_ISSET_ID);
  }

  public void setSumCloudLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__SUMCLOUDLATENCY_ISSET_ID, value);
  }

  public long getSumRespondWaitLatency() {
    return this.sumRespondWaitLatency;
  }

  /**
   * Same pattern as the other counters, using bit 2.
   */
  public FetchAsyncOpResultsReply setSumRespondWaitLatency(long sumRespondWaitLatency) {
    this.sumRespondWaitLatency = sumRespondWaitLatency;
    setSumRespondWaitLatencyIsSet(true);
    return this;
  }

  public void unsetSumRespondWaitLatency() {
    __isset_bit_vector.clear(__SUMRESPONDWAITLATENCY_ISSET_ID);
  }

  /** Returns true if field sumRespondWaitLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetSumRespondWaitLatency() {
    return __isset_bit_vector.get(__SUMRESPONDWAITLATENCY_ISSET_ID);
  }

  public void setSumRespondWaitLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__SUMRESPONDWAITLATENCY_ISSET_ID, value);
  }

  public long getSumTotalCProxyLatency() {
    return this.sumTotalCProxyLatency;
  }

  /**
   * Same pattern as the other counters, using bit 3.
   */
  public FetchAsyncOpResultsReply setSumTotalCProxyLatency(long sumTotalCProxyLatency) {
    this.sumTotalCProxyLatency = sumTotalCProxyLatency;
    setSumTotalCProxyLatencyIsSet(true);
    return this;
  }

  public void unsetSumTotalCProxyLatency() {
    __isset_bit_vector.clear(__SUMTOTALCPROXYLATENCY_ISSET_ID);
  }

  /** Returns true if field sumTotalCProxyLatency is set (has been assigned a value) and false otherwise */
  public boolean isSetSumTotalCProxyLatency() {
    return __isset_bit_vector.get(__SUMTOTALCPROXYLATENCY_ISSET_ID);
  }

  public void setSumTotalCProxyLatencyIsSet(boolean value) {
    __isset_bit_vector.set(__SUMTOTALCPROXYLATENCY_ISSET_ID, value);
  }

  /**
   * Treats an unset list as empty, so callers get 0 rather than a NullPointerException.
   */
  public int getDoneListSize() {
    return (this.DoneList == null) ? 0 : this.DoneList.size();
  }

  /**
   * Unlike getDoneListSize, an unset list yields null here, not an empty iterator, so callers must
   * check before looping.
   */
  public Iterator<OperationDoneState> getDoneListIterator() {
    return (this.DoneList == null) ? null : this.DoneList.iterator();
  }

  /**
   * Creates the list the first time an element is added, which also marks DoneList as set.
   */
  public void addToDoneList(OperationDoneState elem) {
    if (this.DoneList == null) {
      this.DoneList = new ArrayList<OperationDoneState>();
    }
    this.DoneList.add(elem);
  }

  /**
   * Returns the stored list itself, so changes made by the caller show up in this object and in
   * the next write.
   */
  public List<OperationDoneState> getDoneList() {
    return this.DoneList;
  }

  /**
   * Keeps the caller's list reference; later changes to that list are visible through this object.
   */
  public FetchAsyncOpResultsReply setDoneList(List<OperationDoneState> DoneList) {
    this.DoneList = DoneList;
    return this;
  }

  public void unsetDoneList() {
    this.DoneList = null;
  }

  /** Returns true if field DoneList is set (has been assigned a value) and false otherwise */
  public boolean isSetDoneList() {
    return this.DoneList != null;
  }

  /**
   * As with the other object fields, true has no effect; only a non-null list makes DoneList set.
   */
  public void setDoneListIsSet(boolean value) {
    if (!value) {
      this.DoneList = null;
    }
  }

  /**
   * Generic setter keyed by _Fields; a null value unsets the field, and any other value is cast to
   * the field's type, so a value of the wrong type throws ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case ERROR_CODE:
      if (value == null) {
        unsetErrorCode();
      } else {
        setErrorCode((CloudProxyErrorCode)value);
      }
      break;

    case ERROR_MSG:
      if (value == null) {
        unsetErrorMsg();
      } else {
        setErrorMsg((String)value);
      }
      break;

    case SUM_SUBMIT_WORK_LATENCY:
      if (value == null) {
        unsetSumSubmitWorkLatency();
      } else {
        // The cast is to Long and then unboxed, so an Integer value fails the cast instead of
        // being widened.
        setSumSubmitWorkLatency((Long)value);
      }
      break;

    case SUM_CLOUD_LATENCY:
      if (value == null) {
        unsetSumCloudLatency();
      } else {
        setSumCloudLatency((Long)value);
      }
      break;

    case SUM_RESPOND_WAIT_LATENCY:
      if (value == null) {
        unsetSumRespondWaitLatency();
      } else {
        setSumRespondWaitLatency((Long)value);
      }
      break;

    case SUM_TOTAL_CPROXY_LATENCY:
      if (value == null) {
        unsetSumTotalCProxyLatency();
      } else {
        setSumTotalCProxyLatency((Long)value);
      }
      break;

    case DONE_LIST:
      if (value == null) {
        unsetDoneList();
      } else {
        setDoneList((List<OperationDoneState>)value);
      }
      break;

    }
  }

  /**
   * Counters come back boxed as Long and are returned whether or not their presence bit is set, so
   * an unset counter reads as its stored value, 0 by default.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case ERROR_CODE:
      return getErrorCode();

    case ERROR_MSG:
      return getErrorMsg();

    case SUM_SUBMIT_WORK_LATENCY:
      return Long.valueOf(getSumSubmitWorkLatency());

    case SUM_CLOUD_LATENCY:
      return Long.valueOf(getSumCloudLatency());

    case SUM_RESPOND_WAIT_LATENCY:
      return Long.valueOf(getSumRespondWaitLatency());

    case SUM_TOTAL_CPROXY_LATENCY:
      return Long.valueOf(getSumTotalCProxyLatency());

    case DONE_LIST:
      return getDoneList();

    }
    // Every constant returns above, so this line is reached only if a constant is added to _Fields
    // without a matching case.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Checked up front, because a switch on a null enum would throw a NullPointerException with
    // less context.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case ERROR_CODE:
      return isSetErrorCode();
    case ERROR_MSG:
      return isSetErrorMsg();
    case SUM_SUBMIT_WORK_LATENCY:
      return isSetSumSubmitWorkLatency();
    case SUM_CLOUD_LATENCY:
      return isSetSumCloudLatency();
    case SUM_RESPOND_WAIT_LATENCY:
      return isSetSumRespondWaitLatency();
    case SUM_TOTAL_CPROXY_LATENCY:
      return isSetSumTotalCProxyLatency();
    case DONE_LIST:
      return isSetDoneList();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Routes to the typed overload; any object that is not a FetchAsyncOpResultsReply is unequal.
    if (that == null)
      return false;
    if (that instanceof FetchAsyncOpResultsReply)
      return this.equals((FetchAsyncOpResultsReply)that);
    return false;
  }

  public boolean equals(FetchAsyncOpResultsReply that) {
    if (that == null)
      return false;

    // For object fields, both sides must be present or both absent; when both are present the
    // values are compared with equals.
    boolean this_present_ErrorCode = true && this.isSetErrorCode();
    boolean that_present_ErrorCode = true && that.isSetErrorCode();
    if (this_present_ErrorCode || that_present_ErrorCode) {
      if (!(this_present_ErrorCode && that_present_ErrorCode))
        return false;
      if (!this.ErrorCode.equals(that.ErrorCode))
        return false;
    }

    boolean this_present_ErrorMsg = true && this.isSetErrorMsg();
    boolean that_present_ErrorMsg = true && that.isSetErrorMsg();
    if (this_present_ErrorMsg || that_present_ErrorMsg) {
      if (!(this_present_ErrorMsg && that_present_ErrorMsg))
        return false;
      if (!this.ErrorMsg.equals(that.ErrorMsg))
        return false;
    }

    // The counters are always treated as present here, so they are compared by value alone: an
    // unset counter holding 0 equals a set counter holding 0.
    boolean this_present_sumSubmitWorkLatency = true;
    boolean that_present_sumSubmitWorkLatency = true;
    if (this_present_sumSubmitWorkLatency || that_present_sumSubmitWorkLatency) {
      if (!(this_present_sumSubmitWorkLatency && that_present_sumSubmitWorkLatency))
        return false;
      if (this.sumSubmitWorkLatency != that.sumSubmitWorkLatency)
        return false;
    }

    boolean this_present_sumCloudLatency = true;
    boolean that_present_sumCloudLatency = true;
    if (this_present_sumCloudLatency || that_present_sumCloudLatency) {
      if (!(this_present_sumCloudLatency && that_present_sumCloudLatency))
        return false;
      if (this.sumCloudLatency != that.sumCloudLatency)
        return false;
    }

    boolean this_present_sumRespondWaitLatency = true;
    boolean that_present_sumRespondWaitLatency = true;
    if (this_present_sumRespondWaitLatency || that_present_sumRespondWaitLatency) {
      if (!(this_present_sumRespondWaitLatency && that_present_sumRespondWaitLatency))
        return false;
      if (this.sumRespondWaitLatency != that.sumRespondWaitLatency)
        return false;
    }

    boolean this_present_sumTotalCProxyLatency = true;
    boolean that_present_sumTotalCProxyLatency = true;
    if (this_present_sumTotalCProxyLatency || that_present_sumTotalCProxyLatency) {
      if (!(this_present_sumTotalCProxyLatency && that_present_sumTotalCProxyLatency))
        return false;
      if (this.sumTotalCProxyLatency != that.sumTotalCProxyLatency)
        return false;
    }

    boolean this_present_DoneList = true && this.isSetDoneList();
    boolean that_present_DoneList = true && that.isSetDoneList();
    if (this_present_DoneList || that_present_DoneList) {
      if (!(this_present_DoneList && that_present_DoneList))
        return false;
      // List equality compares element by element in order, using OperationDoneState's equals.
      if (!this.DoneList.equals(that.DoneList))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Every instance returns 0, which keeps hashCode consistent with equals because equal objects
    // always share the same code.
    return 0;
  }

  /**
   * Orders field by field in id order; for each field, presence is compared first, with unset
   * before set, and then the values. For example, if this object lacks ErrorCode and the other has
   * one, Boolean false compared to true gives -1 and the method returns at once.
   */
  public int compareTo(FetchAsyncOpResultsReply other) {
    // Objects of different runtime classes are ordered by class name, so subclasses never reach
    // the field comparisons.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    FetchAsyncOpResultsReply typedOther = (FetchAsyncOpResultsReply)other;

    lastComparison = Boolean.valueOf(isSetErrorCode()).compareTo(typedOther.isSetErrorCode());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorCode()) {      lastComparison = TBaseHelper.compareTo(this.ErrorCode, typedOther.ErrorCode);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetErrorMsg()).compareTo(typedOther.isSetErrorMsg());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetErrorMsg()) {      lastComparison = TBaseHelper.compareTo(this.ErrorMsg, typedOther.ErrorMsg);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSumSubmitWorkLatency()).compareTo(typedOther.isSetSumSubmitWorkLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // Counter presence here comes from the bit vector, so two objects whose counters hold equal
    // values but have different bits compare as non-zero.
    if (isSetSumSubmitWorkLatency()) {      lastComparison = TBaseHelper.compareTo(this.sumSubmitWorkLatency, typedOther.sumSubmitWorkLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSumCloudLatency()).compareTo(typedOther.isSetSumCloudLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSumCloudLatency()) {      lastComparison = TBaseHelper.compareTo(this.sumCloudLatency, typedOther.sumCloudLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSumRespondWaitLatency()).compareTo(typedOther.isSetSumRespondWaitLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSumRespondWaitLatency()) {      lastComparison = TBaseHelper.compareTo(this.sumRespondWaitLatency, typedOther.sumRespondWaitLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetSumTotalCProxyLatency()).compareTo(typedOther.isSetSumTotalCProxyLatency());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetSumTotalCProxyLatency()) {      lastComparison = TBaseHelper.compareTo(this.sumTotalCProxyLatency, typedOther.sumTotalCProxyLatency);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetDoneList()).compareTo(typedOther.isSetDoneList());
    if (lastComparison != 0) {
      return lastComparison;
    }
    // TBaseHelper compares the two lists, so element order matters.
    if (isSetDoneList()) {      lastComparison = TBaseHelper.compareTo(this.DoneList, typedOther.DoneList);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Fields that are absent from the input keep whatever values this object already held, so an
   * instance that is being reused should be cleared first.
   */
  public void read(TProtocol iprot) throws TException {
    TField field;
    iprot.readStructBegin();
    while (true)
    {
      // Each iteration reads one field header; the loop ends only at the STOP marker that write
      // emits last.
      field = iprot.readFieldBegin();
      if (field.type == TType.STOP) { 
        break;
      }
      switch (field.id) {
        case 1: // ERROR_CODE
          if (field.type == TType.I32) {
            // The wire carries the enum as an i32, and findByValue maps it back to a
            // CloudProxyErrorCode constant.
            this.ErrorCode = CloudProxyErrorCode.findByValue(iprot.readI32());
          } else { 
            // A known id with an unexpected wire type is skipped rather than failing, leaving the
            // field as it was.
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 2: // ERROR_MSG
          if (field.type == TType.STRING) {
            this.ErrorMsg = iprot.readString();
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 3: // SUM_SUBMIT_WORK_LATENCY
          if (field.type == TType.I64) {
            this.sumSubmitWorkLatency = iprot.readI64();
            // Marks the counter present, so a value read as 0 is still distinguishable from one
            // never sent.
            setSumSubmitWorkLatencyIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 4: // SUM_CLOUD_LATENCY
          if (field.type == TType.I64) {
            this.sumCloudLatency = iprot.readI64();
            setSumCloudLatencyIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 5: // SUM_RESPOND_WAIT_LATENCY
          if (field.type == TType.I64) {
            this.sumRespondWaitLatency = iprot.readI64();
            setSumRespondWaitLatencyIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 6: // SUM_TOTAL_CPROXY_LATENCY
          if (field.type == TType.I64) {
            this.sumTotalCProxyLatency = iprot.readI64();
            setSumTotalCProxyLatencyIsSet(true);
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        case 7: // DONE_LIST
          if (field.type == TType.LIST) {
            {
              TList _list8 = iprot.readListBegin();
              // The ArrayList is created with the element count taken from the list header.
              this.DoneList = new ArrayList<OperationDoneState>(_list8.size);
              for (int _i9 = 0; _i9 < _list8.size; ++_i9)
              {
                OperationDoneState _elem10;
                // Each element is a fresh OperationDoneState that reads its own fields from the
                // same protocol, in list order.
                _elem10 = new OperationDoneState();
                _elem10.read(iprot);
                this.DoneList.add(_elem10);
              }
              iprot.readListEnd();
            }
          } else { 
            TProtocolUtil.skip(iprot, field.type);
          }
          break;
        // Unknown ids are skipped, so input carrying extra fields still parses into the seven
        // known ones.
        default:
          TProtocolUtil.skip(iprot, field.type);
          break;
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();

    // Runs after the whole struct is consumed; it currently checks nothing.
    validate();
  }

  public void write(TProtocol oprot) throws TException {
    // Validation runs before any bytes are written, so a failing check would leave the output
    // untouched.
    validate();

    oprot.writeStructBegin(STRUCT_DESC);
    // Null object fields are omitted from the output, and a reader then leaves its own field as it
    // was.
    if (this.ErrorCode != null) {
      oprot.writeFieldBegin(ERROR_CODE_FIELD_DESC);
      oprot.writeI32(this.ErrorCode.getValue());
      oprot.writeFieldEnd();
    }
    if (this.ErrorMsg != null) {
      oprot.writeFieldBegin(ERROR_MSG_FIELD_DESC);
      oprot.writeString(this.ErrorMsg);
      oprot.writeFieldEnd();
    }
    // The four counters are always written, whether or not their presence bits are set, so a
    // reader always marks them present.
    oprot.writeFieldBegin(SUM_SUBMIT_WORK_LATENCY_FIELD_DESC);
    oprot.writeI64(this.sumSubmitWorkLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SUM_CLOUD_LATENCY_FIELD_DESC);
    oprot.writeI64(this.sumCloudLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SUM_RESPOND_WAIT_LATENCY_FIELD_DESC);
    oprot.writeI64(this.sumRespondWaitLatency);
    oprot.writeFieldEnd();
    oprot.writeFieldBegin(SUM_TOTAL_CPROXY_LATENCY_FIELD_DESC);
    oprot.writeI64(this.sumTotalCProxyLatency);
    oprot.writeFieldEnd();
    if (this.DoneList != null) {
      oprot.writeFieldBegin(DONE_LIST_FIELD_DESC);
      {
        // The header records STRUCT as the element type and the current size, which read uses to
        // know how many elements follow.
        oprot.writeListBegin(new TList(TType.STRUCT, this.DoneList.size()));
        for (OperationDoneState _iter11 : this.DoneList)
        {
          _iter11.write(oprot);
        }
        oprot.writeListEnd();
      }
      oprot.writeFieldEnd();
    }
    // The stop marker is what ends the loop in read; without it a reader would go on reading past
    // this struct.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    // Prints every field in id order, showing counters by value whether or not they are set and
    // null object fields as "null".
    StringBuilder sb = new StringBuilder("FetchAsyncOpResultsReply(");
    boolean first = true;

    sb.append("ErrorCode:");
    if (this.ErrorCode == null) {
      sb.append("null");
    } else {
      sb.append(this.ErrorCode);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("ErrorMsg:");
    if (this.ErrorMsg == null) {
      sb.append("null");
    } else {
      sb.append(this.ErrorMsg);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("sumSubmitWorkLatency:");
    sb.append(this.sumSubmitWorkLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("sumCloudLatency:");
    sb.append(this.sumCloudLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("sumRespondWaitLatency:");
    sb.append(this.sumRespondWaitLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("sumTotalCProxyLatency:");
    sb.append(this.sumTotalCProxyLatency);
    first = false;
    if (!first) sb.append(", ");
    sb.append("DoneList:");
    if (this.DoneList == null) {
      sb.append("null");
    } else {
      sb.append(this.DoneList);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Called by both read and write; no field is required, so it never throws.
   */
  public void validate() throws TException {
    // no required fields to check
  }

  /**
   * Java serialization is redirected to write with the compact protocol, and a TException is
   * wrapped in an IOException as ObjectOutputStream expects.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // java serialization doesn't call the default constructor, so the isset bits must be reset here
      __isset_bit_vector = new BitSet(1);
      // Fills this instance's fields from the stream using read, so the layout must match what
      // writeObject produced.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      // Wrapped so that Thrift failures surface through the IOException contract of readObject.
      throw new IOException(te);
    }
  }

}
