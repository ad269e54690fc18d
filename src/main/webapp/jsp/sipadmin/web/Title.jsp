<%-- Title and message of a view (static include); the including page sets "bean" and "title". --%>
<%@ include file="Top.jsp" %>
<h2><%= title %></h2>
<% if (bean.message != null && bean.message.length() > 0) { %><p id="message"><%= bean.message %></p><% } %>
