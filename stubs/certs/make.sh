#!/bin/sh
# Regenerates the stand-in server's TLS material (for the record; the outputs are kept in the repository).
# Stand-in CA, server certificate (127.0.0.1 / localhost), client certificate, 20 years each, and the BKS
# keystores the app opens from its assets: mars/ (the passwords MarsUtil and HttpUtil name).
# Needs openssl, keytool and mvn (for org.bouncycastle:bcprov-jdk18on from Maven Central).
set -eu
cd "$(dirname "$0")"
BC_VERSION=1.86
DAYS=7300
BC_JAR="$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/$BC_VERSION/bcprov-jdk18on-$BC_VERSION.jar"
[ -f "$BC_JAR" ] || mvn -q dependency:get -Dartifact=org.bouncycastle:bcprov-jdk18on:$BC_VERSION
rm -rf mars ca.* server.* client.*
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT

openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days $DAYS -keyout ca.key -out ca.crt \
  -subj "/O=custservice stand-in/CN=custservice stand-in CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign"
sign() { # name subject extensions
  openssl req -new -newkey rsa:2048 -nodes -sha256 -keyout "$1.key" -out "$tmp/$1.csr" -subj "$2"
  printf '%s\n' "$3" > "$tmp/$1.ext"
  openssl x509 -req -sha256 -days $DAYS -in "$tmp/$1.csr" -CA ca.crt -CAkey ca.key -CAcreateserial \
    -CAserial "$tmp/ca.srl" -extfile "$tmp/$1.ext" -out "$1.crt"
}
sign server "/O=custservice stand-in/CN=127.0.0.1" "basicConstraints=CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment
extendedKeyUsage=serverAuth
subjectAltName=IP:127.0.0.1,DNS:localhost"
sign client "/O=custservice stand-in/CN=client1" "basicConstraints=CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment
extendedKeyUsage=clientAuth"
openssl pkcs12 -export -inkey client.key -in client.crt -certfile ca.crt -name client1 \
  -keypbe PBE-SHA1-3DES -certpbe PBE-SHA1-3DES -macalg sha1 -passout pass:changeit -out "$tmp/client.p12"

bks() { # dir ca-password client-password
  mkdir -p "$1"
  keytool -importcert -noprompt -alias ca -file ca.crt -keystore "$1/ca.bks" -storetype BKS -storepass "$2" \
    -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BC_JAR"
  keytool -importkeystore -noprompt -srckeystore "$tmp/client.p12" -srcstoretype PKCS12 -srcstorepass changeit \
    -srcalias client1 -destalias client1 -destkeystore "$1/client1.bks" -deststoretype BKS \
    -deststorepass "$3" -destkeypass "$3" \
    -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BC_JAR"
}
chmod 644 ./*.key ./*.crt
bks mars SERVER_KEYSTORE_PASSWORD CLIENT_KEYSTORE_PASSWORD
