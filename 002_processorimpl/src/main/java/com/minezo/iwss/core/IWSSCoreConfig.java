package com.minezo.iwss.core;

public class IWSSCoreConfig {
   /**
    * Whether an additional message file goes along with a message.
    */
   public enum VER_ADDTL {
      no, yes;

      public static String[] valArray() {
         String[] names = new String[values().length];
         for (VER_ADDTL value : values()) {
            names[value.ordinal()] = value.name();
         }
         return names;
      }
   }
}
