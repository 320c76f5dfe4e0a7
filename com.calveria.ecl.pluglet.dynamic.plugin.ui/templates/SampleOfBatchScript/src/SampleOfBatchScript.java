import com.calveria.ecl.pluglet.scripting.CLIApplication;

/**
 * Batch script: run from the command line, it prints its arguments.
 */
public class SampleOfBatchScript extends CLIApplication.AbstractBatchScript {

	@Override
	public void main(String[] args) throws Exception {
		// Prints one argument per line; with no arguments nothing is printed.
		for (String arg : args) {
			System.out.println(arg);
		}
	}

	@Override
	public void usage() {
		printUsage("[arguments...]");
		// Blank line between the usage line and the description.
		System.out.println();
		System.out.println("Prints its arguments.");
	}

}
