/*
 * Keeps at most one TimerTask per client in a concurrent map; cancelTask removes and cancels that
 * task, and does nothing when none is registered.
 */
package com.selranex.socketjw;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

//timeout tasks of persistent clients
public class ClientScheduler {
	private final WebSocketServerHandler server;
	private final ConcurrentHashMap<BrowserClient,TimerTask> tasks=new ConcurrentHashMap<BrowserClient,TimerTask>();

	public ClientScheduler(WebSocketServerHandler server){
		this.server=server;
	}

	public void cancelTask(BrowserClient bc){
		final TimerTask t=tasks.remove(bc);
		if(t!=null){
			t.cancel();
		}
	}
}
