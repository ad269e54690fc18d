<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.RegisterdList,com.galvetix.util.HtmlUtil,com.galvetix.net.sip.sv.registrar.RegisteredRecord" %>
<% RegisterdList bean = (RegisterdList) Bean.getBean(request, response); if (bean == null) return; String title = "Registered"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.RegisterdList">
Filter <input type="text" name="filter" value="<%= HtmlUtil.escape(bean.filter) %>">
by <input type="text" name="filterby" value="<%= HtmlUtil.escape(bean.filterBy) %>">
<input type="hidden" name="startindex" value="<%= bean.nStartIndex %>">
<input type="submit" value="Show">
</form>
<p>Total: <%= bean.nTotal %></p>
<table id="registered" border="1"><tr><th>User</th><th>Contact</th><th>Expires</th><th>Priority</th><th>User agent</th></tr>
<% for (int i = 0; i < bean.vec.size(); i++) { RegisteredRecord r = (RegisteredRecord) bean.vec.get(i); %>
<tr><td><%= HtmlUtil.escape(r.urlAlias) %></td><td><%= HtmlUtil.escape(r.urlOriginal) %></td><td><%= r.expires %></td><td><%= r.priority %></td><td><%= HtmlUtil.escape(r.useragent) %></td></tr>
<% } %>
</table>
<% if (bean.nStartIndex > 0) { %><a href="gate?bean=sipadmin.web.RegisterdList&amp;startindex=<%= Math.max(0, bean.nStartIndex - RegisterdList.PAGE_DISP_COUNT) %>">Previous</a><% } %>
<% if (bean.nStartIndex + RegisterdList.PAGE_DISP_COUNT < bean.nTotal) { %><a href="gate?bean=sipadmin.web.RegisterdList&amp;startindex=<%= bean.nStartIndex + RegisterdList.PAGE_DISP_COUNT %>">Next</a><% } %>
<h3>Register</h3>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.RegisterdList">
User <input type="text" name="urlalias">
Contact <input type="text" name="urloriginal">
Expires <input type="text" name="expires" size="6">
Priority <input type="text" name="priority" size="4">
<input type="submit" value="Register">
</form>
<%@ include file="Footer.jsp" %>
