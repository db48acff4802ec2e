package com.minezo.iwss.jscan.processorimpl;

import com.minezo.framework.config.ConfigItem;
import com.minezo.framework.config.ConfigUtil;
import com.minezo.framework.config.FileConfigItem;
import com.minezo.framework.config.IntConfigItem;
import com.minezo.framework.config.StrConfigItem;
import com.minezo.framework.keeper.Keeper;
import com.minezo.framework.msgs.Msgs;
import com.minezo.iwss.core.IWSSCoreConfig;
import com.minezo.util.MsgFmt;
import com.minezo.util.Props;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Gives the block page shown to a user: the page file set for the user's domain, else the default
 * page file.
 */
public class BlockedResponseMsgFormatter {
   private final Keeper m_keeper;
   private final File m_defaultFile;
   private final File m_addtlFile;
   private final Map<String, File> m_domainFiles;

   private BlockedResponseMsgFormatter(Keeper keeper, File defaultFile, File addtlFile, Map<String, File> domainFiles) {
      m_keeper = keeper;
      m_defaultFile = defaultFile;
      m_addtlFile = addtlFile;
      m_domainFiles = domainFiles;
   }

   /**
    * @param domainsThenFiles the domain items (StrConfigItem), then the page file items
    *    (FileConfigItem) in the same index order; only the first domainNum pairs are used
    */
   public static BlockedResponseMsgFormatter make(Keeper keeper, Props props, Msgs msgs,
         FileConfigItem defaultFile, StrConfigItem addtl, FileConfigItem addtlFile, IntConfigItem domainNum,
         ConfigItem<?>... domainsThenFiles) {
      int slots = domainsThenFiles.length / 2;
      int num = Math.min(domainNum.getValue(keeper.dataProblem, props), slots);
      Map<String, File> domainFiles = new HashMap<String, File>();
      for (int i = 0; i < num; i++) {
         String domain = ((StrConfigItem) domainsThenFiles[i]).getValue(keeper.dataProblem, props);
         File file = ((FileConfigItem) domainsThenFiles[slots + i]).getValue(keeper.dataProblem, props);
         if (null != domain && null != file) {
            domainFiles.put(domain, file);
         }
      }
      boolean withAddtl = IWSSCoreConfig.VER_ADDTL.yes.name().equals(addtl.getValue(keeper.dataProblem, props));
      return new BlockedResponseMsgFormatter(keeper, defaultFile.getValue(keeper.dataProblem, props),
            withAddtl ? addtlFile.getValue(keeper.dataProblem, props) : null, domainFiles);
   }

   /**
    * @return the block page for a user of userDomain, the additional file appended when it is on,
    *    with its tokens filled from values; null when no page file is set
    */
   public String formatResponse(String userDomain, Map<Character, MsgFmt.TokenValue> values) {
      File page = m_domainFiles.getOrDefault(userDomain, m_defaultFile);
      if (null == page) {
         return null;
      }
      String text = ConfigUtil.readFile(m_keeper.dataProblem, page);
      if (null != m_addtlFile) {
         text = text + "\n" + ConfigUtil.readFile(m_keeper.dataProblem, m_addtlFile);
      }
      return MsgFmt.format(text, values);
   }
}
