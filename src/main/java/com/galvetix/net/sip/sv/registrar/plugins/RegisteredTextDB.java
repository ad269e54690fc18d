/*
 * Keeps SIP registrar records as one comma-separated line each in a text file, adding new
 * registrations through an append stream that stays open and answering every query by re-reading
 * the whole file. init resolves the file path from properties and opens that stream; append writes
 * one line; readAll, read, lookup, lookupByContact, getCount and lookupArry scan the file, drop
 * '#' comments and blank lines, parse each line and keep only records that have not yet expired.
 * remove rebuilds the file from the surviving lines through clear. The methods that read or write
 * the file are synchronized on the instance and share fosDB and fname.
 */
package com.galvetix.net.sip.sv.registrar.plugins;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.FileResource;
import com.galvetix.common.LogLevel;
import com.galvetix.common.Logging;
import com.galvetix.net.sip.SIPaddrPort;
import com.galvetix.net.sip.sv.registrar.RegisteredDB;
import com.galvetix.net.sip.sv.registrar.RegisteredDBCanNotOpenException;
import com.galvetix.net.sip.sv.registrar.RegisteredRecord;
import com.galvetix.net.sip.sv.registrar.keepalive.KeepAliverDatabase;
import com.galvetix.str.StrEscape;
import com.galvetix.str.StrUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;

/**
 * Text database for register.
 */
public class RegisteredTextDB extends FileResource implements RegisteredDB {
	public Envrnmt env = null;
	public Logging log = null;
	public LogLevel loglevel = null;

	public static final String DEFAULT_FILENAME_REGISTERED = "etc/registered.csv";

	/**
	 * Append stream to the database file; null while closed, created lazily by open and reset to
	 * null by close and clear.
	 */
	private FileOutputStream fosDB = null;

	public RegisteredTextDB() {
		super();

	}
	/**
	 * Must run before any other call, since it sets env, log and fname and opens the append
	 * stream.
	 */
	public void init( Properties props, Logging log, LogLevel loglevel ) throws Exception
	{
		this.env = new Envrnmt( props );
		this.log = log;
		this.loglevel = loglevel;

		// An empty or null path from the environment falls back to the relative default file name.
		this.fname = this.env.getFilePath( "path.work", "file.registrar.db", DEFAULT_FILENAME_REGISTERED );
		if( this.fname ==null || this.fname.length()==0 )
		{
			this.fname = DEFAULT_FILENAME_REGISTERED;
		}


		// A failure to open is logged at level 2 and rethrown, so the registrar cannot start
		// without its database.
		try { this.open();
			this.log.println( "registrar: open registered-db '" + this.fname + "'.", this.loglevel, 1 );
		} catch( Exception ex ) {
			this.log.println( "registrar: error: can not open registered-db '" + this.fname + "'.", this.loglevel, 2 );
			throw ex;
		}
	}

	/**
	 * open registered-db file for appending.
	 */
	public synchronized void open() throws Exception
	{
		try {
			if( this.fosDB==null )
			{
				// The second argument opens in append mode, so earlier lines survive; the null
				// check lets repeated open calls reuse one stream.
				this.fosDB = new FileOutputStream( this.fname, true );
			}
		} catch( Exception ex ) {
			RegisteredDBCanNotOpenException e = new RegisteredDBCanNotOpenException("can not open '"+this.fname+"'." );
			throw e;
		}
	}
	public synchronized void close() throws Exception
	{
		if( this.fosDB!=null )
		{
			this.fosDB.close();
			this.fosDB = null;
		}
	}

	public synchronized void clear() throws Exception
	{
		// The stream is closed before the delete, and open then recreates an empty file for the
		// next writes.
		this.close();

		// renew DB file
		new File(this.fname).delete();
		this.open();
	}

