/*
 * Relays a browser connection to a host and port through FileServeHandler. For a named download,
 * it also inserts a Content-Disposition header into the first message sent back to the browser.
 */
package com.selranex.socketjw;

import java.net.URLEncoder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.util.CharsetUtil;

//raw proxy of a browser connection to host:port (file fetch JWN/JWG, other gateway servers): the relay of FileServeHandler
public class StreamProxyHandler extends FileServeHandler {

	// JWN (namedDownload): the name the browser saves the first answer under
	private String fileName;

	public StreamProxyHandler(Channel inbound,String host,int port,int tilde,boolean flag1,boolean namedDownload,String uri){
		super(inbound,host,port,null);
		// The name is kept only when namedDownload is set and uri is non-empty; tilde and flag1
		// are not stored.
		fileName=namedDownload && uri!=null && uri.length()>0 ? uri : null;
	}

	// a named download: Content-Disposition after the status line of the first answer
	@Override
	protected Object toClient(Object message){
		final String name=fileName;
		// Cleared on the first message whatever happens next, so later messages always pass
		// unchanged.
		fileName=null;
		final ChannelBuffer head=(ChannelBuffer)message;
		// Taken in ISO-8859-1 so one char is one byte and eol is a byte offset; for "HTTP/1.1 200
		// OK\r\n" eol is 15.
		final int eol=name==null ? -1 : head.toString(CharsetUtil.ISO_8859_1).indexOf("\r\n");
		if(eol<0){
			return message;
		}
		String header;
		try{
			// URLEncoder writes a space as '+', which is turned into %20, so "a b.txt" becomes
			// a%20b.txt.
			header="\r\nContent-Disposition: attachment; filename*=UTF-8''"+URLEncoder.encode(name,"UTF-8").replace("+","%20");
		}catch(Exception e){
			return message;
		}
		// The result is the status line, the new header, and then the rest starting with the
		// original CRLF, so the header gets its own line.
		return ChannelBuffers.wrappedBuffer(head.slice(head.readerIndex(),eol),
				ChannelBuffers.copiedBuffer(header,CharsetUtil.ISO_8859_1),head.slice(head.readerIndex()+eol,head.readableBytes()-eol));
	}

	public StreamProxyHandler(Channel inbound,String host,int port,int tilde,boolean flag1,boolean namedDownload){
		this(inbound,host,port,tilde,flag1,namedDownload,null);
	}
}
