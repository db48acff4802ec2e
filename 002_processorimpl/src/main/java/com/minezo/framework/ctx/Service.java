/*
 * Pairs a token with an object checked to be of its class, so a caller can cast getService() to
 * that class.
 */
package com.minezo.framework.ctx;

public final class Service {
   final ServiceToken m_token;
   private final Object m_service;

   /**
    * Being private, the constructor makes every Service come through make and so pass its check.
    */
   private Service(ServiceToken token, Object service) {
      m_token = token;
      m_service = service;
   }

   /**
    * @throws IncompatibleServiceException when service is not of the token's class
    */
   public static Service make(ServiceToken token, Object service) throws IncompatibleServiceException {
      if (!token.m_class.isInstance(service)) {
         throw new IncompatibleServiceException("service " + token.m_name + " must be a " + token.m_class.getName());
      }
      return new Service(token, service);
   }

   public Object getService() {
      return m_service;
   }
}
