package com.galvetix.mail;

import com.galvetix.util.StringUtil;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * SMTP (Simple Mail Transport Protocol) を使用してMail Contentsを送信する。<br>
 * 
 * コネクション再利用機能をもつ JavaMailAPI のwrapperとして動作する。<br>
 * - 確立済みのTransportを再利用する<br>
 * - SMTP接続失敗時には POPサーバに接続してから、Transport接続を再試行する<br>
 * <br>
 * 使い終わったら close() を呼ぶこと。<br>
 * 
 * Synchronized は保証しない。
 */
public class InternetMailSender2 {
	
	/** 
	 * javax.mail.Session Object 
	 */
	private Session session;
	
	/** 送り出すMailサーバ  */
	private final String	sSmtphost;
	
	/** 再接続用 POPサーバ。null または空の場合は再接続しない。*/
	private final String sPop3host;
	private final String sUsername;
	private final String sPw;
	
	/* 接続済みのSMTP Transport。送信ごとに再利用する */
	private Transport transport = null;

	/**
	 * コンストラクタ
	 * 
	 * @param smtphost Mail送信時の サーバ(SMTP)のホスト名 
	 * @param pop3Host SMTP接続に失敗したときに接続するPOPサーバ
	 * @param username POPログイン名
	 * @param pw POPPassword
	 */
	public InternetMailSender2(String smtphost, String pop3Host, String username, String pw) {
		this.sSmtphost = smtphost;
		this.sPop3host = pop3Host;
		this.sUsername = username;
		this.sPw = pw;
		
		Properties props = new Properties();
		
		/** SMTP サーバの指定 */
		props.put("mail.smtp.host", smtphost);

		// This is the JVM-wide default session, so a host set by an earlier sender may apply
		// instead.
		session = Session.getDefaultInstance(props, null);
	}
	
	/**
	 * SMTP送信時のデバッグ状態設定 <br>
	 * 
	 * @param debug SMTPのデバッグ状態 : true(デバッグのコンソール出力 Log出力) 
	 */
	public void setDebug(boolean debug) {
		session.setDebug(debug);
	}
	
	/**
	 * Close errors are ignored. The next sendMail opens a new connection.
	 */
	public void close(){
		if(transport != null){
			try{
				transport.close();
			}catch(Exception e){}
			transport = null;
		}
	}

	/**
	 * MIME (Multipurpose Internet Mail Extension) 規約に沿ったメールを送信する。
	 * はじめて呼ばれたときはSMTP接続を確立し、以後はその接続を使い続ける。
	 * 
	 * @param mail 送信するメールのヘッダーとコンテンツ
	 */
	public void sendMail(InternetMail mail) throws InternetMailException {

		// Connects only when no transport is held. A failed send closes the transport, so the next
		// sendMail opens a new connection.
		if(transport == null){
			
			try{
				transport = session.getTransport("smtp");
				// Connects with an empty user name and password.
				transport.connect(sSmtphost, "", ""); // ここで例外が出たら、POPに接続してから再試行する
			}catch(Exception e){
				
				// A half-made transport is closed first, so the retry starts clean.
				if(transport != null){
					try{transport.close();}catch(Exception es){}
					transport = null;
				}
				
				// With no POP host there is no retry, and the first error is thrown.
				if(sPop3host == null || sPop3host.length() == 0){
					throw new InternetMailException(e.getMessage());
				}else{
					try{
						
						Properties props = new Properties();
						props.put("mail.smtp.host", sSmtphost);
						Session sessionx = Session.getDefaultInstance(props, null);
						// The SMTP retry is made only after a POP login has succeeded. The
						// read-only INBOX is opened and closed without expunging.
						Store sst = sessionx.getStore("pop3");
						sst.connect(sPop3host, sUsername, sPw);
						try{
							Folder sfdr = sst.getFolder("INBOX");
							sfdr.open(Folder.READ_ONLY);
							sfdr.close(false);
						}finally{
							sst.close();
						}
						// 再接続
						transport = sessionx.getTransport("smtp");
						transport.connect(sSmtphost, "", ""); 
						
					}catch(Exception ee){
						if(transport != null){
							try{transport.close();}catch(Exception ees){}
							transport = null;
						}
						
						throw new InternetMailException(ee.getMessage());
					}
					
				}
			}
		}
		
		Message msg = new MimeMessage(session);
		
		try {
			if(mail.getTo() != null) {
				msg.setRecipients(Message.RecipientType.TO, mail.getTo());
			}
			
			if(mail.getCc() != null) {
				msg.setRecipients(Message.RecipientType.CC, mail.getCc());
			}
			
			if(mail.getBcc() != null) {
				msg.setRecipients(Message.RecipientType.BCC, mail.getBcc());
			}
			
			msg.setFrom(mail.getFrom());
			msg.setSubject(mail.getSubject());
			
			msg.setContent(mail.getMimeMultipart());
			// Required because sendMessage, unlike Transport.send, does not update the headers
			// itself.
			msg.saveChanges();
			
			/** Mail送信処理 */
			transport.sendMessage(msg, msg.getAllRecipients());
			
		} 
		catch(MessagingException me) {
			close();
			throw new InternetMailException(me.getMessage());
		}
	}

	/**
	 * General-Email-Address
	 * local@host.domain
	 * 
	 * local, host.domain に使用可能な文字は
	 * 0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_./~,$!*'();:=&+ のみ
	 * 
	 * @param param チェックしたい文字列
	 * @return true -- ~ OK / false -- ~ NG
	 */
	public static boolean isValidMailAddress(String param){
		// Same rule as in InternetMailSender: one '@', listed characters only, and at least two
		// domain parts.
		boolean result = false;
		String[] sa = StringUtil.separateToArrayWithTrim(param, "@");
		String localChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_./~,$!*'();:=&+";
		String domainChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_./~,$!*'();:=&+";
		if(sa != null && sa.length == 2){
			if(!isOtherCharactersIncluded(sa[0], localChars)){ // local
				if(!isOtherCharactersIncluded(sa[1], domainChars)){ // host or domain
					String[] sa_domain = StringUtil.separateToArrayWithTrim(sa[1], ".");
					if(sa_domain != null && sa_domain.length >= 2){
						result = true;
					}
				}
			}
		}
		return result;
	}
    public static boolean isOtherCharacterIncluded(String ss, int i_char){
        boolean b = false;
        int i = 0;
        for(i = 0; i < ss.length(); i++){
            if(i_char != ss.charAt(i)){
                b = true;
                break;
            }
        }
        return b;
    } 
	public static boolean isOtherCharactersIncluded(String s_src, String s_chars){
		boolean b = false;
		int i = 0;
		if(s_src != null && s_src.length() > 0){
			if(s_chars != null && s_chars.length() > 0){
				for(i = 0; i < s_src.length(); i++){
					if(s_chars.indexOf(s_src.charAt(i)) == -1){
						b = true;
						break;
					}
				}
			} else{
				// invalid param
				b = true;
			}
		}
		return b;
	} 
}
