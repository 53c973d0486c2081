/*
 * Checked exception carrying only a message; it adds nothing to Exception's behaviour.
 */
package solvotix.tsweb.juergenwagner.nla;

// Network Level Authentication (CredSSP) failed
public class NlaException extends Exception {
	public NlaException(String message) {
		super(message);
	}
}
