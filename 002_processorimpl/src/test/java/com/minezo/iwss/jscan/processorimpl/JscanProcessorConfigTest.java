/*
 * Tests JscanProcessorConfig end to end: each test fills m_props (one also fills m_texts) and then
 * builds a config through make. The config's notifiers send real mail to a local GreenMail SMTP
 * server that the props point at. Warnings logged to test.dataProblem, the logger the Keeper is
 * given, are collected in m_problems so tests can count and inspect them. Mail checks go through
 * onlyMail and content. Tests that send more than once purge the server in between, so each check
 * sees exactly one message.
 */
package com.minezo.iwss.jscan.processorimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.minezo.framework.ctx.Ctx;
import com.minezo.framework.ctx.ServiceNotFoundException;
import com.minezo.framework.keeper.Keeper;
import com.minezo.framework.logging.TmLoggerSet;
import com.minezo.framework.msgs.Msgs;
import com.minezo.iwss.core.IWSSEmail;
import com.minezo.util.MsgFmt;
import com.minezo.util.Props;
import com.minezo.util.logger.TmLogger;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JscanProcessorConfigTest {
   @Rule
   public TemporaryFolder m_dir = new TemporaryFolder();

   private final GreenMail m_smtp = new GreenMail(ServerSetupTest.SMTP);
   private final List<String> m_problems = new ArrayList<String>();
   /**
    * Uses the same logger name as the handler added in setUp, so whatever the Keeper logs there
    * becomes a problem the tests count.
    */
   private final Keeper m_keeper = new Keeper(new TmLogger("test.dataProblem"));
   private final Props m_props = new Props();
   private final Properties m_texts = new Properties();
   private final Handler m_problemHandler = new Handler() {
      // TmLogger folds its params into the message text before logging, so getMessage holds the
      // whole warning that the contains checks search.
      public void publish(LogRecord record) { m_problems.add(record.getMessage()); }
      public void flush() { }
      public void close() { }
   };

   @Before
   public void setUp() {
      m_smtp.start();
      Logger.getLogger("test.dataProblem").addHandler(m_problemHandler);
      // The IWSSEmail built from these props sends to the GreenMail server started above, at its
      // test bind address and port.
      m_props.setProperty("email.smtp_host", ServerSetupTest.SMTP.getBindAddress());
      m_props.setProperty("email.smtp_port", String.valueOf(ServerSetupTest.SMTP.getPort()));
      m_props.setProperty("email.from", "iwss@example.com");
      m_props.setProperty("email.to", "admin@example.com");
   }

   @After
   public void tearDown() {
      // Loggers are shared by name across the JVM, so without this removal each test would leave a
      // handler on test.dataProblem that keeps filling an old list.
      Logger.getLogger("test.dataProblem").removeHandler(m_problemHandler);
      m_smtp.stop();
   }

   private JscanProcessorConfig make(IWSSEmail email) {
      // Warnings to test.warn are not captured; only test.dataProblem feeds m_problems.
      return JscanProcessorConfig.make(m_keeper, m_props, email, new Msgs(m_texts), new TmLoggerSet(new TmLogger("test.warn")));
   }

   private static String content(MimeMessage mail) throws Exception {
      // The cast holds for a plain-text body; SMTP CRLF line ends become LF and outer whitespace
      // is trimmed so bodies compare against Java strings.
      return ((String) mail.getContent()).replace("\r\n", "\n").trim();
   }

   private MimeMessage onlyMail() throws Exception {
      // Waits up to 5000 ms for a first mail, then requires exactly one, so a stray mail already
      // received fails the test.
      assertTrue(m_smtp.waitForIncomingEmail(5000, 1));
      MimeMessage[] mails = m_smtp.getReceivedMessages();
      assertEquals(1, mails.length);
      return mails[0];
   }

   private String file(String name, String text) throws Exception {
      // The file lives in the TemporaryFolder, which JUnit deletes after each test; the returned
      // path is what the props refer to.
      File file = m_dir.newFile(name);
      Files.writeString(file.toPath(), text);
      return file.getPath();
   }

   /**
    * Token values for a blocked download: N user, U URL, Z policy, X reason, Y time, as the
    * expected bodies below place them.
    */
   private static Map<Character, MsgFmt.TokenValue> blockValues() {
      Map<Character, MsgFmt.TokenValue> values = new HashMap<Character, MsgFmt.TokenValue>();
      values.put('N', new MsgFmt.TokenValue("alice"));
      values.put('U', new MsgFmt.TokenValue("http://bad.example/x.jar"));
      values.put('Z', new MsgFmt.TokenValue("strict"));
      values.put('X', new MsgFmt.TokenValue("unsigned"));
      values.put('Y', new MsgFmt.TokenValue("2026/12/17 10:00:00"));
      return values;
   }

   private String blockedFileBody() throws Exception {
      // Builds a fresh config on each call, so property changes made since the previous call take
      // effect.
      make(new IWSSEmail(m_props)).getBlockedFileNotifier().enqueueEmailMsg(blockValues());
      return content(onlyMail());
   }

   @Test
   public void newCertNoticeIsMailed() throws Exception {
      // The expected body shows this text as the subject DN label, so the notice takes that label
      // from Msgs under processor.m001.
      m_texts.setProperty("processor.m001", "Sujet DN");
      make(new IWSSEmail(m_props)).getNewCertNotifier().importPerformed(
            new String[]{"https://code.example/a.jar", "CN=Signer", "1A2B", "CN=Issuer"});
      MimeMessage mail = onlyMail();
      assertEquals("IWSS Javascan: new certificate stored", mail.getSubject());
      String body = content(mail);
      assertTrue(body, body.contains("Origin URI: https://code.example/a.jar\nCertificate:\n"
            + "Sujet DN: CN=Signer\nSerial Number: 1A2B\nIssuer DN: CN=Issuer"));
      // MsgFmt leaves tokens without a value in place, so a literal %Y would show a token the
      // notice failed to fill.
      assertFalse(body, body.contains("%Y"));
   }

   @Test
   public void newCertNoticeIsNotMailedWhenOffOrShort() throws Exception {
      IWSSEmail email = new IWSSEmail(m_props);
      // The same IWSSEmail is reused; only the first config is built with the notice turned off.
      m_props.setProperty("process.email_on_new_cert", "false");
      make(email).getNewCertNotifier().importPerformed(new String[]{"https://off.example/", "CN=a", "1", "CN=b"});
      m_props.setProperty("process.email_on_new_cert", "true");
      JscanProcessorConfig config = make(email);
      // Three parameters, one short of the four the notice uses, must send nothing; only the
      // on.example call should produce the single mail.
      config.getNewCertNotifier().importPerformed(new String[]{"https://short.example/", "CN=a", "1"});
      config.getNewCertNotifier().importPerformed(new String[]{"https://on.example/", "CN=a", "1", "CN=b"});
      assertTrue(content(onlyMail()).contains("https://on.example/"));
   }

   @Test
   public void configIsFoundAgainInItsCtx() throws Exception {
      JscanProcessorConfig config = make(new IWSSEmail(m_props));
      Ctx ctx = new Ctx();
      try {
         JscanProcessorConfig.in(ctx);
         fail("an empty Ctx has no config");
      } catch (ServiceNotFoundException expected) {
      }
      ctx.register(config.asService());
      // assertSame checks identity: the Ctx must hand back the very config that was registered.
      assertSame(config, JscanProcessorConfig.in(ctx));
   }

   @Test
   public void blockedFileNoticeHasBuiltInOrConfiguredBody() throws Exception {
      // Built-in body with the blockValues tokens filled in, in the order Y, N, U, Z in quotes,
      // then X.
      assertEquals("IWSS MMC: An executable file being downloaded on 2026/12/17 10:00:00 by alice from "
            + "http://bad.example/x.jar was blocked by policy \"strict\": unsigned", blockedFileBody());
      m_smtp.purgeEmailFromAllMailboxes();
      // The configured body is Base64 of UTF-8 text; %N and %Z become alice and strict, and the
      // newline survives.
      m_props.setProperty("process.block_email_msg", java.util.Base64.getEncoder().encodeToString("%N was blocked\nby %Z".getBytes("UTF-8")));
      assertEquals("alice was blocked\nby strict", blockedFileBody());
      assertTrue(m_problems.isEmpty());
   }

   @Test
   public void badBase64BodyFallsBackToBuiltInAndIsLogged() throws Exception {
      // The space and ! are outside the Base64 alphabet, so decoding fails; the test expects the
      // built-in body and one logged problem.
      m_props.setProperty("process.block_email_msg", "not base64!");
      assertTrue(blockedFileBody().startsWith("IWSS MMC: An executable file"));
      assertEquals(1, m_problems.size());
   }

   @Test
   public void additionalFileIsAppendedOnlyWhenYesAndReadable() throws Exception {
      m_props.setProperty("process.block_email_msg", java.util.Base64.getEncoder().encodeToString("Blocked.".getBytes("UTF-8")));
      m_props.setProperty("process.block_email_addtl_msg_file", file("addtl.txt", "Call the help desk."));
      m_props.setProperty("process.block_email_addtl_msg", "yes");
      assertTrue(blockedFileBody().endsWith("Call the help desk."));
      m_smtp.purgeEmailFromAllMailboxes();
      // Only yes switches the file on; maybe is logged as a bad value and the body goes without
      // the file.
      m_props.setProperty("process.block_email_addtl_msg", "maybe");
      assertEquals("Blocked.", blockedFileBody());
      m_smtp.purgeEmailFromAllMailboxes();
      m_props.setProperty("process.block_email_addtl_msg", "yes");
      // With yes but a missing file, the body stays plain and a problem naming the file key is
      // logged; the first round logged none, hence two in all.
      m_props.setProperty("process.block_email_addtl_msg_file", m_dir.getRoot() + "/missing.txt");
      assertEquals("Blocked.", blockedFileBody());
      assertEquals(2, m_problems.size());
      assertTrue(m_problems.get(0).contains("process.block_email_addtl_msg: bad value \"maybe\""));
      assertTrue(m_problems.get(1).contains("process.block_email_addtl_msg_file: bad value"));
   }

   @Test
   public void blockPageIsTheUserDomainsOrTheDefault() throws Exception {
      m_props.setProperty("process.block_response_default_msg_file", file("default.html", "Blocked by %Z"));
      // Domains are numbered from 1 up to user_domain_num, each with a name and a page file.
      m_props.setProperty("process.user_domain_num", "2");
      m_props.setProperty("process.user_domain_1", "SALES");
      m_props.setProperty("process.user_block_message_domain_1", file("sales.html", "Sales: %X blocked by %Z"));
      m_props.setProperty("process.user_domain_2", "HR");
      m_props.setProperty("process.user_block_message_domain_2", file("hr.html", "HR page"));
      BlockedResponseMsgFormatter pages = make(new IWSSEmail(m_props)).getResponseMsgFormatter();
      assertEquals("Sales: unsigned blocked by strict", pages.formatResponse("SALES", blockValues()));
      assertEquals("Blocked by strict", pages.formatResponse("OTHER", blockValues()));
      // The test expects HR, though listed with hr.html, to get the default page rather than its
      // own.
      assertEquals("Blocked by strict", pages.formatResponse("HR", blockValues()));
   }
}