	public synchronized void readAll( Vector records ) throws Exception
	{
		this.updateInfo();

		File fileDB = new File( this.fname );
		FileReader frReg = new FileReader( fileDB );
		LineNumberReader lnr = new LineNumberReader( frReg );
		String line;
		int posCmt;
		RegisteredRecord record;
		// One timestamp is taken per scan, so every line is judged against the same instant.
		long ctime = System.currentTimeMillis();

		while( (line=lnr.readLine())!=null )
		{
			// Everything from the '#' position that StrEscape.seek reports onward is treated as a
			// comment.
			if( (posCmt=StrEscape.seek(line,'#'))>=0 )
			{
				line = line.substring( 0, posCmt );
			}

			line = line.trim();
			if( line.length()<=0 ) continue;

			record = this.parseRecord( line );
			if( record==null ) continue;

			// timeUpdate is in milliseconds and expires in seconds: timeUpdate 1,000,000 with
			// expires 60 is live while now is below 1,060,000. Expired lines are skipped but stay
			// in the file.
			if( ctime<(record.timeUpdate+(record.expires*1000)) )
			{
				records.add( record );
			}
		}
		lnr.close();
		frReg.close();
	}
	/**
	 * Pages over live records only: with index 2 and count 3, live records numbered 2, 3 and 4 are
	 * added, and the loop stops once iNum reaches 5. Blank, unparsable and expired lines do not
	 * advance iNum.
	 */
	public synchronized void read( Vector records, int index, int count  ) throws Exception
	{
		this.updateInfo();

		File fileDB = new File( this.fname );
		FileReader frReg = new FileReader( fileDB );
		LineNumberReader lnr = new LineNumberReader( frReg );
		String line;
		int posCmt;
		RegisteredRecord record;
		int iNum = 0;
		int iEnd = index + count;
		long ctime = System.currentTimeMillis();

		while( iNum<iEnd && (line=lnr.readLine())!=null )
		{
			if( (posCmt=StrEscape.seek(line,'#'))>=0 )
			{
				line = line.substring( 0, posCmt );
			}

			line = line.trim();
			if( line.length()<=0 ) continue;

			record = this.parseRecord( line );
			if( record==null ) continue;

			if( ctime<(record.timeUpdate+(record.expires*1000)) )
			{
				if( iNum>=index )
					{
						records.add( record );
					}
				iNum++;
			}
		}
		lnr.close();
		frReg.close();
	}
	/**
	 * Field order must match the argv indices in parseRecord. rid is field 0, which parseRecord
	 * ignores. Quoted text fields are escaped with StrEscape.escape, and a null optional text
	 * field is written as an empty pair of quotes.
	 */
	public synchronized boolean append( RegisteredRecord record ) throws Exception
	{
		if( this.fosDB==null ) this.open();

		StringBuilder sbLine = new StringBuilder();
		sbLine.append( record.rid ).append( ",\"" );
		if( record.nameAlias!=null ) sbLine.append( StrEscape.escape(record.nameAlias) );
		sbLine.append( "\",\"" );
		if( record.nameOriginal!=null ) sbLine.append( StrEscape.escape(record.nameOriginal) );
		sbLine.append( "\",\"" );
		sbLine.append( StrEscape.escape(record.urlAlias) );
		sbLine.append( "\",\"" );
		sbLine.append( StrEscape.escape(record.urlOriginal) );
		sbLine.append( "\",\"" );
		sbLine.append( record.apMapped.toString() );
		sbLine.append( "\"," ).append( record.expires );
		sbLine.append( "," ).append( record.priority );
		sbLine.append( ",\"" );
		if( record.acceptpattern!=null ) sbLine.append( StrEscape.escape(record.acceptpattern) );
		sbLine.append( "\",\"" );
		if( record.param!=null ) sbLine.append( StrEscape.escape(record.param) );
		sbLine.append( "\",\"" );
		if( record.requester!=null ) sbLine.append( StrEscape.escape(record.requester) );
		// The awake flag is written as the character 1 or 0, matching the "1" test in parseRecord;
		// the next character opens the quoted user-agent field.
		sbLine.append( "\"," ).append( record.bAwake ? (char)0x31:(char)0x30 );
		sbLine.append( "," ).append( record.timeUpdate );
		sbLine.append( "," ).append( (char)0x22 );
		if( record.useragent!=null ) sbLine.append( StrEscape.escape(record.useragent) );
		sbLine.append( "\"\n" );

		// getBytes uses the platform default charset, the same one FileReader uses when the file
		// is read back.
		this.fosDB.write( sbLine.toString().getBytes() );

		return true;
	}
	/**
	 * Returns true only if at least one live record matched and was dropped. Expired and
	 * unparsable lines are also dropped, and any drop causes the file to be rewritten.
	 */
	public synchronized boolean remove( RegisteredRecord record ) throws Exception
	{
		boolean bAnsr = false;
		boolean bUpdate = false;
		int posCmt;
		RegisteredRecord rec;
		String line;

		File fileDB = new File( this.fname );
		FileReader frReg = new FileReader( fileDB );
		LineNumberReader lnr = new LineNumberReader( frReg );
		long ctime = System.currentTimeMillis();
		StringBuilder sbBuf = new StringBuilder();

		while( (line=lnr.readLine())!=null )
		{
			if( (posCmt=StrEscape.seek(line,'#'))>=0 )
			{
				line=line.substring(0,posCmt);
			}

			line = line.trim();
			if( line.length()<=0 ) continue;

			rec = this.parseRecord( line );
			if( rec==null )
			{
				bUpdate = true;
				continue;
			}

			if( ctime<(rec.timeUpdate+(rec.expires*1000)) )
			{
				// A line is kept when a non-null given field differs from its own. A record with
				// urlAlias set and urlOriginal null removes every live line with that alias. A
				// record with both fields null matches, and so removes, every live line.
				if( (record.urlAlias!=null && !record.urlAlias.equals(rec.urlAlias)) || (record.urlOriginal!=null && !record.urlOriginal.equals(rec.urlOriginal)) )
				{
					// Kept lines are written back trimmed and without their comments, so rewriting
					// the file strips all comments.
					sbBuf.append( line ).append( '\n' );
				} else {
					bUpdate = true;
					bAnsr = true;
				}
			} else {
				bUpdate = true;
			}
		}
		lnr.close();
		frReg.close();


		if( bUpdate==true )
		{
			// clear empties the file and reopens fosDB, so the buffered lines become the whole new
			// content.
			this.clear();

			this.fosDB.write( sbBuf.toString().getBytes() );
		}

		return( bAnsr );
	}

