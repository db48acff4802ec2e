package com.minezo.util;

import java.util.Map;

public class MsgFmt {
   /**
    * @return text with each %X token whose X is a key of values replaced by that value; other
    *    tokens stay as they are
    */
   public static String format(String text, Map<Character, TokenValue> values) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < text.length(); i++) {
         TokenValue value = ('%' == text.charAt(i) && i + 1 < text.length()) ? values.get(text.charAt(i + 1)) : null;
         if (null == value) {
            sb.append(text.charAt(i));
         } else {
            sb.append(value);
            i++;
         }
      }
      return sb.toString();
   }

   public static class TokenValue {
      private final String m_value;

      public TokenValue(String value) {
         m_value = value;
      }

      public String toString() {
         return m_value;
      }
   }
}
