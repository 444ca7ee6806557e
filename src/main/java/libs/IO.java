/*
 * Prints warnings, with a prefix, to standard error, and plain messages to standard output.
 */
package libs;

/**
 * Messages to the command line
 */
public class IO {
	
	public static void warning(String message){
		System.err.println("WARNING: " + message);
	}
	
	public static void writeToCommandLineL1(String message){
		System.out.println(message);
	}
}
