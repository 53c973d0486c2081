/*
 * Checked exception that carries only a message.
 */
package solvotix.tsweb.juergenwagner;

public class ConnectionLostException extends Exception {
	public ConnectionLostException(String message) {
		super(message);
	}
}
