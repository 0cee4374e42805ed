#!/usr/bin/env bash
# Starts or stops the Cassandra server the tests and the example run on, at 127.0.0.1:9042:
#   cassandra/server.sh start|stop
#   cassandra/server.sh run COMMAND...   (start, run the command, stop; exits with the command's status)
# start brings the server's jars with Maven (pom.xml beside this file) and waits until it answers.
set -e
here=$(cd "$(dirname "$0")" && pwd)
work=$here/target
pidfile=$work/cassandra.pid
case "$1" in
start)
	[ -d "$work/lib" ] || mvn -B -q -f "$here/pom.xml" dependency:copy-dependencies -DoutputDirectory="$work/lib"
	mkdir -p "$work/data"
	opens=""
	for p in java.base/jdk.internal.misc java.base/jdk.internal.ref java.base/sun.nio.ch java.rmi/sun.rmi.registry \
		java.rmi/sun.rmi.server java.sql/java.sql java.management.rmi/com.sun.jmx.remote.internal.rmi; do
		opens="$opens --add-exports $p=ALL-UNNAMED"
	done
	for p in java.base/java.io java.base/java.lang java.base/java.lang.module java.base/java.lang.reflect java.base/java.math \
		java.base/java.net java.base/java.nio java.base/java.util java.base/java.util.concurrent \
		java.base/java.util.concurrent.atomic java.base/jdk.internal.loader java.base/jdk.internal.math \
		java.base/jdk.internal.module java.base/jdk.internal.ref java.base/jdk.internal.reflect \
		java.base/jdk.internal.util.jar java.base/sun.nio.ch jdk.management/com.sun.management.internal; do
		opens="$opens --add-opens $p=ALL-UNNAMED"
	done
	java -Xms512m -Xmx1g -Djdk.attach.allowAttachSelf=true $opens \
		-Dcassandra.config="file://$here/cassandra.yaml" -Dcassandra.storagedir="$work/data" \
		-Dcassandra.logdir="$work" -Dlogback.configurationFile="$here/logback.xml" \
		-cp "$work/lib/*" org.apache.cassandra.service.CassandraDaemon > "$work/out.log" 2>&1 &
	echo $! > "$pidfile"
	for i in $(seq 180); do
		if (exec 3<>/dev/tcp/127.0.0.1/9042) 2>/dev/null; then
			echo "Cassandra is up on 127.0.0.1:9042"
			exit 0
		fi
		kill -0 "$(cat "$pidfile")" 2>/dev/null || break
		sleep 1
	done
	echo "Cassandra did not start; see $work/system.log and $work/out.log" >&2
	exit 1
	;;
stop)
	if [ -f "$pidfile" ]; then
		pid=$(cat "$pidfile")
		kill "$pid" 2>/dev/null || true
		while kill -0 "$pid" 2>/dev/null; do sleep 1; done
		rm -f "$pidfile"
	fi
	;;
run)
	shift
	"$0" start || { "$0" stop; exit 1; }
	status=0
	"$@" || status=$?
	"$0" stop
	exit $status
	;;
*)
	echo "usage: $0 start|stop|run COMMAND..." >&2
	exit 2
	;;
esac
