#!/usr/bin/env bash
# Starts Debian's mosquitto (the real MQTT broker) on 127.0.0.1:1883 in the background,
# unless a broker already answers there.
(exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && exit 0
conf=$(mktemp /tmp/mosquitto.XXXX.conf)
printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > "$conf"
nohup mosquitto -c "$conf" >/tmp/mosquitto.log 2>&1 &
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && exit 0; sleep 0.1; done
echo "mosquitto did not start" >&2; exit 1
