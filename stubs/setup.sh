#!/bin/bash
# Installs what the build and tests need on a new machine (run as root; safe to run again).
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v ping >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y aapt android-framework-res iputils-ping
fi
# The code pings www.baidu.com to decide it is online and posts to these hosts on port 8081:
# point them at this machine, where the platform stand-in (stubs/server) listens.
HOSTS="127.0.0.1 www.baidu.com weather-service.example sport-api.example platform.example"
grep -qxF "$HOSTS" /etc/hosts || echo "$HOSTS" >> /etc/hosts
