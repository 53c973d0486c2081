/*
 * Growable byte buffer that keeps full fixed-size chunks in a list plus one partly filled current
 * chunk, so appending never reallocates what is already stored. write appends, toByteArray
 * concatenates everything and empties the buffer, and reset starts over. After toByteArray current
 * is null, so reset must come before the next write.
 */
package solvotix.tsweb.juergenwagner.channel;

import java.util.LinkedList;

public final class ChunkBuffer
{
	public ChunkBuffer()
	{
		this( 8192 );
	}

	// Bytes used in the current chunk.
	private int count;

	private byte[] current;

	private LinkedList chunks;

	// Bytes held in the completed chunks.
	private int filled;

	private int chunkSize;

	/**
	 * Each listed chunk is copied whole, which relies on write moving a chunk to the list only
	 * once count equals chunkSize.
	 */
	public final byte[] toByteArray()
	{
		byte[] result = new byte[filled + count];
		int offset = 0;
		if( chunks != null )
		{
			for( byte[] chunk : (LinkedList<byte[]>) chunks )
			{
				System.arraycopy( chunk, 0, result, offset, this.chunkSize );
				offset += this.chunkSize;
			}
		}
		System.arraycopy( current, 0, result, offset, count );
		current = null;
		if( chunks != null )
		{
			chunks.clear();
			chunks = null;
		}
		return result;
	}

	public final void reset()
	{
		current = new byte[this.chunkSize];
		count = 0;
		filled = 0;
		if( chunks != null )
		{
			chunks.clear();
			chunks = null;
		}
	}

	@Override
	public final String toString()
	{
		// toByteArray empties the buffer: its bytes are written back
		byte[] bytes = this.toByteArray();
		reset();
		write( bytes, 0, bytes.length );
		return new String( bytes );
	}

	public final void write( byte[] element, int elementOffset, int length )
	{
		// With chunkSize 8192, count 8000 and 500 new bytes: 192 bytes fill the current chunk, it
		// is moved to the list (filled 8192), and the remaining 308 start a new chunk with count
		// 308. A write that exactly fills the chunk takes the simple branch.
		if( this.count + length > this.chunkSize )
		{
			int currentLength;
			do
			{
				if( this.count == this.chunkSize )
				{
					if( this.chunks == null )
						this.chunks = new LinkedList();
					this.chunks.addLast( this.current );
					this.current = new byte[this.chunkSize];
					this.filled += this.count;
					this.count = 0;
				}

				currentLength = this.chunkSize - this.count;
				if( length < currentLength )
					currentLength = length;
				System.arraycopy( element, elementOffset, this.current, count, currentLength );
				elementOffset += currentLength;
				count += currentLength;
			}
			while( ( length -= currentLength ) > 0 );
		}
		else
		{
			System.arraycopy( element, elementOffset, this.current, this.count, length );
			count += length;
		}
	}

	public ChunkBuffer( int chunkSize )
	{
		this.chunkSize = chunkSize;
		current = new byte[this.chunkSize];
	}
}
