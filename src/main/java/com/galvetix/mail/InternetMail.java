/*
 * Collects the parts of one outgoing message for InternetMailSender and InternetMailSender2, which
 * read the addresses, subject and multipart through the getters and skip null recipient lists.
 * Each address setter either replaces its list with a one-element array or stores the caller's
 * array as given. Body parts gather in one MimeMultipart in the order they are added. JavaMail
 * address and encoding failures are rethrown as InternetMailException carrying only the message
 * text, and initHeader and initContents let the same object be filled again for another message.
 */
package com.galvetix.mail;

import java.io.UnsupportedEncodingException;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

/**
 * 
 * MIME (Multipurpose Internet Mail Extension) 規約に沿って作成されるMail Contents、
 * Mail Header に関する情報を操作する。
 * ・メールのヘッダー情報に関する設定取得 (From/To/Cc/Bcc/Subject)
 * ・テキストデータ、HTMLデータ、ファイルデータなどに関する設定取得
 */
public class InternetMail {

	/** 送信者のアドレス     */
	private InternetAddress from;
	/** 送信先アドレス       */
	private InternetAddress[] to;
	/** CCのアドレス        */
	private InternetAddress[] cc;
	/** BCCのアドレス        */
	private InternetAddress[] bcc;

	/** 件名         */
	private String subject;

	/** MIME形式  */
	private MimeMultipart mmp;
	
	/**
	 * A new mail starts with no addresses, an empty subject and a multipart with no parts.
	 */
	public InternetMail() {
		initHeader();
		initContents();
	}

	public void initHeader() {
		from = null;
		to = null;
		cc = null;
		bcc = null;
		subject = new String();
	}
	
	/**
	 * Replaces the multipart rather than clearing it, so parts added earlier are dropped while a
	 * multipart already passed to a message is left as it was.
	 */
	public void initContents() {
		mmp = new MimeMultipart();
	}

	public void setFrom(String mail) throws InternetMailException {
		try {
			from = new InternetAddress(mail);
		}
		catch(AddressException ae) {
			throw new InternetMailException(ae.getMessage());
		}
	}
	
	/**
	 * from is replaced before the name is set, so if setPersonal fails the mail keeps the new
	 * address without a name.
	 */
	public void setFrom(String mail, String name) throws InternetMailException{
		setFrom(mail);
		try {
			from.setPersonal(name);
		}
		catch(UnsupportedEncodingException uee) {
			throw new InternetMailException(uee.getMessage());
		}
	}
	
	/**
	 * 送信元のメールアドレスと個人名を設定する。
	 * 
	 * @param mail  メールアドレス
	 * @param name  個人名
	 * @param charset  CharSet (iso-2022-jp等)
	 */
	public void setFrom(String mail, String name, String charset) throws InternetMailException{
		// charset is the encoding for the display name, e.g. iso-2022-jp.
		setFrom(mail);
		
		try {
			from.setPersonal(name, charset);
		}
		catch(UnsupportedEncodingException uee) {
			throw new InternetMailException(uee.getMessage());
		}
	}
	
	public InternetAddress getFrom() {
		return from;
	}
	
	/**
	 * Always builds one address, so a second setTo, setCc or setBcc call replaces the first
	 * instead of adding to it; several recipients need the InternetAddress[] setters.
	 */
	private InternetAddress[] createRecipient(String mail) throws InternetMailException {
		InternetAddress[] ia = new InternetAddress[1];
		
		try {
			ia[0] = new InternetAddress(mail);
		}
		catch(AddressException ae) {
			throw new InternetMailException(ae.getMessage());
		}
		
		return ia;
	}
	
	private InternetAddress[] createRecipient(String mail, String name) throws InternetMailException {
		InternetAddress[] ia = createRecipient(mail);
		
		try {
			ia[0].setPersonal(name);
		}
		catch(UnsupportedEncodingException uee) {
			throw new InternetMailException(uee.getMessage());
		}
		
		return ia;
	}
	
	private InternetAddress[] createRecipient(String mail, String name, String charset) throws InternetMailException {
		InternetAddress[] ia = createRecipient(mail);
		
		try {
			ia[0].setPersonal(name, charset);
		}
		catch(UnsupportedEncodingException uee) {
			throw new InternetMailException(uee.getMessage());
		}
		
		return ia;
	}
	
