/*
 * Each maker joins the prefix to the key as is, with no separator.
 */
package com.minezo.framework.config;

/**
 * Makes config items whose keys start with this manager's prefix (its parent's prefix first).
 */
public class ConfigItemMgr {
   public static final ConfigItemMgr ROOT_CFGMGR = new ConfigItemMgr("");

   private final String m_prefix;

   private ConfigItemMgr(String prefix) {
      m_prefix = prefix;
   }

   /**
    * name is not used in the prefix; nesting concatenates, e.g. a parent prefix "a." plus "b."
    * gives "a.b.", and key "x" becomes "a.b.x".
    */
   public static ConfigItemMgr make(ConfigItemMgr parent, String name, String prefix) {
      return new ConfigItemMgr(parent.m_prefix + prefix);
   }

   public BoolConfigItem makeBool(String key, boolean dflt) {
      return new BoolConfigItem(m_prefix + key, dflt);
   }

   public IntConfigItem makeInt(String key, int dflt) {
      return new IntConfigItem(m_prefix + key, dflt);
   }

   public StrConfigItem makeStr(String key) {
      // Gives no default, and any value is accepted.
      return makeStr(key, null, null);
   }

   public StrConfigItem makeStr(String key, String dflt) {
      return makeStr(key, dflt, null);
   }

   public StrConfigItem makeStr(String key, String dflt, String[] allowed) {
      return new StrConfigItem(m_prefix + key, dflt, allowed);
   }

   public FileConfigItem makeFile(String key, int flags) {
      return new FileConfigItem(m_prefix + key, flags);
   }
}
