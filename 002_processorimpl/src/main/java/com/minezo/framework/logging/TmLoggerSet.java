/*
 * A holder for the warn logger, set once when made.
 */
package com.minezo.framework.logging;

import com.minezo.util.logger.TmLogger;

public class TmLoggerSet {
   public final TmLogger warn;

   public TmLoggerSet(TmLogger warn) {
      this.warn = warn;
   }
}
