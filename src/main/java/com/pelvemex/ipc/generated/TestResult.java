/*
 * Holds one test outcome (a name, a boolean result and detail text) as an Apache Thrift struct
 * that can be read from and written to any TProtocol. The two strings count as set when non-null.
 * The primitive boolean cannot be null, so whether it is set is tracked in a one-bit BitSet. The
 * _Fields enum maps numeric field ids and schema names to constants, and metaDataMap registers
 * per-field type metadata with Thrift. Java serialization is routed through write and read using
 * the compact protocol, so the serialized form is the Thrift encoding rather than the default
 * field layout.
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
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * The fields are public and can be assigned directly, but assigning testResult that way does not
 * update its set bit the way setTestResult does.
 */
public class TestResult implements TBase<TestResult, TestResult._Fields>, Serializable, Cloneable {
	/**
	 * Descriptors used only by write. Type byte 11 is Thrift STRING and 2 is BOOL, and each short
	 * field id must match both _Fields and the cases in read.
	 */
	private static final TStruct STRUCT_DESC = new TStruct("TestResult");
	private static final TField TEST_NAME_FIELD_DESC = new TField("testName",
			(byte) 11, (short) 1);
	private static final TField TEST_RESULT_FIELD_DESC = new TField(
			"testResult", (byte) 2, (short) 2);
	private static final TField TEST_RESULT_DETAIL_FIELD_DESC = new TField(
			"testResultDetail", (byte) 11, (short) 3);
	public String testName;
	public boolean testResult;
	public String testResultDetail;

	public static enum _Fields implements TFieldIdEnum {
		TEST_NAME((short) 1, "testName"), 
		TEST_RESULT((short) 2, "testResult"), 
		TEST_RESULT_DETAIL(
				(short) 3, "testResultDetail");

		/**
		 * Filled by the static block below once every constant exists, and used by findByName to
		 * look up a constant by its schema name.
		 */
		private static final Map<String, _Fields> byName = new HashMap();
		private final short _thriftId;
		private final String _fieldName;

		/**
		 * Returns null for an unknown id rather than throwing, so callers can skip fields this
		 * struct does not know.
		 */
		public static _Fields findByThriftId(int fieldId) {
			switch (fieldId) {
			case 1:
				return TEST_NAME;
			case 2:
				return TEST_RESULT;
			case 3:
				return TEST_RESULT_DETAIL;
			}
			return null;
		}

		public static _Fields findByThriftIdOrThrow(int fieldId) {
			_Fields fields = findByThriftId(fieldId);
			if (fields == null)
				throw new IllegalArgumentException("Field " + fieldId
						+ " doesn't exist!");
			return fields;
		}

		public static _Fields findByName(String name) {
			return (_Fields) byName.get(name);
		}

		static {
			for (_Fields field : EnumSet.allOf(_Fields.class)) {
				byName.put(field.getFieldName(), field);
			}
		}

		private _Fields(short thriftId, String fieldName) {
			this._thriftId = thriftId;
			this._fieldName = fieldName;
		}

		public short getThriftFieldId() {
			return this._thriftId;
		}

		public String getFieldName() {
			return this._fieldName;
		}
	}

	/**
	 * Index of testResult's bit, but the accessors use a literal 0, so the two must stay in step.
	 */
	private static final int __TESTRESULT_ISSET_ID = 0;
	/**
	 * A single bit is enough because testResult is the only field whose absence cannot be shown by
	 * null.
	 */
	private BitSet __isset_bit_vector = new BitSet(1);
	public static final Map<_Fields, FieldMetaData> metaDataMap;

	static {
		// The map is keyed by enum so iteration follows field order. It is wrapped read-only and
		// then registered so Thrift metadata lookups by class can find it.
		Map tmpMap = new EnumMap(_Fields.class);
		tmpMap.put(_Fields.TEST_NAME, new FieldMetaData("testName",
				(byte) 3, new FieldValueMetaData((byte) 11)));
		tmpMap.put(_Fields.TEST_RESULT, new FieldMetaData("testResult",
				(byte) 3, new FieldValueMetaData((byte) 2)));
		tmpMap.put(_Fields.TEST_RESULT_DETAIL,
				new FieldMetaData("testResultDetail", (byte) 3,
						new FieldValueMetaData((byte) 11)));
		metaDataMap = Collections.unmodifiableMap(tmpMap);
		FieldMetaData.addStructMetaDataMap(TestResult.class, metaDataMap);
	}

	public TestResult() {
	}

	/**
	 * testResult is marked set even when it is passed as false, so isSetTestResult is true after
	 * this constructor.
	 */
	public TestResult(String testName, boolean testResult,
			String testResultDetail) {
		this();
		this.testName = testName;
		this.testResult = testResult;
		setTestResultIsSet(true);
		this.testResultDetail = testResultDetail;
	}

