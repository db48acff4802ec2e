package com.minezo.framework.keeper;

import com.minezo.util.logger.TmLogger;

public class Keeper {
   /**
    * Where bad stored data (settings, messages) is reported.
    */
   public final TmLogger dataProblem;

   public Keeper(TmLogger dataProblem) {
      this.dataProblem = dataProblem;
   }
}
