/*
 * Scans the clipped RDF_NODE data files of every control file of that table and tracks the minimum
 * and maximum of the LAT and LON columns. It then writes one tab-separated line: min lon, max lon,
 * min lat, max lat, width, height, each divided by 100000.0. Nothing is filtered, and all work
 * happens in the constructor.
 */
package com.velvorix.clipper.filter;

import com.nokia.rdf_installer.ControlFile;
import com.nokia.rdf_installer.Table;
import com.nokia.rdf_installer.clip.Filter;

import java.io.BufferedReader;
import java.io.Writer;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * We don't filter anything in clipped data folder.
 * Instead, we only determine layer boundaries and write it to the out file. 
 */
public class LayerBoundaryCalculationFilter extends Filter {
    public LayerBoundaryCalculationFilter(String source_file_path, String out_file_path, ControlFile layer_clipping_control_file, Map<String, Table> all_clipping_tables, int txt_format_version) throws Exception {
        super(null, source_file_path, out_file_path, txt_format_version);

        // Minimums start high and maximums low so the first row replaces them; with no rows the
        // start values are written unchanged, giving min above max and a negative width.
        long min_lat = 20000000L;
        long max_lat = -20000000L;
        long min_lon = 20000000L;
        long max_lon = -20000000L;

        long width = 0;
        long height = 0;

        Table node = all_clipping_tables.get("RDF_NODE");

        for(ControlFile cf: node.getControlFiles().values()) {
            for(String cdf: cf.clipping_clippedDatafiles) {
                try(BufferedReader r = getReader(cdf)) {
                    String line;
                    Pattern p = Pattern.compile("\t");
                    int lat_index = node.getColumnIndex("LAT");
                    int lon_index = node.getColumnIndex("LON");

                    while((line = r.readLine()) != null) {
                        // Limit -1 keeps trailing empty fields so indexes stay aligned; an empty
                        // or non-numeric LAT or LON makes Long.valueOf throw
                        // NumberFormatException.
                        String[] values = p.split(line, -1);
                        min_lat = Math.min(min_lat, Long.valueOf(values[lat_index]));
                        max_lat = Math.max(max_lat, Long.valueOf(values[lat_index]));
                        min_lon = Math.min(min_lon, Long.valueOf(values[lon_index]));
                        max_lon = Math.max(max_lon, Long.valueOf(values[lon_index]));
                    }
                }
            }
        }

        width = max_lon - min_lon;
        height = max_lat - min_lat;

        try(Writer w = getWriter(out_file_path)) {
            // For example, min_lon 1234567 is written as 12.34567.
            w.write(Double.toString(min_lon / 100000.0));
            w.write("\t");
            w.write(Double.toString(max_lon / 100000.0));
            w.write("\t");
            w.write(Double.toString(min_lat / 100000.0));
            w.write("\t");
            w.write(Double.toString(max_lat / 100000.0));
            w.write("\t");
            w.write(Double.toString(width / 100000.0));
            w.write("\t");
            w.write(Double.toString(height / 100000.0));
            w.write("\n");
        }

        // cnt is set to 1 for the single output line.
        cnt = 1;
    }
}
