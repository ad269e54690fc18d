/*
 * Renders the call-log selection page as HTML. It fetches the request's bean and writes a head,
 * then a navigation menu whose entries depend on the bean's PBX flag and admin rights. Next come a
 * calendar table of per-day log counts, a form for the log retention period, and a footer with
 * license details. Each day cell calls the client-side view() function, which opens the log viewer
 * as HTML in a new window or as CSV in this one, depending on the radio buttons in form f2. All
 * output goes through one JspWriter taken from the page context; any throwable clears the buffer
 * and is passed to the page context, which is released in finally.
 */
package org.apache.jsp;

import com.galvetix.sipadmin.LogManager;
import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.web.LogSelect;
import com.galvetix.util.DateUtil;
import com.galvetix.util.StringUtil;
import com.galvetix.web.Bean;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.HttpJspBase;

public class LogSelect_jsp extends HttpJspBase {

    /**
     * Holds the two included page paths. It is filled once by the static block below and shared by
     * every instance of the class.
     */
    private static Vector _jspx_includes;

    static {
        _jspx_includes = new Vector(2);
        _jspx_includes.add("/jsp/sipadmin/web/Title.jsp");
        _jspx_includes.add("/jsp/sipadmin/web/Footer.jsp");
    }

    /**
     * Returns the shared Vector itself rather than a copy, so a caller that modifies the list
     * changes it for all instances.
     */
    public List getIncludes() {
        return _jspx_includes;
    }

    /**
     * Writes the page in a single pass. The page context must exist before out is usable, and the
     * bean must be fetched before its fields are printed into the title and body.
     */
    public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

        JspFactory _jspxFactory = null;
        PageContext pageContext = null;
        javax.servlet.http.HttpSession session = null;
        javax.servlet.ServletContext application = null;
        javax.servlet.ServletConfig config = null;
        JspWriter out = null;
        JspWriter _jspx_out = null;
        Object page = this;

        try {
            _jspxFactory = JspFactory.getDefaultFactory();
            // The content type is set before the page context is created and before anything is
            // written.
            response.setContentType( "text/html;charset=UTF8" );
            // Arguments to the standard JSP factory: no error page URL, a session is required, an
            // 8192-character buffer, and autoflush on.
            pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
            application = pageContext.getServletContext();
            config = pageContext.getServletConfig();
            session = pageContext.getSession();
            out = pageContext.getOut();
            _jspx_out = out;

            out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
// The cast throws ClassCastException if the request's bean is not a LogSelect; the catch block
// below then hands it to the page context.
LogSelect bean = (LogSelect)Bean.getBean(request, response);
            out.write("\r\n");
            out.write("<html>\r\n<head>\r\n\t");
            out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n\t");
            out.write("<meta http-equiv=\"pragma\" content=\"no-cache\" />\r\n\t");
            out.write("<meta http-equiv=\"Cache-Control\" content=\"no-store,no-cache\" />\r\n        ");
            out.write("<title>");
            out.print(bean.PN);
            out.write(" Administration tool");
            out.write("</title>\r\n\t\t");
            out.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"common/css/default.css\" />\r\n\t\t");
            out.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"common/css/sipServer.css\" />\r\n");
            out.write("<link rel=\"shortcut icon\" href=\"common/images/sipServer/favicon.ico\" />\r\n");
            out.write("<!-- [if gte IE 7] -->\r\n");
            out.write("<!-- link href=\"common/css/sipServer_ie7.css\" media=\"screen\" rel=\"stylesheet\" title=\"IE7 Exceptions\" type=\"text/css\" / -->\r\n");
            out.write("<!-- [endif] -->\r\n\r\n");
            out.write("<script language=\"JavaScript\" type=\"text/javascript\" >\r\n");
            // view(ymd) checks the second radio button (CSV). If it is checked, it opens the CSV
            // operation in the window named "LogSelect", the name this script gives the current
            // window, so the current page is replaced. Otherwise it opens the HTML operation in a
            // new window sized to the screen less fixed margins.
            out.write("<!--\r\nwindow.name=\"LogSelect\"\r\n\r\nfunction view( ymd ){\r\n\tif( document.f2.rdo[1].checked  ){\r\n\t\twindow.open( \"?bean=sipadmin.web.LogViewer&operation=csv&ymd=\" + ymd  ,\"LogSelect\", \"\" );\r\n\t}else{\r\n\t   window.open( \"?bean=sipadmin.web.LogViewer&operation=html&ymd=\" + ymd  ,\"\", \"left=24,top=0,width=\" + ( screen.width - 48  ) + \",height=\" + ( screen.height - 96 ) + \",toolbar=0,location=0,directories=0,status=0,menubar=1,scrollbars=3,resizable=1\" );\r\n\t }\r\n}\r\n\r\n//-->\r\n");
            out.write("</script>\r\n");
            out.write("</head>\r\n");
            out.write("<!--  BODY IDs: bdyServerStatus, bdyDialPlan_view, bdyDialPlan_new, bdyDialPlan_import, bdyDialPlan_export, ...  -->\r\n");
            out.write("<!--  BODY CLASSES: dialPlan, userAuth, regClients, actSessions, callLog  -->\r\n");
            out.write("<body id=\"bdyCallLog\" class=\"callLog\" onload=\"javascript:showMessage('");
            // The message sits inside a JavaScript string inside an HTML attribute, so it is
            // escaped for both contexts. showMessage alerts it only when it is non-blank.
            out.print( com.galvetix.util.HtmlUtil.jsStringInAttribute(bean.message)  );
            out.write("')\" >\r\n");
