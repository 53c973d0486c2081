package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * A registered route (the values of NSIOServer.contentHandlers), the punycode label encoder,
 * and the upload and list responders under /socket.io/.
 */
public class ContentHandler {

	private final String key;

	private volatile Object[] route;

	public ContentHandler(String key, Object[] route) {
		this.key = key;
		this.route = route;
	}

	public Object[] getRoute() {
		return this.route;
	}

	public void setRoute(Object[] route) {
		this.route = route;
	}

	// RFC 3492 punycode of one label, without "xn--"; basic code points are followed by '-', so a pure ASCII label gains a trailing '-'
	public static String encodePunycode(String input) {
		int[] cps = input.codePoints().toArray();
		StringBuilder output = new StringBuilder();

		for(int i = 0; i < cps.length; ++i) {
			if(cps[i] < 0x80) {
				output.append((char) cps[i]);
			}
		}

		int basic = output.length();
		int handled = basic;

		if(basic > 0) {
			output.append('-');
		}

		int n = 128;
		int delta = 0;
		int bias = 72;

		while(handled < cps.length) {
			int m = Integer.MAX_VALUE;
			for(int i = 0; i < cps.length; ++i) {
				if(cps[i] >= n && cps[i] < m) {
					m = cps[i];
				}
			}

			delta += (m - n) * (handled + 1);
			n = m;

			for(int i = 0; i < cps.length; ++i) {
				if(cps[i] < n) {
					++delta;
				}
				if(cps[i] == n) {
					int q = delta;
					for(int k = 36; ; k += 36) {
						int t = k <= bias ? 1 : (k >= bias + 26 ? 26 : k - bias);
						if(q < t) {
							break;
						}
						output.append(punycodeDigit(t + (q - t) % (36 - t)));
						q = (q - t) / (36 - t);
					}
					output.append(punycodeDigit(q));
					bias = adaptBias(delta, handled + 1, handled == basic);
					delta = 0;
					++handled;
				}
			}

			++delta;
			++n;
		}

		return output.toString();
	}

	private static char punycodeDigit(int d) {
		return (char) (d < 26 ? 'a' + d : '0' + d - 26);
	}

	private static int adaptBias(int delta, int numPoints, boolean firstTime) {
		delta = firstTime ? delta / 700 : delta / 2;
		delta += delta / numPoints;

		int k = 0;
		while(delta > 455) {
			delta /= 35;
			k += 36;
		}

		return k + 36 * delta / (delta + 38);
	}

	public static void handleUpload(ChannelHandlerContext ctx, HttpRequest request, String uri) {
		throw new UnsupportedOperationException("not done yet: /socket.io/upload");
	}

	public static void handleList(ChannelHandlerContext ctx, HttpRequest request, String uri) {
		throw new UnsupportedOperationException("not done yet: /socket.io/list");
	}
}
