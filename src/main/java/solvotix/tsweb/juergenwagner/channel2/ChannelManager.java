/*
 * Multiplexes dynamic channels over one static channel. handle decodes each incoming packet's
 * header byte and then, depending on the command, runs the capability handshake, binds create
 * requests to channels registered by name, reassembles fragmented data into a per-channel buffer
 * or closes channels. Bound channels sit in a 32-entry slot array indexed by their id minus the
 * first id the server used. stage moves from 1 to 2 once capabilities are exchanged; a create
 * request that arrives before that exchange triggers it itself. All replies and channel output
 * leave through sendFragments.
 */
package solvotix.tsweb.juergenwagner.channel2;

import java.util.HashMap;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.channel.BaseChannel;
import solvotix.tsweb.juergenwagner.channel.MessageHandler;

public final class ChannelManager extends BaseChannel implements MessageHandler
{
    public RdpContext session;

    private String name;
    private int mode = 0;
    private int stage = 0;
    /**
     * Maps a name to the instance waiting for a create request; a bound instance leaves this map
     * and a new instance of the same class takes its place.
     */
    private HashMap registeredChannels = new HashMap();
    private DynamicChannel[] channelSlots = new DynamicChannel[32];
    /**
     * Stays -1 until the first create request, which sets it to that request's id whatever the
     * outcome of the bind.
     */
    private int baseChannelId = -1;

    public ChannelManager(String channelName, RdpContext sess)
    {
        super(sess);

        session = sess;
        name = channelName;
        stage = 1;

        for (byte k = 0; k < channelSlots.length; k++)
            channelSlots[k] = null;
    }

    @Override
    public final String getName()
    {
        return name;
    }

    @Override
    public final int getFlags()
    {
        return 0xc0800000;
    }

    @Override
    public final void write(PacketReader s)
    {
        // Incoming data is not decoded here; it is handed to session.channelEvents together with
        // this manager.
        session.channelEvents.post(this, s);
    }

    @Override
    public final void close()
    {
        try
        {
            // Pending events are cleared first, and any failure there is ignored so the rest of
            // the cleanup still runs.
            if (session != null)
                session.channelEvents.clear();
        }
        catch (Exception ex)
        {
        }

        if (session != null)
        {
            // The session's display state is reset so it no longer points at a channel that is
            // about to be closed.
            session.displayChannel = null;
            session.dynamicDimensions = false;
        }

        //close and destroy channels
        if (channelSlots != null)
            for (byte k = 0; k < channelSlots.length; k++)
            {
                if (channelSlots[k] != null)
                {
                    channelSlots[k].close();
                    channelSlots[k] = null;
                }
            }
    }

    @Override
    public final void disconnect()
    {
        // close runs first because it reads session and channelSlots, and both are nulled below.
        close();

        session = null;

        if (registeredChannels != null)
            registeredChannels.clear();

        registeredChannels = null;
        channelSlots = null;
    }

