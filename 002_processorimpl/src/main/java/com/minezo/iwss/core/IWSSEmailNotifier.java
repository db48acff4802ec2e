package com.minezo.iwss.core;

import com.minezo.framework.config.BoolConfigItem;
import com.minezo.framework.config.ConfigUtil;
import com.minezo.framework.config.FileConfigItem;
import com.minezo.framework.config.StrConfigItem;
import com.minezo.framework.keeper.Keeper;
import com.minezo.framework.msgs.Msgs;
import com.minezo.util.MsgFmt;
import com.minezo.util.Props;

import java.io.File;
import java.util.Map;

/**
 * Queues one kind of notice mail on an IWSSEmail, its settings read once when it is made.
 */
public class IWSSEmailNotifier {
   private final IWSSEmail m_email;
   private final String m_subject;
   private final String m_body;
   private final boolean m_enabled;

   private IWSSEmailNotifier(IWSSEmail email, String subject, String body, boolean enabled) {
      m_email = email;
      m_subject = subject;
      m_body = body;
      m_enabled = enabled;
   }

   /**
    * @param addtl when "yes", the text of addtlFile is appended to the body
    */
   public static IWSSEmailNotifier make(Keeper keeper, Props props, IWSSEmail email, Msgs msgs,
         String subject, String body, BoolConfigItem enabled, StrConfigItem addtl, FileConfigItem addtlFile) {
      File file = addtlFile.getValue(keeper.dataProblem, props);
      if (IWSSCoreConfig.VER_ADDTL.yes.name().equals(addtl.getValue(keeper.dataProblem, props)) && null != file) {
         body = body + "\n" + ConfigUtil.readFile(keeper.dataProblem, file);
      }
      return new IWSSEmailNotifier(email, subject, body, enabled.getValue(keeper.dataProblem, props));
   }

   /**
    * Queues the mail with the tokens of its subject and body filled from values; does nothing when
    * the notice is off.
    */
   public void enqueueEmailMsg(Map<Character, MsgFmt.TokenValue> values) {
      if (m_enabled) {
         m_email.enqueue(MsgFmt.format(m_subject, values), MsgFmt.format(m_body, values));
      }
   }
}
