package com.minezo.framework.config;

import com.minezo.util.Props;
import com.minezo.util.logger.TmLogger;

/**
 * A setting read from Props under its full key. A value that doesn't parse is logged to the problem
 * logger, and the default is used.
 */
public abstract class ConfigItem<T> {
   private final String m_key;
   private final T m_dflt;

   ConfigItem(String key, T dflt) {
      m_key = key;
      m_dflt = dflt;
   }

   public T getValue(TmLogger problemLogger, Props props) {
      return getValue(problemLogger, props, m_dflt);
   }

   public T getValue(TmLogger problemLogger, Props props, T dflt) {
      String text = props.getProperty(m_key);
      if (null == text) {
         return dflt;
      }
      try {
         return parse(text.trim());
      } catch (IllegalArgumentException ex) {
         problemLogger.log("ConfigItem " + m_key + ": bad value \"" + text + "\", the default is used", new Object[]{ex});
         return dflt;
      }
   }

   /**
    * @throws IllegalArgumentException when text is not a valid value
    */
   abstract T parse(String text);
}
