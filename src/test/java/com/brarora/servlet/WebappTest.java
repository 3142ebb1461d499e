/*
 * Integration test that lays out upload and export files, database rows and a GreenMail SMTP
 * server, then starts the webapp in an embedded Jetty on a free port and checks it from outside.
 * It covers file downloads over HTTP, the cleanup of old exports, the sending of due mail rows and
 * Email's SMTP login. start() lays all of this out before server.start(), so the webapp finds it
 * when it comes up. Every file, folder and row made is kept in static fields so stop() can remove
 * it after all tests.
 */
package com.brarora.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brarora.email.Email;
import com.brarora.util.PropertiesReader;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Vector;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Starts the webapp from web.xml in a real Jetty, with files, rows and an SMTP server laid out before
public class WebappTest {

    /**
     * Files and folders made by file(), with each folder ahead of what it holds, so stop() deletes
     * from the end backwards and reaches each folder only after its contents.
     */
    private static Vector created = new Vector();
    private static Connection db;
    private static GreenMail greenMail;
    private static Server server;
    private static String base;
    private static int dueMail;
    /**
     * laterMail stays 0 unless sendsDueEpaperToEachRecipient reaches its insert; stop() puts it in
     * the delete lists either way.
     */
    private static int tomorrowMail;
    private static int laterMail;

    @BeforeClass
    public static void start() throws Exception {

        file("src/main/webapp/upload/a.txt", "hello");
        file("src/main/webapp/upload/sub/b.txt", "world");

        // Three hours back: old.txt and oldDir get this date and deletesOldExportsOnly expects
        // them gone, while new.txt keeps the current time and must survive.
        long old = System.currentTimeMillis() - 3 * 3600 * 1000L;
        file("src/main/webapp/exports/old.txt", "old").setLastModified(old);
        file("src/main/webapp/exports/oldDir/in.txt", "old");
        // The folder's date is set after in.txt is written, because writing into the folder
        // updates its modification time.
        new File("src/main/webapp/exports/oldDir").setLastModified(old);
        file("src/main/webapp/exports/new.txt", "new");

        greenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        greenMail.start();
        // This account matches the smtp_auth row below, so the webapp's mail logs in as mailer.
        greenMail.setUser("mailer@localhost", "mailer", "secret");
        System.setProperty("mail.smtp.port", String.valueOf(greenMail.getSmtp().getPort()));

        // A real file for the due mail to attach; its folder goes into sm_attachpath and its name
        // into sm_attach_nname.
        File attach = File.createTempFile("epaper", ".pdf");
        attach.deleteOnExit();
        db = DriverManager.getConnection(PropertiesReader.getProperty("db.url"));
        execute("insert into database_alias (da_alias, da_status) values (?, ?)", new Object[] {"epaper", "Y"});
        execute("insert into smtp_auth (sa_smtphost, sa_user, sa_password) values (?, ?, ?)", new Object[] {"localhost", "mailer", "secret"});
        // sm_senddate is today plus the bound number of days: -1 makes the mail already due, 1
        // keeps it for tomorrow.
        String mail = "insert into service_mail (sm_mailhost, sm_from, sm_fromname, sm_title, sm_content, sm_attachpath, sm_attach_nname, sm_senddate, sm_sendtime) " +
            "values ('localhost', 'desk@example.com', 'News Desk', 'Weekly', '<h1>News</h1>', ?, ?, curdate() + interval ? day, '00:00:00')";
        dueMail = insert(mail, new Object[] {attach.getParent(), attach.getName(), Integer.valueOf(-1)});
        tomorrowMail = insert(mail, new Object[] {"", "", Integer.valueOf(1)});
        String item = "insert into service_mail_item (sm_id, smi_to, smi_toname, smi_cc) values (?, ?, ?, ?)";
        insert(item, new Object[] {Integer.valueOf(dueMail), "ann@example.com", "Ann", "cat@example.com"});
        // An invalid address between two good ones: the test expects this item to fail while the
        // other two are still sent.
        insert(item, new Object[] {Integer.valueOf(dueMail), "not an address", "Bad", ""});
        insert(item, new Object[] {Integer.valueOf(dueMail), "bob@example.com", "Bob", ""});

        server = new Server(0);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        webapp.setOverrideDescriptor("src/test/resources/override-web.xml");
        server.setHandler(webapp);
        server.start();
        // The base ends in "/download?", so request() only appends the query string.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/download?";
    }

