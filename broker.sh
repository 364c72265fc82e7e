#!/usr/bin/env bash
# The broker that copymsgs works against: Apache ActiveMQ Artemis 2.40.0, fetched from Maven
# Central through mvn, with one instance under broker/instance, bound to localhost.
# Usage: bash broker.sh start|stop
set -euo pipefail
cd "$(dirname "$0")"
VERSION=2.40.0
DIR=broker
ARTEMIS_HOME=$DIR/apache-artemis-$VERSION
INSTANCE=$DIR/instance
BROKER_USER=copymsgs
BROKER_PASSWORD=copymsgs

case "${1:-}" in
  start)
    if [ ! -x "$ARTEMIS_HOME/bin/artemis" ]; then
      mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
        -Dartifact=org.apache.activemq:apache-artemis:$VERSION:tar.gz:bin -DoutputDirectory=$DIR
      tar -xzf $DIR/apache-artemis-$VERSION-bin.tar.gz -C $DIR
    fi
    if [ ! -d "$INSTANCE" ]; then
      "$ARTEMIS_HOME/bin/artemis" create --silent --require-login --relax-jolokia \
        --user "$BROKER_USER" --password "$BROKER_PASSWORD" \
        --host localhost --http-host localhost "$INSTANCE"
      # a connector to the broker's own core acceptor, so that its server info lists one
      sed -i 's|<acceptors>|<connectors><connector name="artemis">tcp://localhost:61616</connector></connectors>\n      <acceptors>|' \
        "$INSTANCE/etc/broker.xml"
    fi
    "$INSTANCE/bin/artemis-service" status >/dev/null || "$INSTANCE/bin/artemis-service" start
    for i in $(seq 1 120); do
      if (exec 3<>/dev/tcp/localhost/61616) 2>/dev/null && (exec 3<>/dev/tcp/localhost/5672) 2>/dev/null \
        && curl -sf -u "$BROKER_USER:$BROKER_PASSWORD" -o /dev/null http://localhost:8161/console/jolokia/version; then
        echo "broker is up: core and AMQP on 61616 and 5672, Jolokia on 8161"
        exit 0
      fi
      sleep 1
    done
    echo "broker did not come up, see $INSTANCE/log/artemis.log" >&2
    exit 1
    ;;
  stop)
    [ -d "$INSTANCE" ] && "$INSTANCE/bin/artemis-service" stop
    ;;
  *)
    echo "Usage: bash broker.sh start|stop" >&2
    exit 2
    ;;
esac
