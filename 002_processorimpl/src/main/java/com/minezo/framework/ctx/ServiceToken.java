package com.minezo.framework.ctx;

/**
 * The key under which a service of the given class is registered in a Ctx.
 */
public final class ServiceToken {
   final String m_name;
   final Class<?> m_class;

   public ServiceToken(String name, Class<?> serviceClass) {
      m_name = name;
      m_class = serviceClass;
   }
}
