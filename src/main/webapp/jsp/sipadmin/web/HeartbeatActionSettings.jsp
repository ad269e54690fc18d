<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.HeartbeatActionSettings,com.galvetix.util.HtmlUtil" %>
<% HeartbeatActionSettings bean = (HeartbeatActionSettings) Bean.getBean(request, response); if (bean == null) return; String title = "Heartbeat action"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.HeartbeatActionSettings">
<input type="hidden" name="hid" value="<%= HtmlUtil.escape(bean.hid) %>">
<input type="hidden" name="aid" value="<%= HtmlUtil.escape(bean.aid) %>">
<% for (int i = 0; i < bean.keys.length; i++) { %>
<%= HtmlUtil.escape(bean.getLabel(bean.keys[i])) %> <input type="text" name="<%= HtmlUtil.escape(bean.keys[i]) %>" value="<%= HtmlUtil.escape(bean.values.getProperty(bean.keys[i], "")) %>"><br>
<% } %>
<button type="submit" name="operation" value="ha_save_action">Save</button>
<button type="submit" name="operation" value="ha_cancel">Cancel</button>
</form>
<%@ include file="Footer.jsp" %>
