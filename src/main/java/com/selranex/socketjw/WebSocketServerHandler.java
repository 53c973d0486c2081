/*
 * Netty upstream handler at the front of each browser connection. It sends HTTP requests by URI to
 * polling, upload or websocket tasks, or rebuilds the raw request bytes and rewires the pipeline
 * so a proxy or config handler takes over the channel. Text frames and polled messages reach
 * dispatchCommand, which turns them into mouse, keyboard, clipboard and resize calls on the
 * session's ConnectionListener. Shared static state (tile encoders, keymaps, session maps, timers,
 * preload scripts) is built by the static block and by init(), which must run before traffic
 * arrives. Per-instance maps hold the live clients that closeClient removes. Channel and context
 * attachments record which client or upload owns a channel, and the close and switch paths clear
 * them.
 */
package com.selranex.socketjw;

import com.ZipPacker;
import com.selranex.socketjw.codec.Base64Encoder;
import com.vpnsoft.vpn.Vpn;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLException;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineException;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.cookie.Cookie;
import org.jboss.netty.handler.codec.http.cookie.ServerCookieDecoder;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.util.CharsetUtil;
import org.jboss.netty.util.internal.StringUtil;
import org.town.PngTileEncoder;

import solvotix.tsweb.juergenwagner.KeysetEntry;
import solvotix.tsweb.juergenwagner.LangCodeMap;
import solvotix.tsweb.juergenwagner.Rdesktop;
import solvotix.tsweb.juergenwagner.RdpScreenSession;
import solvotix.tsweb.juergenwagner.channel.files.PdfFileUtil;

public class WebSocketServerHandler extends SimpleChannelUpstreamHandler {
	private volatile int state = 0;

/**
 * One PngTileEncoder per processor, created once at class load; callers choose a slot with
 * nextWorkerIndex so the work is spread across all of them.
 */
public static PngTileEncoder[] workers=null;
 private static volatile int roundRobin=0;

 /**
  * Holds 1 only until the static block replaces it with the processor count; nextWorkerIndex and
  * init() read it afterwards.
  */
 public static int coreCount=1;
 
 static{
	 // Runs once when the class loads, so the encoder count is fixed by the processors the JVM
	 // reports at that moment; on 8 cores there are eight encoders, each built with argument 2.
	 coreCount=Runtime.getRuntime().availableProcessors();
	 workers=new PngTileEncoder[coreCount];
	 System.out.println("Available cores: "+coreCount);
	 for(int i=0;i< coreCount;i++){
		 
		 workers[i]=new PngTileEncoder(2);
	 }
	 
 }
 
 /**
  * Synchronized on the class so concurrent callers never get the same id; idCounter starts at 150,
  * so the first call returns "151", the next "152".
  */
 public static synchronized String nextId(){
		idCounter++;
		return ""+idCounter;
	}
 
	/**
	 * Hands out worker slots in turn and wraps at coreCount; with 4 cores successive calls return
	 * 0, 1, 2, 3, 0. The lock keeps roundRobin from being read twice or passing coreCount between
	 * the increment and the wrap.
	 */
	public static synchronized int nextWorkerIndex(){
		int r=roundRobin;
		 roundRobin++; if(roundRobin==coreCount){roundRobin=0;}
		return r;
	}
 
	/**
	 * Splits a command line into words at runs of spaces, in two passes: the first counts word
	 * boundaries to size the array, the second appends characters into the current slot. Example:
	 * "  -u bob  -P yes" loses its leading spaces, three gaps are counted, and the result is
	 * {"-u","bob","-P","yes"}. A trailing space adds a gap, so "a b " yields {"a","b",""}.
	 */
	private static String[] splitWords(String s,char separator){
		// Leading spaces are dropped first so that the first character starts a word and the gap
		// count below matches the number of words minus one.
		for(;s.charAt(0)==' ';){
			s=s.substring(1);
		}
		int wordIndex=0;int gaps=0;
		final int len=s.length();
		for(int k=0;k< len;k++){
			// A gap is counted only at the first space of a run, so "a   b" still counts one gap
			// and gives two words.
			if(s.charAt(k)==' ' && k!=0 && s.charAt(k-1)!=' '){
				gaps++;
			}
		}
		final String[]words=new String[gaps+1];
		for(int k=0;k< words.length;k++){
			// Each slot starts as an empty string so the += below appends characters instead of
			// producing "null".
			if(words[k]==null){
				words[k]="";
			}
		}
		final int wordCount=words.length;
		
		for(int k=0;k< len;k++){
			if(s.charAt(k)!=' '){
				words[wordIndex]+=s.charAt(k);
			}
			else{
				// Moves to the next slot only when the following character begins a new word, so
				// repeated spaces never leave empty slots in the middle.
				if(k+1!=len && s.charAt(k+1)!=' '){
				wordIndex++;
				// Guards against stepping past the array if the second pass finds more word starts
				// than the first pass counted.
				if(wordIndex==wordCount){
					break;
				}
				}
			}
		}
		return words;
		
	}
	
	
	
