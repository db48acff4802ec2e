/*
 * Holds one service per token; registering under a token already used replaces the earlier
 * service.
 */
package com.minezo.framework.ctx;

import java.util.HashMap;
import java.util.Map;

/**
 * The services of one context, each found by its token.
 */
public class Ctx {
   /**
    * ServiceToken defines no equals or hashCode, so a lookup needs the same token object, not one
    * with an equal name and class.
    */
   private final Map<ServiceToken, Service> m_services = new HashMap<ServiceToken, Service>();

   public synchronized void register(Service service) {
      m_services.put(service.m_token, service);
   }

   public synchronized Service get(ServiceToken token) throws ServiceNotFoundException {
      Service service = m_services.get(token);
      if (null == service) {
         throw new ServiceNotFoundException("no service " + token.m_name);
      }
      return service;
   }
}
