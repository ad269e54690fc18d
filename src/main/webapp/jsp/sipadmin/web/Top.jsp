<%-- Page head and menu of the web admin views (static include; needs "bean" from Title.jsp). --%>
<html><head><meta http-equiv="Content-Type" content="text/html; charset=UTF-8"><title><%= bean.PN %> Admin</title></head><body>
<% if (bean.hasScope("sipadmin")) { %>
<p>
<a href="gate?bean=sipadmin.web.ServerInvoker">Server</a> |
<a href="gate?bean=sipadmin.web.ServerStatus">Status</a> |
<a href="gate?bean=sipadmin.web.SessionList">Sessions</a> |
<a href="gate?bean=sipadmin.web.RegisterdList">Registered</a> |
<a href="gate?bean=sipadmin.web.SvUsersList">Users</a> |
<a href="gate?bean=sipadmin.web.Alias">Alias</a> |
<a href="gate?bean=sipadmin.web.DialPlan">Dial Plan</a> |
<a href="gate?bean=sipadmin.web.Configuration">Configuration</a> |
<a href="gate?bean=sipadmin.web.ExConfig">Advanced</a> |
<a href="gate?bean=sipadmin.web.Domain">Domains</a> |
<a href="gate?bean=sipadmin.web.Heartbeat">Heartbeat</a> |
<a href="gate?bean=sipadmin.web.LogSelect">Call Logs</a> |
<a href="gate?bean=sipadmin.web.Manage">Backup/Restore</a> |
<a href="gate?bean=sipadmin.web.Update">Update</a> |
<a href="gate?bean=sipadmin.web.InputLicense&amp;reenter=true">License</a> |
<a href="gate?bean=sipadmin.web.Login">Logout</a>
</p>
<% } %>
