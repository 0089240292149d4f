@echo off
rem Starts the RDF clipper; build it first with "mvn -B package". No arguments open the window.
java -cp "%~dp0target\classes;%~dp0target\lib\*" com.velvorix.clipper.RdfClipper %*
