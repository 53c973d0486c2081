/*
 * Callback through which the session hands over the loaded keymap and the drawing-order handler
 * once they exist.
 */
package solvotix.tsweb.juergenwagner;

import solvotix.tsweb.juergenwagner.channel.RdpOrderHandler;

// session events side of the RDP client: gets the keymap and the order handler
public interface ConnectionCallback {
	public void setKeymap(KeymapLoader keymap);

	public void setOrderHandler(RdpOrderHandler handler);
}
