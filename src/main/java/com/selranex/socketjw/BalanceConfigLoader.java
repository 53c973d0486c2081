/*
 * Rebuilds the routing table NSIOServer.balanceRoutes from balance.bin while holding
 * NSIOServer.balanceLock, clearing the table and both enable flags first. Each line of the form
 * host=target:port becomes an Object[] entry holding the target host and an int[] port, plus an
 * int[]{1} marker for RDP routes. The entry is keyed by an optional "RDPPORT_" prefix, the host
 * and an optional "/~~" path. A punycode alias of the host is stored under the same entry. Once
 * parsing ends, balanceEnabled and domainBalanceEnabled are set from what was stored.
 */
package com.selranex.socketjw;

import java.net.InetAddress;

final public class BalanceConfigLoader implements Runnable {

	/**
	 * Counts routes added with a host but no path and no RDP prefix; this count decides
	 * domainBalanceEnabled.
	 */
	private int balancedDomainCount = 0;
	
	@Override
	final public void run() {
		
		synchronized (NSIOServer.balanceLock) {
			
			// Clearing before reading means a missing or empty file leaves balancing switched off.
			NSIOServer.balanceRoutes.clear();
			NSIOServer.balanceEnabled = false;
			NSIOServer.domainBalanceEnabled = false;

			String configText = TextUtil.readText(NSIOServer.getDataDir() + "balance.bin");
			if (configText.length() > 0) {
				// One exception anywhere in parsing stops the remaining lines, but routes already
				// stored stay and the flags below are still set from them.
				try {
					int colonAt, k, splitAt;
					String[] configLines;

					// CR LF becomes two LF characters, which the next replace folds into one; any
					// blank lines left are skipped by the length check below.
					configText = TextUtil.replaceAll(configText, "\r", "\n");
					configText = TextUtil.replaceAll(configText, "\n\n", "\n");

					configLines = TextUtil.split(configText, '\n');

					for (k = 0; k < configLines.length; k++) {

						while (configLines[k].startsWith(";") || configLines[k].startsWith(" ")) configLines[k] = configLines[k].substring(1);
						while (configLines[k].endsWith(";") || configLines[k].endsWith(" ")) configLines[k] = configLines[k].substring(0, configLines[k].length() - 1);

						/*
						 * Lines look like host=target:port, optionally with a
						 * "/~~path" suffix on the host or "RDPPORT" after the port.
						 */
						
						boolean rdp = false;
						String rdpCookie = "";
						Object[] routeEntry = null;

						if (configLines[k].length() > 0) {
							// Lines without '=' are ignored.
							if ((splitAt = configLines[k].indexOf("=")) >= 0) {
								String pathKey = "", hostKey = configLines[k].substring(0, splitAt);
	
								while (hostKey.endsWith(" ")) {
									hostKey = hostKey.substring(0, hostKey.length() - 1);
								}
								
								String targetText = configLines[k].substring(splitAt + 1);
	
								while (targetText.startsWith(" ")) {
									targetText = targetText.substring(1);
								}
	
								if ((hostKey.length() > 0) && (targetText.length() > 0)) {
	
									while (hostKey.endsWith("/") || hostKey.endsWith("\\")) {
										hostKey = hostKey.substring(0, hostKey.length() - 1);
									}
	
									if (hostKey.startsWith("127.0.0.1/~~")) {
										pathKey = hostKey.substring(9);
										hostKey = "localhost";
									} else if (hostKey.startsWith("/")) {
										if (hostKey.startsWith("/~~")) {
											pathKey = hostKey;
											hostKey = "localhost";
										} else {
											// A host starting with '/' but not "/~~" is skipped.
											continue;
										}
									} else if (hostKey.startsWith("localhost/")) {
										if (hostKey.startsWith("localhost/~~")) {
											// "localhost" is also 9 characters: "localhost/~~app"
											// gives pathKey "/~~app".
											pathKey = hostKey.substring(9);
											hostKey = "localhost";
										} else {
											continue;
										}
									} else if (hostKey.startsWith("~~")) {
										// "~~app" becomes pathKey "/~~app".
										pathKey = "/" + hostKey;
										hostKey = "localhost";
									}
									
									colonAt = targetText.indexOf(":");
									int routePort = 80;
									String routeHost = "";
									// With no colon, the entry is the whole target on port 80.
									routeEntry = new Object[2];
									routeEntry[0] = routeHost = targetText;
									routeEntry[1] = new int[1];
									((int[]) routeEntry[1])[0] = 80;
									
									if (colonAt >= 0) {
										// now catch rdpcookie
										if ((splitAt = targetText.indexOf("RDPPORT", colonAt)) >= 0) {
											targetText = targetText.substring(0, splitAt);

											while (targetText.endsWith(" "))
												targetText = targetText.substring(0, targetText.length() - 1);
											rdp = true;
										}
										// A port that does not parse, as in "srv:abc", keeps 80.
										try {
											routePort = Integer.parseInt(targetText
													.substring(colonAt + 1));
										} catch (Exception badPort) {
										}

										targetText = targetText.substring(0, colonAt);
										routeEntry[0] = routeHost = targetText;
										routeEntry[1] = new int[1];
										((int[]) routeEntry[1])[0] = routePort;

										if (rdp) {
											// new handler for rdp
											routeEntry = new Object[3];
											routeEntry[0] = routeHost;
											routeEntry[1] = new int[1];
											((int[]) routeEntry[1])[0] = routePort;
											routeEntry[2] = new int[] { 1 };
											rdpCookie = "RDPPORT_";
										}

									} else {
										// "RDPPORT" without a port is not accepted.
										if (targetText.endsWith("RDPPORT"))
											continue;
									}
										
									try {
										// A target that does not resolve skips the line; the
										// resolved address is only logged, while the entry keeps
										// the name as written.
										targetText = InetAddress.getByName(targetText).getHostAddress();
									} catch (Exception e) {
										e.printStackTrace(System.out);
										continue;
									}

									// The first line for a key wins; later duplicates are dropped
									// without a log line.
									if (NSIOServer.balanceRoutes.get(rdpCookie + hostKey + pathKey) == null) {
										NSIOServer.balanceRoutes.put(rdpCookie + hostKey + pathKey, routeEntry);
										if (rdpCookie.length() == 0 && pathKey.length() == 0) {
											if (hostKey.length() > 0) ++balancedDomainCount;
										}

										String asciiHost = "";
										// Each dot-separated label is encoded separately; a
										// trailing '-' is removed, and a label that then differs
										// from the original gets an "xn--" prefix.
										try {
											if (hostKey.indexOf(".") >= 0) {
												// look for xn
												String[] hostLabels = TextUtil.split(hostKey, '.');
												asciiHost = "";
												for (int l = 0; l < hostLabels.length; l++) {
													String asciiLabel = ContentHandler.encodePunycode(hostLabels[l]);

													if (asciiLabel.endsWith("-")) {
														asciiLabel = asciiLabel.substring(0,
																asciiLabel.length() - 1);
													}

													if (!asciiLabel.equals(hostLabels[l])) {
														asciiLabel = "xn--" + asciiLabel;
													}

													asciiHost += asciiLabel + ".";
												}

												if (asciiHost.endsWith(".")) {
													asciiHost = asciiHost.substring(0,
															asciiHost.length() - 1);
												}											
											} else {
												asciiHost = ContentHandler.encodePunycode(hostKey);

												if (asciiHost.endsWith("-")) {
													asciiHost = asciiHost.substring(0,
															asciiHost.length() - 1);
												}

												if (!asciiHost.equals(hostKey)) {
													asciiHost = "xn--" + asciiHost;
												}									
											}

											// An alias equal to the host itself finds the existing
											// key and is not stored twice; both keys share one
											// entry object.
											if (asciiHost.length() > 0) {
												if (NSIOServer.balanceRoutes.get(rdpCookie + asciiHost + pathKey) == null) {
													NSIOServer.balanceRoutes.put(rdpCookie
															+ asciiHost + pathKey, routeEntry);
												}
											}
										} catch (Exception e) {
										}
										// end catch xn
										if (!rdp) {
											System.out.println("Forward: " + hostKey + pathKey
													+ ((!hostKey.equals(asciiHost)) ? "(" + asciiHost + ")" : "")
													+ " to: " + ((String) routeEntry[0])
													+ ":"
													+ ((int[]) routeEntry[1])[0] + " (" + targetText + ")");
										} else {
											System.out.println("Forward: " + hostKey + pathKey
													+ ((!hostKey.equals(asciiHost)) ? "(" + asciiHost + ")" : "")
													+ " to: "
													+ ((String) routeEntry[0])
													+ ":"
													+ ((int[]) routeEntry[1])[0] + " (" + targetText
													+ ") RDP DIRECT");
										}
									}

								}

							}

						}

					}
				} catch (Exception e) {}
			}

			// balanceEnabled is set if any route was stored; domainBalanceEnabled also needs at
			// least one host-only route.
			synchronized (NSIOServer.balanceRoutes) {
				NSIOServer.domainBalanceEnabled = (NSIOServer.balanceEnabled = (!NSIOServer.balanceRoutes.isEmpty()))
						&& (balancedDomainCount > 0);
				if (NSIOServer.domainBalanceEnabled) {
					System.out.println("Balanced domains only: " + balancedDomainCount);
				}
			}
			
		}
		
	}
	
}
