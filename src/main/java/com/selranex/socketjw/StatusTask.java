/*
 * A timer task that prints the client counts, but only when the total in server.clients differs
 * from the previous run.
 */
package com.selranex.socketjw;

import java.util.TimerTask;

//prints the number of clients when it changes
public class StatusTask extends TimerTask {
	private final WebSocketServerHandler server;
	/**
	 * -1 never equals a size, so the first run always prints, even with zero clients.
	 */
	private int last=-1;

	public StatusTask(WebSocketServerHandler server){
		this.server=server;
	}

	@Override
	public void run(){
		final int n=server.clients.size();
		if(n!=last){
			last=n;
			System.out.println("Sessions: "+n+" (websocket "+server.pollClients.size()+", xhr "+server.rdpClients.size()+", tunnels "+(server.wsClients.size()+server.pollingJwClients.size())+")");
		}
	}
}