// Stores the "_title" parameter on the bean before the shared header section is written.
bean.setParam("_title","Log");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("<script language=\"JavaScript\" type=\"text/javascript\" >\r\n");
            // go(s) submits fmenu with s as the target bean only while fmenu's act field still
            // reads 'false'. trim strips only leading and trailing spaces, so a message made only
            // of spaces is not alerted.
            out.write("<!--\r\nfunction go( s  ){\r\n\t\t\tif( document.fmenu.act.value == 'false' ){\r\n\t\t\t\tdocument.fmenu.bean.value=s;\r\n\t\t\t\tdocument.fmenu.submit();\r\n\t\t\t}\r\n}\r\n\r\nfunction trim(s) {\r\n  while (s.substring(0,1) == ' ') {\r\n    s = s.substring(1,s.length);\r\n  }\r\n  while (s.substring(s.length-1,s.length) == ' ') {\r\n    s = s.substring(0,s.length-1);\r\n  }\r\n  return s;\r\n}\r\n\r\nfunction showMessage( s ){\r\n\tif ( s == null || trim(s) == \"\")\r\n\t\t;\t//do nothing if no message\r\n\telse\r\n\t\talert(s);\r\n}\r\n\r\nfunction test() {\r\nvar load = window.open('gate?bean=sipadmin.web.ServerInvoker','','scrollbars=no,menubar=no,height=600,width=800,resizable=yes,toolbar=no,location=no,status=no');\r\n}\r\n\r\n\r\nfunction popUp(URL) {\r\neval(\"page = window.open(URL, 'sip_server_help', 'titlebar=0,toolbar=0,scrollbars=1,location=0,statusbar=0,menubar=0,resizable=0,width=400,height=500,left = 492,top = 184,alwaysRaised=1,dependent=1');page.document.focus();\");\r\n}\r\n\r\n//-->\r\n");
            out.write("</script>\r\n");
