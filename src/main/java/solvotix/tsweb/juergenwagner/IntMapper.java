/*
 * Contract that maps one int to another through setSequence.
 */
package solvotix.tsweb.juergenwagner;

public interface IntMapper {
	public int setSequence(int sequence);
}
