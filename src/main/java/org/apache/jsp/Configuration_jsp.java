/*
 * Renders the SIP server admin tool's configuration page as XHTML. It reads the request's
 * Configuration bean, and its submenu index picks one of two forms: an editable form built from
 * that settings group's PropertyInfo array, or a password-change form when the index equals the
 * group count. Header navigation, a submenu list and a footer with product, version and license
 * details surround that content, and some links depend on admin rights or PBX mode. Embedded
 * JavaScript handles the client side: init records the SIP local port, gogo confirms a change away
 * from 5060 before submitting, and onclickUPnP clears and disables the interface fields.
 */
package org.apache.jsp;

import com.galvetix.sipadmin.SipAdminBase;
import com.galvetix.sipadmin.web.Configuration;
import com.galvetix.util.proptool.NumberPropertyInfo;
import com.galvetix.util.proptool.PasswordPropertyInfo;
import com.galvetix.util.proptool.PropertyInfo;
import com.galvetix.util.proptool.SectionPropertyInfo;
import com.galvetix.util.proptool.SelectPropertyInfo;
import com.galvetix.util.proptool.TextPropertyInfo;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;

/**
 * The container calls _jspService once per request. The only field is the static include list, so
 * no per-request state is kept between calls.
 */
public class Configuration_jsp extends org.apache.jasper.runtime.HttpJspBase  {


  /**
   * Holds the paths of the three pages this page includes. It is filled once in the static block
   * and handed out by getIncludes.
   */
  private static java.util.Vector _jspx_includes;
  static {
    // The initial capacity of 3 matches the three paths added just below.
    _jspx_includes = new java.util.Vector(3);
    _jspx_includes.add("/jsp/sipadmin/web/Top.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/Title.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/Footer.jsp");
  }

  /**
   * Returns the shared static Vector itself rather than a copy, so every instance and caller sees
   * the same list object.
   */
  public java.util.List getIncludes() {
    return _jspx_includes;
  }

/**
 * Writes the whole page into the page context's JspWriter in document order: head and scripts,
 * body tag, header navigation, submenu list, the form chosen by nSubMenu, then the footer. Any
 * Throwable goes to the catch block below.
 */
public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    ServletContext application = null;
    ServletConfig config = null;
    JspWriter out = null;
    Object page = this;
    // Keeps a second reference to the writer so the catch block can restore and clear it, whatever
    // happened to out.
    JspWriter _jspx_out = null;


    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type is set before the page context and its writer are obtained, so it is in
      // place before any output.
      response.setContentType("text/html;charset=UTF8");
      // The arguments mean no error page, a session is joined, an 8192-byte buffer and autoflush
      // on. Buffering is what lets the catch block discard output that has not yet been sent.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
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
      out.write("\r\n");

	// create instance of bean
	Configuration beanb = (Configuration)com.galvetix.web.Bean.getBean( request, response );

	// SETS is the number of settings groups. Submenu indices 0 to SETS-1 select a group form, SETS
	// selects the password form, and larger values get neither form.
	int SETS = Configuration.getConfCount();

	// some properties should be disabled if UPnP is enabled
	int clear_interface=0; // 1 means : "Clear network interface input boxes if UPnP is enabled."
	// pia stays null unless the submenu is a group index; only the group branches further down
	// read it.
	PropertyInfo[] pia = null;
	// For example, with SETS 4 and nSubMenu 2, pia becomes Configuration.pia[2], the descriptors
	// of the third group.
	if( beanb.nSubMenu < SETS ){
		pia = Configuration.pia[ beanb.nSubMenu ];
		String key="net.upnp.use";
		// clear_interface ends up 1 only when this group contains the key net.upnp.use and
		// CLEAR_INTERFACE_WHEN_UPNP_ENABLE is set; in every other case it stays 0.
		if( com.galvetix.util.proptool.PropToolUtils.getIndexByKey( pia, key ) < 0 )clear_interface=0;
		else if( Configuration.CLEAR_INTERFACE_WHEN_UPNP_ENABLE ) clear_interface = 1;
	}

