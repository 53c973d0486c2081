/*
 * Carries a session's byte stream over a TCP socket using TPKT and X.224 framing. connect opens
 * the socket and sends a connection request that may ask for SSL or CredSSP. It reads the confirm
 * and hands the socket to the wrapSocket or onSocketReady hook of a subclass. On recoverable
 * failures it retries with other protocols, and it remembers the chosen protocol per host and port
 * in a shared map. After connect, sendData frames packets built with newPacket, and sendFastPath
 * writes raw fast-path bytes. receiveData passes fast-path PDUs straight to the order handler and
 * returns the next data TPDU, while closeSocket and disconnect tear the streams down.
 */
package solvotix.tsweb.juergenwagner;

import com.selranex.socketjw.NSIOServer;
import solvotix.tsweb.juergenwagner.nla.NlaException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

public abstract class RdpTransport {
	/**
	 * Whether the next connection request carries the 8-byte negotiation block. It is cleared
	 * after a recoverable negotiation failure, or when no negotiation is wanted.
	 */
	private boolean sendNegotiation = true;
	protected Socket socket = null;
	protected DataInputStream inputStream = null;
	protected DataOutputStream outputStream = null;
	protected BufferedInputStream bufferedInput = null;
	protected BufferedOutputStream bufferedOutput = null;
	protected RdpContext context = null;
	/**
	 * Cleared by the constructor; while it is false, connect reads and writes the shared per-host
	 * protocol map.
	 */
	private boolean negotiationCached = false;
	
	/**
	 * X.224 TPDU codes for connection request, connection confirm, disconnect request and data. A
	 * TPKT packet starts with tpktVersion.
	 */
	private static int connectRequestCode = 0xe0;
	private static int connectConfirmCode = 0xd0;	
	private static int disconnectRequestCode = 0x80;
	private static int dataTransferCode = 0xf0;
	private static int tpktVersion = 3;
	/**
	 * Written as the last X.224 byte of every data TPDU that sendData sends.
	 */
	private static int endOfTransmission = 0x80;
	
	public static PacketWriter newPacket(int size) {
		// The 7 reserved bytes are exactly what sendData writes in front: 4 TPKT bytes, then the
		// X.224 length, the data code and the end byte. The caller's payload starts at position 7.
		PacketWriter newPacket = new PacketWriter(size + 7);
		newPacket.skip(7); // reserve room for the header
		return newPacket;
	}
	
	protected void openSocket(InetAddress inetAddress, int port) throws IOException {
		// Any previous socket is closed first, which also clears all stream fields.
		if (this.socket != null)
			this.closeSocket(true);
		this.socket = new Socket(inetAddress, port);
	}
	
	/**
	 * Scratch space for the first 4 bytes of every incoming packet. buffer wraps it so the header
	 * can be parsed. Both receive methods share these, so reads must not run concurrently.
	 */
	private byte[] header = new byte[4];
	private PacketWriter buffer;
	
	public RdpTransport(RdpContext context, boolean unused) {
		this.context = context;
		negotiationCached = false;
		// buffer reads header in place, and its size is fixed at 4 so parsing stays within the
		// header.
		buffer = new PacketWriter(header);
		buffer.setSize(header.length);
	}
	
