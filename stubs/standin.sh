#!/bin/bash
# Runs CMD ARGS... (bash stubs/standin.sh CMD ARGS..., from the project root) with the network stand-in
# stubs/server/StandIn.java on 127.0.0.1:80 and :443, started unless one answers there, stopped after CMD.
# Makes its HTTPS key (the runs' trust store too) .standin/standin.p12 if missing. Log: .standin/standin.log
KEY=.standin/standin.p12
mkdir -p .standin
if [ ! -f $KEY ]; then
	keytool -genkeypair -keyalg RSA -validity 3650 -keystore $KEY -storepass standin -dname CN=standin \
		-ext SAN=dns:api.soundcloud.com,dns:api.mixcloud.com,dns:api.audiomack.com || exit 1
fi
if ! timeout 5 bash -c 'exec 3<>/dev/tcp/127.0.0.1/80 && printf "GET / HTTP/1.0\r\n\r\n" >&3 &&
		grep -qi "^server: standin" <&3' 2>/dev/null; then
	java stubs/server/StandIn.java stubs/data $KEY standin > .standin/standin.log 2>&1 &
	PID=$!
	trap 'kill $PID; wait $PID' EXIT
	trap 'exit 1' INT TERM
	for i in $(seq 60); do
		grep -qx up .standin/standin.log && break
		kill -0 $PID 2>/dev/null || break
		sleep 1
	done
	grep -qx up .standin/standin.log || { cat .standin/standin.log >&2; exit 1; }
fi
"$@"
