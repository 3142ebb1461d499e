/*
 * Gathers the parts of a single mail in fields and, on send(), turns them into a MIME message with
 * an HTML body and at most one file attachment, then sends it through the SMTP host given to the
 * constructor. Each of To, Cc and Bcc holds one address and name pair, and calling its setter
 * again replaces the pair rather than adding one. An empty string means unset: an empty recipient
 * address is skipped, an empty name gives no display name, and an empty path adds no attachment.
 */
package com.brarora.email;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

// One HTML mail: the setters only store, send() builds the message and sends it
public class Email {

    private String host = "";
    private String user = null;
    private String password = null;
    private String from = "";
    private String fromName = "";
    private String subject = "";
    private String content = "";
    private String attach = "";
    private String[] to = {"", ""};
    private String[] cc = {"", ""};
    private String[] bcc = {"", ""};

    public Email(String host) {

        this.host = host;
    }

    public void setAuth(String user, String password) {

        this.user = user;
        this.password = password;
    }

    public void setFrom(String address, String name) {

        from = address;
        fromName = name;
    }

    public void setSubject(String subject) {

        this.subject = subject;
    }

    public void setContent(String content) {

        this.content = content;
    }

    public void setAttach(String filePath) {

        attach = filePath;
    }

    public void setTo(String address, String name) {

        to = new String[] {address, name};
    }

    public void setCc(String address, String name) {

        cc = new String[] {address, name};
    }

    public void setBcc(String address, String name) {

        bcc = new String[] {address, name};
    }

    public void send() throws Exception {

        // The system properties serve as defaults, so a mail.smtp.port set there still applies;
        // only the host is put here.
        Properties props = new Properties(System.getProperties());
        props.put("mail.smtp.host", host);

        MimeMessage msg = new MimeMessage(Session.getInstance(props));
        msg.setFrom(address(from, fromName));
        addRecipient(msg, Message.RecipientType.TO, to);
        addRecipient(msg, Message.RecipientType.CC, cc);
        addRecipient(msg, Message.RecipientType.BCC, bcc);
        msg.setSubject(subject, "UTF-8");
        msg.setSentDate(new Date());

        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart body = new MimeBodyPart();
        // The HTML body goes in first, so it is part 0 and any attachment is part 1.
        body.setText(content, "UTF-8", "html");
        parts.addBodyPart(body);
        if (!attach.equals("")) {
            MimeBodyPart file = new MimeBodyPart();
            file.attachFile(new File(attach));
            parts.addBodyPart(file);
        }
        msg.setContent(parts);

        // Logs in with the user and password stored by setAuth.
        Transport.send(msg, user, password);
    }

    private static void addRecipient(MimeMessage msg, Message.RecipientType type, String[] recipient) throws Exception {

        if (!recipient[0].equals(""))
            msg.addRecipient(type, address(recipient[0], recipient[1]));
    }

    private static InternetAddress address(String address, String name) throws Exception {

        // validate() throws on a malformed address, so one bad sender or recipient stops send()
        // before anything goes out.
        InternetAddress a = new InternetAddress(address, name.equals("") ? null : name, "UTF-8");
        a.validate();
        return a;
    }
}
