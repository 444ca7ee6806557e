/*
 * Reads a file's key=value lines into a map from each key to the list of its values. A failed read
 * only prints a warning, so the map may be empty or hold just the lines read so far.
 */
package libs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The key=value lines of a file. A key on several lines keeps all its values, in file order.
 */
public class Config {
	
	private Map<String, List<String>> map = new Hashtable<>();
	
	public Config(String file){
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = reader.readLine()) != null){
				int eq = line.indexOf('=');
				// Lines without '=' are skipped, and so are lines that start with '=', since their
				// key would be empty; the value is everything after the first '=' and may itself
				// contain '='.
				if (eq > 0){
					map.computeIfAbsent(line.substring(0, eq), k -> new ArrayList<String>()).add(line.substring(eq+1));
				}
			}
			reader.close();
		} catch (IOException e) {
			IO.warning("Could not read " + file);
		}
	}
	
	public boolean isKey(String key){
		return map.containsKey(key);
	}
	
	public List<String> get(String key){
		// Returns null for a key that no line had.
		return map.get(key);
	}
}
