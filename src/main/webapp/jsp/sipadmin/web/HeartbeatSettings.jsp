<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.HeartbeatSettings,com.galvetix.util.HtmlUtil" %>
<% HeartbeatSettings bean = (HeartbeatSettings) Bean.getBean(request, response); if (bean == null) return; String title = "Heartbeat settings"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.HeartbeatSettings">
<input type="hidden" name="hid" value="<%= HtmlUtil.escape(bean.hid) %>">
<% for (int i = 0; i < bean.keys.length; i++) { %>
<%= HtmlUtil.escape(bean.getLabel(bean.keys[i])) %> <input type="text" name="<%= HtmlUtil.escape(bean.keys[i]) %>" value="<%= HtmlUtil.escape(bean.values.getProperty(bean.keys[i], "")) %>"><br>
<% } %>
<button type="submit" name="operation" value="ha_save">Save</button>
<button type="submit" name="operation" value="ha_cancel">Cancel</button>
</form>
<%@ include file="Footer.jsp" %>