	/**
	 * The set bits are copied first. String references are shared, which is enough because String
	 * is immutable.
	 */
	public TestResult(TestResult other) {
		this.__isset_bit_vector.clear();
		this.__isset_bit_vector.or(other.__isset_bit_vector);
		if (other.isSetTestName()) {
			this.testName = other.testName;
		}
		this.testResult = other.testResult;

		if (other.isSetTestResultDetail())
			this.testResultDetail = other.testResultDetail;
	}

	@Override
	public TestResult deepCopy() {
		return new TestResult(this);
	}

	/**
	 * Returns the object to the no-argument state: both strings null, the bit cleared and the
	 * value false.
	 */
	public void clear() {
		this.testName = null;
		setTestResultIsSet(false);
		this.testResult = false;
		this.testResultDetail = null;
	}

	public String getTestName() {
		return this.testName;
	}

	public TestResult setTestName(String testName) {
		this.testName = testName;
		return this;
	}

	public void unsetTestName() {
		this.testName = null;
	}

	public boolean isSetTestName() {
		return this.testName != null;
	}

	/**
	 * Passing true does nothing, because a string's set state comes only from being non-null.
	 */
	public void setTestNameIsSet(boolean value) {
		if (!value)
			this.testName = null;
	}

	public boolean isTestResult() {
		return this.testResult;
	}

	public TestResult setTestResult(boolean testResult) {
		this.testResult = testResult;
		setTestResultIsSet(true);
		return this;
	}

	/**
	 * Clears only the bit and leaves the value, so isTestResult can still return true after this
	 * call.
	 */
	public void unsetTestResult() {
		this.__isset_bit_vector.clear(0);
	}

	public boolean isSetTestResult() {
		return this.__isset_bit_vector.get(0);
	}

	public void setTestResultIsSet(boolean value) {
		this.__isset_bit_vector.set(0, value);
	}

	public String getTestResultDetail() {
		return this.testResultDetail;
	}

	public TestResult setTestResultDetail(String testResultDetail) {
		this.testResultDetail = testResultDetail;
		return this;
	}

	public void unsetTestResultDetail() {
		this.testResultDetail = null;
	}

	public boolean isSetTestResultDetail() {
		return this.testResultDetail != null;
	}

	public void setTestResultDetailIsSet(boolean value) {
		if (!value)
			this.testResultDetail = null;
	}

	/**
	 * A null value unsets the field. Otherwise the value is cast, so a wrong type (for example a
	 * String for TEST_RESULT) throws ClassCastException.
	 */
	public void setFieldValue(_Fields field, Object value) {
		switch (field) {
		case TEST_NAME:
			if (value == null)
				unsetTestName();
			else
				setTestName((String) value);
			break;
		case TEST_RESULT:
			if (value == null)
				unsetTestResult();
			else
				setTestResult(((Boolean) value).booleanValue());
			break;
		case TEST_RESULT_DETAIL:
			if (value == null)
				unsetTestResultDetail();
			else
				setTestResultDetail((String) value);
			break;
		}
	}

	/**
	 * testResult is boxed and returned even when its bit is clear.
	 */
	public Object getFieldValue(_Fields field) {
		switch (field) {
		case TEST_NAME:
			return getTestName();
		case TEST_RESULT:
			return Boolean.valueOf(isTestResult());
		case TEST_RESULT_DETAIL:
			return getTestResultDetail();
		}
		throw new IllegalStateException();
	}

	/**
	 * A null field throws IllegalArgumentException before the switch is reached.
	 */
	public boolean isSet(_Fields field) {
		if (field == null) {
			throw new IllegalArgumentException();
		}
		switch (field) {
		case TEST_NAME:
			return isSetTestName();
		case TEST_RESULT:
			return isSetTestResult();
		case TEST_RESULT_DETAIL:
			return isSetTestResultDetail();
		}
		throw new IllegalStateException();
	}

	@Override
	public boolean equals(Object that) {
		if (that == null)
			return false;
		if ((that instanceof TestResult))
			return equals((TestResult) that);
		return false;
	}

