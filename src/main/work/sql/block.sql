-- Block list (database "block": net.block.BlockDatabaseHandler, which also creates it when it is
-- missing).
CREATE TABLE t_blocked_ip ( blocked_ip_addr VARCHAR(39), blocked_reason VARCHAR(512), record_timestamp BIGINT );
CREATE UNIQUE INDEX idx_blocked_ip_addr ON t_blocked_ip( blocked_ip_addr );
CREATE TABLE t_blocked_user ( blocked_username VARCHAR(255), record_timestamp BIGINT );
CREATE UNIQUE INDEX idx_blocked_username ON t_blocked_user( blocked_username );
