package com.galvetix.mail;

import com.galvetix.util.StringUtil;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * 
 * SMTP (Simple Mail Transport Protocol) を使用してMail Contentsを送信する。
 * JavaMailAPI のwrapperとして動作する。
 * <br>送信先はコンストラクタで指定するSMTPサーバとなる。
 */
public class InternetMailSender {

	/** javax.mail.Session Object */
	private Session session;
	
	/**
	 * コンストラクタ
	 * 
	 * @param smtphost Mail送信時の サーバ(SMTP)のホスト名 
	 */
	public InternetMailSender(String smtphost) {

		Properties props = new Properties();
		
		/** SMTP サーバの指定 */
		props.put("mail.smtp.host", smtphost);

		// getInstance returns a new session for this sender, so the host given here
		// always takes effect.
		session = Session.getInstance(props, null);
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
	 * MIME (Multipurpose Internet Mail Extension) 規約に沿ったメールを送信する。
	 * 
	 * @param mail 送信するメールのヘッダーとコンテンツ
	 */
	public synchronized void sendMail(InternetMail mail) throws InternetMailException {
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
			
			/** Mail送信処理 */
			Transport.send(msg);
		} 
		catch(MessagingException me) {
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
    /**
     * True when any character differs from i_char. An empty string gives false.
     */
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
	/**
	 * Null or empty s_src gives false, so it passes as containing no other characters. Null or
	 * empty s_chars gives true.
	 */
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
			}else{
				// invalid param
				b = true;
			}
		}
		return b;
	} 
}
