#!/usr/bin/env bash
# Builds every module and runs all tests. The MySqlExtractor tests get a private MariaDB server,
# started here on a free port of 127.0.0.1 and stopped by its pid at the end; they find it through
# the MARIADB_* variables.
set -euo pipefail
cd "$(dirname "$0")"

work=$(mktemp -d)
port=33306
while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do port=$((port + 1)); done

mariadb-install-db --user=root --datadir="$work/data" --auth-root-authentication-method=normal >"$work/install.log" 2>&1
mariadbd --no-defaults --user=root --datadir="$work/data" --socket="$work/mysqld.sock" \
  --pid-file="$work/mysqld.pid" --port="$port" --bind-address=127.0.0.1 \
  --log-bin="$work/data/mariadb-bin" --binlog-format=ROW --binlog-row-image=FULL --server-id=1 \
  >"$work/mysqld.log" 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null; wait "$server" 2>/dev/null; rm -rf "$work"' EXIT

for _ in $(seq 60); do
  mariadb --no-defaults -uroot -S "$work/mysqld.sock" -e 'select 1' >/dev/null 2>&1 && break
  sleep 1
done

mariadb --no-defaults -uroot -S "$work/mysqld.sock" <<'SQL'
CREATE DATABASE IF NOT EXISTS test;
CREATE DATABASE IF NOT EXISTS singlestore;
CREATE USER 'extractor'@'%' IDENTIFIED BY 'extractor';
CREATE USER 'extractor'@'127.0.0.1' IDENTIFIED BY 'extractor';
CREATE USER 'extractor'@'localhost' IDENTIFIED BY 'extractor';
GRANT SELECT, RELOAD, SHOW DATABASES, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'extractor'@'%', 'extractor'@'127.0.0.1', 'extractor'@'localhost';
GRANT ALL ON test.* TO 'extractor'@'%', 'extractor'@'127.0.0.1', 'extractor'@'localhost';
GRANT ALL ON singlestore.* TO 'extractor'@'%', 'extractor'@'127.0.0.1', 'extractor'@'localhost';
SQL

export MARIADB_HOST=127.0.0.1 MARIADB_PORT=$port MARIADB_USER=extractor MARIADB_PASSWORD=extractor
mvn -B install "$@"
