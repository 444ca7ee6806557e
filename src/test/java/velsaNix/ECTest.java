/*
 * Tests the paired, unpaired and per-microRNA EC statistics. Each test writes an iso.txt for every
 * sample of two groups into a temporary folder and reads back the rows written. Vars.grpString is
 * static and shared, so samples sets it before each EC call. Every expected value is log2 of a
 * group b sample's tag ratio over group a's ratio.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ECTest {
	
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Only these isomiR tags are requested, so each output has one block or file per tag.
	 */
	private static final String[] TAGS = {"lv3p", "NTA(A)"};
	private static final Set<String> HSA = Collections.singleton("hsa");
	
	/**
	 * Writes iso.txt for the groups a1:a2:a3 and b1:b2:b3 below folder (no folder level when it is null).
	 * Summed over hsa, every a sample has 400 total, 400 exact, 100 lv3p and 100 NTA(A) reads.
	 */
	private String samples(String folder) throws IOException {
		Vars.grpString = "a1:a2:a3#b1:b2:b3";
		for (String a:new String[]{"a1", "a2", "a3"}){
			// The mmu line adds nothing to the hsa sums, so with HSA the a samples give lv3p/exact
			// 100/400 = 0.25 and lv3p/total 100/400 = 0.25.
			write(a, folder, line("hsa-miR-1", 200, "exact=100;lv3p=50;NTA(A)=100"), line("hsa-miR-2", 200, "exact=300;lv3p=50"), line("mmu-miR-1", 100, "exact=10;lv3p=10"));
		}
		// b1 over hsa: total 200, exact 100, lv3p 100 and NTA(A) 50, so lv3p/exact is 1 and
		// log2(1/0.25) = 2.
		write("b1", folder, line("hsa-miR-1", 200, "exact=100;lv3p=100;NTA(A)=50"), line("mmu-miR-1", 100, "exact=10;lv3p=20"));
		write("b2", folder, line("hsa-miR-1", 400, "exact=100;lv3p=200;NTA(A)=400"), line("mmu-miR-1", 100, "exact=10"));
		write("b3", folder, line("hsa-miR-1", 100, "exact=50;lv3p=200;NTA(A)=100"), line("mmu-miR-1", 100, "exact=10;lv3p=20"));
		return tmp.getRoot().getPath();
	}
	
	private static String line(String microRNA, int reads, String isomiRs){
		// The microRNA name goes in column 0, the read total in column 2 and the isomiR string in
		// column 7; dots fill the other columns.
		return microRNA + "\t.\t" + reads + "\t.\t.\t.\t.\t" + isomiRs;
	}
	
	private void write(String sample, String folder, String... lines) throws IOException {
		// Files go to sample/folder/iso.txt, or to sample/iso.txt when folder is null.
		File dir = new File(tmp.getRoot(), folder == null ? sample : sample + File.separator + folder);
		dir.mkdirs();
		// A header line comes first, matching the header that the column positions in line assume.
		List<String> all = new ArrayList<>(Arrays.asList("ID\tx\treads\tx\tx\tx\tx\tisomiRs"));
		all.addAll(Arrays.asList(lines));
		Files.write(new File(dir, "iso.txt").toPath(), all);
	}
	
	/**
	 * The numbers after the first column of a line
	 */
	private static double[] numbers(String line){
		String[] f = line.split("\t");
		double[] back = new double[f.length-1];
		for (int i = 1; i < f.length; i++){
			back[i-1] = Double.parseDouble(f[i]);
		}
		return back;
	}
	
	/**
	 * The ECs on the line after the line head (tag and sample pairs)
	 */
	private static double[] ecs(List<String> lines, String head){
		// The head must match a whole line exactly, and the values are on the line after it.
		int i = lines.indexOf(head);
		assertTrue(head, i >= 0);
		return numbers(lines.get(i+1));
	}
	
	@Test
	public void makeECstatPerSamplePairedSumsTheSpeciesAsked() throws IOException {
		String path = samples("iso");
		String out = path + File.separator + "out";
		assertTrue(EC.makeECstatPerSamplePaired(path, "iso.txt", "iso", TAGS, out, HSA, true, true));
		List<String> lines = Files.readAllLines(Paths.get(out + "_1_2.txt"));
		assertEquals(4, lines.size());
		// against a's 0.25: lv3p/exact of b is 1, 2, 4 and NTA(A)/exact 0.5, 4, 2
		assertArrayEquals(new double[]{2, 3, 4}, ecs(lines, "lv3p\t0-0\t1-1\t2-2"), 1e-9);
		assertArrayEquals(new double[]{1, 4, 3}, ecs(lines, "NTA(A)\t0-0\t1-1\t2-2"), 1e-9);
		
		// canonical false, against a's 0.25: lv3p/total of b is 0.5, 0.5, 2 and NTA(A)/total 0.25, 1, 1
		assertTrue(EC.makeECstatPerSamplePaired(path, "iso.txt", "iso", TAGS, out + "Total", HSA, true, false));
		lines = Files.readAllLines(Paths.get(out + "Total_1_2.txt"));
		assertArrayEquals(new double[]{1, 1, 3}, ecs(lines, "lv3p\t0-0\t1-1\t2-2"), 1e-9);
		assertArrayEquals(new double[]{0, 2, 2}, ecs(lines, "NTA(A)\t0-0\t1-1\t2-2"), 1e-9);
		
		// With groups of 3 and 2 samples no pairing exists, so the paired method returns false.
		Vars.grpString = "a1:a2:a3#b1:b2";
		assertFalse(EC.makeECstatPerSamplePaired(path, "iso.txt", "iso", TAGS, out + "Unequal", HSA, true, true));
	}
	
	@Test
	public void makeECstatPerSampleComparesLaterSamples() throws IOException {
		String path = samples(null);
		String out = path + File.separator + "out";
		// The null folder matches samples(null), which places iso.txt directly in each sample
		// folder.
		assertTrue(EC.makeECstatPerSample(path, "iso.txt", null, TAGS, out, HSA, true));
		List<String> lines = Files.readAllLines(Paths.get(out + "_1_2.txt"));
		assertEquals(4, lines.size());
		// sample k of a against sample l >= k of b gives b's EC of sample l: 2, 3, 4
		assertArrayEquals(new double[]{2, 3, 4, 3, 4, 4}, ecs(lines, "lv3p\t0-0\t0-1\t0-2\t1-1\t1-2\t2-2"), 1e-9);
	}
	
	@Test
	public void makeECstatPerSamplePairedPerElementTestsEachMicroRNA() throws IOException {
		String path = samples("iso");
		String out = path + File.separator + "out";
		// A null species set keeps mmu-miR-1 as well, and one file is written per tag.
		assertTrue(EC.makeECstatPerSamplePairedPerElement(path, "iso.txt", "iso", TAGS, out, null, true, true));
		assertTrue(new File(out + "_1_2_NTA(A).txt").exists());
		List<String> lines = Files.readAllLines(Paths.get(out + "_1_2_lv3p.txt"));
		// hsa-miR-2 is only in group 1 and mmu-miR-1 has no lv3p in b2: both are left out
		assertEquals(2, lines.size());
		// hsa-miR-1 of a has lv3p/exact 50/100 = 0.5, and b's ratios 1, 2 and 4 give ECs 1, 2 and
		// 3.
		assertTrue(lines.get(1).startsWith("hsa-miR-1\t"));
		// ECs 1, 2, 3: standard deviation sqrt(2/3); t = 2*sqrt(3) with 2 degrees of freedom, p = 1 - t/sqrt(t²+2)
		assertArrayEquals(new double[]{2, Math.sqrt(2.0/3), 1 - Math.sqrt(6.0/7), 1, 2, 3}, numbers(lines.get(1)), 1e-9);
		
		// canonical false: lv3p/total of a is 0.25, of b 0.5, 0.5, 2
		assertTrue(EC.makeECstatPerSamplePairedPerElement(path, "iso.txt", "iso", TAGS, out + "Total", null, true, false));
		lines = Files.readAllLines(Paths.get(out + "Total_1_2_lv3p.txt"));
		assertEquals(2, lines.size());
		// Fields 3 to 5 are the per-sample ECs after the mean, standard deviation and p; for a,
		// 50/200 = 0.25, so b's 0.5, 0.5 and 2 give 1, 1 and 3.
		assertArrayEquals(new double[]{1, 1, 3}, Arrays.copyOfRange(numbers(lines.get(1)), 3, 6), 1e-9);
	}
}
