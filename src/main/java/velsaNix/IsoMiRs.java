/*
 * Reads a whole p-value table, adds step-up adjusted values as a last column, writes the result
 * under a .ttest name and deletes the input file.
 */
package velsaNix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import libs.Write;

public class IsoMiRs {
	
	/**
	 * Benjamini-Hochberg correction of a table with a header line and its rows sorted ascending by the p-value.
	 * Adds the column FDR, writes the table with .ttest in place of .tmp and removes the .tmp file.
	 * @param count the number of tests
	 * @param column 0-based column of the p-value
	 */
	public static void applyMultipleCorrectionFDR(String file, int count, int column){
		try {
			List<String> lines = Files.readAllLines(Paths.get(file));
			// From the last rank up: the FDR is the smallest p * count / rank at this or a later rank, at most 1
			double fdr = 1;
			for (int rank = lines.size()-1; rank > 0; rank--){
				double p = Double.parseDouble(lines.get(rank).split("\t")[column]);
				// Example with count 4 and p 0.01, 0.04, 0.045, 0.05: rank 4 gives 0.05, rank 3
				// 0.06 kept at 0.05, rank 2 0.08 kept at 0.05, rank 1 gives 0.04.
				fdr = Math.min(fdr, p*count/rank);
				lines.set(rank, lines.get(rank) + "\t" + fdr);
			}
			lines.set(0, lines.get(0) + "\tFDR");
			// The regex is anchored at the end, so only a final ".tmp" is removed and dots
			// elsewhere in the path stay.
			Write.writeString(file.replaceAll("\\.tmp$", "") + ".ttest", String.join("\n", lines), false);
			new File(file).delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
