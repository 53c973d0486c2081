/*
 * Run by a Timer, it sweeps the server's three client maps and the attachmentIds keys, removing
 * each client whose released flag is set.
 */
package com.selranex.socketjw;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

//purges released clients from the maps
public class CleanupTask extends TimerTask {
	private final WebSocketServerHandler server;

	public CleanupTask(WebSocketServerHandler server){
		this.server=server;
	}

	@Override
	public void run(){
		try{
			purge(server.pollClients);
			purge(server.rdpClients);
			purge(server.clients);
			for(final Iterator<BrowserClient> it=WebSocketServerHandler.attachmentIds.keySet().iterator();it.hasNext();){
				if(it.next().released){
					it.remove();
				}
			}
		}catch(Exception e){
			System.out.println("CleanupTask: "+e);
		}
	}

	private static void purge(Map<String,? extends BrowserClient> m){
		for(final Iterator<? extends BrowserClient> it=m.values().iterator();it.hasNext();){
			if(it.next().released){
				it.remove();
			}
		}
	}
}
