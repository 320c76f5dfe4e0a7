#!/usr/bin/env bash
# Pluglets launcher: assembles target/eclipse/ (the pinned Eclipse 4.30 bundles, the project's bundles and
# the stand-ins of stubs/) and starts Equinox on it.
#
#   ./pluglets.sh ide   [-data <workspace>] [eclipse args]     the Eclipse IDE workbench (under xvfb-run without DISPLAY)
#   ./pluglets.sh cli   [-data <workspace>] -pluglet <bundle> -script <class> [args]   the scripting command line
#   ./pluglets.sh ant   [-data <workspace>] -buildfile <file> [targets]                Ant (org.eclipse.ant.core.antRunner)
#   ./pluglets.sh debug [-data <workspace>] -hostname <h> -port <p> [-project a;b]     the remote debug tool
#   ./pluglets.sh assemble                                    only assembles target/eclipse/
#
# Environment: PLUGLETS_VMARGS (extra JVM arguments, e.g. a JDWP agent), AB_PORT_FILE (where the AB.exe stand-in
# writes PlugletServer's port; default target/eclipse/socket.port). The exit code is the application's.
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
install=$root/target/eclipse
plugins=$install/plugins
hook=com.calveria.ecl.pluglet.plugin.dynamic.hookadaptor.fragment

assemble() {
	if ! ls "$plugins"/com.calveria.ecl.pluglet.*.jar >/dev/null 2>&1; then
		(cd "$root" && mvn -B -q -DskipTests package)
	fi
	[ -f "$install/.assembled" ] && [ "$install/.assembled" -nt "$plugins" ] && return 0
	local wrap=$install/wrap bnd=$install/wrap/biz.aQute.bnd-7.1.0.jar
	# the non-OSGi jars of Maven Central, wrapped as the bundles the platform requires
	printf 'Import-Package: *;resolution:=optional\nExport-Package: *;version=${Bundle-Version}\n' >"$wrap/wrap.bnd"
	w() { java -jar "$bnd" wrap -f -p "$wrap/wrap.bnd" -b "$2" -v "$3" -o "$plugins/$2_$3.jar" "$wrap/$1"; }
	w batik-css-1.17.jar org.apache.batik.css 1.17.0
	w batik-util-1.17.jar org.apache.batik.util 1.17.0
	w batik-i18n-1.17.jar org.apache.batik.i18n 1.17.0
	w batik-constants-1.17.jar org.apache.batik.constants 1.17.0
	w xmlgraphics-commons-2.9.jar org.apache.xmlgraphics 2.9.0
	w xml-apis-ext-1.3.04.jar org.eclipse.orbit.xml-apis-ext 1.3.4
	w jdom-1.1.3.jar org.jdom 1.1.3
	w hamcrest-core-1.3.jar org.hamcrest.core 1.3.0
	w junit-4.13.2.jar org.junit 4.13.2
	w icu4j-3.8.jar com.ibm.icu 3.8.0
	# Ant as org.eclipse.ant.core finds it: a bundle holding lib/ant.jar and lib/ant-launcher.jar
	local ant=$wrap/ant
	rm -rf "$ant" && mkdir -p "$ant/lib" "$ant/META-INF"
	cp "$wrap"/ant-1.10.14.jar "$ant/lib/ant.jar" && cp "$wrap"/ant-launcher-1.10.14.jar "$ant/lib/ant-launcher.jar"
	{
		printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.ant\nBundle-Version: 1.10.14\n'
		printf 'Bundle-ClassPath: lib/ant.jar,lib/ant-launcher.jar\nExport-Package: '
		for j in "$ant"/lib/*.jar; do unzip -Z1 "$j"; done | grep '\.class$' | sed 's|/[^/]*$||; s|/|.|g' | sort -u \
			| sed 's/$/;version="1.10.14"/' | paste -sd, | fold -w 70 | sed '2,$s/^/ /'
	} >"$ant/META-INF/MANIFEST.MF"
	(cd "$ant" && jar cfm "$plugins/org.apache.ant_1.10.14.jar" META-INF/MANIFEST.MF lib)
	# EMF Transaction 1.1 (2007) asks Platform.getJobManager(), gone from core.runtime 3.30: Job.getJobManager() is the same call
	local tx=$wrap/tx
	rm -rf "$tx" && mkdir -p "$tx" && (cd "$tx" && unzip -q "$plugins/transaction-1.1.0-v200706131240.jar" 'org/eclipse/emf/transaction/util/Lock*.class' \
		&& perl -0777 -pi -e 's|\x00\x21org/eclipse/core/runtime/Platform|\x00\x21org/eclipse/core/runtime/jobs/Job|g' org/eclipse/emf/transaction/util/Lock*.class \
		&& jar uf "$plugins/transaction-1.1.0-v200706131240.jar" org)
	# the framework and its extension under the names the launcher looks for
	[ -f "$plugins/org.eclipse.osgi-3.18.600.jar" ] && mv "$plugins/org.eclipse.osgi-3.18.600.jar" "$plugins/org.eclipse.osgi_3.18.600.v20231110-1900.jar"
	[ -f "$plugins/$hook-1.0.0.jar" ] && mv "$plugins/$hook-1.0.0.jar" "$plugins/${hook}_1.0.0.jar"
	# PDE build (pluglet export) runs from a folder and starts the launcher bundle
	rm -rf "$plugins/org.eclipse.pde.build-3.12.200" && unzip -q -d "$plugins/org.eclipse.pde.build-3.12.200" "$plugins/org.eclipse.pde.build-3.12.200.jar"
	cp "$wrap/org.eclipse.equinox.launcher-1.6.600.jar" "$plugins/"
	# the stand-ins of the Windows helpers (eclipse.exe, utils/tcpvcon.exe, cmd, AB.exe) and the script templates
	cp -rp "$root"/stubs/bin/. "$install/"
	[ -d "$root/com.calveria.ecl.pluglet.dynamic.plugin.ui/templates" ] && cp -rp "$root/com.calveria.ecl.pluglet.dynamic.plugin.ui/templates" "$install/"
	touch "$install/.assembled"
}

# config.ini for one application: every bundle of plugins/, the project's own started
config() {
	local dir=$install/configuration/$1 bundles=()
	for f in "$plugins"/*.jar "$plugins"/*/; do
		f=${f%/} && [ -e "$f" ] || continue
		local n=${f##*/} s=""
		case $n in
			org.eclipse.osgi_*|${hook}_*|org.eclipse.pde.build-*.jar) continue ;;
			org.apache.felix.scr-*|org.eclipse.equinox.common-*) s="@2:start" ;;
			org.eclipse.core.runtime-*|org.eclipse.equinox.app-*|org.eclipse.equinox.event-*) s="@start" ;;
			com.calveria.ecl.pluglet.*) continue ;;
		esac
		bundles+=("reference:file:$n$s")
	done
	# the project's bundles last, in the order they are started: each looks up the services of the ones before it
	for n in ${own:-service.auto plugin.dynamic scripting dynamic.plugin.ui scripting.ant debug.tool}; do
		bundles+=("reference:file:com.calveria.ecl.pluglet.$n-1.0.0.jar@start")
	done
	rm -rf "$dir" && mkdir -p "$dir"
	{
		echo "osgi.bundles=$(IFS=,; echo "${bundles[*]}")"
		echo "osgi.bundles.defaultStartLevel=4"
		echo "osgi.framework.extensions=reference:file:$plugins/${hook}_1.0.0.jar"
		echo "eclipse.application=$2"
		echo "osgi.instance.area.default=$root/target/workspace"
	} >"$dir/config.ini"
	echo "$dir"
}

