#!/usr/bin/env bash
# Starts Debian's mosquitto (the real MQTT broker) on 127.0.0.1:1883 in the background,
# unless a broker already answers there.
(exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && exit 0
conf=$(mktemp /tmp/mosquitto.XXXX.conf)
printf 'listener 1883 127.0.0.1\nallow_anonymous true\n' > "$conf"
# The broker outlives this script: it gets none of the script's other open files (such as the
# shared test lock when run under flock), or it would hold them for good.
close=""; for fd in $(ls /proc/$$/fd); do [ "$fd" -gt 2 ] && close="$close $fd>&-"; done
eval "nohup mosquitto -c \"\$conf\" >/tmp/mosquitto.log 2>&1 </dev/null $close &"
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && exit 0; sleep 0.1; done
echo "mosquitto did not start" >&2; exit 1
