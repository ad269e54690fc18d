<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.ServerStatus,com.galvetix.util.HtmlUtil" %>
<% ServerStatus bean = (ServerStatus) Bean.getBean(request, response); if (bean == null) return; String title = "Server Status"; %>
<%@ include file="Title.jsp" %>
<h3>Info</h3><pre id="info"><%= HtmlUtil.escape(bean.info) %></pre>
<h3>User directory</h3><pre><%= HtmlUtil.escape(bean.dbinfoUserDir) %></pre>
<h3>Registered</h3><pre><%= HtmlUtil.escape(bean.dbinfoRegistered) %></pre>
<%@ include file="Footer.jsp" %>
