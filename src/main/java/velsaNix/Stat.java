package velsaNix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import libs.Config;
import libs.IO;
import libs.Sort;
import libs.Write;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.exception.NullArgumentException;
import org.apache.commons.math3.exception.NumberIsTooSmallException;
import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.inference.TTest;

/**
 * t-test, multiple correction
 *
 */
public class Stat {
	
	/**
	 * Get the indexes from the matrix to select a specific group only.
	 * @param primarySplit : Vars.grpString split on #
	 * @param i : The index of group to grab in primarySplit
	 * @return int[0]:start index (inclusive) within a line to get the information from
	 * int[1]:end index (inclusive) within a line to get the information from
	 */
	private static int[] getStartEnd(String[] primarySplit, int i){
		int start = 0;
		for (int jj = 0; jj < i; jj++){
			String[] group = primarySplit[jj].split(":");
			start += group.length;
		}
		start++; //First element is the feature name description ex microRNA_name
		int end = (start + primarySplit[i].split(":").length)-1;
		int[] back = new int[2];
		back[0] = start;
		back[1] = end;
		return back;
	}
	/**
	 * Make all the pairwise comparison stats
	 * @param matrix Matrix file with the values of all samples
	 * @param groupString not used, the groups are taken from Vars.grpString
	 * @param outbase output base
	 * @param hasHeader does the matrix file has a header
	 */
	public static boolean makeStat(String matrix, String groupString, String outbase, boolean hasHeader){
		String[] primarySplit = Vars.grpString.split("#");
		if (primarySplit.length < 2){
			return false;			
		}
		for (int i = 0; i < primarySplit.length-1; i++){
			String[] group1 = primarySplit[i].split(":");
			/*
			 * Get the indexes from the matrix to select a specific group only.
			 */
			int[] coo1 = getStartEnd(primarySplit, i);
			// Group i's values are read once and reused against every later group j.
			Map<String, double[]> count1 = extractFromMatrix(matrix, coo1[0], coo1[1], hasHeader);
			for (int j = (i+1); j < primarySplit.length; j++){
				String[] group2 = primarySplit[j].split(":");
				/*
				 * Get the indexes from the matrix to select a specific group only.
				 */
				int[] coo2 = getStartEnd(primarySplit, j);
				int outer = i + 1;
				int inner = j + 1;
				/*
				 * A comparison needs at least 2 replicates per group, the FDR at least 3
				 */
				if (group1.length < 2 || group2.length < 2){
					IO.writeToCommandLineL1("Either group " + outer + " or group " + inner + " have less than 2 replicates (in isomiR summary). Will skip the comparison!");
				}else{
					Map<String, double[]> count2 = extractFromMatrix(matrix, coo2[0], coo2[1], hasHeader);
					// Vars.desc is indexed by group position, so it needs one entry per group.
					String outFile = outbase + "_" + Vars.desc[outer-1] + "_" + Vars.desc[inner-1]  + ".tmp";
					Write.writeString(outFile, "name\tmean_" + Vars.desc[outer-1] + "\tstdev_" + Vars.desc[outer-1] +"\tmean_" + Vars.desc[inner-1] + "\tstdev_" + Vars.desc[inner-1] + "\tp", false);
					int count = 0;
					TTest t = new TTest();
					for (String key:count1.keySet()){
						if (count2.containsKey(key)){
							try{
								double mean1 = StatUtils.mean(count1.get(key));
								double mean2 = StatUtils.mean(count2.get(key));
								double variance1 = -1;
								double variance2 = -1;
								double std1 = 0;
								double std2 = 0;
								double p = -1;
								// When both means are 0, no test is run and p stays -1, so the row
								// is not written.
								if (group1.length >= 2 && group2.length >= 2 && (!(mean1 == 0 && mean2 == 0))){
									// StatUtils.variance is the sample (n-1) variance.
									// homoscedasticTTest pools the two variances.
									variance1 = StatUtils.variance(count1.get(key), mean1);
									variance2 = StatUtils.variance(count2.get(key), mean2);
									std1 = Math.sqrt(variance1);
									std2 = Math.sqrt(variance2);
									p = t.homoscedasticTTest(count1.get(key),count2.get(key));
								}
								
								// Only rows with a computed p are written. A NaN p also fails this
								// comparison and is left out.
								if (p >= 0){
									String outStr = key + "\t" + mean1 + "\t" + std1 + "\t" + mean2 + "\t" + std2 + "\t" + p;
									Write.writeString(outFile, outStr, true);
									// count is the number of tests written, and it is passed to
									// the FDR correction.
									count++;
								}
							}catch (NullArgumentException e){
							}catch (NumberIsTooSmallException e){
							}catch (MaxCountExceededException e){
							}
						}
					}
					// Column 5 is p (name, mean1, std1, mean2, std2, p), sorted ascending.
					Sort.sortListSmaller2Bigger(outFile, 5, true);
					// The FDR correction runs only with 3 or more replicates in both groups.
					// Otherwise the sorted p-value table is kept as the .ttest file.
					if (group1.length < 3 || group2.length < 3){
						File o = new File(outFile);
						o.renameTo(new File(outFile.replaceAll("\\.tmp$", ".ttest")));
					}else{
						/*
						 * With at least 3 replicates per group -> also calculate FDR
						 */
						IsoMiRs.applyMultipleCorrectionFDR(outFile, count, 5);
					}
				}
				
			}
			
		}
		return true;
	}
	
