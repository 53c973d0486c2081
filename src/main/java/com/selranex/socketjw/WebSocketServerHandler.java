package com.selranex.socketjw;

import com.enzip;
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
import org.town.penc;

import solvotix.tsweb.juergenwagner.KeysetEntry;
import solvotix.tsweb.juergenwagner.LangCodeMap;
import solvotix.tsweb.juergenwagner.Rdesktop;
import solvotix.tsweb.juergenwagner.RdpScreenSession;
import solvotix.tsweb.juergenwagner.channel.files.PdfFileUtil;

public class WebSocketServerHandler extends SimpleChannelUpstreamHandler {
	private volatile int state = 0;

public static penc[] workers=null;
 private static volatile int roundRobin=0;

 public static int coreCount=1;
 
 static{
	 coreCount=Runtime.getRuntime().availableProcessors();
	 workers=new penc[coreCount];
	 System.out.println("Available cores: "+coreCount);
	 for(int i=0;i< coreCount;i++){
		 
		 workers[i]=new penc(2);
	 }
	 
 }
 
 public static synchronized String nextId(){
		idCounter++;
		return ""+idCounter;
	}
 
	public static synchronized int nextWorkerIndex(){
		int r=roundRobin;
		 roundRobin++; if(roundRobin==coreCount){roundRobin=0;}
		return r;
	}
 
	private static String[] splitWords(String s,char separator){
		for(;s.charAt(0)==' ';){
			s=s.substring(1);
		}
		int i=0;int o=0;
		final int len=s.length();
		for(int k=0;k< len;k++){
			if(s.charAt(k)==' ' && k!=0 && s.charAt(k-1)!=' '){
				o++;
			}
		}
		final String[]r=new String[o+1];
		for(int k=0;k< r.length;k++){
			if(r[k]==null){
				r[k]="";
			}
		}
		final int space=r.length;
		
		for(int k=0;k< len;k++){
			if(s.charAt(k)!=' '){
				r[i]+=s.charAt(k);
			}
			else{
				if(k+1!=len && s.charAt(k+1)!=' '){
				i++;
				if(i==space){
					break;
				}
				}
			}
		}
		return r;
		
	}
	
	
	
