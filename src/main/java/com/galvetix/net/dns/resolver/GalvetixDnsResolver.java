/*
 * Resolves host names to address records and service names to SRV records by sending the queries
 * through a fixed pool of DnsHandler threads that are picked in round-robin order. Results are
 * kept in the inherited tableCache together with an expiry time. Failures are cached too, with
 * their own lifetimes, so a repeated lookup within that window rethrows the stored outcome without
 * querying again. The table lock is held only to find or create an entry, and the per-record lock
 * then serializes the query itself. The constructor must start the handlers before any lookup, and
 * close() stops them; main is a command-line driver that exercises single and concurrent lookups.
 */
package com.galvetix.net.dns.resolver;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;
import com.galvetix.common.LoggingConsole;
import com.galvetix.net.AddrPort;
import com.galvetix.net.dns.DnsException;
import com.galvetix.net.dns.DnsResolver;
import com.galvetix.net.dns.ResolvedRecord;
import com.galvetix.net.dns.ResolvedSrvRecord;
import com.galvetix.str.StrUtil;

import java.net.UnknownHostException;

/**
 * Galvetix DNS resolver
 *
 */
public class GalvetixDnsResolver extends DnsResolver 
{
	public String VERSION = "1.0";
	
	/**
	 * Default pool size, used only when "net.dns.resolver.max.handler" is not set in the
	 * environment.
	 */
	public int MAX_HANDLER = 2;
	
	private DnsHandler[] arrHandlers = null;
	/**
	 * Last handler index given out by resolveSub; it is read and advanced only while holding the
	 * lock on this resolver.
	 */
	private int idxDnsHandlerLast = 0;
	
	/**
	 * When set and both address families are enabled, one combined "any" query is sent instead of
	 * the A plus AAAA query type.
	 */
	private boolean flagUseAny  = false;
	
	private boolean bInterrupted = false;
	
	private Logging log     = null;
	private boolean bLoggingDebug = false;
	
	/**
	 * initialize Dns resolver
	 * @param env    global environment settings
	 * @param log    logging instance (null if you disable logging)
	 * @param server Server "[ip]:[port]" delimited by comma or space, if port is empty then use the default DNS port 
	 * @throws DnsException
	 * @throws Exception
	 */
	public GalvetixDnsResolver(Envrnmt env, Logging log, String server) throws Exception 
	{ 
		// setup parameters
		super.init(env);
		
		// setup logging
		if (log!=null)
		{	
			this.log = log;
			
			// Debug output is read only when a logger is supplied, and each handler receives it
			// later in the start loop.
			this.bLoggingDebug = env.getFlag("net.dns.resolver.log.debug", this.bLoggingDebug);
			
			StringBuilder sbLog = new StringBuilder();
	    	sbLog.append("dns-resolver: version ");
	    	sbLog.append(this.VERSION);
	    	sbLog.append("\r\n");
	    	log.filewrite(sbLog.toString());
		}
		
    	this.flagUseAny  = env.getFlag("net.dns.resolver.any", this.flagUseAny);
		
		if (server!=null && server.length()!=0)
		{	
			// parse server address
			
			AddrPort[] arrServers;
			
			// A separator counts only after the first character, so "a,b" or "a b" splits into two
			// servers while a single name stays one entry; each entry without a port gets
			// DnsPacket.PORT_DNS.
			if ( server.indexOf(' ')>0 || server.indexOf(',')>0 )
			{
				String[] servers = StrUtil.splitOneOf(server, " ,");
				arrServers = new AddrPort[servers.length];
				for (int i=0; i<servers.length; i++)
					arrServers[i] = new AddrPort(servers[i],DnsPacket.PORT_DNS);
			}
			else
				arrServers = new AddrPort[] { new AddrPort(server,DnsPacket.PORT_DNS) };
		
			// retrieve parameters
			
			int timeoutDns   = env.getInt("net.dns.resolver.timeout", 800);
			int retryDns     = env.getInt("net.dns.resolver.retry", 3);
			
			int maxHandler   = env.getInt("net.dns.resolver.max.handler", this.MAX_HANDLER);
			
			// With 0 every handler is given port 0, otherwise handler i gets portBase+i, e.g. 1234
			// gives 1234 and 1235 for two handlers, so the handlers never share a configured port.
			int portBase     = env.getInt("net.dns.resolver.port.local", 0);
			int sizeWaitlist = env.getInt("net.dns.resolver.size.waitlist", DnsHandler.SIZE_WAIT_LIST);
			
			
			// start DnsHandler
			
			this.arrHandlers = new DnsHandler[maxHandler];
		    
			// If any handler fails to construct or start, the handlers already created are stopped
			// before the exception propagates, so a failed constructor leaves no running threads
			// behind.
			try
			{
			for (int i=0;i<maxHandler; i++)
			{	
				this.arrHandlers[i] = new DnsHandler(
						arrServers, 
						log, 
						(portBase==0) ? 0 : portBase+i,
						sizeWaitlist);
				
				this.arrHandlers[i].setQueryTimeout(timeoutDns);
				this.arrHandlers[i].setMaxRetry(retryDns);
				
				if (this.bLoggingDebug)
					this.arrHandlers[i].setLogDebug(true);
				
		    	this.arrHandlers[i].start();
			}
			}
			catch (Exception e)
			{
				// Slots after the failing index are still null, hence the null check on each one.
				for (int j=0; j<maxHandler; j++)
					if (this.arrHandlers[j]!=null)
						this.arrHandlers[j].toDie();
				throw e;
			}
		}
		else
			throw new DnsException("DNS Server is not defined yet");
	}
	
