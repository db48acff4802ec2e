/*
 * Gathers the Javascan processing settings under the "process." configuration sub-tree and turns
 * them into three ready-made helpers: an emailer for blocked downloads, a formatter for block
 * responses, and a listener that emails when a new certificate is stored. make() reads props and
 * the message catalog once and builds each helper. It then seals them into an instance whose
 * fields never change. The instance is registered in a Ctx through asService() and fetched back
 * with in(ctx), so callers never build helpers themselves. The public static config items are the
 * keys the helpers read, so renaming a key string changes which stored setting is used.
 */
package com.minezo.iwss.jscan.processorimpl;

import com.minezo.framework.config.BoolConfigItem;
import com.minezo.framework.config.ConfigItemMgr;
import com.minezo.framework.config.ConfigUtil;
import com.minezo.framework.config.FileConfigItem;
import com.minezo.framework.config.IntConfigItem;
import com.minezo.framework.config.StrConfigItem;
import com.minezo.framework.ctx.Ctx;
import com.minezo.framework.ctx.HasService;
import com.minezo.framework.ctx.IncompatibleServiceException;
import com.minezo.framework.ctx.Service;
import com.minezo.framework.ctx.ServiceNotFoundException;
import com.minezo.framework.ctx.ServiceToken;
import com.minezo.framework.keeper.Keeper;
import com.minezo.framework.logging.TmLoggerSet;
import com.minezo.framework.msgs.Msgs;
import com.minezo.iwss.core.IWSSCoreConfig;
import com.minezo.iwss.core.IWSSEmail;
import com.minezo.iwss.core.IWSSEmailNotifier;
import com.minezo.iwss.core.IWSSSessionInfo;
import com.minezo.util.Base64;
import com.minezo.util.ImportListener;
import com.minezo.util.MsgFmt;
import com.minezo.util.Props;
import com.minezo.util.TmDataException;
import com.minezo.util.logger.TmLogger;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * This class allows the config of jscan parameters that were set elsewhere to be used in processor.
 */
public class JscanProcessorConfig implements HasService {
   //technical note: There's no internal synchronization in this class.  Threadsafety relies on the objects referred to
   //by the "final" members being immutable themselves (or effectively immutable).
   private static final Msgs.Mgr ms_msgMgr = Msgs.Mgr.get("processor");

   /**
    * Each message pairs a catalog id in the "processor" set with the default text; callers resolve
    * them through Msgs.getMessage, so the text actually used may come from the catalog rather than
    * these literals.
    */
   private static final Msgs.Msg MSG_NEW_CERT_EMAIL_SUBJECT = ms_msgMgr.makeMsg("ms001", "IWSS Javascan: new certificate stored");
   private static final Msgs.Msg MSG_NEW_CERT_EMAIL_BODY = ms_msgMgr.makeMsg("mb001", "A new code signing certificate has been added to the inactive certificate store on %Y:\nOrigin URI: %U\nCertificate:\n%W");
   private static final Msgs.Msg MSG_BLOCKED_FILE_EMAIL_SUBJECT = ms_msgMgr.makeMsg("ms002", "IWSS Javascan: File blocked");
   private static final Msgs.Msg MSG_BLOCKED_FILE_EMAIL_BODY = ms_msgMgr.makeMsg("mb002", "IWSS MMC: An executable file being downloaded on %Y by %N from %U was blocked by policy \"%Z\": %X");
   private static final Msgs.Msg MSG_BLOCKED_FILE_RESPONSE = ms_msgMgr.makeMsg("mb003", "IWSS MMC: The executable file being downloaded has been blocked by policy \"%Z\": %X");
   private static final Msgs.Msg MSG_NEW_CERT_INFO_SUBJECT_DN = ms_msgMgr.makeMsg("m001", "Subject DN");
   private static final Msgs.Msg MSG_NEW_CERT_INFO_ISSUER_DN = ms_msgMgr.makeMsg("m002", "Issuer DN");
   private static final Msgs.Msg MSG_NEW_CERT_INFO_SERIAL_NUMBER= ms_msgMgr.makeMsg("m003", "Serial Number");

