package com.selranex.socketjw;

import com.enzip;
import com.vpnsoft.vpn.Vpn;
import com.vpnsoft.vpn.clip.ClipState;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;

import solvotix.tsweb.juergenwagner.Rdesktop;
import solvotix.tsweb.juergenwagner.clipboard.ChannelHandler2;

//Implementation of the Runnable interface, for processing large request methods in Thread
final class RequestTask implements Runnable {
	
    private ChannelHandlerContext ctx;
    private HttpRequest request;
    private MessageEvent event;    
    private WebSocketServerHandler server;
    private String uri;
    private boolean isHttp;
    
    private RdpClient session = null;
    
	@Override
	public final void run() {
    	//Process this request:	
		if(isHttp) {
            //Plain http transport of a session
    		
    		if( this.session == null ){
    			server.startPollingSession(this.ctx, this.request);
    		    releaseReferences();
    			return;
    		}   	    
    	    
    		if(request.getMethod() == HttpMethod.GET){
    			//ATTACH SESSION TO THIS CONNECTION.
    			RdpClient s = this.session;
    			synchronized(s.lock){
    				s.primaryContext = this.ctx;
    				s.ctx = this.ctx;
    				s.touch();
    				//ANSWER AT ONCE WHEN OUTPUT WAITS, ELSE THE NEXT SCRIPT ANSWERS
    				s.sendPending();
    			}

    		    //REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER: 
    		    releaseReferences();
    			return;
    		} else if(request.getMethod() == HttpMethod.POST){
    			
    			//Enter data into pending rdp session
				HttpRequest r = (HttpRequest)ctx.getChannel().getAttachment();
				ctx.getChannel().setAttachment(null);
				if( r == null ){
		    		try{
		    			ctx.getChannel().close(); 
		    			}catch(Throwable tx){}
		    		//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
		    		releaseReferences();
		    		return;
				}	    			    		
	    		QueryStringDecoder queryStringDecoder = new QueryStringDecoder("/?" + request.getContent().toString(CharsetUtil.UTF_8));
	    		Map<String, List<String>> params = queryStringDecoder.getParameters();
	    		
	    		List<String> data = params.get("data");
	    		if( data != null ){
	    			this.session.sendMessage(data.get(0));
	    		}

	    		//ATTACH THIS CONNECTION FOR NEW DATA THAT SHOULD BE SENT
	    		this.session.pollContext = this.ctx;
	    		
	    		//RESPOND
	    		HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
	    		
				resp.headers().add("Access-Control-Allow-Origin","*");	    						
		    	if( !this.session.responded ){
		    		if( this.session.pendingData != null ){
						this.session.responded = true;
		    		}
		    	}		    	
				resp.headers().add("Content-Type", "text/plain; charset=UTF-8");
		        // Decide whether to close the connection or not.	       
				boolean keepAlive = HttpHeaders.isKeepAlive(request);
				if (keepAlive) {
					resp.headers().add(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE); 					
				} else {
		            // Tell the client we're going to close the connection.
		            HttpHeaders.setKeepAlive(resp, false);					
		        }				
				resp.setContent(ChannelBuffers.copiedBuffer("", CharsetUtil.UTF_8));
	    		
	    		// Set 'Content-Length' header
				HttpHeaders.setContentLength(resp, resp.getContent().readableBytes());	    		
		    	try{
		    		Channel ch = ctx.getChannel();
			    	if( ch.isOpen() ){
				    	ChannelFuture wf = ch.write(resp);
				    	if(!keepAlive){
				    		wf.addListener(ChannelFutureListener.CLOSE);
				    	}
			    	}else if( ch.isConnected() ){
			    		try{ ch.close(); }catch(Exception tx){}				    		
			    	}
		    	}catch(Exception tx){
		    		try{
		    			ctx.getChannel().close(); 
		    			}catch(Exception tx2){}
		    	}				
	    	}
    		//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
    		releaseReferences();
    		return;
	    }
		
		//Check if this is a username / password request:
		int lpwIdx = this.uri.indexOf(WebSocketServerHandler.lpwPath);
		
		//Commands
		int cliIdx = this.uri.indexOf(WebSocketServerHandler.cliPath);
		
				
		String data = "";
		String temp;
		
		if( cliIdx >= 0 ){
			//Clipboard or quit request
			BrowserClient c;
			int pasteRequest = 0;
			try{
				data = this.uri.substring(cliIdx + WebSocketServerHandler.cliPath.length() + 1);
				if( this.uri.indexOf(WebSocketServerHandler.cliPath+"P") >= 0 ){
					if( data.endsWith("67") )
						data = data.substring(0,data.length()-2);
					else if( data.endsWith("88") ){
						data = data.substring(0,data.length()-2);
						pasteRequest = 2;
					}
				}
				data = new String( com.selranex.socketjw.codec.Base64Encoder.decode( data ) );
			}catch(Exception tx){
				data = "a";
			}
			
			
			c = this.server.clients.get(data);
			String dr = "";
			boolean closing = false;
			if( c != null ){
				if( this.uri.indexOf(WebSocketServerHandler.cliPath+"S") >= 0 ){				
					//Simple check for keepAlive	
					if( !c.isActive() ){
						dr = "ALIVE";
						try{ c.setActive(true); }catch(Exception tx){}
					}						
				} else if( this.uri.indexOf(WebSocketServerHandler.cliPath+"P") >= 0 ){
					//Clipboard				
					if( c.getClient() instanceof Rdesktop ){
						try{
							ChannelHandler2 c2 = ((Rdesktop)c.getClient()).session.cipher;
							if( c2 != null ){
								if( !c2.waiting ){
									synchronized(c2.lock){
										if( c.listener() != null && c.getClient().isConnected() ){
											c2.waiting = true;
											c2.requested = true;
											if( pasteRequest != 2 ){
												c.listener().pressKeyName("!.!C");
												c.listener().releaseKeyName(":.:C");
											}else{
												c.listener().pressKeyName("!.!X");
												c.listener().releaseKeyName(":.:X");
											}
											if( c2.waiting ){
												c2.lock.wait( c2.isLegacyServer() ? 4000 : 2000 );
												c2.waiting = false;
											}
											dr = c2.clipText;
											c2.clipText = "";
										}
									}
									if( dr.length() <= 0 ){
										//Take clipboard from rdp stream:
										temp = c2.textClip((String) null);
										if( temp.length() > 1 ){
											dr = temp.substring(1);
											dr = "CLIP_PILCT" + dr;
										}
									}
								}
							}
						}catch(Exception tx){System.out.println("Error getting clip: " + tx.getMessage());}						
					} else if( c.getClient() instanceof Vpn ){
						//Clipboard				
						try{
							ClipState cs = ((Vpn)c.getClient()).clipState;
							if( cs != null ){
								if( !cs.waiting ){
									synchronized(cs.lock){
										if( c.listener() != null && c.getClient().isConnected() ){
											cs.waiting = true;
											cs.requested = true;
											if( pasteRequest != 2 ){
												c.listener().pressKeyName("!.!C");
												c.listener().releaseKeyName(":.:C");
											}else{
												c.listener().pressKeyName("!.!X");
												c.listener().releaseKeyName(":.:X");
											}
											if( cs.waiting ){
												cs.lock.wait( cs.isReady() ? 4000 : 2000 );
												cs.waiting = false;
											}
											dr = cs.clipText;
											cs.clipText = "";
										}
									}								
								} 
							}
						}catch(Exception tx){System.out.println("Error getting clip vnc: " + tx.getMessage());}						
					}
				} else if( this.uri.indexOf( WebSocketServerHandler.cliPath+"C") >= 0  ){
					closing = true;
					try{Thread.sleep(500);}catch(Exception tx){}
					//Disconnect by closing the browser window
					if( !c.isPersistent() && !(c instanceof RdpClient) ){
						server.writeResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN) );
						releaseReferences();
						return;
					}
					System.out.println("DISCONN BY BROWSER FROM PARENT: " + c);
					dr = "CLOSING";
					try{
						if( c.getClient() != null ){
							if( c.getClient() instanceof Rdesktop ){
								Rdesktop r = (Rdesktop) c.getClient();
								r.disconnectSession(r.session.channelManager);
							}else c.getClient().disconnect();							
						}
					}catch(Exception tx){}
					try{ c.getServer().closeClient( c ); }catch(Exception cx){}					
				} else if( this.uri.indexOf(WebSocketServerHandler.cliPath+"Q") >= 0 ){
					closing = true;
					try{Thread.sleep(500);}catch(Exception tx){}
					System.out.println("DISCONN INIT BY BROWSER FRAME: " + c);
					dr = "ALIVE";
					try{
						if( c.getClient() != null ){
							if( c.getClient() instanceof Rdesktop ){
								Rdesktop r = (Rdesktop) c.getClient();
								r.disconnectSession(r.session.channelManager);
							}else c.getClient().disconnect();							
						}
					}catch(Exception tx){}
					try{ c.getServer().closeClient( c ); }catch(Exception cx){}
				}	    	    
			}
			if( dr.length() == 0 )
				dr = "CLIP_PILCTIA==";			
	    	HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);		    	
			resp.headers().add("Access-Control-Allow-Origin","*");	
	    	
			resp.headers().add("Content-Type", "text/plain; charset=UTF-8");
	        
			boolean keepAlive = HttpHeaders.isKeepAlive(request);
			if (keepAlive && !closing) {							
				resp.headers().add(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE); 					
			} else {
				keepAlive = false;
	            HttpHeaders.setKeepAlive(resp, false);	
			}
			resp.setContent(ChannelBuffers.copiedBuffer(dr, CharsetUtil.UTF_8));
    		
    		// Set 'Content-Length' header		
			HttpHeaders.setContentLength(resp, resp.getContent().readableBytes());
	    	
	    	Channel ch = this.ctx.getChannel();
	    	if( ch.isOpen() ){
		    	ChannelFuture wf = ch.write(resp);
		    	if(!keepAlive){
		    		wf.addListener(ChannelFutureListener.CLOSE);
		    	}
	    	}else if( ch.isConnected() ){
	    		try{ ctx.getChannel().close(); }catch(Exception ct){}
	    	}    	
	    	
	    	//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
	    	releaseReferences();
			return;
		}
		//Timer how long this takes:
		long temptm = System.nanoTime();
		
		int silIdx = this.uri.indexOf(WebSocketServerHandler.silPath);		
		if( silIdx >= 0 ){
			data = this.uri.substring(silIdx + WebSocketServerHandler.silPath.length());
		
			try{
				data = new String( com.selranex.socketjw.codec.Base64Encoder.decode( data ), "UTF-8" );
			}catch(Exception tx){
				data = "a";
			}
			
			if( data.indexOf(";server=;timing=") == -1 ){
				//WITH SERVER & timing 
				String sa;
				int j = data.indexOf(";server=");
				if( j >= 0 ){
					sa = data.substring( j + 8);
					int timingIdx = sa.lastIndexOf(";timing=");
					if( timingIdx >= 0 ) timingIdx += 8 + j;							
					
					if( timingIdx >= 0 && timingIdx > 8 + j ){
						sa = data.substring(j + 8, timingIdx);
						
						data = data.substring(0,j) + ";server=" + data.substring(timingIdx);
						try {
							String loginUri = this.uri.substring(0, silIdx + WebSocketServerHandler.silPath.length()) + com.selranex.socketjw.codec.Base64Encoder.encode(data.getBytes("UTF-8"));							
							
							//A server was selected:							
							this.server.upgradeToProxyHandler(ctx, event, request, sa, loginUri);
							
							//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
							releaseReferences();
							return;
						}catch(Exception zx1){}
					}			
				}
			}			
			try{				
				Thread thread = new Thread(new UserLookupTask(ctx, data, server, request, temptm), "WebSocketServerHandler.getUser Thread");
				thread.start();
			}catch(Throwable tc){
				System.out.println("Thread error: " + tc.getMessage());
			}
			//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
			releaseReferences();
			return;
		}
		
		int jwgIdxOff = 0;		
		int jwgIdx = this.uri.indexOf( WebSocketServerHandler.jwnPath );		
		if( jwgIdx < 0 ){
			jwgIdx = this.uri.indexOf( WebSocketServerHandler.jwgPath );
			if( jwgIdx >= 0 ) 
				jwgIdxOff = 1;
		}
		
		if( jwgIdx >= 0 ){
			//A SPECIFIC FILE IS REQUESTED:
			String pin = this.uri.substring(0,jwgIdx);
			String pout = this.uri.substring(jwgIdx + ( jwgIdxOff == 0 ? WebSocketServerHandler.jwnPath.length() : WebSocketServerHandler.jwgPath.length() ));
			if( pin.endsWith("/") || pout.startsWith("/") ){
				this.uri = pin + pout;
			}else{
				this.uri = pin + "/" + pout;
			}
			
			if( this.uri.endsWith(".jwnxyz") )
				this.uri = this.uri.substring( 0, this.uri.length() - 7 );
			else if( ( jwgIdx = this.uri.indexOf(".jwnxyz?")) >= 0 )
				this.uri = this.uri.substring( 0, jwgIdx ) + this.uri.substring( jwgIdx + 7 );
			
			
			request.setUri(this.uri);
			//THE CONNECTION STAYS A RELAY TO THE FILE SERVER: THE PAGE MUST NOT SEND ANOTHER REQUEST ON IT
			HttpHeaders.setKeepAlive(request, false);
			String rf = org.jboss.netty.example.http.a.f.decodeUriPath( this.uri );
			
			 //find last path seperator:
	        int i = rf.lastIndexOf("/");
	        int j = -1;
	        //Check separator
	        if( i >= 0 ) 
	        	j = i;
	        i = rf.lastIndexOf("\\");
	        if( j > i ) 
	        	i = j;
	        //Cut off later path
			if( i >= 0 ) rf = rf.substring( i + 1 );
			this.server.upgradeToStreamHandler(ctx, event, request, rf, jwgIdxOff == 1);
			//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
			releaseReferences();
			return;
		}
		
		int subIdx = this.uri.indexOf( WebSocketServerHandler.subPath +"?");
		if( subIdx >= 0 ){
			//Daemon requests to register						
			data = this.uri.substring(subIdx + WebSocketServerHandler.subPath.length() + 1);
			WebSocketServerHandler.handleRegistration(this.ctx, data );
			//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
			releaseReferences();
			return;
		}
		
		int zipIdx = this.uri.indexOf(WebSocketServerHandler.zipPath);
		if( zipIdx >= 0 ){
			HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			HttpHeaders.setKeepAlive(resp, false);
			//INJECT FILE INTO EXISTING JAR
			data = this.uri;			
			try{
				data = URLDecoder.decode(data, "UTF-8");
			}catch(UnsupportedEncodingException ue){
				try{
					data = URLDecoder.decode(data, "ISO-8859-1");
				}catch(UnsupportedEncodingException xe){}
			}
			int i = data.indexOf(WebSocketServerHandler.zipPath);
			int j;
			boolean success = false;
			if( ( temp = data.substring( i + WebSocketServerHandler.zipPath.length() )).length() > 0 && (j = temp.indexOf("?")) >= 0 ){
				String par1 = "";
				String par2 = "";
				String query = temp.substring(j +1 );
				if( query.indexOf("&") >= 0 ){
					String[] params = query.split("&");
					for( i = 0; i < params.length; i++ ){
						if( params[i].startsWith("file=") )
							par1 = params[i].substring(5);
						else if( params[i].startsWith("add=") )
							par2 = params[i].substring(4);
					}
					if( par1.length() > 0 && par2.length() > 0 ){
						String sep = File.separator;
						par1 = TextUtil.replaceAll(TextUtil.replaceAll(par1, "\\", sep), "/", sep);
						String jarBase = NSIOServer.getBaseDir() + sep+NSIOServer.webSubFolderPath;
						String jarPath = jarBase + par1;
						jarPath = TextUtil.replaceAll(jarPath, sep+sep,sep);
						byte[] a_content = isInsideDir(TextUtil.replaceAll(jarBase, sep+sep,sep), jarPath) ? enzip.packJar(jarPath,par2) : null;
						if( a_content != null ){
							resp.headers().add("Content-Type", "application/java-archive");							
							resp.setContent(ChannelBuffers.copiedBuffer( a_content ));
							HttpHeaders.setContentLength(resp, resp.getContent().readableBytes());
							success = true;
						}
					}
				}
			}
			if( !success ){
				resp.headers().add("Content-Type", "text/plain; charset=UTF-8");
				resp.setContent(ChannelBuffers.copiedBuffer( "FAILED TO INJECT", CharsetUtil.UTF_8));
				HttpHeaders.setContentLength(resp, resp.getContent().readableBytes());				
			}
	
			Channel ch = this.ctx.getChannel();
	    	if( ch.isOpen() ){
		    	ChannelFuture wf = ch.write(resp);
		    	wf.addListener(ChannelFutureListener.CLOSE);
	    	}else if( ch.isConnected() ){
	    		//DISCONNECTED
	    		try{ ch.close(); }catch(Exception tx){}
	    	}
	    	//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
	    	releaseReferences();
			return;
		}
		
		if( lpwIdx >= 0 ){
			//Username Password request:
			String done = "", password="",webpassword="", domain="";
			int i, j;

			try{
				//CHECK FOR OLD HANDLES TIMED OUT
				//AND REMOVE THEM IF STALE FOR > 120 SECS: 
				long millis = System.currentTimeMillis();
	
				for(Enumeration<String> handles = NSIOServer.dataCache.keys(); handles.hasMoreElements() ;){
					Object[] users = NSIOServer.dataCache.get((String)handles.nextElement());
					if( users.length > 2 ){
						long diff = millis - (Long)users[1];
						if( diff > 120000 ) //If older than 2 minutes remove handle
							NSIOServer.dataCache.remove( (String)users[2] );
					}
				}					
			}catch(Exception tx){}
			
			HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			HttpHeaders.setKeepAlive(resp, false);
			//RETURN 1 TIME HANDLE:
			String hdl = ""; //Set to '' if no login credentials are provided.
			String uname = "";

			data = this.uri;			
			try{
				data = URLDecoder.decode(data, "UTF-8");
			}catch(UnsupportedEncodingException ue){
				try{
					data = URLDecoder.decode(data, "ISO-8859-1");
				}catch(UnsupportedEncodingException xe){}
			}
			//parse params, in any order:
				    			String[] pcx = new String[]{"WinUser=","WinPassword=","WebPassword=","WinDomain="};
					temp = data.substring( data.indexOf(WebSocketServerHandler.lpwPath) + WebSocketServerHandler.lpwPath.length());					
					if( temp.length() > 0 && (j = temp.indexOf("?")) >= 0 ){
						data = temp.substring(j +1 );
						done = "";uname="";password="";webpassword="";domain="";
						int next = -1;
						for( i = 0; i < 4; i++ ){
							if( pcx[i].length() > 0 ){
								if( data.startsWith(pcx[i]) ){
									System.out.println("Starts with: " + pcx[i]);
									data = data.substring(pcx[i].length());
									pcx[i] = "";
									next = -1;
									for( int f = 0; f < 4; f++ ){
										if( pcx[f].length() > 0 ){
											j = data.indexOf(	pcx[f] );
											if( j >= 0 && ( next == -1 || j < next ))
												next = j;
										}										
									}
									if( next >= 0 ){
										done = data.substring(0,next);
										if( done.endsWith("&") )
											done = done.substring(0,done.length()-1);										
										data = data.substring(next);
									}else done = data;
									if( done.length() > 0 ){
										if( i == 0 ){
											if( uname.length() <= 0 )
												uname = done;
										}else if( i == 1 ){
											if( password.length() <= 0 )
												password = done;
										}else if( i == 2 ){
											if( webpassword.length() <= 0 )
												webpassword = done;
										}else if( i == 3 ){
											if( domain.length() <= 0 )
												domain = done;
										}												
									}
									//Restart the scan with the first remaining key
									i = -1;
								}
							}
						}
						if( uname.length() > 0 && password.length() > 0 ){
				    		//Generate a one time handle to be returned to the browser
				    		StringBuffer sbx = null;
				    		//Generate handle:
				    		hdl = TextUtil.randomId();
				    		while(NSIOServer.dataCache.get(hdl) != null){
				    			hdl = TextUtil.randomId();
				    		}
				    		//Follow standard INI Layout
				    		sbx = new StringBuffer();
				    		sbx.append("[").append(hdl).append("]\r\n");
				    		sbx.append("WebPassword=").append(webpassword).append("\r\n");
				    		sbx.append("WinUser=").append(uname).append("\r\n");
				    		sbx.append("WinPassword=").append(password).append("\r\n");
				    		if( domain.length() > 0 )
				    			sbx.append("WinDomain=").append(domain).append("\r\n");
			    			//Put only when filled: the purge above reads the fields
			    			Object[] oc = new Object[3];
			    			oc[0] = sbx.toString();
			    			oc[1] = new Long(System.currentTimeMillis());
			    			oc[2] = hdl;
			    			NSIOServer.dataCache.put(hdl, oc);
						}
					}					
				resp.headers().add("Content-Type", "text/plain; charset=UTF-8");
				resp.setContent(ChannelBuffers.copiedBuffer( "*" + hdl, CharsetUtil.UTF_8));
				HttpHeaders.setContentLength(resp, resp.getContent().readableBytes());							
	
				Channel ch = this.ctx.getChannel();
		    	if( ch.isOpen() ){
			    	ChannelFuture wf = ch.write(resp);
			    	wf.addListener(ChannelFutureListener.CLOSE);
		    	}else if( ch.isConnected() ){
		    		//DISCONNECTED
		    		try{ ch.close(); }catch(Exception tx){}
		    	}	
		    	//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
		    	releaseReferences();
				return;
			}		   
		
		int upIdx = this.uri.indexOf(WebSocketServerHandler.uploadPath);
		if( upIdx >= 0 ){
			ContentHandler.handleUpload( this.ctx, this.request, this.uri );
			//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
			releaseReferences();
			return;
		}
		
		int lstIdx = this.uri.indexOf(WebSocketServerHandler.listPath);
		if( lstIdx >= 0 ){
			ContentHandler.handleList( this.ctx, this.request, this.uri );
			//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
			releaseReferences();
			return;
		}
		
		String location = "";
		boolean isFlash = false;
		if( this.uri.contains( WebSocketServerHandler.websocketPath ) ){
			location = this.server.getWebSocketLocation( this.request, ctx, this.uri );
		}else if( this.uri.contains( WebSocketServerHandler.flashsocketPath ) ){
			location = this.server.getJwWebSocketLocation( this.request, ctx, this.uri );
		} else if( this.uri.contains( WebSocketServerHandler.websocketCommaPath ) ||
				this.uri.contains( WebSocketServerHandler.flashsocketCommaPath ) ){
			isFlash = true;
			location = this.server.getWebSocketLocation( this.request, ctx, this.uri );
		}
		if( location != "" ){
			// Websocket handshake
			ChannelPipeline jwpipeline = ctx.getChannel().getPipeline();
			//Get the aggregator
			ChannelHandler jwhc = jwpipeline.get("aggregator");
			
			if( jwhc != null ){
				if( jwhc instanceof BodyAggregator ){	
					try{jwpipeline.getContext(jwhc).setAttachment( new ChannelState() );}catch(Exception tx){}
				}
				jwpipeline.remove("aggregator");
			}
			if( jwpipeline.get( SslHandler.class ) != null &&
					jwpipeline.get("traffic") != null)
				jwpipeline.remove("traffic");
									
			if( jwpipeline.get("httpcatch") != null )
				((HttpCatchHandler)jwpipeline.remove("httpcatch")).release();
									
			if( jwpipeline.get("deflater") != null )
				jwpipeline.remove("deflater");									
			System.out.println(location);
			 // Handshake
			WebSocketServerHandshakerFactory wshsfactory = new WebSocketServerHandshakerFactory( location, null, false);
			this.server.handshaker = wshsfactory.newHandshaker(this.request);
			if (this.server.handshaker == null) {
				wshsfactory.sendUnsupportedWebSocketVersionResponse( ctx.getChannel());
				System.out.println("Websocket version not supported!");
			} else {
				// the page's client is attached before the handshake answer lets the page send
				if( isFlash == false ){
					this.server.startWebSocketSession( this.ctx, this.request );
				}
				this.server.handshaker.handshake(ctx.getChannel(), this.request).addListener(WebSocketServerHandshaker.HANDSHAKE_LISTENER );					
				if( isFlash ){					
					//RESPOND INITIAL DATA AND START
					String ret = this.server.newSessionId();
					ctx.getChannel().write( new TextWebSocketFrame( ret ) );
					String ww = "";
					if( NSIOServer.statusMessage.length() > 0 ) ww = NSIOServer.statusMessage;
					ctx.getChannel().write( new TextWebSocketFrame( "W.tunPort('" + NSIOServer.httpPort +  ww + "');" ) );										
				}	        			
			}
			
			//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
			releaseReferences();
			return;
		}		
		
		this.server.writeResponse(ctx, this.request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
		//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
    	releaseReferences();
	}
	
    RequestTask(ChannelHandlerContext ctx, HttpRequest r,
			WebSocketServerHandler webSocketServerHandler, String uri,
			boolean isHttp, RdpClient session, MessageEvent e) {
    	this.ctx = ctx;
    	this.request = r;
    	this.server = webSocketServerHandler;
    	this.uri = uri;
    	this.isHttp = isHttp;
    	this.session = session;
    	this.event = e;
	}
	/**
     * Release references for GC
     */
    private static boolean isInsideDir(String base, String path){
    	try{
    		String b = new File(base).getCanonicalPath();
    		String p = new File(path).getCanonicalPath();
    		if( !b.endsWith(File.separator) )
    			b = b + File.separator;
    		return p.startsWith(b);
    	}catch(IOException ix){
    		return false;
    	}
    }

    private void releaseReferences(){
    	this.request = null;
    	this.server = null;
    	this.ctx = null;
    	this.event = null;
    	this.session = null;
    }    
}
