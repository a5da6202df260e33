#!/bin/sh
# Starts MariaDB (installed from Debian's packages when missing) and creates the database and user that the
# data area file names. Run it before the start command and the tests.
set -e
cd "$(dirname "$0")"
AREA=003_webserver/src/main/webapp/WEB-INF/config/dataArea/dataArea.dynamic.xml
setting() { sed -n "s|.*name=\"hibernate.connection.$1\">\([^<]*\)<.*|\1|p" "$AREA"; }
DB=$(setting url | sed 's|.*/\([^/?]*\).*|\1|')
USER=$(setting username)
PASSWORD=$(setting password)
if ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$DB\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$USER'@'localhost' IDENTIFIED BY '$PASSWORD';
CREATE USER IF NOT EXISTS '$USER'@'127.0.0.1' IDENTIFIED BY '$PASSWORD';
GRANT ALL ON \`$DB\`.* TO '$USER'@'localhost', '$USER'@'127.0.0.1';"
