package velsaNix;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import libs.IO;
import libs.IsoMiR;

import org.apache.commons.math3.stat.StatUtils;
import org.apache.commons.math3.stat.inference.TTest;

/**
 * Enrichment Comparison
 *
 */
public class EC {
	
	/**
	 * Every sample of group 1 is compared with the same sample of group 2
	 */
	public static boolean makeECstatPerSamplePaired(String path, String isoMiRFile, String folder, String[] tags, String outbase, Set<String> microRNAspecies, boolean header, boolean canonical){
		String[] primarySplit = Vars.grpString.split("#");
		if (primarySplit.length < 2){
			return false;			
		}
		// Concatenating a null folder does not throw in Java. The result is replaced below when
		// folder is null.
		String folderFile = folder + File.separator + isoMiRFile;
		if (folder == null){
			folderFile = isoMiRFile;
		}
		for (int i = 0; i < primarySplit.length-1; i++){
			for (int j = (i+1); j < primarySplit.length; j++){
				String[] group1 = primarySplit[i].split(":");
				String[] group2 = primarySplit[j].split(":");
				int outer = i + 1;
				int inner = j + 1;
				// Pairing needs equal group sizes. Returning here leaves files from earlier group
				// pairs already written.
				if (group1.length != group2.length){
					IO.warning("The group " + outer + " and the group " + inner + " do not have the same size. All groups must have the same size as this is a paired setup.");
					return false;
				}
				Map<String, List<Double>> map = new Hashtable<>();
				Map<String, String> headermap = new Hashtable<>();
				for (String tag:tags){
					StringBuilder sb = new StringBuilder();
					for (int ii = 0; ii < group1.length; ii++){
						int[] gr1 = getCanonicalAndIsoMiR(path + File.separator + group1[ii] + File.separator + folderFile, tag, microRNAspecies, header);
						int[] gr2 = getCanonicalAndIsoMiR(path + File.separator + group2[ii] + File.separator + folderFile, tag, microRNAspecies, header);
						if (canonical){
							if (gr1[2] > 0 && gr2[1] > 0 && gr1[1] > 0 && gr2[2] > 0){
								// EC is log2 of the isomiR-to-canonical ratio in group 2 over the
								// same ratio in group 1. For example, group 1 with 100 canonical
								// and 50 isomiR reads and group 2 with 100 and 100 gives
								// log2(100*100/(50*100)) = 1. The guard keeps all four counts
								// above zero, so the log argument is finite and positive.
								double ec = Math.log((double)gr2[2]*gr1[1]/((double)gr1[2]*gr2[1]))/Math.log(2.0);
								add(map, tag, ec);
								sb.append("\t" + ii + "-" + ii);
								System.out.println("comparison: " + ii + "-" + ii + " " + ec);
							}
						}else{
							if (gr1[2] > 0 && gr2[0] > 0 && gr1[0] > 0 && gr2[2] > 0){
								// Same formula with the total read count (index 0) as the
								// reference in place of the canonical count.
								double ec = Math.log((double)gr2[2]*gr1[0]/((double)gr1[2]*gr2[0]))/Math.log(2.0);
								add(map, tag, ec);
								sb.append("\t" + ii + "-" + ii);
								System.out.println("comparison: " + ii + "-" + ii + " " + ec);
							}
						}
					}
					headermap.put(tag, sb.toString());
				}
				writeOut(outbase + "_" + outer + "_" + inner +".txt", map, headermap);
			}
			
		}
		return true;
	}
	
