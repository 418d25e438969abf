/*
 * Holds exactly one of four authentication settings (an LdapConfig, AdsConfig, TestConfig or
 * DisabledConfig struct) as a Thrift union and moves it between Java objects and Thrift protocols.
 * The _Fields enum ties each member's wire id and name to a constant, and the static descriptors
 * and metaDataMap describe each member's id and struct type. Reading and writing are driven by
 * TUnion, which calls back into the standard-scheme and tuple-scheme hooks here. The typed setters
 * and getters keep setField_ and value_ in step, and Java serialization reuses the same path
 * through the compact protocol.
 */
package com.pelvemex.ipc.generated;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.TUnion;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;

@SuppressWarnings({"cast", "rawtypes", "serial", "unchecked", "unused"})
public class AuthConfig extends TUnion<AuthConfig, AuthConfig._Fields> {
  // Struct name handed to the protocol by getStructDesc when the union is written.
  private static final TStruct STRUCT_DESC = new TStruct("AuthConfig");
  // Each descriptor carries the member's wire name, its STRUCT type and an id equal to its _Fields
  // thrift id; the type is compared on read and the descriptor heads the member when written.
  private static final TField LDAP_FIELD_DESC = new TField("ldap", TType.STRUCT, (short)1);
  private static final TField ADS_FIELD_DESC = new TField("ads", TType.STRUCT, (short)2);
  private static final TField TEST_FIELD_DESC = new TField("test", TType.STRUCT, (short)3);
  private static final TField DISABLED_FIELD_DESC = new TField("disabled", TType.STRUCT, (short)4);

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    LDAP((short)1, "ldap"),

    ADS((short)2, "ads"),

    TEST((short)3, "test"),

    DISABLED((short)4, "disabled");

