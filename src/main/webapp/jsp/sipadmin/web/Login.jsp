<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.Login" %>
<% Login bean = (Login) Bean.getBean(request, response); if (bean == null) return; String title = "Login"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.Login">
User ID <input type="text" name="userid" value="<%= bean.userid %>">
Password <input type="password" name="passwd" value="">
<input type="submit" value="Login">
</form>
<%@ include file="Footer.jsp" %>
