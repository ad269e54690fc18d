<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.Heartbeat,com.galvetix.util.HtmlUtil,java.util.Properties" %>
<% Heartbeat bean = (Heartbeat) Bean.getBean(request, response); if (bean == null) return; String title = "Heartbeat"; %>
<%@ include file="Title.jsp" %>
<% Properties p = bean.propHa; if (p != null && Heartbeat.isEnabledHeartbeat()) { %>
<p>Heartbeat: <span id="haman"><%= Heartbeat.isHamanActive() ? "running" : "stopped" %></span>
<% if (bean.bLog) { %> | <a href="gate?bean=sipadmin.web.Heartbeat&amp;operation=ha_dl_log">Log</a><% } %></p>
<form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.Heartbeat">
<button type="submit" name="operation" value="ha_start">Start</button>
<button type="submit" name="operation" value="ha_stop">Stop</button>
<button type="submit" name="operation" value="ha_restart">Restart</button>
</form>
<form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.Heartbeat"><input type="hidden" name="operation" value="upadate_autostart">
<input type="checkbox" name="ha.startup.auto" value="on"<%= "true".equals(p.getProperty("ha.startup.auto")) ? " checked" : "" %>> Start with the web admin
<input type="submit" value="Save"></form>
<form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.Heartbeat"><input type="hidden" name="operation" value="ha_remote_pattern">
Addresses allowed to call HaAction (regex) <input type="text" name="ha.remote.pattern" value="<%= HtmlUtil.escape(p.getProperty("ha.remote.pattern", "")) %>">
<input type="submit" value="Save"></form>
<p><a href="gate?bean=sipadmin.web.Heartbeat&amp;operation=ha_new">New heartbeat</a></p>
<table id="heartbeats" border="1">
<% for (int n = 1; p.getProperty("ha" + n + ".id") != null; n++) { String hid = p.getProperty("ha" + n + ".id"); String q = java.net.URLEncoder.encode(hid, "UTF-8"); %>
<tr><td><a href="gate?bean=sipadmin.web.Heartbeat&amp;operation=ha_edit&amp;hid=<%= q %>"><%= HtmlUtil.escape(hid) %></a></td>
<td><%= HtmlUtil.escape(p.getProperty("ha" + n + ".host", "")) %>:<%= HtmlUtil.escape(p.getProperty("ha" + n + ".port", "")) %></td>
<td><% for (int m = 1; p.getProperty("ha" + n + ".onfail" + m + ".id") != null; m++) { String aid = p.getProperty("ha" + n + ".onfail" + m + ".id"); String qa = java.net.URLEncoder.encode(aid, "UTF-8"); %>
<a href="gate?bean=sipadmin.web.Heartbeat&amp;operation=ha_edit_action&amp;hid=<%= q %>&amp;aid=<%= qa %>"><%= HtmlUtil.escape(aid) %></a>
(<a href="gate?bean=sipadmin.web.Heartbeat&amp;operation=ha_delete_action&amp;hid=<%= q %>&amp;aid=<%= qa %>">delete</a>)
<% } %><a href="gate?bean=sipadmin.web.Heartbeat&amp;operation=ha_add_action&amp;hid=<%= q %>">add action</a></td>
<td><a href="gate?bean=sipadmin.web.Heartbeat&amp;operation=ha_delete&amp;hid=<%= q %>">delete</a></td></tr>
<% } %>
</table>
<% } %>
<%@ include file="Footer.jsp" %>
