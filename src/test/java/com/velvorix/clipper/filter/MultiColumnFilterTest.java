/*
 * Runs MultiColumnFilter on a single line, which is kept because column 1 holds node 10. Columns 3
 * to 6 are repaired against the valid set: 2111 is not in it and takes 1112 from column 3, and 601
 * takes 501 from column 5. The empty first field must survive the split and the rejoin.
 */
package com.velvorix.clipper.filter;

import static org.junit.Assert.assertEquals;

import com.nokia.rdf_installer.clip.FilterReference;
import com.velvorix.clipper.RdfClipper;
import com.velvorix.clipper.condition.FixedReferenceListCondition;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiColumnFilterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void patchedLineKeepsItsEmptyFirstField() throws Exception {
		File source = tmp.newFile("in.txt");
		File target = new File(tmp.getRoot(), "out.txt");
		Files.write(source.toPath(), Arrays.asList("\t10\t11\t1112\t2111\t501\t601"));
		FixedReferenceListCondition condition = new FixedReferenceListCondition(new FilterReference("nodes", new String[]{"10" }), new int[]{1 });

		// The filter does all its work in the constructor, so the target is complete once it
		// returns.
		new MultiColumnFilter(condition, source.getPath(), target.getPath(), 1, false, new FilterReference("valid", new String[]{"1112", "501" }), new int[]{3, 4, 5, 6 }, RdfClipper.CLIP_TYPE_ISO_COUNTRY_CODE);

		assertEquals(Arrays.asList("\t10\t11\t1112\t1112\t501\t501"), Files.readAllLines(target.toPath()));
	}
}
