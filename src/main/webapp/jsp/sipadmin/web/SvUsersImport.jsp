<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.SvUsersImport,com.galvetix.util.HtmlUtil" %>
<% SvUsersImport bean = (SvUsersImport) Bean.getBean(request, response); if (bean == null) return; String title = "Import users"; %>
<%@ include file="Title.jsp" %>
<% if (bean.bSuccess) { %><p id="result">Imported: <%= bean.successcount %>, errors: <%= bean.errorcount %><%= bean.errorcount > 0 ? " (first at line " + bean.firsterrorline + ")" : "" %></p><% } %>
<form action="gate" method="post" enctype="multipart/form-data">
<input type="hidden" name="bean" value="sipadmin.web.SvUsersImport">
CSV file <input type="file" name="uploadfile"><br>
<input type="checkbox" name="overwrite" value="on"> Overwrite existing users<br>
<input type="checkbox" name="initdelete" value="on"> Delete all users first<br>
<input type="submit" value="Import">
</form>
<p><a href="gate?bean=sipadmin.web.SvUsersList">Users</a></p>
<%@ include file="Footer.jsp" %>
