package com.minezo.iwss.core;

import com.minezo.util.Props;
import com.minezo.util.logger.TmLogger;

import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends notice mail through JavaMail on its own thread, in the order queued. SMTP settings from
 * Props: email.smtp_host (default localhost), email.smtp_port (default 25), email.from, email.to
 * (comma-separated).
 */
public class IWSSEmail {
   private static final TmLogger ms_logger = new TmLogger(IWSSEmail.class.getName());

   private final Session m_session;
   private final String m_from;
   private final String m_to;
   // one sender thread, which ends when the queue has been idle for a second
   private final Executor m_queue = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

   public IWSSEmail(Props props) {
      Properties smtp = new Properties();
      smtp.put("mail.smtp.host", props.getProperty("email.smtp_host", "localhost"));
      smtp.put("mail.smtp.port", props.getProperty("email.smtp_port", "25"));
      m_session = Session.getInstance(smtp);
      m_from = props.getProperty("email.from");
      m_to = props.getProperty("email.to");
   }

   public void enqueue(String subject, String body) {
      m_queue.execute(() -> send(subject, body));
   }

   private void send(String subject, String body) {
      try {
         MimeMessage msg = new MimeMessage(m_session);
         msg.setFrom(new InternetAddress(m_from));
         msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(m_to));
         msg.setSubject(subject, "UTF-8");
         msg.setText(body, "UTF-8");
         Transport.send(msg);
      } catch (MessagingException ex) {
         ms_logger.log("IWSSEmail: cannot send \"" + subject + "\"", new Object[]{ex});
      }
   }
}
