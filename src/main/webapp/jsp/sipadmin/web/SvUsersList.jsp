<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.SvUsersList,com.galvetix.util.HtmlUtil,com.galvetix.net.usrdir.UserRecord" %>
<% SvUsersList bean = (SvUsersList) Bean.getBean(request, response); if (bean == null) return; String title = "Users"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.SvUsersList">
<select name="field"><option value="username"<%= "username".equals(bean.field) ? " selected" : "" %>>User</option><option value="longname"<%= "longname".equals(bean.field) ? " selected" : "" %>>Name</option><option value="email"<%= "email".equals(bean.field) ? " selected" : "" %>>Email</option></select>
<input type="text" name="filter" value="<%= HtmlUtil.escape(bean.filter) %>">
Max <input type="text" name="max" size="4" value="<%= HtmlUtil.escape(bean.max) %>">
<input type="submit" value="Search">
</form>
<p><a href="gate?bean=sipadmin.web.SvUsersEdit">New user</a> | <a href="gate?bean=sipadmin.web.SvUsersImport">Import</a> | <a href="gate?bean=sipadmin.web.SvUsersList&amp;operation=export">Export</a></p>
<table id="users" border="1"><tr><th>User</th><th>Name</th><th>Email</th><th>Description</th><th></th></tr>
<% for (int i = 0; bean.ur != null && i < bean.ur.length; i++) { UserRecord u = bean.ur[i]; %>
<tr><td><a href="gate?bean=sipadmin.web.SvUsersList&amp;operation=disp&amp;uid=<%= u.uid %>"><%= HtmlUtil.escape(u.username) %></a></td><td><%= HtmlUtil.escape(u.longname) %></td><td><%= HtmlUtil.escape(u.email) %></td><td><%= HtmlUtil.escape(u.desc) %></td>
<td><form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.SvUsersList"><input type="hidden" name="operation" value="delete"><input type="hidden" name="uid" value="<%= u.uid %>"><input type="submit" value="Delete"></form></td></tr>
<% } %>
</table>
<%@ include file="Footer.jsp" %>
