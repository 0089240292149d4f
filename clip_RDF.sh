#!/bin/sh
# Starts the RDF clipper; build it first with "mvn -B package". No arguments open the window.
dir=$(dirname "$0")
exec java -cp "$dir/target/classes:$dir/target/lib/*" com.velvorix.clipper.RdfClipper "$@"
