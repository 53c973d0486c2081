/*
 * Walks the updates packed in one server update packet: each header gives the type, fragmentation
 * state, optional compression flags and size, and the body is decompressed through
 * context.decompressor when flagged. Fragments are reassembled, then each update is dispatched by
 * type to the inherited drawing, bitmap, palette and pointer handlers. In native mode with a
 * connection, payloads are also gathered into the blocks and names arrays and queued to
 * context.sender once the packet is done. These arrays are instance state reused on every call.
 */
package solvotix.tsweb.juergenwagner.channel;

import org.jboss.netty.buffer.ChannelBuffer;

import solvotix.tsweb.juergenwagner.ChannelException;
import solvotix.tsweb.juergenwagner.OrderProcessor;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.RdpException;
import solvotix.tsweb.juergenwagner.compression.DecompressException;
import solvotix.tsweb.juergenwagner.nla.NlaException;

public final class RdpOrderHandler
    extends OrderProcessor
{
	/**
	 * Grows to the largest compressed body seen and is never shrunk.
	 */
	private byte[] scratch = new byte[ 20000 ];
	/**
	 * Collects the bytes of a fragmented update from its first piece to its last.
	 */
	private java.io.ByteArrayOutputStream fragments = new java.io.ByteArrayOutputStream();

	public RdpOrderHandler( ChannelTable channel, RdpContext context )
	{
		super( channel, context );
	}

	/**
	 * Filled by context.decompressor: slots 0 and 1 hold byte arrays and slot 2 an int[1] whose
	 * value goes into W.N_RNCO names.
	 */
	private Object[] args = { null, null, new int[1] };

	/**
	 * blocks[i] and names[i] pair a payload with the script call the sender queues alongside it.
	 */
	private Object[] blocks = new Object[ 2000 ];

	private String[] lengths = new String[ 2000 ];
	private String[] names = new String[ 2000 ];

    /**
     * The getters hand out the live arrays, not copies.
     */
    public final Object[] getArgSlots() {
        return args;
    }

    public final Object[] getBlocks() {
        return blocks;
    }

    public final String[] getNames() {
        return names;
    }

    /**
     * In native fastPath mode every type except 2 is checked with readCompressedAck into slot 0
     * and, when that returns a positive count, sent at once through flushSingle.
     */
    public final PacketWriter decodeOrder( PacketWriter p, int length, int flags, int type ) throws DecompressException {
        PacketWriter packet = context.decompressor.decompress(p, length, flags, args);
        if ( context.options.nativeMode && context.connection != null )
        {
            if ( context.fastPath )
              switch ( type )
                    {
                        case 2:
                            break;
                        default:
                            if ( RdpContext.readCompressedAck( args, blocks, names, 0 ) > 0 )
                                flushSingle();
                            break;
                    }
            }
        return packet;
    }

    public final void flushSingle() {
        // Uses slot 0 only, the slot decodeOrder and flushOne give to readCompressedAck, and
        // clears it after building the frame.
        byte[] data = (byte[]) blocks[ 0 ];
        ChannelBuffer frame = context.sender.toChannelBuffer( data, names[ 0 ] );
        blocks[ 0 ] = null;
        context.sender.queueBuffer( frame, 1 );
        
    }

    public final void flushOne( PacketWriter p ) {
        if ( context.options.nativeMode && context.connection != null )
        {
            if ( context.fastPath && RdpContext.readCompressedAck( args, blocks, names, 0 ) > 0 )
                    flushSingle();
        }
    }


	public final void processOrders( PacketWriter packet, boolean compressed )
		throws RdpException, ChannelException, NlaException
	{

        int lastCount = 0;
        int sz = 0;

		if( compressed )
		{
			// The first 8 bytes are skipped, the rest is copied into scratch and passed to
			// decryptor, and the result is written back over the packet from the current position.
			packet.skip( 8 );
			int length = packet.size() - packet.getPosition();
			if( length > scratch.length )
				scratch = new byte[ length ];
			packet.readBytes( scratch, 0, packet.getPosition(), length );
			byte[] decom = decryptor.decrypt( scratch, length );

			packet.writeBytes( decom, 0, packet.getPosition(), decom.length );
		}

		while( packet.getPosition() < packet.getContentEnd() )
		{
			// Cleared per update so a payload left by an earlier decompression is never reused.
			args[ 0 ] = null;
			byte orderControl = (byte) packet.readByte();
			// The control byte's low four bits give the type, bits 4 and 5 the fragmentation state
			// and the top two bits the class; a class with its high bit set has an extra flags
			// byte before the size.
			byte orderType = (byte) ( orderControl & 0xF );
			byte orderClass = (byte) ( ( orderControl >> 6 ) & 0x3 );

			int orderFlags = 0;

			int orderSize;
			if( ( orderClass & 2 ) != 0 )
			{
				orderFlags = packet.readByte();
				orderSize = packet.readShort();
			}
			else
				orderSize = packet.readShort();

			// The next update always starts at orderEnd, so the handlers below need not consume
			// the body exactly.
			int orderEnd = packet.getPosition() + orderSize;
			PacketWriter data = packet;

            boolean hasArgs = false;

			if( ( orderFlags & 0xA0 ) != 0 ) // compressed or flushed
                try
				{
                    // hasArgs marks that data is a separate decompressed packet, released after
                    // dispatch.
                    data = context.decompressor.decompress( packet, orderSize, orderFlags, args );
                    hasArgs = true;
                }
				catch( Exception ex )
				{
					// A failed update is logged and skipped by seeking to orderEnd, so the rest of
					// the packet is still processed.
					ex.printStackTrace( System.out );
					try {packet.seek(orderEnd, context );} catch (Exception e) {}
					continue;
				}



			int fragment = ( orderControl >> 4 ) & 3;
			if( fragment != 0 )
			{
				// fragmented update: FIRST (2) and NEXT (3) are collected, LAST (1) is processed
				if( fragment == 2 )
					fragments.reset();
				// When data is the original packet its body ends at orderEnd; a decompressed
				// packet is taken up to its size.
				fragments.write( data.getData(), data.getPosition(), ( data == packet ? orderEnd : data.size() ) - data.getPosition() );
				// native pass-through: the page's history takes each compressed piece, the whole update goes as it is
				if( hasArgs )
					lastCount += collectCommands( orderSize, data, lastCount );
				// Cleared so the type handlers below do not collect this update a second time.
				hasArgs = false;
				if( fragment != 1 )
				{
					packet.seek( orderEnd, context );
					continue;
				}
				// On the last piece the reassembled bytes replace data, and orderSize becomes
				// their total length for the type dispatch.
				data = new PacketWriter( fragments.toByteArray() );
				orderSize = data.size();
			}

			switch( orderType )
			{
			case 0:

				// A non-positive size skips the update; continue bypasses the release and seek
				// after the switch, so it seeks here itself.
				if( orderSize <= 0 )
				{
					try {packet.seek(orderEnd, context );} catch (Exception e) {}
					continue;
				}
				else
                {

                    // The first 16-bit value of the body is the opType passed to orderDecoder and
                    // written into the W.N_RdpO names.
                    int opType = data.readShort();
                    if ( context.options.nativeMode && context.connection != null )
					{
                        if ( !context.fastPath )
                        {
						    int l = orderSize - 2;
						    if( hasArgs && args[ 0 ] != null )
						    {
							byte[] roughBmp = (byte[]) args[ 0 ];
							byte[] compressedBytes = (byte[]) args[ 1 ];

							// The array is trimmed from the front by the difference between
							// args[1]'s length and the body length: args[1] of 120 bytes,
							// orderSize 102 (l 100) and args[0] of 300 bytes give cropped 20 and a
							// 280-byte block from args[0][20..299].
							int cropped = compressedBytes.length - l;
							byte[] bmp = new byte[ roughBmp.length - cropped ];
							System.arraycopy( roughBmp, cropped, bmp, 0, bmp.length );
							l = bmp.length;

							blocks[ lastCount ] = bmp;
							lengths[ lastCount ] = "W.N_RdpLO(" + l + "," + opType + ",J);";
							names[ lastCount ] = "W.N_RdpO(" + opType + ");";

                            sz += bmp.length;
						    }
						    else
						    {
							if( l > 0 )
							{
								byte[] roughBmp = new byte[ l ];
								data.readBytes( roughBmp, 0, data.getPosition(), l );
								blocks[ lastCount ] = roughBmp;

								lengths[ lastCount ] = "W.N_RdpLO(" + l + "," + opType + ",J);";
								names[ lastCount ] = "W.N_RdpO(" + opType + ");";

                                sz += roughBmp.length;
							}
						}
                        }
                        else {
                                byte[] roughBmp;
                                if ( hasArgs && args[ 0 ] != null )
                                {
                                    // Here the block is args[1] as it is, named with the int from
                                    // args[2].
                                    roughBmp = (byte[]) args[ 1 ];

                                    names[ lastCount ] = "W.N_RNCO(" + ( (int[]) args[ 2 ] )[ 0 ] + ");";
                                    blocks[ lastCount ] = roughBmp;

                                }
                                else
                                {
                                    int l = orderSize - 2;
                                    if( l > 0 )
                                    {
                                        roughBmp = new byte[ l ];
                                        data.readBytes( roughBmp, 0, data.getPosition(), l );
                                        names[ lastCount ] = "W.N_RdpO(" + opType + ");";
                                        blocks[ lastCount ] = roughBmp;
                                    }


                                }
                        }
                        // lastCount advances only when this update actually stored a block.
                        if ( blocks[ lastCount ] != null )
                            lastCount++;
					}
					// the gateway's own surface is kept in native mode too, for page reloads
					orderDecoder.decode( data, opType );
                }
				break;
			case 1:
				if( orderSize <= 0 )
				{
					try {packet.seek(orderEnd, context );} catch (Exception e) {}
					continue;
				}
				else
				{
					// Two bytes after the type are skipped before the payload is captured and
					// handed to processBitmapUpdates.
					data.skip( 2 );

                    if ( context.options.nativeMode && context.connection != null )
                    {
                        if ( !context.fastPath )
                        {
						    int l = orderSize - 2;
						    if( hasArgs && args[ 0 ] != null )
						    {
							byte[] roughBmp = (byte[]) args[ 0 ];
							byte[] compressedBytes = (byte[]) args[ 1 ];

							int cropped = compressedBytes.length - l;
							byte[] bmp = new byte[ roughBmp.length - cropped ];
							System.arraycopy( roughBmp, cropped, bmp, 0, bmp.length );
							l = bmp.length;

							blocks[ lastCount ] = bmp;
							lengths[ lastCount ] = "W.N_RdpLU(" + l + ",J);";
							names[ lastCount ] = "W.N_RdpU();";

                            sz += bmp.length;
						    }
						    else
						    {
							if( l > 0 )
							{
								byte[] roughBmp = new byte[ l ];
								data.readBytes( roughBmp, 0, data.getPosition(), l );
								blocks[ lastCount ] = roughBmp;

								lengths[ lastCount ] = "W.N_RdpLU(" + l + ",J);";
								names[ lastCount ] = "W.N_RdpU();";
                                sz += roughBmp.length;
							}
						    }
                        }
                        else
                            RdpContext.readCompressedUpdate(hasArgs, orderSize - 2, data, args, blocks, names, lastCount );
                        if ( blocks[ lastCount ] != null )
                            lastCount++;
					}
					processBitmapUpdates( data );
				}
				break;

			// The remaining types are gathered for the browser only when decompressed in native
			// fastPath mode, and their handler errors are swallowed so the loop continues.
			case 3:

                        if ( hasArgs )
                            lastCount += collectCommands( orderSize, data, lastCount );
			    break;

			case 6: 

                        if ( hasArgs )
                            lastCount += collectCommands( orderSize, data, lastCount );
					try {
                                           processDefaultPointer();
                                    } catch (Exception e) { }
					break;

			case 2:

				data.skip( 2 );

                        if ( hasArgs )
                            lastCount += collectCommands( orderSize, data, lastCount );

                        try {
                            processPalette( data );
                        } catch (Exception ex) {}


				break;

			case 11:

                        if ( hasArgs )  
                            lastCount += collectCommands( orderSize, data, lastCount );
				try {
                            processNewPointer( data );
                        } catch (Exception e) {}

                                break;


			case 10:

                        if ( hasArgs )
                            lastCount += collectCommands( orderSize, data, lastCount );
                        try {
                            processCachedPointer( data );
                        } catch (Exception ex) {}

                        break;

			case 9:


                        if ( hasArgs )
                            lastCount += collectCommands( orderSize, data, lastCount );


                        try {
                            processColorPointer( data, -1 );

                        } catch (Exception ex) {}
				break;

			case 5:

                        if ( hasArgs )
                            lastCount += collectCommands( orderSize, data, lastCount );


                        try {
                            processNullPointer();
                        } catch (Exception e) {}
				break;

            case 8:
                        if ( hasArgs )
                            lastCount += collectCommands( orderSize, data, lastCount );


				try {
                                    // The two 16-bit values are read from packet, not data, and
                                    // discarded.
                                    packet.readShort();
                                    packet.readShort();
                            } catch (Exception ex) {}
				break;

			default:
				

                        if ( hasArgs )
                            lastCount += collectCommands( orderSize, data, lastCount );

                        System.out.println( "Unimplemented RDP5 opcode " + orderType );



			}

            // Only decompressed packets are released here; the original packet is released once
            // after the loop.
            if ( hasArgs )
                    data.release();

			// Advance to next order
            packet.seek( orderEnd, context );

		}

        // Gathered blocks are queued in one pass after all updates, in their order; the packet
        // given to processOrders is released, so callers must not use it afterwards.
        if ( lastCount > 0 )
            flushBlocks(lastCount,sz);

		packet.release();
		return;
	}

    private int collectCommands( int orderSize, PacketWriter packet, int lastCount )
    {
        // Returns how many blocks readCompressedAck added starting at lastCount, or 0 outside
        // native fastPath mode.
        if ( context.fastPath && context.options.nativeMode && context.connection != null )
        {
            return RdpContext.readCompressedAck( args, blocks, names, lastCount );
        }
        return 0;
    }

    // each update once, in order; zlib at the -B level (0 while the server's compression is passed through)
    private void flushBlocks( int lastCount, int sz )
    {
        for ( int i = 0; i < lastCount; i++ )
        {
            // The slot is nulled before sending so a later flush never resends it.
            byte[] data = (byte[]) blocks[ i ];
            blocks[ i ] = null;
            if ( context.compressionLevel != 0 )
                data = RdpContext.compressWith( data, context );
            context.sender.queueImageBytes( data, names[ i ], 1 );
        }
    }
}
