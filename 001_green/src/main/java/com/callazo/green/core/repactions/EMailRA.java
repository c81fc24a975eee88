/*
 * Sends alarm notifications as SMTP e-mail or alphanumeric pages, driven by a pipe-delimited
 * configuration string stored with each action record. getConfigTextHelper and formatConfigText
 * build that string from a notification's parameters, in a fixed field order. execute later reads
 * it back by field position through ConfigExtractor. execute then builds a JavaMail message,
 * optionally runs a report and attaches its output, sends it, and records the outcome on the
 * request status. The static send helper packages ad-hoc mail into a record and runs it
 * synchronously through the registered e-mail service.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UIReportRunner;
import com.callazo.green.core.ui.UserSession;

import java.io.File;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * A representation action that sends an email.
 */
public class EMailRA extends RAServiceBase
{
  private static final CJTrace trace = new CJTrace(EMailRA.class);

  /**
   * Fixed once by init from the ".ratype" property; getType and isServiceStartable classify the
   * instance the same way.
   */
  private int raType;


  @Override
  public int getType()
  {
    return raType;
  }

  @Override
  public void init(String propertyKey, Properties prop, CJService.ErrorHandler errorHandler)
  {
    // Any value other than "email" selects the alphanumeric pager type, so the same class serves
    // both services.
    String type = prop.getProperty(propertyKey + ".ratype");

    if (type.equals("email"))
      raType = RATYPE_EMAIL;
    else
      raType = RATYPE_ALPHAPAGER;

    // The type is set before the base initialisation runs, so getType already answers correctly
    // during super.init.
    super.init(propertyKey, prop, errorHandler);
  }

  /*****************************************************************************************
   **
   ** Nested classes
   **
   *****************************************************************************************
   */
  public class ConfigExtractor
  {
    /**
     * Each field starts as an empty string so that getters return a blank, not null, when the
     * config string ends early.
     */
    private String strFrom;
    private String strTo;
    private String strCC;
    private String strSubject;
    private String strMailHost;
    private String specifyUser;
    private String user;
    private String password;
    private String sendAsMime;
    private String runReport;
    private String author;
    private String report;
    private String reportFormat;
    /**
     * Stays null unless a fourteenth token holds at least one comma-separated name.
     */
    private String[] attachmentList;


    /**
     * Reads fields by position; the order must match formatConfigText exactly, or every later
     * field shifts into the wrong getter.
     */
    public ConfigExtractor(String strConfigText)
    {
      strFrom = "";
      strTo = "";
      strCC = "";
      strSubject = "";
      strMailHost = "";
      specifyUser = "";
      user = "";
      password = "";
      sendAsMime = "";
      runReport =  "";
      author = "";
      report = "";
      reportFormat = "";
      attachmentList = null;


      if (trace.general)
        trace.info("Extracting config string: "+strConfigText);

      // StringTokenizer treats consecutive '|' characters as one delimiter and never returns empty
      // tokens, so a blank field cannot be stored as nothing; the placeholder EMPTY is read back
      // as a blank below.
      StringTokenizer tokens = new StringTokenizer(strConfigText,"|");

      try
      {
        strFrom = tokens.nextToken();
        strTo = tokens.nextToken();
        strCC = tokens.nextToken();
        strSubject = tokens.nextToken();
        strMailHost = tokens.nextToken();
        specifyUser = tokens.nextToken();
        user = tokens.nextToken();
        password = tokens.nextToken();
        sendAsMime = tokens.nextToken();
        runReport = tokens.nextToken();
        author = tokens.nextToken();
        report = tokens.nextToken();
        reportFormat = tokens.nextToken();

        // Example: "a@x|b@y|EMPTY|Alarm|host|false|EMPTY|EMPTY|false|false|EMPTY|EMPTY|1" gives CC
        // "", user "", runReport "false" and reportFormat "1", with no attachments.
        if (strFrom.equals("EMPTY"))
          strFrom = "";
        if (strTo.equals("EMPTY"))
          strTo = "";
        if (strCC.equals("EMPTY"))
          strCC = "";
        if (strSubject.equals("EMPTY"))
          strSubject = "";
        if (strMailHost.equals("EMPTY"))
          strMailHost = "";
        if (specifyUser.equals("EMPTY"))
          specifyUser = "";
        if (user.equals("EMPTY"))
          user = "";
        if (password.equals("EMPTY"))
          password = "";
        if (sendAsMime.equals("EMPTY"))
          sendAsMime = "";
        // The placeholder maps to "false" here rather than blank, so getRunReport yields false.
        if (runReport.equals("EMPTY"))
          runReport = "false";
        if (author.equals("EMPTY"))
          author = "";
        if (report.equals("EMPTY"))
          report = "";
        if (reportFormat.equals("EMPTY"))
          reportFormat = "false";

        // The attachment field is optional; a string with only thirteen tokens leaves
        // attachmentList null.
        if (tokens.hasMoreTokens())
        {
          String strAttachments = tokens.nextToken();

          if (trace.general)
            trace.info("Extracting substring: "+strAttachments);

          // For "a.txt,b.txt" countTokens is 2, giving a two-element array in the listed order.
          StringTokenizer subtokens = new StringTokenizer(strAttachments,",");
          int nTotal = subtokens.countTokens();
          if (nTotal > 0)
          {
            attachmentList = new String[nTotal];
            for (int inc=0; inc<nTotal; inc++)
              attachmentList[inc] = subtokens.nextToken();
          }
        }
      }
      catch (NoSuchElementException ex)
      {
        if (trace.general)
          trace.error("String token not found! Exception: "+ex);
      }
    }

