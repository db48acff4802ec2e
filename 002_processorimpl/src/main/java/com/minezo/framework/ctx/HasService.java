/*
 * Implementations give a Service for the object, or throw IncompatibleServiceException.
 */
package com.minezo.framework.ctx;

public interface HasService {
   Service asService() throws IncompatibleServiceException;
}
