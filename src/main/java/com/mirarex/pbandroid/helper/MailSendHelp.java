/*
 * Sends one plain-text message through JavaMail. The session properties and credentials come from
 * a MailSenderInfo, an authenticator is attached only when that info asks for validation, and the
 * message goes out with a single TO recipient. Transport.send blocks until the server answers, so
 * the call belongs off the UI thread.
 */
package com.mirarex.pbandroid.helper;

import com.mirarex.pbandroid.util.MailSenderInfo;

import java.util.Date;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * 简单邮件（不带附件的邮件）发送器
 */
public class MailSendHelp {

    /** 以文本格式发送邮件，发送成功返回true */
    public boolean sendTextMail(final MailSenderInfo mailInfo) {
        Properties pro = mailInfo.getProperties();
        Authenticator authenticator = null;
        // 需要身份认证时，创建一个密码验证器
        if (mailInfo.isValidate()) {
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(mailInfo.getUserName(), mailInfo.getPassword());
                }
            };
        }
        // Without validation the authenticator stays null and the session is created without one.
        Session sendMailSession = Session.getInstance(pro, authenticator);
        try {
            Message mailMessage = new MimeMessage(sendMailSession);
            mailMessage.setFrom(new InternetAddress(mailInfo.getFromAddress()));
            Address to = new InternetAddress(mailInfo.getToAddress());
            mailMessage.setRecipient(Message.RecipientType.TO, to);
            mailMessage.setSubject(mailInfo.getSubject());
            mailMessage.setSentDate(new Date());
            mailMessage.setText(mailInfo.getContent());
            Transport.send(mailMessage);
            return true;
        } catch (MessagingException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
