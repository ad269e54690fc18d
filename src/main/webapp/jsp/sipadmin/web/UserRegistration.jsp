<%@ page contentType="text/html; charset=UTF-8" import="com.galvetix.web.Bean,com.galvetix.sipadmin.web.UserRegistration" %>
<% UserRegistration bean = (UserRegistration) Bean.getBean(request, response); if (bean == null) return; %>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"></head><body>
<% if (bean.message != null && bean.message.length() > 0) { %><p id="message"><%= bean.message %></p><% } %>
<form action="gate" method="post">
<input type="hidden" name="bean" value="sipadmin.web.UserRegistration">
<input type="hidden" name="licensetype" value="<%= bean.stype %>">
<input type="hidden" name="back" value="<%= bean.bBack %>">
<input type="hidden" name="rereg" value="<%= bean.bRereg %>">
Registration code <input type="text" name="ur" size="40">
<input type="submit" value="Register">
</form>
</body></html>
