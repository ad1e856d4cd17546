#!/bin/sh
# STAND-IN network for the stubs in this folder (not part of the app): a network namespace with a
# veth pair to the host, so that LoggerSimulator / LbxServerStub get their own address. The app binds
# its UDP port on all addresses and answers to the peer's address at that same port number, so a
# peer cannot share the app's address.
#   stubs/netns.sh up   NAME HOST_IP NS_IP     e.g. stubs/netns.sh up lbsim 10.213.1.1 10.213.1.2
#   stubs/netns.sh down NAME
set -e
cmd=$1; name=$2
case "$cmd" in
up)
    host_ip=$3; ns_ip=$4
    ip netns add "$name"
    ip link add "v-$name" type veth peer name "p-$name"
    ip link set "p-$name" netns "$name"
    ip addr add "$host_ip/30" dev "v-$name"
    ip link set "v-$name" up
    ip netns exec "$name" ip addr add "$ns_ip/30" dev "p-$name"
    ip netns exec "$name" ip link set "p-$name" up
    ip netns exec "$name" ip link set lo up
    ;;
down)
    ip link del "v-$name" 2>/dev/null || true
    ip netns del "$name" 2>/dev/null || true
    ;;
*)
    echo "usage: $0 up NAME HOST_IP NS_IP | down NAME" >&2; exit 2;;
esac
