package com.galvetix.secure.keyring;

/** One entry of the KeyRing: the credentials for a realm. */
public class KeyRecord {
	public String realm = null;
	public String username = null;
	public String passwd = null;
	/** set when the credentials were accepted by the peer */
	public boolean bAccepted = false;

	public KeyRecord(String realm, String username, String passwd) {
		this.realm = realm;
		this.username = username;
		this.passwd = passwd;
	}

	public KeyRecord(KeyRecord rec) {
		this.realm = rec.realm;
		this.username = rec.username;
		this.passwd = rec.passwd;
		this.bAccepted = rec.bAccepted;
	}
}
