#!/usr/bin/env bash
# Starts the program: the campus stub server from stubs/, then FragmentHolder under Robolectric through the
# app's launcher intent (optionally on the destination number or home menu entry given as the first argument). The screen is saved
# as target/screen.png and its visible texts are printed.
set -euo pipefail
cd "$(dirname "$0")"
port=18080
java stubs/CampusServer.java "$port" stubs/campus-data.xml &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -q -f build/aars.xml initialize
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.destination="${1:-}"
