/*
 * Rule-matching plugin functions that fetch a value over HTTP: webget returns either the first
 * line of a GET response or the first capture group of the first matching line, and soapget
 * returns the result list of a SOAP call. Both share tblErrorAddr, a host-keyed block list. Before
 * connecting, each calls checkTable. When a request times out (or, for webget, the host is
 * unknown), it calls putTable so the same host is refused for a retry window instead of being
 * waited on again. makeList renders the current block list. Failure paths return null, and a log
 * line per request is written when the matching log property is true.
 */
package com.galvetix.net.sip.sv.rule.matching.plugins;

import com.galvetix.common.ProductInfo;
import com.galvetix.net.sip.SIPpacket;
import com.galvetix.net.sip.sv.SIPsvListener;
import com.galvetix.net.sip.sv.SvInfo;
import com.galvetix.net.soap.SoapClient;
import com.galvetix.net.soap.SoapResult;
import com.galvetix.str.StrDate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP get plugin<br>
 * web.webget, web.soapget
 */


public class web
{
    /**
     * Default timeouts and retry window in milliseconds, used when no argument or property
     * overrides them.
     */
    public static final int TIMEOUT_WEBGET_CONNECT = 2000;    //[msec]
    public static final int TIMEOUT_WEBGET_READ = 2000;        //[msec]
    public static final int TIMEOUT_WEBGET_RETRYAFTER = 10000;//[msec]
    public static final int TIMEOUT_SOAPGET_CONNECT = 2000;    //[msec]
    public static final int TIMEOUT_SOAPGET_READ = 2000;        //[msec]
    public static final int TIMEOUT_SOAPGET_RETRYAFTER = 10000;//[msec]
    /**
     * Entry count at which putTable empties the whole block list before adding a new host.
     */
    public static final int MAX_SIZE_TABLE = 256;

    // host part of the URL -> time [msec] until which the host is skipped
    static HashMap tblErrorAddr = new HashMap();

    public static boolean checkTable(String strURL)
    {
        boolean fVal = true;
        int pos = strURL.indexOf('/', 7);
        String key;
        if (pos > 0)
        {
            // 7: length of "http://"
            key = strURL.substring(7, pos);
        } else
        {
            key = strURL.substring(7);
        }
        Long limit = null;
        synchronized (tblErrorAddr)
        {
            limit = (Long)tblErrorAddr.get(key);
        }
        if (limit == null)
        {
            fVal = true;
        } else
        if (limit < System.currentTimeMillis())
        {
            // The map is read again under the lock and the entry is removed only if it still holds
            // the same deadline, so a newer putTable made by another thread between the two locks
            // is not lost.
            synchronized (tblErrorAddr)
            {
                if (limit.equals(tblErrorAddr.get(key)))
                {
                    tblErrorAddr.remove(key);
                }
            }
            fVal = true;
        } else
        {
            fVal = false;
        }
        return fVal;
    }

    /**
     * Blocks the URL's host (same key as checkTable) for limit milliseconds from now, replacing
     * any earlier deadline. When the map already holds MAX_SIZE_TABLE entries it is cleared first,
     * which also unblocks every other host.
     */
    public static void putTable(String strURL, int limit)
    {
        int pos = strURL.indexOf('/', 7);
        String key;
        if (pos > 0)
        {
            key = strURL.substring(7, pos);
        } else
        {
            key = strURL.substring(7);
        }
        synchronized (tblErrorAddr)
        {
            if (tblErrorAddr.size() >= MAX_SIZE_TABLE)
            {
                tblErrorAddr.clear();
            }
            // With now at 1,000,000 and limit 10000 the deadline is 1,010,000, and checkTable
            // refuses the host until the clock passes it.
            tblErrorAddr.put(key, new Long(System.currentTimeMillis() + limit));
        }
    }

    /**
     * Builds a text listing of the block list with one line per entry as "host, remaining msec".
     * Entries past their deadline contribute only a newline and are not removed here.
     */
    public static String makeList()
    {
        long now = System.currentTimeMillis();
        StringBuilder sbList = new StringBuilder();
        synchronized (tblErrorAddr)
        {
            for (Map.Entry<String, Long> item : (Set<Map.Entry<String, Long>>)tblErrorAddr.entrySet())
            {
                String key = item.getKey();
                long limit = item.getValue();

                // Remaining time: a deadline of 1,010,000 at now 1,004,000 prints 6000.
                if (limit - now > 0)
                {
                    sbList.append(key);
                    sbList.append(", ");
                    sbList.append(Long.toString(limit - now));
                }
                sbList.append("\n");
            }
        }

        return sbList.toString();
    }

