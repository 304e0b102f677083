#!/usr/bin/env bash
# Makes, in target/standin/, what points the code's fixed backend URLs at the stand-in backend (stubs/server):
# keystore.p12 (a self-signed certificate for backend.example and upload-server.example, used by the server),
# truststore.p12 (that certificate, for the app's JVM: -Djavax.net.ssl.trustStore, password "standin") and
# hosts (both names on 127.0.0.1, for the app's JVM: -Djdk.net.hosts.file). Keeps files already made.
set -e
cd "$(dirname "$0")/.."
d=target/standin
[ -f $d/truststore.p12 ] && [ -f $d/keystore.p12 ] && [ -f $d/hosts ] && exit 0
mkdir -p $d
rm -f $d/keystore.p12 $d/truststore.p12 $d/standin.crt
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
  -ext SAN=dns:backend.example,dns:upload-server.example -keystore $d/keystore.p12 -storetype PKCS12 -storepass standin
keytool -exportcert -alias standin -keystore $d/keystore.p12 -storepass standin -file $d/standin.crt
keytool -importcert -noprompt -alias standin -file $d/standin.crt -keystore $d/truststore.p12 -storetype PKCS12 -storepass standin
printf '127.0.0.1 localhost backend.example upload-server.example\n' > $d/hosts