      out.write("\r\n\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("<html xmlns=\"http://www.w3.org/1999/xhtml\">\r\n");
      out.write("<head>\r\n\t");
      out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n\t");
      // The no-cache and no-store headers make the browser fetch the page again instead of showing
      // stale settings values.
      out.write("<meta http-equiv=\"pragma\" content=\"no-cache\" />\r\n\t");
      out.write("<meta http-equiv=\"Cache-Control\" content=\"no-store,no-cache\" />\r\n\t");
      out.write("<meta http-equiv=\"X-UA-Compatible\" content=\"IE=EmulateIE7\" />\r\n\t");
      out.write("<title>");
      out.print(SipAdminBase.PN);
      out.write(" Administration tool");
      out.write("</title>\r\n\t");
      out.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"common/css/default.css\" />\r\n\t");
      out.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"common/css/sipServer.css\" />\r\n\t");
      out.write("<link rel=\"shortcut icon\" href=\"common/images/sipServer/favicon.ico\" />\r\n\t");
      out.write("<!-- [if gte IE 7] -->\r\n\t");
      out.write("<!-- link href=\"common/css/sipServer_ie7.css\" media=\"screen\" rel=\"stylesheet\" title=\"IE7 Exceptions\" type=\"text/css\" / -->\r\n\t");
      out.write("<!-- [endif] -->\r\n\r\n");
      out.write("\r\n\r\n");
      out.write("<script language=\"JavaScript\" type=\"text/javascript\" >\r\n");
      out.write("<!--\r\n");
      out.write("var oldport = 0;\r\n");
 // onclickUPnP is only written when clear_interface is nonzero. The select's onchange and the
 // inline call further down test the same condition, so the function exists whenever it is
 // referenced.
 if( clear_interface != 0 ){ 
      out.write("\r\n\r\n");
      out.write("function onclickUPnP(){\r\n\t");
      // When the UPnP select shows 'true', the five interface fields are emptied and disabled;
      // browsers do not submit disabled fields. Otherwise the fields are only re-enabled and any
      // value typed since stays in place.
      out.write("if( document.f['net.upnp.use'].options[  document.f['net.upnp.use'].selectedIndex ].value == 'true' ){\r\n");
      out.write("\t\t");
      out.write("document.f['net.net1.interface' ].value = '';\r\n");
      out.write("\t\t");
      out.write("document.f['net.net2.interface' ].value = '';\r\n");
      out.write("\t\t");
      out.write("document.f['net.net3.interface' ].value = '';\r\n");
      out.write("\t\t");
      out.write("document.f['net.net4.interface' ].value = '';\r\n");
      out.write("\t\t");
      out.write("document.f['net.net5.interface' ].value = '';\r\n");
      out.write("\t\t");
      out.write("document.f['net.net1.interface' ].disabled = true;\r\n");
      out.write("\t\t");
      out.write("document.f['net.net2.interface' ].disabled = true;\r\n");
      out.write("\t\t");
      out.write("document.f['net.net3.interface' ].disabled = true;\r\n");
      out.write("\t\t");
      out.write("document.f['net.net4.interface' ].disabled = true;\r\n");
      out.write("\t\t");
      out.write("document.f['net.net5.interface' ].disabled = true;\r\n");
      out.write("\t");
      out.write("}else{\r\n");
      out.write("\t\t");
      out.write("document.f['net.net1.interface' ].disabled = false;\r\n");
      out.write("\t\t");
      out.write("document.f['net.net2.interface' ].disabled = false;\r\n");
      out.write("\t\t");
      out.write("document.f['net.net3.interface' ].disabled = false;\r\n");
      out.write("\t\t");
      out.write("document.f['net.net4.interface' ].disabled = false;\r\n");
      out.write("\t\t");
      out.write("document.f['net.net5.interface' ].disabled = false;\r\n");
      out.write("\t");
      out.write("}\r\n");
      out.write("}\r\n\r\n");
 } 
      out.write("\r\n\r\n");
      // At load, init stores the current net.sip.port.local value in oldport. In groups without
      // that field, oldport stays 0, so gogo never asks for confirmation there.
      out.write("function init(){\r\n\t");
      out.write("var localport = eval( \"document.f[\\\"net.sip.port.local\\\" ]\" );\r\n");
      out.write("\t");
      out.write("if( localport != null ){\r\n\t\t");
      out.write("oldport = localport.value;\r\n\t");
      out.write("}\r\n");
      out.write("}\r\n\r\n");
      // gogo writes the requested operation into the hidden field, then submits. For example, if
      // oldport is 5060 and the field now holds 5070, a confirm appears: OK submits and Cancel
      // focuses the field without submitting. If oldport was 5061, no prompt appears.
      out.write("function gogo( s  ){\r\n\t");
      out.write("document.f.operation.value = s;\r\n");
      out.write("\r\n\t");
      out.write("var t = eval( \"document.f[\\\"net.sip.port.local\\\" ]\" );\r\n");
      out.write("\t");
      out.write("if( t != null ){\r\n");
      out.write("   \t\t");
      out.write("var port = t.value;\r\n");
      out.write("   \t\t");
      out.write("if( oldport == 5060 && port != 5060 ){\r\n");
      out.write("\t   \t\t");
      out.write("if( confirm( \"The recommended \\\"Local Port\\\" number is 5060.\\nAre you sure to save the change?\" ) ){\r\n");
      out.write("\t\t\t\t");
      out.write("document.f.submit();\r\n");
      out.write("\t\t\t");
      out.write("}else{\r\n");
      out.write("\t\t\t\t");
      out.write("t.focus();\r\n");
      out.write("\t\t\t");
      out.write("}\r\n");
      out.write("\t\t\t");
      out.write("return;\r\n");
      out.write("\t\t");
      out.write("}\r\n");
      out.write("\t");
      out.write("}\r\n");
      out.write("\t");
      out.write("document.f.submit();\r\n");
      out.write("}\r\n\r\n");
      // Submits the given form only after the user confirms the password change; Cancel leaves the
      // page unchanged.
      out.write("function confirm_pw(form)\r\n");
      out.write("{\r\n");
      out.write("\t");
      out.write("if ( !confirm(\"Are you sure you want to change the password?\") ){\r\n");
      out.write("\t\t");
      out.write("return;\r\n");
      out.write("\t");
      out.write("}\r\n");
      out.write("\t");
      out.write("form.submit();\r\n");
      out.write("}\r\n\r\n");
      out.write("//-->\r\n");
      out.write("</script>\r\n\r\n");
      out.write("</head>\r\n");
      out.write("<!--  BODY IDs: bdyServerStatus, bdyDialPlan_view, bdyDialPlan_new, bdyDialPlan_import, bdyDialPlan_export, ...  -->\r\n");
      out.write("<!--  BODY CLASSES: dialPlan, userAuth, regClients, actSessions, callLog  -->\r\n");
      out.write("\r\n");