    @AfterClass
    public static void stop() throws Exception {

        server.stop();
        greenMail.stop();
        Object[] mails = {Integer.valueOf(dueMail), Integer.valueOf(tomorrowMail), Integer.valueOf(laterMail)};
        execute("delete from service_mail_item where sm_id in (?, ?, ?)", mails);
        execute("delete from service_mail where sm_id in (?, ?, ?)", mails);
        execute("delete from smtp_auth where sa_user=?", new Object[] {"mailer"});
        execute("delete from database_alias where da_alias=?", new Object[] {"epaper"});
        db.close();
        for (int i = created.size() - 1; i >= 0; i --)
            ((File) created.elementAt(i)).delete();
    }

    @Test
    public void downloadsStoredFiles() throws Exception {

        HttpURLConnection c = request("file=a.txt", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("attachment;filename=a.txt", c.getHeaderField("Content-Disposition"));
        assertEquals("hello", read(c.getInputStream()));

        // Parameters go in the POST body; show replaces the stored name in the header, with its
        // space encoded as a plus sign.
        c = request("", "file=b.txt&path=sub&show=My%20Report.txt");
        assertEquals("attachment;filename=My+Report.txt", c.getHeaderField("Content-Disposition"));
        assertEquals("world", read(c.getInputStream()));
    }

    @Test
    public void answersNotFoundOutsideTheRootOrForMissingFiles() throws Exception {

        // Each case must answer 404: two climb out of the upload folder, two point root at other
        // folders, and one names a file that does not exist.
        String[] bad = {"file=../WEB-INF/web.xml", "file=../../etc/passwd", "root=/WEB-INF&file=web.xml", "root=/exports&file=new.txt", "file=missing.txt"};
        for (int i = 0; i < bad.length; i ++)
            assertEquals(bad[i], 404, request(bad[i], null).getResponseCode());
    }

    @Test
    public void deletesOldExportsOnly() throws Exception {

        // Polls up to 50 times at 100 ms, about five seconds, for the cleanup running in the
        // background.
        for (int i = 0; i < 50 && new File("src/main/webapp/exports/oldDir").exists(); i ++)
            Thread.sleep(100);
        assertFalse(new File("src/main/webapp/exports/old.txt").exists());
        assertFalse(new File("src/main/webapp/exports/oldDir").exists());
        assertTrue(new File("src/main/webapp/exports/new.txt").exists());
    }

    @Test
    public void sendsDueEpaperToEachRecipient() throws Exception {

        String status = "select sm_status from service_mail where sm_id=?";
        // Waits up to about 20 seconds (200 times 100 ms) for the due mail's status to become
        // Sent.
        for (int i = 0; i < 200 && !value(status, dueMail).equals("Sent"); i ++)
            Thread.sleep(100);

        MimeMessage[] received = greenMail.getReceivedMessages();
        HashSet to = new HashSet();
        for (int i = 0; i < received.length; i ++) {
            to.add(received[i].getHeader("To", ","));
            assertEquals("News Desk <desk@example.com>", received[i].getHeader("From", ","));
            assertEquals("Weekly", received[i].getSubject());
            MimeMultipart parts = (MimeMultipart) received[i].getContent();
            assertEquals("<h1>News</h1>", GreenMailUtil.getBody(parts.getBodyPart(0)));
            assertTrue(parts.getBodyPart(1).getFileName().startsWith("epaper"));
        }
        // Three deliveries for two To recipients: Ann's message also goes to her Cc address, so it
        // arrives twice with the same To header and the set of To headers has two entries.
        assertEquals(3, received.length);
        assertEquals(2, to.size());
        assertTrue(to.contains("Ann <ann@example.com>") && to.contains("Bob <bob@example.com>"));
        assertEquals("cat@example.com", received[0].getHeader("Cc", ","));

        // Expects status Sent, 2 successes, 1 failure, and 1 because both the sent-ok date and
        // time are filled.
        assertEquals("Sent/2/1/1", value("select concat_ws('/', sm_status, sm_success, sm_fail, " +
            "sm_sendokdate is not null and sm_sendoktime is not null) from service_mail where sm_id=?", dueMail));
        assertEquals("Ready", value(status, tomorrowMail));
        // One status and flag pair per item in insertion order: the bad address is marked Fail,
        // yet it still gets a send date and time.
        assertEquals("Success/1,Fail/1,Success/1", value("select group_concat(concat_ws('/', smi_status, " +
            "smi_senddate is not null and smi_sendtime is not null) order by smi_id) from service_mail_item where sm_id=?", dueMail));
        assertTrue(new String(Files.readAllBytes(new File("logs/brarora.log").toPath()), "UTF-8").contains("Mail Letterbody: " + dueMail + "\n"));

        // A mail due two seconds from now, with no recipients, checks that a row not yet due at
        // startup is picked up later.
        laterMail = insert("insert into service_mail (sm_senddate, sm_sendtime) values (curdate(), addtime(curtime(), 2))", new Object[0]);
        for (int i = 0; i < 50 && !value(status, laterMail).equals("Sent"); i ++)
            Thread.sleep(100);
        assertEquals("Sent", value(status, laterMail));
    }

    @Test
    public void emailLogsInWithTheGivenPassword() throws Exception {

        Email email = new Email("localhost");
        // The login must fail with AuthenticationFailedException, which shows the password given
        // to setAuth is the one used.
        email.setAuth("mailer", "wrong");
        email.setFrom("desk@example.com", "");
        email.setTo("ann@example.com", "");
        try {
            email.send();
            fail("sent with a wrong password");
        } catch (javax.mail.AuthenticationFailedException e) {}
    }

    private static HttpURLConnection request(String query, String post) throws Exception {

        // The connection is opened lazily: the request goes out when the body is written or the
        // response is first read.
        HttpURLConnection c = (HttpURLConnection) new URL(base + query).openConnection();
        if (post != null) {
            // Sending a body turns the request into a POST.
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(post.getBytes("UTF-8"));
            out.close();
        }
        return c;
    }

    private static String read(InputStream in) {

        // \A matches only at the start of input, so next() returns the whole stream as one token;
        // an empty stream throws instead.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    private static File file(String path, String text) throws Exception {

        File f = new File(path);
        int at = created.size();
        // Missing parent folders are walked from nearest to farthest, each inserted at the same
        // index, so the outermost lands first; the file is appended after them.
        for (File d = f.getParentFile(); !d.exists(); d = d.getParentFile())
            created.add(at, d);
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
        created.add(f);
        return f;
    }

    private static PreparedStatement execute(String sql, Object[] values) throws Exception {

        // Generated keys are requested on every statement so insert() can read the new id; value()
        // reads a select's rows from the same returned statement.
        PreparedStatement ps = db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        for (int i = 0; i < values.length; i ++)
            ps.setObject(i + 1, values[i]);
        ps.execute();
        return ps;
    }

    private static int insert(String sql, Object[] values) throws Exception {

        ResultSet keys = execute(sql, values).getGeneratedKeys();
        // The insert is expected to produce one key, the new row's id, in the first column.
        keys.next();
        return keys.getInt(1);
    }

    private static String value(String sql, int id) throws Exception {

        ResultSet rs = execute(sql, new Object[] {Integer.valueOf(id)}).getResultSet();
        rs.next();
        return rs.getString(1);
    }
}