// Fetches the bean again as the base type; the navigation flags and footer fields are read from
// this reference.
SipAdminBase beanF = (SipAdminBase) Bean.getBean(request, response);
            out.write("\r\n  ");
            out.write("<form name=\"fmenu\" action=\"gate\" >\r\n  ");
            out.write("<input type=\"hidden\" name=\"bean\" />\r\n  ");
            out.write("<input  type=\"hidden\" value=\"false\" name=\"act\" />\r\n  ");
            out.write("</form>\r\n\r\n");
            out.write("<div id=\"header\">\r\n\t");
            out.write("<a href=\"");
            out.print( SipAdminBase.WST );
            out.write("\" target=\"_blank\" >");
            out.write("<h1>");
            out.write("<span>Galvetix SIP Server");
            out.write("</span>");
            out.write("</h1>");
            out.write("</a>\r\n\t");
            out.write("<ul id=\"navPrimaryHeader\">\r\n\t");

	// In PBX mode the header offers a link back to the PBX. Only outside PBX mode, and only for
	// admins, does it offer Restart/Shutdown instead.
	if( beanF.bPbx ){
	
            out.write("\r\n\t\t");
            out.write("<li id=\"navPbx\">");
            out.write("<a href=\"javascript:go('pbxadmin.web.PbxInvoker')\">");
            out.write("<span>Go to PBX");
            out.write("</span>");
            out.write("</a>");
            out.write("<span>");
            out.write("</span>");
            out.write("</li>\r\n\t");
 }
	else if (beanF.isAdmin()) { 
            out.write("\r\n\t\t");
            out.write("<li id=\"navRestart\">");
            out.write("<a href=\"javascript:go('sipadmin.web.ServerInvoker')\">");
            out.write("<span>Restart/Shutdown");
            out.write("</span>");
            out.write("</a>");
            out.write("</li>\r\n\t");
 }
 
            out.write("\t\r\n\t");
            out.write("<li id=\"navServerStatus\">");
            out.write("<a href=\"javascript:go('sipadmin.web.ServerStatus')\">");
            out.write("<span>Server Status");
            out.write("</span>");
            out.write("</a>");
            out.write("<span>");
            out.write("</span>");
            out.write("</li>\r\n\t");

