/*
 * Callback that receives the parameters of a performed import as strings.
 */
package com.minezo.util;

public interface ImportListener {
   void importPerformed(String[] params);
}
