<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.ExConfig,com.galvetix.util.HtmlUtil" %>
<% ExConfig bean = (ExConfig) Bean.getBean(request, response); if (bean == null) return; String title = "Advanced settings"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.ExConfig">
<textarea name="exprop" rows="20" cols="80"><%= HtmlUtil.escape(bean.str) %></textarea><br>
<input type="submit" value="Save">
</form>
<%@ include file="Footer.jsp" %>