	public static Map<String, double[]> extractFromMatrix(String file, int startColumn, int endColumn, boolean hasHeader){
		Map<String, double[]> back = new Hashtable<String, double[]>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			if (hasHeader){
				reader.readLine();
			}
			String line = null;
			while ((line = reader.readLine()) != null){
				double[] t = new double[endColumn-startColumn+1]; 
				String[] f = line.split("\t");
				int c = 0;
				for (int i = startColumn; i <= endColumn; i++){
					t[c] = Double.parseDouble(f[i]);
					c++;
				}
				// On duplicate names only the first row is kept.
				if (!back.containsKey(f[0])){
					back.put(f[0], t);
				}
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return back;
	}
	
	
	public static void makeSequencingStat(String input, String grpString, String statFile, String output,String[] desc){
		String[] primarySplit = grpString.split("#");
		Write.writeString(output, "Sample\traw reads\tadapter cleaned\treads in analysis\tunique reads in analysis\tgenome mapped reads\tunique reads mapped to genome", false);
		int c = 0;
		for (int i = 0; i < primarySplit.length; i++){
			String[] secSplit = primarySplit[i].split(":");
			for (int j = 0; j < secSplit.length; j++){
				String file = input + File.separator + secSplit[j] + File.separator + statFile;
				Config conf = new Config(file);
				StringBuilder sb = new StringBuilder();
				// desc is indexed by a running sample counter across all groups, so it needs one
				// entry per sample in grpString order.
				sb.append(desc[c]+"\t");
				c++;
				if (conf.isKey("readsRaw")){
					sb.append(conf.get("readsRaw").get(0)+"\t");
				}else{
					sb.append("---\t");
				}
				if (conf.isKey("readsAdapterFound")){
					sb.append(conf.get("readsAdapterFound").get(0)+"\t");
				}else{
					sb.append("---\t");
				}
				
				if (conf.isKey("reads")){
					// When "reads" or "readsUnique" hold two values, the second one is reported.
					if (conf.get("reads").size() >= 2){
						sb.append(conf.get("reads").get(1)+"\t");
					}else{
						sb.append(conf.get("reads").get(0)+"\t");
					}
				}else{
					sb.append("---\t");
				}
				if (conf.isKey("readsUnique")){
					if (conf.get("readsUnique").size() >= 2){
						sb.append(conf.get("readsUnique").get(1)+"\t");
					}else{
						sb.append(conf.get("readsUnique").get(0)+"\t");
					}
				}else{
					sb.append("---\t");
				}
				
				if (conf.isKey("readsRCgenomeMapped")){
					sb.append(conf.get("readsRCgenomeMapped").get(0)+"\t");
				}else{
					sb.append("---\t");
				}
				if (conf.isKey("readsURgenomeMapped")){
					sb.append(conf.get("readsURgenomeMapped").get(0));
				}else{
					sb.append("---");
				}
				Write.writeString(output, sb.toString(), true);
			}
		}
	}
}
