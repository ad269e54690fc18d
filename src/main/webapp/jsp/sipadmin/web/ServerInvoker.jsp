<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.ServerInvoker" %>
<% ServerInvoker bean = (ServerInvoker) Bean.getBean(request, response); if (bean == null) return; String title = "SIP Server"; %>
<%@ include file="Title.jsp" %>
<p>Status: <span id="status"><%= ServerInvoker.isServerActive() ? "active" : "inactive" %></span>
(sessions: <%= bean.sessioncount %>)</p>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.ServerInvoker">
<input type="hidden" name="warned" value="<%= bean.warned %>">
<% if (bean.warned == 1) { %><input type="checkbox" name="enforce" value="true"> Stop with active sessions<br><% } %>
<button type="submit" name="operation" value="start">Start</button>
<button type="submit" name="operation" value="stop">Shutdown</button>
<button type="submit" name="operation" value="restart">Restart</button>
</form>
<%@ include file="Footer.jsp" %>