   // This config key is just for determining which storage sub-tree to use
   private static final ConfigItemMgr ms_cfgMgr = ConfigItemMgr.make(ConfigItemMgr.ROOT_CFGMGR,
         "JscanProcessorConfig", "process.");

   /**
    * Both email additional-message items, and the response one, default to the VER_ADDTL.no
    * constant name, so their verifier (valArray) accepts the default.
    */
   public static final String DEFAULT_BLOCK_EMAIL_ADDTL_MSG = IWSSCoreConfig.VER_ADDTL.no.name(); // don't send file along with msg by default


   /**
    * Defaults to true, so blocked-file emails are on unless the setting is turned off; the flag is
    * handed to the notifier rather than checked here.
    */
   public static final BoolConfigItem CFG_PROCESS_EMAIL_ON_BLOCK
                             = ms_cfgMgr.makeBool("email_on_block", true);
   /**
    * Defaults to null, which makeBlockedFileNotifier treats as "use the catalog body"; a non-null
    * value must be base64 text, because it is decoded before use.
    */
   public static final StrConfigItem CFG_PROCESS_BLOCK_EMAIL_MSG
                             = ms_cfgMgr.makeStr("block_email_msg", null);
   // note that the StrConfigItem below has a special verifier
   public static final StrConfigItem CFG_PROCESS_BLOCK_EMAIL_ADDTL_MSG
                             = ms_cfgMgr.makeStr("block_email_addtl_msg", DEFAULT_BLOCK_EMAIL_ADDTL_MSG, IWSSCoreConfig.VER_ADDTL.valArray());
   /**
    * Created with FILE_MUST_EXIST_READABLE, so a configured path is only accepted if the file
    * exists and can be read.
    */
   public static final FileConfigItem CFG_PROCESS_BLOCK_EMAIL_MSG_FILE
                             = ms_cfgMgr.makeFile("block_email_addtl_msg_file", ConfigUtil.FILE_MUST_EXIST_READABLE);

   /**
    * Same default as the email variant, kept as a separate constant so the two can diverge.
    */
   public static final String DEFAULT_BLOCK_RESPONSE_ADDTL_MSG = IWSSCoreConfig.VER_ADDTL.no.name();

