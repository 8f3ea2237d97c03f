package hw3assess;

import generic.GenericAssess;

/**
 * Assesses homework 3: its suite HW3Test, in passive-run, on the submission.
 */
public class HW3Assess extends GenericAssess {

	public static void main(String args[]) {
		(new HW3Assess()).assessSuite("HW3Test");
	}

}