	public static void dispatchCommand(final BrowserClient bc,final String t){
		
		if(t!=null && t.length() >0 && !t.equals(" ")){
			final ConnectionListener cl=bc.listener();
			bc.touch();
		if(cl!=null && bc.getClient()!=null && bc.getClient().isConnected()){
			if(t.startsWith("*m")){
				if(t.endsWith(",")){
					bc.setDragging(true);
					final String xyy=t.substring(2,t.length()-1);
					final String[]pdataL1=xyy.split(",");
					for(int k=0;k< pdataL1.length;k++){
						final int p=pdataL1[k].indexOf("x");
						try{
							cl.moveMouse(Integer.parseInt(pdataL1[k].substring(0,p)),Integer.parseInt(pdataL1[k].substring(p+1)));
						}
						catch(Exception e3){
							try{
								final int x=(int)Math.round(Double.parseDouble(pdataL1[k].substring(0,p)));
								final int y=(int)Math.round(Double.parseDouble(pdataL1[k].substring(p+1)));
								cl.moveMouse(x,y);
							}catch(Exception e5){}
							
						}
					}
				}
				else{
					bc.setDragging(false);
					final String xy=t.substring(2);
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
			else if(t.startsWith("=.=")){
				if(t.startsWith("=.=dbl") || t.startsWith("=.=dwn") || t.startsWith("=.=up")){
					final String xyy=t.substring(3,t.length()-1);
					final String[]pdataL1=xyy.split(",");
					for(int k=0;k< pdataL1.length;k++){
						if(pdataL1[k].indexOf("dwn")>=0){
							cl.pressButton(1);
						}else if(pdataL1[k].indexOf("up")>=0){
							cl.releaseButton(1);
						}else if(pdataL1[k].indexOf("dbl")>=0){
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
			else if(t.startsWith("=?=")){
				cl.clearInput();//clear pressed buttons
			}
			else if(t.startsWith("#.#")){
				if(t.startsWith("#.#2")){
					cl.pressButton(1);
					cl.releaseButton(1);
				
				}
				else if(t.startsWith("#.#3")){
					final String xy=t.substring(4);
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
				else if(t.startsWith("#.#4")){
					cl.pressButton(1);
					cl.releaseButton(1);
					cl.pressButton(1);
					cl.releaseButton(1);
				}
				else if(t.startsWith("#.#5")){
					final String xy=t.substring(4);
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
			else if(t.startsWith("&.&")){
				cl.releaseButton(3);
			}
			else if(t.startsWith("$.$")){
				if(t.startsWith("$.$2")){
					cl.pressButton(3);
					cl.releaseButton(3);
				}
				else{
				cl.pressButton(3);
				}
			}
			else if(t.startsWith("(")){
				try{
					final int pv=Integer.parseInt(t.substring(1));
							if(pv>0 && bc.getClient() instanceof Rdesktop){
								final RdpScreenSession ppc=  ((Rdesktop)bc.getClient()).session.sender;
                                final int newValue=ppc.addPendingCount(-pv);
                                
								if(newValue < 51){
									
						            if(ppc.processorWaiting){
						            	
						            	synchronized(ppc.processorLock){   
						            		
						            		if(ppc.processorWaiting){
						            	try{
					                      ppc.processorLock.notifyAll();
						            	}
						            	catch(Exception e5){
						            		
						            	}
					                        ppc.processorWaiting=false;
						            		}
					                       } 
						                    }
						            
									if(newValue<0){
										ppc.addPendingCount(-newValue);
									}
								}
							}
							}catch(Exception e2){
						
						}
				
			}
			 else if(t.startsWith("_._")){
				if(t.equals("_._32")){
					cl.pressKeyName("!.!Space");
					cl.releaseKeyName(":.:Space");
				}
				else{
					cl.typeText(t);
				}
					
				}
			 else if(t.startsWith("_:_")){//backspace and text after
					cl.pressKeyName("!.!Backspace");
					cl.releaseKeyName(":.:Backspace");
					if(t.equals("_:_32")){
						cl.pressKeyName("!.!Space");
						cl.releaseKeyName(":.:Space");
					}
					else{
					cl.typeText(t);
					}
			    }
			 else if(t.startsWith("!.C")){
				
				String c=null;
				if(t.endsWith(",")){
					c=t.substring(3,t.length()-1);
					while(c.endsWith(",")){
						c=c.substring(0,c.length()-1);
					}
				}
				else{
				    c=t.substring(3);
				}
				
				final String[]parts=c.split(",");
				final int plen=parts.length;
				if(cl.isConnected() || cl.isPaused()){
					
				
				String message="";
				for(int i=0;i< plen;i++){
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
				if(message.length()>0){
					splitWordsSend(message,cl);
				}
			}
				else{//key codes at first
					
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
			else if(t.startsWith("!.2")){
				    cl.pressKeyName(t);
					cl.releaseKeyName(t);
				
			}
			else if(t.startsWith("!.!")){
				if(t.startsWith("!.!Ctrl")  || t.startsWith("!.!CTRL_RIGHTALT")){
					bc.setCtrlPressed(true);
				}
			 if(t.startsWith("!.!AltGr")){
				 cl.pressKeyName("!.!Ctrl");
				 cl.pressKeyName("!.!Alt");
			 }
			 else{
			    	cl.pressKeyName(t);
			 }
			}
			else if(t.startsWith(":.:")){
				if(t.startsWith(":.:Ctrl") || t.startsWith(":.:CTRL_RIGHTALT")){
					bc.setCtrlPressed(false);
				}
			
			 if(t.startsWith(":.:AltGr")){
				 cl.releaseKeyName(":.:Alt");
				 cl.releaseKeyName(":.:Ctrl");
			 }
			 else{
					cl.releaseKeyName(t);
			 }
			}
		
			else if(t.startsWith("+.+")){
				cl.sendDrag(t);
			}
			else if(t.startsWith("+.-")){//imgs del
             if(t.startsWith("+.--")){
				try{
					String hashd=t.substring(4);
					
					while(hashd.startsWith("a")){
						hashd=hashd.substring(1);
					}
					
					if(bc.getClient() instanceof Rdesktop){
						final RdpScreenSession ss=((Rdesktop)bc.getClient()).session.sender;
						if(ss.takeTileId(hashd)!=null){
							System.out.println(">>>Object deleted!");
						}
						else{
							System.out.println(">>>Object not found!");
						}
						
					}
					else if(bc.getClient() instanceof Vpn){
					if(((Vpn)bc.getClient()).store.takeTileId(hashd)!=null){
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
			else if(t.startsWith("-.+")){
				cl.pressButton(2);
			}
			else if(t.startsWith("x+wheel:")){
				cl.sendWheel(t);
			}
			else if(t.startsWith(".d.")){
				
			}
			else if(t.startsWith(".skd")){
				String f=t.substring(4);
				if(f.endsWith(",")){f=f.substring(0,f.length()-1);}
				cl.sendKeyList(f.split(","));
			}
			else if(t.startsWith(".clip.")){
				if(!t.startsWith(".clip.3")){
					cl.sendClipboard(t.substring(6));
				}
				else{
					
					final String strcl=t.substring(7);
					if(strcl.length()>0){
						if(cl.isConnected() || cl.isPaused()){
							splitWordsSend(strcl,cl);
						}
					}
				}
			}
			else if(t.startsWith("execute")){
				bc.sendScript("W.exeImageCalled(\""+t.substring(7)+"\");",false);
			}
			else if(t.startsWith(".image.")) {
				cl.sendImage(t.substring(7));
			}
			else if(t.startsWith(".imageM.")) {
				cl.sendImageMono(t.substring(8));
			}
			else if(t.startsWith(".imageP.")) {
				cl.sendImageP(t.substring(8));
			}
			
			else if(t.startsWith(".clipins.")){
				//paste in main page, or in editor
				try{Thread.sleep(50);}catch(Exception e8){}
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
			else if(t.startsWith("resize")){
				String sd=t.substring(6);
				final boolean dyn;
				if(sd.startsWith("Dynamic")){
					dyn=true;
					sd=sd.substring(7);
				}
				else{dyn=false;}
				
				int x=0; int y=0;int z=0;
				final int p=sd.indexOf("x");
				try{
					x=Integer.parseInt(sd.substring(0,p));
					
					String ggg=sd.substring(p+1);
					int ht;
					if((ht=ggg.indexOf(":"))>=0){
						y=Integer.parseInt(ggg.substring(0,ht));
						z=Integer.parseInt(ggg.substring(ht+1));
					}
					if(x>5 && y>5){
						try{
							if(bc.getClient() instanceof Rdesktop){
								final Rdesktop rd=(Rdesktop)bc.getClient();
								//a monitor layout when the display channel is up (the page's W.dyn may be stale), else a reconnect
								if(!rd.session.dynamicDimensions){
								final boolean res= rd.tryReconnectAt(x,y,false,z);
								if(res){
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
							return;
						}
					}
				
				}
				catch(Exception e){
					e.printStackTrace();
				}
				
			}
			else if(t.startsWith("mobileResize")){
				String sd=t.substring(12);
				final boolean dyn;
				if(sd.startsWith("Dynamic")){
					dyn=true;
					sd=sd.substring(7);
				}
				else{dyn=false;}
				final String[] szlist=TextUtil.split(sd,':');
				
				try{
			        final int fx=Integer.parseInt(szlist[0]);
				    final int fy=Integer.parseInt(szlist[1]);
					if(fx>5 && fy>5 && szlist.length>5){
						try{
							if(bc.getClient() instanceof Rdesktop){
								final Rdesktop rd=(Rdesktop)bc.getClient();
								//a monitor layout when the display channel is up (the page's W.dyn may be stale), else a reconnect
								if(!rd.session.dynamicDimensions){
								final boolean res= rd.tryReconnectWithHost(fx,fy,false,szlist[2],Integer.parseInt(szlist[3]),szlist[4],Integer.parseInt(szlist[5]));
								if(res){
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
			else if(t.startsWith("refresh")){
				bc.getClient().flushOutput();
			}
			else if(t.startsWith("allrefresh")){
				boolean loadAll=t.startsWith("allrefreshForce");
				if(bc instanceof RdpClient){
					
				((RdpClient)bc).refreshAll(loadAll);
				}
				if(bc.getClient() instanceof Rdesktop){
					final RdpScreenSession rss=((Rdesktop)bc.getClient()).session.sender;
					rss.refreshPage("");
				}
				else if(bc.getClient() instanceof Vpn){
					((Vpn)bc.getClient()).store.refreshPage("");
				}
				
			}
			else if(t.startsWith("dropup")){
				String dr="yes";
				
				if(t.length()>6){
					dr=t.substring(6);
				}
				if(cl.isConnected()){
				cl.sendCommand("E"+dr,null);
				}
				
			}
			else if(t.startsWith("jw_ch")){
				boolean pv=false;
				String gd=null;
				if(t.length()>5){
					pv=true;
					gd=t.substring(5);
				}
				if(pv && cl.isConnected()){
					try{
					 gd=new String(Base64Encoder.decode(gd),"UTF-8");
					}catch(Exception e){}
					cl.sendCommand("F"+gd,null);
				}
				
			}
			else if(t.startsWith("jw_CH")){
				boolean pv=false;
				String gd=null;
				if(t.length()>5){
					pv=true;
					gd=t.substring(5);
				}
				if(pv && cl.isConnected()){
					try{
					 gd=new String(Base64Encoder.decode(gd),"UTF-8");
					}catch(Exception e){}
					cl.sendCommand("H"+gd,null);
				}
				
			}
			else if(t.startsWith("jw_OH")){
				boolean pv=false;
				String gd=null;
				if(t.length()>5){
					pv=true;
					gd=t.substring(5);
				}
				if(pv && cl.isConnected()){
					cl.sendCommand("M"+gd+"Z*",null);
				}
				
			}
			else if(t.startsWith("langget")){
				String fhash=t.substring(7);
				if(fhash.length()>0){
				try{
					String code=languages.get(fhash).getScanCodes();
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
				}else if(t.startsWith("la_set")){
					boolean pv=false;
					String gd=null;
					if(t.length()>6){
						pv=true;
						gd=t.substring(6);
					}
					if(pv && cl.isConnected()){
						try{
						 gd=new String(Base64Encoder.decode(gd),"UTF-8");
						}catch(Exception e){}
					try{
						Long intCode=(Long)LangCodeMap.codeValues.get(gd);
						long code=(intCode!=null)?intCode.longValue():0;
						if(code==0){
							int p=gd.indexOf("_");
							if(p >=0){//replace like en_en
								gd=gd.substring(0,p);
								gd=gd+"_"+gd;
							
							 intCode=(Long)LangCodeMap.codeValues.get(gd);
							 code=(intCode!=null)?intCode.longValue():0;
							}
						}
						if(code>0){
							gd=Long.toHexString(code);
							while(gd.length() < 4){
								gd="0"+gd;
							}
							cl.sendCommand("G"+gd,null);
						}
						return;
					} catch(Exception e33){}
					}
			}
				else if(t.startsWith("clearcc")){
					if(bc.getClient() instanceof Rdesktop){
					((Rdesktop)bc.getClient()).session.sender.requestCacheReset();
					}else{
						((Vpn)bc.getClient()).store.requestCacheReset();
					}
					
				}
				else if(t.startsWith("initscape")){
					
					final String st=t.substring(9);
					
					if(bc.getClient() instanceof Rdesktop){
						if(!((Rdesktop)bc.getClient()).session.options.scape.equals("-1")){
							return;
						}
						((Rdesktop)bc.getClient()).session.options.scape=st;
					    }
						else{
							if(!((Vpn)bc.getClient()).initScape.equals("-1")){
								return;
							}
							((Vpn)bc.getClient()).initScape=st;
						}
					
				}
				else if(t.startsWith("initzoom")){
					
					final String st=t.substring(8);
					if(bc.getClient() instanceof Rdesktop){
						if(!((Rdesktop)bc.getClient()).session.options.zoom.equals("-1")){
							return;
						}
					          ((Rdesktop)bc.getClient()).session.options.zoom=st;
					        }else{
								if(!((Vpn)bc.getClient()).initZoom.equals("-1")){
									return;
								}
						          ((Vpn)bc.getClient()).initZoom=st;
						        }
				}
				else if(t.startsWith("setunload")){
					bc.setUnloadFlag(true);
				}
				else if(t.startsWith("activate")){
					bc.setActive(true);
				}
				else if(t.startsWith("deactivate")){
					bc.setActive(false);
				}
				else if(t.startsWith("setcaps")){
					
					if(t.startsWith("setcaps1")){
						cl.setCapsOn();
					}
					else{
						cl.setCapsOff();
					}
				}
				else if(t.startsWith("deleteFile")){
					String fpath=t.substring(10);
					if(fpath.length() >0){
						try{
							fpath=new String(Base64Encoder.decode(fpath),"UTF-8");
							fpath=org.jboss.netty.example.http.a.f.resolveServerPath(fpath,null);
							if(fpath.length()>0){
							final File f=new File(fpath);
							if(f.exists()){
								PdfFileUtil.deleteFile(f);
							}
								}
						}catch(Exception e45){}
					}
				}
				else if(t.startsWith("LO") && t.length()>2){
					if(t.startsWith("LOG") && t.length()>3){
					try{
					    FileWriter fw=new FileWriter("a2.txt",true);
					    fw.write(t.substring(3)+"\r\n");
					    fw.close();
					}catch(Exception e){}
					}
					else{
						try{
							System.out.println(t.substring(3));
						}catch(Exception e5){}
					}
			}
				else if(t.startsWith(";*disconnect*:")){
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
					System.out.println("UNKNOWN MESSAGE: "+t);
				}
		     }
				
		}
		else{                           
			if(t.startsWith("-*connect*-:")){
				String onlyRd=t.substring(12);
				try{
					onlyRd=new String(Base64Encoder.decode(onlyRd),"UTF-8");
				}catch(Exception e7){}
				
				String all="1";
				String fx=null;
				if(bc instanceof RdpClient){
					all="2";
					fx="W.setAllFunctions("+all+");";
					if(onlyRd.indexOf("-P yes ") < 0){
						onlyRd="-P yes "+onlyRd;
					}
					
				}
				else{
				if(bc.getChannelContext()!=null && bc.getChannelContext().getChannel()!=null && bc.getChannelContext().getChannel().getAttachment()!=null){
				final Object attach=bc.getChannelContext().getChannel().getAttachment();
				if(attach instanceof HttpRequest){
				 final HttpRequest request= (HttpRequest)attach;
				 final String path=request.getUri();
				if(path.contains(flashsocketPath)){all="11";}
				}
				}
				fx="W.setAllFunctions("+all+");";
				onlyRd=onlyRd.replaceAll("-P yes ","");
				}
				final String fs=fx;
				final String[] sd=splitWords(onlyRd,' ');
				try{
					Thread th=new Thread(new SessionLauncher(bc,sd,fs),"startNewRdp Thread");
					th.setPriority(Thread.MAX_PRIORITY);
					
					th.start();
				}catch (Throwable e5){
					System.out.println("Thread error: "+e5.getMessage());
					return;
				}
			
		}
			else if(t.startsWith(";*disconnect*:")){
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
			else if(t.startsWith("+.--")){
				try{
					final String hashd=t.substring(4);
					
					if(bc.getClient() instanceof Rdesktop){
						final RdpScreenSession vps=((Rdesktop)bc.getClient()).session.sender;
						if(vps.takeTileId(hashd)!=null){
							System.out.println(">>>Object deleted!");
						}
						else{
							System.out.println(">>>Object not found!");
						}
						
					}
					else if(bc.getClient() instanceof Vpn){
					if(((Vpn)bc.getClient()).store.takeTileId(hashd)!=null){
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
			else if(t.startsWith("initscape")){
					final String st=t.substring(9);
					try{
					if(bc.getClient() instanceof Rdesktop){
						if(!((Rdesktop)bc.getClient()).session.options.scape.equals("-1")){
							return;
						}
                     ((Rdesktop)bc.getClient()).session.options.scape=st;
					}
					else{
						if(!((Vpn)bc.getClient()).initScape.equals("-1")){
							return;
						}
					          ((Vpn)bc.getClient()).initScape=st;
					    }
					}
					catch(Exception e){
						System.out.println("Initscape in unconnected mode error setting: "+e.getMessage());
					}
				}
				else if(t.startsWith("initzoom")){
					final String st=t.substring(8);
					try{
					if(bc.getClient() instanceof Rdesktop){
						if(!((Rdesktop)bc.getClient()).session.options.zoom.equals("-1")){
							return;
						}
                     ((Rdesktop)bc.getClient()).session.options.zoom=st;
					}
					else{
						if(!((Vpn)bc.getClient()).initZoom.equals("-1")){
							return;
						}
					          ((Vpn)bc.getClient()).initZoom=st;
					    }
					}
					catch(Exception e){
						System.out.println("Initzoom in unconnected mode error setting: "+e.getMessage());
					}
				}
				else if(t.startsWith("setunload")){
					bc.setUnloadFlag(true);
				}
				else if(t.startsWith("activate")){
					bc.setActive(true);
				}
				else if(t.startsWith("deactivate")){
					bc.setActive(false);
				}
				else if(t.startsWith("langget")){
					String fhash=t.substring(7);
					if(fhash.length()>0){
					try{
						String code=languages.get(fhash).getScanCodes();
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
			else if(t.startsWith("LO") && t.length()>2){
				try{
					System.out.println(t.substring(3));
				}catch(Exception e5){}
				
		}
		}
		
	}
	
	
	}
	private static void splitWordsSend(final String strcl, final ConnectionListener cl) {
		final String[]both=strcl.split(",");
		final int ln=both.length;
		int index=0;
		if(!cl.isPaused()){
		while(index <ln){
			String cim="";
			for(;index <ln;index++){
				final int npl=(both[index]).length();
				if(npl>0){
					if(npl+1+cim.length()< 20){
					 cim+=both[index]+",";   
					}
					else{
						break;
					}
				}		
			}
			if(cim.length()>0){
				cl.sendBatch("A"+cim.substring(0,cim.length()-1));
			}
		}
	}
	else{
		while(index <ln){
			if(both[index].length()>0){
				if(!both[index].startsWith("-")){
				while(both[index].length()<4){
				both[index]="0"+both[index];
				}
				}
				try{
				 int value=Integer.parseInt(both[index]);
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

	WebSocketServerHandshaker handshaker;
	private static long timeoutMillis=8000;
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
	
	

	ClientScheduler cleaner;
	public ConcurrentHashMap<String,PollingClient> pollClients;
	public ConcurrentHashMap<String,WebSocketJwClient> wsClients;
	private static Timer sessionTimer=null;
	private static Timer pollTimer=null;
	private static Timer statusTimer=null;
	public ConcurrentHashMap<String,RdpClient> rdpClients;
	public ConcurrentHashMap<String,PollingJwClient> pollingJwClients;

	private ConcurrentHashMap<String,PollingJwClient> pollingJwById;
	public ConcurrentHashMap<String,BrowserClient> clients;
	
	public static String preloadScript="";
	public static String keyPreloadScript="";

	public static ExecutorService executor=null;

	public static ConcurrentHashMap<String,KeysetEntry> languages=null;//scanCodes
	public static ConcurrentHashMap<String,SessionInfo> sessionsById=null;
	
	public static ConcurrentHashMap<BrowserClient,String> attachmentIds=null;
	
	public static ConcurrentHashMap<String,Integer> sessionCounts=null;

	private static Hashtable langCodes=null;

	private static volatile int idCounter=150;
	
	private static String updateLog="";
	private static String updateVersion="";

	
	public void init()
	{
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
	     	String utfPath=this.getClass().getName().replace(".","/")+".class";
	     	final URL url=this.getClass().getClassLoader().getResource(utfPath); //probably .jar
	        String prefix="keymaps/locales/";
	        final String pathStart="software/";
	        final int pathLen="software/".length();
	        String vpath=NSIOServer.getBaseDir()+slash+NSIOServer.subFolder+slash;
	        vpath=TextUtil.replaceAll(vpath, "//", slash);
	        vpath=TextUtil.replaceAll(vpath, "\\\\", slash);
           if(url.getProtocol().equals("jar")){ //read from jar
		    String sf=url.getPath().substring(5,url.getPath().indexOf("!"));
		    JarFile jf=null;
		    try{
		    jf=new JarFile(URLDecoder.decode(sf,"UTF-8"));
		    }
		    catch(Exception e9){}
		    if(jf!=null){
		    	
			    Enumeration<JarEntry>ox= jf.entries();
			    final Set<String> files=new HashSet<String>();
			    final Set<String> pathFiles=new HashSet<String>();
			    while(ox.hasMoreElements()){
			    	String entry=ox.nextElement().getName();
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
			    final String[]arr=new String[files.size()];
			    final String[]arr2=pathFiles.toArray(new String[pathFiles.size()]);
			    files.toArray(arr);
			    Arrays.sort(arr);
			    Arrays.sort(arr2);
			    //only with klc
			    for(int i=0;i< arr.length;i++){
			    	if(arr[i].endsWith(".klc")){
			    		if(!languages.containsKey(arr[i].substring(0,arr[i].length()-4))){
			    			new KeysetEntry(arr[i].substring(0,arr[i].length()-4));
	    		}
			    }
			    }
			    boolean interceptResource=true;
			    for(int i=0;i< arr2.length;i++){
			    	if(arr2[i].endsWith("jwweb.core.js")){
			    		final String path=vpath+TextUtil.replaceAll(arr2[i],"/",slash);
			    		final String script=TextUtil.readText(path);
			    		if(script.length()>0){
			    			final String ix="var myver";
			    			String code1=script;
			    			if(script.length()>100){
			    				code1=script.substring(0,100);
			    			}
			    			int p=code1.indexOf(ix);
			    			if(p==-1){
			    				p=code1.indexOf("W.myver");
			    			}
			    			if(p>=0){
			    				String pv=script.substring(p+ix.length());
			    				while(pv.startsWith(" ")){pv=pv.substring(1);}
			    				while(pv.startsWith("=")){pv=pv.substring(1);}
			    				while(pv.startsWith(" ")){pv=pv.substring(1);}
			    				while(pv.startsWith("\"")){pv=pv.substring(1);}
			    				while(pv.startsWith("'")){pv=pv.substring(1);}
			    				if(pv.startsWith("v4.47")){
			    					interceptResource=false;
			    				}
			    				else{
			    				int max=10; if(pv.length()<max){max=pv.length();}
			    				 pv=pv.substring(0,max);
							    if((p=pv.indexOf(";"))>=0){
							    	pv=pv.substring(0,p);
							    	while(pv.endsWith(" ")){pv=pv.substring(0,pv.length()-1);}
									while(pv.endsWith("\"")){pv=pv.substring(0,pv.length()-1);}
									while(pv.endsWith("'")){pv=pv.substring(0,pv.length()-1);}
								    while(pv.endsWith(" ")){pv=pv.substring(0,pv.length()-1);}
							    }

								else{
								while(pv.endsWith(" ")){pv=pv.substring(0,pv.length()-1);}
								while(pv.endsWith("\"")){pv=pv.substring(0,pv.length()-1);}
								while(pv.endsWith("'")){pv=pv.substring(0,pv.length()-1);}
							    while(pv.endsWith(" ")){pv=pv.substring(0,pv.length()-1);}
								}
							    updateVersion=pv;
			    				}
			    			
			    		}
			    	}
			    		break;
			    	}
			    }
			    for(int t=0;t< arr2.length;t++){
			    				final String path=vpath+TextUtil.replaceAll(arr2[t],"/",slash);
			    				final int p=path.lastIndexOf(slash);
			    				boolean overwrite=false;					    			
			    				final File f=new File(path);
			    				final long len=f.length();
			    				if(!interceptResource && f.exists() && (arr2[t].endsWith("html5.html") || arr2[t].endsWith("jquery.js") || arr2[t].endsWith("jwweb.core.js") || arr2[t].endsWith("stop.png") || arr2[t].endsWith("socket.io.js"))){
			    				final long alen=resourceSize(pathStart+arr2[t]);
			    				if(alen >0 && alen!=len){
			    					overwrite=true;
			    				    System.out.println(arr2[t]+" file mismatch "+alen+ "<>"+len);
			    				}
			    				}
			    				
			    				if(interceptResource || !f.exists() || overwrite){
			    					if(p>=0){
			    				String fld=path.substring(0,p);
			    				 if(fld.length()>0){
			    				NSIOServer.ensureDir(fld);
			    				 }
			    					}
			    				final ByteArrayOutputStream bfs=readResource(pathStart+arr2[t]);
			    				if(bfs !=null){
			    				for(int e=0;!writeFileStream(path,bfs,true) && e< 2;e++){}
			    				}
			    				}
			    				
			    }
	    
	        }
            }
	        
	        if(updateLog.length()>0){
	        	TextUtil.writeText(NSIOServer.getBaseDir()+System.getProperty("file.separator")+NSIOServer.webSubFolderPath+"zjw.bin",updateLog, true);
	        }

	        if(enzip.loadScript().length() >0 && enzip.scriptBuffer!=null){
	        	for(int i=0;!writeFileBytes(vpath+"html5"+slash+"jws.js",enzip.scriptBuffer.array(),true) && i< 2;i++){}
	        }
	        final String fpp=NSIOServer.getBaseDir()+System.getProperty("file.separator")+NSIOServer.subFolder+System.getProperty("file.separator")+"html5"+System.getProperty("file.separator")+"imgs";
	        NSIOServer.images[0]=NSIOServer.splitImageToTiles("nicemouse.png",fpp+System.getProperty("file.separator")+"key","parts",false);
	        NSIOServer.images[1]=NSIOServer.splitImageToTiles("nicemouse_e.png",fpp+System.getProperty("file.separator")+"key","parts",false);
	        
	        final File pp=new File(fpp);
	        if(pp.exists()){
	        String[]fa=pp.list();
	        if(fa!=null){
	    	for(int i=0,n=fa.length;i< n;i++){
	    		if(fa[i].endsWith(".png")){
	    			final File f=new File(fpp+System.getProperty("file.separator")+fa[i]);
	    			int wi=0;
	    			int he=0;
	    			try{
	    				BufferedImage bi =ImageIO.read(f);
	    				wi=bi.getWidth();
	    				he=bi.getHeight();
	    			}catch(Exception e29){}
	    			String imgc=Base64Encoder.encode(readFileBytes(f));
	    			fa[i]=fa[i].substring(0,fa[i].length()-4);
	    			preloadScript+="W.setPreloadMenu('html5/imgs/"+fa[i]+"','"+imgc+"','"+wi+"','"+he+"');";
	    		}
	    	}
	    }
	}
	    final String fks=fpp+System.getProperty("file.separator")+"key";
	    final File pk=new File(fks);
        if(pk.exists()){
        String[]fa=pk.list();
        if(fa!=null){
	    	for(int i=0,n=fa.length;i< n;i++){
	    		if(fa[i].endsWith(".png")){
	    			final File f=new File(fks+System.getProperty("file.separator")+fa[i]);
	    			int wi=0;
	    			int he=0;
	    			try{
	    				BufferedImage bi =ImageIO.read(f);
	    				wi=bi.getWidth();
	    				he=bi.getHeight();
	    			}catch(Exception e29){}
	    			String imgc=Base64Encoder.encode(readFileBytes(f));
	    			fa[i]=fa[i].substring(0,fa[i].length()-4);
	    			keyPreloadScript+="W.setPreloadMenu('html5/imgs/key/"+fa[i]+"','"+imgc+"','"+wi+"','"+he+"');";
	    		}
	    	}
	    }
	}
        final String fds=fpp+System.getProperty("file.separator")+"des";
	    final File pd=new File(fds);
        if(pd.exists()){
        String[]fa=pd.list();
        if(fa!=null){
	    	for(int i=0,n=fa.length;i< n;i++){
	    		if(fa[i].endsWith(".png")){
	    			final File f=new File(fds+System.getProperty("file.separator")+fa[i]);
	    			int wi=0;
	    			int he=0;
	    			try{
	    				BufferedImage bi =ImageIO.read(f);
	    				wi=bi.getWidth();
	    				he=bi.getHeight();
	    			}catch(Exception e29){}
	    			String imgc=Base64Encoder.encode(readFileBytes(f));
	    			fa[i]=fa[i].substring(0,fa[i].length()-4);
	    			preloadScript+="W.setPreloadMenu('html5/imgs/des/"+fa[i]+"','"+imgc+"','"+wi+"','"+he+"');";
	    		}
	    	}
	    }
	}  
		    
        }
        
        pollClients=new ConcurrentHashMap<String,PollingClient>(1000,0.75f,parts);
        wsClients=new ConcurrentHashMap<String,WebSocketJwClient>(1000,0.75f,parts);
        rdpClients=new ConcurrentHashMap<String,RdpClient>(1000,0.75f,parts);
        pollingJwClients=new ConcurrentHashMap<String,PollingJwClient>(1000,0.75f,parts);
        pollingJwById=new ConcurrentHashMap<String,PollingJwClient>(1000,0.75f,parts);
        clients=new ConcurrentHashMap<String,BrowserClient>(2000,0.75f,parts);
		cleaner=new ClientScheduler(this);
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
	
	private static boolean writeFileBytes(String file,byte[] bytes,boolean keepPermissions){
		final ByteArrayOutputStream bf=new ByteArrayOutputStream(bytes.length);
	
		try{
	
		bf.write(bytes,0,bytes.length);
		new File(file);
	
		OutputStream of=new FileOutputStream(file);
	
		bf.writeTo(of);		

		of.flush();
		of.close();

	}catch(Exception e4){
		return false;
	}
		return true;
	}
	private static boolean writeFileStream(String file,ByteArrayOutputStream bf,boolean keepPermissions){
			
		try{
		
		new File(file);
	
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
			final ChannelHandlerContext ctxx=ctx;
			final WebSocketServerHandler hand=this;
			
			if (traffic instanceof TextWebSocketFrame)
			{
				final BrowserClient bc=(BrowserClient)ctxx.getAttachment();
				if(bc ==null){
					String t=((TextWebSocketFrame)traffic).getText();
						String[]fs=BrowserClient.splitFrame(t);
						if(fs[0].startsWith("uniqueid")){
							String key=fs[0].substring(8);
							final WebSocketJwClient wjc=wsClients.get(key);
							if(wjc!=null){
							wjc.attachContext(ctxx);
							  }
							final WebSocketJwClient ff=wjc;
							final WebSocketServerHandler ws=hand;
							final String kx=key;
							final ChannelHandlerContext ctxy=ctxx;
							startWebSocketThread(ws,ctxy,false,kx,ff);
					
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
				hand.handshaker.close(ctxx.getChannel(),(CloseWebSocketFrame)traffic);
				Channel cx=ctxx.getChannel();
				if(cx.isOpen()){
					cx.close();
				}
			}
			else if (traffic instanceof PingWebSocketFrame)
			{
				ctxx.getChannel().write(new PongWebSocketFrame(traffic.getBinaryData()));
			}
			return;
		}
		
		if (msg instanceof HttpRequest)
		{
			HttpRequest request =(HttpRequest)msg;
			
			String uri=request.getUri();
			
		    if(uri.endsWith("/")){
		    uri=uri.substring(0,uri.length()-1);
		   	}
		   	if(uri.startsWith("/socket")){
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
			final Channel cq=ctx.getChannel();
			
			Object attch=cq.getAttachment();
			if(attch ==null){
				Object[] obj=null;
				synchronized(cq){
				     if(attch==null){
				    	 if(cq.isOpen()){
				        final ChannelPipeline p=ctx.getPipeline();
				        final Map<String,ChannelHandler>pm= p.toMap();
				        for(final Iterator<Map.Entry<String,ChannelHandler>>it=pm.entrySet().iterator();it.hasNext();){
				        final Map.Entry<String,ChannelHandler> ee=it.next();
				        final String name=ee.getKey();
				        final ChannelHandler hr=ee.getValue();
				        if(hr instanceof ConfigHandler ){
				        	final HttpChunk hc=(HttpChunk)msg;
				        	final ChannelBuffer content=hc.getContent();
				        	System.out.println("UPLOAD ATTACHMENT on "+name+" error: "+content.readableBytes());
				        	final UpstreamMessageEvent uu=new UpstreamMessageEvent(e.getChannel(), content,
				        	               e.getRemoteAddress());
				        	 Object[]obj2=new Object[2]; obj2[0]=uu; obj2[1]=hr;
				        	 obj=obj2; 
				         		break;
				         	       }
				           else if(hr instanceof StreamProxyHandler){
					        	final HttpChunk hc=(HttpChunk)msg;
					        	final ChannelBuffer content=hc.getContent();
				        		System.out.println("UPLOAD ATTACHMENT on "+name+" error: "+content.readableBytes());
					        	final UpstreamMessageEvent uu=new UpstreamMessageEvent(e.getChannel(), content,
					        	               e.getRemoteAddress());
					        	 Object[]obj2=new Object[2]; obj2[0]=uu; obj2[1]=hr;
					        	 obj=obj2; 
					         		break;
					         	       }
				     }
				        if(obj ==null){
				      System.out.println("UPLOAD ATTACHMENT IS NULL, SOMETHING WRONG!  > "+cq.isOpen());
				         	attch=new UploadHandler(cq);
				         	cq.setAttachment(attch);
				    	 }
				   	  }
				    	 else if(cq.isConnected()){
				    		 try{
				    		 cq.close();
				    		 }catch(Exception e7){}
				    		 
				    		 return;
				    	 }
				     }
				   }
				if(obj!=null){
					final UpstreamMessageEvent uu=(UpstreamMessageEvent)obj[0];
					final ChannelHandler cch=(ChannelHandler)obj[1];
					
				if(cch instanceof ConfigHandler){
					final ConfigHandler ch=(ConfigHandler)cch;
					ch.messageReceived(ctx, uu);
				}else if(cch instanceof StreamProxyHandler){
					final StreamProxyHandler sp=(StreamProxyHandler)cch;

			sp.messageReceived(ctx,uu);
				}
				return;
				}
			}
			if(attch!=null){
				if(attch instanceof UploadHandler){
			    final UploadHandler upl=(UploadHandler)attch;
			    upl.addChunk(msg);
			    return;
			    }
				else if(attch instanceof HttpRequest){
				synchronized(cq){
					final Object attch2=cq.getAttachment();
					if(attch2 instanceof HttpRequest){
						attch=new UploadHandler(cq);
						((UploadHandler)attch).addChunk(msg);
						cq.setAttachment(attch);  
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
        	 System.out.println("\r\nUnknown message\r\n"+msg);
        	 try{
			if(ctx.getChannel().isConnected()){
				ctx.getChannel().close();
			}
		 }catch(Throwable ee){}
		}
	}
	
private void handlePollingRequest(final ChannelHandlerContext ctx, final Object msg,final MessageEvent e){
	final HttpRequest req2 =(HttpRequest)msg;

    Object attch=null;
    if(((attch=ctx.getChannel().getAttachment())!=null) && attch instanceof HttpRequest){
    	final HttpRequest h1=(HttpRequest)attch;
    	if(h1.equals(req2)){
    		System.out.println("Attach same as in previous request, may be ok!");
    	}
    }
    ctx.getChannel().setAttachment(req2);
	final String uri=req2.getUri();
	final boolean getMessage = req2.getMethod() == HttpMethod.GET;
	
	if(uri.contains(xhrPollingPath)){
		if(NSIOServer.disableXhr){
			try{
				ctx.getChannel().close();
			}catch(Throwable e5){
				return;
			}
			return;
		}
		int k=3;
		if(uri.startsWith("/~") && uri.length()>2 && uri.charAt(2)=='-'){k=4;}
		final String[] ps=uri.split("/");
		String id="";
		if(ps.length>k){
			id=ps[k];
		}
		final RdpClient lpc=rdpClients.get(id);
		if(lpc!=null){//reuse
			synchronized(lpc){
				if(!getMessage){//a GET attaches in RequestTask, under lpc.lock, not to be answered twice
					lpc.pollContext=ctx;
				}
				ctx.setAttachment(lpc);
			}
			(new RequestTask(ctx,req2,this,uri,true,lpc,e)).run();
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
			(new Thread(new RequestTask(ctx,req2,this,uri,true,null,e),"WebSocketServerHandler.RequestHandler thread")).start();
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
		int k=3;
		if(uri.startsWith("/~") && uri.length()>2 && uri.charAt(2)=='-'){k=4;}
		final String[] ps=uri.split("/");
		String id="";
		if(ps.length>k){
			id=ps[k];
		}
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
			(new PollStartJwTask(ctx,req2,this,uri,true,lpc)).run();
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
			(new Thread(new PollStartJwTask(ctx,req2,this,uri,true,null),"WebSocketServerHandler.RequestHandlerJW")).start();
		}
		catch(Throwable e5){
			System.out.println("Thread error: "+e5.getMessage());
			return;
		}
		}
	else if(uri.contains(silPath) || uri.contains(jwnPath) || uri.contains(jwgPath)){
		(new RequestTask(ctx,req2,this,uri,false,null,e)).run();
	}
	
	    else if(uri.contains(uploadPath)){
	    	if(req2.getMethod()==HttpMethod.POST){
	    	TextUtil.markChannel(ctx.getChannel(), false, ctx.getChannel());
	    	}
	    	try{
			(new Thread(new RequestTask(ctx,req2,this,uri,false,null,e),"WebSocketServerHandler.RequestHandler1")).start();
			}
			catch(Throwable e5){
				System.out.println("Thread error: "+e5.getMessage());
				return;
			}
	}
	    else{
	    	try{
	  			(new Thread(new RequestTask(ctx,req2,this,uri,false,null,e),"WebSocketServerHandler.RequestHandler2")).start();
			}
			catch(Throwable e5){
				System.out.println("Thread error: "+e5.getMessage());
				return;
			}
	    }
}
	private static void startWebSocketThread(final WebSocketServerHandler ws,
			final ChannelHandlerContext ctxy, boolean noHandshake, final String kx, final WebSocketJwClient ff) {
		//at once: the messages after uniqueid need the client attached
		new WebSocketStartTask(ws,ctxy,noHandshake,kx,ff).run();
	}



	public static void cancelTimers() {

		if(sessionTimer!=null){
			sessionTimer.cancel();
			pollTimer.cancel();
			statusTimer.cancel();
		}
		
	
	}



	public static String stackTraceOf(Throwable t) {
	final StringWriter sw=new StringWriter();
	t.printStackTrace(new PrintWriter(sw));
	return sw.toString();

	}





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


@Override
public void channelInterestChanged(final ChannelHandlerContext ctx,final ChannelStateEvent e)
{
	if(ctx.getChannel().isWritable()){
		final Object o=ctx.getAttachment();
		if(o ==null){
			return;
		}
		final BrowserClient bc=(BrowserClient)o;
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
				Thread t=new Thread(new InterestUpdateTask(ctx,bc,(byte)0),"WebSocketServerHandler.InterestUpdate Thread");
			
			t.start();
			}catch (Throwable e2){
				System.out.println("Thread error: "+e2.getMessage());
				return;
			}
		}
	}
	}
}

@Override
public void exceptionCaught(final ChannelHandlerContext ctx,final ExceptionEvent e){

	boolean skip=false;
	final String x=stackTraceOf(e.getCause());
	if(e.getCause() instanceof IllegalStateException){
		if(x.indexOf("more responses than requests")>=0){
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
	
	if(x.indexOf("NullPointerException")>=0){
		final Object o=ctx.getAttachment();
		if(o !=null && o instanceof BrowserClient && ctx.getChannel().isOpen()){
			skip=true;
			final BrowserClient bc=(BrowserClient)ctx.getAttachment();
			System.out.println(bc.describe()+"\r\n"+x);
		}


	}
	final Channel ch=e.getChannel();

	try{
		if(ctx !=null){
			if(x.indexOf("1310720 byte")>=0){//max frame size
				if(ch!=null && (ch.isConnected()|| ch.isOpen())){
					try{
						ch.close();
					}catch(Exception e23){}
				}
				return;
			}
			else if(!skip){
				if(x.indexOf("ClosedChannelException")==-1 && x.indexOf("CorruptedFrameException")==-1 && x.indexOf("java.io.IOException")==-1 && x.indexOf("java.lang.IllegalStateException")==-1){
			System.out.println(">>>>>>>>>EXCEPTION: "+e.getCause().getMessage()+"\r\n"+x);
				}
			}
			
			final boolean st=(ch.isOpen() && ch.isConnected()) && !(e.getCause() instanceof IOException);
				if((e.getCause() instanceof TooLongFrameException && st)){
				sendErrorResponse(ctx, HttpResponseStatus.BAD_REQUEST);
				return;
			}
			if(st && !skip){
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
			final WebSocketJwClient r2=(WebSocketJwClient)ref;
			System.out.println("Channel disconnect called, but Jwebsockify clients different\r\n "+ctx.getChannel()+"\r\n"+r2.ctx.getChannel());
		
		}
		}
	}
	
	
}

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






public static void handlePollingMessage(final PollingJwClient t,String msg) {
	t.touch();
	if(t.worker !=null && t.connected){
		
    if(msg.startsWith("*")){
    	msg=msg.substring(1);
    	final ChannelBuffer wo=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,Base64Encoder.decode(msg));
		t.remote.write(wo);
		if(!t.remote.isWritable()){
     TextUtil.markChannel(t.channel, false, t.queue);
 	}
    }	
	else if(msg.startsWith("disc")){
		t.disconnect();
	}
    else if(msg.startsWith(".d.")){
	
	}
    else if(msg.startsWith("totalclose")){
		System.out.println("Total close forced while connected!");
		t.getServer().closeClient(t);
	}
    else{
    	System.out.println("Message unknown: "+msg);
    }
	}
	else{
		if(msg.startsWith("connect")){//only if not connected
			int test=0;
			while(t.state==1 && test<10){
				try{
				test++;
				Thread.sleep(1000);//wait
				System.out.println("NEW Connection while connected - error! "+test);
				}catch(Exception e23){}
			}
		if(t.worker!=null || t.state !=0){
			t.task.sendScript("W.aS();");
		return;	
		}
		TextUtil.markChannel(t.channel, false,t.queue);
	    String host=NSIOServer.bindHost;
		int port=0;
		port=NSIOServer.httpPort;
		if(host.length()<=0){
			host="127.0.0.1";
		}
		final String hh=host;
		final PollingJwClient pc=t;
		
		final int pr=port;
		String prefix="";
		
		if(t.channel!=null && t.channel.isConnected() && t.channel.isOpen()){
			try{
				prefix=((InetSocketAddress)(t.channel.getLocalAddress())).getPort()+":";
				if(t.channel.getPipeline().get(SslHandler.class)!=null){
					prefix="SSL:"+prefix;
				}
			}catch(Exception e32){}
		}
		final ClientBootstrap cb=new ClientBootstrap(NSIOServer.getClientFactory(prefix+hh+":"+pr));
	
		cb.getPipeline().addLast("handler", new PollingJwHandler(pc.channel,pc));
		final ChannelFuture futureChannel=cb.connect(new InetSocketAddress(hh,pr));
		pc.remote=futureChannel.getChannel();
	
		futureChannel.addListener(new PollingConnectListener(pc));
		
		}
		else if(msg.startsWith("*")){
			if(t.pending==null){
				t.pending=new LinkedList<ChannelBuffer>();
			}
			
			synchronized(t){
				msg=msg.substring(1);
			t.pending.add(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,Base64Encoder.decode(msg)));
			}
		}
		else if(msg.startsWith("disc")){
			System.out.println("Disconnect message while unconnected, close now!");
			t.disconnect();
			return;
		}
		else if(msg.startsWith(".d.")){

		}
		else if(msg.startsWith("totalclose")){
		 System.out.println("Total close forced while disconnected!");
		 t.getServer().closeClient(t);
		 
		}
		else if(msg.startsWith("uniqueid")){
		 final WebSocketServerHandler wsh=t.getServer();
		 final String key=msg.substring(8);
		 final PollingJwClient existing=wsh.pollingJwById.get(key);
		if(existing!=null){//already connected once
			System.out.println("Try to restore connection for: "+existing);
			synchronized(existing){
				final String oldKey=t.getConnectionKey();
				if(!t.closed){
					t.releaseBuffers();
					t.resetState();
					t.closed=true;
				
					wsh.pollingJwClients.remove(oldKey);
					final String kk=existing.getConnectionKey();
					existing.renameKey(oldKey);
					wsh.pollingJwClients.put(oldKey,existing);
					wsh.pollingJwClients.remove(kk);
				}
					existing.attachContext(t.extraCtx);
					t.extraCtx.setAttachment(existing);
					
					existing.pollCtx=t.pollCtx;
					if(existing.pollCtx!=null){//no GET waits yet
					existing.pollCtx.setAttachment(existing);
					}
					
					existing.sendCtx=t.sendCtx;
					existing.sendCtx.setAttachment(existing);
					
					existing.extraCtx=t.extraCtx;
					existing.extraCtx.setAttachment(existing);
					
					existing.touch();
					String pm="";
					if(!existing.pendingScripts.isEmpty()){
						synchronized(existing.pendingScripts){
						for(final String p:existing.pendingScripts){
							pm+=p;
						}
						existing.pendingScripts.clear();
						}
					}
					System.out.println("REUSE JW Polling CONNECTION!");
					String m="";
					//resend the buffered frames with their sequence numbers
					int c=existing.task.index;
					int q=existing.task.base-(existing.task.buffers.length);
				   for(int i=0;i< existing.task.buffers.length;i++){
		    	       c++;
		    	      c=c%10;
		    	      q++;
		    	      final ChannelBuffer oc=existing.task.buffers[c];
		    	      if(oc.readableBytes()>0){
		    	          byte[]bytes=oc.array();
		    	          if(bytes.length !=oc.readableBytes()){
		    	        	 byte[]nb=new byte[oc.readableBytes()];
		    	        	 System.arraycopy(bytes, 0, nb, 0,nb.length);
		    	        	 bytes=nb;
		    	          }
		    	    	m+="W.eS(\""+q+"\",\""+Base64Encoder.encode(bytes)+"\");";
		    	      }
		    	     else{
		    	    	 m+="W.eS(\""+q+"\",\""+""+"\");";
		    	     }  
		        }
			   existing.sendBuffered(m+pm);
			}
			return;
			
		}
		t.setSessionId(key);
		System.out.println(">>>>>>NEW JW Polling CONNECTION! "+t);
		wsh.pollingJwById.put(key,t);
		String tails="";
		if(NSIOServer.statusMessage.length()>0){
			tails=NSIOServer.statusMessage;
		}
		t.sendScript("W.tunPort(\""+NSIOServer.httpPort+tails+"\");",false);
		}
		else{
			System.out.println("Message unknown: "+msg);
		}
	}
	
}

public static void handleJwebsockifyMessage(final WebSocketJwClient t,String msg) {
	t.touch();
	if(t.worker !=null && t.connected){
		
    if(msg.startsWith("*")){
    	msg=msg.substring(1);
    	final ChannelBuffer wo=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,Base64Encoder.decode(msg));
		t.remote.write(wo);
		if(!t.remote.isWritable()){
     TextUtil.markChannel(t.channel, false, t.queue);
 	}
    }	
	else if(msg.startsWith("disc")){
		t.disconnect();
	}
    else if(msg.startsWith(".d.")){
	
	}
    else if(msg.startsWith("totalclose")){
		System.out.println("Total close forced while connected!");
		t.getServer().closeClient(t);
	}
    else{
    	System.out.println("Message unknown: "+msg);
    }
	}
	else{
		
		if(msg.startsWith("connect")){//only if not connected
			int test=0;
			while(t.state==1 && test<10){
				try{
				test++;
				Thread.sleep(1000);//wait
				System.out.println("NEW Connection while connected - error! "+test);
				}catch(Exception e23){}
			}
		if(t.worker!=null || t.state !=0){
			t.task.sendScript("W.aS();");
		return;	
		}

		TextUtil.markChannel(t.channel, false,t.queue);
	    String host=NSIOServer.bindHost;
		int port=0;
		port=NSIOServer.httpPort;
		if(host.length()<=0){
			host="127.0.0.1";
		}
		final String hh=host;
		final WebSocketJwClient pc=t;
		
		final int pr=port;
		String prefix="";
		if(t.channel!=null && t.channel.isConnected() && t.channel.isOpen()){
			try{
				prefix=((InetSocketAddress)(t.channel.getLocalAddress())).getPort()+":";
				if(t.channel.getPipeline().get(SslHandler.class)!=null){
					prefix="SSL:"+prefix;
				}
			}catch(Exception e32){}
		}
		final ClientBootstrap cb=new ClientBootstrap(NSIOServer.getClientFactory(prefix+hh+":"+pr));
	
		cb.getPipeline().addLast("handler", new WebSocketJwHandler(pc.channel,pc));
		final ChannelFuture futureChannel=cb.connect(new InetSocketAddress(hh,pr));
		pc.remote=futureChannel.getChannel();
	
		futureChannel.addListener(new WebSocketConnectListener(pc));
		
		}
		else if(msg.startsWith("*")){
			if(t.pending==null){
				t.pending=new LinkedList<ChannelBuffer>();
			}
			
			synchronized(t){
			msg=msg.substring(1);
			t.pending.add(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN,Base64Encoder.decode(msg)));
			}
		}
		else if(msg.startsWith("disc")){
			System.out.println("Disconnect message while unconnected, close now!");
			t.disconnect();
			return;
		}
		else if(msg.startsWith(".d.")){

		}
		else if(msg.startsWith("totalclose")){
		 System.out.println("Total close forced while disconnected!");
		 t.getServer().closeClient(t);
		}
    else{
    	System.out.println("Message unknown: "+msg);
    }
	}
	
}

public static void closeChannel(Channel c) {
	if(c.isOpen()){
        try{
		final ChannelFuture cf=c.write(ChannelBuffers.EMPTY_BUFFER);
		cf.addListener(ChannelFutureListener.CLOSE);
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

private static String formatRequest(Object msg2){
	final DefaultHttpRequest request=(DefaultHttpRequest)msg2;
	StringBuilder buf = new StringBuilder();
	buf.append(request.getMethod().toString());
	buf.append(' ');
	buf.append(request.getUri());
	buf.append(' ');
	buf.append(request.getProtocolVersion().getText());
	buf.append(StringUtil.NEWLINE);
	final Iterator<Map.Entry<String,String>> iter=request.headers().iterator();
	while(iter.hasNext()) {
	final Map.Entry<String,String> e=iter.next();
	buf.append(e.getKey());
	buf.append(": ");
	buf.append(e.getValue());
	buf.append(StringUtil.NEWLINE);
	}
	buf.append(StringUtil.NEWLINE);
	return buf.toString();
}



private void switchToHttpHandler(final ChannelHandlerContext ctx,final MessageEvent e,final HttpRequest t){
final Object us=ctx.getAttachment();
ctx.setAttachment(null);
ctx.getChannel().setAttachment(null);
final ChannelPipeline pipe=ctx.getPipeline();
TextUtil.markChannel(e.getChannel(), false, e.getChannel());//remove all frames from queue
byte[]bytes=null;
boolean catchUsed=false;
final String mcl=formatRequest(e.getMessage());//httprequest

if(pipe.get("httpcatch")!=null){
	
	final HttpCatchHandler htc=(HttpCatchHandler)pipe.remove("httpcatch");
	final ChannelBuffer[]caught=htc.getBuffers();
	if(t.isChunked() && caught !=null){

		final int[]ls=htc.getLengths();
		final int lm=caught.length-1;
		int p=0;
		int len=0;
		while(true){
			final int cur=ls[p];
			len+=cur;
			if(cur >4){
				
				String sd="";
				try{
				sd=new String(caught[p].array(),"UTF-8");
				}
				catch(Exception e52){
					sd="      ";
				}
				if(mcl.substring(0,5).equals(sd.substring(0,5))){//first chars too
					if(p ==0){
						bytes=new byte[cur];
						System.arraycopy(caught[p].array(),0,bytes,0,cur);
					}
					else{
					bytes=new byte[len];
				
					 int off=0;
				    for(int k=p;k >=0;k--){
					   final int q=ls[k];
					   if(q >0){
						 System.arraycopy(caught[k].array(),0,bytes,off,q);
					     off+=q;
					   }
				    }
					}
					catchUsed=true;
					break;
				}
				if(p<lm){
				p++;
				continue;
				}
				break;
			}
			if(p>=lm){
				break;
			}
			p++;
		}
	}
}
if(!catchUsed){
	try{

       bytes=mcl.getBytes("UTF-8");
	}catch(Exception e89){}
	try{
		byte[]bytes2=t.getContent().array();
		final int rl=t.getContent().readableBytes();
		if(rl>0){
		final byte[]doc=new byte[bytes.length+rl];
		System.arraycopy(bytes,0,doc,0,bytes.length);
		System.arraycopy(bytes2,0,doc,bytes.length,rl);
		bytes=doc;
		}
	
	}catch(Exception e99){}
}
	
ChannelBuffer frameChunk=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);

if(us !=null){
	if(us instanceof RdpClient){
		final RdpClient rc=(RdpClient)us;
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
	else if(us instanceof PollingJwClient){
		final PollingJwClient rc=(PollingJwClient)us;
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

final String xo=t.getUri();

if(xo.startsWith("/~") && xo.length()>2 && (xo.charAt(2)=='-' || xo.charAt(2)=='~')){
	final int lengs=frameChunk.readableBytes();
		int h=7; short fst=0;
		if((fst=frameChunk.getUnsignedByte(frameChunk.readerIndex()))==80){h=8;}
		for(int q=h;q<lengs;q++){
			final short sh=frameChunk.getUnsignedByte(frameChunk.readerIndex()+q);
			if(sh==0x2f){//slash
				tilde=q;
				break;
			}
			else if(sh==0x20){
				tilde=-q;
				break;
			}
		else{
			tildesupport+=(char)sh;
			}
		}
	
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
		final ChannelHandlerContext c2= pipe.getContext(ch);
		c2.setAttachment(new ChannelState());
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

final ConfigHandler dh=new ConfigHandler(ctx.getChannel(),NSIOServer.subServerHost,NSIOServer.subServerPort,tilde);
pipe.addLast("handler",dh);
pipe.remove(this);
if(catchUsed){
ctx.setAttachment(new ChannelState());
}
	final UpstreamMessageEvent ue = new UpstreamMessageEvent(e.getChannel(),frameChunk, e.getRemoteAddress());
	if(e.getChannel().isOpen()){
	fireUpstream(pipe,ctx,dh,ue);
	}
	
}






public static void fireUpstream(final ChannelPipeline pipeline,final ChannelHandlerContext ctx2,final ChannelHandler dh,final UpstreamMessageEvent ue) {
	ChannelHandlerContext ctx3=ctx2.getPipeline().getContext(dh);

	if(ctx3 !=null){
    	 final ChannelHandlerContext ctx=ctx3;
         try {
             ((ChannelUpstreamHandler) ctx.getHandler()).handleUpstream(ctx, ue);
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
	
    	 ctx2.sendUpstream(ue);
	}
	
}

public final void upgradeToStreamHandler(final ChannelHandlerContext ctx,final MessageEvent e, final HttpRequest req, final String uri,boolean intoCatchHandler) {
	final Object us=ctx.getAttachment();
	ctx.setAttachment(null);
	ctx.getChannel().setAttachment(null);
	final ChannelPipeline pipe=ctx.getPipeline();
	TextUtil.markChannel(e.getChannel(), false, e.getChannel());//remove all frames from queue
	byte[]bytes=null;
	
	final String mcl=formatRequest(e.getMessage());//httprequest

   try{
       bytes=mcl.getBytes("UTF-8");
	}catch(Exception e89){}
	try{
		byte[]bytes2=req.getContent().array();
		final int rl=req.getContent().readableBytes();
		if(rl>0){
		final byte[]doc=new byte[bytes.length+rl];
		System.arraycopy(bytes,0,doc,0,bytes.length);
		System.arraycopy(bytes2,0,doc,bytes.length,rl);
		bytes=doc;
		}
	
	}catch(Exception e99){}
ChannelBuffer frameChunk=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);

if(us !=null){
	if(us instanceof RdpClient){
		final RdpClient rc=(RdpClient)us;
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
	else if(us instanceof PollingJwClient){
		final PollingJwClient rc=(PollingJwClient)us;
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
String xo=req.getUri();
if(xo.startsWith("/~") && xo.length()>2 && (xo.charAt(2)=='-' || xo.charAt(2)=='~')){
	final int lengs=frameChunk.readableBytes();
		int q=7; short fst=0;
		if((fst=frameChunk.getUnsignedByte(frameChunk.readerIndex()))==80){q=8;}
		for(;q<lengs;q++){
			final short sh=frameChunk.getUnsignedByte(frameChunk.readerIndex()+q);
			if(sh==0x2f){//slash
				tilde=q;
				break;
			}
			else if(sh==0x20){
				tilde=-q;
				break;
			}
			else{
			tildesupport+=(char)sh;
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
		final ChannelHandlerContext c2= pipe.getContext(ch);
		c2.setAttachment(new ChannelState());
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
	final Object us=ctx.getAttachment();
	ctx.setAttachment(null);
	ctx.getChannel().setAttachment(null);
	final ChannelPipeline pipe=ctx.getPipeline();
	TextUtil.markChannel(e.getChannel(), false, e.getChannel());//remove all frames from queue
	byte[]bytes=null;
	
	int port=-1;
	int xp=host.indexOf(":");
	
	if(xp>=0){
		try{
		port=Integer.parseInt(host.substring(xp+1));
		host=host.substring(0,xp);
		}catch(Exception e2){}
	}
	req.setUri(uri);
	
   final String mcl=formatRequest(e.getMessage());
    host=NSIOServer.toPunycode(host);
   final Object[] hpair=new Object[1];
   hpair[0]=null;
  String is=TextUtil.rewriteHostHeader(mcl,host,hpair);
   if(hpair[0]==null){
	   final Object[]pair=new Object[2];
	   hpair[0]=pair;
	   pair[0]=host;
	   final int[] zzpair=new int[1];
	   zzpair[0]=port;
	   if(port<=0){zzpair[0]=((InetSocketAddress)(ctx.getChannel().getLocalAddress())).getPort();}
	   pair[1]=zzpair;
   }
   
 final Object[] newHostPort=(Object[])hpair[0];
 host=(String)newHostPort[0];
 port=((int[])newHostPort[1])[0];
  
   try{

      bytes=is.getBytes("UTF-8");
	}catch(Exception e89){}
	try{ 
		byte[]bytes2=req.getContent().array();
		
		
		final int rl=req.getContent().readableBytes();
		if(rl>0){
		final byte[]doc=new byte[bytes.length+rl];
		System.arraycopy(bytes,0,doc,0,bytes.length);
		System.arraycopy(bytes2,0,doc,bytes.length,rl);
		bytes=doc;
		}
	
	}catch(Exception e99){}
	
ChannelBuffer frameChunk=ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);

if(us !=null){
	if(us instanceof RdpClient){
		final RdpClient rc=(RdpClient)us;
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
	else if(us instanceof PollingJwClient){
		final PollingJwClient rc=(PollingJwClient)us;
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
if(uri.startsWith("/~") && uri.length()>2 && uri.charAt(2)=='-'){
	final int lengs=frameChunk.readableBytes();
		int q=7; short fst=0;
		if((fst=frameChunk.getUnsignedByte(frameChunk.readerIndex()))==80){q=8;}
		for(;q<lengs;q++){
			final short sh=frameChunk.getUnsignedByte(frameChunk.readerIndex()+q);
			if(sh==0x2f){//slash
				tilde=q;
				break;
			}
			else if(sh==0x20){
				tilde=-q;
				break;
			}
			else{
			tildesupport+=(char)sh;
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
		final ChannelHandlerContext c2= pipe.getContext(ch);
		c2.setAttachment(new ChannelState());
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
return true;
}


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
		     final String cti="localhost"+msg.substring(dashPos);	
		     host=cti;
		    }
		    else{
		    	host=PortUnificationHandler.toAsciiHost(msg);	
		    }
		    final PipelineInfo pi=((PipelineInfo)ctx.getPipeline());
		   final Object[] ds=NSIOServer.objectCache.get(host);
	    if(ds !=null){
	    	Object[]dx=ds;
	    	if(state.equals("1")){
	    		final Object[]ds2=NSIOServer.objectCache.get("RDPPORT_"+host);
	    		if(ds2 !=null){
	    			dx=ds2;
	    		}
	    	}
	    final String key=state+pi.remoteHost+pi.localAddress;
	   final ContentHandler rc=NSIOServer.contentHandlers.get(key);
	   if(rc !=null){
		   rc.setRoute(dx);
	   }
	   else{
	       NSIOServer.contentHandlers.put(key,new ContentHandler(key,dx));
	   }
	  }
	    else if(NSIOServer.rdpPortSuffix && state.equals("1")){
	    	final String key=state+pi.remoteHost+pi.localAddress;
	    	   final ContentHandler rc=NSIOServer.contentHandlers.get(key);
	    	   if(rc !=null){
	    		   rc.setRoute(NSIOServer.rdpTarget);
	    	   }
	    	   else{
	    	    NSIOServer.contentHandlers.put(key,new ContentHandler(key,NSIOServer.rdpTarget));
	    	   }
	    }
		
	}
	}
}catch(Exception e2){}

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
	if(res.getStatus().getCode()!=200){
		res.setContent(ChannelBuffers.copiedBuffer(res.getStatus().toString(),CharsetUtil.UTF_8));
		HttpHeaders.setContentLength(res,res.getContent().readableBytes());
	}
	final ChannelFuture f=ctx.getChannel().write(res);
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
	new WebSocketSessionTask(req,this,ctx,id,false).run();
}

String newSessionId(){
	return UUID.randomUUID().toString();
}

void startPollingJwSession(final ChannelHandlerContext ctx,final HttpRequest req){
	final String id=UUID.randomUUID().toString();
	try{
		(new Thread(new PollJwSessionTask(req,this,ctx,id),"PollThStJW thread")).start();
	}catch(Throwable e5){
		System.out.println("Thread error: "+e5.getMessage());
	}
}

}
