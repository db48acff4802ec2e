package com.minezo.framework.config;

import java.io.File;

/**
 * A file path; with ConfigUtil.FILE_MUST_EXIST_READABLE, a path that is not a readable file counts
 * as not set.
 */
public class FileConfigItem extends ConfigItem<File> {
   private final int m_flags;

   FileConfigItem(String key, int flags) {
      super(key, null);
      m_flags = flags;
   }

   File parse(String text) {
      File file = new File(text);
      if (0 != (m_flags & ConfigUtil.FILE_MUST_EXIST_READABLE) && !(file.isFile() && file.canRead())) {
         throw new IllegalArgumentException("not a readable file");
      }
      return file;
   }
}