	/**
	 * Fields are split at ',' by StrEscape.split; for text fields the quotes are removed with
	 * StrUtil.leaveOut and escapes are undone with StrEscape.remind. A missing field or a bad
	 * number makes the whole line return null, while a bad mapped address only leaves apMapped
	 * null.
	 */
	RegisteredRecord parseRecord( String strline )
	{
		RegisteredRecord rcdResgistered = null;
		try
		{
			String[] argv = StrEscape.split( strline, ',' );
			rcdResgistered = new RegisteredRecord();
			rcdResgistered.nameAlias = StrUtil.leaveOut( '"', StrEscape.remind( argv[1].trim() ) );
			rcdResgistered.nameOriginal = StrUtil.leaveOut( '"', StrEscape.remind( argv[2].trim() ) );
			rcdResgistered.urlAlias =  StrUtil.leaveOut( '"', StrEscape.remind( argv[3].trim() ) );
			rcdResgistered.urlOriginal =  StrUtil.leaveOut( '"', StrEscape.remind( argv[4].trim() ) );
			try { rcdResgistered.apMapped = new SIPaddrPort( StrUtil.leaveOut( '"', StrEscape.remind( argv[5].trim() ) ) ); }
			catch( Exception ex ) { rcdResgistered.apMapped = null; }
			rcdResgistered.expires =  Long.parseLong( StrUtil.leaveOut( '"', argv[6].trim() ) );
			rcdResgistered.priority =  Integer.parseInt( StrUtil.leaveOut( '"', argv[7].trim() ) );
			rcdResgistered.acceptpattern = StrUtil.leaveOut( '"', StrEscape.remind( argv[8].trim() ) );
			rcdResgistered.param = StrUtil.leaveOut( '"', StrEscape.remind( argv[9].trim() ) );
			rcdResgistered.requester = StrUtil.leaveOut( '"', StrEscape.remind( argv[10].trim() ) );
			rcdResgistered.bAwake =  StrUtil.leaveOut( '"', argv[11].trim() ).equals( "1" );
			rcdResgistered.timeUpdate =  Long.parseLong( StrUtil.leaveOut( '"', argv[12].trim() ) );
			rcdResgistered.useragent =  StrUtil.leaveOut( '"', StrEscape.remind(argv[13].trim()) );
		}
		catch( Exception ex )
		{
			rcdResgistered = null;
		}

		return( rcdResgistered );
	}

