/*
 * Thrown by Ctx.get when no service is registered under the token.
 */
package com.minezo.framework.ctx;

public class ServiceNotFoundException extends Exception {
   public ServiceNotFoundException(String message) {
      super(message);
   }
}
