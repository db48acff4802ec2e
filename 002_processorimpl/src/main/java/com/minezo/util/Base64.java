/*
 * Decodes standard Base64 with the JDK decoder, rethrowing malformed-input errors as checked
 * TmDataException.
 */
package com.minezo.util;

public class Base64 {
   public static byte[] decode(String text) throws TmDataException {
      try {
         return java.util.Base64.getDecoder().decode(text);
      } catch (IllegalArgumentException ex) {
         throw new TmDataException("not base64", ex);
      }
   }
}