	/**
	 * Close DNS Resolver(stop all internal threads)
	 */
	@Override
	public void close() {
		
		this.bInterrupted = true;
		
		// Every handler built by the constructor is told to stop; the array has one entry per
		// configured handler.
		for (int i=0; i<this.arrHandlers.length; i++) 
			this.arrHandlers[i].toDie();
	}
	
	/**
	 * Resolve address records (A/AAAA) for specified name
	 * @param sName Target name
	 * @return address records for specified name
	 * @throws Exception
	 */
	@Override
	public ResolvedRecord resolve(String sName) throws Exception 
	{
		// Names without a dot, and resolvers with no address type enabled, yield null rather than
		// an exception.
		if (sName.indexOf('.')<0 || (this.typeUsage & USAGE_TYPE_A_N_AAAA)==0)
			return null;
		
		String sKey = sName.toLowerCase();
		
		// Names matching the unknown-name pattern are rejected before the cache is touched, so
		// they never create entries.
		if (this.patFilterUnknown!=null && this.patFilterUnknown.matcher(sKey).find())
			throw new DnsException("DNS: Filtered: ".concat(sKey));
		
		ResolvedRecord rec = null;
		
		synchronized (tableCache) 
		{
			Object o = tableCache.get(sKey);
			// An SRV entry can sit under the same key and would also pass the cast, so it is
			// treated as absent here and replaced by a plain address record.
			rec = (o instanceof ResolvedSrvRecord) ? null : (ResolvedRecord)o;
			
			if (rec==null) 
			{
				// create new Cache
				if (tableCache.size()>=sizeCache) 
					refreshCache();
				
				rec = new ResolvedRecord(sKey);
				
				tableCache.put(sKey, rec);
			}
		}
		
		// Callers for the same name block on the one record, so while a query is in flight the
		// others wait and then reuse its outcome instead of sending duplicates.
		synchronized (rec) 
		{
			// existing cache and not expired...
			
			if (rec.timeExpire>0) 
			{ 	
				// current cache
				if (rec.timeExpire>=System.currentTimeMillis()) 
				{	
					if (rec.size()>0) 
					{
						return rec;
					} 
					// responded error => throw exception
					else if (rec.exception!=null) 
					{	
						// Cached unknown-host failures are rethrown as UnknownHostException, while
						// any other stored exception is rethrown as is.
						if (rec.exception instanceof DnsException && ((DnsException)rec.exception).isUnknownHost())
							throw new UnknownHostException(sKey);
						else
							throw rec.exception;
					} 
					// not responded yet => throw Unknown Host
					else
						throw new UnknownHostException(sKey);
				} 
				// expired...
				else 
				{	
					// Expired data is cleared so the new query fills the same record object that
					// other threads may hold.
					rec.clear();
				}
			}
			

			//////////////////////////////////////
			// 
			// resolve
			//
			//////////////////////////////////////
			
			if ((this.typeUsage & USAGE_TYPE_A_N_AAAA)==USAGE_TYPE_A_N_AAAA)
			{	
				// IPv4/IPv6
				if (this.flagUseAny)
				{
					// IPv4/IPv6 - "any"
					resolveSub(USAGE_TYPE_ANY, rec);
				}
				else
				{
					// IPv4/IPv6 - "a" + "aaaa"
					resolveSub(USAGE_TYPE_A_N_AAAA, rec);
				}
				
			}
			else if ((this.typeUsage & USAGE_TYPE_A)!=0)
			{	
				// IPv4
				resolveSub(USAGE_TYPE_A, rec);
			}
			else if ((this.typeUsage & USAGE_TYPE_AAAA)!=0)
			{	
				// IPv6
				resolveSub(USAGE_TYPE_AAAA, rec);
			}
			
			
			//////////////////////////////////////
			// 
			// handling of timeout/error
			//
			//////////////////////////////////////
			
			if (rec.size()<=0) 
			{	
				// Each failure kind sets its own lifetime before throwing: unknown host uses
				// timeCacheUnknown, other errors timeCacheError, and an empty answer with no error
				// is treated as unknown host.
				if (rec.exception!=null)
				{
					if (rec.exception instanceof DnsException && ((DnsException)rec.exception).isUnknownHost())
					{
						rec.timeExpire = System.currentTimeMillis() + timeCacheUnknown;
						
						throw new UnknownHostException(sKey);
					}
					else
					{
						rec.timeExpire = System.currentTimeMillis() + timeCacheError;
						
						throw rec.exception;
					}
				}
				else
				{	
					rec.timeExpire = System.currentTimeMillis() + timeCacheUnknown;
					
					throw new UnknownHostException(sKey); // unknown host
				}
			}
			
			// Only a non-empty answer reaches this point and is kept for timeCacheSucceed.
			rec.timeExpire = System.currentTimeMillis() + timeCacheSucceed;
			
			return rec;
		}
	}

