/*
 * Resumes a held-back flow once the browser channel can be written again.
 */
package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

//the browser channel is writable again: resume what was held back
public class InterestUpdateTask implements Runnable {
	private final BrowserClient bc;

	public InterestUpdateTask(ChannelHandlerContext ctx,BrowserClient bc,byte mode){
		this.bc=bc;
	}

	@Override
	public void run(){
		try{
			Channel remote=null;
			// Tunnel clients have a remote socket whose reads are turned back on.
			if(bc instanceof WebSocketJwClient){
				remote=((WebSocketJwClient)bc).remote;
			}
			else if(bc instanceof PollingJwClient){
				remote=((PollingJwClient)bc).remote;
			}
			// Without a remote, the session client, if any, is sent event 1 instead.
			if(remote!=null){
				if(remote.isOpen()){
					remote.setReadable(true);
				}
			}
			else if(bc.getClient()!=null){
				bc.getClient().sendEvent(1);
			}
		}catch(Exception e){
			System.out.println("InterestUpdateTask: "+e);
		}
	}
}
