/*
 * Entry point: puts the group string and group names into Vars, then runs Stat.makeStat on the
 * matrix and output base.
 */
import velsaNix.Stat;
import velsaNix.Vars;

/**
 * Pairwise t-tests between the groups of a matrix file that starts with a header line.
 * Arguments: matrix outbase grpString names (one per group, joined by commas)
 */
public class Example {
	
	public static void main(String[] args){
		Vars.grpString = args[2];
		Vars.desc = args[3].split(",");
		Stat.makeStat(args[0], args[2], args[1], true);
	}
}
