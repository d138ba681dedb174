#!/usr/bin/env bash
# Builds the app and passes the tests. The stand-in PC (stubs/StandInPc.kt) listens in a network
# namespace of its own with a private address, since HostPolicy accepts only private LAN addresses;
# the tests find it through the properties renvodor.pc (its pairing URI) and renvodor.pc.log.
# Needs root for `ip netns`.
set -euo pipefail
cd "$(dirname "$0")/.."
ns=renvodor-pc host_ip=10.213.77.1 pc_ip=10.213.77.2 pc_port=8777
down() {
  [ -n "${pc:-}" ] && kill "$pc" 2>/dev/null
  ip netns del $ns 2>/dev/null || true
  ip link del rdv-host 2>/dev/null || true
}
trap down EXIT
mvn -B -q test-compile
down
ip netns add $ns
ip link add rdv-host type veth peer name rdv-pc
ip link set rdv-pc netns $ns
ip addr add $host_ip/24 dev rdv-host
ip link set rdv-host up
ip netns exec $ns ip addr add $pc_ip/24 dev rdv-pc
ip netns exec $ns ip link set rdv-pc up
rm -f target/pc.log
ip netns exec $ns java -cp "target/test-classes:$(cat target/test-classpath.txt)" \
  de.renvodor.display.stubs.StandInPcKt $pc_ip $pc_port > target/pc.log 2> target/pc.err &
pc=$!
uri='^renvodor://.*&pin=[0-9]{6}$'
for _ in $(seq 150); do grep -Eq "$uri" target/pc.log 2>/dev/null && break; sleep 0.2; done
pairing=$(grep -Em 1 "$uri" target/pc.log) || { echo "the stand-in PC did not start:" >&2; cat target/pc.err >&2; exit 1; }
echo "stand-in PC: $pairing"
mvn -B test -Drenvodor.pc="$pairing" -Drenvodor.pc.log="$PWD/target/pc.log" "$@"
