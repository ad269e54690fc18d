/*
 * Replaces the built-in default rows with rows read from the system's netsh output when os.name
 * contains "Windows", and uses the parent's defaults elsewhere. Because PolicyTable's constructor
 * calls setDefaultValue, this happens during construction, unless the environment flag skips the
 * defaults. Failures from starting the process or parsing its output propagate out of the
 * constructor.
 */
package com.galvetix.net.ipv6;

import com.galvetix.common.Envrnmt;
import com.galvetix.str.StrUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SystemPolicyTable extends PolicyTable {

  public static final String COMMAND_WINDOWS_1 = "netsh interface ipv6 show prefixpolicies";
  public static final String COMMAND_WINDOWS_2 = "netsh interface ipv6 show prefixpolicy";

  public SystemPolicyTable() throws Exception {

    super();

  }//SystemPolicyTable

  public SystemPolicyTable(Envrnmt env) throws Exception {

    super(env);

  }//SystemPolicyTable

  protected void setDefaultValue() throws Exception 
  {

    String osname = System.getProperty("os.name");

    if( osname.indexOf("Windows") >= 0 ) {

      setSystemValueWindows();

    } else {

      super.setDefaultValue();

    }

  }//setDefaultValue

  /*

   Output example:

   ("netsh interface ipv6 show prefixpolicies" or
    "netsh interface ipv6 show prefixpolicy")

   Querying active state...

   Precedence Label Prefix
   ---------- ----- -------------
            50     0 ::1/128
            40     1 ::/0
            30     2 2002::/16
            20     3 ::/96
            10     4 ::ffff:0:0/96

   Lines after the dashed line are read as records.

  */

  private void setSystemValueWindows() throws Exception {

    // Tries the first command form, and runs the second one only when the first yields no records.
    if( ! setSystemValueWindowsSub(COMMAND_WINDOWS_1) ) {

      setSystemValueWindowsSub(COMMAND_WINDOWS_2);

    }

  }//setSystemValueWindows

  private boolean setSystemValueWindowsSub(String strCOM) throws Exception {

    Process proc = Runtime.getRuntime().exec(strCOM);

    InputStream isProc = proc.getInputStream();
    InputStreamReader rdrProc = new InputStreamReader(isProc);
    BufferedReader brProc = new BufferedReader(rdrProc);

    String oneLine = null;
    String [] arryElement = null;

    boolean bReadLine=false;
    int cntFound=0;

    while( (oneLine=brProc.readLine()) != null ) {

      // Every non-empty line after the first line that starts with '-' is taken as a record, as
      // the sample above shows.
      if( bReadLine && oneLine.length() > 0 ) {

        arryElement = StrUtil.splitOneOf(oneLine," \t");
        // Expects field 0 to be the precedence, field 1 the label and field 2 the prefix. A short
        // line or a non-numeric precedence throws. Rows are appended without replacing equal
        // prefixes.
        addRecordForce(arryElement[2],Integer.parseInt(arryElement[0]),arryElement[1]);

        cntFound++;

      } else {

        if( oneLine.length() > 0 &&  oneLine.charAt(0) == '-' ) {

          bReadLine = true;

        }

      }//if

    }//while

    brProc.close();
    rdrProc.close();
    isProc.close();

    // Success means at least one row was read.
    return (cntFound>0) ? true : false;

  }//setSystemValueWindowsSub

}// class SystemPolicyTable
