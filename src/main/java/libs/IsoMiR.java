/*
 * Splits an isomiR summary string into tag and count pairs.
 */
package libs;

import java.util.Hashtable;
import java.util.Map;

public class IsoMiR {
	
	/**
	 * Turns the isomiR column of an isoMiR summary line, tag=count pairs joined by ; (e.g. exact=120;lv3p=30;NTA(A)=4),
	 * into a map from tag to count. The tag exact is the canonical read count.
	 */
	public static Map<String,String> makeIsoMirMap(String isomiRs){
		Map<String,String> back = new Hashtable<>();
		for (String pair:isomiRs.split(";")){
			String[] f = pair.split("=");
			// Pieces without exactly one '=' are dropped, such as the empty piece from ";;" or
			// "a=b=c"; a repeated tag keeps its last count.
			if (f.length == 2){
				back.put(f[0], f[1]);
			}
		}
		return back;
	}
}