	/**
	 * Central command router for one browser client. Every non-empty command first marks the
	 * client as active. When a listener exists and the remote client is connected, the command's
	 * prefix selects one branch, which calls the ConnectionListener or the Rdesktop or Vpn screen
	 * objects. Otherwise only a small set of commands is honoured: connect, disconnect, tile
	 * deletion, one-time scape and zoom values, activation flags, language lookup and logging.
	 * Nothing is returned; failures inside most branches are swallowed, so a malformed command
	 * simply has no effect.
	 */
	public static void dispatchCommand(final BrowserClient bc,final String commandText){
		
		// Null, empty and single-space commands are ignored without touching the client, so they
		// do not count as activity.
		if(commandText!=null && commandText.length() >0 && !commandText.equals(" ")){
			final ConnectionListener cl=bc.listener();
			bc.touch();
		// The connected branch needs all three: a listener, a client object and a live connection.
		// Anything else falls through to the unconnected branch at the bottom.
		if(cl!=null && bc.getClient()!=null && bc.getClient().isConnected()){
			// "*m" moves the pointer. A trailing comma marks a batch sent while dragging:
			// "*m10x20,11x21," moves to 10,20 and then 11,21 and sets the dragging flag. Without
			// the comma a single point is moved to and dragging is cleared.
			if(commandText.startsWith("*m")){
				if(commandText.endsWith(",")){
					bc.setDragging(true);
					final String[]points=commandText.substring(2,commandText.length()-1).split(",");
					for(int k=0;k< points.length;k++){
						final int p=points[k].indexOf("x");
						// Integer parsing is tried first; the fallback rounds decimal coordinates,
						// so "10.6x20.2" moves to 11,20. A point that fails both parses is skipped
						// silently and the rest of the batch still runs.
						try{
							cl.moveMouse(Integer.parseInt(points[k].substring(0,p)),Integer.parseInt(points[k].substring(p+1)));
						}
						catch(Exception e3){
							try{
								final int x=(int)Math.round(Double.parseDouble(points[k].substring(0,p)));
								final int y=(int)Math.round(Double.parseDouble(points[k].substring(p+1)));
								cl.moveMouse(x,y);
							}catch(Exception e5){}
							
						}
					}
				}
				else{
					bc.setDragging(false);
					final String xy=commandText.substring(2);
					int p=xy.indexOf("x");
					try{
						cl.moveMouse(Integer.parseInt(xy.substring(0,p)),Integer.parseInt(xy.substring(p+1)));
					}
					catch(Exception e4){
						try{
							final int x=(int)Math.round(Double.parseDouble(xy.substring(0,p)));
							final int y=(int)Math.round(Double.parseDouble(xy.substring(p+1)));
							cl.moveMouse(x,y);
						}catch(Exception e5){}
						
					}
				}
			}
			else if(commandText.startsWith("=.=")){
				// "=.=" carries left-button actions as a comma list; substring(3, length-1) drops
				// the prefix and the final character. For example "=.=dwn,up," gives {"dwn","up"},
				// a press then a release. Any other "=.=" form just releases button 1.
				if(commandText.startsWith("=.=dbl") || commandText.startsWith("=.=dwn") || commandText.startsWith("=.=up")){
					final String[]actions=commandText.substring(3,commandText.length()-1).split(",");
					for(int k=0;k< actions.length;k++){
						if(actions[k].indexOf("dwn")>=0){
							cl.pressButton(1);
						}else if(actions[k].indexOf("up")>=0){
							cl.releaseButton(1);
						}else if(actions[k].indexOf("dbl")>=0){
							cl.pressButton(1);
							cl.releaseButton(1);
							cl.pressButton(1);
							cl.releaseButton(1);
							
						}
					}
				}
				else{
					cl.releaseButton(1);
				}
				
			}
			else if(commandText.startsWith("=?=")){
				cl.clearInput();//clear pressed buttons
			}
			else if(commandText.startsWith("#.#")){
				if(commandText.startsWith("#.#2")){
					cl.pressButton(1);
					cl.releaseButton(1);
				
				}
				else if(commandText.startsWith("#.#3")){
					// substring(4) removes the whole "#.#3" prefix, so "#.#3100x200" moves to
					// 100,200 before the click.
					final String xy=commandText.substring(4);
					int p=xy.indexOf("x");
					try{
						cl.moveMouse(Integer.parseInt(xy.substring(0,p)),Integer.parseInt(xy.substring(p+1)));
					}
					catch(Exception e4){
						try{
							final int x=(int)Math.round(Double.parseDouble(xy.substring(0,p)));
							final int y=(int)Math.round(Double.parseDouble(xy.substring(p+1)));
							cl.moveMouse(x,y);
						}catch(Exception e5){}
					}
					 cl.pressButton(1);
					 cl.releaseButton(1);
				}
				else if(commandText.startsWith("#.#4")){
					cl.pressButton(1);
					cl.releaseButton(1);
					cl.pressButton(1);
					cl.releaseButton(1);
				}
				else if(commandText.startsWith("#.#5")){
					final String xy=commandText.substring(4);
					int p=xy.indexOf("x");
					try{
						cl.moveMouse(Integer.parseInt(xy.substring(0,p)),Integer.parseInt(xy.substring(p+1)));
					}
					catch(Exception e4){
						try{
							final int x=(int)Math.round(Double.parseDouble(xy.substring(0,p)));
							final int y=(int)Math.round(Double.parseDouble(xy.substring(p+1)));
							cl.moveMouse(x,y);
						}catch(Exception e5){}
					}
					cl.pressButton(1);
					cl.releaseButton(1);
					cl.pressButton(1);
					cl.releaseButton(1);
				}
				else{
					cl.pressButton(1);
				}
			}
			else if(commandText.startsWith("&.&")){
				// Button 3 uses "$.$" to press, "$.$2" to click, and "&.&" to release.
				cl.releaseButton(3);
			}
			else if(commandText.startsWith("$.$")){
				if(commandText.startsWith("$.$2")){
					cl.pressButton(3);
					cl.releaseButton(3);
				}
				else{
				cl.pressButton(3);
				}
			}
			else if(commandText.startsWith("(")){
				// "(" plus a number acknowledges frames the browser has received. The number is
				// subtracted from the Rdesktop screen sender's pending count, and when fewer than
				// 51 remain a waiting processor thread is woken. Example: with 60 pending, "(20"
				// leaves 40, which is below 51, so the processor is notified. Non-numeric or zero
				// acknowledgements do nothing.
				try{
					final int acknowledged=Integer.parseInt(commandText.substring(1));
							if(acknowledged>0 && bc.getClient() instanceof Rdesktop){
								final RdpScreenSession screenSender=  ((Rdesktop)bc.getClient()).session.sender;
                                final int newValue=screenSender.addPendingCount(-acknowledged);
                                
								if(newValue < 51){
									
						            // processorWaiting is checked again inside the lock because
						            // another acknowledgement may already have woken the
						            // processor. Clearing the flag after notifyAll lets later
						            // acknowledgements skip the lock.
						            if(screenSender.processorWaiting){
						            	
						            	synchronized(screenSender.processorLock){   
						            		
						            		if(screenSender.processorWaiting){
						            	try{
					                      screenSender.processorLock.notifyAll();
						            	}
						            	catch(Exception e5){
						            		
						            	}
					                        screenSender.processorWaiting=false;
						            		}
					                       } 
						                    }
						            
									// An acknowledgement larger than the count pushes it below
									// zero; adding back the shortfall returns it to 0. With 5
									// pending, "(8" gives -3 and then +3.
									if(newValue<0){
										screenSender.addPendingCount(-newValue);
									}
								}
							}
							}catch(Exception e2){
						
						}
				
			}
			 else if(commandText.startsWith("_._")){
				// "_._32" is sent as a real Space key press and release. Every other "_._" command
				// goes to typeText whole, prefix included.
				if(commandText.equals("_._32")){
					cl.pressKeyName("!.!Space");
					cl.releaseKeyName(":.:Space");
				}
				else{
					cl.typeText(commandText);
				}
					
				}
			 else if(commandText.startsWith("_:_")){//backspace and text after
					// The backspace is always sent before the following character, which then goes
					// through the same space or typeText choice as "_._".
					cl.pressKeyName("!.!Backspace");
					cl.releaseKeyName(":.:Backspace");
					if(commandText.equals("_:_32")){
						cl.pressKeyName("!.!Space");
						cl.releaseKeyName(":.:Space");
					}
					else{
					cl.typeText(commandText);
					}
			    }
			 else if(commandText.startsWith("!.C")){
				
				// "!.C" carries a comma list of codes. All trailing commas are removed before
				// splitting, so "!.C-2,104,10,," becomes "-2,104,10".
				String codeList=null;
				if(commandText.endsWith(",")){
					codeList=commandText.substring(3,commandText.length()-1);
					while(codeList.endsWith(",")){
						codeList=codeList.substring(0,codeList.length()-1);
					}
				}
				else{
				    codeList=commandText.substring(3);
				}
				
				final String[]parts=codeList.split(",");
				final int plen=parts.length;
				// While connected or paused, codes the listener cannot parse are collected into
				// message. The collection is flushed through splitWordsSend before any backspace,
				// Enter or parsed code, so the keys reach the session in their original order.
				if(cl.isConnected() || cl.isPaused()){
					
				
				String message="";
				for(int i=0;i< plen;i++){
					// "-n" means n backspaces; "-3" sends three press and release pairs, and a
					// non-positive or non-numeric count sends none.
					if(parts[i].startsWith("-")){//backspace
						if(message.length()>0){
							splitWordsSend(message,cl);
							message="";
						}
						try{
							final int p=Integer.parseInt(parts[i].substring(1));
							if(p>0){
								for(int j=0;j<p;j++){
									cl.pressKeyName("!.!Backspace");
									cl.releaseKeyName(":.:Backspace");
								}
							}
						}catch(Exception e2){
							System.out.println("Error !.C = "+e2.getMessage());
						}
					}
				  else if(parts[i].equals("10")){
					if(message.length()>0){
						splitWordsSend(message,cl);
						message="";
					}
				cl.pressKeyName("!.!Enter");
				cl.releaseKeyName(":.:Enter");
				}
			
				  else if(!parts[i].equals("0")){//unicode
					  final int[]codes=cl.parseCodes(parts[i]);
					  if(codes!=null){
						  if(message.length()>0){
								splitWordsSend(message,cl);
								message="";
							}
						  cl.sendCodes(codes);
					  }
					  else{
					  message+=parts[i]+",";
					  }
				  }
			}
				// Whatever is still collected after the last part is sent here, so a list without
				// Enter or backspace still reaches the session.
				if(message.length()>0){
					splitWordsSend(message,cl);
				}
			}
				else{//key codes at first
					
					// When the listener is neither connected nor paused, each code is typed on its
					// own as "_._"+code instead of being batched, while "-n" and "10" keep their
					// backspace and Enter meaning.
					for(int i=0;i< plen;i++){
						if(parts[i].startsWith("-")){
							try{
								final int p=Integer.parseInt(parts[i].substring(1));
								if(p>0){
									for(int j=0;j<p;j++){
										cl.pressKeyName("!.!Backspace");
										cl.releaseKeyName(":.:Backspace");
									}
								}
							}catch(Exception e2){
								System.out.println("Error !.C = "+e2.getMessage());
							}
						}
					else if(parts[i].equals("32")){
						cl.typeText("_._"+parts[i]);
						}
					else if(parts[i].equals("10")){
						cl.pressKeyName("!.!Enter");
						cl.releaseKeyName(":.:Enter");
						}
					
				else{
					cl.typeText("_._"+parts[i]);
				}
			}
				}
				
				
			}
			else if(commandText.startsWith("!.2")){
				    // "!.2" commands are passed whole as both the press and the release key name.
				    cl.pressKeyName(commandText);
					cl.releaseKeyName(commandText);
				
			}
			else if(commandText.startsWith("!.!")){
				// The Ctrl flag is tracked on the client because ".clipins." later decides whether
				// it must add its own Ctrl press.
				if(commandText.startsWith("!.!Ctrl")  || commandText.startsWith("!.!CTRL_RIGHTALT")){
					bc.setCtrlPressed(true);
				}
			 // AltGr is sent as Ctrl followed by Alt; the matching release below lets go of Alt
			 // first and then Ctrl, the reverse order.
			 if(commandText.startsWith("!.!AltGr")){
				 cl.pressKeyName("!.!Ctrl");
				 cl.pressKeyName("!.!Alt");
			 }
			 else{
			    	cl.pressKeyName(commandText);
			 }
			}
			else if(commandText.startsWith(":.:")){
				if(commandText.startsWith(":.:Ctrl") || commandText.startsWith(":.:CTRL_RIGHTALT")){
					bc.setCtrlPressed(false);
				}
			
			 if(commandText.startsWith(":.:AltGr")){
				 cl.releaseKeyName(":.:Alt");
				 cl.releaseKeyName(":.:Ctrl");
			 }
			 else{
					cl.releaseKeyName(commandText);
			 }
			}
		
			else if(commandText.startsWith("+.+")){
				cl.sendDrag(commandText);
			}
			else if(commandText.startsWith("+.-")){//imgs del
             // "+.--" deletes a cached tile by id. Leading 'a' characters are stripped first, so
             // "+.--aa42" removes tile "42" from the Rdesktop sender or the Vpn store. Any other
             // "+.-" command releases button 2, and "-.+" presses it.
             if(commandText.startsWith("+.--")){
				try{
					String tileId=commandText.substring(4);
					
					while(tileId.startsWith("a")){
						tileId=tileId.substring(1);
					}
					
					if(bc.getClient() instanceof Rdesktop){
						final RdpScreenSession ss=((Rdesktop)bc.getClient()).session.sender;
						if(ss.takeTileId(tileId)!=null){
							System.out.println(">>>Object deleted!");
						}
						else{
							System.out.println(">>>Object not found!");
						}
						
					}
					else if(bc.getClient() instanceof Vpn){
					if(((Vpn)bc.getClient()).store.takeTileId(tileId)!=null){
						System.out.println(">>>Object deleted!");
					}
					else{
						System.out.println(">>>Object not found!");
					}
				}
				}
				catch(Exception e){
					System.out.println("Deleting hash image on error: "+e.getMessage());
				}
			}
             else{
			cl.releaseButton(2);
             }
			}
			else if(commandText.startsWith("-.+")){
				cl.pressButton(2);
			}
			else if(commandText.startsWith("x+wheel:")){
				cl.sendWheel(commandText);
			}
			else if(commandText.startsWith(".d.")){
				
			}
			else if(commandText.startsWith(".skd")){
				// A trailing comma is dropped so split does not depend on it; ".skdA,B," sends
				// {"A","B"}.
				String keyList=commandText.substring(4);
				if(keyList.endsWith(",")){keyList=keyList.substring(0,keyList.length()-1);}
				cl.sendKeyList(keyList.split(","));
			}
			else if(commandText.startsWith(".clip.")){
				// ".clip.3" types its text as key codes through splitWordsSend, and only while
				// connected or paused. Every other ".clip." form sends the text after the
				// six-character prefix, so ".clip.2abc" sends "2abc" with the digit kept.
				if(!commandText.startsWith(".clip.3")){
					cl.sendClipboard(commandText.substring(6));
				}
				else{
					
					final String clipboardText=commandText.substring(7);
					if(clipboardText.length()>0){
						if(cl.isConnected() || cl.isPaused()){
							splitWordsSend(clipboardText,cl);
						}
					}
				}
			}
			else if(commandText.startsWith("execute")){
				// The rest of the command is placed inside a W.exeImageCalled call and sent back
				// to the page as script.
				bc.sendScript("W.exeImageCalled(\""+commandText.substring(7)+"\");",false);
			}
			else if(commandText.startsWith(".image.")) {
				// The three image forms are told apart by their prefixes; ".imageM." does not
				// match ".image." because its seventh character is 'M', so the order of these
				// checks is safe.
				cl.sendImage(commandText.substring(7));
			}
			else if(commandText.startsWith(".imageM.")) {
				cl.sendImageMono(commandText.substring(8));
			}
			else if(commandText.startsWith(".imageP.")) {
				cl.sendImageP(commandText.substring(8));
			}
			
			else if(commandText.startsWith(".clipins.")){
				//paste in main page, or in editor
				try{Thread.sleep(50);}catch(Exception e8){}
					// If the page already holds Ctrl, only V is pressed and released, and the page
					// is asked to recheck its Ctrl state. Otherwise a full Ctrl+V chord is sent.
					// The 50 ms sleep runs before either choice.
					if(bc.isCtrlPressed()){
				    cl.pressKeyName("!.!V");
				    cl.releaseKeyName(":.:V");
				    bc.sendScript("W.ctrlCheck();",false);
				      }
					      else{
					        cl.pressKeyName("!.!Ctrl");
					        cl.pressKeyName("!.!V");
					        cl.releaseKeyName(":.:V");
					        cl.releaseKeyName(":.:Ctrl");
					        }
			}
			else if(commandText.startsWith("resize")){
				// "resize" takes "WxH:Z", optionally after "Dynamic": "resizeDynamic1024x768:1"
				// gives x 1024, y 768, z 1. Without the ":" part, y stays 0 and the size check
				// below rejects the request.
				String sizeText=commandText.substring(6);
				final boolean dyn;
				if(sizeText.startsWith("Dynamic")){
					dyn=true;
					sizeText=sizeText.substring(7);
				}
				else{dyn=false;}
				
				int x=0; int y=0;int z=0;
				final int p=sizeText.indexOf("x");
				try{
					x=Integer.parseInt(sizeText.substring(0,p));
					
					String heightPart=sizeText.substring(p+1);
					int heightEnd;
					if((heightEnd=heightPart.indexOf(":"))>=0){
						y=Integer.parseInt(heightPart.substring(0,heightEnd));
						z=Integer.parseInt(heightPart.substring(heightEnd+1));
					}
					// Sizes must exceed 5 in both directions before anything is sent to the
					// session.
					if(x>5 && y>5){
						try{
							if(bc.getClient() instanceof Rdesktop){
								final Rdesktop rd=(Rdesktop)bc.getClient();
								//a monitor layout when the display channel is up (the page's W.dyn may be stale), else a reconnect
								if(!rd.session.dynamicDimensions){
								// After a successful reconnect at the new size, the session writer
								// is marked stopped while this thread waits on writeLock for up to
								// 5500 ms, and then the flag is cleared. The client's cache
								// entries are emptied afterwards.
								if(rd.tryReconnectAt(x,y,false,z)){
									if(!rd.session.stopped){
										synchronized(rd.session.writeLock){
											rd.session.stopped=true;
                                            rd.session.writeLock.wait(5500);
                                            rd.session.stopped=false;
										}
									}
									if(bc instanceof RdpClient){
									((RdpClient)bc).cache.entries.clear();
									}
									else if(bc instanceof PollingClient){
										((PollingClient)bc).cache.entries.clear();
									}
								}
								}else{
									rd.tryRedirect(x,y,z);
								}
							}
						}
						catch(Exception e3){
							// Any failure while resizing ends the whole dispatch quietly.
							return;
						}
					}
				
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
			}
			else if(commandText.startsWith("mobileResize")){
				// "mobileResize" carries at least six colon-separated fields. Fields 0, 1, 3 and 5
				// are parsed as integers and fields 2 and 4 are passed on as text. Fewer fields,
				// or non-numeric ones, end the branch silently through the catch blocks.
				String sizeText=commandText.substring(12);
				final boolean dyn;
				if(sizeText.startsWith("Dynamic")){
					dyn=true;
					sizeText=sizeText.substring(7);
				}
				else{dyn=false;}
				final String[] szlist=TextUtil.split(sizeText,':');
				
				try{
			        final int fx=Integer.parseInt(szlist[0]);
				    final int fy=Integer.parseInt(szlist[1]);
					if(fx>5 && fy>5 && szlist.length>5){
						try{
							if(bc.getClient() instanceof Rdesktop){
								final Rdesktop rd=(Rdesktop)bc.getClient();
								//a monitor layout when the display channel is up (the page's W.dyn may be stale), else a reconnect
								if(!rd.session.dynamicDimensions){
								if(rd.tryReconnectWithHost(fx,fy,false,szlist[2],Integer.parseInt(szlist[3]),szlist[4],Integer.parseInt(szlist[5]))){
									if(!rd.session.stopped){
										synchronized(rd.session.writeLock){
											rd.session.stopped=true;
                                            rd.session.writeLock.wait(5500);
                                            rd.session.stopped=false;
										}
									}
									if(bc instanceof RdpClient){
									((RdpClient)bc).cache.entries.clear();
									}
									else if(bc instanceof PollingClient){
										((PollingClient)bc).cache.entries.clear();
									}
								}
								}else{
									rd.tryRedirectWithHost(fx,fy,szlist[2],Integer.parseInt(szlist[3]),szlist[4],Integer.parseInt(szlist[5]));
								}	
						  }
							}catch(Exception ew3){}
					}
				}catch(Exception e4){}
			}	
			else if(commandText.startsWith("refresh")){
				// "refresh" only flushes pending output. "allrefresh" also refreshes the page, and
				// the "allrefreshForce" form passes loadAll true to RdpClient.refreshAll.
				bc.getClient().flushOutput();
			}
			else if(commandText.startsWith("allrefresh")){
				boolean loadAll=commandText.startsWith("allrefreshForce");
				if(bc instanceof RdpClient){
					
				((RdpClient)bc).refreshAll(loadAll);
				}
				if(bc.getClient() instanceof Rdesktop){
					((Rdesktop)bc.getClient()).session.sender.refreshPage("");
				}
				else if(bc.getClient() instanceof Vpn){
					((Vpn)bc.getClient()).store.refreshPage("");
				}
				
			}
			else if(commandText.startsWith("dropup")){
				// "dropup" sends "E" plus its argument, and "Eyes" when none is given, but only
				// while the listener is connected.
				String dropArg="yes";
				
				if(commandText.length()>6){
					dropArg=commandText.substring(6);
				}
				if(cl.isConnected()){
				cl.sendCommand("E"+dropArg,null);
				}
				
			}
			else if(commandText.startsWith("jw_ch")){
				// "jw_ch" and "jw_CH" carry Base64 text that is decoded as UTF-8 and sent with
				// prefix F or H. If decoding fails the raw argument is sent. "jw_OH" is not
				// decoded and is wrapped as "M"+arg+"Z*".
				boolean hasArg=false;
				String arg=null;
				if(commandText.length()>5){
					hasArg=true;
					arg=commandText.substring(5);
				}
				if(hasArg && cl.isConnected()){
					try{
					 arg=new String(Base64Encoder.decode(arg),"UTF-8");
					}catch(Exception e){}
					cl.sendCommand("F"+arg,null);
				}
				
			}
			else if(commandText.startsWith("jw_CH")){
				boolean hasArg=false;
				String arg=null;
				if(commandText.length()>5){
					hasArg=true;
					arg=commandText.substring(5);
				}
				if(hasArg && cl.isConnected()){
					try{
					 arg=new String(Base64Encoder.decode(arg),"UTF-8");
					}catch(Exception e){}
					cl.sendCommand("H"+arg,null);
				}
				
			}
			else if(commandText.startsWith("jw_OH")){
				boolean hasArg=false;
				String arg=null;
				if(commandText.length()>5){
					hasArg=true;
					arg=commandText.substring(5);
				}
				if(hasArg && cl.isConnected()){
					cl.sendCommand("M"+arg+"Z*",null);
				}
				
			}
			else if(commandText.startsWith("langget")){
				// Looks up the named keyset and sends its scan codes to the page as Base64. An
				// unknown name throws inside the try and nothing is sent.
				String langName=commandText.substring(7);
				if(langName.length()>0){
				try{
					String code=languages.get(langName).getScanCodes();
					if(code!=null && code.length()>0){
						try{
							code=Base64Encoder.encode(code.getBytes("UTF-8"));
						}catch(Exception e2){}
						bc.sendScript("W.setScanCodes(\""+code+"\");",false);
					}
				}
				catch(Exception e){
					
				}
				}
				}else if(commandText.startsWith("la_set")){
					// "la_set" decodes a language name and looks up its numeric code. If it is
					// missing and the name has '_', the lookup is retried with the part before '_'
					// doubled, so "xy_zz" becomes "xy_xy". The code is sent as hex padded to four
					// digits, so 0x1a becomes "G001a".
					boolean hasArg=false;
					String arg=null;
					if(commandText.length()>6){
						hasArg=true;
						arg=commandText.substring(6);
					}
					if(hasArg && cl.isConnected()){
						try{
						 arg=new String(Base64Encoder.decode(arg),"UTF-8");
						}catch(Exception e){}
					try{
						Long intCode=LangCodeMap.codeValues.get(arg);
						long code=(intCode!=null)?intCode.longValue():0;
						if(code==0){
							int p=arg.indexOf("_");
							if(p >=0){//replace like en_en
								arg=arg.substring(0,p);
								arg=arg+"_"+arg;
							
							 intCode=LangCodeMap.codeValues.get(arg);
							 code=(intCode!=null)?intCode.longValue():0;
							}
						}
						if(code>0){
							arg=Long.toHexString(code);
							while(arg.length() < 4){
								arg="0"+arg;
							}
							cl.sendCommand("G"+arg,null);
						}
						// Returns whether or not a code was found, so an unknown language sends
						// nothing.
						return;
					} catch(Exception e33){}
					}
			}
				else if(commandText.startsWith("clearcc")){
					// Resets the tile cache of the Rdesktop sender; every other client type is
					// treated as a Vpn and its store is reset.
					if(bc.getClient() instanceof Rdesktop){
					((Rdesktop)bc.getClient()).session.sender.requestCacheReset();
					}else{
						((Vpn)bc.getClient()).store.requestCacheReset();
					}
					
				}
				else if(commandText.startsWith("initscape")){
					
					// Scape and zoom are set only once: while the stored value is still "-1" the
					// new value is taken, and any later command is ignored.
					final String scapeValue=commandText.substring(9);
					
					if(bc.getClient() instanceof Rdesktop){
						if(!((Rdesktop)bc.getClient()).session.options.scape.equals("-1")){
							return;
						}
						((Rdesktop)bc.getClient()).session.options.scape=scapeValue;
					    }
						else{
							if(!((Vpn)bc.getClient()).initScape.equals("-1")){
								return;
							}
							((Vpn)bc.getClient()).initScape=scapeValue;
						}
					
				}
				else if(commandText.startsWith("initzoom")){
					
					final String zoomValue=commandText.substring(8);
					if(bc.getClient() instanceof Rdesktop){
						if(!((Rdesktop)bc.getClient()).session.options.zoom.equals("-1")){
							return;
						}
					          ((Rdesktop)bc.getClient()).session.options.zoom=zoomValue;
					        }else{
								if(!((Vpn)bc.getClient()).initZoom.equals("-1")){
									return;
								}
						          ((Vpn)bc.getClient()).initZoom=zoomValue;
						        }
				}
				else if(commandText.startsWith("setunload")){
					bc.setUnloadFlag(true);
				}
				else if(commandText.startsWith("activate")){
					bc.setActive(true);
				}
				else if(commandText.startsWith("deactivate")){
					bc.setActive(false);
				}
				else if(commandText.startsWith("setcaps")){
					
					// "setcaps1" turns caps on; any other "setcaps" command turns it off.
					if(commandText.startsWith("setcaps1")){
						cl.setCapsOn();
					}
					else{
						cl.setCapsOff();
					}
				}
				else if(commandText.startsWith("deleteFile")){
					// Decodes a Base64 path and maps it through
					// FileServerHandler.resolveServerPath. An empty result or a missing file does
					// nothing; otherwise PdfFileUtil deletes the file. Every error is swallowed.
					String fpath=commandText.substring(10);
					if(fpath.length() >0){
						try{
							fpath=new String(Base64Encoder.decode(fpath),"UTF-8");
							fpath=org.jboss.netty.example.http.a.FileServerHandler.resolveServerPath(fpath,null);
							if(fpath.length()>0){
							final File f=new File(fpath);
							if(f.exists()){
								PdfFileUtil.deleteFile(f);
							}
								}
						}catch(Exception e45){}
					}
				}
				else if(commandText.startsWith("LO") && commandText.length()>2){
					// "LOG" text is appended as one CRLF-terminated line to a2.txt in the working
					// directory. Other "LO" commands print from index 3, so the third character is
					// dropped: "LO:hello" prints "hello".
					if(commandText.startsWith("LOG") && commandText.length()>3){
					try{
					    FileWriter fw=new FileWriter("a2.txt",true);
					    fw.write(commandText.substring(3)+"\r\n");
					    fw.close();
					}catch(Exception e){}
					}
					else{
						try{
							System.out.println(commandText.substring(3));
						}catch(Exception e5){}
					}
			}
				else if(commandText.startsWith(";*disconnect*:")){
					 System.out.println("DISCONN INIT BY BROWSER: "+bc);
					try{
						if(bc.getClient()!=null){
							if(bc.getClient() instanceof Rdesktop){
								final Rdesktop rd=(Rdesktop)bc.getClient();
								rd.disconnectSession(rd.session.orderHandler);
							}
							else{
                            bc.getClient().disconnect();
							}
						}
					}catch(Exception e3){}
					
					try{
						//remove from list
						bc.getServer().closeClient(bc);
					}catch(Exception e23){}
				}
				else{
				if(cl!=null){
					System.out.println("UNKNOWN MESSAGE: "+commandText);
				}
		     }
				
		}
		else{                           
			// "-*connect*-:" carries a Base64 argument line. For RdpClient the function set is 2
			// and "-P yes " is ensured at the front. Other clients get set 1, or 11 when the
			// channel's stored HTTP request used the flashsocket path, and "-P yes " is removed.
			// The line is split into words and a SessionLauncher starts on its own
			// maximum-priority thread, so dispatch returns at once.
			if(commandText.startsWith("-*connect*-:")){
				String argLine=commandText.substring(12);
				try{
					argLine=new String(Base64Encoder.decode(argLine),"UTF-8");
				}catch(Exception e7){}
				
				String functions="1";
				String functionsScript=null;
				if(bc instanceof RdpClient){
					functions="2";
					functionsScript="W.setAllFunctions("+functions+");";
					if(argLine.indexOf("-P yes ") < 0){
						argLine="-P yes "+argLine;
					}
					
				}
				else{
				if(bc.getChannelContext()!=null && bc.getChannelContext().getChannel()!=null && bc.getChannelContext().getChannel().getAttachment()!=null){
				final Object attach=bc.getChannelContext().getChannel().getAttachment();
				if(attach instanceof HttpRequest){
				 final HttpRequest request= (HttpRequest)attach;
				 final String path=request.getUri();
				if(path.contains(flashsocketPath)){functions="11";}
				}
				}
				functionsScript="W.setAllFunctions("+functions+");";
				argLine=argLine.replaceAll("-P yes ","");
				}
				final String[] sessionArgs=splitWords(argLine,' ');
				try{
					Thread th=new Thread(new SessionLauncher(bc,sessionArgs,functionsScript),"startNewRdp Thread");
					th.setPriority(Thread.MAX_PRIORITY);
					
					th.start();
				}catch (Throwable e5){
					System.out.println("Thread error: "+e5.getMessage());
					return;
				}
			
		}
			else if(commandText.startsWith(";*disconnect*:")){
				 // Without a connection the client is removed from the lists first and
				 // disconnected afterwards, the reverse of the connected branch's order.
				 System.out.println("DISCONN INIT BY BROWSER: "+bc);
					//remove from list
					bc.getServer().closeClient(bc);
				if(bc.getClient()!=null){
				if(bc.getClient() instanceof Rdesktop){
					final Rdesktop rd=(Rdesktop)bc.getClient();
					rd.disconnectSession(rd.session.orderHandler);
				}
				else{
				bc.getClient().disconnect();
				}
				}
				
				
			}
			else if(commandText.startsWith("+.--")){
				try{
					// Unlike the connected branch, the tile id here keeps any leading 'a'
					// characters.
					final String tileId=commandText.substring(4);
					
					if(bc.getClient() instanceof Rdesktop){
						final RdpScreenSession screenSender=((Rdesktop)bc.getClient()).session.sender;
						if(screenSender.takeTileId(tileId)!=null){
							System.out.println(">>>Object deleted!");
						}
						else{
							System.out.println(">>>Object not found!");
						}
						
					}
					else if(bc.getClient() instanceof Vpn){
					if(((Vpn)bc.getClient()).store.takeTileId(tileId)!=null){
						System.out.println(">>>Object deleted!");
					}
					else{
						System.out.println(">>>Object not found!");
					}
				}
				}
				catch(Exception e){
					System.out.println("Deleting hash image on error: "+e.getMessage());
				}
			}
			else if(commandText.startsWith("initscape")){
					// The try also catches a client whose session is not yet set up, which only
					// logs the error.
					final String scapeValue=commandText.substring(9);
					try{
					if(bc.getClient() instanceof Rdesktop){
						if(!((Rdesktop)bc.getClient()).session.options.scape.equals("-1")){
							return;
						}
                     ((Rdesktop)bc.getClient()).session.options.scape=scapeValue;
					}
					else{
						if(!((Vpn)bc.getClient()).initScape.equals("-1")){
							return;
						}
					          ((Vpn)bc.getClient()).initScape=scapeValue;
					    }
					}
					catch(Exception e){
						System.out.println("Initscape in unconnected mode error setting: "+e.getMessage());
					}
				}
				else if(commandText.startsWith("initzoom")){
					final String zoomValue=commandText.substring(8);
					try{
					if(bc.getClient() instanceof Rdesktop){
						if(!((Rdesktop)bc.getClient()).session.options.zoom.equals("-1")){
							return;
						}
                     ((Rdesktop)bc.getClient()).session.options.zoom=zoomValue;
					}
					else{
						if(!((Vpn)bc.getClient()).initZoom.equals("-1")){
							return;
						}
					          ((Vpn)bc.getClient()).initZoom=zoomValue;
					    }
					}
					catch(Exception e){
						System.out.println("Initzoom in unconnected mode error setting: "+e.getMessage());
					}
				}
				else if(commandText.startsWith("setunload")){
					bc.setUnloadFlag(true);
				}
				else if(commandText.startsWith("activate")){
					bc.setActive(true);
				}
				else if(commandText.startsWith("deactivate")){
					bc.setActive(false);
				}
				else if(commandText.startsWith("langget")){
					String langName=commandText.substring(7);
					if(langName.length()>0){
					try{
						String code=languages.get(langName).getScanCodes();
						if(code!=null && code.length()>0){
							try{
								code=Base64Encoder.encode(code.getBytes("UTF-8"));
							}catch(Exception e2){}
							bc.sendScript("W.setScanCodes(\""+code+"\");",false);
						}
					}
					catch(Exception e){
						
					}
			}
				}
			else if(commandText.startsWith("LO") && commandText.length()>2){
				// As in the connected branch, the third character is skipped; "LOG" gets no file
				// logging here.
				try{
					System.out.println(commandText.substring(3));
				}catch(Exception e5){}
				
		}
		}
		
	}
	
	
	}
	/**
	 * Sends a comma list of key codes. When not paused it groups items into batches kept under 20
	 * characters and sends each as "A"+items. Example: "104,105,106,107,108," sends
	 * "A104,105,106,107", because adding "108," would reach 20, and then "A108". Empty items are
	 * skipped.
	 */
	private static void splitWordsSend(final String codeText, final ConnectionListener cl) {
		final String[]codeItems=codeText.split(",");
		final int itemCount=codeItems.length;
		int index=0;
		if(!cl.isPaused()){
		while(index <itemCount){
			String batchText="";
			for(;index <itemCount;index++){
				final int itemLength=(codeItems[index]).length();
				if(itemLength>0){
					// The +1 counts the comma added after the item, so a batch of items with their
					// commas stays at 19 characters or fewer.
					if(itemLength+1+batchText.length()< 20){
					 batchText+=codeItems[index]+",";   
					}
					else{
						break;
					}
				}		
			}
			if(batchText.length()>0){
				cl.sendBatch("A"+batchText.substring(0,batchText.length()-1));
			}
		}
	}
	else{
		// While paused, each non-empty item is left-padded with zeros to four characters unless it
		// starts with '-', parsed, and sent alone through sendKeyCode if positive. Non-numeric
		// items are ignored.
		while(index <itemCount){
			if(codeItems[index].length()>0){
				if(!codeItems[index].startsWith("-")){
				while(codeItems[index].length()<4){
				codeItems[index]="0"+codeItems[index];
				}
				}
				try{
				 int value=Integer.parseInt(codeItems[index]);
				 if(value>0){
					 cl.sendKeyCode(value);
				 }
				}catch(Exception e2){						
				}
				
			}
			index++;
		}
	  }
	}

	/**
	 * Reads the whole file with one read call into an array sized from File.length(). If opening
	 * or reading fails, the message is printed and the null or partly filled array is returned.
	 */
	private static byte[] readFileBytes(final File f){
		byte[] bytes=null;
		try{
			final FileInputStream in=new FileInputStream(f);
			bytes=new byte[(int)f.length()];
			in.read(bytes);
			in.close();
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
		return bytes;
	}

	/**
	 * Answers close frames in messageReceived.
	 */
	WebSocketServerHandshaker handshaker;
	/**
	 * Period in milliseconds of the session and cleanup tasks scheduled in init(), and the grace
	 * period used by neither of the polling paths.
	 */
	private static long timeoutMillis=8000;
	/**
	 * The comma-spelled paths below are routed exactly like their dot-spelled twins, because
	 * messageReceived accepts both ".io/" and ",io/" after "/socket".
	 */
	private static String xhrPollingPath = "/socket.io/xhr-polling";
	
	static String cliPath="/socket.io/CLI";
	static String silPath="/socket.io/SIL";
	
	static String jwnPath="/socket.io/JWN";
	static String jwgPath="/socket.io/JWG";
	
	static String subPath="/socket.io/SUB";
	static String zipPath="/socket.io/ZIP/";
	static String lpwPath="/socket.io/LPW";
	
	public static String uploadPath="/socket.io/upload";
	public static String listPath="/socket.io/list";
	static String websocketPath = "/socket.io/websocket";
     public static String flashsocketPath = "/socket.io/flashsocket";

	static String websocketCommaPath = "/socket,io/websocket";
	static String flashsocketCommaPath = "/socket,io/flashsocket";
	private static String xhrPollingCommaPath = "/socket,io/xhr-polling";
	
	

	/**
	 * closeClient asks it to cancel the pending task of a persistent client.
	 */
	ClientScheduler cleaner;
	/**
	 * These per-instance maps are keyed by connection key, while clients and pollingJwById are
	 * keyed by session id; closeClient removes entries from both kinds.
	 */
	public ConcurrentHashMap<String,PollingClient> pollClients;
	public ConcurrentHashMap<String,WebSocketJwClient> wsClients;
	private static Timer sessionTimer=null;
	private static Timer pollTimer=null;
	private static Timer statusTimer=null;
	public ConcurrentHashMap<String,RdpClient> rdpClients;
	public ConcurrentHashMap<String,PollingJwClient> pollingJwClients;

	/**
	 * Filled when a "uniqueid" message names a new tunnel id, and read on later "uniqueid"
	 * messages to find the client to restore.
	 */
	private ConcurrentHashMap<String,PollingJwClient> pollingJwById;
	public ConcurrentHashMap<String,BrowserClient> clients;
	
	/**
	 * Built once in init() from the PNG files in the image folders, as one string of
	 * W.setPreloadMenu calls with Base64 image data.
	 */
	public static String preloadScript="";
	public static String keyPreloadScript="";

	public static ExecutorService executor=null;

	/**
	 * Keymaps by name, read by the "langget" commands; created once in init() together with
	 * langCodes and executor.
	 */
	public static ConcurrentHashMap<String,KeysetEntry> languages=null;//scanCodes
	public static ConcurrentHashMap<String,SessionInfo> sessionsById=null;
	
	public static ConcurrentHashMap<BrowserClient,String> attachmentIds=null;
	
	public static ConcurrentHashMap<String,Integer> sessionCounts=null;

	private static Hashtable langCodes=null;

	private static volatile int idCounter=150;
	
	/**
	 * Collects the files rewritten during start-up; init() writes it to zjw.bin when it is not
	 * empty.
	 */
	private static String updateLog="";
	private static String updateVersion="";

	
	/**
	 * Prepares this handler. The block guarded by languages==null runs once per JVM: it builds the
	 * language code table, copies the bundled web resources out of the jar, checks the installed
	 * page version and builds the preload scripts. Every call then creates fresh client maps and a
	 * ClientScheduler, and the timers are scheduled only by the first instance.
	 */
	public void init()
	{
		// Concurrency level for the maps: processors minus two, but never below 4. With 8 cores it
		// is 6, and with 2 cores it is 4.
		int parts=coreCount-2;
		if(parts<4){
			parts=4;
		}
        if(sessionsById==null)sessionsById=new ConcurrentHashMap<String,SessionInfo>();
        if(attachmentIds==null)attachmentIds=new ConcurrentHashMap<BrowserClient,String>();
        if(sessionCounts==null)sessionCounts=new ConcurrentHashMap<String,Integer>(1000,0.75f,parts);
         if(languages==null){
		    languages=new ConcurrentHashMap<String,KeysetEntry>(200,0.75f,parts);
		    langCodes=new Hashtable();
		    executor=Executors.newCachedThreadPool();
		    // Each entry reads "hex=name". The hex part is decoded and the name is lowercased, and
		    // names shorter than four characters are doubled, so "1A=xy" stores 26 under "xy_xy".
		    for(int i=0,n=LangCodeMap.codeLines.length;i< n;i++){
		    	if(LangCodeMap.codeLines[i].length() >0){
		    		try{
		    			final int p=LangCodeMap.codeLines[i].indexOf("=");
		    			final long code=Long.decode("0x"+LangCodeMap.codeLines[i].substring(0,p).toLowerCase());
		    			String lang=LangCodeMap.codeLines[i].substring(p+1).toLowerCase();
		    			if(lang.length()<4){
		    				lang=lang+"_"+lang;
		    			}
		    		langCodes.put(lang,Long.valueOf(code));
		    		}
		    		catch(Exception e5){
		    			System.out.println("ERROR in language hex: "+e5.getMessage()+">>"+Integer.MAX_VALUE);
		    		}
		    		
		    	}
		    }
		    String slash=System.getProperty("file.separator");
	     	// Finds this class's own .class resource so the protocol shows whether the server runs
	     	// from a jar.
	     	String classFile=this.getClass().getName().replace(".","/")+".class";
	     	final URL url=this.getClass().getClassLoader().getResource(classFile); //probably .jar
	        String prefix="keymaps/locales/";
	        final String pathStart="software/";
	        final int pathLen="software/".length();
	        // Target web folder for extracted files; doubled forward or back slashes are collapsed
	        // into the platform separator.
	        String vpath=NSIOServer.getBaseDir()+slash+NSIOServer.subFolder+slash;
	        vpath=TextUtil.replaceAll(vpath, "//", slash);
	        vpath=TextUtil.replaceAll(vpath, "\\\\", slash);
           if(url.getProtocol().equals("jar")){ //read from jar
		    // A jar URL path reads like "file:/dir/app.jar!/pkg/X.class"; characters 5 up to '!'
		    // give "/dir/app.jar", which is then URL-decoded. An unreadable jar leaves jf null and
		    // skips extraction.
		    String jarLocation=url.getPath().substring(5,url.getPath().indexOf("!"));
		    JarFile jf=null;
		    try{
		    jf=new JarFile(URLDecoder.decode(jarLocation,"UTF-8"));
		    }
		    catch(Exception e9){}
		    if(jf!=null){
		    	
			    Enumeration<JarEntry>jarEntries= jf.entries();
			    final Set<String> files=new HashSet<String>();
			    final Set<String> pathFiles=new HashSet<String>();
			    while(jarEntries.hasMoreElements()){
			    	String entry=jarEntries.nextElement().getName();
			    	// For keymaps, only the first path segment under the prefix is kept:
			    	// "keymaps/locales/ab.klc" gives "ab.klc" and "keymaps/locales/ab/x" gives
			    	// "ab". The set removes duplicates.
			    	if(entry.startsWith(prefix) && !entry.endsWith("/")){
			    		       entry=entry.substring(prefix.length());
			    		       
			    		       final int p=entry.indexOf("/");
			    		       
			    		       if(p>=0){
			    		       entry=entry.substring(0,p);   
			    		       }
			    		       
			    		       files.add(entry);
			    	}
			    	else if(entry.startsWith(pathStart) && !entry.endsWith("/")){
			    		try{
			    		entry=entry.substring(pathLen);
			    		if(entry.length()>0){
			    		pathFiles.add(entry);
			    		}
			    		}catch(Exception e10){}
			    	}
			    	
			    }
			    try{jf.close();}catch(Exception e11){}
			    final String[]keymapNames=new String[files.size()];
			    final String[]resourceNames=pathFiles.toArray(new String[pathFiles.size()]);
			    files.toArray(keymapNames);
			    Arrays.sort(keymapNames);
			    Arrays.sort(resourceNames);
			    //only with klc
			    for(int i=0;i< keymapNames.length;i++){
			    	// Only .klc names become keysets, registered without their extension and only
			    	// when not already present.
			    	if(keymapNames[i].endsWith(".klc")){
			    		if(!languages.containsKey(keymapNames[i].substring(0,keymapNames[i].length()-4))){
			    			new KeysetEntry(keymapNames[i].substring(0,keymapNames[i].length()-4));
	    		}
			    }
			    }
			    // When true, every packed resource is written over the installed copy. It becomes
			    // false only when the installed jwweb.core.js already has this server's version
			    // string.
			    boolean interceptResource=true;
			    for(int i=0;i< resourceNames.length;i++){
			    	// The version is read from the first 100 characters of the installed script.
			    	// Spaces, '=' and quotes are trimmed from the front, and the text is cut to 10
			    	// characters and at ';' with quotes and spaces trimmed from the end. Example:
			    	// "var myver = 'x1';" gives "x1", which is kept in updateVersion for the
			    	// update log.
			    	if(resourceNames[i].endsWith("jwweb.core.js")){
			    		final String path=vpath+TextUtil.replaceAll(resourceNames[i],"/",slash);
			    		final String script=TextUtil.readText(path);
			    		if(script.length()>0){
			    			final String versionMarker="var myver";
			    			String scriptHead=script;
			    			if(script.length()>100){
			    				scriptHead=script.substring(0,100);
			    			}
			    			int p=scriptHead.indexOf(versionMarker);
			    			if(p==-1){
			    				p=scriptHead.indexOf("W.myver");
			    			}
			    			if(p>=0){
			    				String pageVersion=script.substring(p+versionMarker.length());
			    				while(pageVersion.startsWith(" ")){pageVersion=pageVersion.substring(1);}
			    				while(pageVersion.startsWith("=")){pageVersion=pageVersion.substring(1);}
			    				while(pageVersion.startsWith(" ")){pageVersion=pageVersion.substring(1);}
			    				while(pageVersion.startsWith("\"")){pageVersion=pageVersion.substring(1);}
			    				while(pageVersion.startsWith("'")){pageVersion=pageVersion.substring(1);}
			    				if(pageVersion.startsWith("v4.47")){
			    					interceptResource=false;
			    				}
			    				else{
			    				int max=10; if(pageVersion.length()<max){max=pageVersion.length();}
			    				 pageVersion=pageVersion.substring(0,max);
							    if((p=pageVersion.indexOf(";"))>=0){
							    	pageVersion=pageVersion.substring(0,p);
							    	while(pageVersion.endsWith(" ")){pageVersion=pageVersion.substring(0,pageVersion.length()-1);}
									while(pageVersion.endsWith("\"")){pageVersion=pageVersion.substring(0,pageVersion.length()-1);}
									while(pageVersion.endsWith("'")){pageVersion=pageVersion.substring(0,pageVersion.length()-1);}
								    while(pageVersion.endsWith(" ")){pageVersion=pageVersion.substring(0,pageVersion.length()-1);}
							    }

								else{
								while(pageVersion.endsWith(" ")){pageVersion=pageVersion.substring(0,pageVersion.length()-1);}
								while(pageVersion.endsWith("\"")){pageVersion=pageVersion.substring(0,pageVersion.length()-1);}
								while(pageVersion.endsWith("'")){pageVersion=pageVersion.substring(0,pageVersion.length()-1);}
							    while(pageVersion.endsWith(" ")){pageVersion=pageVersion.substring(0,pageVersion.length()-1);}
								}
							    updateVersion=pageVersion;
			    				}
			    			
			    		}
			    	}
			    		// Only the first jwweb.core.js found is examined.
			    		break;
			    	}
			    }
			    for(int t=0;t< resourceNames.length;t++){
			    				final String path=vpath+TextUtil.replaceAll(resourceNames[t],"/",slash);
			    				final int p=path.lastIndexOf(slash);
			    				boolean overwrite=false;					    			
			    				final File f=new File(path);
			    				final long len=f.length();
			    				// When not overwriting everything, five core files are still
			    				// replaced if their size on disk differs from the packed size that
			    				// resourceSize reports.
			    				if(!interceptResource && f.exists() && (resourceNames[t].endsWith("html5.html") || resourceNames[t].endsWith("jquery.js") || resourceNames[t].endsWith("jwweb.core.js") || resourceNames[t].endsWith("stop.png") || resourceNames[t].endsWith("socket.io.js"))){
			    				final long packedSize=resourceSize(pathStart+resourceNames[t]);
			    				if(packedSize >0 && packedSize!=len){
			    					overwrite=true;
			    				    System.out.println(resourceNames[t]+" file mismatch "+packedSize+ "<>"+len);
			    				}
			    				}
			    				
			    				if(interceptResource || !f.exists() || overwrite){
			    					if(p>=0){
			    				String fileDir=path.substring(0,p);
			    				 if(fileDir.length()>0){
			    				NSIOServer.ensureDir(fileDir);
			    				 }
			    					}
			    				final ByteArrayOutputStream bfs=readResource(pathStart+resourceNames[t]);
			    				if(bfs !=null){
			    				// Writes each needed file with up to three attempts: the loop
			    				// stops at the first success or after the third failure.
			    				for(int e=0;!writeFileStream(path,bfs,true) && e< 2;e++){}
			    				}
			    				}
			    				
			    }
	    
	        }
            }
	        
	        // Written only when at least one file was rewritten, because writeFileStream is what
	        // fills updateLog.
	        if(updateLog.length()>0){
	        	TextUtil.writeText(NSIOServer.getBaseDir()+System.getProperty("file.separator")+NSIOServer.webSubFolderPath+"zjw.bin",updateLog, true);
	        }

	        // jws.js is regenerated from ZipPacker's buffer whenever its script loads, with the
	        // same three-attempt loop.
	        if(ZipPacker.loadScript().length() >0 && ZipPacker.scriptBuffer!=null){
	        	for(int i=0;!writeFileBytes(vpath+"html5"+slash+"jws.js",ZipPacker.scriptBuffer.array(),true) && i< 2;i++){}
	        }
	        final String imgsDir=NSIOServer.getBaseDir()+System.getProperty("file.separator")+NSIOServer.subFolder+System.getProperty("file.separator")+"html5"+System.getProperty("file.separator")+"imgs";
	        // The two cursor images are split into tiles under imgs/key, and the results are kept
	        // in NSIOServer.images slots 0 and 1.
	        NSIOServer.images[0]=NSIOServer.splitImageToTiles("nicemouse.png",imgsDir+System.getProperty("file.separator")+"key","parts",false);
	        NSIOServer.images[1]=NSIOServer.splitImageToTiles("nicemouse_e.png",imgsDir+System.getProperty("file.separator")+"key","parts",false);
	        
	        final File imgsFolder=new File(imgsDir);
	        if(imgsFolder.exists()){
	        String[]imageNames=imgsFolder.list();
	        if(imageNames!=null){
	    	for(int i=0,n=imageNames.length;i< n;i++){
	    		// Each PNG becomes one W.setPreloadMenu call carrying its path without ".png",
	    		// Base64 bytes, width and height. An image that ImageIO cannot read is sent with
	    		// size 0 by 0.
	    		if(imageNames[i].endsWith(".png")){
	    			final File f=new File(imgsDir+System.getProperty("file.separator")+imageNames[i]);
	    			int imgWidth=0;
	    			int imgHeight=0;
	    			try{
	    				BufferedImage bi =ImageIO.read(f);
	    				imgWidth=bi.getWidth();
	    				imgHeight=bi.getHeight();
	    			}catch(Exception e29){}
	    			String imgData=Base64Encoder.encode(readFileBytes(f));
	    			imageNames[i]=imageNames[i].substring(0,imageNames[i].length()-4);
	    			preloadScript+="W.setPreloadMenu('html5/imgs/"+imageNames[i]+"','"+imgData+"','"+imgWidth+"','"+imgHeight+"');";
	    		}
	    	}
	    }
	}
	    final String keyDir=imgsDir+System.getProperty("file.separator")+"key";
	    final File keyFolder=new File(keyDir);
        if(keyFolder.exists()){
        // The "key" folder feeds keyPreloadScript, while "des" below adds to preloadScript, each
        // with its own path prefix.
        String[]imageNames=keyFolder.list();
        if(imageNames!=null){
	    	for(int i=0,n=imageNames.length;i< n;i++){
	    		if(imageNames[i].endsWith(".png")){
	    			final File f=new File(keyDir+System.getProperty("file.separator")+imageNames[i]);
	    			int imgWidth=0;
	    			int imgHeight=0;
	    			try{
	    				BufferedImage bi =ImageIO.read(f);
	    				imgWidth=bi.getWidth();
	    				imgHeight=bi.getHeight();
	    			}catch(Exception e29){}
	    			String imgData=Base64Encoder.encode(readFileBytes(f));
	    			imageNames[i]=imageNames[i].substring(0,imageNames[i].length()-4);
	    			keyPreloadScript+="W.setPreloadMenu('html5/imgs/key/"+imageNames[i]+"','"+imgData+"','"+imgWidth+"','"+imgHeight+"');";
	    		}
	    	}
	    }
	}
        final String desDir=imgsDir+System.getProperty("file.separator")+"des";
	    final File desFolder=new File(desDir);
        if(desFolder.exists()){
        String[]imageNames=desFolder.list();
        if(imageNames!=null){
	    	for(int i=0,n=imageNames.length;i< n;i++){
	    		if(imageNames[i].endsWith(".png")){
	    			final File f=new File(desDir+System.getProperty("file.separator")+imageNames[i]);
	    			int imgWidth=0;
	    			int imgHeight=0;
	    			try{
	    				BufferedImage bi =ImageIO.read(f);
	    				imgWidth=bi.getWidth();
	    				imgHeight=bi.getHeight();
	    			}catch(Exception e29){}
	    			String imgData=Base64Encoder.encode(readFileBytes(f));
	    			imageNames[i]=imageNames[i].substring(0,imageNames[i].length()-4);
	    			preloadScript+="W.setPreloadMenu('html5/imgs/des/"+imageNames[i]+"','"+imgData+"','"+imgWidth+"','"+imgHeight+"');";
	    		}
	    	}
	    }
	}  
		    
        }
        
        // Each init() call replaces these maps, so clients held by an earlier call are no longer
        // reachable through this handler.
        pollClients=new ConcurrentHashMap<String,PollingClient>(1000,0.75f,parts);
        wsClients=new ConcurrentHashMap<String,WebSocketJwClient>(1000,0.75f,parts);
        rdpClients=new ConcurrentHashMap<String,RdpClient>(1000,0.75f,parts);
        pollingJwClients=new ConcurrentHashMap<String,PollingJwClient>(1000,0.75f,parts);
        pollingJwById=new ConcurrentHashMap<String,PollingJwClient>(1000,0.75f,parts);
        clients=new ConcurrentHashMap<String,BrowserClient>(2000,0.75f,parts);
		cleaner=new ClientScheduler(this);
		// Scheduled once per JVM: session and cleanup tasks every 8 s, ping and status tasks every
		// 5 s, each after 1 s, and the log flush every 20 s. cancelTimers does not reset
		// sessionTimer, so a later init() does not schedule again.
		if(sessionTimer==null){
		sessionTimer=new Timer();
		sessionTimer.schedule(new SessionTimerTask(this),1000,timeoutMillis);
		sessionTimer.schedule(new CleanupTask(this),1000,timeoutMillis);
		pollTimer=new Timer();
		pollTimer.schedule(new PingTask(this),1000,5000);
		pollTimer.schedule(new StatusTask(this),1000,5000);
		statusTimer=new Timer();
		statusTimer.schedule(new LogFlushTask(),20000,20000);
		}
		
	}

	/**
	 * Returns available() of the classpath resource stream as its size estimate, and 0 when the
	 * resource is missing. A leading '/' is added so the path is resolved from the classpath root.
	 */
	private static long resourceSize(String path){
		if(!path.startsWith("/")){
			path="/"+path;
		}
		final InputStream in=WebSocketServerHandler.class.getResourceAsStream(path);
		long len=0;
		if(in==null){
			return 0;
		}
		try{
			len=in.available();
			in.close();
		}catch(Exception e){}
		
		return len;
	}
	
	/**
	 * Copies a classpath resource into memory in 16 KB reads. It returns null when the resource is
	 * missing or a read fails.
	 */
	public static ByteArrayOutputStream readResource(String path){
		if(!path.startsWith("/")){
			path="/"+path;
		}
		
		final InputStream in=WebSocketServerHandler.class.getResourceAsStream(path);
		if(in==null){
			return null;
		}
		try{
		final ByteArrayOutputStream bfs=new ByteArrayOutputStream();
		int len;
		byte[] buffer=new byte[16384];
		while((len=in.read(buffer,0,buffer.length))!=-1){
			bfs.write(buffer,0,len);
		}
		bfs.flush();
		in.close();
		
		return bfs;
		}catch(Exception e){}
		
		return null;
	}
	
	/**
	 * Copies the bytes into a buffer and then into the file. It returns false on any exception,
	 * which drives the retry loop in init().
	 */
	private static boolean writeFileBytes(String file,byte[] bytes,boolean keepPermissions){
		final ByteArrayOutputStream bf=new ByteArrayOutputStream(bytes.length);
	
		try{
	
		bf.write(bytes,0,bytes.length);
	
		OutputStream of=new FileOutputStream(file);
	
		bf.writeTo(of);		

		of.flush();
		of.close();

	}catch(Exception e4){
		return false;
	}
		return true;
	}
	/**
	 * Writes the buffer to the file. After each successful write the file is recorded in
	 * updateLog, which is started with the server and page version lines on the first write.
	 */
	private static boolean writeFileStream(String file,ByteArrayOutputStream bf,boolean keepPermissions){
			
		try{
		
	
		final OutputStream of=new FileOutputStream(file);
	
		bf.writeTo(of);		

		of.flush();
		of.close();
        if(updateLog.length()<=0){
        	updateLog="Server version: v4.47\r\n";
        	if(updateVersion.length()>0){
        		updateLog+="Version being updated: "+updateVersion+"\r\n";
        	}
        }
        updateLog+="Update file: "+file+"\r\n";

	}catch(Exception e4){
		return false;
	}
		return true;
	}



	/**
	 * Entry point for every upstream message. A ChannelState on the context means the pipeline was
	 * already handed to another handler, so the message is dropped. WebSocket frames are handled
	 * first; HTTP requests are routed by URI; HTTP chunks go to an upload or proxy handler;
	 * anything else closes the channel.
	 */
	@Override
	public void messageReceived(final ChannelHandlerContext ctx, final MessageEvent e)
	{
		//check channel context
		if(ctx.getAttachment()!=null && ctx.getAttachment() instanceof ChannelState){
			return;
		}
		Object msg=e.getMessage();
		if (msg instanceof WebSocketFrame)
		{
			WebSocketFrame traffic=(WebSocketFrame)msg;
			
			if (traffic instanceof TextWebSocketFrame)
			{
				// The first text frame on a fresh socket has no client attached and must start
				// with "uniqueid" plus a key. The key looks up an existing WebSocketJwClient,
				// which is attached before the start task runs.
				final BrowserClient bc=(BrowserClient)ctx.getAttachment();
				if(bc ==null){
						String[]frameParts=BrowserClient.splitFrame(((TextWebSocketFrame)traffic).getText());
						if(frameParts[0].startsWith("uniqueid")){
							String key=frameParts[0].substring(8);
							final WebSocketJwClient wjc=wsClients.get(key);
							if(wjc!=null){
							wjc.attachContext(ctx);
							  }
							runWebSocketStart(this,ctx,false,key,wjc);
					
					  }
				}
				else{
					if(bc instanceof PollingClient){
				((PollingClient)bc).sendMessage(((TextWebSocketFrame) traffic).getText());
				}
				else{
					((WebSocketJwClient)bc).sendMessage(((TextWebSocketFrame) traffic).getText());
				}
			    }
			}
			else if (traffic instanceof CloseWebSocketFrame)
			{
				// The handshaker replies to the close frame, and the channel is closed here if
				// still open.
				handshaker.close(ctx.getChannel(),(CloseWebSocketFrame)traffic);
				Channel wsChannel=ctx.getChannel();
				if(wsChannel.isOpen()){
					wsChannel.close();
				}
			}
			else if (traffic instanceof PingWebSocketFrame)
			{
				// A ping is answered with a pong that carries the same data.
				ctx.getChannel().write(new PongWebSocketFrame(traffic.getBinaryData()));
			}
			return;
		}
		
		if (msg instanceof HttpRequest)
		{
			HttpRequest request =(HttpRequest)msg;
			
			String uri=request.getUri();
			
		    // A single trailing slash is removed before routing.
		    if(uri.endsWith("/")){
		    uri=uri.substring(0,uri.length()-1);
		   	}
		   	if(uri.startsWith("/socket")){
		   	// Checks the text right after "/socket", so "/socket.io/xhr-polling/ID" and
		   	// "/socket,io/..." go to polling, while other "/socket..." paths become plain HTTP.
		   	if(uri.startsWith(".io/",7) || uri.startsWith(",io/",7)){
			 handlePollingRequest(ctx,msg,e);
		   	}
			else{
			switchToHttpHandler(ctx,e,(HttpRequest)msg);
		  	}
		   	}
		    else if(uri.startsWith("/~") && uri.length()>2 && uri.charAt(2)=='-'){
		     	if(uri.contains("/socket.io/") || uri.contains("/socket,io/")){
		     		handlePollingRequest(ctx,msg,e);
		     	}
		     	else{
				switchToHttpHandler(ctx,e,(HttpRequest)msg); 
		     	}
		      }
			else{
				switchToHttpHandler(ctx,e,(HttpRequest)msg);
			}
		
			return;
		}
		else if(msg instanceof HttpChunk){
			// A chunk on a channel with no attachment is given to a ConfigHandler or
			// StreamProxyHandler already in the pipeline. The chunk is wrapped as a message event
			// and delivered after leaving the lock. If neither handler is present, an
			// UploadHandler is attached to collect the chunks.
			final Channel chunkChannel=ctx.getChannel();
			
			Object attch=chunkChannel.getAttachment();
			if(attch ==null){
				Object[] forwardPair=null;
				synchronized(chunkChannel){
				     if(attch==null){
				    	 if(chunkChannel.isOpen()){
				        final ChannelPipeline p=ctx.getPipeline();
				        final Map<String,ChannelHandler>pm= p.toMap();
				        for(final Iterator<Map.Entry<String,ChannelHandler>>it=pm.entrySet().iterator();it.hasNext();){
				        final Map.Entry<String,ChannelHandler> handlerEntry=it.next();
				        final String name=handlerEntry.getKey();
				        final ChannelHandler pipeHandler=handlerEntry.getValue();
				        if(pipeHandler instanceof ConfigHandler ){
				        	final HttpChunk hc=(HttpChunk)msg;
				        	final ChannelBuffer content=hc.getContent();
				        	System.out.println("UPLOAD ATTACHMENT on "+name+" error: "+content.readableBytes());
				        	final UpstreamMessageEvent chunkEvent=new UpstreamMessageEvent(e.getChannel(), content,
				        	               e.getRemoteAddress());
				        	 Object[]foundPair=new Object[2]; foundPair[0]=chunkEvent; foundPair[1]=pipeHandler;
				        	 forwardPair=foundPair; 
				         		break;
				         	       }
				           else if(pipeHandler instanceof StreamProxyHandler){
					        	final HttpChunk hc=(HttpChunk)msg;
					        	final ChannelBuffer content=hc.getContent();
				        		System.out.println("UPLOAD ATTACHMENT on "+name+" error: "+content.readableBytes());
					        	final UpstreamMessageEvent chunkEvent=new UpstreamMessageEvent(e.getChannel(), content,
					        	               e.getRemoteAddress());
					        	 Object[]foundPair=new Object[2]; foundPair[0]=chunkEvent; foundPair[1]=pipeHandler;
					        	 forwardPair=foundPair; 
					         		break;
					         	       }
				     }
				        if(forwardPair ==null){
				      System.out.println("UPLOAD ATTACHMENT IS NULL, SOMETHING WRONG!  > "+chunkChannel.isOpen());
				         	attch=new UploadHandler(chunkChannel);
				         	chunkChannel.setAttachment(attch);
				    	 }
				   	  }
				    	 else if(chunkChannel.isConnected()){
				    		 try{
				    		 chunkChannel.close();
				    		 }catch(Exception e7){}
				    		 
				    		 return;
				    	 }
				     }
				   }
				if(forwardPair!=null){
					final UpstreamMessageEvent chunkEvent=(UpstreamMessageEvent)forwardPair[0];
					final ChannelHandler forwardHandler=(ChannelHandler)forwardPair[1];
					
				if(forwardHandler instanceof ConfigHandler){
					((ConfigHandler)forwardHandler).messageReceived(ctx, chunkEvent);
				}else if(forwardHandler instanceof StreamProxyHandler){
					((StreamProxyHandler)forwardHandler).messageReceived(ctx,chunkEvent);
				}
				return;
				}
			}
			// An UploadHandler receives the chunk directly. A stored HttpRequest is replaced by a
			// new UploadHandler under the channel lock, rereading the attachment so two racing
			// chunks share one handler.
			if(attch!=null){
				if(attch instanceof UploadHandler){
			    ((UploadHandler)attch).addChunk(msg);
			    return;
			    }
				else if(attch instanceof HttpRequest){
				synchronized(chunkChannel){
					final Object attch2=chunkChannel.getAttachment();
					if(attch2 instanceof HttpRequest){
						attch=new UploadHandler(chunkChannel);
						((UploadHandler)attch).addChunk(msg);
						chunkChannel.setAttachment(attch);  
					}
					else if(attch2 instanceof UploadHandler){
						attch=attch2;
						((UploadHandler)attch).addChunk(msg);
					}
					return;
					}
				}
				}
	        return;
		}
         else{
        	 // Unknown message types are logged and the channel is closed.
        	 System.out.println("\r\nUnknown message\r\n"+msg);
        	 try{
			if(ctx.getChannel().isConnected()){
				ctx.getChannel().close();
			}
		 }catch(Throwable ee){}
		}
	}
	
/**
 * Routes socket.io requests to the right task. The request is stored as the channel attachment
 * first, which the flashsocket check in dispatchCommand and the chunk handling rely on. For
 * xhr-polling, the session id is path segment 3, or 4 behind a "/~-" prefix:
 * "/socket.io/xhr-polling/ID" splits into {"", "socket.io", "xhr-polling", "ID"}. A known id is
 * served inline, an unknown non-empty id closes the channel, and no id starts a new session on its
 * own thread.
 */
private void handlePollingRequest(final ChannelHandlerContext ctx, final Object msg,final MessageEvent e){
	final HttpRequest pollRequest =(HttpRequest)msg;

    Object attch=null;
    if(((attch=ctx.getChannel().getAttachment())!=null) && attch instanceof HttpRequest){
    	if(attch.equals(pollRequest)){
    		System.out.println("Attach same as in previous request, may be ok!");
    	}
    }
    ctx.getChannel().setAttachment(pollRequest);
	final String uri=pollRequest.getUri();
	final boolean getMessage = pollRequest.getMethod() == HttpMethod.GET;
	
	if(uri.contains(xhrPollingPath)){
		// With xhr polling disabled, both polling families simply close the channel.
		if(NSIOServer.disableXhr){
			try{
				ctx.getChannel().close();
			}catch(Throwable e5){
				return;
			}
			return;
		}
		int idIndex=3;
		if(uri.startsWith("/~") && uri.length()>2 && uri.charAt(2)=='-'){idIndex=4;}
		final String[] uriParts=uri.split("/");
		String id="";
		if(uriParts.length>idIndex){
			id=uriParts[idIndex];
		}
		final RdpClient lpc=rdpClients.get(id);
		if(lpc!=null){//reuse
			synchronized(lpc){
				if(!getMessage){//a GET attaches in RequestTask, under lpc.lock, not to be answered twice
					lpc.pollContext=ctx;
				}
				ctx.setAttachment(lpc);
			}
			(new RequestTask(ctx,pollRequest,this,uri,true,lpc,e)).run();
			return;
		}
		else if(id.length()>0){
			System.out.println("SOME POLLING ERROR");
			try{
				ctx.getChannel().close();
			}catch(Throwable e5){
				return;
			}
		
			return;
			}
		try{
			(new Thread(new RequestTask(ctx,pollRequest,this,uri,true,null,e),"WebSocketServerHandler.RequestHandler thread")).start();
		}
		catch(Throwable e5){
			System.out.println("Thread error: "+e5.getMessage());
			return;
		}
		}
	else if(uri.contains(xhrPollingCommaPath)){
		if(NSIOServer.disableXhr){
			try{
				ctx.getChannel().close();
			}catch(Throwable e5){
				return;
			}
			return;
		}
		int idIndex=3;
		if(uri.startsWith("/~") && uri.length()>2 && uri.charAt(2)=='-'){idIndex=4;}
		final String[] uriParts=uri.split("/");
		String id="";
		if(uriParts.length>idIndex){
			id=uriParts[idIndex];
		}
		// For tunnel polling, a GET becomes the client's poll and main context, and any other
		// method becomes its send context.
		final PollingJwClient lpc=pollingJwClients.get(id);
		if(lpc!=null){//reuse
			synchronized(lpc){
				if(getMessage){//get
					lpc.pollCtx=ctx;
				    lpc.ctx=ctx;
				}
				else{
					lpc.sendCtx=ctx;
				}
				ctx.setAttachment(lpc);
			}
			(new PollStartJwTask(ctx,pollRequest,this,uri,true,lpc)).run();
			return;
		}
		else if(id.length()>0){
			System.out.println("SOME POLLINGJW ERROR");
			try{
				ctx.getChannel().close();
			}catch(Throwable e5){
				return;
			}
		
			return;
			}
		try{
			(new Thread(new PollStartJwTask(ctx,pollRequest,this,uri,true,null),"WebSocketServerHandler.RequestHandlerJW")).start();
		}
		catch(Throwable e5){
			System.out.println("Thread error: "+e5.getMessage());
			return;
		}
		}
	else if(uri.contains(silPath) || uri.contains(jwnPath) || uri.contains(jwgPath)){
		(new RequestTask(ctx,pollRequest,this,uri,false,null,e)).run();
	}
	
	    else if(uri.contains(uploadPath)){
	    	// A POST upload calls TextUtil.markChannel with false before its task thread starts.
	    	if(pollRequest.getMethod()==HttpMethod.POST){
	    	TextUtil.markChannel(ctx.getChannel(), false, ctx.getChannel());
	    	}
	    	try{
			(new Thread(new RequestTask(ctx,pollRequest,this,uri,false,null,e),"WebSocketServerHandler.RequestHandler1")).start();
			}
			catch(Throwable e5){
				System.out.println("Thread error: "+e5.getMessage());
				return;
			}
	}
	    else{
	    	try{
	  			(new Thread(new RequestTask(ctx,pollRequest,this,uri,false,null,e),"WebSocketServerHandler.RequestHandler2")).start();
			}
			catch(Throwable e5){
				System.out.println("Thread error: "+e5.getMessage());
				return;
			}
	    }
}
	private static void runWebSocketStart(final WebSocketServerHandler server,
			final ChannelHandlerContext ctx, boolean noHandshake, final String key, final WebSocketJwClient client) {
		//at once: the messages after uniqueid need the client attached
		new WebSocketStartTask(server,ctx,noHandshake,key,client).run();
	}



	/**
	 * All three timers are created together in init(), so checking sessionTimer covers them all.
	 */
	public static void cancelTimers() {

		if(sessionTimer!=null){
			sessionTimer.cancel();
			pollTimer.cancel();
			statusTimer.cancel();
		}
		
	
	}



	/**
	 * Returns the full printed stack trace as a string; exceptionCaught matches text inside it.
	 */
	public static String stackTraceOf(Throwable t) {
	final StringWriter sw=new StringWriter();
	t.printStackTrace(new PrintWriter(sw));
	return sw.toString();

	}





	/**
	 * Sends a plain-text body such as "Failure: 400 Bad Request" and closes once it is written. A
	 * channel that is connected but not open is just closed.
	 */
	private static void sendErrorResponse(final ChannelHandlerContext ctx,final HttpResponseStatus status){
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,status);
		response.headers().set("Content-Type", "text/plain; charset=UTF-8");

		response.setContent(ChannelBuffers.copiedBuffer("Failure: " + status.toString()
				+ "\r\n", CharsetUtil.UTF_8));

		try{
			if(ctx.getChannel().isOpen()){
				ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
			}
			else if(ctx.getChannel().isConnected()){
				try{
					ctx.getChannel().close();
				}catch(Exception e){}
				}
		}catch(Exception e){
			try{
				if(ctx.getChannel().isConnected()){
					ctx.getChannel().close();
				}
		    }catch(Exception e2){}
		}
	}


/**
 * Runs when the channel becomes writable again. A PollingClient's remote is sent event 1, a
 * WebSocketJwClient runs an InterestUpdateTask inline, and other clients run it on a new thread.
 * Contexts without a client are ignored.
 */
@Override
public void channelInterestChanged(final ChannelHandlerContext ctx,final ChannelStateEvent e)
{
	if(ctx.getChannel().isWritable()){
		final Object ctxAttachment=ctx.getAttachment();
		if(ctxAttachment ==null){
			return;
		}
		final BrowserClient bc=(BrowserClient)ctxAttachment;
		if(bc !=null){
			if(bc instanceof PollingClient){
				try{
					bc.getClient().sendEvent(1);
				}catch(Exception e2){
					return;
				}
				return;
			}
			else if(bc instanceof WebSocketJwClient){
				(new InterestUpdateTask(ctx,bc,(byte)0)).run();
			}
			else{
			try{
				new Thread(new InterestUpdateTask(ctx,bc,(byte)0),"WebSocketServerHandler.InterestUpdate Thread").start();
			}catch (Throwable e2){
				System.out.println("Thread error: "+e2.getMessage());
				return;
			}
		}
	}
	}
}

/**
 * Classifies an exception and decides how the channel ends. Responses-without-requests, SSL errors
 * and NoClassDefFoundError close it at once. A NullPointerException on an open channel with a
 * client attached is logged with the client description and gets no error response. Otherwise a
 * 400 goes out for TooLongFrameException, or a 500 when an answer is still possible, and the
 * channel is closed in the remaining cases.
 */
@Override
public void exceptionCaught(final ChannelHandlerContext ctx,final ExceptionEvent e){

	boolean skip=false;
	final String trace=stackTraceOf(e.getCause());
	if(e.getCause() instanceof IllegalStateException){
		if(trace.indexOf("more responses than requests")>=0){
			if(e.getChannel().isConnected()){
				e.getChannel().close();
			}
			return;
		}
	}
	else if(e.getCause() instanceof SSLException){
		if(e.getChannel().isOpen()){
			e.getChannel().close();
		}
		return;
	}
	else if(e.getCause() instanceof NoClassDefFoundError){
		if(e.getChannel().isOpen()){
			e.getChannel().close();
		}
		return;
	}
	
	if(trace.indexOf("NullPointerException")>=0){
		final Object ctxAttachment=ctx.getAttachment();
		if(ctxAttachment !=null && ctxAttachment instanceof BrowserClient && ctx.getChannel().isOpen()){
			skip=true;
			System.out.println(((BrowserClient)ctx.getAttachment()).describe()+"\r\n"+trace);
		}


	}
	final Channel ch=e.getChannel();

	try{
		if(ctx !=null){
			if(trace.indexOf("1310720 byte")>=0){//max frame size
				if(ch!=null && (ch.isConnected()|| ch.isOpen())){
					try{
						ch.close();
					}catch(Exception e23){}
				}
				return;
			}
			else if(!skip){
				// Common disconnect-related traces are not printed, so the log shows only the
				// other failures.
				if(trace.indexOf("ClosedChannelException")==-1 && trace.indexOf("CorruptedFrameException")==-1 && trace.indexOf("java.io.IOException")==-1 && trace.indexOf("java.lang.IllegalStateException")==-1){
			System.out.println(">>>>>>>>>EXCEPTION: "+e.getCause().getMessage()+"\r\n"+trace);
				}
			}
			
			// An answer is attempted only on an open, connected channel and never after an
			// IOException.
			final boolean canAnswer=(ch.isOpen() && ch.isConnected()) && !(e.getCause() instanceof IOException);
				if((e.getCause() instanceof TooLongFrameException && canAnswer)){
				sendErrorResponse(ctx, HttpResponseStatus.BAD_REQUEST);
				return;
			}
			if(canAnswer && !skip){
				sendErrorResponse(ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR);
				return;
			}
		}
		if(ch!=null && (ch.isConnected() || ch.isOpen())){

			try{
				ch.close();
			}catch(Exception e9){}
		}
	
}
catch(Exception e2){
	if(ch!=null && ch.isConnected()){

		try{
			ch.close();
		}
		catch(Exception e5){}

	}
}
}
/**
 * Clears every client context slot that points at the closing context, then finishes any upload
 * attached to the channel. The upload is finished outside the channel lock, and both attachments
 * are set to null at the end.
 */
@Override
public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e){
	 Object ref=null;
	 synchronized(ctx.getChannel()){
		 try{
	 if((ref=ctx.getAttachment())!=null){
	 if(ref instanceof RdpClient){
		 final RdpClient rc=(RdpClient)ref;
		 if(rc.primaryContext!=null && rc.primaryContext.equals(ctx)){
			 rc.primaryContext=null;
		 } 
		 if(rc.pollContext!=null && rc.pollContext.equals(ctx)){
			 rc.pollContext=null;
		 } 
		 if(rc.streamContext!=null && rc.streamContext.equals(ctx)){
			 rc.streamContext=null;
		 } 
		 
	 }
	 else if(ref instanceof PollingJwClient){
		 final PollingJwClient rc=(PollingJwClient)ref;
		 // A tunnel polling context fills only one slot, so only the poll or the send slot is
		 // cleared, checking the poll slot first.
		 if(rc.pollCtx!=null && rc.pollCtx.equals(ctx)){
			 rc.pollCtx=null;
		 } 
		 else if(rc.sendCtx!=null && rc.sendCtx.equals(ctx)){
			 rc.sendCtx=null;
		 } 
	 }
	 }
	 ref=ctx.getChannel().getAttachment();
		 }
		 catch(Exception e2){}
	 }
	 if(ref !=null && ref instanceof UploadHandler){
		 try{
		 ((UploadHandler)ref).finish();
		 }catch(Exception e6){}
	 }
	 
	 ctx.setAttachment(null);
	 ctx.getChannel().setAttachment(null);

}
/**
 * Reacts only for a WebSocketJwClient whose own context uses this channel. It detaches the client,
 * marks the browser gone, pauses reading from the remote while a worker runs, and schedules a
 * TimerHandle after the client's timeout. When the client already uses another channel, the event
 * is only logged.
 */
@Override
public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e)
{
	Object ref=null;
	
	if((ref=ctx.getAttachment())!=null){
		if(ref instanceof WebSocketJwClient){
		if(((WebSocketJwClient)ref).ctx.getChannel().equals(ctx.getChannel())){
			System.out.println("Channel disconnect for Jwebsockify");
			ctx.getChannel().setAttachment(null);
			ctx.setAttachment(null);
			final WebSocketJwClient jwc=(WebSocketJwClient)ref;
	jwc.browserConnected=false;
	
	
if(jwc.worker !=null && jwc.remote.isConnected()){
		TextUtil.markChannel(jwc.remote, false, jwc.queue);
}
	//closed unless taken back (uniqueid) in time
	jwc.timerHandle=new TimerHandle(jwc);
	sessionTimer.schedule(jwc.timerHandle,jwc.getTimeout());
		}
		else{
			System.out.println("Channel disconnect called, but Jwebsockify clients different\r\n "+ctx.getChannel()+"\r\n"+((WebSocketJwClient)ref).ctx.getChannel());
		
		}
		}
	}
	
	
}

