<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.AliasList,com.galvetix.util.HtmlUtil" %>
<% AliasList bean = (AliasList) Bean.getBean(request, response); if (bean == null) return; String title = "Aliases"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.AliasList">
<select name="field"><option value="alias_name"<%= "alias_name".equals(bean.field) ? " selected" : "" %>>Alias</option><option value="entity_name"<%= "entity_name".equals(bean.field) ? " selected" : "" %>>User</option><option value="group_id"<%= "group_id".equals(bean.field) ? " selected" : "" %>>Group</option></select>
<input type="text" name="filter" value="<%= HtmlUtil.escape(bean.filter) %>">
Max <input type="text" name="max" size="4" value="<%= HtmlUtil.escape(bean.max) %>">
<input type="submit" value="Search">
</form>
<p><a href="gate?bean=sipadmin.web.Alias">New alias</a> | <a href="gate?bean=sipadmin.web.AliasImport">Import</a> | <a href="gate?bean=sipadmin.web.AliasList&amp;operation=export">Export</a></p>
<table id="aliases" border="1"><tr><th>Alias</th><th>Group</th><th>User</th><th></th></tr>
<% for (int i = 0; bean.aliasrec != null && i < bean.aliasrec.length; i++) { com.galvetix.sipadmin.alias.AliasRecord a = bean.aliasrec[i]; %>
<tr><td><a href="gate?bean=sipadmin.web.AliasList&amp;operation=disp&amp;alias_name=<%= java.net.URLEncoder.encode(a.alias_name, "UTF-8") %>&amp;group_id=<%= java.net.URLEncoder.encode(a.group_id, "UTF-8") %>"><%= HtmlUtil.escape(a.alias_name) %></a></td><td><%= HtmlUtil.escape(a.group_id) %></td><td><%= HtmlUtil.escape(a.entity_name) %></td>
<td><form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.AliasList"><input type="hidden" name="operation" value="delete"><input type="hidden" name="alias_name" value="<%= HtmlUtil.escape(a.alias_name) %>"><input type="hidden" name="group_id" value="<%= HtmlUtil.escape(a.group_id) %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<%@ include file="Footer.jsp" %>