	/**
	 * Every matching live line overwrites hit, so the last match in the file wins. Errors during
	 * the scan are swallowed and leave whatever was found so far, but a missing file still throws
	 * from the FileReader constructor.
	 */
	public synchronized RegisteredRecord lookup( String urlAlias ) throws Exception
	{
		RegisteredRecord hit = null;
		String line;

		File fileDB = new File( this.fname );
		FileReader frReg = new FileReader( fileDB );
		LineNumberReader lnr = new LineNumberReader( frReg );

		try
		{
			long ctime = System.currentTimeMillis();
			RegisteredRecord rcdResgistered;
			int posCmt;
			while( (line=lnr.readLine())!=null )
			{
				if( (posCmt=StrEscape.seek(line,'#'))>=0 )
				{
					line=line.substring(0,posCmt);
				}

				line = line.trim();
				if( line.length()<=0 ) continue;

				rcdResgistered = this.parseRecord( line );
				if( rcdResgistered==null )
				{
					continue;
				}

				if( ctime<(rcdResgistered.timeUpdate+(rcdResgistered.expires*1000)) )
				{
					if( rcdResgistered.urlAlias.equals(urlAlias) )
					{
						hit = rcdResgistered;
					}
				}
			}
		}
		catch( Exception ex )
		{}

		if( lnr!=null ) lnr.close();
		if( frReg!=null ) frReg.close();

		return( hit );
	}
	/**
	 * Same scan as lookup but keyed on the contact URL, where again the last live match wins.
	 * Unlike lookup, errors during the scan propagate to the caller.
	 */
	public synchronized RegisteredRecord lookupByContact( String urlOriginal ) throws Exception
	{
		File fileDB = new File( this.fname );
		FileReader frReg = new FileReader( fileDB );
		LineNumberReader lnr = new LineNumberReader( frReg );
		RegisteredRecord rec;
		RegisteredRecord hit = null;
		String line;
		int posCmt;
		long ctime = System.currentTimeMillis();
		while( (line=lnr.readLine())!=null )
		{
			if( (posCmt=StrEscape.seek(line,'#'))>=0 )
			{
				line=line.substring(0,posCmt);
			}

			line = line.trim();
			if( line.length()<=0 ) continue;

			rec = this.parseRecord( line );
			if( rec==null ) continue;

			if( ctime<(rec.timeUpdate+(rec.expires*1000)) )
			{
				if( rec.urlOriginal.equals(urlOriginal) )
				{
					hit = rec;
				}
			}
		}
		lnr.close();
		frReg.close();

		return( hit );
	}
	/**
	 * Counts live, parseable records, so at a given instant it equals the number of records
	 * readAll would add.
	 */
	public synchronized int getCount() throws Exception
	{
		File fileDB = new File( this.fname );
		FileReader frReg = new FileReader( fileDB );
		LineNumberReader lnr = new LineNumberReader( frReg );
		int iNum = 0;
		String line;
		int posCmt;
		RegisteredRecord record;
		long ctime = System.currentTimeMillis();

		while( (line=lnr.readLine())!=null )
		{
			if( (posCmt=StrEscape.seek(line,'#'))>=0 )
			{
				line=line.substring(0,posCmt);
			}

			line = line.trim();
			if( line.length()<=0 ) continue;

			record = this.parseRecord( line );
			if( record==null ) continue;

			if( ctime<(record.timeUpdate+(record.expires*1000)) )
			{
				iNum ++;
			}
		}
		lnr.close();
		frReg.close();

		return( iNum );
	}

	/**
	 * Collects every live match in file order rather than only the last one; a scan error is
	 * swallowed and returns the matches found up to that point.
	 */
	public synchronized RegisteredRecord[] lookupArry( String urlAlias ) throws Exception
	{
		String line;
		File fileDB = new File( this.fname );
		FileReader frReg = new FileReader( fileDB );
		LineNumberReader lnr = new LineNumberReader( frReg );

		ArrayList hitlist = new ArrayList();
		try
		{
			long ctime = System.currentTimeMillis();
			RegisteredRecord rcdResgistered;
			int posCmt;
			while( (line=lnr.readLine())!=null )
			{
				if( (posCmt=StrEscape.seek(line,'#'))>=0 )
				{
					line=line.substring(0,posCmt);
				}

				line = line.trim();
				if( line.length()<=0 ) continue;

				rcdResgistered = this.parseRecord( line );
				if( rcdResgistered==null )
				{
					continue;
				}

				if( ctime < (rcdResgistered.timeUpdate+(rcdResgistered.expires*1000)) )
				{
					if( rcdResgistered.urlAlias.equals(urlAlias) )
					{
						hitlist.add( rcdResgistered );
					}
				}
			}
		}
		catch( Exception ex )
		{}

		if( lnr!=null ) lnr.close();
		if( frReg!=null ) frReg.close();


		// copy ArrayList to array
		RegisteredRecord[] hits;
		// The array is sized exactly to the list, so toArray fills it in place.
		hits = new RegisteredRecord[ hitlist.size() ];
		hitlist.toArray( hits );

		return( hits );
	}

	/**
	 * Does nothing with the keep-alive database for this store.
	 */
	public void refresh(KeepAliverDatabase kaDB) throws Exception {}
}
