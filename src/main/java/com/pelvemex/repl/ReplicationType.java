/*
 * Lists the two replication kinds that getType returns, each with a numeric code, and parses them
 * by exact name.
 */
package com.pelvemex.repl;

public enum ReplicationType {
    ASYNC(1),
    CLOUD(2);

     private final int value;

     private ReplicationType(int value) {
         this.value = value;
     }

     public int getValue() {
         return value;
     }

     public static ReplicationType toReplicationType(String type) {
         // Case-sensitive match on the constant name, not the code: CLOUD parses, while cloud, 2,
         // null and empty input throw.
         if (type == null || type.length() == 0) {
             throw new IllegalArgumentException("unknown code");
         }

         if (type.equals(ASYNC.name())) {
             return ASYNC;
         }

         if (type.equals(CLOUD.name())) {
             return CLOUD;
         }

         throw new IllegalArgumentException("unknown code");
     }
}
