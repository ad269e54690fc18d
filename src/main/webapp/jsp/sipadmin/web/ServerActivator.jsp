<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.SipAdminBase,com.galvetix.sipadmin.web.ServerActivator,com.galvetix.util.HtmlUtil" %>
<% ServerActivator bean = (ServerActivator) Bean.getBean(request, response); if (bean == null) return; String title = "Activation"; %>
<%@ include file="Title.jsp" %>
<p>The user data of this machine is sent to the license server, which answers with the license.</p>
<form action="<%= HtmlUtil.escape(SipAdminBase.LMURL) %>" method="post">
<input type="hidden" name="bean" value="blicense.web.BLActivate">
<input type="hidden" name="userdata" value="<%= HtmlUtil.escape(SipAdminBase.getUserDataString(SipAdminBase.getUserDataFilename())) %>">
<input type="submit" value="Activate online">
</form>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.ServerActivator">
<input type="hidden" name="operation" value="userdata">
<input type="submit" value="Activate by file">
</form>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.ServerActivator">
<input type="hidden" name="operation" value="back">
<input type="submit" value="Back">
</form>
<%@ include file="Footer.jsp" %>
