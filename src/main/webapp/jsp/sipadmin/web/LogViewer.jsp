<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.LogViewer,com.galvetix.util.HtmlUtil,java.io.File,com.galvetix.util.IOUtil" %>
<% LogViewer bean = (LogViewer) Bean.getBean(request, response); if (bean == null) return; String title = "Call Log"; %>
<%@ include file="Title.jsp" %>
<p><%= HtmlUtil.escape(bean.ymd) %></p>
<pre id="log"><% File f = new File(bean.file); if (f.isFile()) { %><%= HtmlUtil.escape(IOUtil.readStringFromFile(f, "UTF8")) %><% } %></pre>
<%@ include file="Footer.jsp" %>