/**
 * Shuts down the sender and disconnects on every call. Map removal is guarded by each type's
 * released or closed flag, so repeated calls remove entries only once. Persistent polling and Rdp
 * clients also cancel their cleaner task on every call.
 */
public final void closeClient(final BrowserClient bc){
    bc.shutdownSender();
    bc.disconnect();
	 if(bc instanceof PollingClient){
		 
		 if(!((PollingClient)bc).released){
			 clients.remove(bc.getSessionId());
			((PollingClient)bc).released=true;
		 pollClients.remove(bc.getConnectionKey());
		 }
		 if(bc.isPersistent()){
			 cleaner.cancelTask(bc);
		 }
	 }
	 else if(bc instanceof RdpClient){
		   
		 if(!((RdpClient)bc).released){
		     clients.remove(bc.getSessionId());
	    	 ((RdpClient)bc).released=true;
		 rdpClients.remove(bc.getConnectionKey());
		 }
		
		 if(bc.isPersistent()){
			 cleaner.cancelTask(bc);
		 }
	 }
	else if(bc instanceof WebSocketJwClient){
		if(!((WebSocketJwClient)bc).closed){
			((WebSocketJwClient)bc).closed=true;
		    wsClients.remove(bc.getConnectionKey());
		    final WebSocketJwClient jwc=(WebSocketJwClient)bc;
            // Each pending timer and task is flagged cancelled before cancel(), together with the
            // worker and heartbeat.
            if(jwc.timerHandle !=null){
            	final TimerHandle th=jwc.timerHandle;
            	th.cancelled=true;

            	th.cancel();
            }
            if(jwc.task !=null){
            	final TaskHandle th=jwc.task;
            	th.cancelled=true;

            	th.cancel();
            }
        	if(jwc.worker!=null){
				jwc.worker.cancel();
			}
			if(jwc.heartbeat !=null){
				jwc.heartbeat.cancel();
				jwc.heartbeat=null;
			}
		System.out.println("Jwebsockify closed and removed from list: "+bc);
		}
	}
	else if(bc instanceof PollingJwClient){
		if(!((PollingJwClient)bc).closed){
		pollingJwById.remove(bc.getSessionId());
		((PollingJwClient)bc).closed=true;
	    pollingJwClients.remove(bc.getConnectionKey());
	    ((PollingJwClient)bc).releaseBuffers();
	 System.out.println("Jwebsockify Polling closed and removed from list: "+bc);
		}
	 
	}
}






