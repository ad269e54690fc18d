<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.AliasImport,com.galvetix.util.HtmlUtil" %>
<% AliasImport bean = (AliasImport) Bean.getBean(request, response); if (bean == null) return; String title = "Import aliases"; %>
<%@ include file="Title.jsp" %>
<% if (bean.bSuccess) { %><p id="result">Imported: <%= bean.successcount %>, errors: <%= bean.errorcount %><%= bean.errorcount > 0 ? " (first at line " + bean.firsterrorline + ")" : "" %></p><% } %>
<form action="gate" method="post" enctype="multipart/form-data">
<input type="hidden" name="bean" value="sipadmin.web.AliasImport">
CSV file <input type="file" name="uploadfile"><br>
<input type="checkbox" name="overwrite" value="on"> Overwrite existing aliases<br>
<input type="checkbox" name="initdelete" value="on"> Delete all aliases first<br>
<input type="submit" value="Import">
</form>
<p><a href="gate?bean=sipadmin.web.AliasList">Aliases</a></p>
<%@ include file="Footer.jsp" %>