// Logout asks for confirmation and then goes to the PBX login bean in PBX mode, or to the SIP
// login bean otherwise.
if( beanF.bPbx ){	
            out.write("\r\n\t\t");
            out.write("<li id=\"navLogOut\">");
            out.write("<a href=\"javascript:if( confirm('Are you sure you want to logout?' )){ go('pbxadmin.web.PbxLogin' );}\">");
            out.write("<span>Log Out");
            out.write("</span>");
            out.write("</a>");
            out.write("</li>\r\n\t");
 }
 else{ 
            out.write("\r\n\t\t");
            out.write("<li id=\"navLogOut\">");
            out.write("<a href=\"javascript:if( confirm('Are you sure you want to logout?' )){ go('sipadmin.web.Login' );}\">");
            out.write("<span>Log Out");
            out.write("</span>");
            out.write("</a>");
            out.write("</li>\r\n\t");
 } 
            out.write("\r\n\t");
            out.write("</ul>\r\n");
            out.write("</div>\r\n");
            out.write("<div id=\"body\">\r\n\t");
            out.write("<div id=\"bodyGutter\">\r\n\t\t");
            out.write("<div id=\"navPrimaryBody\">\r\n\t\t\t");
            out.write("<ul id=\"navPrimaryTabs\">\r\n\t\t\t\t");

	// Dial Plan, Registered Clients, Active Sessions and Call Logs appear only for admins. User
	// Authentication depends only on isUseAutuDb.
	if( beanF.isAdmin() ) {
	
            out.write("\t\r\n\t\t\t\t");
            out.write("<li id=\"navDialPlan\">");
            out.write("<a href=\"javascript:go('sipadmin.web.DialPlan')\">Dial Plan");
            out.write("</a>");
            out.write("</li>\r\n\t\t\t\t");
}
            out.write("\r\n\t\t\t\t");

	if( beanF.isUseAutuDb() ) {
	
            out.write("\t\r\n\t\t\t\t\t"            );
            out.write("<li id=\"navUserAuth\">");
            out.write("<a href=\"javascript:go('sipadmin.web.SvUsersList')\">User Authentication");
            out.write("</a>");
            out.write("</li>\r\n\t\t\t\t");

	}
            out.write("\r\n\t\t\t\t");
	if( beanF.isAdmin()  ) {
	
            out.write("\t\r\n\t\t\t\t"            );
            out.write("<li id=\"navRegClients\">");
            out.write("<a href=\"javascript:go('sipadmin.web.RegisterdList')\">Registered Clients");
            out.write("</a>");
            out.write("</li>\r\n\t\t\t\t");
            out.write("<li id=\"navActSessions\">");
            out.write("<a href=\"javascript:go('sipadmin.web.SessionList')\">Active Sessions");
            out.write("</a>");
            out.write("</li>\r\n\t\t\t\t");
            out.write("<li id=\"navCallLog\">");
            out.write("<a href=\"javascript:go('sipadmin.web.LogSelect')\">Call Logs");
            out.write("</a>");
            out.write("</li>\r\n\t\t\t\t");

	}
            out.write("\r\n\t\t\t\t");

	// Both branches show a Configuration tab: admins are sent to Configuration, everyone else to
	// DomainEdit.
	if( beanF.isAdmin()  ) {
	
            out.write("\t\r\n\t\t\t\t\t"            );
            out.write("<li id=\"navConfig\">");
            out.write("<a href=\"javascript:go('sipadmin.web.Configuration')\">Configuration");
            out.write("</a>");
            out.write("</li>\r\n\t\t\t\t");

	}else{
            out.write("\r\n\t\t\t\t\t");
            out.write("<li id=\"navConfig\">");
            out.write("<a href=\"javascript:go('sipadmin.web.DomainEdit')\">Configuration");
            out.write("</a>");
            out.write("</li>\r\n\t\t\t\t");
 }
            out.write("\r\n\t\t\t\t");
 // Maintenance needs both admin rights and non-PBX mode.
 if( beanF.isAdmin() && !beanF.bPbx  ) {	
            out.write("\t\r\n\t\t\t\t\t"            );
            out.write("<li id=\"navManage\">");
            out.write("<a href=\"javascript:go('sipadmin.web.Manage')\">Maintenance");
            out.write("</a>");
            out.write("</li>\r\n\t\t\t\t");
}
            out.write("\r\n\t\t\t");
            out.write("</ul>\r\n\t\t\t");
            out.write("<div id=\"navPrimaryEyebrow\">\r\n\t\t\t\t");
            out.write("<a href=\"javascript:popUp('gate?bean=sipadmin.web.sipserverhelp&topic=");
            // The bean's topic number selects the help topic shown in the popup window.
            out.print( beanF.topic_number );
            out.write("')\" id=\"navHelp\" >Help");
            out.write("</a> \r\n\t\t\t\t");
            out.write("<!--| ");
            out.write("<a href=\"javascript:test()\" id=\"navTest\">Test");
            out.write("</a>-->\r\n\t\t\t");
            out.write("</div>\r\n\t\t");
            out.write("</div>\r\n");
            out.write("\r\n\r\n\t\t");
            out.write("<div id=\"contentMain\">\r\n\t\t\t");
            out.write("<div id=\"content\">\r\n\t\t\t\t");
            out.write("<ul id=\"navSecondary\">\r\n\t\t\t\t\t");
            out.write("<!--li class=\"refresh\">");
            out.write("<input type=\"button\" value=\"Refresh\"  onClick=\"javascript:go('sipadmin.web.LogSelect')\" class=\"btnMedium btnRefresh\" />");
            out.write("</li-->\r\n\t\t\t\t\t");
            out.write("<li class=\"refresh\">");
            // Reloads the current URL with its query instead of navigating through fmenu.
            out.write("<input type=\"button\" value=\"Refresh\"  onClick=\"javascript:location.reload(true)\" class=\"btnMedium btnRefresh\" />");
            out.write("</li>\r\n\t\t\t\t");
            out.write("</ul>\r\n\t\t\t\t");
            out.write("<div id=\"contentMainGutter\">\r\n\t\t\t\t\t");
            out.write("<h2>");
            out.write("<strong>Call Logs");
            out.write("</strong>");
            out.write("</h2>\r\n");
            out.write("<div class=\"form\">\r\n");
            out.write("<form name=f2 >\r\n");
            out.write("<div class=\"row\">\r\n");
            out.write("<label for=\"rdo\">Select Output Format:");
            out.write("</label>\r\n");
            out.write("<input class=back style=\"border:0px\" CHECKED name=rdo type=radio  > HTML\r\n");
            out.write("<input class=back style=\"border:0px\" name=rdo type=radio >CSV\r\n");
            out.write("</div>\r\n");
            out.write("</form>\r\n");
            out.write("</div>\r\n\r\n");
            out.write("<TABLE class=t cellspacing=0 cellpadding=3  >\r\n");

