package velsaNix;

/**
 * Settings that a caller sets before running a job
 */
public class Vars {
	/**
	 * The groups of samples: groups separated by #, the sample names of a group by :, e.g. s1:s2:s3#s4:s5:s6
	 */
	public static String grpString;
	/**
	 * One name per group, in the order of grpString
	 */
	public static String[] desc;
}
