#!/usr/bin/env bash
# Interim helper while the areas are built apart: deletes, in this work tree only, the first
# commit's files of every area but the named one, so the rest compiles. Never commit its deletions.
set -e
cd "$(git rev-parse --show-toplevel)"
base=src/main/java/com/fenrivia/app
declare -A dirs=(
  [catalog]="$base/ui/components $base/ui/classify $base/ui/home $base/data/local/PlayabilityCache.kt"
  [torrent]="$base/ui/torrent $base/data/torrent"
  [downloads]="$base/ui/downloads"
  [link]="$base/ui/link"
)
keep=" $* "
for area in "${!dirs[@]}"; do
  [[ "$keep" == *" $area "* ]] && continue
  for d in ${dirs[$area]}; do
    git ls-tree -r --name-only "$(git rev-list --max-parents=0 HEAD)" -- "$d" | while read -r f; do rm -f "$f"; done
  done
done
