package solvotix.tsweb.juergenwagner;

/**
 * Checked failure of the RDP connection that carries only a message.
 */
public class RdpException extends Exception {
	public RdpException(String message) {
		super(message);
	}
}
