/*
 * Background mailer that sends queued mailings to their recipients. init reads the interval, the
 * two table names and a default server alias, then starts a low-priority thread. Each pass loads
 * active database aliases from the default server. For each alias it picks due 'Ready' mailings
 * one after another and builds one Email per mailing, adding SMTP credentials when any are found
 * for its host. It sends to the mailing's 'Ready' recipients one at a time, marks each Success or
 * Fail, and finally marks the mailing Sent with counts. The sm field is shared by getAliases and
 * run and replaced per alias.
 */
package com.brarora.servlet;

import com.brarora.email.Email;
import com.brarora.sql.QueryResult;
import com.brarora.sql.SqlManager;
import com.brarora.util.DateTimeTool;
import com.brarora.util.StringTool;

import java.util.Date;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

public class SendEpaperServlet extends HttpServlet implements Runnable {

  private static Logger logger = Logger.getLogger(SendEpaperServlet.class);

  Thread work;

  private static long ONE_SECOND = 1000L;
  private static int SLEEPTIME = 1800;	// half-an-hour
  private static String TBLSM = "service_mail";
  private static String TBLSMI = "service_mail_item";


  private int sleeptime = 0;


  private SqlManager sm = null;
  private String tblsmm = "";
  private String tblsmi = "";

  /**
   * Current mailing row and current recipient row, kept across iterations of the send loops.
   */
  private QueryResult smm = null;
  private QueryResult smi = null;

  private String user = "";
  private String password = "";
  private Email email = null;

  private String defserver = "";


  int seconds = 0;


  public void init() throws ServletException {


    seconds = StringTool.validInt(this.getInitParameter("sleep"), SLEEPTIME);
    tblsmm = StringTool.validString(this.getInitParameter("tblsmm"), TBLSM);
    tblsmi = StringTool.validString(this.getInitParameter("tblsmi"), TBLSMI);
    defserver = StringTool.validString(this.getInitParameter("defserver"));

    work = new Thread(this);
    work.setPriority(Thread.MIN_PRIORITY);
    work.start();
    loggin(new Date() + " SendEpaperServlet started!");
  }


  /**
   * Replaces sm with a manager for the default server and returns the rows whose da_status is 'Y'.
   */
  public Vector getAliases() {

    sm = new SqlManager(defserver);
    return sm.queryResult("select * from database_alias where da_status='Y'");
  }


