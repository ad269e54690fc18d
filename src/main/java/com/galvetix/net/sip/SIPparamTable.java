package com.galvetix.net.sip;

import com.galvetix.str.StrUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <code>SIPparamTable</code> is an implementation of table to store parameters.</p> 
 *             see {@link SIPheaderURI} for more details about a table of <code>SIPheaderURI</code>.
 */
public class SIPparamTable 
extends HashMap
{
/**
 * constructs a <code>SIPparamTable</code>.</p> 
 */
    public SIPparamTable() 
    { 
    }

/**
 * adds a parameter to the parameter table.</p> 
 */
    public String put(String name, String value)
    {
        // Keys are trimmed and lowercased on every path (put, get, remove, parse), so lookups
        // ignore case.
        String k = name.trim().toLowerCase();
        if (value != null)
            return((String) super.put(k, value.trim()));
        else
            return((String) super.put(k, null));
    }

/**
 * removes a parameter from this parameter table.</p> 
 */
    public String remove(String name)
    {
        String k = name.trim().toLowerCase();
        // The key stays with a null value rather than being deleted. toString skips it, but
        // containsKey is still true and putAll copies the null on.
        return((String) super.put(k, null));
    }

/**
 * gets a parameter value from this parameter table.</p> 
 * @return a parameter value.
 */
    public String get(String name) 
    { 
        return((String) super.get(name.trim().toLowerCase()));
    } 

/**
 * parses the parameter and add to the parameter table.</p> 
 */
    public void parse(String v) 
    { 
        String sa[];

        if (v != null)
        {
            sa = StrUtil.split(v, ';');
            int i, len = sa.length;
            for (i=0; i<len; i++)
            {
              int j = sa[i].indexOf('=');
              // j > 0 is required, so a segment like "=x" has no name and is stored whole as a key
              // with "".
              if (j > 0)
                 super.put(sa[i].substring(0, j).trim().toLowerCase(),
                           sa[i].substring(j + 1).trim()
                 );
              else
                 super.put(sa[i].trim().toLowerCase(),""); // parameter without a value
            }
        }
    } 

/**
 * gets a parameter string.</p> 
 * @return a parameter string. The returned string has format ";param1=value;param2=value".
 */
    public String toString()
    {
        StringBuilder s = new StringBuilder(32);
        Iterator it = entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry e = (Map.Entry)it.next();
            String v = (String)e.getValue();
            // A null value is omitted, and "" is written as a bare name. Order follows HashMap
            // iteration, not input order.
            if (v != null)
            {
                s.append(';');
                s.append(e.getKey());
                if (v.length() > 0)
                {
                    s.append('=');
                    s.append(v);
                }
            }
        }
        return(s.toString());
    } 
}
