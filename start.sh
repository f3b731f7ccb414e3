#!/bin/sh
# Starts the Eclipse IDE workbench on $DISPLAY with this plug-in and example/ installed (run `mvn package` first).
# Usage: ./start.sh [workspace folder]
set -e
cd "$(dirname "$0")"; t=$PWD/target
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
rm -rf $t/example $t/batik; mkdir -p $t/example $t/batik/META-INF
"$JAVA_HOME/bin/javac" --release 21 -cp "$t/classes:$t/bundles/*" -d $t/example $(find example -name '*.java')
"$JAVA_HOME/bin/jar" cfm $t/example.jar example/META-INF/MANIFEST.MF -C example plugin.xml -C $t/example .
r=,reference:file:
b=$r$t/com.lorbezo.ui.browser-1.0.0.jar$r$t/example.jar$r$t/batik
for j in $t/bundles/*.jar; do
	case $j in
	*/batik-*|*/xmlgraphics-commons-*) unzip -oq $j -d $t/batik;;
	*/org.eclipse.osgi-*) ;;
	*/org.eclipse.equinox.common-*|*/org.apache.felix.scr-*|*/org.eclipse.equinox.event-*|*/*spifly*) b=$b$r$j@2:start;;
	*/org.eclipse.core.runtime-*) b=$b$r$j@start;;
	*) ! unzip -p $j META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName || b=$b$r$j;;
	esac
done
# The batik jars are plain jars: one bundle holds them all.
printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.19.0\nExport-Package: %s\nDynamicImport-Package: *\n' \
	"$(cd $t/batik && find org -name '*.class' | sed 's|/[^/]*$||' | sort -u | tr / . | paste -sd,)" > $t/batik/META-INF/MANIFEST.MF
exec "$JAVA_HOME/bin/java" -Dosgi.bundles=${b#,} -Dosgi.configuration.area=$t/configuration -jar $t/bundles/org.eclipse.osgi-*.jar \
	-clean -application org.eclipse.ui.ide.workbench -data "${1:-$t/workspace}" -consoleLog
