#!/bin/bash
# Runs CMD ARGS... with the network stand-in (stubs/server/StandIn.java) answering on 127.0.0.1:80 and :443.
# Usage, from the project root: bash stubs/standin.sh CMD ARGS...   (exits with CMD's exit code)
# Makes the HTTPS key (also the runs' trust store) at .standin/standin.p12 if missing; starts the stand-in
# unless one already answers, and stops the one it started when CMD ends. Its request log: .standin/standin.log
KEY=.standin/standin.p12
mkdir -p .standin
if [ ! -f $KEY ]; then
	keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
		-keystore $KEY -storepass standin -keypass standin -dname CN=standin \
		-ext "SAN=dns:api.soundcloud.com,dns:api.mixcloud.com,dns:api.audiomack.com" -ext EKU=serverAuth || exit 1
fi
answers() {
	timeout 5 bash -c 'exec 3<>/dev/tcp/127.0.0.1/80 &&
		printf "GET / HTTP/1.0\r\nHost: images.lorrolor.example\r\n\r\n" >&3 && grep -qi "^server: standin" <&3' 2>/dev/null
}
if ! answers; then
	: > .standin/standin.log
	java stubs/server/StandIn.java stubs/data $KEY standin >> .standin/standin.log 2>&1 &
	PID=$!
	trap 'kill $PID 2>/dev/null; wait $PID' EXIT
	trap 'exit 1' INT TERM
	for i in $(seq 60); do
		grep -qx up .standin/standin.log && break
		kill -0 $PID 2>/dev/null || break
		sleep 1
	done
	grep -qx up .standin/standin.log || { echo "stand-in did not start:" >&2; cat .standin/standin.log >&2; exit 1; }
fi
"$@"
