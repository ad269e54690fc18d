/*
 * Serves one help page for the SIP server admin screens, picking one of 28 fixed help texts by the
 * "topic" request parameter and writing it as HTML. _jspService writes a fixed header, reads the
 * parameter (null becomes an empty string), walks an if/else-if chain of exact string matches, and
 * writes the matching block; a value that matches nothing is echoed back through escapeHtml. Each
 * matched branch also sets showBack, which the shared footer reads to decide whether a Back button
 * goes before the Close button. A static list of 28 content paths is built once when the class
 * loads and handed out by getIncludes.
 */
package org.apache.jsp;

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

/**
 * HttpJspBase routes each request's service call into _jspService, so that method is the only
 * per-request entry point; the class has no per-request fields, and its only shared state is the
 * static path list.
 */
public class sipserverhelp_jsp extends HttpJspBase {


  /**
   * Filled once in the static block below and not changed by this class afterwards; the raw Vector
   * type means elements come back as Object and must be cast to String by callers.
   */
  private static Vector _jspx_includes;

  static {
    // The initial capacity of 28 equals the number of paths added below, so the vector does not
    // need to grow while the class initialises.
    _jspx_includes = new Vector(28);
    // Paths use three-digit zero-padded numbers, such as topic_010, while the chain in _jspService
    // matches the unpadded value "10"; a request with topic=010 matches no branch and gets the
    // not-available message.
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_010.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_020.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_021.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_022.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_024.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_026.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_027.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_028.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_029.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_030.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_032.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_034.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_036.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_037.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_038.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_039.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_040.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_050.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_052.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_060.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_070.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_080.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_082.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_090.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_092.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_094.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_100.jsp");
    _jspx_includes.add("/jsp/sipadmin/web/content/topic_102.jsp");
  }


  /**
   * Returns the static vector itself, not a copy, so every caller shares one instance and anything
   * a caller adds or removes is seen by all later calls; Vector's methods are synchronized, so
   * single calls are atomic, but a caller's sequence of calls is not.
   */
  public List getIncludes() {
    return _jspx_includes;
  }

