/*
 * Handles one HTTP request off the network thread, choosing a branch and answering or handing the
 * channel on. With isHttp set it serves a polling session: a GET attaches the channel for outgoing
 * data, and a POST feeds form data into the session. Otherwise the URI is matched against the
 * handler's path markers in a fixed order: clipboard and quit commands, login lookup, file
 * streaming, registration, jar injection, one-time login handles, upload, listing, and finally the
 * websocket handshake, with 403 when nothing matches. Every exit calls releaseReferences, so the
 * fields are unusable after a branch returns.
 */
package com.selranex.socketjw;

import com.ZipPacker;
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
import solvotix.tsweb.juergenwagner.clipboard.ClipboardState;

//Implementation of the Runnable interface, for processing large request methods in Thread
final class RequestTask implements Runnable {
	
    /**
     * Channel the answer is written to; nulled by releaseReferences, like the other reference
     * fields.
     */
    private ChannelHandlerContext ctx;
    private HttpRequest request;
    private MessageEvent event;    
    private WebSocketServerHandler server;
    /**
     * Request path used for routing; the file-stream branch rewrites it before handing it on.
     */
    private String uri;
    /**
     * Chooses between the polling-session transport and URI routing in run.
     */
    private boolean isHttp;
    
    /**
     * Polling session this request belongs to; null for a polling request means a new session must
     * be started.
     */
    private RdpClient session = null;
    
