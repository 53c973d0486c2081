/*
 * Runs one browser session on its own thread, from its start-up arguments until the remote desktop
 * ends. run() takes the last argument as the target host, where a "vnc:", "#" or "rdp:" prefix
 * picks the protocol. It then walks the option flags for geometry, login, print server, session
 * hash and key, and may swap the given user for Windows credentials read from a shared INI-style
 * file. Next it either reattaches this connection to a client already registered under the same
 * hash, or registers it, sends the start script and starts or joins a print poller before running
 * an Rdesktop or Vpn client until no reconnect is pending. State is shared through static fields
 * of NSIOServer and WebSocketServerHandler and through the server's client maps.
 */
package com.selranex.socketjw;

import com.selranex.socketjw.codec.Base64Encoder;
import com.vpnsoft.vpn.Vpn;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import solvotix.tsweb.juergenwagner.Rdesktop;

/**
 * One instance serves one run(): the constructor keeps the caller's argument array itself, so
 * run() rewrites that array in place (host, print address, user) before it may swap in a longer
 * copy.
 */
final class SessionLauncher implements Runnable {
	
	/**
	 * Set to null at the end of run(), so the object cannot serve a second session.
	 */
	private BrowserClient connection;
	
	/**
	 * The last element is always read as the target host; "-x value" pairs come before it.
	 */
	private String[] args;
	
	/**
	 * JavaScript sent to the browser page; run() appends calls such as W.setVnc() and W.setUser()
	 * before it is sent with W.finalLoad().
	 */
	private String script;
	
	private String fileSeparator = System.getProperty("file.separator");
	
	/**
	 * Stores the references as given, with no copies and no checks; args must hold at least one
	 * element, because run() reads its last element before its try block.
	 */
	SessionLauncher(BrowserClient connection, String[] args, String script) {
		this.connection = connection;
		this.args = args;
		this.script = script;
	}
	
	private String getFileSeparator() {
		return fileSeparator;
	}
	
