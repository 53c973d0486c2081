/*
 * Checked exception that carries only a message.
 */
package solvotix.tsweb.juergenwagner;

public class ChannelException extends Exception {
	public ChannelException(String message) {
		super(message);
	}
}
