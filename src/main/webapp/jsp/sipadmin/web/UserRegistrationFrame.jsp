<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.UserRegistrationFrame" %>
<% UserRegistrationFrame bean = (UserRegistrationFrame) Bean.getBean(request, response); if (bean == null) return; String title = "User registration"; %>
<%@ include file="Title.jsp" %>
<iframe src="gate?bean=sipadmin.web.UserRegistration&amp;licensetype=<%= bean.stype %>" width="100%" height="300"></iframe>
<%@ include file="Footer.jsp" %>