	public final void connect(InetAddress inetAddress, int port, int[] protocol_out) throws IOException,
			RdpException, ChannelException, NlaException {
		this.sendNegotiation = true;
		int tryCount = 0;
		int requestedProtocols = 3; // PROTOCOL_SSL | PROTOCOL_HYBRID (CredSSP)
		// Without both credentials CredSSP cannot succeed, so only SSL is requested.
		if(context.options.user.length() <= 0 || context.options.password.length() <= 0) {
			requestedProtocols = 1; // PROTOCOL_SSL
			System.out.println("Login or pass not provided, NLA will fail, try SSL!");
		}
		int selectedProtocol = 0;
		int[] cachedProtocol = null;
		String hostAndPort = "";

		// Try using SSL or CredSSP security
		if(!this.negotiationCached && context.options.sslAuto) {
			// When the server-wide CredSSP switch is off, a request for SSL plus CredSSP drops to
			// SSL only. The protocol map is then not consulted, and hostAndPort stays empty.
			if(!NSIOServer.rdpCredSspEnabled && requestedProtocols == 3) {
				requestedProtocols = 1;
			} else {
				// The key is the address text, the port and a trailing colon. A cached entry holds
				// the protocol that an earlier connect selected, and that protocol is requested
				// directly; 0 means plain RDP.
				hostAndPort = inetAddress.toString() + ":" + port + ":";
				synchronized (NSIOServer.settingsMap) {
					cachedProtocol = (int[]) NSIOServer.settingsMap.get(hostAndPort);
				}
				if(cachedProtocol != null) {
					requestedProtocols = cachedProtocol[0];
					if(requestedProtocols == 0) {
						System.out.println("RDP protocol only on this server supported.");
					} else {
						System.out.println("RDP via SLL protocol on this server supported.");
					}
				} 
			}
					
		} else {
			// Without sslAuto no negotiation block is sent, and plain RDP (0) is assumed.
			sendNegotiation = false;
			requestedProtocols = 0;
	    }
		int[] result = new int[1];
		// Each pass opens a fresh socket. continue retries after a recoverable failure, and break
		// ends the loop with selectedProtocol set.
		while(true) {
			protocol_out[0] = 0; // by default protocol is not negotiated to anything
			result[0] = 0;
			// open connection
			openSocket(inetAddress, port);
			this.socket.setTcpNoDelay(this.context.options.tcpNoDelay);
	        this.inputStream = new DataInputStream(new BufferedInputStream(this.socket.getInputStream()));
	        this.outputStream = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
			
			// Build X.224 connect request packet with mstshash cookie and an optional
			// negotiation request (type, flags, length 8, requested protocols)
			String username = this.context.options.user;
			// The fixed part is 30 bytes: 4 for TPKT, 7 for X.224, 17 for the cookie prefix and 2
			// for CR LF. For example, user "bob" gives 33 bytes, or 41 with the negotiation block.
			int length = 30 + this.context.options.user.length();
			if(this.context.options.protocolNegotiation && this.sendNegotiation) {
				length += 8; // add negotiation request length
			}
		    PacketWriter requestPacket = new PacketWriter(length);
			
		    requestPacket.writeByte(RdpTransport.tpktVersion);
		    requestPacket.writeByte(0);
		    requestPacket.writeShortBE(length);
		    // The X.224 length byte counts everything after itself, that is, the total minus the 4
		    // TPKT bytes and the length byte itself.
		    requestPacket.writeByte(length - 5);
		    requestPacket.writeByte(RdpTransport.connectRequestCode);
		    requestPacket.writeShortBE(0);
		    requestPacket.writeShortBE(0);
		    requestPacket.writeByte(0);
		    requestPacket.writeString("Cookie: mstshash=", 17);
		    requestPacket.writeString(username, username.length());
		    requestPacket.writeByte(13);
		    requestPacket.writeByte(10);
	        if(this.context.options.protocolNegotiation && this.sendNegotiation) {
	            // The negotiation request is type 1, flags 0 and length 8 in little-endian order,
	            // followed by the requested protocol bits as a 32-bit little-endian value.
	            requestPacket.writeByte(0x01);
	            requestPacket.writeByte(0x00);
	            requestPacket.writeShortLE(0x08);
	            requestPacket.writeIntLE(requestedProtocols);
	        }
		    
		    requestPacket.markEnd();
		    byte[] sendPacket = new byte[length];
		    requestPacket.copyTo(sendPacket, 0, 0, requestPacket.getEnd());
		    // send connection request
		    this.outputStream.write(sendPacket);
		    this.outputStream.flush();
		    	
			// Fast-path PDUs that arrive first go to the order handler. The X.224 code of the
			// first TPKT packet comes back in result[0].
			PacketWriter responsePacket = this.readPacketType(result);
			if(result[0] != RdpTransport.connectConfirmCode) {
				this.closeSocket(true);
				throw new ChannelException(new StringBuilder("Expected CC got:").append(Integer.toHexString(result[0]).toUpperCase()).toString());
			}
			if(this.context.options.protocolNegotiation) {
				int type;
				// The confirm carries no negotiation response, for example after a retry without
				// the block. The loop then ends and selectedProtocol keeps its current value.
				boolean success = responsePacket.getPosition() + 8 <= responsePacket.getSize();
				if (!success) {
					break;
				}
				type = responsePacket.readByte();
				responsePacket.readByte(); // flags
				responsePacket.readShortLE(); // length
				selectedProtocol = responsePacket.readIntLE();
				
				// On a failure code, the cached entry is dropped so the next connect negotiates
				// from scratch. The value read as selectedProtocol names the reason.
				if (type == 0x03) {//RDP_NEG_FAILURE
					try {
						synchronized (NSIOServer.settingsMap) {
							NSIOServer.settingsMap.remove(hostAndPort);
						}
					} catch (Exception ex) {
					}
					String errorText = "unknown reason";
					// Only codes 2 and 3 set recover, which resends the request without the
					// negotiation block. All other codes end connect.
					boolean recover = false;
					switch (selectedProtocol) {
					case 0x00000001:
						errorText = "SSL required by server";
						break;
					case 0x00000002:
						errorText = "SSL not allowed by server";
						recover = true;
						break;
					case 0x00000003:
						errorText = "No valid authentication certificate on server";
						recover = true;
						break;
					case 0x00000004:
						errorText = "Inconsistent negotiation flags";
						break;
					case 0x00000005:
						// Code 5 tells the browser page through a script call and ends connect
						// with an UnknownHostException, with no retry.
						this.closeSocket(true);
						try {
							this.context.connection.sendScript(new StringBuilder("W.failedNLA(\"").append(this.context.options.host).append(":").append(this.context.options.port).append("\", \"CredSSP required by server!\");").toString(), false);
						} catch (Exception ex) {
						}
						throw new UnknownHostException("CredSSP required by server!");
					case 0x00000006:
						errorText = "SSL with user authentication required by server";
						break;
					}
					this.closeSocket(true);
					if(recover) { // retry without the negotiation request
						selectedProtocol = 0;
	                    System.out.println(new StringBuilder("Failed to negotiate SSL protocol, retrying with plain RDP: ").append(errorText).toString());
	                    this.sendNegotiation = false;
	                    // tryCount starts at 0, so the tenth failed attempt throws and at most 10
	                    // attempts are made in total.
	                    if(++tryCount > 9) {
	                    	throw new UnknownHostException("Max connection tries exceeded!");
	                    }
	                    continue; // retry!
					}
					System.out.println(new StringBuilder("Failed to connect: ").append(errorText).toString());
					try {
						this.context.connection.sendScript(new StringBuilder("W.failedNLA(\"").append(this.context.options.host).append(":").append(this.context.options.port).append("\", \"Failed to connect: ").append(errorText).append("\");").toString(), false);
					} catch (Exception ex) {
					}
					throw new ChannelException(new StringBuilder("Failed to connect: ").append(errorText).toString());
				}
				
				// Anything other than a negotiation response (type 2) also clears the cache and
				// fails.
				if (type != 0x02) {//!= RDP_NEG_RSP
					this.closeSocket(true);
					System.out.println(new StringBuilder("Expected RDP_NEG_RSP, got type = ").append(type).toString());
					try {
						synchronized (NSIOServer.settingsMap) {
							NSIOServer.settingsMap.remove(hostAndPort);
						}
					} catch (Exception ex) {
					}
					throw new ChannelException(new StringBuilder("Expected RDP_NEG_RSP, got type = ").append(type).toString());
				}
	
				if (selectedProtocol == 1) {//PROTOCOL_SSL
					try {
						wrapSocket(this.socket);
					} catch (Exception ex2) {
						this.closeSocket(true);
	                    if(++tryCount > 9) {
	                    	throw new UnknownHostException("Max connection tries exceeded!");
	                    }
	                    // A failed SSL handshake is retried. With network-level authentication,
	                    // the retry comes after a 500 ms pause and requests the same protocols;
	                    // otherwise it requests plain RDP (0).
	                    if(!this.waitBeforeRetry()) {
	                    	requestedProtocols = 0;
	                    }
	                    continue;
					}
					// With SSL or CredSSP in place, the standard RDP security layer is switched
					// off.
					this.context.options.standardSecurity = false;
					System.out.println("Connection established using SSL.");
				} else if (selectedProtocol == 2) {//PROTOCOL_HYBRID
					try {
						onSocketReady(this.socket);
					} catch (Exception ex2) {
						this.closeSocket(true);
						// the server refused the logon (NlaException): wrong credentials, no retry
						System.out.println(new StringBuilder("CredSSP failed: ").append(ex2).toString());
						if(ex2 instanceof NlaException) {
							try {
								this.context.connection.sendScript(new StringBuilder("W.failedNLA(\"").append(this.context.options.host).append(":").append(this.context.options.port).append("\", \"Wrong Network Level Authentication credentials!\");").toString(), false);
							} catch (Exception ex) {
							}
							throw new UnknownHostException("Wrong Network Level Authentication credentials!");
						}
	                    if(++tryCount > 9) {
	                    	throw new UnknownHostException("Max connection tries exceeded!");
	                    }
	                    // With network-level authentication on, the same request is repeated after
	                    // 500 ms; otherwise the next attempt asks for SSL only.
	                    if(this.waitBeforeRetry()) {
	                    	continue;
	                    }
	                    // try now without CredSSP
	                    requestedProtocols = 1;
	                    System.out.println(new StringBuilder("Failed during CredSSP neogation, try now SSL: ").append(ex2.getMessage()).toString());
	                    continue;
					}
					this.context.options.standardSecurity = false;
					System.out.println("Connection established using CredSSP.");
				} else if (selectedProtocol == 0) {//PROTOCOL_RDP
					System.out.println("Connection established using plain RDP.");
				} else {
					// Any other selected protocol value is fatal.
					this.closeSocket(true);
					throw new ChannelException(new StringBuilder("Unexpected protocol in negotiation response, got data = ").append(selectedProtocol).toString());
				}
			}
			break;
		} 
		protocol_out[0] = selectedProtocol;
		// A result is stored only when no cached entry existed, so a cached protocol is not
		// overwritten. The stored array holds the selected protocol under hostAndPort.
		if(!this.negotiationCached && cachedProtocol == null) {
			result = new int[1];
			result[0] = selectedProtocol;
			synchronized (NSIOServer.settingsMap) {
				NSIOServer.settingsMap.put(hostAndPort, result);
			}
		}
	}
	
