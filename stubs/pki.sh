#!/usr/bin/env bash
# Stand-in PKI for runs on this machine (not part of the app): makes a CA and a server certificate for
# privador-mdm.ru, its subdomains, the APK download host apk-store.example and 127.0.0.1 in target/pki, as PKCS12 for the backend stand-in, PEM for
# mosquitto, a truststore with the CA and a hosts file that points the names at loopback.
# Run by Maven (exec-maven-plugin, generate-test-resources); kept when already made.
set -euo pipefail
OUT=${1:-target/pki}
PASS=changeit
[ -s "$OUT/truststore.p12" ] && [ "$OUT/hosts" -nt "$0" ] && exit 0
mkdir -p "$OUT" && cd "$OUT"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Privador Test CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" \
  -keyout ca.key -out ca.pem 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/CN=privador-mdm.ru" -keyout server.key -out server.csr 2>/dev/null
cat > server.ext <<EXT
basicConstraints=CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment
extendedKeyUsage=serverAuth
subjectAltName=DNS:privador-mdm.ru,DNS:*.privador-mdm.ru,DNS:api.privador-mdm.ru,DNS:mqtt.privador-mdm.ru,DNS:cdn.privador-mdm.ru,DNS:apk-store.example,DNS:localhost,IP:127.0.0.1
EXT
openssl x509 -req -in server.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 825 -extfile server.ext -out server.pem 2>/dev/null
openssl pkcs12 -export -name server -in server.pem -inkey server.key -certfile ca.pem -passout pass:$PASS -out server.p12
rm -f truststore.p12
keytool -importcert -noprompt -alias privador-test-ca -file ca.pem -keystore truststore.p12 -storetype PKCS12 -storepass $PASS >/dev/null
printf '127.0.0.1 localhost privador-mdm.ru api.privador-mdm.ru mqtt.privador-mdm.ru cdn.privador-mdm.ru apk-store.example\n' > hosts
