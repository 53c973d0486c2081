/*
 * Registers a new polling tunnel client instead of an RDP client, then answers with its id.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

//tunnel xhr-polling request without an id: a new PollingJwClient; its id is the answer
public class PollJwSessionTask extends PollSessionTask {

	public PollJwSessionTask(HttpRequest req,WebSocketServerHandler server,ChannelHandlerContext ctx,String id){
		super(req,server,ctx,id);
	}

	@Override
	protected void register(){
		final PollingJwClient pc=new PollingJwClient(server,ctx,id);
		// The task is set before the client is put in the map, so a lookup by id never finds it
		// without a task.
		pc.task=new TaskHandle(pc);
		server.pollingJwClients.put(id,pc);
	}
}
