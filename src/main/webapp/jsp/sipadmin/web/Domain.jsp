<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.Domain,com.galvetix.sipadmin.web.DomainInfo,com.galvetix.util.HtmlUtil" %>
<% Domain bean = (Domain) Bean.getBean(request, response); if (bean == null) return; String title = "Domains"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.Domain">
<input type="hidden" name="sst" value="<%= bean.getSyncToken() %>">
<input type="hidden" name="operation" value="save">
<input type="checkbox" name="onoff" value="true"<%= bean.onoff ? " checked" : "" %>> Use domains
<input type="submit" value="Save">
</form>
<p><a href="gate?bean=sipadmin.web.Domain&amp;operation=new">New domain</a></p>
<table id="domains" border="1"><tr><th>Domain</th><th>Disabled</th><th>Realm</th><th></th></tr>
<% for (int i = 0; bean.info != null && i < bean.info.length; i++) { DomainInfo d = bean.info[i]; %>
<tr><td><a href="gate?bean=sipadmin.web.Domain&amp;operation=edit&amp;domain=<%= java.net.URLEncoder.encode(d.name, "UTF-8") %>"><%= HtmlUtil.escape(d.name) %></a></td><td><%= d.disabled %></td><td><%= HtmlUtil.escape(d.realm) %></td>
<td><form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.Domain"><input type="hidden" name="sst" value="<%= bean.getSyncToken() %>"><input type="hidden" name="operation" value="delete"><input type="hidden" name="domain" value="<%= HtmlUtil.escape(d.name) %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<%@ include file="Footer.jsp" %>
