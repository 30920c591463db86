#!/usr/bin/env bash
# Stand-in for the Minecraft launcher with Fabric: builds both mods, then starts the stand-in game
# (net.minecraft.client.main.Main) with them, their libraries and FancyMenu's stand-in on the classpath.
# The game directory is run/. Arguments go to the game: <ticks> [battle.json ...].
# NO_FANCYMENU=1 starts it without FancyMenu.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
source .ci/jdk
mvn -B -q -DskipTests package
cp="$root/stubs/target/classes:$root/002_menus/target/classes:$root/001_export/target/classes"
cp+=":$(cat stubs/target/classpath.txt):$(cat 001_export/target/classpath.txt)"
[ -n "${NO_FANCYMENU:-}" ] || cp+=":$root/stubs/fancymenu"
args=()
for arg in "$@"; do if [ -f "$arg" ]; then args+=("$(realpath "$arg")"); else args+=("$arg"); fi; done
mkdir -p run
cd run
exec "$JAVA_HOME/bin/java" -cp "$cp" net.minecraft.client.main.Main "${args[@]}"