	/**
	 * Compares canonical forms, so "..", "." and links are resolved before the test. The path must
	 * lie strictly below base, because a separator is appended to base: base "/w/print5" with path
	 * "/w/print5/../etc" gives "/w/etc" and false, and a path equal to base is false too. Any
	 * IOException from canonicalisation also gives false.
	 */
	private static boolean isWithin(String base, String path) {
		try {
			String canonicalBase = new File(base).getCanonicalPath();
			String canonicalPath = new File(path).getCanonicalPath();
			return canonicalPath.startsWith(canonicalBase + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Setup runs in a fixed order: parse options, resolve credentials, rewrite the host, check
	 * windows, password, folders and version, then either restore or register. Each rejection
	 * sends a script, pauses, closes and returns. The teardown after the try block runs on every
	 * path that reaches it, including logged exceptions.
	 */
	@Override
	public final void run() {
		boolean skipPrinting = false;
		boolean vnc = false;
		String host = args[args.length - 1];
		if (host.toLowerCase().startsWith("vnc:")) {
			vnc = true;
			host = host.substring(4);
		} else if (host.toLowerCase().startsWith("#")) {
			vnc = true;
			host = host.substring(1);
		} else if (host.toLowerCase().startsWith("rdp:")) {
			host = host.substring(4);
		}
		args[args.length - 1] = host;
		// Remembers where the -p value sits, so that a Windows password found later can overwrite
		// it in place rather than be prepended.
		int passwordIndex = -1;
		boolean applyCredentials = false;
		String password = "";
		String webPassword = "";
		String winPassword = "";
		String loginStorePrefix = "";
		// Only the host prefix has been seen at this point; a "vnc:" user name found later sets
		// vnc but adds no W.setVnc() call.
		if (vnc) {
			script += "W.setVnc();";
		}
		String login = "";
		String printServer = "";
		String hash = "";
		PrintJob printJob = null;
		WebSocketServerHandler server = connection.getServer();
		String browserVersion = "";
		boolean delDownloads = false;
		String userName = "";
		boolean cleanUserCredentials = true;
		String fileSep = System.getProperty("file.separator");
    	// Sixteen characters, one for each tile of the 4x4 key image composed later; each
    	// character chooses which source image that tile comes from.
    	String myKey = "0000000000000000";
    	// Doubled separators in the base directory are collapsed, e.g. "/srv//web" becomes
    	// "/srv/web"; the print and download paths below are built on this value.
    	String baseDir = TextUtil.replaceAll(NSIOServer.getBaseDir(), (new StringBuilder()).append(fileSep).append(fileSep).toString(), fileSep);
    	// Applied only to an RdpClient, and only when it starts a new session.
    	int clientTimeout = 20000;
    	boolean noPrinting = false;
    	// Stays true unless -W carries the ":" form; a session that still has it true at the
    	// window check is reloaded and ended.
    	boolean multipleWindows = true;
    	// Counts -Y flags, because only the first one is acted on.
    	int numberOfYwithoutWebsocket = 0;
    	String domain = "";
		try {
			// With no sessionsById map, all setup is skipped: the client starts with the defaults
			// above, so login and userName are still empty.
			if (WebSocketServerHandler.sessionsById != null) {
		    	/**
		    	 * Parsing server arguments and preparing automatic login
		    	 */
		        for (int n = 0; n < args.length; n++) {
		        	// Only the text before ';' is used. "1024x768;x" passes; "30x768" or an
		        	// unparsable side (left at 0) falls below 50 and triggers a reload; text
		        	// without 'x' ends the session with an alert.
		        	if (args[n].equals("-g")) {
		        		n++;
		        		if (n < args.length) {
		        			String geometry = args[n];
		        			int splitAt = geometry.indexOf(";");
		        			if (splitAt >= 0) {
		        				geometry = geometry.substring(0, splitAt);
		        			}
		        			splitAt = geometry.indexOf("x");
		        			boolean forceReload = false;
		        			String scriptReload = "";
		        			if (splitAt >= 0) {
			        			String widthText = geometry.substring(0, splitAt);
			        			String heightText = geometry.substring(splitAt + 1);
			        			int givenWidth = 0;
			        			int givenHeight = 0;
			        			try {
			        				givenWidth = Integer.parseInt(widthText);
			        				givenHeight = Integer.parseInt(heightText);
			        			} catch (Exception ee) {}
			        			if (givenWidth < 50 || givenHeight < 50) {
			        				forceReload = true;
				        			scriptReload = "W.resetWinname();W.R_E_L();";
				        			System.out.println((new StringBuilder()).append("Exception dimensions, try to reload! ").append(args[n]).toString());
			        			}
		        			} else {
		        				forceReload = true;
		        				scriptReload = "alert(\"Exception by dimension\");W.ownClose(self);";
		        			}
		        			if (forceReload) {
			        			// The script is sent, the thread waits 2.5 seconds, then closes
			        			// and ends the run; every rejection below follows the same send,
			        			// pause, close pattern.
			        			connection.sendScript(scriptReload, false);
			        			try {
			        				Thread.sleep(2500);
			        			} catch (Exception ex) {}
			        			connection.close();
		            			return;
		        			}
		        		}
		        	} else if (args[n].equals("-n")) {
		        		n++;
		        		if (n < args.length) {
		        			login = args[n];
		        		}
		        	} else if (args[n].equals("-W")) {
		        		n++;
		        		if (n < args.length) {
		        			try {
		        				String timeoutText = args[n];
		        				timeoutText = timeoutText.substring(1);
		        				if (timeoutText.startsWith(":")) {
		        					multipleWindows = false;
		        					clientTimeout = Integer.parseInt(timeoutText.substring(1));
		        					if (clientTimeout < 10000) {
		        						clientTimeout = 10000;
		        					}
		        				}
		        			} catch (Exception e) {
		        				clientTimeout = 20000;
		        			}
		        		}
		        	} else if (args[n].equals("-p")) {
		        		n++;
		        		if (n < args.length) {
		        			passwordIndex = n;
		        			password = args[n];
		        		}
		        	} else if (args[n].equals("-Y")) {
		        		numberOfYwithoutWebsocket++;
		        		n++;
		        		if (numberOfYwithoutWebsocket > 1) {
		        			System.out.println("-Y parameter to oft");
		        		} else if (n < args.length) {
		        			/**
		        			 * Removes surplus ports from a misconfigured printing server address
		        			 */
		        			int counter = 0;
		        			while (true) {
								try {
		        					String printingUrl = args[n];
		        					int firstColon;
		        					if (counter >= 10 || (firstColon = printingUrl.indexOf(":", 6)) < 0) {
		        						break;
		        					}
	        						int pathSlash = printingUrl.indexOf("/", firstColon);
		        					if (pathSlash >= 0) {
		        						String urlHead = printingUrl.substring(0, pathSlash);
		        						int lastColon = urlHead.lastIndexOf(":");
		        						if (urlHead.indexOf(":", 6) == lastColon || lastColon < 0) {
		        							break;
		        						}
		        						String fixed = urlHead.substring(0, lastColon) + "/";
		        						args[n] = fixed + args[n].substring(urlHead.length());
		        						System.out.println((new StringBuilder()).append("Sever error, to many ports given: ").append(urlHead).append("\r\n").append("FIXED TO: ").append(fixed).toString());
		        					} else {
		        						String urlHead = printingUrl;
		        						int lastColon = urlHead.lastIndexOf(":");
		        						if (urlHead.indexOf(":", 6) == lastColon || lastColon < 0) {
		        							break;
		        						}
		        						String fixed = urlHead.substring(0, lastColon);
		        						args[n] = fixed;
		        						System.out.println((new StringBuilder()).append("Sever error, to many ports given: ").append(urlHead).append("\r\n").append("FIXED TO: ").append(fixed).toString());
		        					}
		        				} catch (Exception ex) {
		        					break;
		        				}
		        				counter++;
		        			}
		        			if (args[n].startsWith("http://localhost:") || args[n].startsWith("https://localhost:") || 
		        					args[n].startsWith("http://127.") || args[n].startsWith("https://127.")) {
		        				if (args[n].startsWith("https:")) {
		        					args[n] = (new StringBuilder()).append("http:").append(args[n].substring(6)).toString();
		        				}
			        			// The host runs from just after "//" to the port colon; an address
			        			// with no port colon is left unchanged.
			        			int hostStart = args[n].indexOf("//") + 2;
			        			int portColon = args[n].indexOf(":", hostStart);
			        			if (portColon >= 0) {
			        				String linkServer = args[n].substring(hostStart, portColon);
			        				if (NSIOServer.bindHost.length() > 0) {
			        					// route the address through the forward host
			        					args[n] = TextUtil.replaceAll(args[n], (new StringBuilder()).append(linkServer).append(":").toString(), (new StringBuilder()).append(NSIOServer.bindHost).append(":").toString());
			        					linkServer = NSIOServer.bindHost;
			        					portColon = args[n].indexOf(":", hostStart);
			        				}
			        				// The port ends at the first '/', so "8080/p" yields 8080;
			        				// non-numeric text gives -1 and skips the lookup.
			        				String portNumber = args[n].substring(portColon + 1);
			        				int portSlash = portNumber.indexOf("/");
			        				if (portSlash >= 0) {
			        					portNumber = portNumber.substring(0, portSlash);
			        				}
			        				int portForward = -1;
			        				try {
			        					portForward = Integer.parseInt(portNumber);
			        				} catch (Exception wq) {
			        					portForward = -1;
			        				}
			        				if (portForward > 0) {
			        					// Results are cached per port in NSIOServer.printServers,
			        					// so only the first session for a port probes; later ones
			        					// reuse the stored address.
			        					String printingServerReplacement = NSIOServer.printServers.get((new StringBuilder()).append(portForward).toString());
			        					if (printingServerReplacement != null) {
			        						String linkedLinkServer = args[n];
				        					args[n] = printingServerReplacement;
				        					if (!args[n].equals(linkedLinkServer)) {
				        						System.out.println((new StringBuilder()).append("Printing server address changed ").append(linkedLinkServer).append(" and real ").append(args[n]).toString());
				        					}
			        					} else {
			        						// Probe: an open port is asked for "/w0jw/". The
			        						// address is rewritten to subServerHost:subServerPort
			        						// only when the reply equals this instance's non-empty
			        						// id, or when nothing answers on that path. A
			        						// different reply keeps the address, and a closed port
			        						// is always rewritten.
			        						String serverProbe = NSIOServer.bindHost.length() > 0 ? NSIOServer.bindHost : "127.0.0.1";
			        						boolean portOpen = NSIOServer.isPortOpen(serverProbe, portForward);
			        						if (portOpen) {
			        							String sUuid = NSIOServer.instanceId;
			        							ByteArrayOutputStream serverUUIDResult = null;
			        							if ((serverUUIDResult = TextUtil.fetchUrl((new StringBuilder()).append(args[n]).append("/w0jw/").toString())) != null) {
			            							String sUuidLocalServer = serverUUIDResult.toString();
			            							if (!sUuidLocalServer.equals(sUuid) || sUuid.length() <= 0) {
			        									System.out.println((new StringBuilder()).append("Printing server unchanged ").append(args[n]).toString());
			            							} else {
			            								// the local server matches, use the primary address
			            								String linkedLinkServer = args[n];
			            								args[n] = TextUtil.replaceAll(args[n], (new StringBuilder()).append(linkServer).append(":").append(portForward).toString(), (new StringBuilder()).append(NSIOServer.subServerHost).append(":").append(NSIOServer.subServerPort).toString());
			        									System.out.println((new StringBuilder()).append("Printing server matches ").append(linkedLinkServer).append(" and real ").append(args[n]).toString());
			            							}
			        							} else {
			        								String linkedLinkServer = args[n];
			        								args[n] = TextUtil.replaceAll(args[n], (new StringBuilder()).append(linkServer).append(":").append(portForward).toString(), (new StringBuilder()).append(NSIOServer.subServerHost).append(":").append(NSIOServer.subServerPort).toString());
		        									System.out.println((new StringBuilder()).append("Potential webserver is not of html5 type").append("\r\n").append("Fix port ").append(linkedLinkServer).append(" and real ").append(args[n]).toString());
			        							}
			        						} else {
			        							String linkedLinkServer = args[n];
			        							args[n] = TextUtil.replaceAll(args[n], (new StringBuilder()).append(linkServer).append(":").append(portForward).toString(), (new StringBuilder()).append(NSIOServer.subServerHost).append(":").append(NSIOServer.subServerPort).toString());
		        								System.out.println((new StringBuilder()).append("Printing server fixed port ").append(linkedLinkServer).append(" and real ").append(args[n]).toString());
			        						}
			        						// Stores the outcome for this port whichever branch
			        						// produced it.
			        						NSIOServer.printServers.put((new StringBuilder()).append(portForward).toString(), args[n]);
			        					}
			        				}
			        			}
		        			}
		        			// An empty printServer later means the sub-server address is used as
		        			// the print base.
		        			printServer = args[n];
		        		}
		        	} else if (args[n].equals("-H")) {
		        		n++;
		        		if (n < args.length) {
		        			hash = args[n];
		        			connection.setSessionId(hash);
		        		}
		        	} else if (args[n].equals("-M")) {
		        		n++;
		        		if (n < args.length) {
		        			browserVersion = args[n];
		        			System.out.println((new StringBuilder()).append("Version recognized: ").append(browserVersion).toString());
		        		}
		        	} else if (args[n].equals("-5")) {
		        		n++;
		        		if (n < args.length) {
		        			// Only "yes" sets skipPrinting; -X uses the opposite sense, so "-X no"
		        			// turns printing off, and only "-D yes" marks downloads for deletion.
		        			skipPrinting = args[n].equalsIgnoreCase("yes");
		        		}
		        	} else if (args[n].equals("-X")) {
		        		n++;
		        		if (n < args.length) {
		        			noPrinting = args[n].equalsIgnoreCase("no");
		        		}
		        	} else if (args[n].equals("-D")) {
		        		n++;
		        		if (n < args.length) {
		        			delDownloads = args[n].equalsIgnoreCase("yes");
		        		}
		        	} else if (args[n].equals("-J")) {
		        		n++;
		        		if (n < args.length) {
		        			String keyArg = args[n];
		        			// A key of any other length is ignored silently and the default stays
		        			// in use.
		        			if (keyArg.length() == 16) {
		        				myKey = keyArg;
		        			}
		        		}
		        	} else if (args[n].equals("-@")) {
		        		// Consumes the following argument without reading it and only logs a fixed
		        		// notice.
		        		n++;
		        		System.out.println("Copyrights by Sam Sample, author@mail.example");
		        	} else if (args[n].equals("-O")) {
		        		n++;
		        		if (n < args.length) {
		        			// "-O no" makes the user part of folder names empty later on.
		        			if (args[n].equalsIgnoreCase("no")) {
		        				cleanUserCredentials = false;
		        			}
		        		}
		        	} else if (args[n].equals("-u")) {
		        		n++;
		        		if (n < args.length) {
		        			// givenUser keeps the raw value, so every credential failure can
		        			// restore it. "%sep:" stands for a space: "Ann%sep:Lee" becomes "Ann
		        			// Lee".
		        			final String givenUser = args[n];
		        			userName = givenUser;
		        			while (userName.indexOf("%sep:") >= 0) {
		        				int cutAt = userName.indexOf("%sep:");
		        				if (cutAt >= 0) {
		        					String spliced = userName.substring(0, cutAt);
		        					spliced = spliced + " " + userName.substring(cutAt + 5);
		        					userName = spliced;
		        				}
		        			}
		        			// A leading '@' marks a test login, where any credential failure ends
		        			// the session; without it the lookup fails quietly back to the given
		        			// name.
		        			final String [] loginMarks = {"@", "*", "+", "=", "?", ",", ";", ":", "[", "]", "<", ">", "|"};
		        			if (userName.length() <= 0) {
		        				connection.sendScript("alert(\"Login problem\");W.ownClose(self);", false);
		        				System.out.println("Login problem 1!");
		        				try {
			        				Thread.sleep(2500);
			        			} catch (Exception ex) {}
		        				connection.close();
		            			return;
		        			} else {
		        				// A "vnc:" user switches to VNC mode; the rest becomes the name
		        				// ("vnc" if nothing follows), and args[n] gets it back with spaces
		        				// re-encoded as "%sep:".
		        				if (userName.toLowerCase().startsWith("vnc:")) {
		        					vnc = true;
				        			if (userName.length() == 4) {
				        				userName = "vnc";
				        				args[n] = "vnc";
				        			} else {
					        			userName = userName.substring(4);
				        				args[n] = userName;
					        			while (args[n].indexOf(" ") >= 0) {
					        				int cutAt = args[n].indexOf(" ");
					        				if (cutAt >= 0) {
					        					String spliced = args[n].substring(0, cutAt);
					        					spliced = spliced + "%sep:" + args[n].substring(cutAt + 1);
					        					args[n] = spliced;
					        				}
					        			}
				        			}
		        				}
		        				boolean testLogin = false;
		        				if (userName.startsWith(loginMarks[0])) {
		        					testLogin = true;
		        				}
		        				// Only the first mark found anywhere in the name triggers a
		        				// credential lookup, and the break at the end of the body allows
		        				// one attempt; a name with no mark is used as given. One leading
		        				// mark character is then removed: "+alice" is looked up as
		        				// "alice", while in "bob@x" the first character is not a mark, so
		        				// "bob@x" is looked up unchanged.
		        				scanMarks:
		        				for (int n2 = 0; n2 < 13; n2++) {
		        					if (userName.indexOf(loginMarks[n2]) < 0) {
		        						// character not present
		        					} else {
		        						try {
				        					if (userName.indexOf(loginMarks[n2]) == 0) {
				        						userName = userName.substring(1);
				        					} else {
				        						String firstChar = userName.substring(0, 1);
												for (int n3 = 0; n3 < 13; n3++) {
													if (loginMarks[n3].equals(firstChar)) {
														userName = userName.substring(1);
														n3 = 14;
													}
												}
				        					}
				        					// Starts from the text cached in NSIOServer, which
				        					// holds the whole file shared by all sessions.
				        					String credentialText = NSIOServer.credentialsText;
				        					int nameLength = userName.length();
				        					readCredentials: {
					        					// Names longer than 30 characters may be one-time
					        					// handles: the entry is removed whether or not it is
					        					// used, and it holds a text and a timestamp. It is
					        					// used only if non-empty and under 120000 ms (two
					        					// minutes) old, which skips the file read.
					        					if (nameLength > 30) {
						        					Object cachedEntry[] = NSIOServer.loginHandles.remove(userName);
						        					if (cachedEntry != null) {
						        						final String cachedText = (String)cachedEntry[0];
						        						final long cachedAt = (Long)cachedEntry[1];
						        						if (cachedText != null && cachedText.length() > 0 && System.currentTimeMillis() - cachedAt < 120000) {
						        							credentialText = cachedText;
						        							break readCredentials;
						        						}
						        					}
					        					}
					        					String sep = System.getProperty("file.separator");
					        					// The file lies two levels above the data directory,
					        					// under UserDesktop/files.
					        					String webFile = (new StringBuilder()).append(NSIOServer.getDataDir()).append("..").append(sep).append("..").append(sep).append("UserDesktop").append(sep).append("files").append(sep).append("webcredentials.ini").toString();
					        					File credentialsFile = new File(webFile);
					        					// With no file or an empty name, a test login is
					        					// rejected; otherwise the given name is restored and
					        					// the mark scan ends with no credentials applied.
					        					if (!credentialsFile.exists() || nameLength <= 0) {
					        						userName = givenUser;
							        				if (testLogin) {
							        					connection.sendScript("alert(\"Login problem\");W.ownClose(self);", false);
							        					try {
							        		        		Thread.sleep(2500);
							        					} catch (Exception ee) {}
							        	        		connection.close();
						            					return;
							        				}
							        				break scanMarks;
					        					}
					        					// The file is read again only when its modification
					        					// time differs from the cached one; the shared text
					        					// and time are written under the server's monitor.
					        					long modified = credentialsFile.lastModified();
					        					if (modified != NSIOServer.credentialsModified) {
					        						credentialText = TextUtil.readText(webFile);
					        						synchronized (server) {
					        							NSIOServer.credentialsModified = modified;
					        							NSIOServer.credentialsText = credentialText;
					        						}
					        					}
				        					}
				        					if (credentialText.length() <= 0) {
				        						userName = givenUser;
						        				if (testLogin) {
						        					connection.sendScript("alert(\"Login file not present\");W.ownClose(self);", false);
						        					try {
						        		        		Thread.sleep(2500);
						        					} catch (Exception ee) {}
						        	        		connection.close();
					            					return;
						        				}
				        					} else {
				        						// Spaces are decoded again because the section
				        						// header is matched with spaces, e.g. "[Ann Lee]".
				        						while (userName.indexOf("%sep:") >= 0) {
				        							int cutAt = userName.indexOf("%sep:");
				        							if (cutAt >= 0) {
				        								String spliced = userName.substring(0, cutAt);
				        								spliced = spliced + " " + userName.substring(cutAt + 5);
				        								userName = spliced;
				        							}
				        						}
					        					// The section must appear as "[name]" exactly, case
					        					// included; if it is not found, the same fallback or
					        					// test-login rejection applies.
					        					int start = credentialText.indexOf((new StringBuilder()).append("[").append(userName).append("]").toString());
					        					int end = -1;
					        					int end2 = -1;
					        					if ((new StringBuilder()).append("[").append(userName).append("]").toString() == null || start < 0) {
					        						userName = givenUser;
							        				if (testLogin) {
							        					connection.sendScript("alert(\"Invalid credential\");W.ownClose(self);", false);
							        					try {
							        		        		Thread.sleep(2500);
							        					} catch (Exception ee) {}
							        	        		connection.close();
						            					return;
							        				}
					        					} else {
					        						// The section ends at the next line starting with
					        						// '['; a CRLF match is preferred and a LF match is
					        						// used only if there is none. The text is cut there
					        						// and trailing line breaks are removed, so later
					        						// searches cannot run into the next user's section.
					        						end = credentialText.indexOf("\r\n[", start + (new StringBuilder()).append("[").append(userName).append("]").toString().length());
					        						end2 = credentialText.indexOf("\n[", start + (new StringBuilder()).append("[").append(userName).append("]").toString().length());
					        						if (end == -1 && end2 >= 0) {
					        							end = end2;
					        						}
					        						if (end >= 0) {
					        							credentialText = credentialText.substring(0, end);
					        							while (credentialText.endsWith("\r") || credentialText.endsWith("\n")) {
					        								credentialText = credentialText.substring(0, credentialText.length() - 1);
					        							}
					        						}
					        						int startUser = -1;
					        						int startPass = -1;
					        						int startWinPass = -1;
					        						domain = "";
					        						// Keys must appear at line starts in the order
					        						// WebPassword, WinUser, WinPassword, with an
					        						// optional WinDomain after them. The offsets 11, 7
					        						// and 11 are the lengths of those key names, and
					        						// each +1 skips the newline. The text between a key
					        						// and the next key line holds its value after the
					        						// first '='.
					        						if ((startPass = credentialText.indexOf("\nWebPassword", start + nameLength)) < 0) {
					        							userName = givenUser;
					        							if (testLogin) {
					        								connection.sendScript("alert(\"Login problem by web credentials\");W.ownClose(self);", false);
					        								try {
					        									Thread.sleep(2500);
					        								} catch (Exception ee) {}
					        								connection.close();
					        								return;
					        							}
					        						} else {
					        							startPass += 1;
						        						if ((startUser = credentialText.indexOf("\nWinUser", startPass + 11)) < 0) {
						        							userName = givenUser;
						        							if (testLogin) {
						        								connection.sendScript("alert(\"Login problem by user credentials\");W.ownClose(self);", false);
						        								try {
						        									Thread.sleep(2500);
						        								} catch (Exception ee) {}
						        								connection.close();
						        								return;
						        							}
						        						} else {
						        							startUser += 1;
						        							String webPassLine = credentialText.substring(startPass + 11, startUser);
						        							if ((startWinPass = credentialText.indexOf("\nWinPassword", startUser + 7)) < 0) {
						        								userName = givenUser;
						        								if (testLogin) {
						        									connection.sendScript("alert(\"Login problem by pass credentials\");W.ownClose(self);", false);
						        									try {
						        										Thread.sleep(2500);
						        									} catch (Exception ee) {}
						        									connection.close();
						        									return;
						        								}
						        							} else {
						        								startWinPass += 1;
						        								String winUserLine = credentialText.substring(startUser + 7, startWinPass);
						        								int startDomain;
						        								// Example section
						        								// "[alice]\nWebPassword=w1\nWinUser=ALICE\nWinPassword=p2\nWinDomain=CORP"
						        								// yields w1, ALICE, p2 and CORP. The domain runs
						        								// from its '=' to the end of the section.
						        								if ((startDomain = credentialText.indexOf("\nWinDomain", startWinPass + 11)) >= 0) {
							        								startDomain += 1;
							        								String domainLine = credentialText.substring(startDomain);
							        								if ((end = domainLine.indexOf("=")) >= 0) {
								        								domain = domainLine.substring(end + 1);
							        								} else {
							        									domain = "";
							        								}
							        							}
						        								String winPassLine;
						        								// The Windows password ends at the next newline, or
						        								// at the end of the section when it is the last
						        								// line.
						        								if ((end = credentialText.indexOf("\n", startWinPass + 11)) >= 0) {
						        									winPassLine = credentialText.substring(startWinPass + 11, end);
						        								} else {
						        									winPassLine = credentialText.substring(startWinPass + 11);
						        								}
						        								int webPassEq = webPassLine.indexOf("=");
						        								int winUserEq = winUserLine.indexOf("=");
						        								int winPassEq = winPassLine.indexOf("=");
						        								// A key line without '=' counts as a malformed entry
						        								// and takes the same fallback or test-login
						        								// rejection as a missing key.
						        								if (webPassEq == -1 || winUserEq == -1 || winPassEq == -1) {
						        									userName = givenUser;
								        							if (testLogin) {
								        								connection.sendScript("alert(\"Login problem by all credentials\");W.ownClose(self);", false);
								        								try {
								        									Thread.sleep(2500);
								        								} catch (Exception ee) {}
								        								connection.close();
								        								return;
								        							}
						        								} else {
						        									String webPass = webPassLine.substring(webPassEq + 1);
							        								String winUser = winUserLine.substring(winUserEq + 1);
							        								String winPass = winPassLine.substring(winPassEq + 1);
							        								// Leading and trailing spaces are removed only from
							        								// user and domain, so passwords keep spaces; all
							        								// four lose trailing CR and LF characters in any
							        								// mix.
							        								while (winUser.startsWith(" ")) {
							        									winUser = winUser.substring(1);
							        								}
							        								while (domain.startsWith(" ")) {
							        									domain = domain.substring(1);
							        								}
							        								while (webPass.endsWith("\r\n")) {
							        									webPass = webPass.substring(0, webPass.length() - 2);
							        								}
							        								while (winUser.endsWith("\r\n")) {
							        									winUser = winUser.substring(0, winUser.length() - 2);
							        								}
							        								while (winPass.endsWith("\r\n")) {
							        									winPass = winPass.substring(0, winPass.length() - 2);
							        								}
							        								while (domain.endsWith("\r\n")) {
							        									domain = domain.substring(0, domain.length() - 2);
							        								}
							        								while (webPass.endsWith("\n")) {
							        									webPass = webPass.substring(0, webPass.length() - 1);
							        								}
							        								while (winUser.endsWith("\n")) {
							        									winUser = winUser.substring(0, winUser.length() - 1);
							        								}
							        								while (winPass.endsWith("\n")) {
							        									winPass = winPass.substring(0, winPass.length() - 1);
							        								}
							        								while (domain.endsWith("\n")) {
							        									domain = domain.substring(0, domain.length() - 1);
							        								}
							        								while (webPass.endsWith("\r")) {
							        									webPass = webPass.substring(0, webPass.length() - 1);
							        								}
							        								while (winUser.endsWith("\r")) {
							        									winUser = winUser.substring(0, winUser.length() - 1);
							        								}
							        								while (winPass.endsWith("\r")) {
							        									winPass = winPass.substring(0, winPass.length() - 1);
							        								}
							        								while (domain.endsWith("\r")) {
							        									domain = domain.substring(0, domain.length() - 1);
							        								}
							        								while (winUser.endsWith(" ")) {
							        									winUser = winUser.substring(0, winUser.length() - 1);
							        								}
							        								while (domain.endsWith(" ")) {
							        									domain = domain.substring(0, domain.length() - 1);
							        								}
							        								if (domain.length() >= 0) {
							        									// If the arguments already contain "-d", its value
							        									// becomes the domain and domain is cleared, so it is
							        									// not prepended again later; only the first "-d" is
							        									// used.
							        									for (int n3 = 0; n3 < args.length; n3++) {
							        										if (args[n3].equals("-d")) {
							        											n3++;
							        											if (n3 < args.length) {
							        												args[n3] = domain;
							        												domain = "";
							        											}
							        											break;
							        										}
							        									}
							        								}
							        								// The name now becomes the Windows user even if the
							        								// check below fails, but credentials apply only when
							        								// both user and password are non-empty. The browser
							        								// gets the Base64 of the UTF-8 name, or the plain
							        								// name if encoding throws; args[n] gets the user
							        								// with spaces as "%sep:".
							        								userName = winUser;
							        								winPassword = winPass;
							        								if (winUser.length() > 0 && winPass.length() > 0) {
								        								webPassword = webPass;
								        								String encodedUser = userName;
								        								try {
								        									encodedUser = Base64Encoder.encode(encodedUser.getBytes("UTF-8"));
								        								} catch (Exception ox) {}
								        					    		script += "W.setUser('" + encodedUser + "');";
								        								while (userName.indexOf(" ") >= 0) {
								        									int cutAt = userName.indexOf(" ");
								        									if (cutAt >= 0) {
								        										String spliced = userName.substring(0, cutAt);
								        										spliced = spliced + "%sep:" + userName.substring(cutAt + 1);
								        										userName = spliced;
								        									}
								        								}
								        								args[n] = userName;
								        								applyCredentials = true;
							        								} else {
							        									userName = givenUser;
									        							if (testLogin) {
									        								connection.sendScript("alert(\"Login problem - windows login or pass empty\");W.ownClose(self);", false);
									        								try {
									        									Thread.sleep(2500);
									        								} catch (Exception ee) {}
									        								connection.close();
									        								return;
									        							}
							        								}
						        								}
						        							}
						        						}
					        						}
					        					}
				        					}
				        				} catch (Exception e) {
				        					// Any exception during the lookup ends the session,
				        					// test login or not.
				        					connection.sendScript("alert(\"Exception by credentials\");W.ownClose(self);", false);
				        					System.out.println((new StringBuilder()).append("Exception by credentials! ").append(e.getMessage()).toString());
				        					try {
				        						Thread.sleep(2500);
				        					} catch (Exception ex) {}
				        					connection.close();
			            					return;
				        				}
				        				break;
		        					}
		        				}
	        					// Only userName is sanitised here, for folder names; args[n] keeps
	        					// its earlier form. "%sep:", spaces and both quote characters
	        					// become '_', e.g. "Ann O'Neil" becomes "Ann_O_Neil".
	        					while (userName.indexOf("%sep:") >= 0) {
		        					int cutAt = userName.indexOf("%sep:");
		        					if (cutAt >= 0) {
		        						String spliced = userName.substring(0, cutAt);
		        						spliced = spliced + "_" + userName.substring(cutAt + 5);
		        						userName = spliced;
		        					}
		        				}
	        					while (userName.indexOf(" ") >= 0) {
	        						int cutAt = userName.indexOf(" ");
	        						if (cutAt >= 0) {
	        							String spliced = userName.substring(0, cutAt);
	        							spliced = spliced + "_" + userName.substring(cutAt + 1);
	        							userName = spliced;
	        						}
	        					}
	        					while (userName.indexOf("'") >= 0) {
	        						int cutAt = userName.indexOf("'");
	        						if (cutAt >= 0) {
	        							String spliced = userName.substring(0, cutAt);
	        							spliced = spliced + "_" + userName.substring(cutAt + 1);
	        							userName = spliced;
	        						}
	        					}
	        					while (userName.indexOf("\"") >= 0) {
	        						int cutAt = userName.indexOf("\"");
	        						if (cutAt >= 0) {
	        							String spliced = userName.substring(0, cutAt);
	        							spliced = spliced + "_" + userName.substring(cutAt + 1);
	        							userName = spliced;
	        						}
	        					}
		        			}
		        		}
		        	}
		        }
		        // A domain not placed into an existing "-d" is prepended as a new "-d" pair, which
		        // keeps the host last.
		        if (domain.length() > 0) {
		        	String[] newArgs = new String[args.length + 2];
		        	newArgs[0] = "-d";
		        	newArgs[1] = domain;
		        	for (int n = 0; n < args.length; n++) {
		        		newArgs[n + 2] = args[n];
		        	}
		        	args = newArgs;
		        }
		        
		        boolean portProblem = false;
		        int hostColon = -1;
		        // A host of "localhost" or one starting with "127.0.", with or without a port, is
		        // replaced for RDP by NSIOServer.rdpHost:rdpPort; e.g. "localhost:3389" is
		        // redirected, while VNC hosts stay as given.
		        hostColon = args[args.length - 1].indexOf(":", 0);
		        if (hostColon == -1) {
		        	portProblem = (args[args.length - 1]).equals("localhost");
		        	portProblem = portProblem || args[args.length - 1].startsWith("127.0.");
		        } else {
		        	String hostOnly = args[args.length - 1];
		        	hostOnly = hostOnly.substring(0, hostColon);
		        	portProblem = hostOnly.equals("localhost");
		        	portProblem = portProblem || args[args.length - 1].startsWith("127.0.");
		        }
		        if (portProblem && !vnc) {
		        	args[args.length - 1] = NSIOServer.rdpHost + ":" + NSIOServer.rdpPort;
		        }
		        
		        // Reached only when -W lacked the ":" form; the page is told to reload and this
		        // session ends.
		        if (multipleWindows) {
		        	String scriptReload = "W.resetWinname();alert(\"Attention! Cache problem! Refresh your browser!\");W.R_E_L();";
	        		connection.sendScript(scriptReload, false);
		        	try {
	        			Thread.sleep(2500);
	        		} catch (Exception ex) {}
	        		connection.close();
	    			return;
		        }
		        
		        // The Windows password goes into the -p slot, or a new "-p" pair is prepended. The
		        // browser's own -p value must still equal the file's WebPassword: with "-p w1" and
		        // WebPassword=w1 the session goes on, and an empty WebPassword skips the check.
		        if (applyCredentials) {
		        	if (passwordIndex >= 0) {
			        	args[passwordIndex] = winPassword;
			        } else {
			        	String[] newArgs = new String[args.length + 2];
			        	newArgs[0] = "-p";
			        	newArgs[1] = winPassword;
			        	for (int n = 0; n < args.length; n++) {
			        		newArgs[n + 2] = args[n];
			        	}
			        	args = newArgs;
			        }
		        	if (webPassword.length() > 0 && !webPassword.equals(password)) {
		        		connection.sendScript("alert(\"Invalid password!\");W.ownClose(self);", false);
		        		try {
		        			Thread.sleep(2500);
		        		} catch (Exception ex) {}
		        		connection.close();
		        		return;
		        	}
		        }
		        if (!cleanUserCredentials) {
			        userName = "";
		        }
			    // VNC sessions share the fixed "shared_folders" login, use no user prefix and
			    // never delete downloads.
			    if (vnc) {
			    	userName = "";
			    	login = "shared_folders";
			    	delDownloads = false;
			    }
			    // A login starting with '.' loses that dot, so the default becomes
			    // "12345678901234".
			    if (login.length() == 0) {
	    			login = ".12345678901234";
			    }
			    if (login.startsWith(".")) {
			    	login = login.substring(1);
			    }
			    String printBase = (new StringBuilder()).append(baseDir).append(fileSep).append(NSIOServer.webSubFolderPath).append("print5").toString();
			    String downloadsBase = (new StringBuilder()).append(baseDir).append(fileSep).append(NSIOServer.webSubFolderPath).append("downloads").toString();
			    // login and user_login must each name a path strictly inside print5 and downloads;
			    // "../x" as login resolves outside print5 and is rejected.
			    if (!isWithin(printBase, (new StringBuilder()).append(printBase).append(fileSep).append(login).toString())
			    		|| !isWithin(downloadsBase, (new StringBuilder()).append(downloadsBase).append(fileSep).append(userName).append("_").append(login).toString())) {
			    	connection.sendScript("alert(\"Login problem\");W.ownClose(self);", false);
			    	System.out.println("Login problem 2!");
			    	try {
			    		Thread.sleep(2500);
			    	} catch (Exception ex) {}
			    	connection.close();
			    	return;
			    }
		        String localServer;
			    // Print base: the sub-server URL without -Y, otherwise the -Y address with
			    // trailing spaces removed; the web sub-folder is appended in both cases.
			    if (printServer.length() == 0) {
		    		localServer = (new StringBuilder()).append("http://").append(NSIOServer.subServerHost).append(":").append(NSIOServer.subServerPort).append(NSIOServer.webSubFolder.length() > 0 ? (new StringBuilder()).append("/").append(NSIOServer.webSubFolder).toString() : "").toString();
			    } else {
			    	String printAddress = printServer;
			    	while (printAddress.endsWith(" ")) {
			    		printAddress = printAddress.substring(0, printAddress.length() - 1);
			    	}
		    		localServer = printAddress + (NSIOServer.webSubFolder.length() > 0 ? (new StringBuilder()).append("/").append(NSIOServer.webSubFolder).toString() : "");
			    }
			    // The browser must report exactly "v4.47"; otherwise it is offered a reload, and
			    // the connection closes after 5 seconds.
			    if (browserVersion.length() == 0 || !browserVersion.equals("v4.47")) {
			    	System.out.println("Version does not match! Exit! ");
			    	connection.sendScript((new StringBuilder()).append("W.resetWinname();if(confirm(\"Version does not match! Please delete cookies or fix your server installation! \\r\\nBrowser: ").append(browserVersion).append(" >< Server: v4.47").append("\\r\\n\\r\\nReload it?\")) { W.R_E_L(); } else { W.ownClose(false); }").toString(), false);
		        	try {
	        			Thread.sleep(5000);
	        		} catch (Exception ex) {}
		        	connection.close();
		        	return;
			    } 
		    	String keyBack = null;
		    	// When myKey equals this literal, or either key image is not loaded, the prepared
		    	// keyPreloadScript is sent instead of a composed image.
		    	if (myKey.equals("1111111111111111") || NSIOServer.images[0] == null || NSIOServer.images[1] == null) {//no key images in the web folder
		    		keyBack = loginStorePrefix + WebSocketServerHandler.keyPreloadScript;
		    	} else {
		    		//preloading key image
		            BufferedImage bi = new BufferedImage(
		            		NSIOServer.images[0].getWidth(null), 
		            		NSIOServer.images[0].getHeight(null), 
		            		BufferedImage.TYPE_INT_ARGB); 
				    // The output has the size of images[0] and is cut into a 4x4 grid. Tile idx =
				    // row*4 + column, so idx 5 is row 1, column 1. A '1' at that index copies the
				    // tile from images[0], any other character from images[1]. Source tiles use
				    // images[1]'s quarter size and are scaled to the output tile size.
				    Graphics2D g = bi.createGraphics(); 
				    int idx = -1;
				    int tileTop = 0;
				    int sourceTop = 0;
				    int w1 = bi.getWidth(null) / 4;
				    int h1 = bi.getHeight(null) / 4;
				    int w2 = NSIOServer.images[1].getWidth(null) / 4;
				    int h2 = NSIOServer.images[1].getHeight(null) / 4;
				    for (int y = 0; y < 4; y++) {
				    	tileTop = y * h1;
				    	sourceTop = y * h2;
				    	for (int x = 0; x < 4; x++) {
				    		idx++;
				    		if (myKey.charAt(idx) == '1') {
						    	g.drawImage(
						    			NSIOServer.images[0].getSubimage(x * w2, sourceTop, w2, h2), 
						    			x * w1, 
						    			tileTop, 
						    			w1, 
						    			h1, 
						    			null);
				    		} else {
						    	g.drawImage(
						    			NSIOServer.images[1].getSubimage(x * w2, sourceTop, w2, h2), 
						    			x * w1, 
						    			tileTop, 
						    			w1, 
						    			h1, 
						    			null);
				    		}
				    	}
				    }
		    	    g.dispose();
		    		// The composite is PNG-encoded in memory and sent as Base64 together with its
		    		// width and height.
		    		ByteArrayOutputStream out = new ByteArrayOutputStream();
		    		ImageWriter writer = ImageIO.getImageWritersByMIMEType("image/png").next();
		    		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		    		writer.setOutput(ios);
		    	    writer.write(null, new IIOImage(bi, null, null), null);
		    	    ios.flush();
		    	    out.flush();
		    	    String image = Base64Encoder.encode(out.toByteArray());
		    	    ios.close();
		    	    writer.dispose();
		    		keyBack = loginStorePrefix + "W.setPreloadMenu('html5/imgs/key/nicemouse','" + image + "','" + bi.getWidth() + "','" + bi.getHeight() + "');";
		    	}
		    	if (hash.length() > 0) {
		    		BrowserClient target;
		    		// A client already stored under this hash means a browser reconnect; this
		    		// connection is then merged into it, and the run ends without starting a new
		    		// client.
		    		if ((target = server.clients.get(hash)) != null) {
		    			// Polling and RDP connections cannot be merged. If this channel is open it
		    			// is told and closed after 5 seconds; otherwise, if it is still connected,
		    			// the target's channel is closed instead. The target then gets a notice
		    			// and the run ends.
		    			if ((target instanceof PollingClient && this.connection instanceof RdpClient) || (target instanceof RdpClient && this.connection instanceof PollingClient)) {
		    				System.out.println("Target connection types are not identical! The target will be disconnected!");
		    				if (this.connection.getChannelContext() != null && this.connection.getChannelContext().getChannel().isOpen()) {
	    						this.connection.sendScript("W.internAlert(\"Target connection types are not identical! The target will be disconnected!\");window.name=\"\";window.close();W.R_E_L();", false);
		    					try {
			    					Thread.sleep(5000);
			    				} catch (Exception oop) {}
				    			this.connection.close();
		    				} else if (this.connection.getChannelContext() != null && this.connection.getChannelContext().getChannel().isConnected()) {
		    					try {
		    						target.getChannelContext().getChannel().close();
		    					} catch (Exception ie) {}
		    				}
	    					target.sendScript("W.internAlert(\"Target connection types are not identical! The target will be disconnected!\");", false);
	    					try {
		    					Thread.sleep(5000);
		    				} catch (Exception oop) {}
		    				return;
		    			} else {
			    			System.out.println((new StringBuilder()).append("Try to restore connection for: ").append(target).toString());
			    			// The key script goes out first; the merge below runs under the
			    			// target's monitor, so restores that lock the same target take turns.
			    			this.connection.sendScript(keyBack, false);
			    			synchronized (target) {
			    				// This connection is released only once, guarded by its released
			    				// flag, and leaves pollClients; a persistent one also loses its
			    				// cleaner task.
			    				if (this.connection instanceof PollingClient) {
				    				if (!((PollingClient) this.connection).released) {
				    					this.connection.release();
				    					((PollingClient) this.connection).released = true;
				    					server.pollClients.remove(this.connection.getConnectionKey());
				    				}
				    				if (this.connection.isPersistent()) {
				    					server.cleaner.cancelTask(this.connection);
				    				}
			    				} else if (this.connection instanceof RdpClient) {
			    					// The target takes over this connection's key: it is renamed,
			    					// stored under that key and removed under its old one. The put
			    					// comes before the remove, so the map always holds the target
			    					// under one of the two keys.
			    					String existing = this.connection.getConnectionKey();
				    				if (!((RdpClient) this.connection).released) {
				    					this.connection.release();
				    					((RdpClient) this.connection).released = true;
				    					server.rdpClients.remove(existing);
				    					
				    					// the restored target takes over the key of this connection
				    					String targetKey = target.getConnectionKey();
				    					target.renameKey(existing);
				    					server.rdpClients.put(existing, (RdpClient) target);
				    					server.rdpClients.remove(targetKey);
				    				}
				    				if (this.connection.isPersistent()) {
				    					server.cleaner.cancelTask(this.connection);
				    				}
			    				}
				    			RemoteClient client = null;
				    			if ((client = target.getClient()) != null) {
				    				// From here this channel's traffic is attached to the target,
				    				// not to this connection.
				    				target.attachContext(this.connection.getChannelContext());
				    				this.connection.getChannelContext().setAttachment(target);
				    				if (target instanceof RdpClient) {
				    					RdpClient incomingClient = (RdpClient) this.connection;
				    					RdpClient current = (RdpClient) target;
				    					current.prepareTunnel();
				    					incomingClient.prepareTunnel();
				    					try {
				    						int primarySecondary = 0;
					    					// Open contexts of the incoming side are attached to
					    					// the target, which adopts each context it lacks or
					    					// has closed. primarySecondary ends at 3 (primary
					    					// adopted), 2 (both adopted), 0 (none) or -1 (poll
					    					// only). With -1 the primary context is pointed at the
					    					// adopted poll context: an open primary and a closed
					    					// poll give -1.
					    					if (incomingClient.primaryContext != null && incomingClient.primaryContext.getChannel().isOpen()) {
					    						incomingClient.primaryContext.setAttachment(target);
					    					}
					    					if (incomingClient.ctx != null && incomingClient.ctx.getChannel().isOpen()) {
					    						incomingClient.ctx.setAttachment(target);
					    					}
					    					if (incomingClient.pollContext != null && incomingClient.pollContext.getChannel().isOpen()) {
					    						incomingClient.pollContext.setAttachment(target);
					    					}
					    					
					    					if (current.primaryContext == null || !current.primaryContext.getChannel().isOpen()) {
					    						primarySecondary = 3;
					    						current.primaryContext = incomingClient.primaryContext;
					    					}
					    					if (current.ctx == null || !current.ctx.getChannel().isOpen()) {
					    						current.ctx = incomingClient.ctx;
					    					}
					    					if (current.pollContext == null || !current.pollContext.getChannel().isOpen()) {
					    						primarySecondary--;
					    						current.pollContext = incomingClient.pollContext;
					    					}
					    					if (primarySecondary == -1) {
					    						current.primaryContext = current.pollContext;
					    					}
				    					} catch (Exception eg) {}
				    					// Runs even if the merge threw, because exceptions in the
				    					// merge are ignored.
				    					incomingClient.finishTunnel();
				    				} else if (target instanceof PollingClient) {
				    					((PollingClient) this.connection).prepareSession();
				    				}
				    				// The page is sent the stored label if it is non-empty, else
				    				// script plus W.finalLoad(); an Rdesktop client also gets the
				    				// current args.
				    				target.setSuspended(false);
				    				target.refresh();
				    	    		String restoreScript = script + "W.finalLoad();";
				    				if (client instanceof Rdesktop) {
				    					if (((Rdesktop) client).label.length() > 0) {
				    						restoreScript = ((Rdesktop) client).label;
				    					}
				    					((Rdesktop) client).session.sender.applyPageRefresh(restoreScript, args);
				    				} else if (client instanceof Vpn) {
				    					if (((Vpn) client).label.length() > 0) {
				    						restoreScript = ((Vpn) client).label;
				    					}
				    					((Vpn) client).store.refreshPage(restoreScript);
				    				}
				    				target.refresh();
				    			} else {
				    				// A target without a remote client is closed after a
				    				// one-second notice, and the run ends as well.
				    				System.out.println("RDP Client was not existing! Exit!");
				    				this.connection.sendScript("alert(\"RDP Client was not existing! Exit!\");W.ownClose(self);", false);
				    				try {
				    		    		Thread.sleep(1000);
				    				} catch (Exception ex) {}
				    				target.close();
				    			}
			    			}
			    			return;
			    		}
		    		} else {
		    			// A new session is put into server.clients before its page is sent the
		    			// script.
		    			if (this.connection instanceof RdpClient) {
		    				this.connection.setTimeout(clientTimeout);
		    			}
						// registered before the page hears of it: its first CLI request may come at once
						server.clients.put(hash, this.connection);
		    			this.connection.sendScript((new StringBuilder()).append(keyBack).append(script).append("W.finalLoad();").toString(), false);
						if (vnc) {
							noPrinting = true;
						}
						fileSep = System.getProperty("file.separator");
						String printDir = (new StringBuilder()).append(TextUtil.replaceAll(NSIOServer.getBaseDir(), (new StringBuilder()).append(fileSep).append(fileSep).toString(), fileSep)).append(fileSep).append(NSIOServer.webSubFolderPath).append("print5").append(fileSep).append(login).toString();
				    	this.connection.setDownloadDir(printDir);
						// Printing runs unless -X no, -5 yes, VNC or the global disable flag says
						// otherwise. putIfAbsent keeps one poller per print URL and login: the
						// session whose job is stored first starts its thread, later ones join it
						// with their own delete flag. attachmentIds maps the connection to the job
						// key until teardown.
						if (!noPrinting && !NSIOServer.disablePrintPolling && !skipPrinting) {
							Object existingJob = null;
							// one poller per login: of two sessions starting at once, the one whose job goes in first starts it
							PrintJob newJob = new PrintJob(localServer, this.connection, login, delDownloads, userName);
							if ((existingJob = WebSocketServerHandler.sessionsById.putIfAbsent((new StringBuilder()).append(localServer).append("/prints/").append(login).append("/").toString(), newJob)) == null) {
								try {
									printJob = newJob;
							    	try {
							    		new Thread(printJob, "JWPrint author@mail.example").start();
							    	} catch (Throwable err) {
										System.out.println((new StringBuilder()).append("Thread error: ").append(err.getMessage()).toString());
							    	}
							    } catch (Throwable tt) {}
								WebSocketServerHandler.attachmentIds.put(this.connection, (new StringBuilder()).append(localServer).append("/prints/").append(login).append("/").toString());
							} else {
								printJob = (PrintJob)existingJob;
								printJob.addConnection(this.connection, delDownloads);
								WebSocketServerHandler.attachmentIds.put(this.connection, (new StringBuilder()).append(localServer).append("/prints/").append(login).append("/").toString());
							}
						} else {
							System.out.println("Printing was disabled!");
						}
				    	// Creates the per-login print folder and the downloads and shared folders,
				    	// plus the VNC shared-folder directory; this runs whether or not printing
				    	// is on.
				    	NSIOServer.ensureDir(printDir);
				    	NSIOServer.ensureDir((new StringBuilder()).append(baseDir).append(fileSep).append(NSIOServer.webSubFolderPath).append("downloads").toString());
				    	NSIOServer.ensureDir((new StringBuilder()).append(baseDir).append(fileSep).append(NSIOServer.webSubFolderPath).append("downloads").append(fileSep).append("shared").toString());
						if (vnc) {
					    	NSIOServer.ensureDir((new StringBuilder()).append(baseDir).append(fileSep).append(NSIOServer.webSubFolderPath).append("downloads").append(fileSep).append("_shared_folders").toString());
						}
		    		}
		    	} else {
		    		System.out.println("Hash was not recognized! Exit!");
		    		this.connection.sendScript("alert(\"Hash was not recognized! Exit!\");W.ownClose(self);", false);
		    		try {
    		    		Thread.sleep(5000);
		    		} catch (Exception ex) {}
		    		this.connection.close();
		    		return;
		    	}
			}
		    RemoteClient client = null;
		    if (!vnc) {
			    // Vpn gets the browser's -p value rather than a Windows password. The label keeps
			    // the start script so a later restore can send it again. The connection stays busy
			    // until the run loop ends.
			    client = new Rdesktop(connection);
			    ((Rdesktop) client).label = (new StringBuilder()).append(script).append("W.finalLoad();").toString();
				connection.setBusy(true);
			    connection.setClient(client);
		    } else {
				client = new Vpn(connection, password);
				((Vpn) client).label = (new StringBuilder()).append(script).append("W.finalLoad();").toString();
				connection.setBusy(true);
				connection.setClient(client);
		    }
		    // Rdesktop file transfer uses downloads/<user>_<login> and the common shared folder.
		    if (client instanceof Rdesktop) {
			    ((Rdesktop) connection.getClient()).setFileFolder(baseDir + getFileSeparator() + NSIOServer.webSubFolderPath + "downloads" + getFileSeparator() + userName + "_" + login);
			    ((Rdesktop) connection.getClient()).setSharedFolder(baseDir + getFileSeparator() + NSIOServer.webSubFolderPath + "downloads" + getFileSeparator() + "shared");
		    } else {
		    	new StringBuilder().append(baseDir).append(getFileSeparator()).append(NSIOServer.webSubFolderPath).append("downloads").append(getFileSeparator()).append(userName).append("_").append(login);
		    	new StringBuilder().append(baseDir).append(getFileSeparator()).append(NSIOServer.webSubFolderPath).append("downloads").append(getFileSeparator()).append("shared");
		    }
		    // The "<user>_<login>;" entry is put in front of todel.txt, and only if it is not
		    // already there; the read and the write are done under NSIOServer.fileLock, so
		    // concurrent sessions do not lose each other's entries. Example: "ann_1234;" is
		    // prepended once.
		    if (delDownloads) {
		    	String todelFile = (new StringBuilder()).append(NSIOServer.getDataDir()).append("todel.txt").toString();
		    	synchronized (NSIOServer.fileLock) {
			        String old = TextUtil.readText(todelFile);
			        if (old.indexOf((new StringBuilder()).append(userName).append("_").append(login).append(";").toString()) == -1) {
			        	TextUtil.writeText(todelFile, (new StringBuilder()).append(userName).append("_").append(login).append(";").append(old).toString(), true);
			        }
		    	}
		    }
		    boolean errCheck = false;
			String code = "W.disconn();";
			// The client runs again as long as a pending flag is set; the flag is cleared before
			// each run, so a reconnect flagged during a run causes one more pass. The first
			// exception ends the loop. An ArithmeticException also drops the session from
			// server.clients and replaces the disconnect script with a reload.
			while (true) {
				try {
					if (connection.hasPending()) {
						connection.setPending(false);
					} else {
						break;
					}
		    		if (connection.getClient() instanceof Rdesktop) {
		    			((Rdesktop) connection.getClient()).run(args);
		    		} else {
		    			((Vpn) connection.getClient()).run(args);
		    		}
		    	} catch (Exception e) {
	    			code += "W.conAlert();";
	    	    	System.out.println((new StringBuilder()).append("ERROR catched!: ").append(e.getMessage()).toString());
	    	    	if (e instanceof ArithmeticException) {
	    	    		server.clients.remove(connection.getSessionId());
	    	    		code = "W.resetWinname();W.R_E_L();";
	    	    	}
	    	    	e.printStackTrace(System.out);
	    	    	errCheck = true;
		    	    break;
		    	}
			}
			if (connection != null) {
				// The page always gets the final script; the remote client is disconnected only
				// after an error.
				connection.sendScript(code, false);
				if (errCheck) {
					connection.getClient().disconnect();
				}
			}
			// The connection leaves its print job and attachmentIds, then the thread waits 4
			// seconds before teardown.
			connection.setBusy(false);
			if (printJob != null) {
				printJob.removeConnection(connection);
			}
			WebSocketServerHandler.attachmentIds.remove(connection);
			Thread.sleep(4000);
		} catch (Exception e) {
			// Any exception from setup or the run loop is only logged; the teardown below still
			// runs.
			System.out.println("Session error: " + e);
		}
		// A closed connection leaves server.clients and its pool map only once, guarded by its
		// released flag; its cleaner task is cancelled in every case.
		if (connection.isClosed()) {
		    connection.close();
		    if (connection instanceof PollingClient) {
    	    	if (!((PollingClient) this.connection).released) {
    	    		server.clients.remove(connection.getSessionId());
	    			((PollingClient) connection).released = true;
    	    		server.pollClients.remove(connection.getConnectionKey());
	    		}
    	    	server.cleaner.cancelTask(this.connection);
    	    } else if (connection instanceof RdpClient) {
    	    	if (!((RdpClient) connection).released) {
	    			server.clients.remove(connection.getSessionId());
	    			((RdpClient) connection).released = true;
    	    		server.rdpClients.remove(this.connection.getConnectionKey());
	    		}
	    		server.cleaner.cancelTask(this.connection);
    	    }
		}
	    // Fields are nulled here, so a second run() call would fail at once on the null args.
	    connection.setListener(null);
    	connection.dispose();
    	connection = null;
	    args = null;
		// The downloads folder is removed from the raw base directory, not the collapsed baseDir;
		// any failure is ignored.
		if (delDownloads) {
		    try {
		    	FileRemover.remove(new File((new StringBuilder()).append(NSIOServer.getBaseDir()).append(getFileSeparator()).append(NSIOServer.webSubFolderPath).append("downloads").append(getFileSeparator()).append(userName).append("_").append(login).toString()), true);
            } catch (Exception e) {}
		}
		// Asks the JVM to run pending finalizers and a collection once the session's objects are
		// released.
		Runtime runtime = Runtime.getRuntime();
		runtime.runFinalization();
		runtime.gc();
	}
}
