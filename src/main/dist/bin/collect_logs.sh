#!/bin/bash
# Gathers the cloud connector's logs (its log folder, its status and its heartbeat) into
# /data/cloud-connector-log.zip, which the CollectCCLogs task uploads. Exits 0 when the archive
# is written.
ZIP=/data/cloud-connector-log.zip
LOG_DIR=/var/log/hmc-next/cloud-connector
DATA_DIR=/opt/hmc-next/cloud-connector/data

files=()
for f in "$LOG_DIR" "$DATA_DIR/status.json" "$DATA_DIR/heartbeat.dat"; do
	[ -e "$f" ] && files+=("$f")
done
if [ ${#files[@]} -eq 0 ]; then
	echo "No cloud connector logs found" >&2
	exit 1
fi

mkdir -p "$(dirname "$ZIP")" && rm -f "$ZIP" && zip -q -r "$ZIP" "${files[@]}"
