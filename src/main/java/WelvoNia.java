/*
 * Command-line entry point that needs exactly one argument and passes the whole argument array to
 * the main method of the matching homework assessor.
 */
import hw1assess.HW1Assess;

import hw2assess.HW2Assess;

import hw3assess.HW3Assess;

/**
 * Assessment utility.
 * 
 */
public class WelvoNia { 

  /** Main method. Switch and delegate to the appropriate
      assessment's main method.

      Arguments: first argument (ONLY!)
     "hw1" = HW1 verifier code.
     "hw2" = HW2 verifier code.
     "hw3" = HW3 verifier code.
  */
    public static void main(String[] args) {
  	if (args.length != 1 || !args[0].matches("hw[123]")) {
  	    System.err.println("Argument: hw1, hw2 or hw3");
  	    System.exit(1);
  	}
  	if (args[0].equals("hw1")) { HW1Assess.main(args); }
  	if (args[0].equals("hw2")) { HW2Assess.main(args); }
  	if (args[0].equals("hw3")) { HW3Assess.main(args); }
  	System.exit(0);
    }
    
}