/**
 * Handles one message from a polling tunnel client. While a worker is connected, "*"+Base64 data
 * is decoded and written to the remote channel, "disc" disconnects and "totalclose" removes the
 * client. While unconnected, "connect" opens the backend connection, data is queued in pending,
 * and "uniqueid" either restores an earlier client with the same id or registers this one.
 */
public static void handlePollingMessage(final PollingJwClient jwClient,String msg) {
	jwClient.touch();
	if(jwClient.worker !=null && jwClient.connected){
		
    if(msg.startsWith("*")){
    	msg=msg.substring(1);
		jwClient.remote.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,Base64Encoder.decode(msg)));
		// When the remote cannot take more data, reading from the browser channel is paused
		// through TextUtil.markChannel.
		if(!jwClient.remote.isWritable()){
     TextUtil.markChannel(jwClient.channel, false, jwClient.queue);
 	}
    }	
	else if(msg.startsWith("disc")){
		jwClient.disconnect();
	}
    else if(msg.startsWith(".d.")){
	
	}
    else if(msg.startsWith("totalclose")){
		System.out.println("Total close forced while connected!");
		jwClient.getServer().closeClient(jwClient);
	}
    else{
    	System.out.println("Message unknown: "+msg);
    }
	}
	else{
		if(msg.startsWith("connect")){//only if not connected
			int test=0;
			// Waits up to ten seconds while a previous connect is still in state 1. If a worker
			// still exists or the state is not 0, the page is sent W.aS() and nothing new is
			// opened.
			while(jwClient.state==1 && test<10){
				try{
				test++;
				Thread.sleep(1000);//wait
				System.out.println("NEW Connection while connected - error! "+test);
				}catch(Exception e23){}
			}
		if(jwClient.worker!=null || jwClient.state !=0){
			jwClient.task.sendScript("W.aS();");
		return;	
		}
		TextUtil.markChannel(jwClient.channel, false,jwClient.queue);
	    String host=NSIOServer.bindHost;
		int port=0;
		port=NSIOServer.httpPort;
		if(host.length()<=0){
			host="127.0.0.1";
		}
		
		String prefix="";
		
		if(jwClient.channel!=null && jwClient.channel.isConnected() && jwClient.channel.isOpen()){
			try{
				prefix=((InetSocketAddress)(jwClient.channel.getLocalAddress())).getPort()+":";
				if(jwClient.channel.getPipeline().get(SslHandler.class)!=null){
					prefix="SSL:"+prefix;
				}
			}catch(Exception e32){}
		}
		final ClientBootstrap cb=new ClientBootstrap(NSIOServer.getClientFactory(prefix+host+":"+port));
	
		cb.getPipeline().addLast("handler", new PollingJwHandler(jwClient.channel,jwClient));
		final ChannelFuture futureChannel=cb.connect(new InetSocketAddress(host,port));
		// remote is set before the connect completes, and PollingConnectListener finishes the
		// setup.
		jwClient.remote=futureChannel.getChannel();
	
		futureChannel.addListener(new PollingConnectListener(jwClient));
		
		}
		else if(msg.startsWith("*")){
			// Data arriving before the backend connects is queued in pending under the client's
			// lock.
			if(jwClient.pending==null){
				jwClient.pending=new LinkedList<ChannelBuffer>();
			}
			
			synchronized(jwClient){
				msg=msg.substring(1);
			jwClient.pending.add(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,Base64Encoder.decode(msg)));
			}
		}
		else if(msg.startsWith("disc")){
			System.out.println("Disconnect message while unconnected, close now!");
			jwClient.disconnect();
			return;
		}
		else if(msg.startsWith(".d.")){

		}
		else if(msg.startsWith("totalclose")){
		 System.out.println("Total close forced while disconnected!");
		 jwClient.getServer().closeClient(jwClient);
		 
		}
		else if(msg.startsWith("uniqueid")){
		 final WebSocketServerHandler wsh=jwClient.getServer();
		 final String key=msg.substring(8);
		 final PollingJwClient existing=wsh.pollingJwById.get(key);
		// Restoring: this new client is closed and its buffers released, the existing client takes
		// over its connection key in pollingJwClients, and its poll, send and extra contexts move
		// to the existing client. Queued scripts are joined and sent with the frames being resent.
		if(existing!=null){//already connected once
			System.out.println("Try to restore connection for: "+existing);
			synchronized(existing){
				final String oldKey=jwClient.getConnectionKey();
				if(!jwClient.closed){
					jwClient.releaseBuffers();
					jwClient.resetState();
					jwClient.closed=true;
				
					wsh.pollingJwClients.remove(oldKey);
					final String existingKey=existing.getConnectionKey();
					existing.renameKey(oldKey);
					wsh.pollingJwClients.put(oldKey,existing);
					wsh.pollingJwClients.remove(existingKey);
				}
					existing.attachContext(jwClient.extraCtx);
					jwClient.extraCtx.setAttachment(existing);
					
					existing.pollCtx=jwClient.pollCtx;
					if(existing.pollCtx!=null){//no GET waits yet
					existing.pollCtx.setAttachment(existing);
					}
					
					existing.sendCtx=jwClient.sendCtx;
					existing.sendCtx.setAttachment(existing);
					
					existing.extraCtx=jwClient.extraCtx;
					existing.extraCtx.setAttachment(existing);
					
					existing.touch();
					String pendingScript="";
					if(!existing.pendingScripts.isEmpty()){
						synchronized(existing.pendingScripts){
						for(final String p:existing.pendingScripts){
							pendingScript+=p;
						}
						existing.pendingScripts.clear();
						}
					}
					System.out.println("REUSE JW Polling CONNECTION!");
					String resendScript="";
					//resend the buffered frames with their sequence numbers
					int ringIndex=existing.task.index;
					int seq=existing.task.base-(existing.task.buffers.length);
				   for(int i=0;i< existing.task.buffers.length;i++){
		    	       ringIndex++;
		    	      ringIndex=ringIndex%10;
		    	      seq++;
		    	      final ChannelBuffer frameBuffer=existing.task.buffers[ringIndex];
		    	      if(frameBuffer.readableBytes()>0){
		    	          byte[]bytes=frameBuffer.array();
		    	          if(bytes.length !=frameBuffer.readableBytes()){
		    	        	 byte[]trimmedBytes=new byte[frameBuffer.readableBytes()];
		    	        	 System.arraycopy(bytes, 0, trimmedBytes, 0,trimmedBytes.length);
		    	        	 bytes=trimmedBytes;
		    	          }
		    	    	resendScript+="W.eS(\""+seq+"\",\""+Base64Encoder.encode(bytes)+"\");";
		    	      }
		    	     else{
		    	    	 resendScript+="W.eS(\""+seq+"\",\""+""+"\");";
		    	     }  
		        }
			   existing.sendBuffered(resendScript+pendingScript);
			}
			return;
			
		}
		// A new id is recorded and the page is told the HTTP port, followed by any status message.
		jwClient.setSessionId(key);
		System.out.println(">>>>>>NEW JW Polling CONNECTION! "+jwClient);
		wsh.pollingJwById.put(key,jwClient);
		String tails="";
		if(NSIOServer.statusMessage.length()>0){
			tails=NSIOServer.statusMessage;
		}
		jwClient.sendScript("W.tunPort(\""+NSIOServer.httpPort+tails+"\");",false);
		}
		else{
			System.out.println("Message unknown: "+msg);
		}
	}
	
}

