/*
 * Checked exception for bad data, built from a message and cause.
 */
package com.minezo.util;

public class TmDataException extends Exception {
   public TmDataException(String message, Throwable cause) {
      super(message, cause);
   }
}
