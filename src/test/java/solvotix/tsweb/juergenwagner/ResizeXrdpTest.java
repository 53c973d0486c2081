/*
 * Checks the two ways a page's resize request reaches xrdp. connect builds a session whose page
 * puts every script it gets, whether as a WebSocket text frame or through sendFrames, into one
 * queue, and waits for the session's first resize. resized then reads that queue for the script
 * that shows the new 1024x768 size. The first test waits for the display control channel and
 * expects the same Rdp afterwards; the second turns the channel off with -8 no and expects a new
 * one.
 */
package solvotix.tsweb.juergenwagner;

import static org.junit.Assert.*;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selranex.socketjw.PollingClient;
import com.selranex.socketjw.WebSocketServerHandler;

/** A resize from the page: a monitor layout on xrdp's display control channel when it is up, else a reconnect. */
public class ResizeXrdpTest {

	private static Xrdp xrdp;

	@BeforeClass
	public static void start() throws Exception {
		xrdp = new Xrdp("security_layer=tls");
	}

	@AfterClass
	public static void stop() throws Exception {
		xrdp.stop();
	}

	/** Connects with the options; the page's scripts (also those before tiles) go to scripts. */
	private static Rdesktop connect(LinkedBlockingQueue<String> scripts, String... options) throws Exception {
		SimpleChannelDownstreamHandler socket = new SimpleChannelDownstreamHandler() {
			@Override
			public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) {
				// Only text frames carry scripts; other writes are completed without being kept.
				if (e.getMessage() instanceof TextWebSocketFrame)
					scripts.add(((TextWebSocketFrame) e.getMessage()).getText());
				e.getFuture().setSuccess();
			}
		};
		EncoderEmbedder<Object> page = new EncoderEmbedder<Object>(socket);
		PollingClient client = new PollingClient(null, page.getPipeline().getContext(socket), "test") {
			@Override
			public ChannelBuffer toBuffer(byte[] data, String header) {
				return ChannelBuffers.wrappedBuffer(data);
			}

			@Override
			public void sendFrames(Object[] items, int[] indexes, int count, String script, boolean flush) {
				scripts.add(script);
			}
		};
		Rdesktop rdesktop = new Rdesktop(client);
		// Links the page client back to this session before run starts.
		client.setClient(rdesktop);
		String[] args = java.util.Arrays.copyOf(options, options.length + 1);
		args[options.length] = "127.0.0.1:" + xrdp.port;
		Thread t = new Thread(() -> rdesktop.run(args));
		t.setDaemon(true);
		t.start();
		// Waits up to 10 s for the first resize; the assertion fails if it never comes.
		for (int i = 0; i < 100 && !rdesktop.session.resized; i++)
			Thread.sleep(100);
		assertTrue(rdesktop.session.resized);
		return rdesktop;
	}

	private static boolean resized(LinkedBlockingQueue<String> scripts) throws Exception {
		// Each poll waits up to 15 s, so only 15 s without any script ends the search; earlier
		// scripts that do not match are dropped.
		for (String s; (s = scripts.poll(15, TimeUnit.SECONDS)) != null; )
			if (s.contains("W.resizeScreen(0,0,0,0,0,1024,768,"))
				return true;
		return false;
	}

	@Test
	public void monitorLayoutWhenTheDisplayChannelIsUp() throws Exception {
		LinkedBlockingQueue<String> scripts = new LinkedBlockingQueue<String>();
		Rdesktop rdesktop = connect(scripts);
		try {
			// Waits up to 5 s for xrdp's display control capabilities.
			for (int i = 0; i < 50 && !rdesktop.session.dynamicDimensions; i++)
				Thread.sleep(100);
			assertTrue("display control caps from xrdp", rdesktop.session.dynamicDimensions);
			Rdp connection = rdesktop.session.rdpClient;
			// the page was told W.dynDim(true), so it asks with resizeDynamic
			WebSocketServerHandler.dispatchCommand(rdesktop.session.connection, "resizeDynamic1024x768:0");
			assertTrue("xrdp took the layout and the page got the new size", resized(scripts));
			// The same Rdp object shows that the layout went over the live connection.
			assertSame("no reconnect", connection, rdesktop.session.rdpClient);
			assertEquals(1024, rdesktop.session.sender.canvas.bufferedImage.getWidth());
		} finally {
			rdesktop.disconnect();
		}
	}

	@Test
	public void reconnectWhenItIsNot() throws Exception {
		LinkedBlockingQueue<String> scripts = new LinkedBlockingQueue<String>();
		Rdesktop rdesktop = connect(scripts, "-8", "no"); // the display channel left out
		try {
			Rdp connection = rdesktop.session.rdpClient;
			WebSocketServerHandler.dispatchCommand(rdesktop.session.connection, "resize1024x768:0");
			assertTrue("reconnected at the new size", resized(scripts));
			// A different Rdp object shows that the session reconnected.
			assertNotSame(connection, rdesktop.session.rdpClient);
			assertEquals(1024, rdesktop.session.sender.canvas.bufferedImage.getWidth());
		} finally {
			rdesktop.disconnect();
		}
	}
}
