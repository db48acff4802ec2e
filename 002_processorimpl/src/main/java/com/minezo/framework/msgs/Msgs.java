package com.minezo.framework.msgs;

import com.minezo.util.logger.TmLogger;

import java.util.Properties;

/**
 * A message set: localized texts keyed "group.id", e.g. "processor.ms001".
 */
public class Msgs {
   private final Properties m_texts;

   public Msgs(Properties texts) {
      m_texts = texts;
   }

   /**
    * @return the localized text of msg, else its built-in text
    */
   public String getMessage(TmLogger logger, Msg msg) {
      return m_texts.getProperty(msg.m_key, msg.m_text);
   }

   public static class Mgr {
      private final String m_group;

      private Mgr(String group) {
         m_group = group;
      }

      public static Mgr get(String group) {
         return new Mgr(group);
      }

      public Msg makeMsg(String id, String text) {
         return new Msg(m_group + "." + id, text);
      }
   }

   public static class Msg {
      private final String m_key;
      private final String m_text;

      private Msg(String key, String text) {
         m_key = key;
         m_text = text;
      }
   }
}
