<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.DialPlanImport,com.galvetix.util.HtmlUtil" %>
<% DialPlanImport bean = (DialPlanImport) Bean.getBean(request, response); if (bean == null) return; String title = "Import dial plan"; %>
<%@ include file="Title.jsp" %>
<% if (bean.bSuccess) { %><p id="result">Imported: <%= bean.successcount %>, errors: <%= bean.errorcount %><%= bean.errorcount > 0 ? " (first at line " + bean.firsterrorline + ")" : "" %></p><% } %>
<form action="gate" method="post" enctype="multipart/form-data">
<input type="hidden" name="bean" value="sipadmin.web.DialPlanImport">
Dial plan file <input type="file" name="uploadfile">
<input type="submit" value="Import">
</form>
<p><a href="gate?bean=sipadmin.web.DialPlan">Dial Plan</a></p>
<%@ include file="Footer.jsp" %>
