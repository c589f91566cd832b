#!/usr/bin/env bash
# services.sh: installs (Debian's packages) and starts the test servers on loopback, as root:
#   MariaDB     127.0.0.1:3306  db patron_test, user patron/patron
#   PostgreSQL  127.0.0.1:5432  db patron_test, user patron/patron, schema myschema
#   OpenSSH     127.0.0.1:2222  user tunnel/tunnel, password login, TCP forwarding
# No systemd here: the daemons are started directly, detached from our stdio.
set -Eeuo pipefail
export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin
LOG=${SERVICES_LOG:-/tmp/services.log}
PG=/etc/postgresql/15/main
: >"$LOG"
trap 'echo "services.sh: failed at line $LINENO: $BASH_COMMAND" >&2; tail -n 20 "$LOG" >&2' ERR
q() { "$@" >>"$LOG" 2>&1; }
wait_for() { for ((i = 0; i < 360; i++)); do "$2" && return 0; sleep 0.25; done; echo "$1 did not come up" >&2; exit 1; }
detach() { setsid "$@" </dev/null >>"$LOG" 2>&1 & }

missing=()
for p in mariadb-server postgresql openssh-server; do
  dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q ' installed$' || missing+=("$p")
done
if ((${#missing[@]})); then
  export DEBIAN_FRONTEND=noninteractive
  # keep the packages from starting their daemons; they are started below
  printf '#!/bin/sh\nexit 101\n' >/usr/sbin/policy-rc.d && chmod 755 /usr/sbin/policy-rc.d
  q apt-get update -q
  q apt-get install -y -q --no-install-recommends -o Dpkg::Options::=--force-confold "${missing[@]}"
  rm -f /usr/sbin/policy-rc.d
fi

# MariaDB
my_alive() { mariadb-admin --protocol=socket -uroot ping >/dev/null 2>&1; }
printf '[mysqld]\nbind-address = 127.0.0.1\nport = 3306\n' >/etc/mysql/mariadb.conf.d/99-patron.cnf
install -d -o mysql -g mysql /run/mysqld
[ -d /var/lib/mysql/mysql ] || q mariadb-install-db --user=mysql --datadir=/var/lib/mysql --skip-test-db
my_alive || { detach /usr/sbin/mariadbd --user=mysql; wait_for MariaDB my_alive; }
q mariadb --protocol=socket -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS patron_test;
CREATE USER IF NOT EXISTS 'patron'@'localhost' IDENTIFIED BY 'patron';
CREATE USER IF NOT EXISTS 'patron'@'127.0.0.1' IDENTIFIED BY 'patron';
GRANT ALL PRIVILEGES ON `patron_test`.* TO 'patron'@'localhost';
GRANT ALL PRIVILEGES ON `patron_test`.* TO 'patron'@'127.0.0.1';
USE patron_test;
CREATE TABLE IF NOT EXISTS t (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) NOT NULL COMMENT 'display name',
  price DECIMAL(10,2) NULL DEFAULT 0.00, note TEXT NULL);
CREATE TABLE IF NOT EXISTS t2 (id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, t_id INT NOT NULL, qty INT NOT NULL DEFAULT 1);
CREATE OR REPLACE SQL SECURITY INVOKER VIEW v_t AS SELECT t.id, t.name, COUNT(t2.id) AS n FROM t LEFT JOIN t2 ON t2.t_id = t.id GROUP BY t.id, t.name;
INSERT IGNORE INTO t (id, name, price, note) VALUES (1,'alpha',1.50,'first'), (2,'beta',2.00,NULL), (3,'gamma',NULL,'third');
INSERT IGNORE INTO t2 (id, t_id, qty) VALUES (1,1,2), (2,1,3), (3,2,1);
SQL

# PostgreSQL
pg_up() { pg_isready -q -h 127.0.0.1 -p 5432 -t 2; }
[ -f $PG/postgresql.conf ] || q pg_createcluster --locale C.UTF-8 15 main
printf "listen_addresses = '127.0.0.1'\nport = 5432\n" >$PG/conf.d/99-patron.conf
grep -q '# services.sh' $PG/pg_hba.conf ||
  sed -i '1i host all patron 127.0.0.1/32 scram-sha-256  # services.sh' $PG/pg_hba.conf
install -d -o postgres -g postgres -m 2775 /run/postgresql
pid=$(head -n1 /var/lib/postgresql/15/main/postmaster.pid 2>/dev/null || true)
[ -n "$pid" ] && [ "$(cat /proc/$pid/comm 2>/dev/null)" != postgres ] && rm -f /var/lib/postgresql/15/main/postmaster.pid
pg_up || { q pg_ctlcluster 15 main start; wait_for PostgreSQL pg_up; }
q runuser -u postgres -- psql -X -q -d postgres <<'SQL'
DO $$ BEGIN
  IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'patron') THEN CREATE ROLE patron LOGIN PASSWORD 'patron'; END IF;
END $$;
SELECT 'CREATE DATABASE patron_test OWNER patron' WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'patron_test')\gexec
SQL
q runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -d patron_test <<'SQL'
SET ROLE patron;
CREATE SCHEMA IF NOT EXISTS myschema;
CREATE TABLE IF NOT EXISTS myschema.items (id serial PRIMARY KEY, name varchar(64) NOT NULL, qty integer NOT NULL DEFAULT 0);
CREATE OR REPLACE VIEW myschema.v_items AS SELECT id, name, qty FROM myschema.items WHERE qty > 0;
INSERT INTO myschema.items (id, name, qty) VALUES (1,'alpha',2), (2,'beta',0), (3,'gamma',5) ON CONFLICT (id) DO NOTHING;
CREATE TABLE IF NOT EXISTS public.t (id integer PRIMARY KEY, name text NOT NULL, active boolean NOT NULL DEFAULT true);
CREATE OR REPLACE VIEW public.v_t AS SELECT id, name FROM public.t WHERE active;
INSERT INTO public.t (id, name) VALUES (1,'one'), (2,'two') ON CONFLICT (id) DO NOTHING;
SQL

# OpenSSH: a second sshd on 127.0.0.1:2222; the system's sshd_config is untouched
ssh_up() { [ "$(timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.1/2222 && head -c 8 <&3' 2>/dev/null)" = "SSH-2.0-" ]; }
id tunnel >/dev/null 2>&1 || q useradd -m -s /bin/bash tunnel
echo 'tunnel:tunnel' | chpasswd
q ssh-keygen -A
install -d -m 0755 /run/sshd
cat >/etc/ssh/sshd_config_patron <<'CONF'
Port 2222
ListenAddress 127.0.0.1
PidFile /run/sshd-patron.pid
HostKey /etc/ssh/ssh_host_ecdsa_key
HostKey /etc/ssh/ssh_host_ed25519_key
AllowUsers tunnel
PasswordAuthentication yes
UsePAM no
AllowTcpForwarding yes
MaxStartups 50:30:100
MaxSessions 50
CONF
ssh_up || { detach /usr/sbin/sshd -D -f /etc/ssh/sshd_config_patron -E /var/log/sshd-patron.log; wait_for sshd ssh_up; }
echo "services.sh: ready: mariadb 127.0.0.1:3306, postgresql 127.0.0.1:5432, sshd 127.0.0.1:2222"
