/*
 * A boolean setting that accepts only true or false, in any case; anything else makes ConfigItem
 * log the value and use the default.
 */
package com.minezo.framework.config;

public class BoolConfigItem extends ConfigItem<Boolean> {
   BoolConfigItem(String key, boolean dflt) {
      super(key, dflt);
   }

   Boolean parse(String text) {
      if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
         throw new IllegalArgumentException("not true or false");
      }
      return Boolean.valueOf(text);
   }
}
