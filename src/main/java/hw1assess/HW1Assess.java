package hw1assess;

import generic.GenericAssess;

/**
 * Assesses homework 1: its suite HW1Test, in passive-run, on the submission.
 */
public class HW1Assess extends GenericAssess {

	public static void main(String args[]) {
		(new HW1Assess()).assessSuite("HW1Test");
	}

}
