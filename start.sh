#!/usr/bin/env bash
# Starts the program as the phone would: builds it, then runs AssistApplication and the launcher
# MainActivity under Robolectric (the host) and prints what the home screen shows.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -Pstart test 2>&1 | grep -E '^(==|title:|tile:|dialog:)'