// For a group, the body id carries the index (for example bdyConfiguration_2), and onload runs
// init and then showMessage. The password branch uses bdyConfiguration_pw and skips init, since
// that form has no port field.
if( beanb.nSubMenu < SETS ){ 
      out.write("\r\n");
      out.write("<body id=\"bdyConfiguration_");
      out.print(beanb.nSubMenu);
      out.write("\" class=\"configuration\"  onload=\"javascript:init();javascript:showMessage('");
      // Each single quote in the bean message gets a backslash in front so the text stays inside
      // the quoted JavaScript argument; "can't" becomes "can\'t".
      out.print(com.galvetix.util.StringUtil.replace(beanb.message,"'","\\'"));
      out.write("')\" >\r\n");
}else{ 
      out.write("\r\n");
      out.write("<body id=\"bdyConfiguration_pw\" class=\"configuration\"  onload=\"javascript:showMessage('");
      out.print(com.galvetix.util.StringUtil.replace(beanb.message,"'","\\'"));
      out.write("')\" >\r\n");
      out.write("<!--body id=\"bdyConfiguration_pw\" class=\"configuration\" onload=\"init()\" -->\r\n");
 } 
      out.write("\r\n");
   beanb.setParam("_title", "Configuration " );
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("<script language=\"JavaScript\" type=\"text/javascript\" >\r\n");
      out.write("<!--\r\n");
      // go submits the hidden fmenu form with the chosen bean name, but only while fmenu's act
      // field is 'false'. The field is written as false and no script on this page changes it.
      out.write("function go( s  ){\r\n\t\t\t");
      out.write("if( document.fmenu.act.value == 'false' ){\r\n");
      out.write("\t\t\t\t");
      out.write("document.fmenu.bean.value=s;\r\n");
      out.write("\t\t\t\t");
      out.write("document.fmenu.submit();\r\n");
      out.write("\t\t\t");
      out.write("}\r\n");
      out.write("}\r\n\r\n");
      // Strips only leading and trailing space characters; tabs and line breaks are kept.
      out.write("function trim(s) {\r\n");
      out.write("  ");
      out.write("while (s.substring(0,1) == ' ') {\r\n");
      out.write("    ");
      out.write("s = s.substring(1,s.length);\r\n");
      out.write("  ");
      out.write("}\r\n");
      out.write("  ");
      out.write("while (s.substring(s.length-1,s.length) == ' ') {\r\n");
      out.write("    ");
      out.write("s = s.substring(0,s.length-1);\r\n");
      out.write("  ");
      out.write("}\r\n");
      out.write("  ");
      out.write("return s;\r\n");
      out.write("}\r\n\r\n");
      // Shows an alert only when the message has something besides spaces, so a null or blank
      // message from the bean shows nothing.
      out.write("function showMessage( s ){\r\n");
      out.write("\t");
      out.write("if ( s == null || trim(s) == \"\")\r\n");
      out.write("\t\t");
      out.write(";\t//do nothing if no message\r\n");
      out.write("\t");
      out.write("else\r\n");
      out.write("\t\t");
      out.write("alert(s);\r\n");
      out.write("}\r\n\r\n");
      out.write("function test() {\r\n");
      out.write("var load = window.open('gate?bean=sipadmin.web.ServerInvoker','','scrollbars=no,menubar=no,height=600,width=800,resizable=yes,toolbar=no,location=no,status=no');\r\n");
      out.write("}\r\n\r\n\r\n");
      out.write("function popUp(URL) {\r\n");
      // The window name sip_server_help makes later help clicks load into the same window instead
      // of opening new ones.
      out.write("eval(\"page = window.open(URL, 'sip_server_help', 'titlebar=0,toolbar=0,scrollbars=1,location=0,statusbar=0,menubar=0,resizable=0,width=400,height=500,left = 492,top = 184,alwaysRaised=1,dependent=1');page.document.focus();\");\r\n");
      out.write("}\r\n\r\n");
      out.write("//-->\r\n");
      out.write("</script>\r\n");

	// Fetches the request bean again through the same call, typed as SipAdminBase for the admin
	// and PBX checks of the navigation.
	SipAdminBase beanF = (SipAdminBase)com.galvetix.web.Bean.getBean( request, response );

      out.write("\r\n  ");
      out.write("<form name=\"fmenu\" action=\"gate\" >\r\n  ");
      out.write("<input type=\"hidden\" name=\"bean\" />\r\n  ");
      out.write("<input  type=\"hidden\" value=\"false\" name=\"act\" />\r\n  ");
      out.write("</form>\r\n\r\n");
      out.write("<div id=\"header\">\r\n\t");
      out.write("<a href=\"");
      out.print(SipAdminBase.WST);
      out.write("\" target=\"_blank\" >");
      out.write("<h1>");
      out.write("<span>SIP Server");
      out.write("</span>");
      out.write("</h1>");
      out.write("</a>\r\n\t");
      out.write("<ul id=\"navPrimaryHeader\">\r\n\t");
 // In PBX mode the header offers Go to PBX. Otherwise only admins get Restart/Shutdown, and
 // non-admins get neither link.
 if( SipAdminBase.bPbx ){ 
      out.write("\r\n\t\t");
      out.write("<li id=\"navPbx\">");
      out.write("<a href=\"javascript:go('pbxadmin.web.PbxInvoker')\">");
      out.write("<span>Go to PBX");
      out.write("</span>");
      out.write("</a>");
      out.write("<span>");
      out.write("</span>");
      out.write("</li>\r\n\t");
} else if( beanF.isAdmin() ){ 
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
 // Both logout links ask for confirmation first; the target bean depends on PBX mode.
 if( SipAdminBase.bPbx ){ 
      out.write("\r\n\t\t");
      out.write("<li id=\"navLogOut\">");
      out.write("<a href=\"javascript:if( confirm('Are you sure you want to logout?' )){ go('pbxadmin.web.PbxLogin' );}\">");
      out.write("<span>Log Out");
      out.write("</span>");
      out.write("</a>");
      out.write("</li>\r\n\t");
} else{ 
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
 // Dial Plan, and further down Registered Clients, Active Sessions and Call Logs, are only listed
 // for admins. User Authentication depends on isUseAutuDb instead.
 if( beanF.isAdmin() ){ 
      out.write("\t\r\n\t\t\t\t");
      out.write("<li id=\"navDialPlan\">");
      out.write("<a href=\"javascript:go('sipadmin.web.DialPlan')\">Dial Plan");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t");
}
      out.write("\r\n\t\t\t\t");
 if( beanF.isUseAutuDb() ){ 
      out.write("\t\r\n\t\t\t\t\t");
      out.write("<li id=\"navUserAuth\">");
      out.write("<a href=\"javascript:go('sipadmin.web.SvUsersList')\">User Authentication");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t");
}
      out.write("\r\n\t\t\t\t");
 if( beanF.isAdmin() ){ 
      out.write("\t\r\n\t\t\t\t");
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
 // The Configuration tab leads admins to the Configuration bean and everyone else to DomainEdit.
 if( beanF.isAdmin() ){ 
      out.write("\t\r\n\t\t\t\t\t");
      out.write("<li id=\"navConfig\">");
      out.write("<a href=\"javascript:go('sipadmin.web.Configuration')\">Configuration");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t");
} else{ 
      out.write("\r\n\t\t\t\t\t");
      out.write("<li id=\"navConfig\">");
      out.write("<a href=\"javascript:go('sipadmin.web.DomainEdit')\">Configuration");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t");
}
      out.write("\r\n\t\t\t\t");
 // Maintenance appears only for admins outside PBX mode.
 if( beanF.isAdmin() && SipAdminBase.bPbx == false ){ 
      out.write("\t\r\n\t\t\t\t\t");
      out.write("<li id=\"navManage\">");
      out.write("<a href=\"javascript:go('sipadmin.web.Manage')\">Maintenance");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t");
}
      out.write("\r\n\t\t\t");
      out.write("</ul>\r\n\t\t\t");
      out.write("<div id=\"navPrimaryEyebrow\">\r\n\t\t\t\t");
      out.write("<a href=\"javascript:popUp('gate?bean=sipadmin.web.sipserverhelp&topic=");
      // The bean's topic number goes into the help URL so the popup opens the topic for this page.
      out.print(beanF.topic_number );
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
      out.write("<ul id=\"navSecondary\" >\r\n ");

				// Writes one submenu link per settings group, passing index i as the submenu
				// parameter and ptitle[i] as its text. ptitle must therefore have at least SETS
				// entries.
				for( int i=0; i<SETS; i++ ){

      out.write("\r\n\t\t\t\t\t");
      out.write("<li id=\"navSec_");
      out.print(""+i);
      out.write("\">");
      out.write("<a href=\"gate?bean=sipadmin.web.Configuration&amp;submenu=");
      out.print(i);
      out.write("\" >");
      out.print(  Configuration.ptitle[i] );
      out.write("</a>");
      out.write("</li>\r\n ");

				}

      out.write("\r\n ");
 // The Domains link is only shown outside PBX mode.
 if( !Configuration.bPbx ){ 
      out.write("\r\n \t\t\t\t\t");
      out.write("<li id=\"navSec_domain\" >");
      out.write("<a href=\"gate?bean=sipadmin.web.Domain\">Domains");
      out.write("</a>");
      out.write("</li>\r\n");
 } 
      out.write("\r\n \t");
 // Admins also get Mirroring and Heartbeat when the matching feature check (or the second check)
 // passes, and Advanced unless SAXASMALL is set.
 if( beanb.isAdmin() ){ 
      out.write("\t\r\n \t\t ");
 if( Configuration.isEnabledMirroring() || Configuration.isGalvetix() ){ 
      out.write("\r\n \t\t\t\t\t");
      out.write("<li id=\"navSec_redundancy\" >");
      out.write("<a href=\"gate?bean=sipadmin.web.Redundancy\">Mirroring");
      out.write("</a>");
      out.write("</li>\r\n \t\t ");
}
      out.write("\r\n \t\t ");
 if( Configuration.isEnabledHeartbeat() || Configuration.isGalvetix() ){ 
      out.write("\r\n \t\t\t\t\t");
      out.write("<li id=\"navSec_heartbeat\" >");
      out.write("<a href=\"gate?bean=sipadmin.web.Heartbeat\">Heartbeat");
      out.write("</a>");
      out.write("</li>\r\n \t\t ");
}
      out.write("\r\n\t\t ");
 if( !Configuration.SAXASMALL ){ 
      out.write("\r\n\t\t \t\t\t\t\t");
      out.write("<li id=\"navSec_exconfig\" >");
      out.write("<a href=\"gate?bean=sipadmin.web.ExConfig\">Advanced");
      out.write("</a>");
      out.write("</li>\r\n\t\t ");
}
      out.write("\r\n\t");
}
      out.write("\t \r\n\t\t\t\t\t");
      out.write("<li class=\"refresh\">");
      out.write("</li>\r\n\t\t\t\t");
      out.write("</ul>\r\n\t\t\t\t");
      out.write("<div id=\"contentMainGutter\">\r\n\t\t\t\t\t");
      out.write("<h2>Configuration\r\n\t\t\t\t\t");
 // The heading shows the group title after "Configuration" for a group index, and "Password" for
 // index SETS. Any larger index leaves the heading bare.
 if( beanb.nSubMenu < SETS ){ 
      out.write("\r\n\t\t\t\t\t&nbsp;&gt;&nbsp;");
      out.write("<strong>");
      out.print( Configuration.ptitle[beanb.nSubMenu] );
      out.write("</strong>\r\n\t\t\t\t\t");
} else if( beanb.nSubMenu == SETS ){ 
      out.write("\r\n\t\t\t\t\t&nbsp;&gt;&nbsp;");
      out.write("<strong>Password");
      out.write("</strong>\r\n\t\t\t\t\t");
} 
      out.write("\r\n\t\t\t\t\t");
      out.write("</h2>\r\n");
// The group form posts back to the Configuration bean with the submenu index and the bean's sync
// token in hidden fields.
if( beanb.nSubMenu < SETS ){ 
      out.write("\r\n");
      out.write("<div class=\"form\">\r\n");
      out.write("<form name=\"f\" action=\"gate\" method=\"post\"  >\r\n");
      out.write("<input type=\"hidden\" name=\"bean\" value=\"sipadmin.web.Configuration\" />\r\n");
      out.write("<input type=\"hidden\" name=\"submenu\" value=\"");
      out.print(beanb.nSubMenu);
      out.write("\" />\r\n");
      out.write("<input type=\"hidden\" name=\"sst\" value=\"");
      out.print(beanb.getSyncToken());
      out.write("\" >\r\n");
  // seq is the number of descriptors in this group. The section-skip branch below moves i forward
  // itself within this bound.
  int seq=pia.length;

					for( int i=0; i<seq; i++ ){ 

						// In PBX mode, entries whose pbx-hidden property reads "true" in any
						// letter case are skipped entirely, row div included. Outside PBX mode,
						// every entry is rendered.
						if( !Configuration.bPbx ||
						    ("true".equalsIgnoreCase( pia[i].getProperty( "pbx-hidden" ) ) == false)){

							out.println( "<div class=\"row\">" );

							// Password, text and number descriptors share the input rendering, and
							// select descriptors get a drop-down. Any other type goes to the last
							// branch, which writes a section heading or skips a block.
							if( pia[i].getType().equals(PasswordPropertyInfo.TYPE)        ||
							    pia[i].getType().equals(TextPropertyInfo.TYPE)            ||
							    pia[i].getType().equals(NumberPropertyInfo.TYPE)
							){

								// Key and comment are HTML-escaped for the for and TITLE
								// attributes, while the caption is printed as it stands.
								out.print( "<label for=\""+com.galvetix.util.HtmlUtil.escape( pia[i].strKey )+"\" TITLE=\""+com.galvetix.util.HtmlUtil.escape( pia[i].strComment )+"\" >&nbsp;"  );

								out.println( pia[i].strCaption );
								out.print("&nbsp;</label>");

								if( pia[i].getType().equals(PasswordPropertyInfo.TYPE) ){
									out.print("<input type=\"password\" size=\"40\" " );
								}else{
									out.print("<input type=\"text\" size=\"40\" " );
								}

								// MAXLENGTH is only written when the limit is not
								// Integer.MAX_VALUE; that value means the attribute is left off.
								if( ((TextPropertyInfo)pia[i]).getMaxLength() != Integer.MAX_VALUE ){
									out.print( "MAXLENGTH=" + ((TextPropertyInfo)pia[i]).getMaxLength() );
								}

								out.println( " id=\""+com.galvetix.util.HtmlUtil.escape(  pia[i].strKey )+"\" " );
								out.println( "name=\""+ com.galvetix.util.HtmlUtil.escape( pia[i].strKey )+"\"" );

								// Uses the stored property value first and falls back to the
								// descriptor's default only when the key is absent.
								String buf = beanb.prop.getProperty( pia[i].strKey, null );
								if( buf == null ){
									buf = ((TextPropertyInfo)pia[i]).getDefault();
								}

								String buf2 = pia[i].getProperty("comment");
								// When the comment is "*Advanced Edition Only" and the product is
								// not advanced, the field is disabled and shows a single space
								// instead of the stored value.
								if( buf2.equals("*Advanced Edition Only") && Configuration.isAdvanced()==false ){
									out.println( "value=\" \" DISABLED />" );
								}else{
									if( pia[i].getType().equals(PasswordPropertyInfo.TYPE) ){
										// Password fields never echo the stored value; they show
										// the DEFAULT_PW_DISPLAY placeholder instead.
										out.println( "value=\""+ Configuration.DEFAULT_PW_DISPLAY + "\" />" );
									}else{
										out.println( "value=\""+ com.galvetix.util.HtmlUtil.escape( buf ) + "\" />" );
									}
								}

								// The comment text, when present, is printed after the field as a
								// visible hint.
								if( buf2 != null && buf2.length() > 0 )out.println( "&nbsp;"+ buf2 );

							}else if( pia[i].getType().equals(SelectPropertyInfo.TYPE) ){
								out.print( "<label for=\""+ com.galvetix.util.HtmlUtil.escape( pia[i].strKey )+"\" TITLE=\""+ com.galvetix.util.HtmlUtil.escape( pia[i].strComment )+"\" >&nbsp;"  );
								out.println( pia[i].strCaption );
								out.print("&nbsp;</label>");

								// Options and values are parallel arrays: entry j shows strs[j]
								// and submits vals[j], so vals needs at least as many entries as
								// strs.
								String[] strs = ((SelectPropertyInfo)pia[i]).getOptions();
								String[] vals = ((SelectPropertyInfo)pia[i]).getValues();
								out.print( "<select " );
								// Only the UPnP select gets the onchange handler, and only when
								// clear_interface is set.
								if( clear_interface!=0 && "net.upnp.use".equals( pia[i].strKey ) ){
									out.print(  " onchange=\"onclickUPnP();\" " );
								}
								out.println( " id=\""+com.galvetix.util.HtmlUtil.escape( pia[i].strKey )+"\" " );

								String strComment = pia[i].getProperty("comment");

								// In the advanced-only case the select is marked DISABLED, so
								// browsers submit no value for it.
								if( strComment.equals("*Advanced Edition Only") && Configuration.isAdvanced()==false ){
									out.println( "name=\""+ com.galvetix.util.HtmlUtil.escape( pia[i].strKey ) +"\" DISABLED />" );
								}else{
									out.println( "name=\""+ com.galvetix.util.HtmlUtil.escape( pia[i].strKey ) +"\" >" );
								}

								// The current choice is the stored value, or else the descriptor's
								// "default" property.
								String buf = beanb.prop.getProperty( pia[i].strKey );
								if( buf == null ){
									buf = pia[i].getProperty("default");
								}

								for( int j=0; j<strs.length; j++ ){
									String sel = "";
									// An option is preselected when its value equals the current
									// choice. For example, buf "true" with vals {"true","false"}
									// selects the first option. If nothing matches, no option is
									// marked.
									if( vals[j].equals( buf ) ) sel = " selected=\"selected\" ";
									out.println( "<option value='"+vals[j]+"'"+sel+" >"+strs[j]+"</option>" );
								}
								out.print( "</select>" );
								// Calls onclickUPnP once right after the select is written, in
								// addition to on change, so the interface fields follow the stored
								// UPnP choice.
								if( clear_interface!=0 && "net.upnp.use".equals( pia[i].strKey ) ){
									out.print( "<script language=\"JavaScript\" type=\"text/javascript\" >"+
										   "onclickUPnP();"+
										   "</script>" );
								}

								if( strComment != null && strComment.length() > 0 ){
									out.println( "&nbsp;" + strComment );
								}
							}else{
								// has no specific treatments
								if( Configuration.bPbx &&
								    !Configuration.bAdvancedPBXOption &&
								    pia[i].getType().equals(SectionPropertyInfo.TYPE) &&
								    pia[i].strCaption.equals("Thirdparty Alias Database")
								){
									// skip this section
									i++;
									// In PBX mode without bAdvancedPBXOption, this walks past the
									// section and every entry up to the next section. The i-- lets
									// the outer i++ land on that next section. Example: section at
									// 5, entries 6-8, next section at 9; the loop stops at 9, i--
									// gives 8, and the outer loop resumes at 9. The row div opened
									// above is still closed, leaving an empty row.
									while( i < seq ){
										if( pia[i].getType().equals(SectionPropertyInfo.TYPE) )break;
										i++;
									}
									i--;

								}else{
									if( !pia[i].getType().equals(SectionPropertyInfo.TYPE) ){
									}
									// All remaining descriptors print their caption as a section
									// heading.
									out.print( "<div class=section>" );
									out.println( pia[i].strCaption );
									out.print( "</div>" );
								}
							}
							out.println( "</div>" );
						}
					}


      out.print("<div class=\"row\">");
      out.println( "<label>&nbsp;</label>" );
      // Save goes through gogo('store'), so the port check runs before the form is posted.
      out.println( "<input type=\"button\" class=\"btnLarge\" onclick=\"gogo( 'store' )\"  value=\"Save\"  />&nbsp;"+
		   "Your changes will be in effect after restart." );
      out.print("</div>");
      out.write("\r\n\r\n");
      // gogo fills this field just before submitting; it starts empty.
      out.write("<input type=\"hidden\" name=\"operation\" value=\"\" />\r\n");
      out.write("</form>\r\n");
      out.write("</div>\r\n\r\n");
} else if( beanb.nSubMenu == SETS ){ 
      out.write("\r\n\r\n");
      out.write("<div class=\"form\">\r\n\r\n");
      out.write("<form name=\"fpw\" action=\"gate\" method=\"post\" >\r\n");
      out.write("<input type=\"hidden\" name=\"bean\" value=\"sipadmin.web.Configuration\" />\r\n");
      // The operation is fixed to changepw here, unlike the group form, where gogo supplies it.
      out.write("<input type=\"hidden\" name=\"operation\" value=\"changepw\" />\r\n");
      out.write("<input type=\"hidden\" name=\"submenu\" value=\"");
      out.print(beanb.nSubMenu);
      out.write("\" />\r\n");
      out.write("<input type=\"hidden\" name=\"sst\" value=\"");
      out.print(beanb.getSyncToken());
      out.write("\" >\r\n\r\n");
      out.write("<div class=\"row\">\r\n");
      out.write("<label for=\"pw1\">New Password:");
      out.write("</label>\r\n");
      out.write("<input id=\"pw1\" type=\"password\" name=\"pw1\" value=\"");
      // Both password fields start with the placeholder instead of a real password.
      out.print(Configuration.DEFAULT_PW_DISPLAY);
      out.write("\" />\r\n");
      out.write("</div>\r\n\r\n");
      out.write("<div class=\"row\">\r\n");
      out.write("<label for=\"pw2\">Confirm Password:");
      out.write("</label>\r\n");
      out.write("<input id=\"pw2\" type=\"password\" name=\"pw2\" value=\"");
      out.print(Configuration.DEFAULT_PW_DISPLAY);
      out.write("\" />\r\n");
      out.write("</div>\r\n\r\n");
      out.write("<div class=\"row\">\r\n");
      out.write("<label for=\"btnApply\">&nbsp;");
      out.write("</label>\r\n");
      out.write("<input id=\"btnApply\" class=\"btnMedium\"  type=\"button\" value=\"Apply\" onclick=\"confirm_pw(this.form)\"  />\r\n");
      out.write("</div>\r\n\r\n");
      out.write("</form>\r\n\r\n");
      out.write("</div>\r\n\r\n");

	}

      out.write("\r\n\r\n\r\n\t\t\t\t");
      out.write("</div>\r\n\t\t\t");
      out.write("</div>\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");

	// Fetches the request bean a third time, for the license details in the footer.
	SipAdminBase beanE = (SipAdminBase)com.galvetix.web.Bean.getBean( request, response );

      out.write("\r\n\t\t\t");
      out.write("<div id=\"footer\">\r\n\t\t\t\t");
      out.write("<div id=\"actions\">\r\n");
      out.write("<!-- % if(  (beanF.bPbx == false) && !beanF.getPID().equals(\"\") && (SipAdminBase.licensetype == SipAdminBase.LC_EVL) ){ %-->\r\n");
 // The Buy button appears only when isMs is false, PBX mode is off, the product ID is non-empty
 // and the product is an evaluation version. The product ID is appended to the purchase link.
 if( !SipAdminBase.isMs() && SipAdminBase.bPbx==false && !beanE.getPID().equals("") && SipAdminBase.isEvalVersion() ){ 
      out.write("\r\n\t\t\t\t\t");
      out.write("<input type=\"button\" class=\"btnLarge\" value=\"      Buy      \" onclick=\"window.location='http://vendor.example/buy/buy_upgrade_options.php?pid=");
      out.print( beanE.getPID() );
      out.write("'\" />");
      out.write("<!--input type=\"button\" class=\"btnLarge\" value=\"Product ID\" onclick=\"window.location='gate?bean=sipadmin.web.InputLicense&reenter=true'\" /-->\r\n");
 }	//bPbx 
      out.write("\r\n\t\t\t\t");
      out.write("</div>\r\n\t\t\t\t");
      out.write("<div id=\"copyright\">\r\n\t\t\t\t\t");
      out.print( " " + SipAdminBase.PN );
      out.write(" ");
      // The PBX suffix is added only in PBX mode and only when the product name starts with the
      // given prefix; otherwise nothing is printed.
      out.print( (SipAdminBase.bPbx && SipAdminBase.PN.startsWith("Galvetix") ) ? "for Galvetix PBX" : "" );
      out.write(", ");
      out.print( " Version " + SipAdminBase.VER );
      out.write(" ");
      out.print( SipAdminBase.getModelName() );
      // Marks a temporary license after the model name.
      out.print( SipAdminBase.isTempLicense() ? ", <b>Temporary</b>" : "" );
      out.write("<br />\r\n");
 if( SipAdminBase.bPbx==false && !beanE.getPID().equals("") ){ 
      out.write("\t\t\t\t\t\r\n\t\t\t\t\t");
      // Shows the product ID from its seventh character on, so the ID must be at least six
      // characters long.
      out.print( "ID: "+beanE.getPID().substring(6) );
      out.write("<br />\r\n");
 } 
      out.write("\t\r\n");
 if( SipAdminBase.bPbx==false && beanE.hasExpireDate()){ 
      out.write("\r\n\t\t\t\t\tDays until expiration: ");
      // Fewer than 7 days left are shown in red; for example 3 prints in red, while 10 prints
      // plainly.
      out.print( (SipAdminBase.getDaysLeft()<7)?(" <font color=red>" + SipAdminBase.getDaysLeft() + "</font>"):(" " + SipAdminBase.getDaysLeft()) );
      out.write("<br />\r\n");
}  
      out.write("\t\t\t\t\t\r\n\t\t\t\t\t");
      out.print( " " + SipAdminBase.CRT );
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
      // Restores the saved writer and clears it if it has a buffer, so partial output not yet sent
      // is dropped before error handling writes its response.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      // Page-level error handling runs only when a page context was obtained before the failure.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // The page context is released on every request, including after exceptions.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