/**
 * Same message handling as handlePollingMessage for a WebSocketJwClient, using WebSocketJwHandler
 * and WebSocketConnectListener. There is no "uniqueid" case here, because messageReceived handles
 * that frame for websockets.
 */
public static void handleJwebsockifyMessage(final WebSocketJwClient jwClient,String msg) {
	jwClient.touch();
	if(jwClient.worker !=null && jwClient.connected){
		
    if(msg.startsWith("*")){
    	msg=msg.substring(1);
		jwClient.remote.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,Base64Encoder.decode(msg)));
		if(!jwClient.remote.isWritable()){
     TextUtil.markChannel(jwClient.channel, false, jwClient.queue);
 	}
    }	
	else if(msg.startsWith("disc")){
		jwClient.disconnect();
	}
    else if(msg.startsWith(".d.")){
	
	}
    else if(msg.startsWith("totalclose")){
		System.out.println("Total close forced while connected!");
		jwClient.getServer().closeClient(jwClient);
	}
    else{
    	System.out.println("Message unknown: "+msg);
    }
	}
	else{
		
		if(msg.startsWith("connect")){//only if not connected
			int test=0;
			while(jwClient.state==1 && test<10){
				try{
				test++;
				Thread.sleep(1000);//wait
				System.out.println("NEW Connection while connected - error! "+test);
				}catch(Exception e23){}
			}
		if(jwClient.worker!=null || jwClient.state !=0){
			jwClient.task.sendScript("W.aS();");
		return;	
		}

		TextUtil.markChannel(jwClient.channel, false,jwClient.queue);
	    String host=NSIOServer.bindHost;
		int port=0;
		port=NSIOServer.httpPort;
		if(host.length()<=0){
			host="127.0.0.1";
		}
		
		String prefix="";
		if(jwClient.channel!=null && jwClient.channel.isConnected() && jwClient.channel.isOpen()){
			try{
				prefix=((InetSocketAddress)(jwClient.channel.getLocalAddress())).getPort()+":";
				if(jwClient.channel.getPipeline().get(SslHandler.class)!=null){
					prefix="SSL:"+prefix;
				}
			}catch(Exception e32){}
		}
		final ClientBootstrap cb=new ClientBootstrap(NSIOServer.getClientFactory(prefix+host+":"+port));
	
		cb.getPipeline().addLast("handler", new WebSocketJwHandler(jwClient.channel,jwClient));
		final ChannelFuture futureChannel=cb.connect(new InetSocketAddress(host,port));
		jwClient.remote=futureChannel.getChannel();
	
		futureChannel.addListener(new WebSocketConnectListener(jwClient));
		
		}
		else if(msg.startsWith("*")){
			if(jwClient.pending==null){
				jwClient.pending=new LinkedList<ChannelBuffer>();
			}
			
			synchronized(jwClient){
			msg=msg.substring(1);
			jwClient.pending.add(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,Base64Encoder.decode(msg)));
			}
		}
		else if(msg.startsWith("disc")){
			System.out.println("Disconnect message while unconnected, close now!");
			jwClient.disconnect();
			return;
		}
		else if(msg.startsWith(".d.")){

		}
		else if(msg.startsWith("totalclose")){
		 System.out.println("Total close forced while disconnected!");
		 jwClient.getServer().closeClient(jwClient);
		}
    else{
    	System.out.println("Message unknown: "+msg);
    }
	}
	
}

