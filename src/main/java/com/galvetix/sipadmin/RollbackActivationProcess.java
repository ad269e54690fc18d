package com.galvetix.sipadmin;

import java.io.File;
import java.io.Serializable;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Rolls back an activation process when it is unbound from its HttpSession.
 *
 * This class implements the HttpSessionBindingListener interface.
 * When an instance bound as HttpSession attribute is unbound, the users data and the license file
 * are restored from the backup, as long as the backup file is unchanged.
 */
public class RollbackActivationProcess implements HttpSessionBindingListener, Serializable
{
	public static final long serialVersionUID = 293847293473L;

	/**
	 * This must equal the backup file's lastModified for a rollback to happen; 0 or less disables
	 * it.
	 */
	long backupTime = 0;

	static Class     sipAdminBaseClass;   // cache

	/**
	 * Creates a new RollbackActivationProcess instance
	 *
	 * @param backupTime Last modified time of the backup file that contains the users data and the
	 *        license file just before its activation.
	 */
	public RollbackActivationProcess(long backupTime)
	{
		this.backupTime = backupTime;
	}

	public void valueBound(HttpSessionBindingEvent e)
	{
	}

	/**
	 * After this call, unbinding from the session restores nothing.
	 */
	public void invalidate()
	{
		backupTime = 0;
	}

	public void valueUnbound(HttpSessionBindingEvent e)
	{
		Dump.out.debug("RollbackActivationProcess.valueUnbound " + backupTime);

		if ( backupTime <= 0 ) {    // Invalidated
			return;
		}

		Class scls;

		if ( sipAdminBaseClass == null ) {
			scls = SipAdminBase.class;
			sipAdminBaseClass = scls;
		} else {
			scls = sipAdminBaseClass;
		}

		// Locking on SipAdminBase.class also serializes this with SipAdminBase's static
		// synchronized methods.
		synchronized ( scls ) {
			File f = new File(SipAdminBase.getBackupOfUserDataFilename());

			// Restores only if the backup still has the recorded timestamp, so a backup written
			// later by another activation is left alone.
			if ( f.exists() && f.lastModified() == backupTime ) {
				// Restore the users data and the license file just before activation by using the
				// set of users data file and license file  saved.( Rollback the activation. ) 

				SipAdminBase.restoreUserDataAndLicenseFile(e.getSession());
			}
		}
	}
}