   /**
    * Restricted to the VER_ADDTL values, like the email additional-message item.
    */
   public static final StrConfigItem CFG_PROCESS_BLOCK_RESPONSE_ADDTL_MSG
                             = ms_cfgMgr.makeStr("block_response_addtl_msg", DEFAULT_BLOCK_RESPONSE_ADDTL_MSG, IWSSCoreConfig.VER_ADDTL.valArray());
   /**
    * Default block-response page file, separate from the additional-message file below; both are
    * passed on to BlockedResponseMsgFormatter.
    */
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_DEF_MSG_FILE
                             = ms_cfgMgr.makeFile("block_response_default_msg_file", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE
                             = ms_cfgMgr.makeFile("block_response_addtl_msg_file", ConfigUtil.FILE_MUST_EXIST_READABLE);

   // This config item is the count of how many domains exist that have used the "user block message" page.
   public static final IntConfigItem CFG_PROCESS_USER_DOMAIN_NUM
                             = ms_cfgMgr.makeInt("user_domain_num", 0);
   // These config items store the user domain names whose defined user pool
   // has been used in the "user block message" page.  Their count will be CFG_PROCESS_USER_DOMAIN_NUM.
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_0
                             = ms_cfgMgr.makeStr("user_domain_0");
   /**
    * Slots 0 through 19 give room for at most twenty domains; CFG_PROCESS_USER_DOMAIN_NUM says how
    * many are in use.
    */
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_1
                             = ms_cfgMgr.makeStr("user_domain_1");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_2
                             = ms_cfgMgr.makeStr("user_domain_2");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_3
                             = ms_cfgMgr.makeStr("user_domain_3");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_4
                             = ms_cfgMgr.makeStr("user_domain_4");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_5
                             = ms_cfgMgr.makeStr("user_domain_5");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_6
                             = ms_cfgMgr.makeStr("user_domain_6");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_7
                             = ms_cfgMgr.makeStr("user_domain_7");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_8
                             = ms_cfgMgr.makeStr("user_domain_8");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_9
                             = ms_cfgMgr.makeStr("user_domain_9");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_10
                             = ms_cfgMgr.makeStr("user_domain_10");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_11
                             = ms_cfgMgr.makeStr("user_domain_11");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_12
                             = ms_cfgMgr.makeStr("user_domain_12");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_13
                             = ms_cfgMgr.makeStr("user_domain_13");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_14
                             = ms_cfgMgr.makeStr("user_domain_14");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_15
                             = ms_cfgMgr.makeStr("user_domain_15");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_16
                             = ms_cfgMgr.makeStr("user_domain_16");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_17
                             = ms_cfgMgr.makeStr("user_domain_17");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_18
                             = ms_cfgMgr.makeStr("user_domain_18");
   public static final StrConfigItem CFG_PROCESS_USER_DOMAIN_19
                             = ms_cfgMgr.makeStr("user_domain_19");
   // These config items store the file path for each user domains' block message page.
   // Their count will be CFG_PROCESS_USER_DOMAIN_NUM.
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_0
                             = ms_cfgMgr.makeFile("user_block_message_domain_0", ConfigUtil.FILE_MUST_EXIST_READABLE);
   /**
    * Index i here pairs by name with CFG_PROCESS_USER_DOMAIN_i; all twenty are also checked with
    * FILE_MUST_EXIST_READABLE.
    */
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_1
                             = ms_cfgMgr.makeFile("user_block_message_domain_1", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_2
                             = ms_cfgMgr.makeFile("user_block_message_domain_2", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_3
                             = ms_cfgMgr.makeFile("user_block_message_domain_3", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_4
                             = ms_cfgMgr.makeFile("user_block_message_domain_4", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_5
                             = ms_cfgMgr.makeFile("user_block_message_domain_5", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_6
                             = ms_cfgMgr.makeFile("user_block_message_domain_6", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_7
                             = ms_cfgMgr.makeFile("user_block_message_domain_7", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_8
                             = ms_cfgMgr.makeFile("user_block_message_domain_8", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_9
                             = ms_cfgMgr.makeFile("user_block_message_domain_9", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_10
                             = ms_cfgMgr.makeFile("user_block_message_domain_10", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_11
                             = ms_cfgMgr.makeFile("user_block_message_domain_11", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_12
                             = ms_cfgMgr.makeFile("user_block_message_domain_12", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_13
                             = ms_cfgMgr.makeFile("user_block_message_domain_13", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_14
                             = ms_cfgMgr.makeFile("user_block_message_domain_14", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_15
                             = ms_cfgMgr.makeFile("user_block_message_domain_15", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_16
                             = ms_cfgMgr.makeFile("user_block_message_domain_16", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_17
                             = ms_cfgMgr.makeFile("user_block_message_domain_17", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_18
                             = ms_cfgMgr.makeFile("user_block_message_domain_18", ConfigUtil.FILE_MUST_EXIST_READABLE);
   public static final FileConfigItem CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_19
                             = ms_cfgMgr.makeFile("user_block_message_domain_19", ConfigUtil.FILE_MUST_EXIST_READABLE);

   /**
    * Mirrors the block defaults for the new-certificate email.
    */
   public static final String DEFAULT_NEW_CERT_EMAIL_ADDTL_MSG = IWSSCoreConfig.VER_ADDTL.no.name(); // don't send file along with msg by default
   /**
    * Defaults to true; it is handed to the new-certificate emailer together with the
    * additional-message and file items.
    */
   public static final BoolConfigItem CFG_PROCESS_EMAIL_ON_NEW_CERT
                             = ms_cfgMgr.makeBool("email_on_new_cert", true);
   // note that the StrConfigItem below has a special verifier
   public static final StrConfigItem CFG_PROCESS_NEW_CERT_EMAIL_ADDTL_MSG
                             = ms_cfgMgr.makeStr("new_cert_email_addtl_msg",
                                   DEFAULT_NEW_CERT_EMAIL_ADDTL_MSG, IWSSCoreConfig.VER_ADDTL.valArray());
   /**
    * Optional readable file for the new-certificate email, paired with the additional-message item
    * above.
    */
   public static final FileConfigItem CFG_PROCESS_NEW_CERT_EMAIL_MSG_FILE
                             = ms_cfgMgr.makeFile("new_cert_email_addtl_msg_file",
                                   ConfigUtil.FILE_MUST_EXIST_READABLE);

   /**
    * One token keys this service in a Ctx; asService() and in(ctx) must use the same token for
    * lookups to succeed.
    */
   private static final ServiceToken SERVICE_TOK
                              = new ServiceToken( "JscanProcessorConfig", JscanProcessorConfig.class);

   /**
    * Set once in the constructor and never reassigned, so every getter call returns the same
    * helper.
    */
   private final IWSSEmailNotifier m_blockedFileNotifier;
   private final BlockedResponseMsgFormatter m_blockedResponseMsgFormatter;
   /**
    * Typed as the ImportListener interface, so callers see only importPerformed and not the
    * NewCertNotifier class.
    */
   private final ImportListener m_newCertNotifier;


   /**
    * Casts whatever service the context holds under SERVICE_TOK; it throws
    * ServiceNotFoundException if none was registered.
    */
   public static JscanProcessorConfig in(Ctx ctx) throws ServiceNotFoundException {
      return (JscanProcessorConfig)(ctx.get(SERVICE_TOK).getService());
   }

   /**
    * Wraps this instance under SERVICE_TOK so a later in(ctx) on the same context returns it.
    */
   public Service asService() throws IncompatibleServiceException {
      // The returned service can be looked up with in(ctx).
      return Service.make(SERVICE_TOK, this);
   }


   /**
    * Builds the three helpers from the same keeper, props and catalog, and resolves every catalog
    * message through loggers.warn. No helper depends on another, so their order does not matter.
    * This is the only way to get an instance, because the constructor is private.
    */
   public static JscanProcessorConfig make(Keeper keeper, Props props,
         IWSSEmail emailNotifier, Msgs msgs, TmLoggerSet loggers) {
      IWSSEmailNotifier blockedFileNotifier
                        = makeBlockedFileNotifier(keeper, loggers.warn, props, emailNotifier, msgs);
      BlockedResponseMsgFormatter blockedResponseMsgFormatter
                        = makeResponseMsgFormatter(keeper, loggers.warn, props, msgs);
      NewCertNotifier newCertNotifier
                        = makeNewCertNotifier(keeper, loggers.warn, props, emailNotifier, msgs);
      return new JscanProcessorConfig(blockedFileNotifier, blockedResponseMsgFormatter, newCertNotifier);
   }

   /**
    * Only make() calls this; it just stores the already-built helpers.
    */
   private JscanProcessorConfig(IWSSEmailNotifier blockedFileNotifier,
         BlockedResponseMsgFormatter blockedResponseMsgFormatter,
         NewCertNotifier newCertNotifier) {
      m_blockedFileNotifier = blockedFileNotifier;
      m_blockedResponseMsgFormatter = blockedResponseMsgFormatter;
      m_newCertNotifier = newCertNotifier;
   }

   /**
    * Used when a download is blocked; whether an email goes out is decided inside the notifier
    * from CFG_PROCESS_EMAIL_ON_BLOCK.
    */
   public IWSSEmailNotifier getBlockedFileNotifier() {
       return m_blockedFileNotifier;
   }

   /**
    * Returns the formatter built from the block-response and per-domain settings.
    */
   public BlockedResponseMsgFormatter getResponseMsgFormatter() {
       return m_blockedResponseMsgFormatter;
   }

   /**
    * The returned listener expects importPerformed to get at least four strings; see
    * NewCertNotifier.
    */
   public ImportListener getNewCertNotifier() {
       return m_newCertNotifier;
   }

   /**
    * The subject always comes from the catalog. The body is configurable: if block_email_msg is
    * unset, the catalog body is used. If it is set, it is decoded from base64 as UTF-8. For
    * example, a value that is not valid base64 is logged, and the catalog body is used instead.
    */
   private static IWSSEmailNotifier makeBlockedFileNotifier(Keeper keeper, TmLogger warnlogger,
         Props props, IWSSEmail iwssEmail, Msgs msgs) {
      // Both catalog texts are fetched up front, because the default body is needed either as the
      // chosen body or as the fallback for a bad decode.
      String subject = msgs.getMessage(warnlogger, MSG_BLOCKED_FILE_EMAIL_SUBJECT);
      String bodyDflt = msgs.getMessage(warnlogger, MSG_BLOCKED_FILE_EMAIL_BODY);
      String body = CFG_PROCESS_BLOCK_EMAIL_MSG.getValue(keeper.dataProblem, props, null);
      if (null == body) {
         body = bodyDflt;
      } else {
         body = decodeBody(keeper, body, "UTF-8", bodyDflt);
      }
      // The on/off flag, additional-message choice and file item are passed as config items, not
      // values, so the notifier reads them itself.
      return IWSSEmailNotifier.make(keeper, props, iwssEmail, msgs, subject, body,
            CFG_PROCESS_EMAIL_ON_BLOCK, CFG_PROCESS_BLOCK_EMAIL_ADDTL_MSG, CFG_PROCESS_BLOCK_EMAIL_MSG_FILE);
   }

   /**
    * Passes everything positionally: the default file, then the additional-message choice and
    * file, then the domain count, then the twenty domain items in index order, then the twenty
    * file items in the same order. Reordering any argument changes what the formatter sees at that
    * position.
    */
   private static BlockedResponseMsgFormatter makeResponseMsgFormatter(Keeper keeper,
                                                       TmLogger warnlogger, Props props, Msgs msgs) {
      return BlockedResponseMsgFormatter.make(keeper, props, msgs,
            CFG_PROCESS_BLOCK_RESPONSE_DEF_MSG_FILE,
            CFG_PROCESS_BLOCK_RESPONSE_ADDTL_MSG, CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE,
            CFG_PROCESS_USER_DOMAIN_NUM,
            CFG_PROCESS_USER_DOMAIN_0,
            CFG_PROCESS_USER_DOMAIN_1,
            CFG_PROCESS_USER_DOMAIN_2,
            CFG_PROCESS_USER_DOMAIN_3,
            CFG_PROCESS_USER_DOMAIN_4,
            CFG_PROCESS_USER_DOMAIN_5,
            CFG_PROCESS_USER_DOMAIN_6,
            CFG_PROCESS_USER_DOMAIN_7,
            CFG_PROCESS_USER_DOMAIN_8,
            CFG_PROCESS_USER_DOMAIN_9,
            CFG_PROCESS_USER_DOMAIN_10,
            CFG_PROCESS_USER_DOMAIN_11,
            CFG_PROCESS_USER_DOMAIN_12,
            CFG_PROCESS_USER_DOMAIN_13,
            CFG_PROCESS_USER_DOMAIN_14,
            CFG_PROCESS_USER_DOMAIN_15,
            CFG_PROCESS_USER_DOMAIN_16,
            CFG_PROCESS_USER_DOMAIN_17,
            CFG_PROCESS_USER_DOMAIN_18,
            CFG_PROCESS_USER_DOMAIN_19,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_0,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_1,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_2,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_3,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_4,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_5,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_6,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_7,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_8,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_9,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_10,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_11,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_12,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_13,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_14,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_15,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_16,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_17,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_18,
            CFG_PROCESS_BLOCK_RESPONSE_MSG_FILE_DOMAIN_19);
   }

   // Decodes a base64 encoded body into the given encoding; falls back to dflt on any failure.
   private static String decodeBody(Keeper keeper, String body, String encoding, String dflt) {
      // Decoding is done in two steps, bytes first and then text. Each failure is logged on
      // keeper.dataProblem with its own message before returning dflt, so the log shows which step
      // failed.
      byte[] decoded;
      try {
         decoded = Base64.decode(body);
      } catch (TmDataException ex) {
         // Only the encoding name is added to the message, not the body itself; the exception goes
         // in the argument array.
         keeper.dataProblem.log("JscanProcessorConfig.decodeBody: Exception decoding base64 encoded message body " + encoding, new Object[]{ex});
         return dflt;
      }
      try {
         // The charset is the one passed in; makeBlockedFileNotifier always passes "UTF-8".
         return new String(decoded, encoding);
      } catch (UnsupportedEncodingException ex) {
         keeper.dataProblem.log("JscanProcessorConfig.decodeBody: UnsupportedEncodingException translating to " + encoding, new Object[]{ex});
         return dflt;
      }
   }

   /**
    * Unlike the blocked-file emailer, both subject and body come only from the catalog, and there
    * is no config override or base64 decode here.
    */
   private static NewCertNotifier makeNewCertNotifier(Keeper keeper, TmLogger warnlogger, Props props,
         IWSSEmail emailNotifier, Msgs msgs) {
      String subject = msgs.getMessage(warnlogger, MSG_NEW_CERT_EMAIL_SUBJECT);
      String body = msgs.getMessage(warnlogger, MSG_NEW_CERT_EMAIL_BODY);
      // Gating on CFG_PROCESS_EMAIL_ON_NEW_CERT and attaching the additional message are left to
      // IWSSEmailNotifier, configured with the three new-cert items.
      IWSSEmailNotifier emailer = IWSSEmailNotifier.make(keeper, props, emailNotifier, msgs, subject, body,
            CFG_PROCESS_EMAIL_ON_NEW_CERT, CFG_PROCESS_NEW_CERT_EMAIL_ADDTL_MSG, CFG_PROCESS_NEW_CERT_EMAIL_MSG_FILE);
      // The emailer is wrapped so certificate fields can be formatted into token values before
      // enqueuing.
      return new NewCertNotifier(warnlogger, msgs, emailer);
   }

   /**
    * Writes one "label: value" line ending in '\n'; a null desc is appended as the text "null" by
    * StringBuffer.
    */
   private static void appendln(StringBuffer sb, String hdr, String desc) {
      sb.append(hdr).append(": ").append(desc).append('\n');
   }


   /**
    * Turns each certificate-import event into a queued email through the emailer it wraps, holding
    * the translated field labels as immutable state.
    */
   private static class NewCertNotifier implements ImportListener {
      private final IWSSEmailNotifier m_emailer;
      private final String m_tagSubjectDN;
      private final String m_tagIssuerDN;
      private final String m_tagSerialNumber;

      /**
       * The three labels are looked up once here, not on each import, so catalog changes after
       * construction are not seen.
       */
      private NewCertNotifier(TmLogger logger, Msgs msgs, IWSSEmailNotifier emailer) {
         m_emailer = emailer;
         m_tagSubjectDN = msgs.getMessage(logger, MSG_NEW_CERT_INFO_SUBJECT_DN);
         m_tagIssuerDN = msgs.getMessage(logger, MSG_NEW_CERT_INFO_ISSUER_DN);
         m_tagSerialNumber = msgs.getMessage(logger, MSG_NEW_CERT_INFO_SERIAL_NUMBER);
      }

      /**
       * params must be ordered url, subject DN, serial number, issuer DN. Calls with fewer than
       * four entries are dropped without logging, and entries past the fourth are ignored.
       */
      public void importPerformed(String[] params) {
         if (4 > params.length) {
            return;
         }
         String url = params[0];
         String subjectDN = params[1];
         String serialNumber = params[2];
         String issuerDN = params[3];
         // The text lists subject, serial and issuer in that order, which differs from the params
         // order. For example, params {u, "CN=A", "01", "CN=B"} with the default labels give
         // "Subject DN: CN=A\nSerial Number: 01\nIssuer DN: CN=B\n".
         StringBuffer sb = new StringBuffer();
         appendln(sb, m_tagSubjectDN, subjectDN);
         appendln(sb, m_tagSerialNumber, serialNumber);
         appendln(sb, m_tagIssuerDN, issuerDN);
         // The URL and the assembled certificate text become the token values that fill the
         // placeholders in the new-certificate subject and body.
         Map<Character, MsgFmt.TokenValue> values = IWSSSessionInfo.getCertInfoTokenValueSet(url, sb.toString());
         // Hands the values to the emailer built in makeNewCertNotifier, which carries the
         // email_on_new_cert switch and the catalog subject and body.
         m_emailer.enqueueEmailMsg(values);
      }
   }


}

  // end class JscanProcessorConfig
