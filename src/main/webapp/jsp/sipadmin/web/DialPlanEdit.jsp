<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.DialPlanEdit,com.galvetix.sipadmin.web.DialPlan,com.galvetix.util.HtmlUtil" %>
<% DialPlanEdit bean = (DialPlanEdit) Bean.getBean(request, response); if (bean == null) return; String title = "Dial Plan Rule"; %>
<%@ include file="Title.jsp" %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.DialPlanEdit">
<input type="hidden" name="sst" value="<%= bean.getSyncToken() %>">
<input type="hidden" name="operation" value="<%= HtmlUtil.escape(bean.operation) %>">
Name <input type="text" name="rulename" value="<%= HtmlUtil.escape(bean.rule.name) %>"><br>
Position <input type="text" name="position" size="4" value="<%= bean.position %>"><br>
<input type="checkbox" name="checkdisabled" value="on"<%= bean.rule.bDisabled ? " checked" : "" %>> Disabled<br>
Matching patterns (key=value a line)<br>
<textarea name="patterns" rows="6" cols="60"><% String[] pa = DialPlan.toDisplayPatternStringArray(bean.rule); for (int i = 0; i < pa.length; i++) { %><%= pa[i] %>
<% } %></textarea><br>
Deploy patterns (key=value a line)<br>
<textarea name="deploy" rows="6" cols="60"><% String[] da = DialPlanEdit.toDisplay(bean.rule.deploy); for (int i = 0; i < da.length; i++) { %><%= HtmlUtil.escape(da[i]) %>
<% } %></textarea><br>
Description <input type="text" name="description" size="60" value="<%= HtmlUtil.escape(bean.rule.description) %>"><br>
<input type="submit" value="Save">
</form>
<form action="gate" method="post"><input type="hidden" name="bean" value="sipadmin.web.DialPlanEdit"><input type="hidden" name="operation" value="cancel"><input type="submit" value="Cancel"></form>
<%@ include file="Footer.jsp" %>
