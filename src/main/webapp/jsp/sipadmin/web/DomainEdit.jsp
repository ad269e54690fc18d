<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.DomainEdit,com.galvetix.util.HtmlUtil" %>
<% DomainEdit bean = (DomainEdit) Bean.getBean(request, response); if (bean == null) return; String title = "Domain"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.DomainEdit">
<input type="hidden" name="sst" value="<%= bean.getSyncToken() %>">
<input type="hidden" name="operation" value="<%= bean.bNew ? "add" : "update" %>">
<input type="hidden" name="password_org" value="<%= HtmlUtil.escape(bean.info.password) %>">
Domain <input type="text" name="domain" value="<%= HtmlUtil.escape(bean.info.name) %>"<%= bean.bNew ? "" : " readonly" %>><br>
<input type="checkbox" name="disabled" value="on"<%= bean.info.disabled ? " checked" : "" %>> Disabled<br>
Realm <input type="text" name="realm" value="<%= HtmlUtil.escape(bean.info.realm) %>"><br>
Administrator password <input type="password" name="password" value="<%= bean.info.password.length() > 0 ? DomainEdit.PASSWORD_MASK : "" %>"><br>
REGISTER <input type="text" name="register" value="<%= HtmlUtil.escape(bean.info.register) %>">
authorized user <input type="text" name="register_authuser" value="<%= HtmlUtil.escape(bean.info.register_authuser) %>"><br>
INVITE <input type="text" name="invite" value="<%= HtmlUtil.escape(bean.info.invite) %>">
authorized user <input type="text" name="invite_authuser" value="<%= HtmlUtil.escape(bean.info.invite_authuser) %>"><br>
<input type="submit" value="Save">
</form>
<p><a href="gate?bean=sipadmin.web.Domain">Domains</a></p>
<%@ include file="Footer.jsp" %>