/**
 * An open channel is closed only after an empty write completes, so writes already queued go out
 * first. If that write throws, or the channel is connected but not open, it is closed directly.
 */
public static void closeChannel(Channel c) {
	if(c.isOpen()){
        try{
		c.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }catch(Exception e8){
        	try{
        	if(c.isConnected()){
        		c.close();
        	  }
        	}catch(Exception e9){}
        }

	}
	
	else if(c.isConnected()){
	
	try{
		c.close();
	}catch(Exception e8){}
}
}

/**
 * Rebuilds the request line and headers as text ending in a blank line, for example "GET /a
 * HTTP/1.1", then "Host: h", each line ended with StringUtil.NEWLINE. The message must be a
 * DefaultHttpRequest.
 */
private static String formatRequest(Object httpMessage){
	final DefaultHttpRequest request=(DefaultHttpRequest)httpMessage;
	StringBuilder buf = new StringBuilder();
	buf.append(request.getMethod().toString());
	buf.append(' ');
	buf.append(request.getUri());
	buf.append(' ');
	buf.append(request.getProtocolVersion().getText());
	buf.append(StringUtil.NEWLINE);
	final Iterator<Map.Entry<String,String>> iter=request.headers().iterator();
	while(iter.hasNext()) {
	final Map.Entry<String,String> headerEntry=iter.next();
	buf.append(headerEntry.getKey());
	buf.append(": ");
	buf.append(headerEntry.getValue());
	buf.append(StringUtil.NEWLINE);
	}
	buf.append(StringUtil.NEWLINE);
	return buf.toString();
}



