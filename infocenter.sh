#!/usr/bin/env bash
# Starts an Eclipse help server (infocenter) on Equinox, in the foreground, with this plug-in and the
# example welcome plug-in installed: http://localhost:$PORT/help/welcomeFinder (PORT defaults to 8080).
set -eu
cd "$(dirname "$0")"
PORT=${PORT:-8080}
plugin=target/com.ibm.ccl.welcome.finder-1.0.0.jar
# (re)builds the plug-in when it is missing or older than its sources
if [ ! -f $plugin ] || [ -n "$(find pom.xml plugin.xml META-INF src/main -newer $plugin)" ]; then
	mvn -B -q -DskipTests package
fi
run=$PWD/target/infocenter
mkdir -p "$run/lucene"
# the lucene jars carry no OSGi headers: wrap each as the bundle that org.eclipse.help.base requires
for jar in target/bundles/lucene-*.jar; do
	name=$(basename "$jar" .jar)
	version=${name##*-}
	name=${name%-*}
	out=$run/lucene/$name.jar
	[ -f "$out" ] || java -jar target/biz.aQute.bnd-7.0.0.jar wrap -b "org.apache.lucene.${name#lucene-}" -v "$version" -o "$out" "$jar"
done
bundles=
for bundle in target/bundles/*.jar "$run"/lucene/*.jar $plugin example; do
	case $bundle in */org.eclipse.osgi-*) continue ;; esac
	if [ -d "$bundle" ]; then manifest=$(cat "$bundle/META-INF/MANIFEST.MF"); else manifest=$(unzip -p "$bundle" META-INF/MANIFEST.MF); fi
	grep -q '^Bundle-SymbolicName:' <<<"$manifest" || continue
	start=@start
	# fragments are not started; the help server starts Jetty itself (started eagerly, it opens a second server)
	if grep -q '^Fragment-Host:' <<<"$manifest"; then start=; fi
	case $bundle in */org.eclipse.equinox.http.jetty-*) start= ;; esac
	bundles+=${bundles:+,}reference\\:file\\:$(realpath "$bundle")$start
done
mkdir -p "$run/configuration"
cat > "$run/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.help.base.infocenterApplication
server_port=$PORT
INI
exec java -jar target/bundles/org.eclipse.osgi-*.jar -configuration "$run/configuration" -clean -consoleLog -data "$run/workspace"
