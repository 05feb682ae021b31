#!/bin/bash
# Test host: a Samba AD DC (Debian's packages) for EXAMPLE.TEST / EXAMPLE on 127.0.0.1 only.
#   testdc.sh             install when missing, provision once, start, create the test accounts
#   testdc.sh CMD ARGS    the same, then run CMD, stop the DC and exit with CMD's status
#   testdc.sh stop        stop the DC started from $BASE, by PID
set -euo pipefail
BASE=${DC_BASE:-/tmp/ralroto-test-dc}
CONF=$BASE/etc/smb.conf
PIDFILE=$BASE/run/samba.pid
ADMIN_PW='Passw0rd!Admin' HOST_PW='Host1Pass!2024' ALICE_PW='Alice!Pass123'
PKGS="samba samba-ad-dc samba-ad-provision samba-dsdb-modules samba-vfs-modules winbind smbclient bind9-dnsutils"

running() { [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; }
helpers() { # samba-dcerpcd and rpcd_* outlive samba; they carry our --configfile
    grep -lsF -- "--configfile=$CONF" /proc/[0-9]*/cmdline | cut -d/ -f3 || true; }
stop() {
    if running; then
        pid=$(cat "$PIDFILE"); kill "$pid"
        for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    fi
    pids=$(helpers); [ -z "$pids" ] || kill -9 $pids 2>/dev/null || true
}
[ "${1:-}" = stop ] && { stop; exit 0; }

missing=$(for p in $PKGS; do dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'ok installed' || echo "$p"; done)
if [ -n "$missing" ]; then
    # keep the packages' init scripts from starting samba on every interface
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d; chmod 755 /usr/sbin/policy-rc.d
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends $missing >/dev/null
    rm -f /usr/sbin/policy-rc.d
fi

if [ ! -f "$BASE/private/sam.ldb" ]; then
    stop; rm -rf "$BASE"; mkdir -p "$BASE"
    printf '[global]\n' > "$BASE/seed.conf"   # keeps /etc/samba/smb.conf out
    samba-tool domain provision -s "$BASE/seed.conf" --targetdir="$BASE" --realm=EXAMPLE.TEST \
        --domain=EXAMPLE --server-role=dc --dns-backend=SAMBA_INTERNAL --adminpass="$ADMIN_PW" \
        --host-name=dc1 --option="interfaces = 127.0.0.1" --option="bind interfaces only = yes" \
        > "$BASE/provision.log" 2>&1 || { tail -20 "$BASE/provision.log" >&2; exit 1; }
fi
mkdir -p "$BASE/log" "$BASE/run" "$BASE/cache" /run/samba
# written anew: provision's own file would forward DNS to the resolver of this machine
cat > "$CONF" <<CONF
[global]
	netbios name = DC1
	realm = EXAMPLE.TEST
	workgroup = EXAMPLE
	server role = active directory domain controller
	private dir = $BASE/private
	lock directory = $BASE
	state directory = $BASE/state
	cache directory = $BASE/cache
	binddns dir = $BASE/bind-dns
	pid directory = $BASE/run
	ncalrpc dir = $BASE/run/ncalrpc
	ntp signd socket directory = $BASE/run/ntp_signd
	log file = $BASE/log/samba.log
	interfaces = 127.0.0.1
	bind interfaces only = yes
	disable netbios = yes
	multicast dns register = no
	dns update command = /bin/true
	load printers = no
	printcap name = /dev/null
	disable spoolss = yes
	# jcifs 1.3.17 speaks SMB1 only
	server min protocol = NT1
	ntlm auth = yes
	# NETLOGON with RC4/HMAC-MD5 (no AES) for HOST1\$ only; sealed schannel stays required
	server reject md5 schannel:HOST1\$ = no
[sysvol]
	path = $BASE/state/sysvol
[netlogon]
	path = $BASE/state/sysvol/example.test/scripts
CONF

running || samba -s "$CONF" -D
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
for i in $(seq 240); do
    up 445 && up 135 && dig +time=1 +tries=1 +short @127.0.0.1 example.test SOA | grep -q . && break
    [ "$i" = 240 ] && { echo "samba did not start: $BASE/log/samba.log" >&2; exit 1; }
    sleep 0.5
done

st() { samba-tool "$@" -s "$CONF" >/dev/null; }
st domain passwordsettings set --complexity=off --min-pwd-length=0 --history-length=0 \
    --min-pwd-age=0 --max-pwd-age=0
st user show alice 2>/dev/null || st user create alice "$ALICE_PW"
st user setpassword alice --newpassword="$ALICE_PW"
st group show Staff 2>/dev/null || st group add Staff
samba-tool group listmembers Staff -s "$CONF" | grep -qx alice || st group addmembers Staff alice
st computer show HOST1 2>/dev/null || st computer create HOST1
st user setpassword 'HOST1$' --newpassword="$HOST_PW"
for name in dc1 @; do
    fq=example.test; [ $name = @ ] || fq=$name.$fq
    dig +short @127.0.0.1 $fq A | grep -qx 127.0.0.1 ||
        st dns add 127.0.0.1 example.test $name A 127.0.0.1 -U "Administrator%$ADMIN_PW" --use-kerberos=off
done

[ $# -gt 0 ] || exit 0
set +e; "$@"; status=$?; stop; exit $status
