#!/bin/bash
# Sends a managed system's PCM preference to the console's REST API.
# Usage: enablepcm.sh SESSION ATOM_ID PREFERENCE_FILE
# SESSION is the X-API-Session of a logged-on session, ATOM_ID the managed system's atom id and
# PREFERENCE_FILE its ManagedSystemPcmPreference XML. Exits non-zero when the request fails.
# The API is the console's own, on this machine, under its own self-signed certificate (-k).
if [ $# -ne 3 ] || [ ! -r "$3" ]; then
	echo "Usage: $0 SESSION ATOM_ID PREFERENCE_FILE" >&2
	exit 2
fi

curl -sS -k --fail -X POST -H "X-API-Session: $1" -H "Content-Type: application/xml" \
	--data-binary "@$3" "https://localhost:13443/rest/api/pcm/ManagedSystem/$2/preferences"
