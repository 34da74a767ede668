#!/usr/bin/env bash
# Ends the Kafka and OpenSearch that start.sh started, by the PIDs it saved.
RUN=${SERVICES_RUN:-/tmp/safepc-services}
for f in "$RUN/kafka.pid" "$RUN/opensearch-2.19.1/opensearch.pid"; do
    [ -f "$f" ] && kill "$(cat "$f")" 2>/dev/null && rm -f "$f"
done
exit 0
