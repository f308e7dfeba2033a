#!/usr/bin/env bash
# Runs the two local MariaDB servers that src/resource/config/config.xml points at, each with its
# own data folder under .mariadb/: "client" on 127.0.0.1:3307 (binary log on) and "cloud" on
# 127.0.0.1:3308, both with the user telretor.
#   bash mariadb-local.sh          start both (installs mariadb-server when it is missing)
#   bash mariadb-local.sh stop     stop both
#   bash mariadb-local.sh CMD...   start both, run CMD, stop both; exits with CMD's status
set -e
cd "$(dirname "$0")"
dir=$PWD/.mariadb
export PATH=$PATH:/usr/sbin

stop() {
  for name in client cloud; do
    pid=$(cat "$dir/$name.pid" 2>/dev/null) || continue
    kill "$pid" 2>/dev/null || true
    while kill -0 "$pid" 2>/dev/null; do sleep 0.5; done
  done
}

start() { # name port, then the server's own settings
  name=$1 port=$2
  shift 2
  if [ ! -d "$dir/$name" ]; then
    mkdir -p "$dir"
    mariadb-install-db --no-defaults --user=root --datadir="$dir/$name" >"$dir/$name.log" 2>&1
  fi
  mariadbd --no-defaults --user=root --datadir="$dir/$name" --bind-address=127.0.0.1 --port="$port" \
    --socket="$dir/$name.sock" --pid-file="$dir/$name.pid" "$@" >>"$dir/$name.log" 2>&1 &
  for i in $(seq 60); do
    mariadb -uroot --socket="$dir/$name.sock" -e "SELECT 1" >/dev/null 2>&1 && break
    sleep 1
  done
  # ''@localhost would shadow telretor connecting to 127.0.0.1.
  mariadb -uroot --socket="$dir/$name.sock" -e "DELETE FROM mysql.global_priv WHERE User=''; FLUSH PRIVILEGES;
    CREATE USER IF NOT EXISTS 'telretor'@'%' IDENTIFIED BY 'telretor-pass'; GRANT ALL ON *.* TO 'telretor'@'%';"
}

if [ "$1" = stop ]; then
  stop
  exit 0
fi
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
start client 3307 --log-bin="$dir/client-bin" --server-id=1 --binlog-format=ROW --binlog-row-metadata=FULL
start cloud 3308
if [ $# -gt 0 ]; then
  trap stop EXIT
  "$@"
fi
