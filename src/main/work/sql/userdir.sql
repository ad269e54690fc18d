-- User directory (database "userdir": net.usrdir.plugins.SqlUserDir, which also creates it when
-- it is missing). password is stored encrypted, or plain with net.userdir.cryptpw=off; timeexpire 0
-- never expires.
CREATE CACHED TABLE t_userdir (
	uid BIGINT,
	username VARCHAR(255),
	longname VARCHAR(255),
	password VARCHAR(255),
	email VARCHAR(255),
	description VARCHAR(255),
	gid BIGINT,
	timeexpire BIGINT,
	timemake BIGINT
);
CREATE UNIQUE INDEX idx_userdir_uid ON t_userdir( uid );
CREATE INDEX idx_userdir_username ON t_userdir( username );
CREATE INDEX idx_userdir_timeexpire ON t_userdir( timeexpire );
