#!/usr/bin/env bash
# Stand-in for the app's remote services: compiles and runs the stub server in the foreground.
# Usage: stubs/server/run.sh [https-port http-port]   (defaults 18443 18080)
# Env: STUB_PUBLIC_HOST (host put into icon/logo URLs, default localhost; 10.0.2.2 for an emulator).
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
BUILD="$HERE/build"
HTTPS_PORT="${1:-18443}"
HTTP_PORT="${2:-18080}"
STOREPASS="stubpass"
KEYSTORE="$BUILD/stub-keystore.p12"

die() { echo "run.sh: $*" >&2; exit 1; }

for port in "$HTTPS_PORT" "$HTTP_PORT"; do
    [[ "$port" =~ ^[0-9]+$ ]] && (( port > 0 && port < 65536 )) || die "bad port '$port' (usage: run.sh [https-port http-port])"
done
[[ "$HTTPS_PORT" != "$HTTP_PORT" ]] || die "the two ports must differ"

tool() { # finds a JDK tool in JAVA_HOME or on PATH
    if [[ -n "${JAVA_HOME:-}" && -x "$JAVA_HOME/bin/$1" ]]; then echo "$JAVA_HOME/bin/$1"
    elif command -v "$1" >/dev/null 2>&1; then command -v "$1"
    else die "'$1' not found (neither in \$JAVA_HOME/bin nor on PATH): install a JDK 17 or newer, e.g. apt-get install openjdk-17-jdk-headless"
    fi
}
JAVAC="$(tool javac)"; JAVA="$(tool java)"; KEYTOOL="$(tool keytool)"

version="$("$JAVAC" -version 2>&1 | sed -n 's/^javac \([0-9]*\).*/\1/p')"
[[ -n "$version" && "$version" -ge 17 ]] || die "javac 17 or newer is needed, found: $("$JAVAC" -version 2>&1)"

for port in "$HTTPS_PORT" "$HTTP_PORT"; do # a running server keeps its classes: fail before recompiling
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then die "port $port is in use (is the stub server already running?)"; fi
done

CLASSES="$BUILD/classes-$HTTPS_PORT"
mkdir -p "$BUILD"
rm -rf "$CLASSES"
"$JAVAC" -encoding UTF-8 --release 17 -nowarn -d "$CLASSES" "$HERE"/*.java || die "compilation failed"

if [[ ! -f "$KEYSTORE" ]]; then
    echo "run.sh: making a self-signed certificate in $KEYSTORE"
    "$KEYTOOL" -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=localhost, OU=stub, O=tmtaxicaller" -ext "SAN=dns:localhost,ip:127.0.0.1,ip:10.0.2.2" \
        -storetype PKCS12 -keystore "$KEYSTORE" -storepass "$STOREPASS" -keypass "$STOREPASS" >/dev/null 2>&1 \
        || { rm -f "$KEYSTORE"; die "keytool could not make the keystore"; }
    "$KEYTOOL" -exportcert -rfc -alias stub -keystore "$KEYSTORE" -storepass "$STOREPASS" -file "$BUILD/stub-cert.pem" >/dev/null 2>&1 \
        || die "keytool could not export the certificate"
else
    echo "run.sh: reusing $KEYSTORE"
fi

exec "$JAVA" -Djava.awt.headless=true -Dfile.encoding=UTF-8 -Dstdout.encoding=UTF-8 -cp "$CLASSES" \
    Server "$HTTPS_PORT" "$HTTP_PORT" "$HERE" "$KEYSTORE" "$STOREPASS"