mode=${1:-}
[ $# -gt 0 ] && shift
case $mode in
	ide) app=org.eclipse.ui.ide.workbench ;;
	cli) app=com.calveria.ecl.pluglet.scripting.cli ;;
	ant) app=org.eclipse.ant.core.antRunner ;;
	debug) app=com.calveria.ecl.pluglet.debug.tool.application own=debug.tool ;; # the tool alone: no PlugletServer, no pluglets
	assemble) assemble; exit 0 ;;
	*) sed -n '2,13p' "$0" | sed 's/^# \{0,1\}//'; exit 2 ;;
esac
assemble
# a -configuration of the caller (eclipse.exe passes one) is replaced by an area of this mode and workspace
args=() data=""
while [ $# -gt 0 ]; do
	case $1 in
		-configuration) shift 2 ;;
		-data) data=$2; args+=("$1" "$2"); shift 2 ;;
		*) args+=("$1"); shift ;;
	esac
done
conf=$(config "$mode-$(echo "$data" | cksum | cut -d' ' -f1)" "$app")
export PATH=$install:$PATH AB_EXE=${AB_EXE:-AB.exe} AB_PORT_FILE=${AB_PORT_FILE:-$install/socket.port} PLUGLETS_LAUNCHER=$root/pluglets.sh
run=(java ${PLUGLETS_VMARGS:-} -jar "$install/wrap/org.eclipse.equinox.launcher-1.6.600.jar"
	-install "$install" -configuration "$conf" -clean -consoleLog)
if [ "$mode" = ide ] || [ "$mode" = debug ]; then
	if [ -z "${DISPLAY:-}" ]; then run=(xvfb-run -a -s "-screen 0 1280x900x24" "${run[@]}"); fi
fi
exec "${run[@]}" ${args[@]+"${args[@]}"}
