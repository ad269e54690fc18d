<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.InputLicense,com.galvetix.util.HtmlUtil" %>
<% InputLicense bean = (InputLicense) Bean.getBean(request, response); if (bean == null) return; String title = "License"; %>
<%@ include file="Title.jsp" %>
<% String lic = bean.getLicenseString(); if (lic != null) { %><pre><%= HtmlUtil.escape(lic) %></pre><% } %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.InputLicense">
<input type="hidden" name="reenter" value="<%= HtmlUtil.escape(bean.reenter) %>">
<input type="hidden" name="inputid" value="true">
<input type="hidden" name="operation" value="input">
Product ID <input type="text" name="pid" size="24" value="<%= HtmlUtil.escape(bean.pid) %>">
<input type="submit" value="Activate">
</form>
<% if (bean.getCurrentPID() != null) { %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.InputLicense">
<input type="hidden" name="reenter" value="<%= HtmlUtil.escape(bean.reenter) %>">
<input type="hidden" name="inputid" value="true">
<input type="hidden" name="operation" value="keep">
<input type="submit" value="Activate the current product ID">
</form>
<% } %>
<p><a href="gate?bean=sipadmin.web.UserRegistrationFrame&amp;licensetype=1">User registration</a></p>
<%@ include file="Footer.jsp" %>