/**
 * Hands a channel to a ConfigHandler. It rebuilds the raw request bytes, detaches any client that
 * used this context, strips the HTTP codec handlers, installs the ConfigHandler in place of this
 * handler, and fires the bytes into it so the request is processed again as raw data.
 */
private void switchToHttpHandler(final ChannelHandlerContext ctx,final MessageEvent e,final HttpRequest httpRequest){
final Object ctxAttachment=ctx.getAttachment();
ctx.setAttachment(null);
ctx.getChannel().setAttachment(null);
final ChannelPipeline pipe=ctx.getPipeline();
TextUtil.markChannel(e.getChannel(), false, e.getChannel());//remove all frames from queue
byte[]bytes=null;
boolean catchUsed=false;
final String requestHead=formatRequest(e.getMessage());//httprequest

if(pipe.get("httpcatch")!=null){
	
	final HttpCatchHandler htc=(HttpCatchHandler)pipe.remove("httpcatch");
	final ChannelBuffer[]caught=htc.getBuffers();
	// For chunked requests, the captured buffers are searched for the first one longer than 4
	// bytes whose first five characters match the rebuilt head, such as "POST ". If it is the
	// first buffer, only that buffer is used; otherwise buffers p down to 0 are joined in that
	// order.
	if(httpRequest.isChunked() && caught !=null){

		final int[]caughtLengths=htc.getLengths();
		final int lastIndex=caught.length-1;
		int p=0;
		int len=0;
		while(true){
			final int cur=caughtLengths[p];
			len+=cur;
			if(cur >4){
				
				String caughtText="";
				try{
				caughtText=new String(caught[p].array(),"UTF-8");
				}
				catch(Exception e52){
					caughtText="      ";
				}
				if(requestHead.substring(0,5).equals(caughtText.substring(0,5))){//first chars too
					if(p ==0){
						bytes=new byte[cur];
						System.arraycopy(caught[p].array(),0,bytes,0,cur);
					}
					else{
					bytes=new byte[len];
				
					 int off=0;
				    for(int k=p;k >=0;k--){
					   final int q=caughtLengths[k];
					   if(q >0){
						 System.arraycopy(caught[k].array(),0,bytes,off,q);
					     off+=q;
					   }
				    }
					}
					catchUsed=true;
					break;
				}
				if(p<lastIndex){
				p++;
				continue;
				}
				break;
			}
			if(p>=lastIndex){
				break;
			}
			p++;
		}
	}
}
// Without a captured match, the rebuilt head is followed by any body already read.
if(!catchUsed){
	try{

       bytes=requestHead.getBytes("UTF-8");
	}catch(Exception e89){}
	try{
		byte[]bodyBytes=httpRequest.getContent().array();
		final int bodyLength=httpRequest.getContent().readableBytes();
		if(bodyLength>0){
		final byte[]joined=new byte[bytes.length+bodyLength];
		System.arraycopy(bytes,0,joined,0,bytes.length);
		System.arraycopy(bodyBytes,0,joined,bytes.length,bodyLength);
		bytes=joined;
		}
	
	}catch(Exception e99){}
}
	
ChannelBuffer frameChunk=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);

if(ctxAttachment !=null){
	if(ctxAttachment instanceof RdpClient){
		final RdpClient rc=(RdpClient)ctxAttachment;
			synchronized(rc){
				 if(rc.primaryContext!=null && rc.primaryContext.equals(ctx)){
					 rc.primaryContext=null;
				 } 
				 if(rc.ctx!=null && rc.ctx.equals(ctx)){
					 rc.ctx=null;
				 } 
				 if(rc.pollContext!=null && rc.pollContext.equals(ctx)){
					 rc.pollContext=null;
				 } 
				 if(rc.streamContext!=null && rc.streamContext.equals(ctx)){
					 rc.streamContext=null;
				 } 
			}
	}
	else if(ctxAttachment instanceof PollingJwClient){
		final PollingJwClient rc=(PollingJwClient)ctxAttachment;
		synchronized(rc){
			 if(rc.pollCtx!=null && rc.pollCtx.equals(ctx)){
				 rc.pollCtx=null;
			 }
			 if(rc.ctx!=null && rc.ctx.equals(ctx)){
				 rc.ctx=null;
			 }
			 if(rc.sendCtx!=null && rc.sendCtx.equals(ctx)){
				 rc.sendCtx=null;
			 }
			 if(rc.extraCtx!=null && rc.extraCtx.equals(ctx)){
				 rc.extraCtx=null;
			 }
		}
	}
}

int tilde=0;
String tildesupport="";

final String requestUri=httpRequest.getUri();

// For "/~-" and "/~~" URIs, scanning starts right after the prefix: offset 7 after "GET /~-", or 8
// when the first byte is 'P' (80), as in "POST /~-". tilde is the offset of the next '/', or minus
// the offset of a space. "GET /~-abc/x HTTP/1.1" gives tilde 10.
if(requestUri.startsWith("/~") && requestUri.length()>2 && (requestUri.charAt(2)=='-' || requestUri.charAt(2)=='~')){
	final int frameLength=frameChunk.readableBytes();
		int scanStart=7;
		if(frameChunk.getUnsignedByte(frameChunk.readerIndex())==80){scanStart=8;}
		for(int q=scanStart;q<frameLength;q++){
			final short uriByte=frameChunk.getUnsignedByte(frameChunk.readerIndex()+q);
			if(uriByte==0x2f){//slash
				tilde=q;
				break;
			}
			else if(uriByte==0x20){
				tilde=-q;
				break;
			}
		else{
			tildesupport+=(char)uriByte;
			}
		}
	
}



// The HTTP handlers are removed so the new handler receives raw buffers.
if(pipe.get("handler") !=null){
	pipe.remove("handler");
}
if(pipe.get("handlerX") !=null){
	pipe.remove("handlerX");
}
if(pipe.get("decoder") !=null){
	pipe.remove("decoder");
}
ChannelHandler ch=null;
if((ch=pipe.get("aggregator")) !=null){
	// The aggregator's context is marked with ChannelState before removal, the same marker
	// messageReceived uses to drop messages.
	if(ch instanceof BodyAggregator){
		try{
		pipe.getContext(ch).setAttachment(new ChannelState());
		}catch(Exception e3){}
	}
	pipe.remove("aggregator");

}

if(pipe.get("encoder") !=null){
	pipe.remove("encoder");
}

if(pipe.get("deflater") !=null){
	pipe.remove("deflater");
}

final ConfigHandler configHandler=new ConfigHandler(ctx.getChannel(),NSIOServer.subServerHost,NSIOServer.subServerPort,tilde);
pipe.addLast("handler",configHandler);
// This handler is removed only after the ConfigHandler is in place, so the pipeline is never left
// without a final handler.
pipe.remove(this);
if(catchUsed){
ctx.setAttachment(new ChannelState());
}
	final UpstreamMessageEvent ue = new UpstreamMessageEvent(e.getChannel(),frameChunk, e.getRemoteAddress());
	if(e.getChannel().isOpen()){
	fireUpstream(pipe,ctx,configHandler,ue);
	}
	
}






/**
 * Delivers the event straight to the target handler's context, as the pipeline would. A throwable
 * is wrapped in ChannelPipelineException and reported to the sink, except when the event itself is
 * an ExceptionEvent. If the target is not in the pipeline, the event is sent upstream from the
 * source context instead.
 */
public static void fireUpstream(final ChannelPipeline pipeline,final ChannelHandlerContext sourceCtx,final ChannelHandler targetHandler,final UpstreamMessageEvent ue) {
	ChannelHandlerContext handlerCtx=sourceCtx.getPipeline().getContext(targetHandler);

	if(handlerCtx !=null){
         try {
             ((ChannelUpstreamHandler) handlerCtx.getHandler()).handleUpstream(handlerCtx, ue);
         } catch (Throwable t) {
             if (ue instanceof ExceptionEvent) {
                 return;
             } else {
                 final ChannelPipelineException e;
                 if (t instanceof ChannelPipelineException) {
                     e = (ChannelPipelineException) t;
                 } else {
                     e = new ChannelPipelineException(t);
                 }
               try{
            	   pipeline.getSink().exceptionCaught(pipeline,ue,e);
               }catch(Exception e2){}
             }
         }
     }
     else {
	
    	 sourceCtx.sendUpstream(ue);
	}
	
}

/**
 * Same rewiring as switchToHttpHandler, but the bytes are always the rebuilt head plus body, the
 * catch handler is released, and a StreamProxyHandler to the sub server is installed. With
 * intoCatchHandler false it gets the URI and two true flags; otherwise false and an empty URI.
 */
public final void upgradeToStreamHandler(final ChannelHandlerContext ctx,final MessageEvent e, final HttpRequest req, final String uri,boolean intoCatchHandler) {
	final Object ctxAttachment=ctx.getAttachment();
	ctx.setAttachment(null);
	ctx.getChannel().setAttachment(null);
	final ChannelPipeline pipe=ctx.getPipeline();
	TextUtil.markChannel(e.getChannel(), false, e.getChannel());//remove all frames from queue
	byte[]bytes=null;
	
	final String requestHead=formatRequest(e.getMessage());//httprequest

   try{
       bytes=requestHead.getBytes("UTF-8");
	}catch(Exception e89){}
	try{
		byte[]bodyBytes=req.getContent().array();
		final int bodyLength=req.getContent().readableBytes();
		if(bodyLength>0){
		final byte[]joined=new byte[bytes.length+bodyLength];
		System.arraycopy(bytes,0,joined,0,bytes.length);
		System.arraycopy(bodyBytes,0,joined,bytes.length,bodyLength);
		bytes=joined;
		}
	
	}catch(Exception e99){}
ChannelBuffer frameChunk=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);

