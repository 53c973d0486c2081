/*
 * A timer task that closes its client through the server unless cancelled was set first.
 */
package com.selranex.socketjw;

import java.util.TimerTask;

//closes a tunnel client whose browser did not come back (uniqueid) in time
public class TimerHandle extends TimerTask {
	public volatile boolean cancelled=false;
	private final BrowserClient client;

	public TimerHandle(BrowserClient client){
		this.client=client;
	}

	@Override
	public void run(){
		// The flag stops a run that has already begun, when Timer cancel comes too late to prevent
		// it.
		if(!cancelled){
			System.out.println("Tunnel not taken back, closed: "+client);
			client.getServer().closeClient(client);
		}
	}
}
