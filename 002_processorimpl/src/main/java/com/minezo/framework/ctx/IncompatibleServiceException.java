/*
 * Thrown by Service.make when the object is not of the token's class.
 */
package com.minezo.framework.ctx;

public class IncompatibleServiceException extends Exception {
   public IncompatibleServiceException(String message) {
      super(message);
   }
}
