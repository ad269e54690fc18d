-- Push notification devices (database "pn": notification.PushNotificationDatabaseHandler, which
-- also creates it with pn.database.create.table=on).
CREATE CACHED TABLE t_pn_device ( username VARCHAR(255), service_id INT, app_id VARCHAR(255), device_id VARCHAR(512),
	counter INT, sound VARCHAR(255), plugin_app VARCHAR(255), useragent VARCHAR(255), ip_addr VARCHAR(64), size_max_payload INT,
	ext VARCHAR(1024), time_update BIGINT );
CREATE UNIQUE INDEX idx_pn_device ON t_pn_device( service_id, device_id );
CREATE INDEX idx_pn_username ON t_pn_device( username );