	/**
	 * 宛先のメールアドレスを設定する。
	 * 
	 * @param mail     メールアドレス
	 */
	public void setTo(String mail) throws InternetMailException {
		to = createRecipient(mail);
	}

	public void setTo(String mail, String name) throws InternetMailException {
		to = createRecipient(mail, name);
	}
	
	public void setTo(String mail, String name, String charset) throws InternetMailException {
		to = createRecipient(mail, name, charset);
	}

	/**
	 * The array itself is stored, not a copy, so later changes the caller makes to it show in this
	 * mail.
	 */
	public void setTo(InternetAddress[] ia) {
		this.to = ia;
	}
	
	public InternetAddress[] getTo() {
		return to;
	}

	public void setCc(String mail) throws InternetMailException {
		cc = createRecipient(mail);
	}
	
	public void setCc(String mail, String name) throws InternetMailException {
		cc = createRecipient(mail, name);
	}
	
	public void setCc(String mail, String name, String charset) throws InternetMailException {
		cc = createRecipient(mail, name, charset);
	}
	
	public void setCc(InternetAddress[] ia) {
		this.cc = ia;
	}
	
	public InternetAddress[] getCc() {
		return cc;
	}

	public void setBcc(String mail) throws InternetMailException {
		bcc = createRecipient(mail);
	}
	
	public void setBcc(String mail, String name) throws InternetMailException {
		bcc = createRecipient(mail, name);
	}

	public void setBcc(String mail, String name, String charset) throws InternetMailException {
		bcc = createRecipient(mail, name, charset);
	}
	
	public void setBcc(InternetAddress[] ia) {
		this.bcc = ia;
	}
	
	public InternetAddress[] getBcc() {
		return bcc;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * encodeText returns a subject of plain ASCII unchanged and otherwise encodes it in charset as
	 * an RFC 2047 encoded word, which the senders then set as the subject unchanged.
	 */
	public void setSubject(String subject, String charset) throws InternetMailException {
		try {
			this.subject = MimeUtility.encodeText(subject, charset, null);
		}
		catch(UnsupportedEncodingException uee) {
			throw new InternetMailException(uee.getMessage());
		}
	}
	
	public String getSubject() {
		return subject;
	}

	/**
	 * Mail ContentにText データを追加 (add) する
	 * 
	 * @param text     Mail Content に追加するテキストデータ
	 * @param charset  テキストデータに適用するCharSet (iso-2022-jp等)
	 */
	public void addText(String text, String charset) throws InternetMailException {
		// Each call adds one more body part after those already present.
		MimeBodyPart mbp = new MimeBodyPart();
		
		try {
			mbp.setText(text, charset);
			mmp.addBodyPart(mbp);
		} 
		catch(MessagingException me) {
			throw new InternetMailException(me.getMessage());
		}
	}
	
	/**
	 * Mail ContentにContent データを追加 (add) する
	 * 
	 * @param content 文字列データなど
	 * @param mimeType セットするデータの種類 (ex.text/html)
	 */
	public void addContent(Object content, String mimeType) throws InternetMailException {
		MimeBodyPart mbp = new MimeBodyPart();
		
		try {
			mbp.setContent(content, mimeType);
			mmp.addBodyPart(mbp);
		}
		catch(MessagingException me) {
			throw new InternetMailException(me.getMessage());
		}
	}
	
	/**
	 * Mail ContentにFileName データを追加 (add) する
	 * 
	 * @param filepath 追加するファイルのパス
	 * @param filename 添付ファイルとして設定するファイル名
	 */
	public void addFileDataSource(String filepath, String filename) throws InternetMailException {
		// filename is the attachment name recipients see and may differ from the name in filepath.
		FileDataSource fds = new FileDataSource(filepath);
		DataHandler dh = new DataHandler(fds);
		
		MimeBodyPart mbp = new MimeBodyPart();
		try {
			mbp.setDataHandler(dh);
			mbp.setFileName(filename);
			mmp.addBodyPart(mbp);
		} 
		catch(MessagingException me) {
			throw new InternetMailException(me.getMessage());
		}
	}
	
	/**
	 * MimeMultipartを返す。このコンテンツをデータとするSMTPメールの送信処理に必要
	 */
	public MimeMultipart getMimeMultipart() {
		// Returns the live multipart, not a copy, so parts added after a send also appear in the
		// next send unless initContents is called.
		return mmp;
	}
}
