<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.Update,com.galvetix.util.HtmlUtil,com.galvetix.sipadmin.SipAdminBase" %>
<% Update bean = (Update) Bean.getBean(request, response); if (bean == null) return; bean.productUpdate(); String title = "Update"; %>
<%@ include file="Title.jsp" %>
<% if (bean.bSuccess) { %><p id="result">Updated.</p><% } %>
<% if (Update.isServerActive()) { %>
<form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.Update"><input type="hidden" name="operation" value="sd_sipserver"><input type="submit" value="Shutdown the SIP server"></form>
<% } else if (bean.getSessionValue(SipAdminBase.SESSIONKEY_ACTIVATE) != null) { %>
<form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.Update">
<button type="submit" name="operation" value="updatenow">Update now</button>
<button type="submit" name="operation" value="cancel">Cancel</button></form>
<% } else { %>
<form action="gate" method="post" enctype="multipart/form-data"><input type="hidden" name="bean" value="sipadmin.web.Update">
Update file (jar) <input type="file" name="updatejar"> <input type="submit" value="Update"></form>
<% } %>
<%@ include file="Footer.jsp" %>