    public String getFrom() { return strFrom; }
    public String getTo() { return strTo; };
    public String getCC() { return strCC; };
    public String getSubject() { return strSubject; }
    public String getMailHost() { return strMailHost; }
    public String getSpecifyUser() { return specifyUser; }
    public String getUser() { return user; }
    public String getPassword() { return password; }
    public String getSendAsMime() { return sendAsMime; }
    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case; blank or any other
     * text gives false.
     */
    public boolean getRunReport() { return Boolean.parseBoolean(runReport); }
    public String getAuthor() { return author; }
    public String getReport() { return report; }
    /**
     * Parses the stored text as an int; non-numeric text raises NumberFormatException, which
     * execute turns into a failed action.
     */
    public int getReportFormat() { return Integer.parseInt(reportFormat); }

    /**
     * Returns the internal array itself, or null when no attachments were configured.
     */
    public String[] getAttachmentList() { return attachmentList; }
  }

  /**
   * Tells the framework whether this service is startable or not.
   * @param propertyKey - the key for retrieving property values belonging to this service
   * @param p           - a Properties object containing property values.
   * @return            true if this service should be started, false if not
   */
  public boolean isServiceStartable(String propertyKey, Properties p)
  {
    // Mirrors init: "email" is gated by the product's e-mail capability, any other type by the
    // alphanumeric pager capability.
    String type = p.getProperty(propertyKey + ".ratype");

    if (type.equals("email"))
      return CoreProduct.doesEmailRA();
    else
      return CoreProduct.doesAlphaPagerRA();
  }

  @Override
  public void startupService()
  {
    setStatus("Starting up service");
    super.startupService();
  }

