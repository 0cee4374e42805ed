CREATE TABLE IF NOT EXISTS rrd_datastax (path text PRIMARY KEY, rrd blob);
