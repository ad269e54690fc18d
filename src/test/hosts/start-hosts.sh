#!/bin/sh
# Starts the hosts that the network tests use, all on loopback, with state under ${HOSTS_DIR:-/tmp/test-hosts}.
# Needs the Debian packages openvswitch-switch, dnsmasq-base and freeradius. Run from the repo root.
#   Open vSwitch: userspace bridge br0, OpenFlow 1.0, passive listener 127.0.0.1:6633 (dpctl/ofmon connect to it)
#   dnsmasq:      127.0.0.1:5353 with src/test/hosts/dnsmasq.conf (A and SRV records of test.example)
#   FreeRADIUS:   Debian's configuration (client localhost, secret testing123, 1812/1813) plus the user in
#                 src/test/hosts/freeradius-users
# "start-hosts.sh stop" stops them again.
set -e
D=${HOSTS_DIR:-/tmp/test-hosts}
H=$(cd "$(dirname "$0")" && pwd)
if [ "$1" = stop ]; then
	for p in $D/*.pid; do [ -f "$p" ] && kill "$(cat "$p")" 2>/dev/null || true; done
	exit 0
fi
mkdir -p $D
# Open vSwitch (userspace datapath, no kernel module needed)
rm -f $D/conf.db
ovsdb-tool create $D/conf.db /usr/share/openvswitch/vswitch.ovsschema
ovsdb-server --remote=punix:$D/db.sock --pidfile=$D/ovsdb.pid --unixctl=$D/ovsdb.ctl --detach --log-file=$D/ovsdb.log $D/conf.db
ovs-vsctl --db=unix:$D/db.sock --no-wait init
OVS_RUNDIR=$D ovs-vswitchd unix:$D/db.sock --pidfile=$D/vswitchd.pid --unixctl=$D/vswitchd.ctl --detach --log-file=$D/vswitchd.log
ovs-vsctl --db=unix:$D/db.sock add-br br0 -- set bridge br0 datapath_type=netdev protocols=OpenFlow10 \
	-- set-controller br0 ptcp:6633:127.0.0.1
# dnsmasq
dnsmasq --conf-file=$H/dnsmasq.conf --pid-file=$D/dnsmasq.pid
# FreeRADIUS
rm -rf $D/raddb && cp -a /etc/freeradius/3.0 $D/raddb
cat $H/freeradius-users /etc/freeradius/3.0/mods-config/files/authorize > $D/raddb/mods-config/files/authorize
freeradius -d $D/raddb -l $D/radius.log
cp /var/run/freeradius/freeradius.pid $D/freeradius.pid 2>/dev/null || pgrep -n -f "freeradius -d $D/raddb" > $D/freeradius.pid
