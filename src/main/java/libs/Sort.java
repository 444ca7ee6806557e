/*
 * Sorts a tab-separated numeric table on one column and writes it back to the same file.
 */
package libs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;

public class Sort {
	
	/**
	 * Sorts the tab-separated lines of the file in place, ascending by the number in the 0-based column
	 * @param header the first line is a header and stays first
	 */
	public static void sortListSmaller2Bigger(String file, int column, boolean header){
		try {
			List<String> lines = Files.readAllLines(Paths.get(file));
			// subList is a view of lines, so sorting rows reorders lines in place and the header
			// stays at index 0.
			List<String> rows = lines.subList(header ? 1 : 0, lines.size());
			// A field that is not a number throws NumberFormatException, which is not caught here.
			rows.sort(Comparator.comparingDouble(line -> Double.parseDouble(line.split("\t")[column])));
			Write.writeString(file, String.join("\n", lines), false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
