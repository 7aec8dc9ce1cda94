#!/bin/sh
# Makes the keys of the stand-in server (stubs/server/standin/StandInServer.java), once:
#   OUTDIR/keystore.p12   the server's key pair, CN=updates.example, for updates.example and
#                         cloud.mobilesecurity.example (system property standin.keystore)
#   OUTDIR/truststore.p12 its certificate, for the client (javax.net.ssl.trustStore),
#                         also as OUTDIR/standin.crt (PEM, e.g. for curl --cacert)
#   OUTDIR/hosts          both names on 127.0.0.1 (jdk.net.hosts.file)
# Password of both stores: changeit. Files that exist are kept. Usage: make-keys.sh OUTDIR
set -e
out=${1:?usage: make-keys.sh OUTDIR}
mkdir -p "$out"

if [ ! -f "$out/keystore.p12" ]; then
    rm -f "$out/truststore.p12"
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=updates.example -ext SAN=dns:updates.example,dns:cloud.mobilesecurity.example \
        -storetype PKCS12 -keystore "$out/keystore.p12" -storepass changeit -keypass changeit
fi

if [ ! -f "$out/truststore.p12" ]; then
    keytool -exportcert -alias standin -keystore "$out/keystore.p12" -storepass changeit -rfc -file "$out/standin.crt"
    keytool -importcert -noprompt -alias standin -file "$out/standin.crt" \
        -storetype PKCS12 -keystore "$out/truststore.p12" -storepass changeit
fi

if [ ! -f "$out/hosts" ]; then
    printf '127.0.0.1 updates.example\n127.0.0.1 cloud.mobilesecurity.example\n' > "$out/hosts"
fi
