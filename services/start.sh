#!/usr/bin/env bash
# Starts the local Kafka (one KRaft node on localhost:9092, controller on 9093) and OpenSearch
# (localhost:9200) that the job and its tests use, in the background. Exits 0 only when both answer.
set -euo pipefail
cd "$(dirname "$0")"
RUN=${SERVICES_RUN:-/tmp/safepc-services}
mkdir -p "$RUN"
export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}

wait_for() { # wait_for NAME COMMAND...: up to 180 s
    for _ in $(seq 90); do "${@:2}" >/dev/null 2>&1 && return 0; sleep 2; done
    echo "$1 did not answer; see $RUN/*.log" >&2; exit 1
}

# Kafka, from Maven Central
mvn -q -B dependency:build-classpath -Dmdep.outputFile="$RUN/kafka.cp"
CP=$(cat "$RUN/kafka.cp")
cat > "$RUN/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$RUN/kafka-data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
[ -f "$RUN/kafka-data/meta.properties" ] || "$JAVA_HOME/bin/java" -cp "$CP" kafka.tools.StorageTool format \
    -t "$("$JAVA_HOME/bin/java" -cp "$CP" kafka.tools.StorageTool random-uuid)" -c "$RUN/server.properties" >/dev/null
nohup "$JAVA_HOME/bin/java" -Xmx512m -cp "$CP" kafka.Kafka "$RUN/server.properties" > "$RUN/kafka.log" 2>&1 &
echo $! > "$RUN/kafka.pid"

# OpenSearch, the zip from Maven Central. It refuses to run as root: then a system user runs it.
OS=$RUN/opensearch-2.19.1
if [ ! -d "$OS" ]; then
    mvn -q -B dependency:copy -Dartifact=org.opensearch.distribution.integ-test-zip:opensearch:2.19.1:zip -DoutputDirectory="$RUN"
    command -v unzip >/dev/null || { apt-get update -q && apt-get install -yq unzip; }
    unzip -q "$RUN/opensearch-2.19.1.zip" -d "$RUN"
fi
AS=()
if [ "$(id -u)" = 0 ]; then
    id opensearch >/dev/null 2>&1 || useradd --system --no-create-home opensearch
    chown -R opensearch "$OS"
    AS=(runuser -u opensearch --)
fi
"${AS[@]}" env OPENSEARCH_JAVA_HOME="$JAVA_HOME" OPENSEARCH_JAVA_OPTS="-Xms512m -Xmx512m" "$OS/bin/opensearch" -d -p "$OS/opensearch.pid" \
    -E discovery.type=single-node -E network.host=127.0.0.1 -E http.port=9200 > "$RUN/opensearch.log" 2>&1

# The Kafka source fails while a topic is missing, so all six are made here.
for t in MESSAGE_AGENT MESSAGE_DEVICE MESSAGE_NETWORK MESSAGE_PROCESS MESSAGE_SCREENBLOCKER logging-authentication; do
    wait_for Kafka "$JAVA_HOME/bin/java" -cp "$CP" org.apache.kafka.tools.TopicCommand --bootstrap-server localhost:9092 --create --if-not-exists --topic "$t"
done
wait_for OpenSearch curl -sf localhost:9200/_cluster/health
echo "Kafka on localhost:9092 and OpenSearch on localhost:9200 are up"