    @Override
    public final void handle(PacketReader s)
    {
        // Header byte layout: the high nibble is the command, bits 2-3 are the size code of the
        // length field and bits 0-1 are the size code of the channel id. For example, 0x31 is
        // command 3 with a two-byte id.
        int b0 = s.readByte();
        int cmd = (b0 & 0xf0) >>> 4;
        int chSize = (b0 & 0xc) >>> 2;
        int idSize = b0 & 0x3;
        int channelId = 0;
        int size = 0;
        DynamicChannel ch = null;

        switch (cmd)
        {
            case 5: //recv caps request
                s.advance(1); //skip one byte
                mode = s.readUInt16(); //get mode
                // Versions 2 and 3 carry four more 16-bit values after the version, which are read
                // past; for any other version nothing more is read.
                if (mode == 2 || mode == 3)
                {
                    //skip the remaining caps values
                    s.readUInt16();
                    s.readUInt16();
                    s.readUInt16();
                    s.readUInt16();
                }

                sendCaps(); //send caps back
                stage = 2; //caps handshake completed
                break;

            case 1: //channel create request
                handleCreateRequest(idSize, s);
                break;

            case 2: //first fragment, carries the total size
                // Command 2 starts a fragmented message: a buffer of the announced total size is
                // attached to the channel before this first piece goes to forwardData, which then
                // starts collecting.
                channelId = readValueByType(s, idSize);
                size = readValueByType(s, chSize);

                ch = findChannel(channelId);

                if (ch != null && size >= 0)
                {
                    ch.setBuffer(new PacketWriter(size), size);
                    forwardData(channelId, s);
                }

                break;

            case 3: //data
                channelId = readValueByType(s, idSize);
                forwardData(channelId, s);
                break;

            case 4: //channel close
                channelId = readValueByType(s, idSize);
                ch = findChannel(channelId);

                if (ch != null)
                {
                    ch.close();
                    // Freeing the slot lets a later create request use this id again.
                    channelSlots[channelId - baseChannelId] = null;

                    //the display channel is gone: resizes reconnect again
                    if (session.displayChannel == ch)
                    {
                        session.displayChannel = null;
                        session.dynamicDimensions = false;
                    }
                }

                // The close reply is the header byte plus the id in 1, 2 or 4 bytes, so 5 bytes is
                // the largest size it can need.
                PacketWriter ret = new PacketWriter(5);
                ret.writeByte(0x40 | (channelId > 0xffff ? 2 : (channelId > 0xff ? 1 : 0))); //cbId as writeVarSize writes the id
                writeVarSize(ret, channelId);

                ret.finish();

                try
                {
                    sendFragments(ret);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                break;
            default:
                {
                    // For an unknown command, the rest of the packet is printed byte by byte as
                    // characters.
                    String dump = "";
                    size = s.limit() - s.position();

                    for (int k = 0; k < size; k++)
                        dump += (char)s.readByte();

                    System.out.println("ERROR_INTERNAL_ERROR: " + b0 + ':' + dump);
                }

                break;
        }
    }

    /**
     * Reads 1, 2 or 4 bytes for size codes 0, 1 and anything else, so codes 2 and 3 both read 4
     * bytes.
     */
    private static int readValueByType(PacketReader s, int type)
    {
        int value = 0;

        switch (type)
        {
            case 0:
                value = s.readByte();
                break;

            case 1:
                value = s.readUInt16();
                break;

            default:
                value = s.readUInt32();
                break;
        }

        return value;
    }

    /**
     * Writes data in the fewest of 1, 2 or 4 bytes and returns the size code to put in the header
     * byte; for example 200 gives code 0, 300 gives code 1 and 70000 gives code 2.
     */
    public static int writeVarSize(PacketReader s, int data)
    {
        int lenSize = 0;

        if (data <= 0xff)
        {
            lenSize = 0;
            s.writeByte(data);
        }
        else if (data <= 0xffff)
        {
            lenSize = 1;
            s.writeUInt16(data);
        }
        else
        {
            lenSize = 2;
            s.writeUInt32(data);
        }

        return lenSize;
    }

    private void handleCreateRequest(int idSize, PacketReader s)
    {
        // A create request that arrives before any capability request forces the handshake with
        // version 3, which sendCaps answers as version 2.
        if (stage == 1)
        {
            mode = 3;
            sendCaps();
            stage = 2;

            System.out.println(">>>SERVER DID NOT ASK FOR CAPS, SET 3");
        }

        int pos = s.position();
        // handle has already consumed the header byte, so offset points back at it. The bytes from
        // offset+1 up to pos are the raw id, which is copied unchanged into the reply.
        int offset = pos - 1;
        int channelId = readValueByType(s, idSize);
        pos = s.position();

        //read channel name
        String channelName = "";

        // The channel name runs to the end of the packet, and zero bytes, such as a terminator,
        // are dropped.
        for (int k = 0, l = s.limit() - pos; k < l; k++)
        {
            int b = s.readByte();
            if ((b & 0xff) != 0)
                channelName += (char)b;
        }

        //attempt to bind channel
        int status = bindChannel(channelId, channelName);
        // The reply holds the header byte, the id bytes and a 4-byte status. With a one-byte id,
        // pos - offset is 2 and the buffer holds 6 bytes.
        PacketWriter ret = new PacketWriter(pos - offset + 4);
        // Command 1 is echoed with the request's own id size code, so it matches the copied id
        // bytes.
        ret.writeByte(0x10 | idSize);
        s.setPosition(offset + 1);
        int size = pos - offset - 1;
        s.copyTo(ret, s.position(), ret.position(), size);
        ret.advance(size);
        s.advance(size);

        // Status 0 reports a successful bind; every failure from bindChannel is reported with the
        // one fixed status below.
        if (status == 0)
            ret.writeUInt32(0);
        else
            ret.writeUInt32(0xc0000001);

        ret.finish();

        try
        {
            sendFragments(ret);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void sendCaps()
    {
        //send caps
        PacketWriter ret = new PacketWriter(4);
        // 80 is 0x50, which carries command 5 in the high nibble the way handle decodes headers;
        // the second value is the version, capped at 2.
        ret.writeUInt16(80);
        ret.writeUInt16(Math.min(mode, 2)); //v3 would let the server send compressed data PDUs, which are not read
        ret.finish();

        try
        {
            sendFragments(ret);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public final void registerChannel(DynamicChannel ch)
    {
        try
        {
            // Only the first instance registered under a name is kept; later registrations of the
            // same name are ignored.
            if (registeredChannels.get(ch.name) == null)
                registeredChannels.put(ch.name, ch);
        }
        catch (Exception ex)
        {
        }
    }

    private DynamicChannel findChannel(int channelId)
    {
        // Ids are mapped relative to baseChannelId. An id outside the 32 slots, or a lookup after
        // disconnect, yields null.
        int slot = channelId - baseChannelId;

        if (channelSlots == null || slot < 0 || slot >= channelSlots.length)
            return null;
        else
            return channelSlots[slot];
    }

    private int bindChannel(int channelId, String channelName)
    {
        try
        {
            // The first create request fixes the base even when its name is not registered, so
            // later ids must fall between the base and base + 31.
            if (baseChannelId == -1) baseChannelId = channelId;

            Object obj = registeredChannels.get(channelName);
            if (obj == null)
                return 1;

            if (channelId - baseChannelId < 0 || channelId - baseChannelId >= channelSlots.length)
                return 1;

            // An occupied slot is refused, not replaced.
            if (channelSlots[channelId - baseChannelId] != null)
                return 1;
            else
                channelSlots[channelId - baseChannelId] = (DynamicChannel)obj;

            ((DynamicChannel)obj).open(this, channelId);

            try
            {
                // The bound instance now belongs to its slot and is removed from the map.
                registeredChannels.remove(channelName);
            }
            catch (Exception ex)
            {
            }

            //register a fresh instance for the next request of this name
            try
            {
                // newInstance needs a no-argument constructor. If it throws, the name stays
                // unregistered and later create requests for it fail.
                registeredChannels.put(channelName, ((DynamicChannel)obj).getClass().newInstance());
            }
            catch (Exception ex)
            {
            }

            return 0;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
            return 1;
        }
    }

    private void forwardData(int channelId, PacketReader s)
    {
        // The payload runs from the current position to the reader's length, or to its limit when
        // no length is set.
        int end = (s.getLength() > 0) ? s.getLength() : s.limit();
        int size = end - s.position();
        DynamicChannel ch = findChannel(channelId);

        if (ch == null)
            return;

        PacketWriter buffer = ch.getBuffer();

        if (ch.getBuffer() != null) //collecting a fragmented message
        {
            // A piece that would run past the buffer's limit discards the whole partial message,
            // including the pieces already collected.
            if (buffer.position() + size > buffer.limit())
            {
                ch.setBuffer(null, 0);

                System.out.println("Channel drdync process first: " + ch.name 
                    + " exhaust available size of packet! " 
                    + buffer.limit() + ":"
                    + (buffer.position() + size));

                return;
            }
            else
            {
                s.copyTo(buffer, s.position(), buffer.position(), size);
                buffer.advance(size);

                // Once the announced size is reached, the message is rewound and handed over. The
                // buffer is detached first so the channel's next packet starts fresh; for example,
                // a 3000-byte message arriving as 1596 and 1404 bytes is delivered after the
                // second piece.
                if (buffer.position() >= ch.bufferLimit) //process now
                {
                    buffer.finish();
                    buffer.setPosition(0);

                    ch.setBuffer(null, 0);

                    ch.handleData(buffer);
                }
            }
        }
        else
        {
            // Unfragmented data goes to the channel straight from the incoming reader, positioned
            // at the payload.
            ch.handleData(s);
        }
    }

}