    public static String webget(String[] strs, SIPpacket packet, Properties properties) throws Exception
    {
        // Only edition 5 runs the request; any other edition returns null without contacting the
        // host.
        if (SvInfo.edition != 5 || strs == null || strs[0] == null)
        {
            return null;
        }

        String strURL = null;
        if (strs[0].startsWith("http://"))
        {
            strURL = strs[0];
        } else
        {
            strURL = "http://" + strs[0];
        }

        StringBuilder sbLog = null;
        boolean logOutputFLG = false;

        String logFlg = properties.getProperty("net.webget.log");
        if (logFlg != null && logFlg.equalsIgnoreCase("true"))
        {
            sbLog = new StringBuilder();
            sbLog.append("webget: ");
            sbLog.append(StrDate.dateSimple());
            sbLog.append(',');
            sbLog.append(strURL);
            sbLog.append(',');
            logOutputFLG = true;
        }

        // A host still in its block window is skipped at once, so an unreachable server costs one
        // timeout per retry window rather than one per call.
        if (!checkTable(strURL))
        {
            if (logOutputFLG)
            {
                sbLog.append("In-Error-List");
                sbLog.append("\n");
                SIPsvListener.listener.log.filewrite(sbLog.toString());
            }
            return null;
        }

        HttpURLConnection connection = null;
        String content = null;
        boolean responded = false;
        try
        {
            URL url = new URL(strURL);
            connection = (HttpURLConnection)url.openConnection();
            connection.setDoInput(true);
            connection.setRequestMethod("GET");
            String strConnectTimeout;
            // An argument wins over the property, which wins over the default. A non-numeric value
            // makes parseInt throw, which the outer catch turns into a null result without
            // blocking the host.
            if (strs.length >= 3)
            {
                strConnectTimeout = strs[2];
            } else
                strConnectTimeout = properties.getProperty("net.webget.timeout.connect");

            int connectTimeout;
            if (strConnectTimeout == null)
            {
                connectTimeout = TIMEOUT_WEBGET_CONNECT;    //[msec]
            } else
            {
                connectTimeout = Integer.parseInt(strConnectTimeout);
            }
            connection.setConnectTimeout(connectTimeout);

            String strReadTimeout;
            if (strs.length >= 4)
            {
                strReadTimeout = strs[3];
            } else
                strReadTimeout = properties.getProperty("net.webget.timeout.read");

            int readTimeout;
            if (strReadTimeout == null)
            {
                readTimeout = TIMEOUT_WEBGET_READ;    //[msec]
            } else
            {
                readTimeout = Integer.parseInt(strReadTimeout);
            }
            connection.setReadTimeout(readTimeout);

            String user_agent = ProductInfo.getProductName();
            if (user_agent != null && user_agent.length() > 0)
            {
                connection.setRequestProperty("User-Agent", user_agent);
            }

            InputStream is = null;
            InputStreamReader isReader = null;
            BufferedReader buffread = null;
            try
            {
                try
                {
                    is = connection.getInputStream();
                } catch (IOException e)
                {
                    // HttpURLConnection throws from getInputStream for error statuses; those cases
                    // still read the error body. A timeout or unknown host is rethrown instead, so
                    // it reaches the blocking logic below.
                    if (e instanceof SocketTimeoutException || e instanceof UnknownHostException)
                    {
                        throw e;
                    }
                    is = connection.getErrorStream();
                }
                // Recorded so the failure log asks for the response code only when a response
                // stream was obtained.
                responded = (is != null);

                isReader = new InputStreamReader(is);
                buffread = new BufferedReader(isReader);

                if (strs.length >= 2 && strs[1] != null)
                {
                    // first group of the first matching line
                    Pattern pattern = Pattern.compile(strs[1]);
                    Matcher matcher = null;
                    String s;
                    while ((s = buffread.readLine()) != null)
                    {
                        matcher = pattern.matcher(s);
                        if (matcher.find())
                        {
                            // The pattern needs at least one capturing group. If no line matches,
                            // content stays null.
                            content = matcher.group(1);
                            break;
                        }
                    }
                } else
                {
                    content = buffread.readLine().trim();
                }
            } finally
            {
                // Streams are closed even when reading fails, before the outcome is logged.
                if (buffread != null)
                {
                    buffread.close();
                }
                if (isReader != null)
                {
                    isReader.close();
                }
                if (is != null)
                {
                    is.close();
                }
            }

            if (logOutputFLG)
            {
                // The success log line continues as "code,[content],msec since the packet's
                // dispatch timestamp".
                sbLog.append(connection.getResponseCode());
                sbLog.append(',');
                sbLog.append("[");
                sbLog.append(content);
                sbLog.append("]");
                sbLog.append(',');
                sbLog.append(System.currentTimeMillis() - packet.timeStampDispatchIn);
                sbLog.append("\n");
                SIPsvListener.listener.log.filewrite(sbLog.toString());
            }
        } catch (Exception e)
        {
            // Only a timeout or unknown host puts the host on the block list, for
            // net.webget.timeout.retryafer milliseconds or 10000 by default. Other errors return
            // null and leave later calls free to retry at once.
            if (e instanceof SocketTimeoutException || e instanceof UnknownHostException)
            {
                String strRetryAfterSec = properties.getProperty("net.webget.timeout.retryafer");
                int retryAroundSec;
                if (strRetryAfterSec == null)
                {
                    retryAroundSec = TIMEOUT_WEBGET_RETRYAFTER; //[msec]
                } else
                {
                    retryAroundSec = Integer.parseInt(strRetryAfterSec);
                }
                putTable(strURL, retryAroundSec);
                if (logOutputFLG)
                {
                    if (e instanceof SocketTimeoutException)
                    {
                        sbLog.append("Timeout");
                    } else
                    {
                        sbLog.append("UnknownHost");
                    }
                    sbLog.append("\n");
                    SIPsvListener.listener.log.filewrite(sbLog.toString());
                }
                return null;
            }
            if (logOutputFLG)
            {
                if (connection != null && responded)
                {
                    sbLog.append(connection.getResponseCode());
                }
                sbLog.append("\n");
                SIPsvListener.listener.log.filewrite(sbLog.toString());
            }
            return null;
        }

        return content;
    }

