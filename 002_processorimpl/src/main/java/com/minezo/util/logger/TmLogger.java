package com.minezo.util.logger;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs warnings to the java.util.logging logger of the given name.
 */
public class TmLogger {
   private final Logger m_logger;

   public TmLogger(String name) {
      m_logger = Logger.getLogger(name);
   }

   public void log(String msg, Object[] params) {
      m_logger.log(Level.WARNING, msg + " " + Arrays.toString(params));
   }
}
