/*
 * A string setting, optionally limited to a list of values.
 */
package com.minezo.framework.config;

import java.util.Arrays;

public class StrConfigItem extends ConfigItem<String> {
   private final String[] m_allowed;

   /**
    * @param allowed the only values accepted, or null for any
    */
   StrConfigItem(String key, String dflt, String[] allowed) {
      super(key, dflt);
      m_allowed = allowed;
   }

   String parse(String text) {
      // Matching is exact and case-sensitive after ConfigItem trims the text; e.g. with allowed
      // {no, yes}, "Yes" is rejected and the default is used.
      if (null != m_allowed && !Arrays.asList(m_allowed).contains(text)) {
         throw new IllegalArgumentException("not one of " + Arrays.toString(m_allowed));
      }
      return text;
   }
}