  // Escapes HTML special characters so request values can be echoed safely.
  private static String escapeHtml(String s) {
    // A null input gives null back, not an empty string; the only caller in this class never
    // passes null.
    if (s == null) return null;
    // The capacity is only a starting size. Each replaced character adds up to five more, so "a<b"
    // (3 chars) becomes "a&lt;b" (6 chars) and the builder grows.
    StringBuilder sb = new StringBuilder(s.length());
    // Checks one UTF-16 unit at a time; surrogate pairs pass through untouched because neither
    // half equals any of the five cases.
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      // Only these five characters are rewritten and everything else is copied unchanged. Because
      // '&' is rewritten too, text that is already escaped is escaped again: "&lt;" becomes
      // "&amp;lt;", which the browser shows as the literal "&lt;". The single-quote case makes the
      // result usable inside single-quoted attributes as well as element text.
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Writes the page in one pass: header markup, exactly one topic block, then the footer. Any
   * Throwable goes to the catch, and the finally returns the page context to the factory whether
   * writing succeeded or not.
   */
  public void _jspService(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException {

    // Declared null outside the try so the catch and finally blocks can test which objects were
    // obtained before a failure.
    JspFactory _jspxFactory = null;
    PageContext pageContext = null;
    JspWriter out = null;
    JspWriter _jspx_out = null;


    try {
      // The container's JSP factory both supplies the page context below and takes it back in the
      // finally block.
      _jspxFactory = JspFactory.getDefaultFactory();
      // Must come before the page context and its writer are created, because a response's
      // character encoding is fixed once its writer is obtained; the charset given here, not the
      // one in the meta tag written later, decides how the writer encodes characters.
      response.setContentType("text/html;charset=ISO-8859-1");
      // The arguments mean no error page URL, a session is required and created if absent, an
      // 8192-character output buffer, and autoflush on, so a page longer than the buffer is sent
      // in parts instead of raising an overflow.
      pageContext = _jspxFactory.getPageContext(this, request, response, null, true, 8192, true);
      // The results of these three calls are discarded; the page writes only through the writer
      // obtained next.
      pageContext.getServletContext();
      pageContext.getServletConfig();
      pageContext.getSession();
      // Writes go into the 8192-character buffer first, which is what lets the catch block discard
      // a partly written page that has not yet been flushed.
      out = pageContext.getOut();
      // A second reference to the same writer, kept for the catch block so it can clear buffered
      // output.
      _jspx_out = out;

      // Header markup is written the same way for every topic, before the parameter is read; it
      // opens the header, body and bodyGutter divs, and the last two are closed by the footer
      // after the chain.
      out.write("<html>\r\n");
      out.write("<head>\r\n	");
      out.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\r\n	");
      out.write("<meta http-equiv=\"pragma\" content=\"no-cache\" />\r\n	");
      out.write("<meta http-equiv=\"Cache-Control\" content=\"no-store,no-cache\" />\r\n        ");
      out.write("<title>SIP Server Help");
      out.write("</title>\r\n		");
      out.write("<!--link rel=stylesheet href=img/pbx/ss.css-->\r\n");
      out.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"common/css/default.css\" />\r\n");
      out.write("<link type=\"text/css\" rel=\"stylesheet\" href=\"common/css/siphelp.css\" />\r\n");
      out.write("<!-- [if gte IE 7]-->\r\n");
      out.write("<!--link href=\"common/css/pbx_ie7.css\" media=\"screen\" rel=\"stylesheet\" title=\"IE7 Exceptions\" type=\"text/css\" /-->\r\n");
      out.write("<!-- [endif]-->\r\n\r\n");
      out.write("</head>\r\n");
      out.write("<body>\r\n");
      out.write("<div id=\"header\">\r\n");
      out.write("<h1>");
      out.write("<a href=\"#\">");
      out.write("<span>SIP Server Help");
      out.write("</span>");
      out.write("</a>");
      out.write("</h1>\r\n");
      out.write("</div>\r\n");
      out.write("<div id=\"body\">\r\n	");
      out.write("<div id=\"bodyGutter\">\r\n");

	// 0 means only the Close button, 1 adds a Back button; every matched branch assigns it, and
	// the not-available branch leaves this initial 0.
	int showBack = 0;
	// getParameter gives the first value when the parameter is repeated and null when it is
	// absent.
	String topic = request.getParameter("topic");
	// Replacing null with "" lets each equals call below run without a null check; a request with
	// no topic therefore reaches the final else and prints "Help is not available for topic = ."
	// with nothing between "=" and the period.
	if (topic == null) topic = "";

      out.write("\r\n	\r\n");
// Exact, case-sensitive comparisons are tried in order and the first match wins; no value appears
// twice, so reordering branches does not change which one runs. Values with spaces or leading
// zeros, such as " 10" or "010", match nothing.
if (topic.equals("10")) {
	out.write("\r\n	");
	out.write("<h2>Restart/Shutdown");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Use this page to stop, start, and restart the SIP Server.");
	out.write("</p>\r\n");
	out.write("\r\n	");
		// Every matched branch assigns showBack explicitly, even when the value equals the initial
		// 0, so changing one topic's Back button means editing only that branch's assignment.
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("20")) {
	out.write("\r\n	");
	out.write("<h2>System Configuration");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Configure system administrator\u0092s information and network.");
	out.write("</p>\r\n\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>General - These settings will be shown in the Server Status page");
	out.write("</li>\r\n	");
	out.write("<li>Start up - Set to Auto to automatically restart the SIP Server when web server is restarted.");
	out.write("</li>\r\n	");
	out.write("<li>Java VM Arguments - Specify parameters (excluding classpath) that will be passed to the Java VM.");
	out.write("</li>\r\n");
	out.write("</ul>\r\n\r\n");
	out.write("<p>Related topics:");
	out.write("</p>\r\n");
	// Relative link to gate with the same bean and topic=21, a value this chain handles; that
	// branch sets showBack to 1, so the linked page offers a Back button that returns here.
	out.write("<a href=\"gate?bean=sipadmin.web.sipserverhelp&topic=21\">Network");
	out.write("</a>\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("21")) {
	out.write("\r\n	");
	out.write("<h2>Network Configuration");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Configure the network settings for the SIP Server.");
	out.write("</p>\r\n\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>Interface address 1 thru 5 - IP addresses or fully qualified domain names to be used as interface addresses.");
	out.write("</li>\r\n	");
	out.write("<li>DNS caching period - Number of seconds in which DNS name resolution will be kept. When set to -1, the cache will not expire.");
	out.write("</li>\r\n	");
	out.write("<li>Auto interface discovery - When it is set for \"on\", interface address will be updated automatically.");
	out.write("</li>\r\n	");
	out.write("<li>IP address filter - \"allow\" will accept SIP packets from IP address matching the Filter pattern. \"block\" will refuse packets from IP Address matching the Filter Pattern.");
	out.write("</li>\r\n	");
	out.write("<li>Filter Pattern - IP Address entered as a regular expression.  Used by  the IP address filter.");
	out.write("</li>\r\n	");
	out.write("<li>Multiple Domains - When it is set for \u0093yes\u0094,the SIP Server will be aware of multiple domains for handling sessions.");
	out.write("</li>\r\n");
	out.write("</ul>\r\n\r\n");
	out.write("\r\n	");
		// Only this branch and the one for "34" set showBack to 1; each is the target of a Related
		// topics link from another branch (20 and 32), so history.go(-1) takes the reader back to
		// the page that linked it.
		showBack = 1;
	out.write("\r\n");
} else if (topic.equals("22")) {
	out.write("\r\n	");
	out.write("<h2>Configuration SIP");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Configure SIP settings, NAT traversal and Authentications.");
	out.write("</p>\r\n\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>Keep address/port mapping - When set to \"on\", the SIP Server will send keep-alive packets to SIP UAs that are behind the NAT at specified intervals. ");
	out.write("</li>\r\n	");
	out.write("<li>Add 'rport' parameter - When \"on\" is set , the server will detect own port number.");
	out.write("</li>\r\n	");
	out.write("<li>Authentication REGISTER - When set to \"on\", the SIP Server authenticates REGISTER requests.");
	out.write("</li>\r\n	");
	out.write("<li>Authentication INVITE - When set to \"on\", the SIP Server authenticates INVITE requests.");
	out.write("</li>\r\n	");
	out.write("<li>Authentication FQDN only - When set to \"yes\", only SIP URIs that contain an FQDN will be accepted.");
	out.write("</li>\r\n	");
	// Literal help strings already contain entity references such as &quot; and &gt;, and
	// out.write sends them unchanged; passing them through escapeHtml would turn &quot; into
	// &amp;quot; and show the entity text on screen.
	out.write("<li>To add/edit user accounts for authentication, please go to the &quot;User Authentication&quot; menu tab. ");
	out.write("</li>\r\n");
	out.write("</ul>\r\n");
	out.write("<p>Also, Upper Registration, Thru Registration and Various Timeout Settings");
	out.write("</p>");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("24")) {
	out.write("\r\n	");
	out.write("<h2>Configuration RTP");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Configure RTP Settings. If NATs are involved in the SIP communications, SIP Server will relay RTP packets so that the RTP packets reach the SIP clients which are behind NAT. ");
	out.write("</p>\r\n");
	out.write("<ul>\r\n");
	out.write("<li>RTP relay - When set to &quot;auto&quot;, SIP Server will decide whether or not to relay RTP automatically. When set to &quot;on&quot;, RTP packets will be handled through the SIP Server.");
	out.write("</li>\r\n");
	// The line breaks embedded in these literals appear in the HTML source only; browsers render
	// each one as a single space.
	out.write("<li>RTP relay (UA on this machine) - If &quot;auto&quot;, the server will decide automatically whether to relay RTP or not.\r\n");
	out.write("If &quot;off&quot;, SIP Server will not relay RTP packets for the clients running on the server machine. \r\n");
	out.write("</li>\r\n");
	out.write("<li>Port mapping - Selects a destination port number for the SIP Server to send RTP packets to clients behind Far-End NAT. Designates whether to use the source port from RTP packet (when set to &quot;Source Port&quot;) or the RTP port specified in SDP (when set to &quot;sdp&quot;).");
	out.write("</li>\r\n");
	out.write("</ul>");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("26")) {
	out.write("\r\n	");
	out.write("<h2>Configuration Database");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Change the embedded database port number or specify a thirdparty database to be used in place of the embedded database.");
	out.write("</p>\r\n\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>JDBC Driver Required - WARNING! Thirdparty Database will not be utilized if JDBC drivers are not installed. Please download and install the proper JDBC drivers for your database before configuring the SIP Server.");
	out.write("</li>\r\n	");
	out.write("<li>Port Number - Port Number Used by the Embedded Database.");
	out.write("</li>\r\n");
	out.write("</ul>");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("27")) {
	out.write("\r\n	");
	out.write("<h2>Advanced");
	out.write("</h2>\r\n");
	out.write("<p>Edit property variables.");
	out.write("</p>");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("28")) {
	out.write("\r\n	");
	out.write("<h2>Configuration Password");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Reset your Administrator Password.");
	out.write("</p>\r\n\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("29")) {
	out.write("\r\n	");
	out.write("<h2>Domains");
	out.write("</h2>\r\n");
	out.write("<p>\r\nManage multiple domains.  With the Multiple Domains Mode, SIP Server can host multiple domains on one server. \r\n");
	out.write("</p>");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("30")) {
	out.write("\r\n	");
	out.write("<h2>Dial Plans");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Shows the list of existing Dial Plan rules.");
	out.write("</p>\r\n\r\n");
	out.write("<ul>\r\n");
	out.write("<li>Dial Plan defines rules for routing. Regular expressions are used for defining those rules.");
	out.write("</li>\r\n");
	out.write("<li>Useful for routing,filtering,modifying SIP headers, load balancing, RTP relay settings, and load session plug-ins.");
	out.write("</li>\r\n");
	out.write("<li>The rule in the higher position in the list has the higher priority.");
	out.write("</li> \r\n");
	out.write("<li>Disabled rules are shown in grey.  You can hide the disabled rules by using the &quot;Hide Disabled Rules&quot; checkbox.");
	out.write("</li>\r\n");
	out.write("<li>The icons at the right side of each rule are for editing the rule.");
	out.write("</li>\r\n");
	out.write("<li>By pressing the &quot;Apply Rules&quot; button, you can apply the new rules or modified rules even when the server is running.");
	out.write("</li>\r\n");
	out.write("</ul>\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("32")) {
	out.write("\r\n	");
	out.write("<h2>Edit/Create Rule");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Use this page to Create new rules or Edit an existing rule.");
	out.write("</p>\r\n\r\n");
	out.write("<p>To Edit/Create a New Rule:");
	out.write("</p>\r\n");
	out.write("<ol>\r\n	");
	out.write("<li>Give the Rule a Name, a Description, and a Priority. The lower a number, the higher the priority. When editing an existing rule, the Rule name is read-only.");
	out.write("</li>\r\n	");
	out.write("<li>Create the Matching and Deploy Patterns.");
	out.write("</li>\r\n	");
	out.write("<li>Click on the Save button to store your changes.");
	out.write("</li>\r\n	");
	// The &gt; entity renders as ">", so the reader sees "Dial Plan > View Rules".
	out.write("<li>To Apply the Rules, you must return to the &quot;Dial Plan &gt; View Rules&quot; page and click the Apply Rules button.");
	out.write("</li>\r\n");
	out.write("</ol>\r\n\r\n");
	out.write("<p>Related Topics:");
	out.write("</p>\r\n");
	out.write("<a href=\"gate?bean=sipadmin.web.sipserverhelp&topic=34\">Editing Matching and Deploy Patterns");
	out.write("</a>");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("34")) {
	out.write("\r\n	");
	out.write("<h2>Editing Matching and Deploy Patterns");
	out.write("</h2>\r\n\r\n");
	out.write("<p>To Edit the Patterns:");
	out.write("</p>\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>To add a pattern item, click on the browse (&quot;...&quot;) button next to the Variable field to show a list of variables.  Select a variable and assign a value to it. Press the Add (&quot;+&quot;) button to add the new rule to the pattern list. ");
	out.write("</li>\r\n	");
	out.write("<li>To change a pattern item, highlight the item and press the delete icon (&quot;X&quot;). This will move the item to the Variable/Value fields. Make any changes. Press the Add (&quot;+&quot;) button to add the new or changed rule to the pattern list.");
	out.write("</li>\r\n	");
	out.write("<li>To reposition a rule within a pattern list, highlight the item.  Use the Up and Down icons to move the rule to the new position.");
	out.write("</li>\r\n	");
	out.write("<li>Click on the Save button to store your changes.");
	out.write("</li>\r\n	");
	out.write("<li>To Apply the Rules, you must return to the &quot;Dial Plan &gt; View Rules&quot; page and click the Apply Rules button.");
	out.write("</li>\r\n");
	out.write("</ul>\r\n");
	out.write("\r\n	");
		// Gives this topic a Back button because it is reached through the Related Topics link
		// written by the "32" branch.
		showBack = 1;
	out.write("\r\n");
} else if (topic.equals("36")) {
	out.write("\r\n	");
	out.write("<h2>Dial Plan Import");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Use this page to import values from a previously saved dialplan file (.TBL filename extension).");
	out.write("</p>\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("37")) {
	out.write("\r\n	");
	out.write("<h2>Alias");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Use this page to create aliases for your phone extensions. The aliases are matched with the actual phone extensions through the dial plan.");
	out.write("</p>\r\n\r\n");
	out.write("<p>\r\n");
	out.write("<h3>Creating Aliases");
	out.write("</h3>\r\n");
	out.write("<ol>\r\n");
	out.write("<li>Please go to the [Dial Plan] -> [New Alias] page. ");
	out.write("</li>\r\n");
	out.write("<li>Enter Alias name (e.g. \"1111\")");
	out.write("</li>\r\n");
	out.write("<li>Enter Group ID. It can be omitted. (e.g. \"9\")");
	out.write("</li>\r\n");
	out.write("<li>Enter Entity. It will be your actual SIP number.");
	out.write("</li>\r\n");
	out.write("<li>Push [Add] button.");
	out.write("</li>\r\n");
	out.write("</ol>\r\n");
	out.write("</p>\r\n\r\n");
	out.write("<p>Related Topics:");
	out.write("</p>\r\n");
	// Topics 37, 38 and 39 each link to the other two, yet all three set showBack to 0, so moving
	// between them offers only the Close button.
	out.write("<a href=\"gate?bean=sipadmin.web.sipserverhelp&topic=38\">Using Alias in Dial Plan");
	out.write("</a>\r\n");
	out.write("<a href=\"gate?bean=sipadmin.web.sipserverhelp&topic=39\">Syntax of Alias Lookup");
	out.write("</a>\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("38")) {
	out.write("\r\n	");
	out.write("<h2>Using Alias in Dial Plan");
	out.write("</h2>\r\n\r\n");
	out.write("<p>\r\n");
	out.write("<ol>\r\n");
	out.write("<li> Please go to the  [Dial Plan] -> [New Rule} page.");
	out.write("</li>\r\n");
	out.write("<li> Enter the following rule: ");
	// The dial-plan rule below is shown as plain text; "%1", "%2" and $alias.lookup are not
	// evaluated by this page.
	out.write("<br>\r\n    -----------------------------------------");
	out.write("<br>\r\n    [Matching Pattern:] ");
	out.write("<br>\r\n      $request = ^INVITE");
	out.write("<br>\r\n      To = sip:(.+)@");
	out.write("<br>\r\n      $alias.lookup(\"%1\") = (.+)");
	out.write("<br>\r\n");
	out.write("<br>\r\n    [Deploy Pattern:]");
	out.write("<br>\r\n      To = %2@");
	out.write("<br>\r\n    -----------------------------------------");
	out.write("<br>\r\n");
	out.write("<br>\r\n    The \"$alias\" is the plug-in name for Alias function.");
	out.write("<br>\r\n    The \"lookup()\" is the method name for looking the definition up.");
	out.write("<br>\r\n");
	out.write("</li>\r\n");
	out.write("<li> Push [Save] button.\r\n");
	out.write("</ol>\r\n");
	out.write("</p>\r\n\r\n");
	out.write("<p>Related Topics:");
	out.write("</p>\r\n");
	out.write("<a href=\"gate?bean=sipadmin.web.sipserverhelp&topic=37\">Alias");
	out.write("</a>\r\n");
	out.write("<a href=\"gate?bean=sipadmin.web.sipserverhelp&topic=39\">Syntax of Alias Lookup");
	out.write("</a>\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("39")) {
	out.write("\r\n	");
	out.write("<h2>Syntax of Alias Lookup");
	out.write("</h2>\r\n\r\n");
	// Leading spaces after each <br> are collapsed by browsers, so the indentation visible in
	// these literals does not show on screen.
	out.write("<p>\r\n  $lookup - returns result string");
	out.write("<br>\r\n ");
	out.write("<br>\r\n     Syntax:");
	out.write("<br>\r\n       $alias.lookup( alias_name )");
	out.write("<br>\r\n       $alias.lookup( alias_name, group_id )");
	out.write("<br>\r\n   ");
	out.write("<br>\r\n     Examples:");
	out.write("<br>\r\n       $alias.lookup( \"bob\" ) ");
	out.write("<br>\r\n       $alias.lookup( \"mike\", \"001\" ) ");
	out.write("<br>\r\n");
	out.write("<br>\r\n   $reverse - returns result string");
	out.write("<br>\r\n   ");
	out.write("<br>\r\n     Syntax:");
	out.write("<br>\r\n       $alias.reverse( entity )");
	out.write("<br> \r\n       $alias.reverse( entity, group_id )");
	out.write("<br>\r\n   ");
	out.write("<br>\r\n     Examples:");
	out.write("<br>\r\n       $alias.reverse( \"cell_phone\" ) ");
	out.write("<br>\r\n");
	out.write("</p>\r\n\r\n");
	out.write("<p>Related Topics:");
	out.write("</p>\r\n");
	out.write("<a href=\"gate?bean=sipadmin.web.sipserverhelp&topic=37\">Alias");
	out.write("</a>\r\n");
	out.write("<a href=\"gate?bean=sipadmin.web.sipserverhelp&topic=38\">Using Alias in Dial Plan");
	out.write("</a>");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("40")) {
	out.write("\r\n	");
	out.write("<h2>Call Logs");
	out.write("</h2>\r\n\r\n");
	out.write("<p>This page shows number of sessions by date.");
	out.write("</p>\r\n\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>Select HTML to view the result in a browser window or CSV to output to a file.");
	out.write("</li>\r\n	");
	out.write("<li>Click the desired date to display that date's session log.");
	out.write("</li>\r\n	");
	out.write("<li>The HTML display has a filter that can be used to narrow down the results.");
	out.write("</li>\r\n	");
	out.write("<li>This page also allows the administrator to specify how many days back should call logs be saved.");
	out.write("</li>\r\n");
	out.write("</ul>\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("50")) {
	out.write("\r\n	");
	out.write("<h2>Registered Clients");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Displays a list of clients or endpoints that have registered at the SIP Server.");
	out.write("</p>\r\n\r\n");
	out.write("<p>Use the filter to narrow the display.");
	out.write("</p>\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>Pattern is just the substring for which to search.  This is not a Regular expression.");
	out.write("</li>\r\n	");
	out.write("<li>Use the \"On Field\" dropdown to specify where the substring search is to be performed.");
	out.write("</li>\r\n");
	out.write("</ul>");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("52")) {
	out.write("\r\n	");
	out.write("<h2>New Client");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Manually Register a Client.");
	out.write("</p>\r\n\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("60")) {
	out.write("\r\n	");
	out.write("<h2>Rule Patterns");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Please consult the SIP Server Administrators Guide for more information.");
	out.write("</p>\r\n\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("70")) {
	out.write("\r\n	");
	out.write("<h2>Server Status");
	out.write("</h2>\r\n\r\n");
	out.write("<p>If the SIP Server is running or active, this page displays details of the SIP Server, Environment, and Database.");
	out.write("</p>\r\n\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("80")) {
	out.write("\r\n	");
	out.write("<h2>Active Sessions");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Users can view the active call details in this section.");
	out.write("</p>\r\n\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>Click the Details icon to see detailed information on the session.");
	out.write("</li>\r\n	");
	out.write("<li>Use the Filter to narrow the number of items displayed on the page.");
	out.write("</li>\r\n");
	out.write("</ul>\r\n\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("82")) {
	out.write("\r\n	");
	out.write("<h2>Active Sessions");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Use this page to view a specific session's details.");
	out.write("</p>\r\n\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>Click on the Back button to return to the Active Sessions List.");
	out.write("</li>\r\n	");
	out.write("<li>Click on the Disconnect button to terminate a session.");
	out.write("</li>\r\n");
	out.write("</ul>\r\n\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("90")) {
	out.write("\r\n	");
	out.write("<h2>User Authentication");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Displays User Information used during Authentication. This information is only used if the SIP Server has been configured to do Authentication.");
	out.write("</p>\r\n\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>Use the filter to narrow the number of entries that are displayed.");
	out.write("</li>\r\n	");
	out.write("<li>The Pattern field of the filter does not require any special syntax.  For instance, typing in \"bob\" in Pattern field and select \"Email Address\" will show all entries where the email address contains the string \"bob\".  The filter is case-sensitive.");
	out.write("</li>\r\n	");
	out.write("<li>You can change the maximum number of rows displayed on the table.");
	out.write("</li>\r\n	");
	out.write("<li>You can edit and delete entries using the icons on the far right of the data row.");
	out.write("</li>\r\n");
	out.write("</ul>\r\n\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("92")) {
	out.write("\r\n	");
	out.write("<h2>New User");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Create a New User for Authentication.");
	out.write("</p>\r\n\r\n");
	out.write("<ul>\r\n	");
	out.write("<li>User is usually the extension number.");
	out.write("</li>\r\n	");
	out.write("<li>The password is usually defined at the endpoint.");
	out.write("</li>\r\n");
	out.write("</ul>\r\n\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("94")) {
	out.write("\r\n	");
	out.write("<h2>Import User Authentication");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Read in a list of users from a file (.csv).  This is usually used to restore User Information that was previously exported.");
	out.write("</p>\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("100")) {
	out.write("\r\n	");
	out.write("<h2>Update Software");
	out.write("</h2>\r\n\r\n");
	out.write("<p>Install patches or upgrades to the software.  Please make shutdown the SIP Server first.  Major upgrades might require that the License be reactivated.  Please consult the SIP Server Administrators Guide for more information.");
	out.write("</p>\r\n\r\n");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else if (topic.equals("102")) {
	out.write("\r\n	");
	out.write("<h2>Backup/Restore");
	out.write("</h2>\r\n");
	out.write("<ul>\r\n");
	out.write("<li>Back Up -Back-up the existing settings. The settings will be saved in the sst file.");
	out.write("</li>\r\n");
	out.write("<li>Restore - Restore the backuped settings from the sst file.");
	out.write("</li>\r\n");
	out.write("</ul>");
	out.write("\r\n	");
		showBack = 0;
	out.write("\r\n");
} else {
	// The echoed value sits between "topic = " and a closing period: topic=abc prints "Help is not
	// available for topic = abc." and topic=<b> prints the escaped form inside the same sentence.
	out.write("\r\nHelp is not available for topic = ");
	// This is the only point where request data is written into the page. It goes through
	// escapeHtml, so a topic of "<b>" is printed as "&lt;b&gt;". Topic cannot be null here because
	// of the substitution above.
	out.print( escapeHtml(topic) );
	out.write(".\r\n");
}
	// The footer is written for every topic, matched or not: it closes bodyGutter, opens the
	// button div, then closes that div and the body div opened before the chain.
	out.write("\r\n	");
	out.write("</div>\r\n	");
	out.write("<div>\r\n	");
	out.write("<center>");
	// The Back markup is a fixed literal with no request data, written with print only because a
	// ternary chooses it. With showBack 1 the output is the Back button, a non-breaking space,
	// then Close; with 0 only Close appears.
	out.print( (showBack==1)?"<button style='width:100;height:30' onClick='history.go(-1)'><b>Back</b></button>&nbsp;":"" );
	out.write("<button style=\"width:100;height:30\" onClick=\"window.close()\">");
	out.write("<b>Close");
	out.write("</b>");
	out.write("</button>");
	out.write("</center>\r\n	");
	out.write("</div>\r\n");
	out.write("</div>\r\n");
	out.write("</body>\r\n");
	out.write("</html>");
    } catch (Throwable t) {
      // clearBuffer drops output not yet sent, so a half-written help page does not precede the
      // error output; it is skipped when the buffer size is 0, and unlike clear() it does not
      // throw when part of the page was already flushed.
      if (_jspx_out != null && _jspx_out.getBufferSize() != 0)
        _jspx_out.clearBuffer();
      // No error page URL was given to getPageContext, so handlePageException has no page to
      // forward to and passes the failure on to the container as an exception.
      if (pageContext != null) pageContext.handlePageException(t);
    } finally {
      // Runs after both success and failure so the page context always goes back to the factory;
      // it is skipped only when no factory was obtained.
      if (_jspxFactory != null) _jspxFactory.releasePageContext(pageContext);
    }
  }
}