	/**
	 * A string present on one side and missing on the other makes the objects unequal. testResult
	 * is treated as always present, so only its value is compared and its set bit is ignored.
	 */
	public boolean equals(TestResult that) {
		if (that == null) {
			return false;
		}

		boolean this_present_testName = isSetTestName();
		boolean that_present_testName = that.isSetTestName();
		if ((this_present_testName) || (that_present_testName)) {
			if ((!this_present_testName) || (!that_present_testName))
				return false;
			if (!this.testName.equals(that.testName)) {
				return false;
			}
		}

		boolean this_present_testResult = true;
		boolean that_present_testResult = true;
		if ((this_present_testResult) || (that_present_testResult)) {
			if ((!this_present_testResult) || (!that_present_testResult))
				return false;
			if (this.testResult != that.testResult) {
				return false;
			}
		}

		boolean this_present_testResultDetail = isSetTestResultDetail();
		boolean that_present_testResultDetail = that.isSetTestResultDetail();
		if ((this_present_testResultDetail) || (that_present_testResultDetail)) {
			if ((!this_present_testResultDetail)
					|| (!that_present_testResultDetail))
				return false;
			if (!this.testResultDetail.equals(that.testResultDetail)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		return 0;
	}

	/**
	 * For each field in id order, unset sorts before set, then the values are compared, and the
	 * first nonzero result decides. For example, if this has no testName and other has one, the
	 * result is false compared with true, which is -1. Objects of different classes are ordered by
	 * class name.
	 */
	public int compareTo(TestResult other) {
		if (!getClass().equals(other.getClass())) {
			return getClass().getName().compareTo(other.getClass().getName());
		}
		int lastComparison = 0;
		TestResult typedOther = other;

		lastComparison = Boolean.valueOf(isSetTestName()).compareTo(
				Boolean.valueOf(typedOther.isSetTestName()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetTestName()) {
			lastComparison = TBaseHelper.compareTo(this.testName,
					typedOther.testName);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}

		lastComparison = Boolean.valueOf(isSetTestResult()).compareTo(
				Boolean.valueOf(typedOther.isSetTestResult()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetTestResult()) {
			lastComparison = TBaseHelper.compareTo(this.testResult,
					typedOther.testResult);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}

		lastComparison = Boolean.valueOf(isSetTestResultDetail()).compareTo(
				Boolean.valueOf(typedOther.isSetTestResultDetail()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetTestResultDetail()) {
			lastComparison = TBaseHelper.compareTo(this.testResultDetail,
					typedOther.testResultDetail);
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
	 * Fields are read until the STOP marker (type 0). A field is stored only when both its id and
	 * its wire type match, and anything else is skipped. Fields missing from the input keep
	 * whatever value this object already held, because nothing is cleared first.
	 */
	public void read(TProtocol iprot) throws TException {
		iprot.readStructBegin();
		while (true) {
			TField field = iprot.readFieldBegin();
			if (field.type == 0) {
				break;
			}
			switch (field.id) {
			case 1:
				if (field.type == 11) {
					this.testName = iprot.readString();
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			case 2:
				if (field.type == 2) {
					this.testResult = iprot.readBool();
					// Marks the boolean as present so compareTo and isSet see it.
					setTestResultIsSet(true);
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			case 3:
				if (field.type == 11) {
					this.testResultDetail = iprot.readString();
				} else {
					TProtocolUtil.skip(iprot, field.type);
				}
				break;
			default:
				TProtocolUtil.skip(iprot, field.type);
			}

			iprot.readFieldEnd();
		}

		iprot.readStructEnd();

		validate();
	}

	/**
	 * Null strings are left out of the output, while testResult is always written whatever its bit
	 * says. The closing field stop is what ends the loop in read.
	 */
	public void write(TProtocol oprot) throws TException {
		validate();

		oprot.writeStructBegin(STRUCT_DESC);
		if (this.testName != null) {
			oprot.writeFieldBegin(TEST_NAME_FIELD_DESC);
			oprot.writeString(this.testName);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldBegin(TEST_RESULT_FIELD_DESC);
		oprot.writeBool(this.testResult);
		oprot.writeFieldEnd();
		if (this.testResultDetail != null) {
			oprot.writeFieldBegin(TEST_RESULT_DETAIL_FIELD_DESC);
			oprot.writeString(this.testResultDetail);
			oprot.writeFieldEnd();
		}
		oprot.writeFieldStop();
		oprot.writeStructEnd();
	}

	/**
	 * All three fields are printed, missing strings appear as null, and testResult is shown
	 * whether or not it is set.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder("TestResult(");

		boolean first = true;
		sb.append("testName:");
		if (this.testName == null)
			sb.append("null");
		else {
			sb.append(this.testName);
		}
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("testResult:");
		sb.append(this.testResult);

		first = false;
		if (!first)
			sb.append(", ");
		sb.append("testResultDetail:");
		if (this.testResultDetail == null)
			sb.append("null");
		else {
			sb.append(this.testResultDetail);
		}
		first = false;
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Has no checks, so read accepts input and write sends data with any combination of fields
	 * missing.
	 */
	public void validate() throws TException {
	}

	/**
	 * Writes the Thrift compact encoding straight onto the object stream, and any TException is
	 * wrapped in an IOException.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			write(new TCompactProtocol(new TIOStreamTransport(out)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		try {
			// Field initializers do not run when a Serializable class is deserialized, so the
			// BitSet must be created here before read sets its bit.
			this.__isset_bit_vector = new BitSet(1);
			read(new TCompactProtocol(new TIOStreamTransport(in)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}
}
