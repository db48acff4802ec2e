/*
 * Text that Integer.valueOf rejects throws NumberFormatException, so ConfigItem falls back to the
 * default.
 */
package com.minezo.framework.config;

public class IntConfigItem extends ConfigItem<Integer> {
   IntConfigItem(String key, int dflt) {
      super(key, dflt);
   }

   Integer parse(String text) {
      return Integer.valueOf(text);
   }
}
