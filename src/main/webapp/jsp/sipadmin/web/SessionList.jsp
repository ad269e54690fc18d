<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.SessionList,com.galvetix.util.HtmlUtil" %>
<% SessionList bean = (SessionList) Bean.getBean(request, response); if (bean == null) return; String title = "Sessions"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.SessionList">
From <input type="text" name="fromfilter" value="<%= HtmlUtil.escape(bean.filter.fromFilter) %>">
To <input type="text" name="tofilter" value="<%= HtmlUtil.escape(bean.filter.toFilter) %>">
Time <input type="text" name="starttime" size="4" value="<%= HtmlUtil.escape(bean.filter.startTime) %>">-<input type="text" name="endtime" size="4" value="<%= HtmlUtil.escape(bean.filter.endTime) %>">
Status <input type="text" name="statusfilter" value="<%= HtmlUtil.escape(bean.filter.statusFilter) %>">
Page <select name="currentpage"><% for (int i = 0; i < bean.pages; i++) { %><option value="<%= i %>"<%= i == bean.currentpage ? " selected" : "" %>><%= i + 1 %></option><% } %></select>
<input type="submit" value="Show">
</form>
<p>Total: <%= bean.total %></p>
<pre id="sessions"><%= HtmlUtil.escape(bean.text) %></pre>
<%@ include file="Footer.jsp" %>
