package com.minezo.framework.config;

import com.minezo.util.logger.TmLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ConfigUtil {
   public static final int FILE_MUST_EXIST_READABLE = 1;

   /**
    * @return the file's text, or "" when it can't be read (logged to problemLogger)
    */
   public static String readFile(TmLogger problemLogger, File file) {
      try {
         return Files.readString(file.toPath());
      } catch (IOException ex) {
         problemLogger.log("ConfigUtil.readFile: cannot read " + file, new Object[]{ex});
         return "";
      }
   }
}