	/**
	 * Returns true, after a 500 ms pause, only when networkLevelAuth is set. connect uses the
	 * result to choose between repeating the same request and falling back.
	 */
	private boolean waitBeforeRetry() {
		if(this.context.networkLevelAuth) {
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}
			return true;
		}
		return false;
	}
		
	public final synchronized void sendData(PacketWriter data) throws IOException, ChannelException {
		// Without an open connection the packet is dropped silently.
		if (this.socket == null || this.outputStream == null) {
			return;
		}

		// The end mark set by markEnd defines the packet length; a negative end means it was never
		// set.
		if (data.getEnd() < 0)
			throw new ChannelException("No End Mark!");
		int length = data.getEnd();
		byte[] newdata = new byte[length];
        // Overwrites the 7 bytes that newPacket reserved: TPKT version, pad, big-endian total
        // length, X.224 length 2, data code and end byte. For example, 20 payload bytes give an
        // end of 27, which is written as the length.
        data.setPosition(0);
        data.writeByte(RdpTransport.tpktVersion);
        data.writeByte(0);
        data.writeShortBE(length);
        data.writeByte(2);
        data.writeByte(RdpTransport.dataTransferCode);
        data.writeByte(RdpTransport.endOfTransmission);
		data.copyTo(newdata, 0, 0, data.getEnd());
		// send packet
		this.outputStream.write(newdata);
		this.outputStream.flush();
	}
	
	private PacketWriter readPayload(PacketWriter s, int packetLength) throws IOException {
		// The 4 header bytes are already consumed, so a shorter declared length cannot be valid.
		if (packetLength < header.length) {
			throw new IOException(new StringBuilder("Invalid packet length: ").append(packetLength).toString());
		}
		byte[] buffer = new byte[packetLength];
		// Reads the rest of the packet after a 4-byte gap, which is then filled with the saved
		// header, so the returned packet holds the whole PDU. Its position continues where header
		// parsing stopped: 4 for TPKT, and 2 or 3 for fast-path.
		this.inputStream.readFully(buffer, 4, buffer.length - 4);
		PacketWriter p = new PacketWriter(buffer);
		buffer[0] = header[0];
		buffer[1] = header[1];
		buffer[2] = header[2];
		buffer[3] = header[3];
		p.setSize(packetLength);
		p.setPosition(s.getPosition());
		return p;
	}
	
	
	public final PacketWriter receiveData() throws IOException, RdpException, ChannelException, NlaException {
        PacketWriter s = buffer;
        int type;
        int packetLength;
		// Loops until a TPKT packet arrives, and every fast-path PDU before it is dispatched
		// synchronously.
		while (true) {
			s.rewind();
			if (this.inputStream == null)
				return null;
			
			this.inputStream.readFully(header, 0, 4);
			type = s.readByte();
			// Example TPKT header: 03 00 01 2C gives length 0x012C, which is 300.
			if (type == RdpTransport.tpktVersion) {
				s.skip(1); // pad
				packetLength = s.readShortBE();
			} else {
				packetLength = s.readByte();
				if ((packetLength & 0x80) != 0) // length must fit in 15 bits
				{
					// Example fast-path length: bytes 0x81 0x20 give (0x01 << 8) + 0x20 = 288. A
					// single byte below 0x80 is the length itself.
					packetLength = (packetLength & ~0x80) << 8;
					packetLength += s.readByte();
				}
			}
			if ((type & 0x3) != 0) // TPKT packet, otherwise a fast-path PDU
			{
				break;
			}
			// Put fast-path PDU into channel queue
			PacketWriter p = readPayload(s, packetLength);
			// The second argument is whether the top bit of the first byte was set.
			this.context.orderHandler.processOrders(p, (type & 0x80) != 0);
		}
		PacketWriter p = readPayload(s, packetLength);
        // read data tpdu
		p.skip(1);
        // skip headers
		int tpduCode;
        // After the X.224 length byte, only a data code is accepted. Skipping its end byte leaves
        // the position at 7, where the payload starts.
        if((tpduCode = p.readByte()) == RdpTransport.dataTransferCode) {
            p.skip(1); // skip fix part
        } else {
            throw new ChannelException(new StringBuilder("Expected DT got wrong: ").append(tpduCode).toString());
        }
        return p;
    }
	
	// Same as receiveData, but returns any X.224 packet and stores its TPDU code in result[0]
	private PacketWriter readPacketType(int[] result) throws IOException, RdpException, ChannelException, NlaException {
        PacketWriter s = buffer;
        int type;
        int packetLength;
		while (true) {
			s.rewind();
			if (this.inputStream == null)
				return null;
			
			this.inputStream.readFully(header, 0, 4);
			type = s.readByte();
			if (type == RdpTransport.tpktVersion) {
				s.skip(1); // pad
				packetLength = s.readShortBE();
			} else {
				packetLength = s.readByte();
				if ((packetLength & 0x80) != 0) // length must fit in 15 bits
				{
					packetLength = (packetLength & ~0x80) << 8;
					packetLength += s.readByte();
				}
			}
			if ((type & 0x3) != 0) // TPKT packet, otherwise a fast-path PDU
			{
				break;
			}
			// Put fast-path PDU into channel queue
			PacketWriter p = readPayload(s, packetLength);
			this.context.orderHandler.processOrders(p, (type & 0x80) != 0);
		}
		PacketWriter p = readPayload(s, packetLength);
		// Skips the X.224 length byte.
		p.skip(1);
		
        // skip headers
		if((result[0] = p.readByte()) == RdpTransport.dataTransferCode) {
            p.skip(1); // skip fix part
        } else {
            // For a connection confirm, this skips the destination, source and class bytes and
            // leaves the position at the negotiation response, at offset 11.
            p.skip(5); // skip rest of the X.224 header
        }
        return p;
    }

	// fast-path PDU (client input, MS-RDPBCGR 2.2.8.1.2): bytes 0 to the end mark as they are, no TPKT
	public final synchronized void sendFastPath(PacketWriter data) throws IOException {
		if (this.socket == null || this.outputStream == null)
			return;
		// Unlike sendData, no header is added: the caller's buffer is written as it is, from index
		// 0 up to its end mark.
		this.outputStream.write(data.getData(), 0, data.getEnd());
		this.outputStream.flush();
	}

	/**
	 * Returns -10 when there is no socket and 0 after closing. Close errors are ignored, so every
	 * field ends up null.
	 */
	public final int closeSocket(boolean reset) {
		if (this.socket == null) {
			System.out.println("RdpSocket null");
			return -10;
		}
		System.out.println("Real disconnect!");
		try {
			// The 100 ms wait needs this object's monitor, hence the synchronized block; a notify
			// on this object ends the wait early.
			synchronized (this) {
				wait(100);
			}
		} catch (Exception ex) {
		}
		try {
			if (this.inputStream != null)
				this.inputStream.close();
			this.inputStream = null;
		} catch (IOException ex) {
		}

		try {
			if (this.outputStream != null)
				this.outputStream.close();
			this.outputStream = null;
		} catch (IOException ex) {
		}

		try {
			if (this.bufferedInput != null)
				this.bufferedInput.close();
		} catch (IOException ex) {
		}

		try {
			if (this.bufferedOutput != null)
				this.bufferedOutput.close();
		} catch (IOException ex) {
		}

		try {
			if (this.socket != null)
				this.socket.close();
		} catch (IOException ex) {
		}
		
		this.inputStream = null;
		this.outputStream = null;
		this.socket = null;
		this.bufferedInput = null;
		this.bufferedOutput = null;
		
		return 0;
	}

	
	public final int disconnect() {
		// Performs the same teardown as closeSocket, preceded by an X.224 disconnect request.
		if (this.socket == null) {
			System.out.println("RdpSocket null");
			return -10;
		}
		System.out.println("Real disconnect!");
		// Send disconnect TPDU
        
		try {
			
			// 11 bytes: 4 for TPKT, plus the X.224 length byte 6 and the 6 bytes it counts, which
			// are the code, two 2-byte addresses and the class.
			int length = 11;
			PacketWriter packet = new PacketWriter(length);
			byte[] newdata = new byte[length];
            packet.writeByte(RdpTransport.tpktVersion);
            packet.writeByte(0);
            packet.writeShortBE(length);
            packet.writeByte(6); // x224 Length
            packet.writeByte(RdpTransport.disconnectRequestCode); // x224 Type
            packet.writeShortBE(0); // dst addr
            packet.writeShortBE(0); // src addr
            packet.writeByte(0);
            packet.copyTo(newdata, 0, 0, length);
			// send packet
			this.outputStream.write(newdata);
			// An IOException while writing skips the flush and release, but the teardown below
			// still runs.
			this.outputStream.flush();
			packet.release();

		} catch (IOException ex) {
		}
		try {
			synchronized (this) {
				wait(100);
			}
		} catch (Exception ex) {
		}
		try {
			if (this.inputStream != null)
				this.inputStream.close();
			this.inputStream = null;
		} catch (IOException ex) {
		}

		try {
			if (this.outputStream != null)
				this.outputStream.close();
			this.outputStream = null;
		} catch (IOException ex) {
		}

		try {
			if (this.bufferedInput != null)
				this.bufferedInput.close();
		} catch (IOException ex) {
		}

		try {
			if (this.bufferedOutput != null)
				this.bufferedOutput.close();
		} catch (IOException ex) {
		}

		try {
			if (this.socket != null)
				this.socket.close();
		} catch (IOException ex) {
		}
		
		this.inputStream = null;
		this.outputStream = null;
		this.socket = null;
		this.bufferedInput = null;
		this.bufferedOutput = null;
		
		return 0;
	}
	
	/**
	 * Hook for protocol 1 (SSL); the base version returns the socket unchanged. An exception from
	 * an override makes connect close the socket and retry.
	 */
	protected Socket wrapSocket(Socket inputSocket) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		return inputSocket;
	}

	/**
	 * Hook for protocol 2 (CredSSP). An NlaException from an override ends connect with a
	 * credentials error, and any other exception leads to a retry.
	 */
	protected void onSocketReady(Socket socket) {
	}
	
}