  public void run() {

    Vector smms = new Vector();
    Vector smis = new Vector();

    QueryResult da;
    Vector das;

    // int times long yields long milliseconds; the default 1800 s is 1,800,000 ms.
    long sleeptime = ONE_SECOND * seconds;
    int i;
    int success;
    int failed;
    StringBuffer sb = new StringBuffer();


    while (true) {

    das = getAliases();

    i = 0;

    while (i < das.size()) {

      da = (QueryResult) das.elementAt(i);
      // Each alias gets its own SqlManager, so mailing and recipient tables are read per site.
      sm = new SqlManager(da.getString("da_alias"));

      // Repeats until no due mailing is left for this alias; the break below then moves on to the
      // next alias.
      do {

        sb = new StringBuffer();
        // Due means a send date before today, or today with a send time before now, compared as
        // the strings DateTimeTool produces. Newest due mailings come first.
        sb.append("select * from " + tblsmm + " where sm_status='Ready' and (sm_senddate < '" + DateTimeTool.dateString() + "' or ");
        sb.append("(sm_senddate = '" + DateTimeTool.dateString() + "' and sm_sendtime < '" + DateTimeTool.timeString() + "')) ");
        sb.append("order by sm_senddate desc, sm_sendtime desc");

        smms = sm.queryResult(sb.toString());

        if (smms.size() == 0) {

          break;
        }

        else {

          // Only the first row is handled per iteration. Once it is marked Sent it leaves this
          // query's result, so the next iteration finds another.
          smm = (QueryResult) smms.firstElement();
        }

        loggin(new Date() + ": Site [" + da.getString("da_alias") + "] starts sending epaper!");

        loggin(new Date() + ": [" + da.getString("da_alias") + "] Mail Letterbody: " + smm.getString("sm_id"));

        email = new Email(smm.getString("sm_mailhost"));

        // Credentials come through a separately built SqlManager, not the per-alias one; without a
        // matching row no auth is set.
        SqlManager smauth = new SqlManager();
        Vector sas = smauth.queryResult("select * from smtp_auth where sa_smtphost='" + smm.getString("sm_mailhost") + "'");
        if (sas.size() > 0) {
          QueryResult sa = (QueryResult) sas.firstElement();
          email.setAuth(sa.getString("sa_user"), sa.getString("sa_password"));
        }

        email.setFrom(smm.getString("sm_from"), smm.getString("sm_fromname"));
        email.setSubject(smm.getString("sm_title"));
        email.setContent(smm.getString("sm_content"));
        // An attachment is added only when both its folder and file name are non-empty.
        if (!smm.getString("sm_attachpath").equals("") && !smm.getString("sm_attach_nname").equals("")) {
          email.setAttach(smm.getString("sm_attachpath") + "/" + smm.getString("sm_attach_nname"));
        }

        // Sends one recipient per iteration; re-querying 'Ready' rows finds the next one because
        // each handled recipient becomes Success or Fail.
        do {

          smis = sm.queryResult("select * from " + tblsmi + " where sm_id='" + smm.getString("sm_id") + "' and smi_status='Ready' and smi_to not like ''");

          // If the second query finds 'Ready' rows, the break leaves without marking the mailing.
          // The outer loop then selects it again and rebuilds the email.
          if (smis.size() == 0) {

            smis = sm.queryResult("select * from " + tblsmi + " where sm_id='" + smm.getString("sm_id") + "' and smi_status='Ready' and smi_to not like ''");

            if (smis.size() > 0) {

              break;
            }

            smis = sm.queryResult("select * from " + tblsmi + " where sm_id='" + smm.getString("sm_id") + "' and smi_status='Success' and smi_to not like ''");
            success = smis.size();

            smis = sm.queryResult("select * from " + tblsmi + " where sm_id='" + smm.getString("sm_id") + "' and smi_status='Fail' and smi_to not like ''");
            failed = smis.size();

            // Setting 'Sent' takes the mailing out of the due query; the counts come from row
            // counts of each status.
            sm.update("update " + tblsmm + " set sm_status='Sent', sm_sendokdate='" + DateTimeTool.dateString() + "', " +
              "sm_sendoktime='" + DateTimeTool.timeString() + "', sm_success=" + success + ", sm_fail=" + failed + " where " +
              "sm_id='" + smm.getString("sm_id") + "'");

            loggin(new Date() + " -->> [" + da.getString("da_alias") + "]  Success: " + success);
            loggin(new Date() + " -->> [" + da.getString("da_alias") + "]  Failed : " + failed);

            break;
          }

          else {

            smi = (QueryResult) smis.firstElement();
          }

          // The same Email object serves every recipient of the mailing; only these recipient
          // fields are set per send.
          email.setTo(smi.getString("smi_to"), smi.getString("smi_toname"));
          email.setCc(smi.getString("smi_cc"), smi.getString("smi_ccname"));
          email.setBcc(smi.getString("smi_bcc"), smi.getString("smi_bccname"));

          loggin(new Date() + " -> [" + da.getString("da_alias") + "] Recipient ID: " + smi.getString("smi_id"));

          // A failed send is logged and marked 'Fail'. It is no longer 'Ready', so it is not
          // retried, and the loop continues with the next recipient.
          try {

            email.send();

            loggin(new Date() + "  [" + da.getString("da_alias") + "]  Sent OK: " + smi.getString("smi_toname") + "<" + smi.getString("smi_to") + ">");

            sm.update("update " + tblsmi + " set smi_status='Success', smi_senddate='" + DateTimeTool.dateString() + "', " +
              "smi_sendtime='" + DateTimeTool.timeString() + "' where " +
              "smi_id='" + smi.getString("smi_id") + "'");
          }

          catch (Exception e) {

            loggin(new Date() + "   [" + da.getString("da_alias") + "]  Failed : " + smi.getString("smi_toname") + "<" + smi.getString("smi_to") + ">");
            loggin(new Date() + "   [" + da.getString("da_alias") + "]  Caused : " + e.getMessage());

            sm.update("update " + tblsmi + " set smi_status='Fail', smi_senddate='" + DateTimeTool.dateString() + "', " +
              "smi_sendtime='" + DateTimeTool.timeString() + "' where " +
              "smi_id='" + smi.getString("smi_id") + "'");

            e.printStackTrace();
          }

          try {

            // One-second pause between recipients; an interrupt from destroy ends run here.
            work.sleep(ONE_SECOND);
          }

          catch (InterruptedException e) {

            return;
          }

        }

        while (true);


      } while (true);

      // Moves to the next alias only after no due mailing remains for this one.
      i ++;
    }

    try {

      // After all aliases are done, waits the full interval before reloading aliases.
      work.sleep(sleeptime);
    }

    catch (InterruptedException e) {

      return;
    }
    }
  }


  public void destroy() {

    loggin(new Date() + " SendEpaperServlet destroyed.");
    work.interrupt();
  }


  /**
   * Each message goes both to standard output and to log4j at info level.
   */
  private void loggin(String log) {

    System.out.println(log);
    logger.info(log);
  }
}