if(ctxAttachment !=null){
	if(ctxAttachment instanceof RdpClient){
		final RdpClient rc=(RdpClient)ctxAttachment;
			synchronized(rc){
				 if(rc.primaryContext!=null && rc.primaryContext.equals(ctx)){
					 rc.primaryContext=null;
				 } 
				 if(rc.ctx!=null && rc.ctx.equals(ctx)){
					 rc.ctx=null;
				 } 
				 if(rc.pollContext!=null && rc.pollContext.equals(ctx)){
					 rc.pollContext=null;
				 } 
				 if(rc.streamContext!=null && rc.streamContext.equals(ctx)){
					 rc.streamContext=null;
				 } 
			}
	}
	else if(ctxAttachment instanceof PollingJwClient){
		final PollingJwClient rc=(PollingJwClient)ctxAttachment;
		synchronized(rc){
			 if(rc.pollCtx!=null && rc.pollCtx.equals(ctx)){
				 rc.pollCtx=null;
			 }
			 if(rc.ctx!=null && rc.ctx.equals(ctx)){
				 rc.ctx=null;
			 }
			 if(rc.sendCtx!=null && rc.sendCtx.equals(ctx)){
				 rc.sendCtx=null;
			 }
			 if(rc.extraCtx!=null && rc.extraCtx.equals(ctx)){
				 rc.extraCtx=null;
			 }
		}
	}
}

int tilde=0;
String tildesupport="";
String requestUri=req.getUri();
if(requestUri.startsWith("/~") && requestUri.length()>2 && (requestUri.charAt(2)=='-' || requestUri.charAt(2)=='~')){
	final int frameLength=frameChunk.readableBytes();
		int q=7;
		if(frameChunk.getUnsignedByte(frameChunk.readerIndex())==80){q=8;}
		for(;q<frameLength;q++){
			final short uriByte=frameChunk.getUnsignedByte(frameChunk.readerIndex()+q);
			if(uriByte==0x2f){//slash
				tilde=q;
				break;
			}
			else if(uriByte==0x20){
				tilde=-q;
				break;
			}
			else{
			tildesupport+=(char)uriByte;
			}
		}
	
}


if(pipe.get("httpcatch") !=null){
	((HttpCatchHandler)pipe.remove("httpcatch")).release();
}

if(pipe.get("handler") !=null){
	pipe.remove("handler");
}
if(pipe.get("handlerX") !=null){
	pipe.remove("handlerX");
}
if(pipe.get("decoder") !=null){
	pipe.remove("decoder");
}
ChannelHandler ch=null;
if((ch=pipe.get("aggregator")) !=null){
	if(ch instanceof BodyAggregator){
		try{
		pipe.getContext(ch).setAttachment(new ChannelState());
		}catch(Exception e3){}
	}
	pipe.remove("aggregator");

}

if(pipe.get("encoder") !=null){
	pipe.remove("encoder");
}

if(pipe.get("deflater") !=null){
	pipe.remove("deflater");
}
StreamProxyHandler sp=null;
if(!intoCatchHandler){
	 sp=new StreamProxyHandler(ctx.getChannel(),NSIOServer.subServerHost,NSIOServer.subServerPort,tilde,true,true,uri);
}
else{
	sp=new StreamProxyHandler(ctx.getChannel(),NSIOServer.subServerHost,NSIOServer.subServerPort,tilde,true,false,""); 
}
pipe.addLast("handlerX",sp);
pipe.remove(this);
final UpstreamMessageEvent ue = new UpstreamMessageEvent(e.getChannel(),frameChunk, e.getRemoteAddress());
if(e.getChannel().isOpen()){
fireUpstream(pipe,ctx,sp,ue);
}

}

public final boolean upgradeToProxyHandler(final ChannelHandlerContext ctx,final MessageEvent e, final HttpRequest req, String host,String uri) {
	final Object ctxAttachment=ctx.getAttachment();
	ctx.setAttachment(null);
	ctx.getChannel().setAttachment(null);
	final ChannelPipeline pipe=ctx.getPipeline();
	TextUtil.markChannel(e.getChannel(), false, e.getChannel());//remove all frames from queue
	byte[]bytes=null;
	
	// A port given in host is split off: "h:8080" gives host "h" and port 8080. A non-numeric port
	// leaves host unchanged and port -1.
	int port=-1;
	int portColon=host.indexOf(":");
	
	if(portColon>=0){
		try{
		port=Integer.parseInt(host.substring(portColon+1));
		host=host.substring(0,portColon);
		}catch(Exception e2){}
	}
	req.setUri(uri);
	
   final String requestHead=formatRequest(e.getMessage());
    host=NSIOServer.toPunycode(host);
   final Object[] hpair=new Object[1];
   hpair[0]=null;
  // rewriteHostHeader may fill hpair with a host and port pair. If it does not, the given host is
  // used with the given port, or the channel's local port when none was given.
  String rewrittenHead=TextUtil.rewriteHostHeader(requestHead,host,hpair);
   if(hpair[0]==null){
	   final Object[]pair=new Object[2];
	   hpair[0]=pair;
	   pair[0]=host;
	   final int[] portHolder=new int[1];
	   portHolder[0]=port;
	   if(port<=0){portHolder[0]=((InetSocketAddress)(ctx.getChannel().getLocalAddress())).getPort();}
	   pair[1]=portHolder;
   }
   
 final Object[] newHostPort=(Object[])hpair[0];
 host=(String)newHostPort[0];
 port=((int[])newHostPort[1])[0];
  
   try{

      bytes=rewrittenHead.getBytes("UTF-8");
	}catch(Exception e89){}
	try{ 
		byte[]bodyBytes=req.getContent().array();
		
		
		final int bodyLength=req.getContent().readableBytes();
		if(bodyLength>0){
		final byte[]joined=new byte[bytes.length+bodyLength];
		System.arraycopy(bytes,0,joined,0,bytes.length);
		System.arraycopy(bodyBytes,0,joined,bytes.length,bodyLength);
		bytes=joined;
		}
	
	}catch(Exception e99){}
	
ChannelBuffer frameChunk=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);

if(ctxAttachment !=null){
	if(ctxAttachment instanceof RdpClient){
		final RdpClient rc=(RdpClient)ctxAttachment;
			synchronized(rc){
				 if(rc.primaryContext!=null && rc.primaryContext.equals(ctx)){
					 rc.primaryContext=null;
				 } 
				 if(rc.ctx!=null && rc.ctx.equals(ctx)){
					 rc.ctx=null;
				 } 
				 if(rc.pollContext!=null && rc.pollContext.equals(ctx)){
					 rc.pollContext=null;
				 } 
				 if(rc.streamContext!=null && rc.streamContext.equals(ctx)){
					 rc.streamContext=null;
				 } 
			}
	}
	else if(ctxAttachment instanceof PollingJwClient){
		final PollingJwClient rc=(PollingJwClient)ctxAttachment;
		synchronized(rc){
			 if(rc.pollCtx!=null && rc.pollCtx.equals(ctx)){
				 rc.pollCtx=null;
			 }
			 if(rc.ctx!=null && rc.ctx.equals(ctx)){
				 rc.ctx=null;
			 }
			 if(rc.sendCtx!=null && rc.sendCtx.equals(ctx)){
				 rc.sendCtx=null;
			 }
			 if(rc.extraCtx!=null && rc.extraCtx.equals(ctx)){
				 rc.extraCtx=null;
			 }
		}
	}
}

int tilde=0;
String tildesupport="";
uri=req.getUri();
// Unlike the other two methods, only the "/~-" prefix sets tilde here.
if(uri.startsWith("/~") && uri.length()>2 && uri.charAt(2)=='-'){
	final int frameLength=frameChunk.readableBytes();
		int q=7;
		if(frameChunk.getUnsignedByte(frameChunk.readerIndex())==80){q=8;}
		for(;q<frameLength;q++){
			final short uriByte=frameChunk.getUnsignedByte(frameChunk.readerIndex()+q);
			if(uriByte==0x2f){//slash
				tilde=q;
				break;
			}
			else if(uriByte==0x20){
				tilde=-q;
				break;
			}
			else{
			tildesupport+=(char)uriByte;
			}
		}
	
}

if(pipe.get("httpcatch") !=null){
	((HttpCatchHandler)pipe.remove("httpcatch")).release();
}

if(pipe.get("handler") !=null){
	pipe.remove("handler");
}
if(pipe.get("handlerX") !=null){
	pipe.remove("handlerX");
}
if(pipe.get("decoder") !=null){
	pipe.remove("decoder");
}
ChannelHandler ch=null;
if((ch=pipe.get("aggregator")) !=null){
	if(ch instanceof BodyAggregator){
		try{
		pipe.getContext(ch).setAttachment(new ChannelState());
		}catch(Exception e3){}
	}
	pipe.remove("aggregator");

}

if(pipe.get("encoder") !=null){
	pipe.remove("encoder");
}

if(pipe.get("deflater") !=null){
	pipe.remove("deflater");
}
final StreamProxyHandler sp=new StreamProxyHandler(ctx.getChannel(),host,port,tilde,true,false);
pipe.addLast("handlerX",sp);
pipe.remove(this);
final UpstreamMessageEvent ue = new UpstreamMessageEvent(e.getChannel(),frameChunk, e.getRemoteAddress());
if(e.getChannel().isOpen()){
fireUpstream(pipe,ctx,sp,ue);
}
// Always reports true once the proxy handler is installed.
return true;
}


/**
 * Registers a route for the caller's address. After a six-character prefix, the first character is
 * the state and ":" begins the target. A target containing "/~~" becomes "localhost" plus that
 * part, with trailing slashes removed; otherwise it is converted to an ASCII host. The route comes
 * from balanceRoutes, where state "1" prefers the "RDPPORT_" entry, or from rdpTarget when
 * rdpPortSuffix is set. It is stored under state plus remote host plus local address.
 */
public static void handleRegistration(final ChannelHandlerContext ctx,String msg) {
String state="0";
try{
	msg=msg.substring(6);
	state=msg.substring(0,1);
	msg=msg.substring(1);
	if(msg.startsWith(":")){
		msg=msg.substring(1);
		if(msg.length()>0){
		int dashPos=msg.indexOf("/~~");
	
		    
	       String host=null;
		    if(dashPos>=0){
		    	while(msg.endsWith("/") || msg.endsWith("\\")){
		    		msg=msg.substring(0,msg.length()-1);
		    	}
		     host="localhost"+msg.substring(dashPos);
		    }
		    else{
		    	host=PortUnificationHandler.toAsciiHost(msg);	
		    }
		    final PipelineInfo pi=((PipelineInfo)ctx.getPipeline());
		   final Object[] hostRoute=NSIOServer.balanceRoutes.get(host);
	    if(hostRoute !=null){
	    	Object[]chosenRoute=hostRoute;
	    	if(state.equals("1")){
	    		final Object[]rdpRoute=NSIOServer.balanceRoutes.get("RDPPORT_"+host);
	    		if(rdpRoute !=null){
	    			chosenRoute=rdpRoute;
	    		}
	    	}
	    final String key=state+pi.remoteHost+pi.localAddress;
	   final ContentHandler routeHandler=NSIOServer.contentHandlers.get(key);
	   if(routeHandler !=null){
		   routeHandler.setRoute(chosenRoute);
	   }
	   else{
	       NSIOServer.contentHandlers.put(key,new ContentHandler(key,chosenRoute));
	   }
	  }
	    else if(NSIOServer.rdpPortSuffix && state.equals("1")){
	    	final String key=state+pi.remoteHost+pi.localAddress;
	    	   final ContentHandler routeHandler=NSIOServer.contentHandlers.get(key);
	    	   if(routeHandler !=null){
	    		   routeHandler.setRoute(NSIOServer.rdpTarget);
	    	   }
	    	   else{
	    	    NSIOServer.contentHandlers.put(key,new ContentHandler(key,NSIOServer.rdpTarget));
	    	   }
	    }
		
	}
	}
}catch(Exception e2){}

// The reply is always 200 with the state character as its body, any origin allowed and no
// keep-alive, and the channel closes after the write.
final Channel ch=ctx.getChannel();

try{
	if(ch.isOpen()){
	final HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,HttpResponseStatus.OK);
	response.headers().add("Access-Control-Allow-Origin","*");
	response.headers().add("Content-Type", "text/plain; charset=UTF-8");
	HttpHeaders.setKeepAlive(response, false);

	    response.setContent(ChannelBuffers.copiedBuffer(state,CharsetUtil.UTF_8));
	 	
	   HttpHeaders.setContentLength(response, response.getContent().readableBytes());

	   ch.write(response).addListener(ChannelFutureListener.CLOSE);
	}
	
}catch(Exception e5){}
}

void startPollingSession(final ChannelHandlerContext ctx,final HttpRequest req){
	// Each polling session gets a random UUID and starts on its own thread.
	final String id=UUID.randomUUID().toString();
	try{
		(new Thread(new PollSessionTask(req,this,ctx,id),"PollThSt thread")).start();
	}catch(Throwable e5){
		System.out.println("Thread error: "+e5.getMessage());
	}
}

void sendToClient(final BrowserClient bc,final String msg){
	bc.sendMessage(msg);
}

void writeResponse(final ChannelHandlerContext ctx,final HttpRequest req,final HttpResponse res){
	// Non-200 responses get their status text as the body, with a matching length header.
	if(res.getStatus().getCode()!=200){
		res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(),CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(res,res.getContent().readableBytes());
	}
	final ChannelFuture f=ctx.getChannel().write(res);
	// The connection stays open only for a 200 answer to a keep-alive request.
	if(!HttpHeaders.isKeepAlive(req) || res.getStatus().getCode()!=200){
		f.addListener(ChannelFutureListener.CLOSE);
	}
}

String getWebSocketLocation(final HttpRequest req,final ChannelHandlerContext ctx,final String path){
	String location=path;
	final String cookieHeader=req.headers().get("Cookie");
	if(cookieHeader!=null && cookieHeader.indexOf("reverserec")>=0){
		final Set<Cookie> cookies=ServerCookieDecoder.LAX.decode(cookieHeader);
		for(final Cookie cookie:cookies){
			if(cookie.name().equals("reverserec")){
				location="/"+cookie.value()+location;
			}
		}
	}
	if(ctx.getChannel().getPipeline().get(SslHandler.class)==null && !location.endsWith("_https")){
		return "ws://"+req.headers().get("Host")+location;
	}
	return "wss://"+req.headers().get("Host")+location;
}

/**
 * Builds the location exactly like getWebSocketLocation, with the same cookie prefixing and scheme
 * rule.
 */
String getJwWebSocketLocation(final HttpRequest req,final ChannelHandlerContext ctx,final String path){
	String location=path;
	final String cookieHeader=req.headers().get("Cookie");
	if(cookieHeader!=null && cookieHeader.indexOf("reverserec")>=0){
		final Set<Cookie> cookies=ServerCookieDecoder.LAX.decode(cookieHeader);
		for(final Cookie cookie:cookies){
			if(cookie.name().equals("reverserec")){
				location="/"+cookie.value()+location;
			}
		}
	}
	if(ctx.getChannel().getPipeline().get(SslHandler.class)==null && !location.endsWith("_https")){
		return "ws://"+req.headers().get("Host")+location;
	}
	return "wss://"+req.headers().get("Host")+location;
}

//attaches the page's client at once, before RequestTask answers the handshake, so no first frame is dropped
void startWebSocketSession(final ChannelHandlerContext ctx,final HttpRequest req){
	final String id=UUID.randomUUID().toString();
	// Runs on the calling thread, unlike the polling starters, which start their own threads.
	new WebSocketSessionTask(req,this,ctx,id,false).run();
}

String newSessionId(){
	return UUID.randomUUID().toString();
}

void startPollingJwSession(final ChannelHandlerContext ctx,final HttpRequest req){
	// Tunnel polling sessions also get a random UUID and start on their own thread.
	final String id=UUID.randomUUID().toString();
	try{
		(new Thread(new PollJwSessionTask(req,this,ctx,id),"PollThStJW thread")).start();
	}catch(Throwable e5){
		System.out.println("Thread error: "+e5.getMessage());
	}
}

}
