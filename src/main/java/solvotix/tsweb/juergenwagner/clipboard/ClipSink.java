/*
 * Gives handlers the session context, the shared clipboard state and the outgoing write channel.
 */
package solvotix.tsweb.juergenwagner.clipboard;

import solvotix.tsweb.juergenwagner.RdpContext;

public interface ClipSink {
	public RdpContext getContext();

	public void write(byte data[], int length);

	public ClipboardState getState();
}
