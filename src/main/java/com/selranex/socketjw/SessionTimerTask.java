/*
 * A timer task that, on each run, checks both client maps and ends every client whose browser side
 * is closed and whose last touch is older than its timeout. With a 60000 ms timeout, a client last
 * touched 61 s ago is ended, and one touched 59 s ago waits for a later run.
 */
package com.selranex.socketjw;

import java.util.TimerTask;

//closes clients whose browser has been gone longer than their timeout, with their remote session
public class SessionTimerTask extends TimerTask {
	private final WebSocketServerHandler server;

	public SessionTimerTask(WebSocketServerHandler server){
		this.server=server;
	}

	@Override
	public void run(){
		try{
			for(final BrowserClient bc:server.pollClients.values()){
				check(bc);
			}
			for(final BrowserClient bc:server.rdpClients.values()){
				check(bc);
			}
		}catch(Exception e){
			System.out.println("SessionTimerTask: "+e);
		}
	}

	private void check(BrowserClient bc){
		if(bc.isClosed() && System.currentTimeMillis()-bc.lastTouch()>bc.getTimeout()){
			System.out.println("Session timeout: "+bc);
			// Read before closeClient so the remote session can still be disconnected afterwards.
			final RemoteClient rc=bc.getClient();
			server.closeClient(bc);
			if(rc!=null){
				rc.disconnect();
			}
		}
	}
}
