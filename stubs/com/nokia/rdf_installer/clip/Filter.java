// Stand-in for the RDF installer library (not served by any registry): only the members this project calls.
package com.nokia.rdf_installer.clip;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Base of the file filters: subclasses do their work in the constructor and count it in cnt.
 * A path ending in ".gz" is read and written gzipped; text is UTF-8.
 */
public abstract class Filter {
	protected long cnt = 0;

	/**
	 * The subclasses open their files themselves, so the arguments are not kept here.
	 */
	public Filter(Condition condition, String sourcePath, String targetPath, int txtFormatVersion) {
	}

	public static BufferedReader getReader(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		if (path.endsWith(".gz")) {
			in = new GZIPInputStream(in);
		}
		return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
	}

	public static Writer getWriter(String path) throws IOException {
		File parent = new File(path).getAbsoluteFile().getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(path);
		if (path.endsWith(".gz")) {
			out = new GZIPOutputStream(out);
		}
		return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
	}

	public long getResultCount() {
		return cnt;
	}
}
