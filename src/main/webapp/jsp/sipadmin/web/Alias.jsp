<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.Alias,com.galvetix.util.HtmlUtil" %>
<% Alias bean = (Alias) Bean.getBean(request, response); if (bean == null) return; String title = "Alias"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.Alias">
<input type="hidden" name="operation" value="<%= HtmlUtil.escape(bean.operation) %>">
Alias <input type="text" name="alias_name" value="<%= HtmlUtil.escape(bean.rc.alias_name) %>"><br>
Group <input type="text" name="group_id" value="<%= HtmlUtil.escape(bean.rc.group_id) %>"><br>
User <input type="text" name="entity_name" value="<%= HtmlUtil.escape(bean.rc.entity_name) %>"><br>
<input type="submit" value="Save">
</form>
<p><a href="gate?bean=sipadmin.web.AliasList">Aliases</a> | <a href="gate?bean=sipadmin.web.AliasImport">Import</a></p>
<%@ include file="Footer.jsp" %>
