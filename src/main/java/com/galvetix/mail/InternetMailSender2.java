/*
 * Sends mail over one SMTP transport that sendMail opens on first use and keeps for later calls
 * until close or a send failure drops it. The constructor builds the session from the SMTP host
 * and the optional auth flag. If the first connect fails and a POP3 host is set, sendMail logs in
 * to POP3, opens and closes the inbox, and then connects to SMTP without credentials.
 * isValidMailAddress is a separate static check of the address text.
 */
package com.galvetix.mail;

import com.galvetix.util.StringUtil;
import com.galvetix.util.Util;

import java.util.Date;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * 添付ファイル( attachment )も、指定できます。
 * smtpへの接続は、セッションが再利用されます。
 *
 **/
public class InternetMailSender2 {
	private Session session;
	private final String sSmtphost;
	private final String sPop3host;
	private final String sUsername;
	private final String sPw;
	private Transport transport = null;

	/**
	 * コンストラクタ
	 * smtpホスト（ 例 :  smtp.example.com, 203.0.113.10 など）
	 */
	public InternetMailSender2(String sSmtphost,String sPop3host,String user,String password,boolean isAuth) {
		this.sSmtphost = sSmtphost;
		this.sPop3host = sPop3host;
		// Null credentials become empty strings, so connect always gets non-null values.
		this.sUsername = (user==null)?"":user;
		this.sPw       = (password==null)?"":password;
		Properties lProperties = new Properties();

		if( isAuth ) {
			lProperties.put("mail.smtp.auth", "true");
		}
		// 接続先サーバ名設定
		lProperties.put("mail.smtp.host", sSmtphost);// for send
		// メールセッションオブジェクト生成
		session = Session.getDefaultInstance(lProperties, null);
	}

	// セッションデバッグ出力設定
	public void setDebug(boolean bDebug) {
		session.setDebug(bDebug);
	}
	public void close(){
		if( transport!= null ) {
			// Close errors are ignored; clearing transport makes the next sendMail reconnect.
			try{transport.close();} catch(Exception ex) {}
			transport = null;
		}
	}

	// メール送信
	public void sendMail(InternetMail im) throws InternetMailException {
		if( transport == null ) {
			try{
				transport = session.getTransport("smtp");
				transport.connect(sSmtphost, sUsername, sPw);
			} catch(Exception ex) {
				// A half-opened transport is closed and dropped before any fallback, so a failed
				// connect leaves nothing stale for the next call.
				if( transport!= null ) {
					try{transport.close();} catch(Exception xx) {}
					transport = null;
				}
				if( sPop3host == null || sPop3host.length()==0 ) {
					throw new InternetMailException(ex.getMessage());
				} else {
					// POP before SMTP処理
					// pop3
					try {
						Properties prop = new Properties();
						prop.put("mail.smtp.host", sSmtphost);// for send
						// Once a default session exists, getDefaultInstance returns that shared
						// session, so these properties may not take effect.
						Session session1 = Session.getDefaultInstance(prop, null);
						Store store = session1.getStore("pop3");
						store.connect(sPop3host, sUsername, sPw);
						try {
							Folder folder = store.getFolder("INBOX");
							// Opening and closing the inbox read-only completes the POP3 login
							// without changing any mail; store.close runs even if this step fails.
							folder.open(Folder.READ_ONLY);
							folder.close(false);
						} finally {
							store.close();
						}
						transport = session1.getTransport("smtp");
						// Connects with empty credentials, relying on the POP3 login just made.
						transport.connect(sSmtphost, "", "");
					} catch( Exception exx ) {
						if( transport!= null ) {
							try{transport.close();} catch(Exception xx) {}
							transport = null;
						}
						throw new InternetMailException(Util.getStackString(exx));
					}
				}
			}

		}
		Message msg = new MimeMessage(session);

		try {
			// Each recipient type is set only when present; getAllRecipients then sends to To, Cc
			// and Bcc together.
			if( im.getTo()  != null ) {
				msg.setRecipients(javax.mail.Message.RecipientType.TO , im.getTo() );
			}
			if( im.getCc()  != null ) {
				msg.setRecipients(javax.mail.Message.RecipientType.CC , im.getCc() );
			}
			if( im.getBcc() != null ) {
				msg.setRecipients(javax.mail.Message.RecipientType.BCC, im.getBcc());
			}
			msg.setSentDate(new Date());
			msg.setFrom(im.getFrom());
			msg.setSubject(im.getSubject());
			msg.setContent(im.getMimeMultipart());
			msg.saveChanges();

			transport.sendMessage(msg, msg.getAllRecipients());
			return;
		} catch(MessagingException ex ) {
			// Any messaging error closes the transport, so the next call opens a new connection.
			close();
			throw new InternetMailException(ex.getMessage());
		}
	}
	/**
	 * メールアドレスの正否を判定する
	 * @param strAddr 検査するメールアドレス
	 * @return boolean true:正　false:誤
	 */
	public static boolean isValidMailAddress(String strAddr) {
		if( strAddr == null ) return false;
		String[] strs = StringUtil.separateToArrayWithTrim(strAddr,"@");
		final String sLocalPartChars  = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_./~,$!*'();:=&+";
		final String sDomainPartChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_./~,$!*'();:=&+";

		// Exactly two parts around '@' are required.
		if( strs== null || strs.length!=2) return false;

		if( isOtherCharactersIncluded(strs[0], sLocalPartChars )) return false;
		if( isOtherCharactersIncluded(strs[1], sDomainPartChars)) return false;

		// The domain must split into at least two pieces on '.', so a domain with no dot is
		// rejected.
		strs = StringUtil.separateToArrayWithTrim(strs[1],".");
		if( strs== null || strs.length<2 ) return false;
		return true;
	}

	/**
	 * Returns true as soon as any character differs from ch, and false for an empty string.
	 */
	public static boolean isOtherCharacterIncluded( String strValue,int ch ) {
		for( int i = 0; i < strValue.length(); ++i ) {
			if( ch != strValue.charAt(i) ) return true;
		}
		return false;
	}
	public static boolean isOtherCharactersIncluded( String strValue,String strChar ) {
		// A null or empty value counts as having no other characters, while an empty allowed set
		// makes every non-empty value fail.
		if( strValue == null || strValue.length() <=0 ) return false;
		if( strChar  == null || strChar.length()  <=0 ) return true;
		for( int i = 0; i < strValue.length(); ++i ) {
			final char c = strValue.charAt(i);
			if( strChar.indexOf(c) == -1 ) return true;
		}
		return false;
	}


}