	public static boolean makeECstatPerSamplePairedPerElement(String path, String isoMiRFile, String folder, String[] tags, String outbase, Set<String> microRNAspecies, boolean header, boolean canonical){
		String[] primarySplit = Vars.grpString.split("#");
		if (primarySplit.length < 2){
			return false;			
		}
		String folderFile = folder + File.separator + isoMiRFile;
		if (folder == null){
			folderFile = isoMiRFile;
		}
		
		for (String tag:tags){
			for (int i = 0; i < primarySplit.length-1; i++){
				for (int j = (i+1); j < primarySplit.length; j++){
					String[] group1 = primarySplit[i].split(":");
					String[] group2 = primarySplit[j].split(":");
					int outer = i + 1;
					int inner = j + 1;
					if (group1.length != group2.length){
						IO.warning("The group " + outer + " and the group " + inner + " do not have the same size. All groups must have the same size as this is a paired setup.");
						return false;
					}
					// A fresh map for each group pair and tag, so each output file holds only that
					// comparison.
					Map<String, double[]> map = new Hashtable<>();
					for (int ii = 0; ii < group1.length; ii++){
						Map<String,int[]> gr1 = getCanonicalAndIsoMiRPerElement(path + File.separator + group1[ii] + File.separator + folderFile, tag, microRNAspecies, header);
						Map<String,int[]> gr2 = getCanonicalAndIsoMiRPerElement(path + File.separator + group2[ii] + File.separator + folderFile, tag, microRNAspecies, header);
						for (String key:gr1.keySet()){
							if (gr2.containsKey(key)){
								if (canonical){
									// All four counts must be positive, so the log argument is
									// finite and positive before the EC is stored at position ii.
									if (gr1.get(key)[2] > 0 && gr2.get(key)[1] > 0 && gr1.get(key)[1] > 0 && gr2.get(key)[2] > 0){
										double ec = Math.log((double)gr2.get(key)[2]*gr1.get(key)[1]/((double)gr1.get(key)[2]*gr2.get(key)[1]))/Math.log(2.0);
										// Stores the EC at the pair's sample position. A pair
										// skipped above leaves NaN in its slot, which checkValues
										// later reads as "not calculable".
										add(map, key, ec, ii, group1.length);
									}
								}else{
									if (gr1.get(key)[2] > 0 && gr2.get(key)[0] > 0 && gr1.get(key)[0] > 0 && gr2.get(key)[2] > 0){
										double ec = Math.log((double)gr2.get(key)[2]*gr1.get(key)[0]/((double)gr1.get(key)[2]*gr2.get(key)[0]))/Math.log(2.0);
										add(map, key, ec, ii, group1.length);
									}
								}
							}
						}
						
					}
					writeOutPerElement(outbase + "_" + outer + "_" + inner + "_" + tag +".txt", map);
				}
				
			}
		}
		return true;
	}
	