// one row per month, one cell per day; a year header row whenever the year changes
DateUtil dutil=DateUtil.getInstance()	;
// Starts at 0, so the first month that has data prints a year header whenever its year is not 0.
int lastYear = 0;
// Each bean.lcd[x] is one month's array indexed by day minus one. Months for which getFirstData
// returns null produce no row at all.
for( int x=0;x<bean.lcd.length;x++ ){
	LogManager.LogCountData[] logCount = bean.lcd[x];	
	LogManager.LogCountData first = bean.getFirstData( logCount );
	if( first == null  ){ continue; }
	// The year comes from the first data entry of the month, so a month's row falls under the
	// header of that entry's year.
	int year=dutil.getYear( first.date );
	if( lastYear != year ){
		lastYear = year;
		out.print( "<tr><TD class=lhd >"+"<b>"+ lastYear + "&nbsp;&nbsp;</b></td>" );
		// The header row holds a year label plus 31 day numbers. Days below 10 get two extra
		// spaces for alignment, e.g. day 5 becomes "&nbsp;&nbsp;&nbsp;5&nbsp;".
		for( int cday=1;cday<=31;cday++ ){
			out.print( "<TD align=center class=lhd  >"+"&nbsp;" + ( ( cday < 10 ) ? "&nbsp;&nbsp;" :"") + cday + "&nbsp;</td>" );
		}
		out.print( "</tr>" );
			
	}
	int month=dutil.getMonth( first.date );
	// The label prints month + 1, so a getMonth value of 0 is shown as 1.
	out.print( "<tr><TD class=lhd align=right >"+( month + 1 ));
	out.print( "</td>" );
	// Every row always has 31 cells, so each month array must hold at least 31 entries or the
	// index throws. A null entry prints the "-----" placeholder.
	for( int cday=1;cday<=31;cday++ ){
		LogManager.LogCountData cd = logCount[cday-1];
		String s="-----";
		if( cd != null){
			// A negative count marks a day shown as a "today" link. Otherwise the count itself
			// links to view() with the date formatted by toYYYYMMDD.
			if( cd.count < 0 )
				s = "<b><a style=\"text-decoration:none;fona-size:6px;\" class=lg href=\"javascript:view('"	+ dutil.toYYYYMMDD( cd.date ) + "')\" >today</a></b>";
			else
		  	    s = "<b><a style=\"text-decoration:none;\" class=lg href=\"javascript:view('"	+ dutil.toYYYYMMDD( cd.date ) + "')\" >"+ String.valueOf( cd.count ) +"</a></b>";
		}
		// Cell class alternates with month parity: months 0, 2, 4 use lg and odd months use lg2.
		// If a month in between is skipped, two adjacent rows can share the same class.
		if( (month % 2)==0 )
			out.print( "<TD nowrap align=center  class=lg  >"+ s ); 
		else
			out.print( "<TD nowrap align=center  class=lg2  >"+ s ); 
		out.print( "</td>" );
		}
		// Closes the month row once its 31 cells are written.
		out.print( "</tr>" );
}
            out.write("\r\n");
            out.write("</TABLE>\r\n");
            out.write("<br>\r\n");
            out.write("<div class=\"form\">\r\n");
            // Posts back to the same bean with operation changedeletedate. The deletedate field,
            // limited to 3 characters, is prefilled with the bean's current delete value.
            out.write("<form action=\"gate\" method=post >\r\n");
            out.write("<input type=hidden name=bean value=sipadmin.web.LogSelect >\r\n");
            out.write("<input type=hidden name=operation value=changedeletedate >\r\n");
            out.write("<div class=\"row\">\r\nOld logs are automatically deleted after\r\n");
            out.write("<input type=text size=5 maxlength=3  name=deletedate value=");
            out.print(bean.delete);
            out.write(" >\r\ndays. ");
            out.write("<input class=btnMedium  type=submit value=\"Save\" >\r\n");
            out.write("</div>\r\n");
            out.write("</form>\r\n");
            out.write("</div>\r\n\r\n\t\t\t\t");
            out.write("</div>\r\n\t\t\t");
            out.write("</div>\r\n\r\n\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
            out.write("\r\n");
// Fetches the bean a third time; the product ID and expiry checks below read from this reference.
SipAdminBase beanFS = (SipAdminBase) Bean.getBean(request, response);
            out.write("\r\n\t\t\t");
            out.write("<div id=\"footer\">\r\n\t\t\t\t");
            out.write("<div id=\"actions\">\r\n");
            out.write("<!-- % if(  (beanF.bPbx == false) && !beanF.getPID().equals(\"\") && (SipAdminBase.licensetype == SipAdminBase.LC_EVL) ){ %-->\r\n");
            // The Buy button shows only when isMs is false, PBX mode is off, a product ID is set
            // and the license is an evaluation version. The product ID is appended to the purchase
            // URL.
            if (!beanF.isMs() && (beanF.bPbx == false) && !beanFS.getPID().equals("") && beanF.isEvalVersion()) { 
            out.write("\r\n\t\t\t\t\t");
            out.write("<input type=\"button\" class=\"btnLarge\" value=\"      Buy      \" onclick=\"window.location='http://www.vendor.example/buy/buy_upgrade_options.php?pid=");
            out.print(beanFS.getPID());
            out.write("'\" />");
            out.write("<!--input type=\"button\" class=\"btnLarge\" value=\"Product ID\" onclick=\"window.location='gate?bean=sipadmin.web.InputLicense&reenter=true'\" /-->\r\n");
            }
            out.write("\r\n");
// The Get Product ID button shows under the same isMs and PBX conditions, when the product name
// starts with the fixed brand prefix and no product ID is set, so it never appears together with
// Buy.
if( !beanF.isMs() && (beanF.bPbx == false) && beanF.PN.startsWith("Galvetix") && beanFS.getPID().equals("")) { 
            out.write("\t\r\n\t\t\t\t\t&nbsp;&nbsp;");
            out.write("<input type=\"button\" class=\"btnLarge\" value=\"  Get Product ID  \" onclick=\"window.location='http://www.vendor.example/download/download_license_sip.php'\" />\r\n");
            }
            out.write("\t\r\n\t\t\t\t");
            out.write("</div>\r\n\t\t\t\t");
            out.write("<div id=\"copyright\">\r\n\t\t\t\t\t");
            out.print( " " + beanF.PN);
            out.write(" ");
            // The PBX suffix is printed only in PBX mode and only for a product name with the same
            // brand prefix.
            out.print(beanF.bPbx && beanF.PN.startsWith("Galvetix") ? "for Galvetix PBX":"");
            out.write(", ");
            out.print( " Version " + beanF.VER);
            out.write(" ");
            out.print(beanF.getModelName());
            // Adds a bold "Temporary" marker when isTempLicense is true; otherwise nothing is
            // printed.
            out.print(beanF.isTempLicense() ? ", <b>Temporary</b>":"");
            out.write("<br />\r\n");
            if ((beanF.bPbx == false) && !beanFS.getPID().equals("")) {
            out.write("\t\t\t\t\t\r\n\t\t\t\t\t");
            // Shows the product ID from index 8 onward, so the ID must be at least 8 characters
            // long. A 12-character ID, for example, shows only its last 4 characters.
            out.print("ID: " + beanFS.getPID().substring(8));
            out.write("<br />\r\n");
            }
            out.write("\t\r\n");
if (!beanF.bPbx && beanFS.hasExpireDate()) { 
            out.write("\r\n\t\t\t\t\tDays until expiration: ");
            // Fewer than 7 days left is printed in red, e.g. 5 is red while 7 is plain.
            out.print(beanF.getDaysLeft() < 7 ? " <font color=red>" + beanF.getDaysLeft() + "</font>" : " " + beanF.getDaysLeft());
            out.write("<br />\r\n");
            }
            out.write("\t\t\t\t\t\r\n\t\t\t\t\t");
            out.print( " " + beanF.CRT);
            out.write("\r\n\t\t\t\t");
            out.write("</div>\r\n\t\t\t");
            out.write("</div>\r\n\t\t");
            out.write("</div>\r\n\t");
            out.write("</div>\r\n");
            out.write("</div>\r\n");
            out.write("\r\n");
            out.write("</body>\r\n");
            out.write("</html>\r\n");
        } catch (Throwable t) {
            // Discards buffered output that has not yet been flushed, so the exception handling
            // does not follow a half-written page. Output already flushed by autoflush cannot be
            // recalled.
            if (_jspx_out != null && _jspx_out.getBufferSize() != 0) _jspx_out.clearBuffer();
            if (pageContext != null) pageContext.handlePageException(t);
        } finally {
            // Runs on both success and failure, so the page context is always returned to the
            // factory once it was obtained.
            if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
        }
    }
}
