package com.galvetix.net;

import com.galvetix.common.FileResource;
import com.galvetix.str.StrUtil;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *  A class to maintain HostName and IP Address pairs in hosts file.
 * <pre>
 * Example of hosts file:
 * ----------------------------------
 * # This is a hosts file.
 * 192.168.0.2 primary     myserver
 * 192.168.0.2 alternate
 * ----------------------------------
 * <i>Text after "#" is a comment.
 * The names "primary", "myserver" and "alternate" are bound to 192.168.0.2.
 * A name can bind to more than 1 address.
 * Loopback addresses are ignored.</i>
 * </pre>
 *
 * This class is used to maintain addresses
 * of the same host name into same instance.
 *
 * To maintain multiple host tables,
 * you have to hold multiple instances of this class.
 */
public class HostTable extends FileResource {
	/**
	 * Each key is a lower-cased host name mapped to a Vector of its InetAddresses, kept in the
	 * order they were first added.
	 */
	Hashtable hashHost = new Hashtable();

	public HostTable() {
	}

	public HostTable(String fname) throws Exception {
		super();
		load(fname);
	}

	public void load(String fname)
			throws Exception {
		this.fname = fname;
		load();
	}

	public void load()
			throws Exception {
		// 汚染された情報は削除
		updateInfo();
		// A reload replaces the whole table, so names removed from the file do not survive it.
		hashHost.clear();

		try {
			File objFile = new File(fname);
			FileReader obj = new FileReader(objFile);
			LineNumberReader lnr = new LineNumberReader(obj);

			String strLine;
			while ((strLine = lnr.readLine()) != null) {
				try {
					int pos;
					if ((pos = strLine.indexOf('#')) >= 0) {
						// コメントを除く
						strLine = strLine.substring(0, pos);
					}

					strLine = strLine.trim();

					if (strLine.length() > 0) {
						// The first word is the address and every following word is a name bound
						// to it; empty words are skipped.
						String[] aryWord = StrUtil.splitOneOf(strLine, " \t");
						// A name here may need a lookup; if it cannot be resolved, only this line
						// is skipped.
						InetAddress addr = InetAddress.getByName(aryWord[0]);
						for (int i = 1; i < aryWord.length; i++) {
							if (aryWord[i].length() > 0)
								appendAddr(aryWord[i], addr);
						}
					}
				} catch (UnknownHostException ex) {
				}
			}

			lnr.close();
			obj.close();
		} catch (Exception ex) {
			// a missing hosts file is tolerated on Windows only
			if (System.getProperty("os.name").indexOf("Windows") < 0)
				throw new HostTableCanNotOpenException("can not open '" + fname + "'.");
		}
	}

	/**
	 * Retrieves an address of the specified host name.
	 * 指定の名前のアドレスを取得する。
	 * 複数アドレスが登録された場合、最初に登録されたアドレスのみ取得される。
	 * @return The InetAddress of the specified name. null if no name defined.
	 */
	public InetAddress getAddr(String name) {
		// Names are stored in lower case, so lookups ignore case; a null name throws.
		name = name.toLowerCase();
		Vector vtAddr = (Vector) hashHost.get(name);
		if (vtAddr == null)
			return null;
		return (InetAddress) vtAddr.firstElement();
	}

	/**
	 * Retrieves addresses of the specified host name.
	 * @return The InetAddress array of the specified name. null if no name defined.
	 */
	public InetAddress[] getArray(String name) {
		name = name.toLowerCase();
		Vector vtAddr = (Vector) hashHost.get(name);
		if (vtAddr == null)
			return null;
		InetAddress[] aryAddr = new InetAddress[vtAddr.size()];
		vtAddr.toArray(aryAddr);
		return aryAddr;
	}

	public int getArraySize(String name) {
		name = name.toLowerCase();
		Vector vtAddr = (Vector) hashHost.get(name);
		if (vtAddr == null)
			return 0;
		return vtAddr.size();
	}

	/**
	 * Appends an address.
	 * <i>Loopback address has no effect on this method.</i>
	 * @param name Name to be defined.
	 * @param addr Address of the Name.
	 */
	public void appendAddr(String name, InetAddress addr) {
		// Loopback addresses are never stored, under "localhost" or any other name.
		if (addr.isLoopbackAddress())
			return;

		name = name.toLowerCase();

		// A "localhost" entry is also registered under AddressCommon.nameLocal when that differs,
		// and still stored as "localhost".
		if (name.equals("localhost")) {
			if (!AddressCommon.nameLocal.equalsIgnoreCase("localhost"))
				// localhost の名前を設定する
				appendAddr(AddressCommon.nameLocal, addr);
		}

		Vector vtAddr = (Vector) hashHost.get(name);
		if (vtAddr != null) {
			for (Enumeration enmAddr = vtAddr.elements(); enmAddr.hasMoreElements(); ) {
				InetAddress addrDupCheck = (InetAddress) enmAddr.nextElement();
				// An address already bound to this name is not added twice.
				if (addr.equals(addrDupCheck))
					// 既にある。
					return;
			}
		} else {
			vtAddr = new Vector();
			hashHost.put(name, vtAddr);
		}
		vtAddr.add(addr);
	}

	/**
	 * Appends an address.
	 * <i>Loopback address has no effect on this method.</i>
	 * @param name Name to be defined.
	 * @param addr Address String of the Name.
	 */
	public void appendAddr(String name, String addr) throws Exception {
		appendAddr(name, InetAddress.getByName(addr));
	}

	public String makeList() {
		StringBuilder sb = new StringBuilder();
		for (Enumeration enmHost = hashHost.keys(); enmHost.hasMoreElements(); ) {
			String name = (String) enmHost.nextElement();
			Vector vtAddr = (Vector) hashHost.get(name);

			sb.append(name);
			sb.append(" = ");

			if (vtAddr != null) {
				for (Enumeration enmAddr = vtAddr.elements(); enmAddr.hasMoreElements(); ) {
					InetAddress addr = (InetAddress) enmAddr.nextElement();
					sb.append(addr.getHostAddress());
					sb.append(", ");
				}
			}

			sb.append('\n');
		}

		return sb.toString();
	}
}