	/**
	 * Every branch ends in releaseReferences and return, so a new branch must do the same and must
	 * not touch the fields afterwards. Branch order matters: a URI holding several markers takes
	 * the first branch that matches.
	 */
	@Override
	public final void run() {
    	//Process this request:	
		if(isHttp) {
            //Plain http transport of a session
    		
    		if( this.session == null ){
    			// With no session yet, the handler creates one from this request and answers it
    			// itself.
    			server.startPollingSession(this.ctx, this.request);
    		    releaseReferences();
    			return;
    		}   	    
    	    
    		// A GET is the long poll that waits for output from the session.
    		if(request.getMethod() == HttpMethod.GET){
    			//ATTACH SESSION TO THIS CONNECTION.
    			RdpClient s = this.session;
    			// Both context fields and the pending send change under the session lock, so a
    			// concurrent writer sees either the old channel or the new one, never a mix.
    			synchronized(s.lock){
    				s.primaryContext = this.ctx;
    				s.ctx = this.ctx;
    				s.touch();
    				//ANSWER AT ONCE WHEN OUTPUT WAITS, ELSE THE NEXT SCRIPT ANSWERS
    				s.sendPending();
    			}

    		    //REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER: 
    		    releaseReferences();
    			// The GET is not answered here unless sendPending finds output; the channel is
    			// kept for the next answer.
    			return;
    		} else if(request.getMethod() == HttpMethod.POST){
    			
    			//Enter data into pending rdp session
				HttpRequest r = (HttpRequest)ctx.getChannel().getAttachment();
				// The attachment is read and cleared in one step, so a second POST on the same
				// channel without a new attachment is closed at once.
				ctx.getChannel().setAttachment(null);
				if( r == null ){
		    		try{
		    			ctx.getChannel().close(); 
		    			}catch(Throwable tx){}
		    		//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
		    		releaseReferences();
		    		return;
				}	    			    		
	    		// The body is form-encoded with no path, so "/?" is prefixed for the query
	    		// decoder; a body "data=abc" yields {data=[abc]}.
	    		QueryStringDecoder queryStringDecoder = new QueryStringDecoder("/?" + request.getContent().toString(CharsetUtil.UTF_8));
	    		Map<String, List<String>> params = queryStringDecoder.getParameters();
	    		
	    		// Only the first "data" value is forwarded; a body without it still gets the OK
	    		// reply.
	    		List<String> data = params.get("data");
	    		if( data != null ){
	    			this.session.sendMessage(data.get(0));
	    		}

	    		//ATTACH THIS CONNECTION FOR NEW DATA THAT SHOULD BE SENT
	    		this.session.pollContext = this.ctx;
	    		
	    		//RESPOND
	    		HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
	    		
				resp.headers().add("Access-Control-Allow-Origin","*");	    						
		    	// The responded flag is only ever set here, never cleared, and only once output is
		    	// already pending.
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
				// The POST reply carries no data, so Content-Length is 0; output travels on the
				// GET channel.
				resp.setContent(ChannelBuffers.copiedBuffer("", CharsetUtil.UTF_8));
	    		
	    		// Set 'Content-Length' header
				HttpHeaders.setContentLength(resp, resp.getContent().readableBytes());	    		
		    	try{
		    		Channel ch = ctx.getChannel();
			    	// A closed channel gets no write; a channel that is not open but still
			    	// connected is closed, and a failed write also closes it.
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
		String tail;
		
		// The command letter follows cliPath directly: S keep-alive, P clipboard, C close from the
		// parent page, Q close from the frame.
		if( cliIdx >= 0 ){
			//Clipboard or quit request
			BrowserClient c;
			int pasteRequest = 0;
			try{
				// The +1 skips the command letter, leaving the encoded client id, e.g. cliPath +
				// "S" + id gives id.
				data = this.uri.substring(cliIdx + WebSocketServerHandler.cliPath.length() + 1);
				// For clipboard requests a two-character suffix is stripped before decoding; the
				// "88" form sets pasteRequest to 2, which picks the other key pair below.
				if( this.uri.indexOf(WebSocketServerHandler.cliPath+"P") >= 0 ){
					if( data.endsWith("67") )
						data = data.substring(0,data.length()-2);
					else if( data.endsWith("88") ){
						data = data.substring(0,data.length()-2);
						pasteRequest = 2;
					}
				}
				// The id is decoded with the platform default charset; any failure leaves "a" as
				// the lookup key.
				data = new String( com.selranex.socketjw.codec.Base64Encoder.decode( data ) );
			}catch(Exception tx){
				data = "a";
			}
			
			
			// An unknown client skips every command, leaving the reply empty.
			c = this.server.clients.get(data);
			String reply = "";
			boolean closing = false;
			if( c != null ){
				// ALIVE is replied only when the client was inactive, and the client is then
				// marked active; an active client gets the default reply.
				if( this.uri.indexOf(WebSocketServerHandler.cliPath+"S") >= 0 ){				
					//Simple check for keepAlive	
					if( !c.isActive() ){
						reply = "ALIVE";
						try{ c.setActive(true); }catch(Exception tx){}
					}						
				} else if( this.uri.indexOf(WebSocketServerHandler.cliPath+"P") >= 0 ){
					//Clipboard				
					if( c.getClient() instanceof Rdesktop ){
						try{
							ClipboardState rdpClip = ((Rdesktop)c.getClient()).session.clipboard;
							if( rdpClip != null ){
								// A request already waiting is not stacked; the caller gets the
								// default reply.
								if( !rdpClip.waiting ){
									synchronized(rdpClip.lock){
										if( c.listener() != null && c.getClient().isConnected() ){
											rdpClip.waiting = true;
											rdpClip.requested = true;
											if( pasteRequest != 2 ){
												// The key names are sent as they stand; pasteRequest
												// 2 sends the X pair instead of the C pair.
												c.listener().pressKeyName("!.!C");
												c.listener().releaseKeyName(":.:C");
											}else{
												c.listener().pressKeyName("!.!X");
												c.listener().releaseKeyName(":.:X");
											}
											if( rdpClip.waiting ){
												// wait releases the lock while it waits, so other
												// code synchronising on it can fill clipText; if
												// nothing wakes it, it returns after 4000 ms for a
												// legacy server, 2000 ms otherwise.
												rdpClip.lock.wait( rdpClip.isLegacyServer() ? 4000 : 2000 );
												rdpClip.waiting = false;
											}
											reply = rdpClip.clipText;
											// clipText is cleared after reading so the same text
											// is not returned twice.
											rdpClip.clipText = "";
										}
									}
									// When the wait produced nothing, text already carried by the
									// stream is used: its first character is dropped and the
									// prefix added, so a one-character result counts as empty.
									if( reply.length() <= 0 ){
										//Take clipboard from rdp stream:
										tail = rdpClip.textClip(null);
										if( tail.length() > 1 ){
											reply = tail.substring(1);
											reply = "CLIP_PILCT" + reply;
										}
									}
								}
							}
						}catch(Exception tx){System.out.println("Error getting clip: " + tx.getMessage());}						
					} else if( c.getClient() instanceof Vpn ){
						//Clipboard				
						try{
							// Same wait protocol as the desktop branch, except the timeout depends
							// on isReady and there is no fallback to the stream.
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
											reply = cs.clipText;
											cs.clipText = "";
										}
									}								
								} 
							}
						}catch(Exception tx){System.out.println("Error getting clip vnc: " + tx.getMessage());}						
					}
				} else if( this.uri.indexOf( WebSocketServerHandler.cliPath+"C") >= 0  ){
					// closing forces the reply below to drop keep-alive, so the channel is closed
					// after writing.
					closing = true;
					try{Thread.sleep(500);}catch(Exception tx){}
					//Disconnect by closing the browser window
					if( !c.isPersistent() && !(c instanceof RdpClient) ){
						server.writeResponse(ctx, request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN) );
						releaseReferences();
						return;
					}
					System.out.println("DISCONN BY BROWSER FROM PARENT: " + c);
					reply = "CLOSING";
					try{
						if( c.getClient() != null ){
							if( c.getClient() instanceof Rdesktop ){
								Rdesktop r = (Rdesktop) c.getClient();
								// A desktop client is disconnected through its session's order
								// handler, any other client through disconnect; errors are
								// swallowed so closeClient still runs.
								r.disconnectSession(r.session.orderHandler);
							}else c.getClient().disconnect();							
						}
					}catch(Exception tx){}
					try{ c.getServer().closeClient( c ); }catch(Exception cx){}					
				} else if( this.uri.indexOf(WebSocketServerHandler.cliPath+"Q") >= 0 ){
					// Same shutdown as the C command with no persistence check, and the reply is
					// ALIVE rather than CLOSING.
					closing = true;
					try{Thread.sleep(500);}catch(Exception tx){}
					System.out.println("DISCONN INIT BY BROWSER FRAME: " + c);
					reply = "ALIVE";
					try{
						if( c.getClient() != null ){
							if( c.getClient() instanceof Rdesktop ){
								Rdesktop r = (Rdesktop) c.getClient();
								r.disconnectSession(r.session.orderHandler);
							}else c.getClient().disconnect();							
						}
					}catch(Exception tx){}
					try{ c.getServer().closeClient( c ); }catch(Exception cx){}
				}	    	    
			}
			// Every command path that produced no text gets this fixed default body.
			if( reply.length() == 0 )
				reply = "CLIP_PILCTIA==";			
	    	HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);		    	
			resp.headers().add("Access-Control-Allow-Origin","*");	
	    	
			resp.headers().add("Content-Type", "text/plain; charset=UTF-8");
	        
			boolean keepAlive = HttpHeaders.isKeepAlive(request);
			if (keepAlive && !closing) {							
				resp.headers().add(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.KEEP_ALIVE); 					
			} else {
				// keepAlive is reset too, so the CLOSE listener below is attached.
				keepAlive = false;
	            HttpHeaders.setKeepAlive(resp, false);	
			}
			resp.setContent(ChannelBuffers.copiedBuffer(reply, CharsetUtil.UTF_8));
    		
    		// Set 'Content-Length' header		
			HttpHeaders.setContentLength(resp, resp.getContent().readableBytes());
	    	
	    	Channel ch = this.ctx.getChannel();
	    	if( ch.isOpen() ){
		    	ChannelFuture wf = ch.write(resp);
		    	if(!keepAlive){
		    		wf.addListener(ChannelFutureListener.CLOSE);
		    	}
	    	}else if( ch.isConnected() ){
	    		// Reached when the channel is no longer open but still connected; the reply is
	    		// dropped.
	    		try{ ctx.getChannel().close(); }catch(Exception ct){}
	    	}    	
	    	
	    	//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
	    	releaseReferences();
			return;
		}
		//Timer how long this takes:
		long startNanos = System.nanoTime();
		
		// Login lookup: the rest of the URI after silPath is a Base64 text, decoded as UTF-8.
		int silIdx = this.uri.indexOf(WebSocketServerHandler.silPath);		
		if( silIdx >= 0 ){
			data = this.uri.substring(silIdx + WebSocketServerHandler.silPath.length());
		
			try{
				data = new String( com.selranex.socketjw.codec.Base64Encoder.decode( data ), "UTF-8" );
			}catch(Exception tx){
				data = "a";
			}
			
			// A text that already holds an empty server before the timing field skips proxy
			// selection and goes straight to the lookup.
			if( data.indexOf(";server=;timing=") == -1 ){
				//WITH SERVER & timing 
				String selectedServer;
				// The server name lies between ";server=" (8 chars) and the last ";timing=". For
				// "u=a;server=h1;timing=5": j=3, the name starts at 11, timingIdx=5+11=16,
				// selectedServer="h1", and data becomes "u=a;server=;timing=5".
				int j = data.indexOf(";server=");
				if( j >= 0 ){
					selectedServer = data.substring( j + 8);
					int timingIdx = selectedServer.lastIndexOf(";timing=");
					if( timingIdx >= 0 ) timingIdx += 8 + j;							
					
					// Requires a non-empty name; with no ";timing=" timingIdx stays -1 and the
					// original text goes to the lookup.
					if( timingIdx >= 0 && timingIdx > 8 + j ){
						selectedServer = data.substring(j + 8, timingIdx);
						
						data = data.substring(0,j) + ";server=" + data.substring(timingIdx);
						try {
							// The rebuilt login URI holds the emptied server field, so when it is
							// handled again it takes the lookup path instead of choosing a proxy
							// again.
							String loginUri = this.uri.substring(0, silIdx + WebSocketServerHandler.silPath.length()) + com.selranex.socketjw.codec.Base64Encoder.encode(data.getBytes("UTF-8"));							
							
							//A server was selected:							
							this.server.upgradeToProxyHandler(ctx, event, request, selectedServer, loginUri);
							
							//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
							releaseReferences();
							return;
						}catch(Exception zx1){}
					}			
				}
			}			
			try{				
				// The lookup runs on its own thread and answers the channel itself; startNanos
				// goes with it for timing. If the thread cannot start, the failure is only logged
				// and no answer is written here.
				Thread thread = new Thread(new UserLookupTask(ctx, data, server, request, startNanos), "WebSocketServerHandler.getUser Thread");
				thread.start();
			}catch(Throwable tc){
				System.out.println("Thread error: " + tc.getMessage());
			}
			//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
			releaseReferences();
			return;
		}
		
		// jwgIdxOff records which marker matched: 0 for jwnPath, 1 for jwgPath; jwnPath is tried
		// first.
		int jwgIdxOff = 0;		
		int jwgIdx = this.uri.indexOf( WebSocketServerHandler.jwnPath );		
		if( jwgIdx < 0 ){
			jwgIdx = this.uri.indexOf( WebSocketServerHandler.jwgPath );
			if( jwgIdx >= 0 ) 
				jwgIdxOff = 1;
		}
		
		if( jwgIdx >= 0 ){
			//A SPECIFIC FILE IS REQUESTED:
			String pathHead = this.uri.substring(0,jwgIdx);
			// The marker is cut out and the two halves joined with one "/" when neither has one,
			// e.g. "/a" + "b.txt" gives "/a/b.txt".
			String pathTail = this.uri.substring(jwgIdx + ( jwgIdxOff == 0 ? WebSocketServerHandler.jwnPath.length() : WebSocketServerHandler.jwgPath.length() ));
			if( pathHead.endsWith("/") || pathTail.startsWith("/") ){
				this.uri = pathHead + pathTail;
			}else{
				this.uri = pathHead + "/" + pathTail;
			}
			
			// The 7-character ".jwnxyz" marker is dropped at the end or before a query, e.g.
			// "/f.pdf.jwnxyz?v=1" becomes "/f.pdf?v=1".
			if( this.uri.endsWith(".jwnxyz") )
				this.uri = this.uri.substring( 0, this.uri.length() - 7 );
			else if( ( jwgIdx = this.uri.indexOf(".jwnxyz?")) >= 0 )
				this.uri = this.uri.substring( 0, jwgIdx ) + this.uri.substring( jwgIdx + 7 );
			
			
			// The stream handler reads the rewritten URI from the request, so the request is
			// updated before the hand-over.
			request.setUri(this.uri);
			//THE CONNECTION STAYS A RELAY TO THE FILE SERVER: THE PAGE MUST NOT SEND ANOTHER REQUEST ON IT
			HttpHeaders.setKeepAlive(request, false);
			// The decoded path is cut to its last segment after either separator; for "a/b\c.txt"
			// the later of the two positions wins and the name is "c.txt".
			String downloadName = org.jboss.netty.example.http.a.FileServerHandler.decodeUriPath( this.uri );
			
			 //find last path seperator:
	        int i = downloadName.lastIndexOf("/");
	        int j = -1;
	        //Check separator
	        if( i >= 0 ) 
	        	j = i;
	        i = downloadName.lastIndexOf("\\");
	        if( j > i ) 
	        	i = j;
	        //Cut off later path
			if( i >= 0 ) downloadName = downloadName.substring( i + 1 );
			// The boolean tells the stream handler which marker matched.
			this.server.upgradeToStreamHandler(ctx, event, request, downloadName, jwgIdxOff == 1);
			//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
			releaseReferences();
			return;
		}
		
		// Registration needs a "?" directly after subPath; everything after it goes to the handler
		// unparsed.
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
			// The injection reply always closes the channel after writing, success or not.
			HttpResponse resp = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			HttpHeaders.setKeepAlive(resp, false);
			//INJECT FILE INTO EXISTING JAR
			data = this.uri;			
			try{
				// If UTF-8 is refused, ISO-8859-1 is tried; if both fail the raw URI is parsed.
				data = URLDecoder.decode(data, "UTF-8");
			}catch(UnsupportedEncodingException ue){
				try{
					data = URLDecoder.decode(data, "ISO-8859-1");
				}catch(UnsupportedEncodingException xe){}
			}
			int i = data.indexOf(WebSocketServerHandler.zipPath);
			int j;
			boolean success = false;
			// Needs text after zipPath and a "?" in it; the query must contain "&", so a single
			// parameter always fails.
			if( ( tail = data.substring( i + WebSocketServerHandler.zipPath.length() )).length() > 0 && (j = tail.indexOf("?")) >= 0 ){
				String jarFile = "";
				String addText = "";
				String query = tail.substring(j +1 );
				if( query.indexOf("&") >= 0 ){
					String[] params = query.split("&");
					for( i = 0; i < params.length; i++ ){
						// A later file= or add= overwrites an earlier one.
						if( params[i].startsWith("file=") )
							jarFile = params[i].substring(5);
						else if( params[i].startsWith("add=") )
							addText = params[i].substring(4);
					}
					if( jarFile.length() > 0 && addText.length() > 0 ){
						String sep = File.separator;
						// Both slash kinds become the platform separator and doubled separators
						// are collapsed before the path is joined to the web folder.
						jarFile = TextUtil.replaceAll(TextUtil.replaceAll(jarFile, "\\", sep), "/", sep);
						String jarBase = NSIOServer.getBaseDir() + sep+NSIOServer.webSubFolderPath;
						String jarPath = jarBase + jarFile;
						jarPath = TextUtil.replaceAll(jarPath, sep+sep,sep);
						// The jar is packed only when the canonical path lies under the web
						// folder; otherwise jarBytes stays null and the failure text is sent.
						byte[] jarBytes = isInsideDir(TextUtil.replaceAll(jarBase, sep+sep,sep), jarPath) ? ZipPacker.packJar(jarPath,addText) : null;
						if( jarBytes != null ){
							resp.headers().add("Content-Type", "application/java-archive");							
							resp.setContent(ChannelBuffers.copiedBuffer( jarBytes ));
							HttpHeaders.setContentLength(resp, resp.getContent().readableBytes());
							success = true;
						}
					}
				}
			}
			// Every failure, whether from missing parameters, path check or packing, gets the same
			// plain-text reply.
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
		
		// Login-handle branch: stores Windows credentials under a random handle and returns that
		// handle.
		if( lpwIdx >= 0 ){
			//Username Password request:
			String paramValue = "", password="",webpassword="", domain="";
			int i, j;

			try{
				//CHECK FOR OLD HANDLES TIMED OUT
				//AND REMOVE THEM IF STALE FOR > 120 SECS: 
				long millis = System.currentTimeMillis();
	
				// Each entry is {ini text, creation millis, handle}; an entry older than 120000 ms
				// is removed under its own handle. Entries with fewer than three fields are
				// skipped, and any exception ends the purge silently.
				for(Enumeration<String> handles = NSIOServer.loginHandles.keys(); handles.hasMoreElements() ;){
					Object[] users = NSIOServer.loginHandles.get(handles.nextElement());
					if( users.length > 2 ){
						long diff = millis - (Long)users[1];
						if( diff > 120000 ) //If older than 2 minutes remove handle
							NSIOServer.loginHandles.remove( (String)users[2] );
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
				    			String[] paramKeys = new String[]{"WinUser=","WinPassword=","WebPassword=","WinDomain="};
					// Keys may come in any order; each value runs up to the nearest remaining key,
					// minus one trailing "&".
					tail = data.substring( data.indexOf(WebSocketServerHandler.lpwPath) + WebSocketServerHandler.lpwPath.length());					
					if( tail.length() > 0 && (j = tail.indexOf("?")) >= 0 ){
						data = tail.substring(j +1 );
						paramValue = "";uname="";password="";webpassword="";domain="";
						int next = -1;
						// Each matched key is blanked so it is used once, and i=-1 restarts the
						// scan. For "WinPassword=p&WinUser=u": WinPassword matches, the value is
						// "p&" trimmed to "p", then WinUser gives "u". The scan stops when the
						// text starts with no remaining key.
						for( i = 0; i < 4; i++ ){
							if( paramKeys[i].length() > 0 ){
								if( data.startsWith(paramKeys[i]) ){
									System.out.println("Starts with: " + paramKeys[i]);
									data = data.substring(paramKeys[i].length());
									paramKeys[i] = "";
									next = -1;
									for( int f = 0; f < 4; f++ ){
										if( paramKeys[f].length() > 0 ){
											j = data.indexOf(	paramKeys[f] );
											if( j >= 0 && ( next == -1 || j < next ))
												next = j;
										}										
									}
									if( next >= 0 ){
										// A value that contains a later key name is cut at it,
										// since values are not split on "&".
										paramValue = data.substring(0,next);
										if( paramValue.endsWith("&") )
											paramValue = paramValue.substring(0,paramValue.length()-1);										
										data = data.substring(next);
									}else paramValue = data;
									if( paramValue.length() > 0 ){
										if( i == 0 ){
											if( uname.length() <= 0 )
												uname = paramValue;
										}else if( i == 1 ){
											if( password.length() <= 0 )
												password = paramValue;
										}else if( i == 2 ){
											if( webpassword.length() <= 0 )
												webpassword = paramValue;
										}else if( i == 3 ){
											if( domain.length() <= 0 )
												domain = paramValue;
										}												
									}
									//Restart the scan with the first remaining key
									i = -1;
								}
							}
						}
						// A handle is made only with both user and password; otherwise hdl stays
						// empty and the body is just "*".
						if( uname.length() > 0 && password.length() > 0 ){
				    		//Generate a one time handle to be returned to the browser
				    		StringBuffer iniBlock = null;
				    		//Generate handle:
				    		hdl = TextUtil.randomId();
				    		// Ids are redrawn until unused, so a handle never overwrites a live
				    		// entry.
				    		while(NSIOServer.loginHandles.get(hdl) != null){
				    			hdl = TextUtil.randomId();
				    		}
				    		//Follow standard INI Layout
				    		iniBlock = new StringBuffer();
				    		iniBlock.append("[").append(hdl).append("]\r\n");
				    		iniBlock.append("WebPassword=").append(webpassword).append("\r\n");
				    		iniBlock.append("WinUser=").append(uname).append("\r\n");
				    		iniBlock.append("WinPassword=").append(password).append("\r\n");
				    		if( domain.length() > 0 )
				    			iniBlock.append("WinDomain=").append(domain).append("\r\n");
			    			//Put only when filled: the purge above reads the fields
			    			Object[] handleEntry = new Object[3];
			    			handleEntry[0] = iniBlock.toString();
			    			// The creation time is what the purge above compares against.
			    			handleEntry[1] = new Long(System.currentTimeMillis());
			    			handleEntry[2] = hdl;
			    			NSIOServer.loginHandles.put(hdl, handleEntry);
						}
					}					
				resp.headers().add("Content-Type", "text/plain; charset=UTF-8");
				// The "*" prefix is always sent, so the body is never empty even without a handle.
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
		
		// Upload and listing are handed off whole; the handlers write their own replies.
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
		// The plain websocket and flash paths differ only in which location getter is used; the
		// comma variants set isFlash and use the plain getter.
		if( this.uri.contains( WebSocketServerHandler.websocketPath ) ){
			location = this.server.getWebSocketLocation( this.request, ctx, this.uri );
		}else if( this.uri.contains( WebSocketServerHandler.flashsocketPath ) ){
			location = this.server.getJwWebSocketLocation( this.request, ctx, this.uri );
		} else if( this.uri.contains( WebSocketServerHandler.websocketCommaPath ) ||
				this.uri.contains( WebSocketServerHandler.flashsocketCommaPath ) ){
			isFlash = true;
			location = this.server.getWebSocketLocation( this.request, ctx, this.uri );
		}
		// location is reassigned only when a socket path matched; otherwise control falls to the
		// 403 below.
		if( location != "" ){
			// Websocket handshake
			ChannelPipeline jwpipeline = ctx.getChannel().getPipeline();
			//Get the aggregator
			ChannelHandler aggregatorHandler = jwpipeline.get("aggregator");
			
			// A BodyAggregator's context gets a fresh ChannelState before removal; after the
			// upgrade, frames no longer pass through the aggregator, the catch handler or the
			// deflater.
			if( aggregatorHandler != null ){
				if( aggregatorHandler instanceof BodyAggregator ){	
					try{jwpipeline.getContext(aggregatorHandler).setAttachment( new ChannelState() );}catch(Exception tx){}
				}
				jwpipeline.remove("aggregator");
			}
			// The traffic handler is removed only when SSL is in the pipeline.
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
			// The handshaker is kept on the shared handler object, so the frame handling there
			// uses the one made for this request.
			this.server.handshaker = wshsfactory.newHandshaker(this.request);
			if (this.server.handshaker == null) {
				// A null handshaker means the requested version is unsupported; the handshake is
				// not attempted and no session starts.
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
					String tunnelId = this.server.newSessionId();
					ctx.getChannel().write( new TextWebSocketFrame( tunnelId ) );
					String statusTag = "";
					if( NSIOServer.statusMessage.length() > 0 ) statusTag = NSIOServer.statusMessage;
					ctx.getChannel().write( new TextWebSocketFrame( "W.tunPort('" + NSIOServer.httpPort +  statusTag + "');" ) );										
				}	        			
			}
			
			//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
			releaseReferences();
			return;
		}		
		
		// Any URI that matched no marker is refused with 403.
		this.server.writeResponse(ctx, this.request, new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.FORBIDDEN));
		//REQUEST OBJECT MAY BE HELD BY REQUEST HANDLER:
    	releaseReferences();
	}
	
    /**
     * Stores the routing state for run; session may be null, which makes a polling request start a
     * new session.
     */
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
     * Both paths are made canonical, so ".." and links are resolved before the prefix test. A
     * separator is appended to the base so "/web2/x" is not accepted under "/web"; an IOException
     * gives false.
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

	/**
     * Release references for GC
     */
    private void releaseReferences(){
    	// Called on every exit of run so the task object no longer keeps the request, channel or
    	// session reachable; the fields must not be used after this.
    	this.request = null;
    	this.server = null;
    	this.ctx = null;
    	this.event = null;
    	this.session = null;
    }    
}