    /**
     * Filled from every constant in the static block below, keyed by wire name; findByName returns
     * null for a name not in it.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // An unknown id yields null rather than an error, so standardSchemeReadValue can skip a field
      // it does not know and keep reading.
      switch (fieldId) {
        case 1: // LDAP
          return LDAP;
        case 2: // ADS
          return ADS;
        case 3: // TEST
          return TEST;
        case 4: // DISABLED
          return DISABLED;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup, but an unknown id is an error: for example, id 5 throws
      // IllegalArgumentException "Field 5 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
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

  // Read-only map from each member to its requirement and struct class, registered with
  // FieldMetaData so code holding only the class can find it.
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.LDAP, new FieldMetaData("ldap", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, LdapConfig.class)));
    tmpMap.put(_Fields.ADS, new FieldMetaData("ads", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, AdsConfig.class)));
    tmpMap.put(_Fields.TEST, new FieldMetaData("test", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, TestConfig.class)));
    tmpMap.put(_Fields.DISABLED, new FieldMetaData("disabled", TFieldRequirementType.DEFAULT, 
        new StructMetaData(TType.STRUCT, DisabledConfig.class)));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(AuthConfig.class, metaDataMap);
  }

  public AuthConfig() {
    super();
  }

  // The base class checks value against setField through checkType before storing it.
  public AuthConfig(_Fields setField, Object value) {
    super(setField, value);
  }

  public AuthConfig(AuthConfig other) {
    super(other);
  }
  // Delegates to the copy constructor, so the copy is built by TUnion from other's member and
  // value.
  public AuthConfig deepCopy() {
    return new AuthConfig(this);
  }

  // Each factory builds an empty union and then calls the matching setter, so a null value throws
  // NullPointerException.
  public static AuthConfig ldap(LdapConfig value) {
    AuthConfig x = new AuthConfig();
    x.setLdap(value);
    return x;
  }

  public static AuthConfig ads(AdsConfig value) {
    AuthConfig x = new AuthConfig();
    x.setAds(value);
    return x;
  }

  public static AuthConfig test(TestConfig value) {
    AuthConfig x = new AuthConfig();
    x.setTest(value);
    return x;
  }

  public static AuthConfig disabled(DisabledConfig value) {
    AuthConfig x = new AuthConfig();
    x.setDisabled(value);
    return x;
  }


  @Override
  protected void checkType(_Fields setField, Object value) throws ClassCastException {
    // Accepts value only when it is an instance of the struct class of the chosen member; for
    // example, an AdsConfig passed with LDAP throws ClassCastException naming both types.
    switch (setField) {
      case LDAP:
        if (value instanceof LdapConfig) {
          break;
        }
        throw new ClassCastException("Was expecting value of type LdapConfig for field 'ldap', but got " + value.getClass().getSimpleName());
      case ADS:
        if (value instanceof AdsConfig) {
          break;
        }
        throw new ClassCastException("Was expecting value of type AdsConfig for field 'ads', but got " + value.getClass().getSimpleName());
      case TEST:
        if (value instanceof TestConfig) {
          break;
        }
        throw new ClassCastException("Was expecting value of type TestConfig for field 'test', but got " + value.getClass().getSimpleName());
      case DISABLED:
        if (value instanceof DisabledConfig) {
          break;
        }
        throw new ClassCastException("Was expecting value of type DisabledConfig for field 'disabled', but got " + value.getClass().getSimpleName());
      default:
        throw new IllegalArgumentException("Unknown field id " + setField);
    }
  }

  @Override
  protected Object standardSchemeReadValue(TProtocol iprot, TField field) throws TException {
    // A known id whose wire type is STRUCT gets a fresh struct read from the protocol; any other
    // case returns null, which leaves no member set.
    _Fields setField = _Fields.findByThriftId(field.id);
    if (setField != null) {
      switch (setField) {
        case LDAP:
          if (field.type == LDAP_FIELD_DESC.type) {
            LdapConfig ldap;
            ldap = new LdapConfig();
            ldap.read(iprot);
            return ldap;
          } else {
            // Skipping consumes the mismatched field's bytes so the protocol stays positioned at
            // the next field; for example, id 2 sent as I32 is passed over instead of being read
            // as AdsConfig.
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case ADS:
          if (field.type == ADS_FIELD_DESC.type) {
            AdsConfig ads;
            ads = new AdsConfig();
            ads.read(iprot);
            return ads;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case TEST:
          if (field.type == TEST_FIELD_DESC.type) {
            TestConfig test;
            test = new TestConfig();
            test.read(iprot);
            return test;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        case DISABLED:
          if (field.type == DISABLED_FIELD_DESC.type) {
            DisabledConfig disabled;
            disabled = new DisabledConfig();
            disabled.read(iprot);
            return disabled;
          } else {
            TProtocolUtil.skip(iprot, field.type);
            return null;
          }
        default:
          throw new IllegalStateException("setField wasn't null, but didn't match any of the case statements!");
      }
    } else {
      TProtocolUtil.skip(iprot, field.type);
      return null;
    }
  }

  @Override
  protected void standardSchemeWriteValue(TProtocol oprot) throws TException {
    // Writes only the member's struct body; the field header comes from getFieldDesc through the
    // base class.
    switch (setField_) {
      case LDAP:
        LdapConfig ldap = (LdapConfig)value_;
        ldap.write(oprot);
        return;
      case ADS:
        AdsConfig ads = (AdsConfig)value_;
        ads.write(oprot);
        return;
      case TEST:
        TestConfig test = (TestConfig)value_;
        test.write(oprot);
        return;
      case DISABLED:
        DisabledConfig disabled = (DisabledConfig)value_;
        disabled.write(oprot);
        return;
      default:
        throw new IllegalStateException("Cannot write union with unknown field " + setField_);
    }
  }

  @Override
  protected Object tupleSchemeReadValue(TProtocol iprot, short fieldID) throws TException {
    // The tuple scheme sends no field type, so the id alone picks the member, which is then read as
    // in the standard scheme.
    _Fields setField = _Fields.findByThriftId(fieldID);
    // With no type on the wire an unknown field cannot be skipped, so it is an error here rather
    // than null.
    if (setField == null) {
      throw new TProtocolException("Couldn't find a field with field id " + fieldID);
    }
    // Passing the member's own descriptor makes the type check in standardSchemeReadValue succeed,
    // so the struct is always read.
    return standardSchemeReadValue(iprot, getFieldDesc(setField));
  }

  @Override
  protected void tupleSchemeWriteValue(TProtocol oprot) throws TException {
    // Both schemes write the same struct body; only the framing done by the base class differs.
    standardSchemeWriteValue(oprot);
  }

  @Override
  protected TField getFieldDesc(_Fields setField) {
    switch (setField) {
      case LDAP:
        return LDAP_FIELD_DESC;
      case ADS:
        return ADS_FIELD_DESC;
      case TEST:
        return TEST_FIELD_DESC;
      case DISABLED:
        return DISABLED_FIELD_DESC;
      default:
        throw new IllegalArgumentException("Unknown field id " + setField);
    }
  }

  @Override
  protected TStruct getStructDesc() {
    return STRUCT_DESC;
  }

  @Override
  protected _Fields enumForId(short id) {
    // Throws for an unknown id, unlike fieldForId below, which returns null for the same input.
    return _Fields.findByThriftIdOrThrow(id);
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }


  // Each getter returns the value only when its own member is set; otherwise it throws
  // RuntimeException naming the member that is set.
  public LdapConfig getLdap() {
    if (getSetField() == _Fields.LDAP) {
      return (LdapConfig)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'ldap' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setLdap(LdapConfig value) {
    // Rejecting null keeps value_ non-null whenever a setter has chosen a member; the new member
    // replaces any previous one.
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.LDAP;
    value_ = value;
  }

  public AdsConfig getAds() {
    if (getSetField() == _Fields.ADS) {
      return (AdsConfig)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'ads' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setAds(AdsConfig value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.ADS;
    value_ = value;
  }

  public TestConfig getTest() {
    if (getSetField() == _Fields.TEST) {
      return (TestConfig)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'test' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setTest(TestConfig value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.TEST;
    value_ = value;
  }

  public DisabledConfig getDisabled() {
    if (getSetField() == _Fields.DISABLED) {
      return (DisabledConfig)getFieldValue();
    } else {
      throw new RuntimeException("Cannot get field 'disabled' because union is currently set to " + getFieldDesc(getSetField()).name);
    }
  }

  public void setDisabled(DisabledConfig value) {
    if (value == null) throw new NullPointerException();
    setField_ = _Fields.DISABLED;
    value_ = value;
  }

  // These checks look only at which member is chosen, not at the value.
  public boolean isSetLdap() {
    return setField_ == _Fields.LDAP;
  }

  public boolean isSetAds() {
    return setField_ == _Fields.ADS;
  }

  public boolean isSetTest() {
    return setField_ == _Fields.TEST;
  }

  public boolean isSetDisabled() {
    return setField_ == _Fields.DISABLED;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof AuthConfig) {
      return equals((AuthConfig)other);
    } else {
      return false;
    }
  }

  public boolean equals(AuthConfig other) {
    // Equal only when the same member is chosen and the two values are equal by their own equals.
    return other != null && getSetField() == other.getSetField() && getFieldValue().equals(other.getFieldValue());
  }

  @Override
  public int compareTo(AuthConfig other) {
    // Orders first by member in enum declaration order (LDAP, ADS, TEST, DISABLED), then by value;
    // for example, an ldap union compares below an ads union whatever their contents.
    int lastComparison = TBaseHelper.compareTo(getSetField(), other.getSetField());
    if (lastComparison == 0) {
      return TBaseHelper.compareTo(getFieldValue(), other.getFieldValue());
    }
    return lastComparison;
  }


  @Override
  public int hashCode() {
    return 0;
  }

  /**
   * Write the object to an ObjectOutputStream using the compact protocol.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization writes the union in the compact protocol straight onto the stream;
      // TException is wrapped because this method may only throw IOException.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Read the object from an ObjectInputStream using the compact protocol.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Must use the same protocol as writeObject so the bytes read back match those written.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

}