  /**
   * Formats the configuration text to be stored in the database
   * for this representation action.
   *
   * @param notificationNode The notification.
   * @param adapter The {@link EventAdapter} responsible for the notification.
   * @param eventRecord The {@link CoreEventRecord} for holding values obtained using the adapter.
   * @param eventValues The {@link CoreNode} for storing more values obtained using the adapter.
   */
  @Override
  public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter,
                                    CoreEventRecord eventRecord, CoreNode eventValues)
  {
    // Reads every value from the notification's expected "parameters" child.
    CoreNode node = notificationNode.getExpectedChild("parameters");

    String strFrom = getString(node, "from");
    String strTo = getString(node, "to");
    String strCC = getString(node, "cc");
    String strSubject = getString(node, "subject");
    String strMailHost = getString(node, "mailhost");
    String specifyUser = getString(node, "specifyUser");
    String user = getString(node, "user");
    String password = getString(node, "password");
    String sendAsMime = getString(node, "mimeattachment");
    String strAttachments = getString(node, "attachments");
    String runReport = getString(node, "runReport");
    String author = getString(node, "author");
    String report = getString(node, "report");
    String reportFormat = getString(node, "reportFormat");

    // The argument order here differs from the field-fetching order above, since attachments go
    // last to match the extractor.
    return formatConfigText(strFrom, strTo, strCC, strSubject, strMailHost, specifyUser,
                            user, password, sendAsMime, runReport, author, report, reportFormat, strAttachments);
  }

  /**
   * Joins the thirteen fixed fields with '|' after passing each through getValidString, then
   * appends the attachment text unchanged as the optional fourteenth field.
   */
  public static String formatConfigText(String strFrom, String strTo, String strCC, String strSubject,
                                        String strMailHost, String specifyUser, String user, String passwd,
                                        String sendAsMime, String runReport, String author, String report, String reportFormat,
                                        String strAttachments)
  {
    String strConfigText = getValidString(strFrom) + "|" +
                           getValidString(strTo) + "|" +
                           getValidString(strCC) + "|" +
                           getValidString(strSubject) + "|" +
                           getValidString(strMailHost) + "|" +
                           getValidString(specifyUser) + "|" +
                           getValidString(user) + "|" +
                           getValidString(passwd) + "|" +
                           getValidString(sendAsMime) + "|" +
                           getValidString(runReport) + "|" +
                           getValidString(author) + "|" +
                           getValidString(report) + "|" +
                           getValidString(reportFormat) +  "|" +
                           strAttachments;

    if (trace.detail)
      trace.info("Formatted config string: "+strConfigText);

    return strConfigText;
  }

  public static String formatConfigText(int raTemplateDbid)
  {
    // Builds the config text for a stored template by delegating to the base class.
    return RAServiceBase.formatConfigText(raTemplateDbid, 2);
  }

  /**
   * Sends the e-mail or alphanumeric page described by the request's record.
   */
  @Override
  public void execute(RAServiceRequest request) throws CJException
  {
    // The request's arguments must be a CoreRARecord; a null record is reported as a failure and
    // thrown before any status of executing is set.
    CoreRARecord record = (CoreRARecord)request.getArgs();
    if (record == null)
    {
      String strErr = "Alarm action failed: Service request record object is null.";
      if (trace.general)
        trace.error(strErr);
      updateStatus(request, CoreRARecord.RA_FAILED, strErr);
      throw new RAFailedException(strErr);
    }

    // The display name is chosen from the record's type, not this service's raType, and prefixes
    // every status and error message below.
    String raName = "E-Mail";
    if (record.getRAType() == RATYPE_ALPHAPAGER)
      raName = "Alphanumeric Page";

    updateStatus(request, CoreRARecord.RA_EXECUTING, raName +" alarm action is executing.");

    // stop if aborted by user
    //
    if (isAborted())
    {
      String msg = raName + " alarm action aborted by user.";
      updateStatus(request, CoreRARecord.RA_ABORTED, msg);
      throw new RAAbortedException(msg);
    }

    ConfigExtractor extractor = new ConfigExtractor(record.getConfigText());
    // SMTP authentication is used only when the specifyUser field equals "true", ignoring case.
    boolean specifyUser = extractor.getSpecifyUser().equalsIgnoreCase("true");

    // Set up mail host properties
    //
    boolean needToHangup = false;
    try
    {
      // The flag is set only after dialIfNeeded returns, so the finally block hangs up only when
      // the dial call succeeded.
      DialManager.dialIfNeeded();
      needToHangup = true;

      Properties props = new Properties();
      props.put("mail.transport.protocol", "smtp");
      props.put("mail.smtp.host", extractor.getMailHost());
      // A product property of "-1", which is also the default, leaves the SMTP port unset so
      // JavaMail uses its default.
      String smtpPort = CJProduct.getProperty("mail.smtp.port", "-1");
      if (!smtpPort.equals("-1"))
        props.setProperty("mail.smtp.port", smtpPort);
      props.put("mail.smtp.localhost", Core.getHostName());

      Authenticator auth = null;
      if (specifyUser)
      {
        props.put("mail.smtp.auth", "true");
        final String user = extractor.getUser();
        // The stored password is run through CJIO.decode before use; the user name is used as
        // stored.
        final String password = CJIO.decode(extractor.getPassword());
        // JavaMail calls this authenticator only when mail.smtp.auth is "true", which is set just
        // above in the same branch.
        auth = new Authenticator()
        {
          public PasswordAuthentication getPasswordAuthentication()
          {
            PasswordAuthentication pwa = new PasswordAuthentication(user, password);
            if (trace.verbose)
              trace.info("Mail host authentication user = \"" + user + "\"");
            return pwa;
          }
        };
      }

      // set session
      Session session = Session.getInstance(props, auth);

      String debug = null;
      // Each type has its own debug property; only the exact value "1" turns on JavaMail session
      // debugging and the detailed trace lines below.
      if (record.getRAType() == RATYPE_ALPHAPAGER)
        debug = Core.getProperty("alphapagera.debug.mode");
      else
        debug = Core.getProperty("emailra.debug.mode");

      if (debug!=null && debug.equals("1"))
        session.setDebug(true);

      // Fill in the message
      Message msg = new MimeMessage(session);
      if (trace.verbose)
        trace.info("Created the message");

      msg.setFrom(new InternetAddress(extractor.getFrom()));
      // Recipient lists are parsed with strict set to false, so comma-separated address lists are
      // accepted.
      msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(extractor.getTo(), false));
      msg.setRecipients(Message.RecipientType.CC, InternetAddress.parse(extractor.getCC(), false));
      msg.setSubject(extractor.getSubject());
      msg.setSentDate(new Date(CJIO.currentTimeMillis()));
      boolean useMime = extractor.getSendAsMime().equalsIgnoreCase("true");
      boolean runReport = extractor.getRunReport();
      File tempFile = null;
      // A single plain-text body is sent only when neither MIME nor a report is requested; either
      // flag switches to a multipart message whose first part is the same output text.
      if (!useMime && !runReport)
      {
        if (debug!=null && debug.equals("1") && trace.detail)
          trace.info("Sending message as plain text");
        msg.setText(record.getOutputText());
      }
      else
      {
        if (debug!=null && debug.equals("1") && trace.detail)
          trace.info("Sending message as a MIME attachement");

        // create and fill first part which is the text
        //
        MimeBodyPart mbp1 = new MimeBodyPart();
        mbp1.setText(record.getOutputText());

        // create the Multipart and add the text part to it
        //
        Multipart mp = new MimeMultipart();
        mp.addBodyPart(mbp1);

        // run the report and attach its output to the message
        //
        if (runReport)
        {
          // The report runs under a service session for the operator named by the author field;
          // the session is closed in the finally block even if the report fails.
          CoreDataSession sess = null;
          try
          {
            String author = extractor.getAuthor();
            Operator operator = lookupOperator(author);
            UserSession us = new ServiceUserSession("emailra", operator);
            sess = CoreDataSession.open(us, CoreDataSession.OPEN_WRITABLE);
            CoreNode treeLoc = null;
            try
            {
              // getRALocation is a database id; a missing node is rethrown with that id in the
              // message.
              treeLoc = sess.getNode(record.getRALocation());
            }
            catch (CoreNotFoundException e)
            {
              throw new CoreNotFoundException("invalid reporting action location with dbid = " + record.getRALocation(), e);
            }
            String report = extractor.getReport();
            // The report field is an expression evaluated from the data root to find the report
            // definition.
            CoreNode reportLoc = sess.getRoot().evalToNode(report);
            // The report is written to a temp file that makeReportAttachment then wraps as the
            // second body part.
            tempFile = File.createTempFile("emailreport", ".report");
            int reportFormat = extractor.getReportFormat();
            UIReportRunner.runReport(treeLoc, reportLoc, tempFile, UIReportRunner.getReportExtension(reportFormat));
            mp.addBodyPart(makeReportAttachment(tempFile, reportFormat));
          }
          finally
          {
            if (sess != null)
              sess.close();
          }
        }
        msg.setContent(mp);
      }

      if (trace.verbose)
        trace.info("Done setting the parameters for the message");

      // Send message
      Transport.send(msg);
      // The temp report file is deleted only after Transport.send returns.
      if (tempFile != null)
        tempFile.delete();
    }
    catch (Exception ex)
    {
      // Known failure texts are rewritten into readable messages: an unknown host, a policy
      // rejection naming the sender, or an authentication failure, the last only when a user was
      // specified; other messages pass through unchanged.
      String msg = ex.getMessage();
      if (msg != null)
      {
        if (msg.indexOf("UnknownHostException") != -1)
          msg = "The specified host \"" + extractor.getMailHost() + "\" is unknown.";
        else if (msg.indexOf("policy reasons") != -1)
        {
          msg = "Host \"" + extractor.getMailHost() + "\" rejected mail from \"" + extractor.getFrom() + "\" due to policy reasons. " +
                "Please configure the mail host to allow mails from \"" + extractor.getFrom() + "\"";
        }
        else if (specifyUser && msg.indexOf("AuthenticationFailedException") != -1)
          msg = "Authentication failed for the user \"" + extractor.getUser() + "\" on host \"" + extractor.getMailHost() + "\"";
      }
      // A null exception message yields text such as "E-Mail alarm action failed: null".
      String strErr = raName + " alarm action failed: " + msg;
      if (trace.general)
        trace.error(strErr, ex);
      updateStatus(request, CoreRARecord.RA_FAILED, strErr);
      RAFailedException raFailedException = new RAFailedException(strErr);
      // The failure is stored on the request as well as thrown, so synchronous callers such as
      // send can detect it through request.failed().
      request.setResultFailure(raFailedException);
      throw raFailedException;
    }
    finally
    {
      if (needToHangup)
      {
        try
        {
          // A hangup failure is only traced, so it never hides the outcome of the send or replaces
          // an exception already being thrown.
          DialManager.hangupIfNeeded();
        }
        catch (DialManagerException ex)
        {
          if (trace.general)
            trace.error("DialManager.hangupIfNeeded failed", ex);
        }
      }
    }
    // Reached only when no exception escaped, so the completed status follows a successful send.
    updateStatus(request, CoreRARecord.RA_COMPLETED, raName+" was sent successfully.");
  }

  private Operator lookupOperator(String author)
    throws CJException
  {
    // A null or empty author stops the report before any session is opened.
    if ((author == null) || (author.length() == 0))
      throw new CJException("Cannot run report, no operator defined");
    Operator operator = null;
    CoreDataSession sess = null;
    try
    {
      // Opens a separate default session only to resolve the operator; it is closed in finally on
      // every path.
      sess = CoreDataSession.open();
      // The author field is an expression evaluated from the root to the operator's node.
      operator = Operator.constructOperatorObject(sess.getRoot().evalToNode(author));
    }
    catch (CoreExpressionException ex)
    {
      throw new CJException("Can't find operator at location '" + author + "'", ex);
    }
    finally
    {
      if (sess != null)
        sess.close();
    }
    return operator;
  }

  private MimeBodyPart makeReportAttachment(File file, int reportFormat)
    throws MessagingException
  {
    MimeBodyPart mbp = new MimeBodyPart();
    FileDataSource fds = new FileDataSource(file);
    mbp.setDataHandler(new DataHandler(fds));
    // The file name and headers come from the format code; CSV reuses the spreadsheet content
    // type. An unrecognised code sets none of these, leaving only the data handler and the inline
    // disposition.
    if (reportFormat == UIReportRunner.getReportTypePDF())
    {
      mbp.setFileName("report.pdf");
      mbp.setHeader("Content-Type", "application/pdf");
      mbp.setHeader("Content-Transfer-Encoding", "base64");
    }
    else if (reportFormat == UIReportRunner.getReportTypeHTML())
    {
      mbp.setFileName("report.mht");
      mbp.setHeader("Content-Type", "message/rfc822");
      mbp.setHeader("Content-Transfer-Encoding", "7bit");
    }
    else if (reportFormat == UIReportRunner.getReportTypeExcel())
    {
      mbp.setFileName("report.xls");
      mbp.setHeader("Content-Type", "application/vnd.ms-excel");
      mbp.setHeader("Content-Transfer-Encoding", "base64");
    }
    else if (reportFormat == UIReportRunner.getReportTypeCSV())
    {
      mbp.setFileName("report.csv");
      mbp.setHeader("Content-Type", "application/vnd.ms-excel");
      mbp.setHeader("Content-Transfer-Encoding", "base64");
    }
    mbp.setDisposition("inline");
    return mbp;
  }

  /**
   * Builds an e-mail record with no CC, no MIME flag and no attachments, and runs it synchronously
   * through the service registered for the e-mail type.
   */
  public static void send(String from,
                          String to,
                          String subject,
                          String mailhost,
                          boolean specifyUser,
                          String user,
                          String passwd,
                          String runReport,
                          String author,
                          String report,
                          String reportFormat,
                          String emailMessage)
    throws CJException
  {
    CoreRARecord rarecord = new CoreRARecord();
    rarecord.setRAType(RATYPE_EMAIL);
    rarecord.setOutputText(emailMessage);

    // specifyUser is converted to "true" or "false", the form execute compares against.
    String configText = EMailRA.formatConfigText(from, to, "", subject, mailhost, String.valueOf(specifyUser),
                                                 user, passwd, "false", runReport, author, report, reportFormat, "");
    rarecord.setConfigText(configText);

    try
    {
      RAServiceRequest request = new RAServiceRequest(RAServiceRequest.TYPE_RA_EXECUTE, CJServiceRequest.PRIORITY_NORMAL, rarecord, null, null);
      RAServiceBase service = RAServiceBase.getServiceFor(getName(RATYPE_EMAIL));
      // Waits for the service to finish, up to the archivealarms.email.timeout property in the
      // unit the service expects, defaulting to 10000.
      service.doSyncServiceRequest(request, new CJNamedIntValue("timeout", Core.getIntProperty("archivealarms.email.timeout", 10000)));
      // A failure recorded by execute is rethrown here, so mail errors reach the caller rather
      // than staying on the request.
      if (request.failed()) throw request.getResultFailure();
    }
    catch (CJServiceException ex)
    {
      // Only service-launch errors are wrapped here, naming the target service and keeping the
      // cause.
      String strErr = "Could not launch alarm action to service " + getName(RATYPE_EMAIL) + ": " + ex.getMessage();
      if (trace.general)
        trace.error(strErr, ex);

      throw new CJException(strErr, ex);
    }
  }
}
