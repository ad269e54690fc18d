<%-- End of a view (static include). --%>
<hr><small><%= bean.CRT %></small>
</body></html>