	public static void writeOutPerElement(String file, Map<String, double[]> map){
		try {
			TTest t = new TTest();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write("microRNA\tmeanEC\tstdDev EC\tp-value\n"); 
			for (String microRNA:map.keySet()){
				double[] values = map.get(microRNA);
				/**
				 * Check if EC is calculable for every group combination
				 */
				if (!checkValues(values)){
					continue;
				}
				double mean = StatUtils.mean(values);
				if (values.length >= 2){
					double variance = StatUtils.populationVariance(values, mean);
					// One-sample test of the ECs against a mean of 0. It needs at least 2 values,
					// hence the length check.
					double pvalue = t.tTest(0, values);
					writer.write(microRNA + "\t" + mean + "\t" + Math.sqrt(variance) + "\t" + pvalue);
					for (double d:values){
						writer.write("\t" + d);
					}
					writer.write("\n");
				}
			}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false if any value is NaN, i.e. the EC could not be set for one of the sample pairs
	 */
	public static boolean checkValues(double[] test){
		for (double d:test){
			// Arrays from add() start as NaN, so NaN marks a sample pair with no EC.
			if (Double.isNaN(d)){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Every sample of group 1 is compared with the samples of group 2 at the same or a later position
	 */
	public static boolean makeECstatPerSample(String path, String isoMiRFile, String folder, String[] tags, String outbase, Set<String> microRNAspecies, boolean header){
		String[] primarySplit = Vars.grpString.split("#");
		if (primarySplit.length < 2){
			return false;			
		}
		String folderFile = folder + File.separator + isoMiRFile;
		if (folder == null){
			folderFile = isoMiRFile;
		}
		for (int i = 0; i < primarySplit.length-1; i++){
			for (int j = (i+1); j < primarySplit.length; j++){
				String[] group1 = primarySplit[i].split(":");
				String[] group2 = primarySplit[j].split(":");
				int outer = i + 1;
				int inner = j + 1;
				Map<String, List<Double>> map = new Hashtable<>();
				Map<String, String> headermap = new Hashtable<>();
				for (String tag:tags){
					StringBuilder sb = new StringBuilder();
					for (int ii = 0; ii < group1.length; ii++){
						// jj starts at ii, so only pairs at the same or a later position are
						// compared. Two groups of 3 give 6 comparisons: 0-0, 0-1, 0-2, 1-1, 1-2,
						// 2-2.
						for (int jj = ii; jj < group2.length; jj++){
						int[] gr1 = getCanonicalAndIsoMiR(path + File.separator + group1[ii] + File.separator + folderFile, tag, microRNAspecies, header);
						int[] gr2 = getCanonicalAndIsoMiR(path + File.separator + group2[jj] + File.separator + folderFile, tag, microRNAspecies, header);
						if (gr1[2] > 0 && gr2[1] > 0 && gr1[1] > 0 && gr2[2] > 0){
							double ec = Math.log((double)gr2[2]*gr1[1]/((double)gr1[2]*gr2[1]))/Math.log(2.0);
							add(map, tag, ec);
							sb.append("\t" + ii + "-" + jj);
							}
						}
					}
					headermap.put(tag, sb.toString());
				}
				writeOut(outbase + "_" + outer + "_" + inner +".txt", map, headermap);
			}
			
		}
		return true;
	}
	
	public static void writeOut(String file, Map<String, List<Double>> map, Map<String, String> headerMap){
		try {
			// Opened in append mode, so repeated runs with the same outbase accumulate rows.
			BufferedWriter writer = new BufferedWriter(new FileWriter(file, true));
				for (String s:map.keySet()){
					// One line with the tag and its pair labels, then one line with the tag and
					// its EC values in the same order.
					writer.write(s + headerMap.get(s) + "\n");
				
					writer.write(s);
					for (double d:map.get(s)){
						writer.write("\t" + d);
					}
					writer.write("\n");
				}
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	

	public static void add(Map<String, List<Double>> map, String key, Double value){
		if (map.containsKey(key)){
			map.get(key).add(value);
		}else{
			List<Double> t = new ArrayList<Double>();
			t.add(value);
			map.put(key, t);
		}
	}
	
	/**
	 * size fixes the array length on first insertion, its slots starting as NaN. index must be below it.
	 */
	public static void add(Map<String, double[]> map, String key, double value, int index, int size){
		if (map.containsKey(key)){
			map.get(key)[index] = value;
		}else{
			double[] t = new double[size];
			Arrays.fill(t, Double.NaN);
			t[index] = value;
			map.put(key, t);
		}
	}
	
	/**
	 * From isoMiR summary file create 3 integers that represent the summed read counts (total, canonical, isomiR tag) of the microRNAs being part of the analysis
	 */
	public static int[] getCanonicalAndIsoMiR(String file, String tag, Set<String> microRNAspecies, boolean header){
		int canonicalTotal = 0;
		int isoMiRtotal = 0;
		int rcTotal = 0;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;
			if (header){
				reader.readLine();
			}
			while ((line = reader.readLine()) != null){
				String[] f = line.split("\t");
				// The first three characters of the ID are the species prefix, so an ID shorter
				// than 3 characters throws. A null species set means no filtering.
				String spec = f[0].substring(0,3);
				if (microRNAspecies != null && !microRNAspecies.contains(spec)){
					continue;
				}
				int rc = Integer.parseInt(f[2]);
				Map<String,String> isomap = IsoMiR.makeIsoMirMap(f[7]);
				double v = 0;
				double e = 0;
				if (isomap.containsKey(tag)){
					v = Double.parseDouble(isomap.get(tag));
				}
				if (isomap.containsKey("exact")){
					e = Double.parseDouble(isomap.get("exact"));
				}
				// Compound assignment narrows to int after each addition, so fractional counts are
				// truncated on the running sum: 2 + 1.5 gives 3.
				canonicalTotal += e;
				isoMiRtotal += v;
				rcTotal += rc;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		int[] back = new int[3];
		back[0] = rcTotal;
		back[1] = canonicalTotal;
		back[2] = isoMiRtotal;
		return back;
	}
	/**
	 * From isoMiR summary file create 3 integer array that represents the read counts (total, canonical, isomiR tag) of every microRNA being part of the analysis
	 * @return Map<MicroRNA Ids, int[]microRNA_IsomiR_ReadCount) where the integer array size == 3
	 */
	public static Map<String,int[]> getCanonicalAndIsoMiRPerElement(String file, String tag, Set<String> microRNAspecies, boolean header){
		Map<String,int[]> back = new Hashtable<>();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line = null;
			if (header){
				reader.readLine();
			}
			while ((line = reader.readLine()) != null){
				String[] f = line.split("\t");
				String spec = f[0].substring(0,3);
				if (microRNAspecies != null && !microRNAspecies.contains(spec)){
					continue;
				}
				int rc = Integer.parseInt(f[2]);
				Map<String,String> isomap = IsoMiR.makeIsoMirMap(f[7]);
				int v = 0;
				int e = 0;
				if (isomap.containsKey(tag)){
					// Counts are parsed as integers here, so a decimal value throws an unchecked
					// NumberFormatException that is not caught.
					v = Integer.parseInt(isomap.get(tag));
				}
				if (isomap.containsKey("exact")){
					e = Integer.parseInt(isomap.get("exact"));
				}
				int[] cc = new int[3];
				cc[0] = rc;
				cc[1] = e;
				cc[2] = v;
				// Only the first line of a duplicated ID is kept.
				if (!back.containsKey(f[0])){
					back.put(f[0], cc);
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return back;
	}
}
