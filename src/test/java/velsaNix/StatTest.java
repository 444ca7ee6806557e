/*
 * Tests Stat.makeStat on a small matrix of four groups, checking which files are written, the
 * headers, the order by p, the p and FDR values and a standard deviation, and that a single group
 * fails. A second test checks the per-sample table that makeSequencingStat builds from key=value
 * statistics files. Both set the static Vars fields that the expected names depend on.
 */
package velsaNix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StatTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	@Test
	public void makeStatWritesSortedTtestsWithFDR() throws IOException {
		File matrix = tmp.newFile("matrix.txt");
		// The groups are A = a, b, c; B = d, e, f; C = g, h; and D = i. Row z is all zeros.
		Files.write(matrix.toPath(), Arrays.asList("name\ta\tb\tc\td\te\tf\tg\th\ti",
				"r1\t1\t2\t3\t4\t5\t6\t1\t3\t9",
				"r2\t1\t2\t3\t2\t3\t4\t2\t4\t9",
				"r3\t1\t2\t3\t3\t4\t5\t5\t7\t9",
				"r4\t1\t2\t3\t4\t5\t7\t0\t2\t9",
				"z\t0\t0\t0\t0\t0\t0\t0\t0\t0"));
		Vars.grpString = "a:b:c#d:e:f#g:h#i";
		Vars.desc = new String[]{"A", "B", "C", "D"};
		// A dot in a folder's name stays in the path of every file
		File dir = tmp.newFolder("run.1");
		String out = dir + File.separator + "out";
		// The expected file names and header columns come from Vars.desc set above.
		assertTrue(Stat.makeStat(matrix.getPath(), null, out, true));
		// D has 1 replicate: none of its pairs is written, and no .tmp file is left
		String[] files = dir.list();
		Arrays.sort(files);
		assertArrayEquals(new String[]{"out_A_B.ttest", "out_A_C.ttest", "out_B_C.ttest"}, files);
		
		List<String> ab = Files.readAllLines(Paths.get(out + "_A_B.ttest"));
		assertEquals("name\tmean_A\tstdev_A\tmean_B\tstdev_B\tp\tFDR", ab.get(0));
		// Two-sided p of t with 4 degrees of freedom: 1 - sqrt(x)*(3-x)/2, x = t²/(t²+4); t² is 13.5, 10, 6 and 1.5
		double p1 = 1 - Math.sqrt(27.0/35)*39/35;
		double p4 = 1 - Math.sqrt(5.0/7)*8/7;
		double p3 = 1 - Math.sqrt(3.0/5)*6/5;
		double p2 = 1 - Math.sqrt(3.0/11)*15/11;
		// A larger t² gives a smaller p, so the rows are in ascending order of p: r1 (13.5), r4
		// (10), r3 (6), r2 (1.5).
		String[] order = {"r1", "r4", "r3", "r2"};
		double[] p = {p1, p4, p3, p2};
		// p * 4 / rank, then the minimum from the last rank up: r1 takes p4 * 4 / 2
		double[] fdr = {p4*2, p4*2, p3*4/3, p2};
		// z, whose two means are 0, is left out
		assertEquals(5, ab.size());
		for (int i = 0; i < 4; i++){
			String[] f = ab.get(i+1).split("\t");
			assertEquals(order[i], f[0]);
			assertEquals(p[i], Double.parseDouble(f[5]), 1e-12);
			assertEquals(fdr[i], Double.parseDouble(f[6]), 1e-12);
		}
		// Row 2 is r4, where B is 4, 5, 7 with mean 16/3; the squared deviations sum to 42/9, and
		// dividing by n-1 = 2 gives a variance of 7/3.
		assertEquals(Math.sqrt(7.0/3), Double.parseDouble(ab.get(2).split("\t")[4]), 1e-12);
		
		// C has 2 replicates: no FDR column
		List<String> ac = Files.readAllLines(Paths.get(out + "_A_C.ttest"));
		assertEquals("name\tmean_A\tstdev_A\tmean_C\tstdev_C\tp", ac.get(0));
		assertEquals(5, ac.size());
		
		// With only one group there is no pair to test, so makeStat returns false.
		Vars.grpString = "a:b:c";
		assertFalse(Stat.makeStat(matrix.getPath(), null, out, true));
	}
	
	@Test
	public void makeSequencingStatWritesARowPerSample() throws IOException {
		// reads and readsUnique appear twice in s1, and the expected row takes the last values,
		// 700 and 250.
		Files.write(new File(tmp.newFolder("s1"), "stat.txt").toPath(), Arrays.asList("readsRaw=1000", "readsAdapterFound=900",
				"reads=800", "reads=700", "readsUnique=300", "readsUnique=250", "readsRCgenomeMapped=600", "readsURgenomeMapped=200"));
		Files.write(new File(tmp.newFolder("s2"), "stat.txt").toPath(), Arrays.asList("readsRaw=500", "readsAdapterFound=450",
				"reads=400", "readsRCgenomeMapped=300", "readsURgenomeMapped=100"));
		String out = tmp.getRoot() + File.separator + "stat.tsv";
		// s3 has no statistics file
		Stat.makeSequencingStat(tmp.getRoot().getPath(), "s1:s2#s3", "stat.txt", out, new String[]{"one", "two", "three"});
		// A key missing from a sample's file (s2's readsUnique) or a missing file (s3) shows as
		// "---".
		assertEquals(Arrays.asList("Sample\traw reads\tadapter cleaned\treads in analysis\tunique reads in analysis\tgenome mapped reads\tunique reads mapped to genome",
				"one\t1000\t900\t700\t250\t600\t200",
				"two\t500\t450\t400\t---\t300\t100",
				"three\t---\t---\t---\t---\t---\t---"), Files.readAllLines(Paths.get(out)));
	}
}
