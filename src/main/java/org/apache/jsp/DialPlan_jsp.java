/*
 * Renders the dial plan administration page, which lists the user-editable routing rules and
 * offers edit, copy, delete, import, export and alias actions. A single service method fetches the
 * request's DialPlan bean and syncs its hide-disabled flag with the session. It then writes, in
 * order, the head with client scripts, the navigation menu, the rule table and the license footer
 * into one buffered writer. Browser actions come back to the same bean by filling the hidden
 * fields of the forms "f" or "cbform" and posting them to "gate". Any Throwable discards the
 * unflushed output and is passed to the page context, and the page context is released in every
 * case.
 */
package org.apache.jsp;

import com.galvetix.net.sip.sv.rule.Rule;
import com.galvetix.web.Bean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.JspWriter;

import org.apache.jasper.runtime.HttpJspBase;

public class DialPlan_jsp extends HttpJspBase {
  /**
   * Paths of the title and footer pages whose markup this class writes inline below; getIncludes
   * exposes this same list.
   */
  private static java.util.Vector _jspx_includes;

  static {
    // The initial capacity of two matches the two paths added just below.
    _jspx_includes = new java.util.Vector(2);
    _jspx_includes.add( "/jsp/sipadmin/web/Title.jsp" );
    _jspx_includes.add( "/jsp/sipadmin/web/Footer.jsp" );
  }

  /**
   * Returns the static vector itself, so every caller gets the same instance that the static
   * initializer filled.
   */
  public java.util.List getIncludes() {
    return _jspx_includes;
  }