	/**
	 * Works like resolve but caches under the lower-cased service and domain joined with nothing
	 * between them, e.g. "_sip._udp." plus a domain gives one key. After a query the record's
	 * load-balance state is updated before the result is judged. Only the domain part is checked
	 * for a dot and against the filter pattern.
	 */
	@Override
	public ResolvedSrvRecord resolveSRV(String sService, String sProtoDomain) throws Exception 
	{
		if ( sProtoDomain.indexOf('.')<0 || (this.typeUsage & USAGE_TYPE_SRV)==0)
			return null;
		
		if (this.patFilterUnknown!=null && this.patFilterUnknown.matcher(sProtoDomain.toLowerCase()).find())
			throw new DnsException("DNS: Filtered: ".concat(sProtoDomain.toLowerCase()));
					
		// make key
		StringBuilder sbKey = new StringBuilder();
		sbKey.append(sService.toLowerCase());
		sbKey.append(sProtoDomain.toLowerCase());
		String sKey = sbKey.toString();
		
		ResolvedSrvRecord rec = null;
			
		synchronized (tableCache) 
		{
			Object o = tableCache.get(sKey);
			// A plain address record under this key is ignored and overwritten by a new SRV
			// record.
			rec = (o instanceof ResolvedSrvRecord) ? (ResolvedSrvRecord)o : null;
			
			if (rec==null) 
			{
				// create new Cache
				
				// flush cache if table size exceeds limitation
				if (tableCache.size()>=sizeCache) 
					refreshCache();
				
				rec = new ResolvedSrvRecord(sKey);
				
				tableCache.put(sKey, rec);
			}
		}
		
		synchronized (rec) 
		{
			// existing cache and not expired...
			
			if (rec.timeExpire>0) 
			{ 	
				// current cache
				if (rec.timeExpire>=System.currentTimeMillis()) 
				{	
					if ( rec.size() > 0 )
					{
						return rec;
					} 
					else if (rec.exception!=null)
					{	
						if (rec.exception instanceof DnsException && ((DnsException)rec.exception).isUnknownHost())
							throw new UnknownHostException(sKey);
						else
							throw rec.exception;
					} 
					else
						throw new UnknownHostException(sKey);
				} 
				else 
				{	
					rec.clear();
				}
			}
			
			
			//////////////////////////////////////
			// 
			// resolve 
			//
			//////////////////////////////////////
			
			resolveSub(USAGE_TYPE_SRV, rec);
			
			// Called even when the query returned nothing, before the size check below.
			rec.updateLoadbalance();
			
			
			//////////////////////////////////////
			// 
			// handling of timeout/error
			//
			//////////////////////////////////////
			
			if (rec.size()<=0) 
			{	
				if (rec.exception!=null)
				{
					if (rec.exception instanceof DnsException && ((DnsException)rec.exception).isUnknownHost())
					{
						rec.timeExpire = System.currentTimeMillis() + timeCacheUnknown;
						
						throw new UnknownHostException(sKey);
					}
					else
					{
						rec.timeExpire = System.currentTimeMillis() + timeCacheError;
						
						throw rec.exception;
					}
				}
				else
				{	
					rec.timeExpire = System.currentTimeMillis() + timeCacheUnknown;
					
					throw new UnknownHostException(sKey); // unknown host
				}
			}
			
			rec.timeExpire = System.currentTimeMillis() + timeCacheSucceed;
			
			return rec;
		}
	}
	
