#!/bin/bash
# The start: runs the app on the phone stand-in (stubs/phone/stub/phone/Phone.java) with the backend stand-in up.
# usage: stubs/phone.sh [script-file]    commands from the file, else from standard input
# env: BUILD_DIR (default target) - the Maven build directory (-Dbuild.dir); JAVA_OPTS - more JVM options, which win
#      over the pom's (e.g. -Dstub.data=DIR, or -Dstub.addr=127.0.0.2 -Dstub.hosts=F -Djdk.net.hosts.file=F)
set -e
ROOT=$(cd "$(dirname "$0")/.." && pwd)
BUILD_DIR=${BUILD_DIR:-target}
case $BUILD_DIR in /*) ;; *) BUILD_DIR=$ROOT/$BUILD_DIR ;; esac
SCRIPT=
if [ -n "$1" ]; then
    SCRIPT=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
fi
cd "$ROOT"

# build when the runner is missing or older than a source
STAMP=$BUILD_DIR/test-classes/stub/phone/Phone.class
if [ ! -f "$STAMP" ] || [ -n "$(find src stubs pom.xml -newer "$STAMP" -print -quit)" ]; then
    mvn -B -q -Dbuild.dir="$BUILD_DIR" test-compile >&2
fi
CP_FILE=$BUILD_DIR/phone.classpath
if [ ! -f "$CP_FILE" ] || [ pom.xml -nt "$CP_FILE" ]; then
    mvn -B -q -Dbuild.dir="$BUILD_DIR" dependency:build-classpath -Dmdep.outputFile="$CP_FILE" -Dmdep.includeScope=test >&2
fi
CP=$BUILD_DIR/test-classes:$BUILD_DIR/classes:$(cat "$CP_FILE")
CP=$CP:$BUILD_DIR/test-aars/monitor/classes.jar:$BUILD_DIR/test-aars/espresso-idling-resource/classes.jar

# the JVM options of surefire's argLine in pom.xml, its ${...} filled from the pom's properties
prop() { sed -n "s:.*<$1>\(.*\)</$1>.*:\1:p" pom.xml | head -1; }
ARGS=$(prop argLine)
while [[ $ARGS =~ \$\{([A-Za-z0-9._-]+)\} ]]; do
    k=${BASH_REMATCH[1]}
    case $k in
        project.basedir) v=$ROOT ;;
        project.build.directory | build.dir) v=$BUILD_DIR ;;
        *) v=$(prop "$k") ;;
    esac
    ARGS=${ARGS//"\${$k}"/$v}
done
# the last of a repeated -D wins, so JAVA_OPTS go after the pom's options
exec java $ARGS $JAVA_OPTS ${SCRIPT:+-Dphone.script="$SCRIPT"} -cp "$CP" stub.phone.Phone
