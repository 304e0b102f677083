#!/usr/bin/env bash
# Starts the program: builds it, starts the stand-in servers (stubs/server: database with its seed, backend),
# then runs the app under Robolectric the way Android starts it (BCS_App, then the launcher SplashScreenActivity,
# then MainActivity). Leaves target/start/screen.png and prints the texts of the screen it reached; the servers
# stop with it.
cd "$(dirname "$0")/.."
out=$(mvn -B -q test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false 2>&1); rc=$?
if [ $rc = 0 ]; then printf '%s\n' "$out" | grep -a -E '^(Screen texts|Screenshot):'; else printf '%s\n' "$out"; fi
exit $rc
