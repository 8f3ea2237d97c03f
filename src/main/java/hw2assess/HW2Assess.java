package hw2assess;

import generic.GenericAssess;

/**
 * Assesses homework 2: its suite HW2Test, in passive-run, on the submission.
 */
public class HW2Assess extends GenericAssess {

	public static void main(String args[]) {
		(new HW2Assess()).assessSuite("HW2Test");
	}

}
