/*
 * Runs MultiConditionFilter, which keeps a line only when every condition of a MultiCondition
 * holds on its own column, and counts the lines it keeps.
 */
package com.velvorix.clipper.filter;

import static org.junit.Assert.assertEquals;

import com.nokia.rdf_installer.clip.FilterReference;
import com.velvorix.clipper.condition.FixedReferenceListCondition;
import com.velvorix.clipper.condition.MultiCondition;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiConditionFilterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void keepsLinesThatMatchEveryCondition() throws Exception {
		File source = tmp.newFile("in.txt");
		// The out folder does not exist yet, so the writer must create it.
		File target = new File(tmp.getRoot(), "out/out.txt");
		// Traced: "1 x a" passes both conditions; "1 x b" fails on the third column; "2 x a" fails
		// on the first; "a x 1" has the values in the wrong columns; the four-field line still
		// passes.
		Files.write(source.toPath(), Arrays.asList("1\tx\ta", "1\tx\tb", "2\tx\ta", "a\tx\t1", "1\ty\ta\tz"));
		// the conditions pair with the columns in the order given: the third column, then the first
		MultiCondition condition = new MultiCondition(new FixedReferenceListCondition(new FilterReference("third", new String[]{"a" }), new int[]{2 }));
		condition.addCondition(new FixedReferenceListCondition(new FilterReference("first", new String[]{"1" }), new int[]{0 }));

		// The constructor reads the source and writes the target before returning.
		MultiConditionFilter filter = new MultiConditionFilter(condition, source.getPath(), target.getPath(), 1);

		assertEquals(Arrays.asList("1\tx\ta", "1\ty\ta\tz"), Files.readAllLines(target.toPath()));
		// The count equals the two lines written.
		assertEquals(2, filter.getResultCount());
	}
}