	/**
	 * Forces a fresh query whatever the cache holds, then installs the new record in the table.
	 * The expiry rules match those in resolve. The query runs outside any lock on a new record, so
	 * a caller already holding the old record object keeps it unchanged.
	 */
	@Override
	public ResolvedRecord refresh(String sName) throws Exception 
	{	
		if ( sName.indexOf('.')<0 || (this.typeUsage & USAGE_TYPE_A_N_AAAA)==0)
			return null;
		
		String sKey = sName.toLowerCase();
		
		if (this.patFilterUnknown!=null && this.patFilterUnknown.matcher(sKey).find())
			throw new DnsException("DNS: Filtered: ".concat(sKey));
		
		// A new record is used rather than the cached one, so a concurrent resolve on the old
		// entry is not disturbed while this query runs.
		ResolvedRecord rec = new ResolvedRecord(sKey);

		if ( (this.typeUsage&USAGE_TYPE_A_N_AAAA)==USAGE_TYPE_A_N_AAAA )
		{
			// IPv4/IPv6
			if (this.flagUseAny)
			{
				// IPv4/IPv6 - "any"
				resolveSub(USAGE_TYPE_ANY, rec);
			}
			else
			{
				// IPv4/IPv6 - "a" + "aaaa"
				resolveSub(USAGE_TYPE_A_N_AAAA, rec);
			}
			
		}
		else if ((this.typeUsage&USAGE_TYPE_A)!=0)
		{	
			// IPv4
			resolveSub(USAGE_TYPE_A, rec);
		}
		else if ( (this.typeUsage&USAGE_TYPE_AAAA)!=0 )
		{	
			// IPv6
			resolveSub(USAGE_TYPE_AAAA, rec);
		}
		
		// The expiry is set before the record is published, so other threads never see a
		// timeExpire of 0 on it.
		if (rec.size()>0) 
			rec.timeExpire = System.currentTimeMillis() + timeCacheSucceed;
		else if (rec.exception!=null) 
			if (rec.exception instanceof DnsException && ((DnsException)rec.exception).isUnknownHost())
				rec.timeExpire = System.currentTimeMillis() + timeCacheUnknown;
			else
				rec.timeExpire = System.currentTimeMillis() + timeCacheError;
		else
			rec.timeExpire = System.currentTimeMillis() + timeCacheUnknown;
		
		synchronized (tableCache) 
		{
			// Replacing an existing key does not grow the table, so refreshCache runs only for a
			// new key when the table is full.
			if ( !tableCache.containsKey(sKey) && tableCache.size()>=sizeCache ) 
				refreshCache();
			
			tableCache.put(sKey, rec);
		}
		
		if (rec.size()>0) 
		{	
			return rec;
		}
		else if (rec.exception!=null)
		{	
			if (rec.exception instanceof DnsException && ((DnsException)rec.exception).isUnknownHost())
				throw new UnknownHostException(sKey);
			else
				throw rec.exception;
		} 
		else
			throw new UnknownHostException(sKey);
	}
	
