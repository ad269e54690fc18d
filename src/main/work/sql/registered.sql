-- Registered contacts (database "registered": net.sip.sv.registrar.plugins.RegisteredSqlDB).
-- The server adds mappedport, awake, useragent and param itself when they are missing.
CREATE CACHED TABLE t_registered (
	skey BIGINT,
	namealias VARCHAR(255),
	nameoriginal VARCHAR(255),
	urlalias VARCHAR(255),
	urloriginal VARCHAR(255),
	acceptpattern VARCHAR(255),
	requester VARCHAR(64),
	expires BIGINT,
	priority INT,
	timeupdate BIGINT,
	expirestime BIGINT,
	mappedport VARCHAR(64),
	awake INT,
	useragent VARCHAR(255),
	param VARCHAR(255)
);
CREATE INDEX idx_registered_urlalias ON t_registered( urlalias );
CREATE INDEX idx_registered_urloriginal ON t_registered( urloriginal );
