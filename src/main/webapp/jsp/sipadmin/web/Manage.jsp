<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.Manage,com.galvetix.util.HtmlUtil" %>
<% Manage bean = (Manage) Bean.getBean(request, response); if (bean == null) return; String title = "Backup/Restore"; %>
<%@ include file="Title.jsp" %>
<% if (Manage.isServerActive()) { %>
<p>Shut down the SIP server first.</p>
<form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.Manage"><input type="hidden" name="page" value="<%= HtmlUtil.escape(bean.page) %>"><input type="hidden" name="operation" value="sd_sipserver"><input type="submit" value="Shutdown"></form>
<% } else { %>
<form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.Manage"><input type="hidden" name="operation" value="backup"><input type="submit" value="Backup"></form>
<form action="gate" method="post" enctype="multipart/form-data"><input type="hidden" name="bean" value="sipadmin.web.Manage"><input type="hidden" name="page" value="restore"><input type="hidden" name="operation" value="restore">
Backup file <input type="file" name="uploadfile"> <input type="submit" value="Restore"></form>
<% } %>
<%@ include file="Footer.jsp" %>