    public static String soapget(String[] strs, SIPpacket packet, Properties properties) throws Exception
    {
        // Fewer than three arguments, or an edition other than 5, returns null before any logging.
        if (SvInfo.edition != 5 || strs == null || strs.length < 3)
        {
            return null;
        }

        String strURL = null;
        if (strs[0].startsWith("http://"))
        {
            strURL = strs[0];
        } else
        {
            strURL = "http://" + strs[0];
        }

        StringBuilder sbLog = null;
        boolean logOutputFLG = false;

        String logFlg = properties.getProperty("net.soapget.log");
        if (logFlg != null && logFlg.equalsIgnoreCase("true"))
        {
            sbLog = new StringBuilder();
            sbLog.append("soapget: ");
            sbLog.append(StrDate.dateSimple());
            sbLog.append(',');
            sbLog.append(strURL);
            sbLog.append(',');
            logOutputFLG = true;
        }

        if (!checkTable(strURL))
        {
            if (logOutputFLG)
            {
                sbLog.append("In-Error-List");
                sbLog.append("\n");
                SIPsvListener.listener.log.filewrite(sbLog.toString());
            }
            return null;
        }

        // strs[1]: functionName
        // strs[2]: XMLns
        // strs[x]: param name=value
        String functionName = strs[1];
        String XMLns = strs[2];
        HashMap params = null;
        // Parameters are split at the first '=' and both sides are trimmed, so " id = 42 " maps
        // "id" to "42" and "a=b=c" maps "a" to "b=c". An entry without '=', or starting with it,
        // maps its whole trimmed text to null. A repeated name keeps its last value, and with
        // exactly three arguments params stays null.
        if (strs.length >= 4)
        {
            params = new HashMap();
            for (int i = 3, len = strs.length; i < len; i ++)
            {
                String prmString = strs[i];
                int ind = prmString.indexOf('=');
                if (ind > 0)
                {
                    params.put(prmString.substring(0, ind).trim(), prmString.substring(ind + 1).trim());
                } else
                {
                    params.put(prmString.trim(), null);
                }
            }
        }

        String strConnectTimeout = properties.getProperty("net.soapget.timeout.connect");

        int connectTimeout;
        if (strConnectTimeout == null)
        {
            connectTimeout = TIMEOUT_SOAPGET_CONNECT;    //[msec]
        } else
        {
            connectTimeout = Integer.parseInt(strConnectTimeout);
        }

        String strReadTimeout = properties.getProperty("net.soapget.timeout.read");

        int readTimeout;
        if (strReadTimeout == null)
        {
            readTimeout = TIMEOUT_SOAPGET_READ;    //[msec]
        } else
        {
            readTimeout = Integer.parseInt(strReadTimeout);
        }

        try
        {
            SoapClient client = new SoapClient(strURL, connectTimeout, readTimeout);
            SoapResult result = client.invoke(functionName, XMLns, params);

            if (logOutputFLG)
            {
                sbLog.append(result.rescode);
                sbLog.append(',');
                sbLog.append(System.currentTimeMillis() - packet.timeStampDispatchIn);
                sbLog.append("\n");
                SIPsvListener.listener.log.filewrite(sbLog.toString());
            }

            return result.getResultList();
        } catch (SocketTimeoutException e)
        {
            // Only a timeout blocks the host here; an unknown host falls into the generic catch
            // and is not blocked.
            String strRetryAfterSec = properties.getProperty("net.soapget.timeout.retryafer");
            int retryAroundSec;
            if (strRetryAfterSec == null)
            {
                retryAroundSec = TIMEOUT_SOAPGET_RETRYAFTER; //[msec]
            } else
            {
                retryAroundSec = Integer.parseInt(strRetryAfterSec);
            }
            putTable(strURL, retryAroundSec);
            if (logOutputFLG)
            {
                sbLog.append("Timeout");
                sbLog.append("\n");
                SIPsvListener.listener.log.filewrite(sbLog.toString());
            }
        } catch (Exception e)
        {
            // Other failures log only the prefix and URL, then return null.
            if (logOutputFLG)
            {
                sbLog.append("\n");
                SIPsvListener.listener.log.filewrite(sbLog.toString());
            }
        }
        return null;
    }


}
