/*
 * Two public longs, both 0 until the caller sets them.
 */
package org.jboss.netty.example.http.a;

// Byte range of a request, both ends inclusive
public final class ByteRange {

	public long start = 0;

	public long end = 0;

	public ByteRange() {
	}
}
