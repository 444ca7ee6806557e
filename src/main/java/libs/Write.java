/*
 * Writes a whole string to a file, reporting an IOException only as a stack trace.
 */
package libs;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class Write {
	
	/**
	 * Writes the text and a line end to the file, appended when append is true, else in place of the file's content
	 */
	public static void writeString(String file, String text, boolean append){
		try {
			// With append false, FileWriter empties the file before writing.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, append));
			writer.write(text + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
