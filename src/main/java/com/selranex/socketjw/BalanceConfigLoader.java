package com.selranex.socketjw;

import java.net.InetAddress;

final public class BalanceConfigLoader implements Runnable {

	private int balancedDomainCount = 0;
	
	@Override
	final public void run() {
		
		// Holding this lock keeps other holders of it from seeing the map half rebuilt. The flags
		// stay off until the final block.
		synchronized (NSIOServer.sharedLock) {
			
			NSIOServer.objectCache.clear();
			NSIOServer.stateFlag = false;
			NSIOServer.modeFlag = false;

			String mfsConfig = "";
			mfsConfig = TextUtil.readText(NSIOServer.getDataDir() + "balance.bin");
			if (mfsConfig.length() > 0) {
				try {
					int j, k, r;
					String[] sa;

					char[] cha = { '\n' };

					// CRLF becomes "\n\n" and then a single "\n". Leftover blank lines are skipped
					// by the length check.
					mfsConfig = TextUtil.replaceAll(mfsConfig, "\r", "\n");
					mfsConfig = TextUtil.replaceAll(mfsConfig, "\n\n", "\n");

					sa = TextUtil.split(mfsConfig, cha[0]);

					for (k = 0; k < sa.length; k++) {

						while (sa[k].startsWith(";") || sa[k].startsWith(" ")) sa[k] = sa[k].substring(1);
						while (sa[k].endsWith(";") || sa[k].endsWith(" ")) sa[k] = sa[k].substring(0, sa[k].length() - 1);

						/*
						 * Lines look like host=target:port, optionally with a
						 * "/~~path" suffix on the host or "RDPPORT" after the port.
						 */
						
						boolean rdp = false;
						String rdpCookie = "";
						Object[] fip = null;

						if (sa[k].length() > 0) {
							// Splits at the first '='. The left side is the host key and the right
							// side is the target.
							if ((r = sa[k].indexOf("=")) >= 0) {
								String a = "", b = sa[k].substring(0, r);
	
								while (b.endsWith(" ")) {
									b = b.substring(0, b.length() - 1);
								}
								
								String c = sa[k].substring(r + 1);
	
								while (c.startsWith(" ")) {
									c = c.substring(1);
								}
	
								if ((b.length() > 0) && (c.length() > 0)) {
	
									while (b.endsWith("/") || b.endsWith("\\")) {
										b = b.substring(0, b.length() - 1);
									}
	
									if (b.startsWith("127.0.0.1/~~")) {
										a = b.substring(9);
										b = "localhost";
									} else if (b.startsWith("/")) {
										if (b.startsWith("/~~")) {
											a = b;
											b = "localhost";
										} else {
											continue;
										}
									} else if (b.startsWith("localhost/")) {
										if (b.startsWith("localhost/~~")) {
											a = b.substring(9);
											b = "localhost";
										} else {
											continue;
										}
									} else if (b.startsWith("~~")) {
										a = "/" + b;
										b = "localhost";
									}
									
									j = c.indexOf(":");
									int tp = 80;
									String ip = "";
									// Entry layout: [0] target host, [1] one-element port array,
									// defaulting to 80, and [2] {1} only for RDP entries.
									fip = new Object[2];
									fip[0] = ip = c;
									fip[1] = new int[1];
									((int[]) fip[1])[0] = 80;
									
									if (j >= 0) {
										// now catch rdpcookie
										if ((r = c.indexOf("RDPPORT", j)) >= 0) {
											c = c.substring(0, r);

											while (c.endsWith(" "))
												c = c.substring(0, c.length() - 1);
											rdp = true;
										}
										try {
											tp = Integer.parseInt(c
													.substring(j + 1));
										} catch (Exception ubi) {
										}

										c = c.substring(0, j);
										fip[0] = ip = c;
										fip[1] = new int[1];
										((int[]) fip[1])[0] = tp;

										if (rdp) {
											// new handler for rdp
											fip = new Object[3];
											fip[0] = ip;
											fip[1] = new int[1];
											((int[]) fip[1])[0] = tp;
											fip[2] = new int[] { 1 };
											rdpCookie = "RDPPORT_";
										}

									} else {
										if (c.endsWith("RDPPORT"))
											continue;
									}
										
									try {
										InetAddress tmpAddress = null;
										// The resolved address is only printed. An unresolvable
										// target drops the line.
										tmpAddress = InetAddress.getByName(c);
										c = tmpAddress.getHostAddress();
									} catch (Exception e) {
										e.printStackTrace(System.out);
										continue;
									}

									// The first line for a key wins and later duplicates are
									// ignored. Only plain host entries, with no path and no RDP
									// prefix, count as balanced domains.
									if (NSIOServer.objectCache.get(rdpCookie + b + a) == null) {
										NSIOServer.objectCache.put(rdpCookie + b + a, fip);
										if (rdpCookie.length() == 0 && a.length() == 0) {
											if (b.length() > 0) ++balancedDomainCount;
										}

										String ipv2 = "";
										try {
											// Each label is encoded separately. A trailing '-' is
											// dropped, and "xn--" is added only when encoding
											// changed the label. The alias shares the same entry
											// array.
											if (b.indexOf(".") >= 0) {
												// look for xn
												String[] sx = TextUtil.split(b, '.');
												ipv2 = "";
												for (int l = 0; l < sx.length; l++) {
													String t1 = ContentHandler.encodePunycode(sx[l]);

													if (t1.endsWith("-")) {
														t1 = t1.substring(0,
																t1.length() - 1);
													}

													if (!t1.equals(sx[l])) {
														t1 = "xn--" + t1;
													}

													ipv2 += t1 + ".";
												}

												if (ipv2.endsWith(".")) {
													ipv2 = ipv2.substring(0,
															ipv2.length() - 1);
												}											
											} else {
												ipv2 = ContentHandler.encodePunycode(b);

												if (ipv2.endsWith("-")) {
													ipv2 = ipv2.substring(0,
															ipv2.length() - 1);
												}

												if (!ipv2.equals(b)) {
													ipv2 = "xn--" + ipv2;
												}									
											}

											if (ipv2.length() > 0) {
												if (NSIOServer.objectCache.get(rdpCookie + ipv2 + a) == null) {
													NSIOServer.objectCache.put(rdpCookie
															+ ipv2 + a, fip);
												}
											}
										} catch (Exception e) {
										}
										// end catch xn
										if (!rdp) {
											System.out.println("Forward: " + b + a
													+ ((!b.equals(ipv2)) ? "(" + ipv2 + ")" : "")
													+ " to: " + ((String) (((Object[]) fip)[0]))
													+ ":"
													+ ((int[]) (((Object[]) fip)[1]))[0] + " (" + c + ")");
										} else {
											System.out.println("Forward: " + b + a
													+ ((!b.equals(ipv2)) ? "(" + ipv2 + ")" : "")
													+ " to: "
													+ ((String) (((Object[]) fip)[0]))
													+ ":"
													+ ((int[]) (((Object[]) fip)[1]))[0] + " (" + c
													+ ") RDP DIRECT");
										}
									}

								}

							}

						}

					}
				} catch (Exception e) {}
			}

			// Balance checking is on whenever any entry exists. IP checking also needs at least
			// one plain host entry.
			synchronized (NSIOServer.objectCache) {
				NSIOServer.modeFlag = (NSIOServer.stateFlag = (!NSIOServer.objectCache.isEmpty()))
						&& (balancedDomainCount > 0);
				if (NSIOServer.modeFlag) {
					System.out.println("Balanced domains only: " + balancedDomainCount);
				}
			}
			
		}
		
	}
	
}
