/*
 * Holds a 128-bit identifier as two signed 64-bit halves and moves it through Apache Thrift
 * protocols. Each half has a set flag in a shared bit vector. The setters and constructors raise
 * these flags, and `read` raises one for each half it decodes. `write` always emits both halves
 * whatever the flags say. Java serialization is routed through the same `read`/`write` pair over
 * the compact protocol. The `_Fields` enum maps wire ids and names to the two halves for the
 * generic accessors, `compareTo` and the static metadata map.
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

public class FsUuid implements TBase<FsUuid, FsUuid._Fields>, Serializable, Cloneable {
   private static final TStruct STRUCT_DESC = new TStruct("FsUuid");
   /**
    * Type code 10 is Thrift's I64 type. The short is the field id written on the wire, and it must
    * match the ids that `read` switches on and the ids in `_Fields`.
    */
   private static final TField UUID_LOW_FIELD_DESC = new TField("uuidLow", (byte)10, (short)1);
   private static final TField UUIDHIGH_FIELD_DESC = new TField("uuidhigh", (byte)10, (short)2);
   public long uuidLow;
   public long uuidhigh;
   /**
    * Bit positions in `__isset_bit_vector`. The accessors below use the literals 0 and 1, which
    * must stay in step with these constants.
    */
   private static final int __UUIDLOW_ISSET_ID = 0;
   private static final int __UUIDHIGH_ISSET_ID = 1;
   /**
    * A primitive long cannot be null, so presence is tracked here instead. A half explicitly set
    * to 0 still counts as set.
    */
   private BitSet __isset_bit_vector;
   public static final Map<FsUuid._Fields, FieldMetaData> metaDataMap;

   public FsUuid() {
      this.__isset_bit_vector = new BitSet(2);
   }

   public FsUuid(long uuidLow, long uuidhigh) {
      this();
      this.uuidLow = uuidLow;
      this.setUuidLowIsSet(true);
      this.uuidhigh = uuidhigh;
      this.setUuidhighIsSet(true);
   }

   /**
    * The target vector is cleared and then or-ed with the source's, so the copy gets its own
    * BitSet rather than sharing the source's.
    */
   public FsUuid(FsUuid other) {
      this.__isset_bit_vector = new BitSet(2);
      this.__isset_bit_vector.clear();
      this.__isset_bit_vector.or(other.__isset_bit_vector);
      this.uuidLow = other.uuidLow;
      this.uuidhigh = other.uuidhigh;
   }

   public FsUuid deepCopy() {
      return new FsUuid(this);
   }

   /**
    * Drops both flags and zeroes both values, so `equals` and `write` then see 0 for each half.
    */
   public void clear() {
      this.setUuidLowIsSet(false);
      this.uuidLow = 0L;
      this.setUuidhighIsSet(false);
      this.uuidhigh = 0L;
   }

   public long getUuidLow() {
      return this.uuidLow;
   }

   /**
    * Returns `this` for chaining, for example `new FsUuid().setUuidLow(1).setUuidhigh(2)` leaves
    * both halves set.
    */
   public FsUuid setUuidLow(long uuidLow) {
      this.uuidLow = uuidLow;
      this.setUuidLowIsSet(true);
      return this;
   }

   public void unsetUuidLow() {
      this.__isset_bit_vector.clear(0);
   }

   public boolean isSetUuidLow() {
      return this.__isset_bit_vector.get(0);
   }

   public void setUuidLowIsSet(boolean value) {
      this.__isset_bit_vector.set(0, value);
   }

   public long getUuidhigh() {
      return this.uuidhigh;
   }

   public FsUuid setUuidhigh(long uuidhigh) {
      this.uuidhigh = uuidhigh;
      this.setUuidhighIsSet(true);
      return this;
   }

   public void unsetUuidhigh() {
      this.__isset_bit_vector.clear(1);
   }

   public boolean isSetUuidhigh() {
      return this.__isset_bit_vector.get(1);
   }

   public void setUuidhighIsSet(boolean value) {
      this.__isset_bit_vector.set(1, value);
   }

   /**
    * A null value only drops the flag and leaves the stored long in place. A non-null value must
    * be a `Long`, or the cast throws `ClassCastException`.
    */
   public void setFieldValue(FsUuid._Fields field, Object value) {
      switch(field) {
      case UUID_LOW:
         if (value == null) {
            this.unsetUuidLow();
         } else {
            this.setUuidLow((Long)value);
         }
         break;
      case UUIDHIGH:
         if (value == null) {
            this.unsetUuidhigh();
         } else {
            this.setUuidhigh((Long)value);
         }
      }

   }

   /**
    * Returns the boxed stored value whether or not the field is set, so an unset half reads as its
    * last value, or 0 if it was never assigned.
    */
   public Object getFieldValue(FsUuid._Fields field) {
      switch(field) {
      case UUID_LOW:
         return this.getUuidLow();
      case UUIDHIGH:
         return this.getUuidhigh();
      default:
         throw new IllegalStateException();
      }
   }

   /**
    * A null field throws `IllegalArgumentException` rather than returning false.
    */
   public boolean isSet(FsUuid._Fields field) {
      if (field == null) {
         throw new IllegalArgumentException();
      } else {
         switch(field) {
         case UUID_LOW:
            return this.isSetUuidLow();
         case UUIDHIGH:
            return this.isSetUuidhigh();
         default:
            throw new IllegalStateException();
         }
      }
   }

   public boolean equals(Object that) {
      if (that == null) {
         return false;
      } else {
         return that instanceof FsUuid ? this.equals((FsUuid)that) : false;
      }
   }

   /**
    * Both halves are compared unconditionally, and the set flags play no part. An unset half
    * holding 0 therefore equals a set half holding 0.
    */
   public boolean equals(FsUuid that) {
      if (that == null) {
         return false;
      } else {
         boolean this_present_uuidLow = true;
         boolean that_present_uuidLow = true;
         if (this_present_uuidLow || that_present_uuidLow) {
            if (!this_present_uuidLow || !that_present_uuidLow) {
               return false;
            }

            if (this.uuidLow != that.uuidLow) {
               return false;
            }
         }

         boolean this_present_uuidhigh = true;
         boolean that_present_uuidhigh = true;
         if (this_present_uuidhigh || that_present_uuidhigh) {
            if (!this_present_uuidhigh || !that_present_uuidhigh) {
               return false;
            }

            if (this.uuidhigh != that.uuidhigh) {
               return false;
            }
         }

         return true;
      }
   }

   public int hashCode() {
      return 0;
   }

   /**
    * Ordering is by class name first, then, for each half in turn, by set flag and then by value.
    * An unset half sorts before a set one because false precedes true. For example, with both
    * halves set and both lows at 5, highs of 3 versus 7 give a negative result. A null `other`
    * fails at `getClass`.
    */
   public int compareTo(FsUuid other) {
      if (!this.getClass().equals(other.getClass())) {
         return this.getClass().getName().compareTo(other.getClass().getName());
      } else {
         int lastComparison = 0;
         FsUuid typedOther = other;
         lastComparison = Boolean.valueOf(this.isSetUuidLow()).compareTo(typedOther.isSetUuidLow());
         if (lastComparison != 0) {
            return lastComparison;
         } else {
            if (this.isSetUuidLow()) {
               lastComparison = TBaseHelper.compareTo(this.uuidLow, typedOther.uuidLow);
               if (lastComparison != 0) {
                  return lastComparison;
               }
            }

            lastComparison = Boolean.valueOf(this.isSetUuidhigh()).compareTo(typedOther.isSetUuidhigh());
            if (lastComparison != 0) {
               return lastComparison;
            } else {
               if (this.isSetUuidhigh()) {
                  lastComparison = TBaseHelper.compareTo(this.uuidhigh, typedOther.uuidhigh);
                  if (lastComparison != 0) {
                     return lastComparison;
                  }
               }

               return 0;
            }
         }
      }
   }

   public FsUuid._Fields fieldForId(int fieldId) {
      return FsUuid._Fields.findByThriftId(fieldId);
   }

   /**
    * Decodes fields until the stop marker (type 0). Existing values are not cleared first, so a
    * half missing from the input keeps its previous value and flag.
    */
   public void read(TProtocol iprot) throws TException {
      iprot.readStructBegin();

      while(true) {
         TField field = iprot.readFieldBegin();
         if (field.type == 0) {
            iprot.readStructEnd();
            this.validate();
            return;
         }

         // Each known id is accepted only with type 10. Any other type for that id is skipped,
         // which leaves its flag untouched. Unknown ids are skipped too, so extra fields from
         // other writers do not break decoding.
         switch(field.id) {
         case 1:
            if (field.type == 10) {
               this.uuidLow = iprot.readI64();
               this.setUuidLowIsSet(true);
            } else {
               TProtocolUtil.skip(iprot, field.type);
            }
            break;
         case 2:
            if (field.type == 10) {
               this.uuidhigh = iprot.readI64();
               this.setUuidhighIsSet(true);
            } else {
               TProtocolUtil.skip(iprot, field.type);
            }
            break;
         default:
            TProtocolUtil.skip(iprot, field.type);
         }

         iprot.readFieldEnd();
      }
   }

   /**
    * Both halves are written even when unset, so a reader of this output will mark both as set.
    */
   public void write(TProtocol oprot) throws TException {
      this.validate();
      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(UUID_LOW_FIELD_DESC);
      oprot.writeI64(this.uuidLow);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(UUIDHIGH_FIELD_DESC);
      oprot.writeI64(this.uuidhigh);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
   }

   /**
    * Renders as `FsUuid(uuidLow:<n>, uuidhigh:<n>)`, always showing both values regardless of
    * flags.
    */
   public String toString() {
      StringBuilder sb = new StringBuilder("FsUuid(");
      boolean first = true;
      sb.append("uuidLow:");
      sb.append(this.uuidLow);
      first = false;
      if (!first) {
         sb.append(", ");
      }

      sb.append("uuidhigh:");
      sb.append(this.uuidhigh);
      first = false;
      sb.append(")");
      return sb.toString();
   }

   public void validate() throws TException {
   }

   /**
    * Java serialization is delegated to Thrift's compact encoding over the object stream.
    * `TException` is wrapped so callers only see `IOException`.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      try {
         this.write(new TCompactProtocol(new TIOStreamTransport(out)));
      } catch (TException te) {
         throw new IOException(te);
      }
   }

   /**
    * Deserialization does not run the constructors, so the bit vector is created here before
    * `read` starts setting flags on it.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      try {
         this.__isset_bit_vector = new BitSet(1);
         this.read(new TCompactProtocol(new TIOStreamTransport(in)));
      } catch (TException te) {
         throw new IOException(te);
      }
   }

   static {
      // Requirement code 3 is Thrift's default requirement type, and value type 10 is I64.
      // Registering the map with `FieldMetaData` makes it available to Thrift's reflection by
      // class.
      Map<FsUuid._Fields, FieldMetaData> tmpMap = new EnumMap<>(FsUuid._Fields.class);
      tmpMap.put(FsUuid._Fields.UUID_LOW, new FieldMetaData("uuidLow", (byte)3, new FieldValueMetaData((byte)10)));
      tmpMap.put(FsUuid._Fields.UUIDHIGH, new FieldMetaData("uuidhigh", (byte)3, new FieldValueMetaData((byte)10)));
      metaDataMap = Collections.unmodifiableMap(tmpMap);
      FieldMetaData.addStructMetaDataMap(FsUuid.class, metaDataMap);
   }

   public static enum _Fields implements TFieldIdEnum {
      UUID_LOW((short)1, "uuidLow"),
      UUIDHIGH((short)2, "uuidhigh");

      /**
       * Filled in the enum's static block after both constants exist. It is keyed by the
       * exact-case wire names.
       */
      private static final Map<String, FsUuid._Fields> byName = new HashMap<>();
      private final short _thriftId;
      private final String _fieldName;

      /**
       * Returns null for any id other than 1 or 2. `fieldForId` passes that null straight to its
       * caller.
       */
      public static FsUuid._Fields findByThriftId(int fieldId) {
         switch(fieldId) {
         case 1:
            return UUID_LOW;
         case 2:
            return UUIDHIGH;
         default:
            return null;
         }
      }

      /**
       * Same lookup as `findByThriftId`, but an unknown id, for example 3, throws
       * `IllegalArgumentException` naming that id.
       */
      public static FsUuid._Fields findByThriftIdOrThrow(int fieldId) {
         FsUuid._Fields fields = findByThriftId(fieldId);
         if (fields == null) {
            throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
         } else {
            return fields;
         }
      }

      /**
       * Matches only "uuidLow" or "uuidhigh" exactly as spelled, and returns null for any other
       * name, including null.
       */
      public static FsUuid._Fields findByName(String name) {
         return byName.get(name);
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

      static {
         for (FsUuid._Fields field : EnumSet.allOf(FsUuid._Fields.class)) {
            byName.put(field.getFieldName(), field);
         }

      }
   }
}
