<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.SvUsersEdit,com.galvetix.util.HtmlUtil" %>
<% SvUsersEdit bean = (SvUsersEdit) Bean.getBean(request, response); if (bean == null) return; String title = "User"; %>
<%@ include file="Title.jsp" %>
<% if (bean.bMaxAuthUser) { %><p>The maximum number of users is reached.</p><% } else { %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.SvUsersEdit">
<input type="hidden" name="operation" value="<%= HtmlUtil.escape(bean.operation) %>">
<input type="hidden" name="uid" value="<%= bean.rc.uid %>">
User <input type="text" name="username" value="<%= HtmlUtil.escape(bean.rc.username) %>"><br>
Password <input type="password" name="password" value="<%= "update".equals(bean.operation) ? SvUsersEdit.DISP_PW : "" %>"><br>
Password (confirm) <input type="password" name="password2" value="<%= "update".equals(bean.operation) ? SvUsersEdit.DISP_PW : "" %>"><br>
Name <input type="text" name="longname" value="<%= HtmlUtil.escape(bean.rc.longname) %>"><br>
Email <input type="text" name="email" value="<%= HtmlUtil.escape(bean.rc.email) %>"><br>
Description <input type="text" name="desc" value="<%= HtmlUtil.escape(bean.rc.desc) %>"><br>
Group <input type="text" name="gid" value="<%= bean.rc.gid %>"><br>
<input type="submit" value="Save">
</form>
<% } %>
<p><a href="gate?bean=sipadmin.web.SvUsersList">Users</a></p>
<%@ include file="Footer.jsp" %>
