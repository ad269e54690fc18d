<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.PostLicense" %>
<% PostLicense bean = (PostLicense) Bean.getBean(request, response); if (bean == null) return; String title = "Activation by file"; %>
<%@ include file="Title.jsp" %>
<p>1. <a href="gate?bean=sipadmin.web.PostLicense&amp;operation=download">Download the user data (udf.dat)</a> and send it to the license issuer.</p>
<form action="gate" method="post" enctype="multipart/form-data">
<input type="hidden" name="bean" value="sipadmin.web.PostLicense">
<input type="hidden" name="operation" value="postulf">
2. License file <input type="file" name="ulfdata">
<input type="submit" value="Upload">
</form>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.PostLicense">
<input type="hidden" name="operation" value="cancel">
<input type="submit" value="Cancel">
</form>
<%@ include file="Footer.jsp" %>
