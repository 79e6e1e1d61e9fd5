#!/usr/bin/env bash
# Stand-in for the store router's SMB share: Debian's samba (smbd) on loopback only, port 445, NT1 allowed (the app's
# jcifs 1.3.17 speaks only that), share "huaxiayou" (writable) as user admin with the password the app logs in with
# (MktSmbMgr), its config and state under a folder of its own ($STORE_SAMBA_DIR, default /tmp/store-samba).
# share.py fills the share. Rerun to regenerate the share and restart smbd. Run as root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
base=${STORE_SAMBA_DIR:-/tmp/store-samba}
share=$base/share
pass=$(sed -n 's/.*"jcifs.smb.client.password", "\(.*\)");.*/\1/p' \
	"$here/../../src/main/java/com/evreria/cathaymarket/service/smb/MktSmbMgr.java")

# Debian's daemons with the default config, then an earlier run of this script
for pidfile in /run/samba/smbd.pid /run/samba/nmbd.pid "$base/run/smbd.pid"; do
	if [ -s "$pidfile" ]; then
		pid=$(cat "$pidfile")
		kill "$pid" 2>/dev/null || true
		for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
	fi
done

mkdir -p "$base"/{private,lock,state,cache,run,work}
python3 "$here/share.py" "$share" "$base/work"

cat >"$base/smb.conf" <<EOF
[global]
	server role = standalone server
	workgroup = WORKGROUP
	interfaces = lo
	bind interfaces only = yes
	smb ports = 445
	disable netbios = yes
	server min protocol = NT1
	map to guest = never
	passdb backend = tdbsam:$base/private/passdb.tdb
	private dir = $base/private
	lock directory = $base/lock
	state directory = $base/state
	cache directory = $base/cache
	pid directory = $base/run
	ncalrpc dir = $base/run/ncalrpc
	log file = $base/smbd.log
	load printers = no
	printcap name = /dev/null
	disable spoolss = yes
	usershare path =
[huaxiayou]
	path = $share
	read only = no
	valid users = admin
EOF

id admin >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin admin
chown -R admin "$share"
printf '%s\n%s\n' "$pass" "$pass" | smbpasswd -c "$base/smb.conf" -s -a admin >/dev/null
# smbd keeps no descriptor of the caller open (a caller's flock would stay held for the daemon's life)
(
	for fd in /proc/$BASHPID/fd/*; do
		fd=${fd##*/}
		[ "$fd" -gt 2 ] && eval "exec $fd>&-"
	done
	exec smbd -D -s "$base/smb.conf" </dev/null >>"$base/smbd.log" 2>&1
)
for _ in $(seq 100); do
	(exec 3<>/dev/tcp/localhost/445) 2>/dev/null && break
	sleep 0.1
done
(exec 3<>/dev/tcp/localhost/445) 2>/dev/null || { echo "smbd did not start, see $base/smbd.log" >&2; exit 1; }
echo "$share"
