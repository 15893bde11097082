#!/bin/bash
# Builds, then runs the tests offline inside a network namespace of their own (loopback only,
# with a multicast route on it), so the DLNA test's SSDP traffic never leaves this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -DskipTests
# Surefire fetches its JUnit provider only when tests run: fetch it while the network is there.
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2
ns=vela-tests-$$
ip netns add "$ns"
trap 'ip netns delete "$ns"' EXIT
ip -n "$ns" link set lo up multicast on
ip -n "$ns" route add 224.0.0.0/4 dev lo
ip netns exec "$ns" mvn -B -o test -Dvela.netns="$ns" "$@"
