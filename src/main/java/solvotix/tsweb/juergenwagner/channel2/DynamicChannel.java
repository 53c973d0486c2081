/*
 * Base class for a dynamic channel. The manager calls open to bind an id and mark the channel
 * active, subclasses take payloads in handleData, and close unbinds it again. A PacketWriter
 * buffer and its limit can be attached in between through setBuffer.
 */
package solvotix.tsweb.juergenwagner.channel2;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.PacketWriter;

public abstract class DynamicChannel
{
    private PacketWriter buffer = null;

    public boolean active = false;
    public ChannelManager manager = null;

    public String name = null;
    public int channelId = -1;
    public int bufferLimit = 0;

    public final void open(ChannelManager m, int channelId)
    {
        manager = m;
        this.channelId = channelId;
        // Dropping the buffer keeps a reopened instance from seeing an earlier one; name and
        // bufferLimit keep their old values.
        this.buffer = null;

        active = true;
    }

    public final PacketWriter getBuffer()
    {
        return buffer;
    }

    public final void setBuffer(PacketWriter messageBuffer, int bufferLimit)
    {
        buffer = messageBuffer;
        this.bufferLimit = bufferLimit;
    }

    public abstract void handleData(PacketReader s);

    public final void close()
    {
        manager = null;
        buffer = null;
        channelId = -1;

        active = false;
    }
}
