#!/usr/bin/env bash
# Starts / stops the Parse Server that Pool Care talks to (PostgreSQL backend) on 127.0.0.1:1337/parse.
#   bash parse-server/parse-server.sh start   # installs what is missing, starts PostgreSQL + Parse Server, waits for /parse/health
#   bash parse-server/parse-server.sh stop    # stops Parse Server (by PID) and the PostgreSQL cluster
# Needs: root, Debian 12, Node 20 + npm, the npm registry and Debian's apt.
# Installs parse-server from package.json + package-lock.json next to this script.
set -euo pipefail

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
PS_DIR=${PS_DIR:-$HERE}                       # holds package.json + package-lock.json
RUN_DIR=${PARSE_RUN_DIR:-/tmp/poolcare-parse}       # config, pid file, logs (parse-server writes ./logs here)
PORT=${PARSE_PORT:-1337}
APP_ID=${PARSE_APP_ID:-poolCareAppId}          # = the app's string parse_app_id
CLIENT_KEY=${PARSE_CLIENT_KEY:-poolCareClientKey}  # = the app's string parse_client_key
MASTER_KEY=${PARSE_MASTER_KEY:-poolCareMasterKey}
DB=${PARSE_DB:-parse}; DB_USER=${PARSE_DB_USER:-parse}; DB_PASS=${PARSE_DB_PASS:-parse}
HEALTH=http://127.0.0.1:$PORT/parse/health

log() { echo "[parse-server] $*" >&2; }
as_pg() { (cd / && runuser -u postgres -- "$@"); }

pg_version() { ls /usr/lib/postgresql 2>/dev/null | sort -V | tail -1; }
# prints online / down / nothing (no such cluster)
cluster_state() { pg_lsclusters -h 2>/dev/null | awk -v v="$1" '$1==v && $2=="main" {print $4}'; }

start_pg() {
  if [ -z "$(pg_version)" ] || ! command -v pg_ctlcluster >/dev/null; then
    log "installing PostgreSQL from Debian"
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql >/dev/null
  fi
  PGV=$(pg_version)
  if [ -z "$(cluster_state "$PGV")" ]; then
    log "creating cluster $PGV/main"
    pg_createcluster "$PGV" main >/dev/null
  fi
  if [ "$(cluster_state "$PGV")" != online ]; then
    pg_ctlcluster "$PGV" main start
  fi
  for _ in $(seq 1 100); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 0.1; done
  pg_isready -h 127.0.0.1 -p 5432 >/dev/null
  # role + a fresh, empty database on every start
  as_pg psql -q -v ON_ERROR_STOP=1 <<SQL
DO \$\$ BEGIN
  IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = '$DB_USER') THEN
    CREATE ROLE "$DB_USER" LOGIN PASSWORD '$DB_PASS';
  END IF;
END \$\$;
SQL
  as_pg dropdb --if-exists --force "$DB"
  as_pg createdb -O "$DB_USER" "$DB"
}

install_parse() {
  if [ ! -f "$PS_DIR/node_modules/parse-server/package.json" ]; then
    log "npm ci in $PS_DIR"
    (cd "$PS_DIR" && npm ci --ignore-scripts --no-audit --no-fund --loglevel=error)
  fi
}

start_parse() {
  mkdir -p "$RUN_DIR"; rm -rf "$RUN_DIR/files" "$RUN_DIR/logs"   # files adapter + winston logs live here
  cat > "$RUN_DIR/config.json" <<JSON
{
  "appId": "$APP_ID",
  "clientKey": "$CLIENT_KEY",
  "masterKey": "$MASTER_KEY",
  "databaseURI": "postgres://$DB_USER:$DB_PASS@127.0.0.1:5432/$DB",
  "serverURL": "http://127.0.0.1:$PORT/parse",
  "host": "127.0.0.1",
  "port": $PORT,
  "mountPath": "/parse",
  "allowClientClassCreation": true,
  "enableAnonymousUsers": true,
  "filesAdapter": { "module": "@parse/fs-files-adapter" }
}
JSON
  # exec: the background PID is node itself, so 'stop' can kill it by PID
  (cd "$RUN_DIR" && exec nohup node "$PS_DIR/node_modules/parse-server/bin/parse-server" config.json \
      > "$RUN_DIR/parse-server.log" 2>&1) &
  echo $! > "$RUN_DIR/parse-server.pid"
  local pid; pid=$(cat "$RUN_DIR/parse-server.pid")
  for _ in $(seq 1 600); do                       # up to 60 s
    if curl -fsS -o /dev/null "$HEALTH" 2>/dev/null; then log "Parse Server up (pid $pid)"; return 0; fi
    if ! kill -0 "$pid" 2>/dev/null; then break; fi
    sleep 0.1
  done
  log "Parse Server did not come up; log follows"; cat "$RUN_DIR/parse-server.log" >&2; return 1
}

stop_all() {
  if [ -f "$RUN_DIR/parse-server.pid" ]; then
    local pid; pid=$(cat "$RUN_DIR/parse-server.pid")
    if kill -0 "$pid" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
      kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    fi
    rm -f "$RUN_DIR/parse-server.pid"
  fi
  local v; v=$(pg_version)
  if [ -n "$v" ] && [ "$(cluster_state "$v")" = online ]; then
    pg_ctlcluster "$v" main stop -m fast
  fi
}

case "${1:-}" in
  start)
    if curl -fsS -o /dev/null "$HEALTH" 2>/dev/null; then
      log "something already answers on $HEALTH; run '$0 stop' first"; exit 1
    fi
    start_pg; install_parse; start_parse ;;
  stop)  stop_all ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