	/**
	 * Sends one query of the given type through a handler, which fills rec with answers or an
	 * exception. A single-handler pool skips the lock entirely.
	 */
	private void resolveSub(int typeDns, ResolvedRecord rec) throws Exception
	{
		if ( 1 == this.arrHandlers.length )
			this.arrHandlers[0].resolve(typeDns, rec);
		else 
		{
			// round robin
			int idxDnsHandler = 0;
			synchronized (this)
			{	
				// The index is advanced before use, so with two handlers the first query goes to
				// handler 1, then 0, 1, 0 in turn.
				this.idxDnsHandlerLast ++;
				
				if ( this.idxDnsHandlerLast >= this.arrHandlers.length )
					this.idxDnsHandlerLast = 0;
				
				idxDnsHandler = this.idxDnsHandlerLast;
			}
			
			this.arrHandlers[idxDnsHandler].resolve(typeDns, rec);
		}
	}
	
	
    public static void main(String[] args) 
    {
    	// Counts finished test threads against the expected total; all access goes through
    	// synchronized blocks on the Stat instance.
    	class Stat
		{
    		int cnt = 0;
    		int max = 0;
    		public Stat(int iMax)
    		{
    			this.max = iMax;
    		}
		}
    	
    	// Resolves one domain, prints the elapsed time with the result or the error, then reports
    	// completion to the shared Stat.
    	class TestThread extends Thread
    	{
    		GalvetixDnsResolver resolver;
    		int testid;
    		String domain;
    		boolean flagSRV;
    		Stat stat;
    		public TestThread(GalvetixDnsResolver resolver, int iId, String sDomain, boolean flagSRV, Stat stat)
    		{
    			this.resolver = resolver;
    			this.testid = iId;
    			this.domain = sDomain;
    			this.flagSRV = flagSRV;
    			this.stat = stat;
    		}
    		
    		@Override
    		public void run()
    		{
    			System.out.println(Thread.currentThread().getId() + ": #" + testid + " : started: " + domain);
    			
    			ResolvedRecord rec;
    			long startTime = System.currentTimeMillis();
    			try 
    		    { 	
    				if (this.flagSRV) 
    		    		rec = resolver.resolveSRV("_sip._udp.", domain);
    		    	else 
    		    		rec = resolver.resolve(domain);
    				
    				long finishTime = System.currentTimeMillis();
    				
    				System.out.println(Thread.currentThread().getId() + ": #" + testid + " : process-time = " + (finishTime-startTime) + "ms: " + rec.getListString());
    				
    		    } 
    		    catch (Throwable t)
    		    {
    		    	long finishTime = System.currentTimeMillis();
			    	
			    	System.out.println(Thread.currentThread().getId() + ": #" + testid + " : process-time = " + (finishTime-startTime) + "ms: " + t.toString());
    		    }
    			
    			// The count is raised even after a failure, so the waiting main thread is always
    			// released once all threads end.
    			synchronized (this.stat)
				{
    				this.stat.cnt ++;
    				if (this.stat.cnt==this.stat.max)
    					this.stat.notify();
				}
    		}
    	}
    	
		
		//////////////////////////////////////////////////////
		// 
		// resolve
		//
		//////////////////////////////////////////////////////
    	
    	try
    	{	
    		// At least a server list and a domain list are required; otherwise main returns
    		// silently.
    		if (args==null || args.length <= 1 || args[0]==null || args[0].length()<=0 || args[1]==null || args[1].length()<=0 )
    			return;
    		
    		String[] domains;
    		if ( args[1].indexOf(',')>0 )
        		domains = StrUtil.split(args[1],',');
        	else
        		domains = new String[] { args[1] };
    		
    		Envrnmt env = new Envrnmt();
    		
    		Logging log = null; 
    		boolean flagSRV=false;
    		int retryDns=3;
    		int timeoutDns=800;
    		
    		// Unlike the constructor default of 0, the test binds fixed local ports from 1234
    		// unless "-p" overrides it.
    		int portBase = 1234;
    		
    		int max = 0;
    		
    		// Options start at the third argument: -v console log (-vd adds debug), -r retries, -t
    		// timeout, -h handler count, -p base port, -s SRV lookups, -a combined query, -T
    		// number of concurrent threads.
    		for (int i=2; i<args.length; i++)
    		{
    			if ( args[i]!=null && args[i].length()>1 && args[i].charAt(0)=='-' )
    			{
    				if ( args[i].charAt(1)=='v')
    				{
	    				log = new LoggingConsole();
	    				
	    				if ( args[i].length()>2 && args[i].charAt(2)=='d' )
	    					env.setFlag("net.dns.resolver.log.debug", true);
    				}
	    			else if ( args[i].charAt(1)=='r')
	    				retryDns = Integer.parseInt( args[i].substring(2) );
	    			else if ( args[i].charAt(1)=='t')
	    				timeoutDns = Integer.parseInt( args[i].substring(2) );
	    			else if ( args[i].charAt(1)=='h' )
	    				env.setInt("net.dns.resolver.max.handler", Integer.parseInt( args[i].substring(2) ) );
		    		else if ( args[i].charAt(1)=='p' )
		    			portBase = Integer.parseInt( args[i].substring(2) );
		    		else if ( args[i].charAt(1)=='s' )
		    			flagSRV = true;
		    		else if ( args[i].charAt(1)=='a' )
		    			env.setFlag("net.dns.resolver.any", true);
	    			else if ( args[i].charAt(1)=='T' )
	    				max = Integer.parseInt( args[i].substring(2) );
    			}
    		}
    		
    		// These values override the environment defaults that the constructor reads.
    		env.setInt("net.dns.resolver.port.local", portBase);
			env.setInt("net.dns.resolver.retry", retryDns);
			env.setInt("net.dns.resolver.timeout", timeoutDns);
    		
    		GalvetixDnsResolver resolver = new GalvetixDnsResolver(env, log, args[0]);
    		// A, AAAA and SRV
    		resolver.typeUsage = 7;
    		
    		// Prints timeout times (2 << retry) minus timeout; with 800 and 3 that is 800 * 16 -
    		// 800 = 12000.
    		System.out.println( "Estimated-total-timeout=" + (timeoutDns*(2<<retryDns)-timeoutDns) + "\r\n");
    		
    		// A nonzero -T starts that many threads, cycling through the domains, e.g. 5 threads
    		// over 2 domains use indexes 0,1,0,1,0.
    		if (max!=0)
    		{
    			// multiple conccurency test
    			
    			Stat stat = new Stat(max);
    			
    			TestThread[] testthreads = new TestThread[max];
    			for (int i=0; i<max; i++)
    				testthreads[i] = new TestThread(resolver, i, domains[i%domains.length], flagSRV, stat);
    			
    			
    			// start processing of DNS request
	    		long startTime = System.currentTimeMillis();
	    		
	    		for (int i=0; i<max; i++)
	    			testthreads[i].start();
	    		
	    		synchronized(stat)
	    		{
	    			// The loop covers threads that finished before wait was reached as well as
	    			// spurious wakeups.
	    			while (stat.cnt < stat.max)
	    				stat.wait();
	    		}
	    		
	    		long finishTime = System.currentTimeMillis();
	    		System.out.println( "process-time = " + (finishTime-startTime) + "ms\r\n");
    		}
    		else
    		{
    			for (int i=0; i<domains.length; i++)
    			{
		    		ResolvedRecord rec;
		    		long startTime = System.currentTimeMillis();
		    		try 
		    		{
			    		if (flagSRV) 
			        		rec = resolver.resolveSRV("_sip._udp.", domains[i]);
			        	else 
			        		rec = resolver.resolve(domains[i]);
		    			
		    			long finishTime = System.currentTimeMillis();
		    			
		    			if (rec!=null)
		    			{
			    			System.out.println(rec.getListString());
			    			
			    			// For a multi-entry SRV answer the load-balance state is updated again
			    			// and the record is printed a second time.
			    			if (rec instanceof ResolvedSrvRecord && rec.size()>1)
			    			{
			    				((ResolvedSrvRecord)rec).updateLoadbalance();
			    				
			    				System.out.println(""+rec.toString());
			    			}
		    			}
			    		
			    		System.out.println("process-time = " + (finishTime-startTime) + "ms\r\n");
		    		} 
		    		catch (Throwable t)
		    		{
		    			long finishTime = System.currentTimeMillis();
				    	t.printStackTrace();
				    	System.out.println("process-time = " + (finishTime-startTime) + "ms\r\n");
		    		}
    			}
    		}
		    
		    // Stops the handler threads in both test modes once all lookups have finished.
		    resolver.close();
    	}
    	catch (Exception e)
    	{	
    		e.printStackTrace();
    	}
    }
}
