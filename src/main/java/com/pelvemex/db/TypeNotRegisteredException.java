/*
 * Checked IOException subtype with optional message, so handlers that catch IOException also catch
 * it.
 */
package com.pelvemex.db;

import java.io.IOException;

public class TypeNotRegisteredException extends IOException {
   private static final long serialVersionUID = -1889698404801730677L;

   public TypeNotRegisteredException() {
   }

   public TypeNotRegisteredException(String message) {
      super(message);
   }
}