  /**
   * Builds the whole page for one request; all output goes through the page-context writer, so the
   * catch block can still clear whatever has not yet been flushed.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws java.io.IOException, ServletException {

    JspFactory _jspxFactory = null;
    javax.servlet.jsp.PageContext pageContext = null;
    HttpSession session = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;

    com.galvetix.sipadmin.web.DialPlan dialPlan = null; 

    Rule r;

    try {
      _jspxFactory = JspFactory.getDefaultFactory();
      // The content type is set before the page context and its writer exist, because the servlet
      // API ignores the charset once the response writer has been obtained.
      response.setContentType("text/html;charset=UTF8");
      // The arguments mean no error page URL, a session is required, the buffer is 8192 bytes and
      // autoflush is on; only output still in this buffer can be discarded by the catch block.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      pageContext.getServletContext();
      pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;


      out.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      // The bean returned for this request is cast to DialPlan; any other type raises
      // ClassCastException, which the catch block handles.
      dialPlan = (com.galvetix.sipadmin.web.DialPlan)Bean.getBean(request, response);
    
    // A togglehide post overwrites the session value with the bean's current flag, so for that
    // request the bean's value wins over the stored preference.
    String act=request.getParameter("operation");
    if (act!=null) {
      if (act.equals("togglehide"))
      	session.setAttribute("bHide",Boolean.toString(dialPlan.bHideDisabled));
    }
    // When the session holds a non-empty value, it decides the flag: "true" sets it and any other
    // string clears it. When the value is missing or empty, the bean's flag is saved instead, so
    // later requests reuse it. Example: session "false" with bean true makes the bean false.
    String s=(session.getAttribute("bHide")!=null)? (String)session.getAttribute("bHide"):"";
    if (!s.equals("")) 
    	dialPlan.bHideDisabled=s.equals("true");
    else
    	session.setAttribute("bHide",Boolean.toString(dialPlan.bHideDisabled));
    
      out.write("\r\n");
      out.write("<html>\r\n");
      out.write("<head>\r\n\t");
      out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n\t");
      out.write("<meta http-equiv=\"pragma\" content=\"no-cache\" />\r\n\t");
      out.write("<meta http-equiv=\"Cache-Control\" content=\"no-store,no-cache\" />\r\n        ");
      out.write("<title>");
      // The title uses the static product name constant rather than a per-request value.
      out.print( com.galvetix.sipadmin.web.DialPlan.PN );
      out.write(" Administration tool");
      out.write("</title>\r\n\t\t");
      out.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"common/css/default.css\" />\r\n\t\t");
      // The script functions share one pattern: each fills operation, rulename, position or
      // newname in form f and submits it. copy and rename stop when the prompt is cancelled or
      // left empty, del asks for confirmation first, and togglehide posts cbform instead. The body
      // onload passes the bean message with single quotes backslash-escaped, so the JavaScript
      // string literal stays closed.
      out.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"common/css/sipServer.css\" />\r\n");      out.write("<link rel=\"shortcut icon\" href=\"common/images/sipServer/favicon.ico\" />\r\n");      out.write("<!-- [if gte IE 7] -->\r\n");      out.write("<!-- link href=\"common/css/sipServer_ie7.css\" media=\"screen\" rel=\"stylesheet\" title=\"IE7 Exceptions\" type=\"text/css\" / -->\r\n");      out.write("<!-- [endif] -->\r\n\r\n");      out.write("<script language=\"JavaScript\" type=\"text/javascript\" >\r\n");      out.write("<!--\r\nfunction up( n ){\r\n\tdocument.f.operation.value=\"up\";\r\n\tdocument.f.rulename.value=n;\r\n\tdocument.f.submit();\r\n}\r\nfunction down( n  ){\r\n\tdocument.f.operation.value=\"down\";\r\n\tdocument.f.rulename.value=n;\r\n\tdocument.f.submit();\r\n}\r\n\r\nfunction del( n ){\r\n\tif( confirm( 'Do you really want to delete \"' + n +'\" ?' ) ){\r\n\t\tdocument.f.operation.value=\"delete\";\r\n\t\tdocument.f.rulename.value=n;\r\n\t\tdocument.f.submit();\r\n\t}\r\n}\r\n\r\nfunction copy( n ){\r\n\tvar s = prompt( \"Enter a new rule name\",  n );\r\n\tif( s == null ){\r\n\t\treturn;\r\n\t}\r\n\tif( s == \"\" ){\r\n\t\treturn;\r\n\t}\r\n\tdocument.f.operation.value=\"copy\";\r\n\tdocument.f.newname.value = s;\r\n\tdocument.f.rulename.value=n;\r\n\tdocument.f.submit();\r\n}\r\n\r\nfunction rename( n ){\r\n\tvar s = prompt( \"Enter a new rule name\", n );\r\n\tif( s == null ){\r\n\t\treturn;\r\n\t}\r\n\tif( s == \"\" ){\r\n\t\treturn;\r\n\t}\r\n\tdocument.f.operation.value=\"rename\";\r\n\tdocument.f.newname.value = s;\r\n\tdocument.f.rulename.value=n;\r\n\tdocument.f.submit();\r\n}\r\n\r\nfunction newedit( pos ){\r\n\tdocument.f.operation.value=\"newedit\";\r\n\tdocument.f.rulename.value=\"\";\r\n");      out.write("\tdocument.f.position.value=pos;\r\n\tdocument.f.submit();\r\n}\r\n\r\nfunction updateedit( n, pos  ){\r\n\tdocument.f.operation.value=\"updateedit\";\r\n\tdocument.f.rulename.value=n;\r\n\tdocument.f.position.value=pos;\r\n\tdocument.f.submit();\r\n}\r\n\r\nfunction updatenow(){\r\n\tdocument.f.operation.value=\"updatenow\";\r\n\tdocument.f.submit();\r\n}\r\n\r\nfunction togglehide(){\r\n\tdocument.cbform.operation.value=\"togglehide\";\r\n\tdocument.cbform.submit();\r\n}\r\n\r\n//-->\r\n");      out.write("</script>\r\n\r\n");      out.write("</head>\r\n");      out.write("<!--  BODY IDs: bdyServerStatus, bdyDialPlan_view, bdyDialPlan_new, bdyDialPlan_import, bdyDialPlan_export, ...  -->\r\n");      out.write("<!--  BODY CLASSES: dialPlan, userAuth, regClients, actSessions, callLog  -->\r\n");      out.write("<body id=\"bdyDialPlan_view\" class=\"dialPlan\" onload=\"javascript:showMessage('");      out.print( com.galvetix.util.StringUtil.replace( dialPlan.message, "'",  "\\'" ) );
      // Records the page title as a bean parameter right after the body tag opens.
      out.write("')\" >\r\n");      dialPlan.setParam( "_title",  "Dial Plan " );
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      // go submits fmenu only while its act field is still 'false', sending the target bean name.
      // showMessage alerts only when the trimmed message is non-blank, which keeps the onload call
      // silent when there is no message.
      out.write("<script language=\"JavaScript\" type=\"text/javascript\" >\r\n");      out.write("<!--\r\nfunction go( s  ){\r\n\t\t\tif( document.fmenu.act.value == 'false' ){\r\n\t\t\t\tdocument.fmenu.bean.value=s;\r\n\t\t\t\tdocument.fmenu.submit();\r\n\t\t\t}\r\n}\r\n\r\nfunction trim(s) {\r\n  while (s.substring(0,1) == ' ') {\r\n    s = s.substring(1,s.length);\r\n  }\r\n  while (s.substring(s.length-1,s.length) == ' ') {\r\n    s = s.substring(0,s.length-1);\r\n  }\r\n  return s;\r\n}\r\n\r\nfunction showMessage( s ){\r\n\tif ( s == null || trim(s) == \"\")\r\n\t\t;\t//do nothing if no message\r\n\telse\r\n\t\talert(s);\r\n}\r\n\r\nfunction test() {\r\nvar load = window.open('gate?bean=sipadmin.web.ServerInvoker','','scrollbars=no,menubar=no,height=600,width=800,resizable=yes,toolbar=no,location=no,status=no');\r\n}\r\n\r\n\r\nfunction popUp(URL) {\r\neval(\"page = window.open(URL, 'sip_server_help', 'titlebar=0,toolbar=0,scrollbars=1,location=0,statusbar=0,menubar=0,resizable=0,width=400,height=500,left = 492,top = 184,alwaysRaised=1,dependent=1');page.document.focus();\");\r\n}\r\n\r\n//-->\r\n");      out.write("</script>\r\n");
      // The same lookup as for dialPlan, cast to SipAdminBase; its role checks drive which menu
      // entries appear.
      com.galvetix.sipadmin.SipAdminBase menuBean = (com.galvetix.sipadmin.SipAdminBase)Bean.getBean(request, response);
      out.write("\r\n  ");
      out.write("<form name=\"fmenu\" action=\"gate\" >\r\n  ");
      out.write("<input type=\"hidden\" name=\"bean\" />\r\n  ");
      out.write("<input  type=\"hidden\" value=\"false\" name=\"act\" />\r\n  ");
      out.write("</form>\r\n\r\n");      out.write("<div id=\"header\">\r\n\t");
      out.write("<a href=\"");
      out.print(com.galvetix.sipadmin.SipAdminBase.WST);
      out.write("\" target=\"_blank\" >");
      out.write("<h1>");
      out.write("<span>Galvetix SIP Server");
      out.write("</span>");
      out.write("</h1>");
      out.write("</a>\r\n\t");
      out.write("<ul id=\"navPrimaryHeader\">\r\n\t");
// The first header link depends on mode: the PBX link in PBX mode, otherwise the restart/shutdown
// link, and that only for admins.
if( com.galvetix.sipadmin.SipAdminBase.bPbx ) {
      out.write("\r\n\t\t");
      out.write("<li id=\"navPbx\">");
      out.write("<a href=\"javascript:go('pbxadmin.web.PbxInvoker')\">");
      out.write("<span>Go to PBX");
      out.write("</span>");
      out.write("</a>");
      out.write("<span>");
      out.write("</span>");
      out.write("</li>\r\n");
      out.write("\t");
}
else if( menuBean.isAdmin() ){
      out.write("\r\n\t\t");
      out.write("<li id=\"navRestart\">");
      out.write("<a href=\"javascript:go('sipadmin.web.ServerInvoker')\">");
      out.write("<span>Restart/Shutdown");
      out.write("</span>");
      out.write("</a>");
      out.write("</li>\r\n");
      out.write("\t");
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
// Logout posts to a different login bean depending on PBX mode, and only after the browser confirm
// dialog returns true.
if( com.galvetix.sipadmin.SipAdminBase.bPbx ) {
      out.write("\r\n\t\t");
      out.write("<li id=\"navLogOut\">");
      out.write("<a href=\"javascript:if( confirm('Are you sure you want to logout?' )){ go('pbxadmin.web.PbxLogin' );}\">");
      out.write("<span>Log Out");
      out.write("</span>");
      out.write("</a>");
      out.write("</li>\r\n");
      out.write("\t");
}
else{
      out.write("\r\n\t\t");
      out.write("<li id=\"navLogOut\">");
      out.write("<a href=\"javascript:if( confirm('Are you sure you want to logout?' )){ go('sipadmin.web.Login' );}\">");
      out.write("<span>Log Out");
      out.write("</span>");
      out.write("</a>");
      out.write("</li>\r\n");
      out.write("\t");
}
      out.write("\r\n\t");
      out.write("</ul>\r\n");      out.write("</div>\r\n");      out.write("<div id=\"body\">\r\n\t");
      out.write("<div id=\"bodyGutter\">\r\n\t\t");
      out.write("<div id=\"navPrimaryBody\">\r\n\t\t\t");
      out.write("<ul id=\"navPrimaryTabs\">\r\n\t\t\t\t");
// Dial Plan, Registered Clients, Active Sessions and Call Logs tabs are written only for admins;
// User Authentication depends on isUseAutuDb.
if( menuBean.isAdmin() ){
      out.write("\t\r\n\t\t\t\t");
      out.write("<li id=\"navDialPlan\">");
      out.write("<a href=\"javascript:go('sipadmin.web.DialPlan')\">Dial Plan");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t");
}
      out.write("\r\n\t\t\t\t");
if( menuBean.isUseAutuDb() ){
      out.write("\t\r\n\t\t\t\t\t");
      out.write("<li id=\"navUserAuth\">");
      out.write("<a href=\"javascript:go('sipadmin.web.SvUsersList')\">User Authentication");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t");
}
      out.write("\r\n\t\t\t\t");
if( menuBean.isAdmin() ){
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
// Both branches write a Configuration tab with the same id, but admins reach Configuration and
// others reach DomainEdit.
if( menuBean.isAdmin() ){
      out.write("\t\r\n\t\t\t\t\t");
      out.write("<li id=\"navConfig\">");
      out.write("<a href=\"javascript:go('sipadmin.web.Configuration')\">Configuration");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t");
}
else{
      out.write("\r\n\t\t\t\t\t");
      out.write("<li id=\"navConfig\">");
      out.write("<a href=\"javascript:go('sipadmin.web.DomainEdit')\">Configuration");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t");
}
      out.write("\r\n\t\t\t\t");
// Maintenance appears only for admins outside PBX mode.
if( menuBean.isAdmin() && !com.galvetix.sipadmin.SipAdminBase.bPbx ){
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
      // The help popup receives the menu bean's topic number as its topic query value.
      out.print(menuBean.topic_number);
      out.write("')\" id=\"navHelp\" >Help");
      out.write("</a> \r\n\t\t\t\t");
      out.write("<!--| ");
      out.write("<a href=\"javascript:test()\" id=\"navTest\">Test");
      out.write("</a>-->\r\n\t\t\t");
      out.write("</div>\r\n\t\t");
      out.write("</div>\r\n\r\n\t\t");
      out.write("<div id=\"contentMain\">\r\n\t\t\t");
      out.write("<div id=\"content\">\r\n\t\t\t\t");
      out.write("<ul id=\"navSecondary\">\r\n\t\t\t\t\t");
      out.write("<li id=\"navSec_view\">");
      out.write("<a href=\"gate?bean=sipadmin.web.DialPlan\" >View Rules");
      out.write("</a>");
      out.write("</li>\r\n");
// In academic or personal editions, New Rule shows a limit message once vec holds more than five
// entries. vec.size counts system rules too, so six entries of any kind block it, while five still
// allow newedit(1).
if( (com.galvetix.sipadmin.web.DialPlan.isAcademic() || com.galvetix.sipadmin.web.DialPlan.isPersonal()) && (dialPlan.vec.size() > 5) ){
      out.write("\r\n\t\t\t\t\t");
      out.write("<li id=\"navSec_edit\">");
      out.write("<a href=\"javascript:showMessage('Academic and Personal Editions restricted to 5 DialPlan Rules.')\" >New Rule");
      out.write("</a>");
      out.write("</li>\r\n");
}
else{
      out.write("\r\n\t\t\t\t\t");
      out.write("<li id=\"navSec_edit\">");
      out.write("<a href=\"javascript:newedit(1)\" >New Rule");
      out.write("</a>");
      out.write("</li>\r\n");
}
      out.write("\r\n\t\t\t\t\t");
      out.write("<li id=\"navSec_import\">");
      out.write("<a href=\"gate?bean=sipadmin.web.DialPlan&operation=import\" >Import Rules");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t\t");
      out.write("<li id=\"navSec_export\">");
      out.write("<a href=\"gate?bean=sipadmin.web.DialPlan&operation=export\" >Export Rules");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t\t");
      out.write("<li class=\"refresh\">");
      out.write("<!--input type=\"button\" value=\"Refresh\"  onClick=\"javascript:go('sipadmin.web.DialPlan')\" class=\"btnMedium btnRefresh\" /-->");
      out.write("</li>\t\t\t\t\t\r\n");
// Alias links are shown outside PBX mode, or in PBX mode only when the advanced PBX option is set.
if( !com.galvetix.sipadmin.web.DialPlan.bPbx || com.galvetix.sipadmin.web.DialPlan.bAdvancedPBXOption ) {
      out.write("\r\n\t\t\t\t\t");
      out.write("<li id=\"navSec_aliaslist\">");
      out.write("<a href=\"gate?bean=sipadmin.web.AliasList\" >View Alias");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t\t");
      out.write("<li id=\"navSec_alias\">");
      out.write("<a href=\"gate?bean=sipadmin.web.Alias&operation=newedit\">New Alias");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t\t");
      out.write("<li id=\"navSec_aliasimport\">");
      out.write("<a href=\"gate?bean=sipadmin.web.AliasImport\" >Import Alias");
      out.write("</a>");
      out.write("</li>\r\n\t\t\t\t\t");
      out.write("<li id=\"navSec_aliaslist\">");
      out.write("<a href=\"gate?bean=sipadmin.web.AliasList&operation=export\" >Export Alias");
      out.write("</a>");
      out.write("</li>\r\n");
}
      out.write("\r\n\t\t\t\t");
      out.write("</ul>\r\n\t\t\t\t");
      out.write("<div id=\"contentMainGutter\">\r\n\t\t\t\t");
      out.write("<div class=\"titleLine\">\r\n\t\t\t\t\t");
      out.write("<h2>Dial Plan > ");
      out.write("<strong>View Rules");
      out.write("</strong>");
      out.write("</h2>\r\n\t\t\t\t\t");
      // cbform carries the same hidden fields as form f, so the togglehide script posts
      // operation=togglehide to the DialPlan bean. The checkbox state mirrors the flag after the
      // session sync above.
      out.write("<div class=\"bodyEyebrow\">\r\n");      out.write("<form align=center name=cbform action=gate method=post >\r\n");      out.write("<input type=hidden name=operation value=\"\" >\r\n");      out.write("<input type=hidden name=bean value=sipadmin.web.DialPlan >\r\n");      out.write("<input type=hidden name=rulename value=\"\" >\r\n");      out.write("<input type=hidden name=position value=0 >\r\n");      out.write("<input type=hidden name=newname value=\"\" >\r\n");      out.write("<input type=checkbox name=checkhide onclick=\"togglehide()\" value=\"true\" ");
if( dialPlan.bHideDisabled ){
      out.write(" checked ");
}
      out.write(" >&nbsp;Hide Disabled Rules\r\n");      out.write("</form>\r\n\t\t\t\t\t");
      out.write("</div>\r\n\t\t\t\t");
      // Form f wraps the rule table so the row action links and the Apply Rules button all submit
      // through it.
      out.write("</div>\r\n\t\t\t\t\t\r\n");      out.write("<form class=outside name=f action=gate method=post >\r\n");      out.write("<input type=hidden name=operation value=\"\" >\r\n");      out.write("<input type=hidden name=bean value=sipadmin.web.DialPlan >\r\n");      out.write("<input type=hidden name=rulename value=\"\" >\r\n");      out.write("<input type=hidden name=position value=0 >\r\n");      out.write("<input type=hidden name=newname value=\"\" >\r\n\r\n\t\t\t\t\t");
      out.write("<table cellspacing=\"1\" class=\"styled\">\r\n\t\t\t\t\t\t");
      out.write("<thead>\r\n\t\t\t\t\t\t\t");
      out.write("<tr>\r\n\t\t\t\t\t\t\t\t");
      out.write("<!--td>Enabled");
      out.write("</td-->\r\n\t\t\t\t\t\t\t\t");
      out.write("<td>Priority");
      out.write("</td>\r\n\t\t\t\t\t\t\t\t");
      out.write("<td>Name");
      out.write("</td>\r\n\t\t\t\t\t\t\t\t");
      out.write("<td>Matching Patterns");
      out.write("</td>\r\n\t\t\t\t\t\t\t\t");
      out.write("<td>Deploy Patterns");
      out.write("</td>\r\n\t\t\t\t\t\t\t\t");
      out.write("<td>&nbsp;");
      out.write("</td>\r\n\t\t\t\t\t\t\t");
      out.write("</tr>\r\n\t\t\t\t\t\t");
      out.write("</thead>\r\n\t\t\t\t\t\t");
      out.write("<tbody>\r\n\t");
      // Leading rules named "<..." and trailing rules named "{..." are system rules and are not listed
      int idx=0;
      // sysend starts at the list size, so with no trailing system rules the displayed range runs
      // to the end of the list.
      int sysend=dialPlan.vec.size();
      int sysstart=0;
      // The forward scan stops at the first name not starting with "<"; sysstart ends one past the
      // last leading system rule, or at 0 if there is none.
      while(idx<dialPlan.vec.size()){
   	r=(Rule)dialPlan.vec.get(idx);
   	if(!(r.name.startsWith("<")))
   		break;
   	sysstart=idx+1;
   	idx++;
      }
      idx=dialPlan.vec.size() -1;
      // The backward scan stops at the first name from the end not starting with "{"; sysend ends
      // at the index of the first trailing system rule.
      while(idx>=0) {
   	r=(Rule)dialPlan.vec.get(idx);
   	if(!(r.name.startsWith("{")))
   		break;
   	sysend=idx;
   	idx--;
      }
      // Example: names ["<a","x","{b"] give sysstart 1 and sysend 2, so one row. An empty list
      // gives 0 and 0, which shows the empty message. The check covers only the system-rule range,
      // so rows skipped later as hidden disabled rules do not trigger it.
      if(sysend<=sysstart){
   	out.print("<tr><td align=center colspan=6 >The rule list is empty.</td></tr>");
      }
      out.write("\r\n\r\n");
      // Only rules in the half-open range [sysstart, sysend) are rendered, keeping the system
      // rules off the page.
      for(int pos=sysstart;pos<sysend;pos++) {
          r = (Rule) dialPlan.vec.get(pos);
          boolean bDsb = com.galvetix.sipadmin.web.DialPlan.isDisabled(r);
  // The condition reduces to: show the row when the rule is enabled or when hiding is off.
  if (  (bDsb==true && dialPlan.bHideDisabled!=true) || (bDsb==false) ) {
      out.write("\r\n\r\n\t\t\t\t\t\t\t");
      out.write("<tr>\r\n\t\t\t\t\t\t\t\t");
      out.write("<!--th class=\"chk\">");
      out.write("<input type=\"checkbox\" id=\"chk1\" ");
      // This text sits inside an HTML comment and is written literally, so it has no effect on the
      // page.
      out.write("< %= (!bDisabled)? \"checked\" : \"\" % > DISABLED />");
      out.write("</th-->\r\n\t\t\t\t\t\t\t\t");
      out.write("<th ");
      out.print( (!(bDsb==true))?"class=priority":"class=disabled2" );
      out.write(" >");
      // Priority is counted from the first user rule. Example: pos 3 with sysstart 2 shows 2, and
      // the same number is passed to updateedit as the position.
      out.print( pos - sysstart + 1 );
      out.write("</th>\r\n\t\t\t\t\t\t\t\t");
      out.write("<th ");
      out.print( (!(bDsb==true))?"":"class=disabled" );
      out.write(" >");
      // The visible name is HTML-escaped, while the names inside the javascript: calls below go
      // through jsStringInAttribute, because they land in a JavaScript string inside an attribute.
      out.print(com.galvetix.util.HtmlUtil.escape(r.name));
      out.write("</th>\r\n\t\t\t\t\t\t\t\t");
      out.write("<td class=\"patterns\">");
      out.print(com.galvetix.util.HtmlUtil.spaceIfEmpty(com.galvetix.sipadmin.web.DialPlan.toDisplayPatternStringExceptDisabled(r)));
      out.write("</td>\r\n\t\t\t\t\t\t\t\t");
      out.write("<td class=\"patterns\">");
      out.print(com.galvetix.util.HtmlUtil.spaceIfEmpty(com.galvetix.sipadmin.web.DialPlan.toDisplayDeployString(r.deploy)));
      out.write("</td>\r\n\t\t\t\t\t\t\t\t");
      out.write("<td class=\"actions\">");
      out.write("<div>");
      out.write("<a href=\"javascript:updateedit( '");
      out.print(com.galvetix.util.HtmlUtil.jsStringInAttribute(r.name));
      out.write("', ");
      out.print( pos - sysstart + 1 );
      out.write(" )\" class=\"edit\" title=\"Edit\">");
      out.write("<span>Edit");
      out.write("</span>");
      out.write("</a>");
      out.write("<a href=\"javascript:copy( '");
      out.print(com.galvetix.util.HtmlUtil.jsStringInAttribute(r.name));
      out.write("' )\" class=\"copy\" title=\"Copy\">");
      out.write("<span>Copy");
      out.write("</span>");
      out.write("</a>");
      out.write("<a href=\"javascript:del( '");
      out.print(com.galvetix.util.HtmlUtil.jsStringInAttribute(r.name));
      out.write("' )\" class=\"delete\" title=\"Delete\">");
      out.write("<span>Delete");
      out.write("</span>");
      out.write("</a>");
      out.write("</div>");
      out.write("</td>\r\n\t\t\t\t\t\t\t");
      out.write("</tr>\r\n");
}
      }
      out.write("\r\n\t\t\t\t\t\t");
      out.write("</tbody>\r\n\t\t\t\t\t");
      out.write("</table>\r\n");
// Apply Rules, which posts updatenow through form f, appears only while the server reports itself
// active.
if( com.galvetix.sipadmin.web.DialPlan.isServerActive() ) {
      out.write("\r\n\t\t\t\t\t");
      out.write("<input type=\"button\" class=\"btnLarge\" value=\"Apply Rules\"  onclick=\"updatenow()\"  />\r\n");
}
      out.write("\r\n");
      out.write("</form>\r\n\t\t\t\t");
      out.write("</div>\r\n\t\t");
      out.write("</div>\r\n");      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      out.write("\r\n");
      // A third lookup through the same call, cast to SipAdminBase for the footer's license
      // checks.
      com.galvetix.sipadmin.SipAdminBase beanF = (com.galvetix.sipadmin.SipAdminBase)Bean.getBean(request, response);
      out.write("\r\n\t\t\t");
      out.write("<div id=\"footer\">\r\n\t\t\t\t");
      out.write("<div id=\"actions\">\r\n");      out.write("<!-- % if(  (beanF.bPbx == false) && !beanF.getPID().equals(\"\") && (SipAdminBase.licensetype == SipAdminBase.LC_EVL) ){ %-->\r\n");
// The Buy button needs all of the following: not isMs, not PBX mode, a non-empty product ID and an
// evaluation license. The product ID is appended to the button's target query string.
if(  (com.galvetix.sipadmin.SipAdminBase.isMs() == false) && (com.galvetix.sipadmin.SipAdminBase.bPbx == false) && !beanF.getPID().equals("") && com.galvetix.sipadmin.SipAdminBase.isEvalVersion() ){
      out.write("\r\n\t\t\t\t\t");
      out.write("<input type=\"button\" class=\"btnLarge\" value=\"      Buy      \" onclick=\"window.location='http://www.vendor.example/buy/buy_upgrade_options.php?pid=");
      out.print(beanF.getPID());
      out.write("'\" />");
      out.write("<!--input type=\"button\" class=\"btnLarge\" value=\"Product ID\" onclick=\"window.location='gate?bean=sipadmin.web.InputLicense&reenter=true'\" /-->\r\n");
}
      out.write("\r\n");
// Get Product ID is the counterpart for an empty product ID, shown only when PN starts with the
// prefix tested here.
if(  (com.galvetix.sipadmin.SipAdminBase.isMs() == false) && (com.galvetix.sipadmin.SipAdminBase.bPbx == false) && com.galvetix.sipadmin.SipAdminBase.PN.startsWith("Galvetix") && beanF.getPID().equals("") ){
      out.write("\t\r\n\t\t\t\t\t&nbsp;&nbsp;");
      out.write("<input type=\"button\" class=\"btnLarge\" value=\"  Get Product ID  \" onclick=\"window.location='http://www.vendor.example/download/download_license_sip.php'\" />\r\n");
}
      out.write("\t\r\n\t\t\t\t");
      out.write("</div>\r\n\t\t\t\t");
      out.write("<div id=\"copyright\">\r\n\t\t\t\t\t");
      out.print( " " + com.galvetix.sipadmin.SipAdminBase.PN );
      out.write(" ");
      out.print( (com.galvetix.sipadmin.SipAdminBase.bPbx && com.galvetix.sipadmin.SipAdminBase.PN.startsWith("Galvetix"))? "for Galvetix PBX":"");
      out.write(", ");
      out.print( " Version " + com.galvetix.sipadmin.SipAdminBase.VER );
      out.write(" ");
      out.print( com.galvetix.sipadmin.SipAdminBase.getModelName() );
      out.print( com.galvetix.sipadmin.SipAdminBase.isTempLicense()?", <b>Temporary</b>":"");
      out.write("<br />\r\n");
// The displayed ID drops the first eight characters. getPID must be at least eight characters long
// here, or substring throws and the catch block handles it.
if(!(com.galvetix.sipadmin.SipAdminBase.bPbx)&& beanF.getPID().equals("")==false){
      out.write("\t\t\t\t\t\r\n\t\t\t\t\t");
      out.print( "ID: " + beanF.getPID().substring(8) );
      out.write("<br />\r\n");
}
      out.write("\t\r\n");
if((com.galvetix.sipadmin.SipAdminBase.bPbx == false) && beanF.hasExpireDate()){
      out.write("\r\n\t\t\t\t\tDays until expiration: ");
      // Fewer than seven days left prints the count in red. Example: 5 is red and 7 is plain.
      // getDaysLeft is called once for the test and once for the output.
      out.print( (com.galvetix.sipadmin.SipAdminBase.getDaysLeft() < 7)? " <font color=red>"+com.galvetix.sipadmin.SipAdminBase.getDaysLeft()+"</font>" : " "+com.galvetix.sipadmin.SipAdminBase.getDaysLeft() );
      out.write("<br />\r\n");
}
      out.write("\t\t\t\t\t\r\n\t\t\t\t\t");
      out.print( " " + com.galvetix.sipadmin.SipAdminBase.CRT );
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
      // The writer is reset to the original page writer, and its unflushed buffer is cleared so a
      // partial page is not sent before the exception goes to the page context.
      out = _jspx_out;
      if (out != null && out.getBufferSize() != 0)
        out.clearBuffer();
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs on success and on failure, so the page context obtained at the start is always
      // returned to the factory.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
