#!/usr/bin/env bash
# One-time machine setup (CI runs it as root on a fresh Debian machine).
# Debian: aapt and the framework-res it links against, unzip, and the Material Icons font
# (bundled as assets/fonts/MaterialIcons-Regular.ttf by scripts/android-prepare.sh).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null \
    || [ ! -f /usr/share/fonts/truetype/material-design-icons-iconfont/MaterialIcons-Regular.ttf ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res unzip \
    fonts-material-design-icons-iconfont >/dev/null
fi
# Capacitor Android (Java + res + assets), pinned by package-lock.json
npm ci --no-audit --no-fund --loglevel=error
