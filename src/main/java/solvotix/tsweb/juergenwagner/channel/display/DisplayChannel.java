/*
 * Drives a dynamic display-control channel in both directions. Incoming PDUs go through
 * handleData, which reads an 8-byte type/size header and passes type 5 to handleDynDim.
 * handleDynDim records the server's monitor count and, when the session allows it, marks the
 * session as resizable, stores this channel in the session and tells the browser with
 * W.dynDim(true). For outgoing layouts, sendMonitorLayout and sendMonitorLayoutNamed update the
 * session options under stateLock and then call sendMonitorParams. sendMonitorParams builds a
 * type-2 layout PDU and sends it through the ChannelManager in packets of at most 1600 bytes;
 * nothing is sent unless the channel is active.
 */
package solvotix.tsweb.juergenwagner.channel.display;

import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.PacketWriter;
import solvotix.tsweb.juergenwagner.RdpContext;
import solvotix.tsweb.juergenwagner.channel2.DynamicChannel;
import solvotix.tsweb.juergenwagner.channel2.ChannelManager;

/**
 * <p>Implements Microsoft::Windows::RDS::DisplayControl channel.</p>
 * <p>Used to send display layout changes.</p>
 */
public final class DisplayChannel extends DynamicChannel
{
    /**
     * Set from the server's PDU in handleDynDim; sendMonitorParams checks it before sizing the
     * layout.
     */
    private int monitorCount = 16;
    /**
     * A single reused slot: both layout senders overwrite element 0 before each send and pass a
     * count of 1.
     */
    private MonitorParams[] monitorParams = new MonitorParams[1];

    public DisplayChannel()
    {
        this.name = "Microsoft::Windows::RDS::DisplayControl";
    }

    @Override
    public final void handleData(PacketReader s)
    {
        // The readable data ends at the reader's length when one is set, otherwise at its limit.
        // With fewer than 8 bytes left, the 4-byte type and the 4-byte size are not both present,
        // so the PDU is dropped.
        int end = (s.getLength() > 0) ? s.getLength() : s.limit();
        int remaining = end - s.position();

        if (remaining < 8)
        {
            System.out.println("Display Channel: not enought remaining data 8");
            return;
        }

        int type = s.readUInt32();

        //skip size
        s.readUInt32();

        // Only type 5 is acted on; any other type is logged and ignored.
        switch (type)
        {
            case 5:
                handleDynDim(s);
                break;

            default:
                System.out.println("Type not recognized! " + type);
                break;
        }
    }

    private void handleDynDim(PacketReader s)
    {
        int end = (s.getLength() > 0) ? s.getLength() : s.limit();
        int remaining = end - s.position();

        // After the 8-byte header, 12 bytes (three 32-bit values) are needed: the monitor count
        // followed by two values that are read and discarded.
        if (remaining < 12)
        {
            System.out.println("Display Channel: not enought remaining data 12");
            return;
        }

        monitorCount = s.readUInt32();

        //skip the two remaining caps values
        s.readUInt32();
        s.readUInt32();

        //trigger dynamic resizing on the browser side and remember this channel in the session
        if (monitorCount > 0 && manager != null && manager.session != null && manager.session.connection != null && manager.session.displayChannelEnabled)
        {
            // Both fields are set together under stateLock so readers of the session see them
            // change as a pair; ChannelManager clears both again when this channel or the manager
            // closes.
            synchronized (manager.session.stateLock)
            {
                manager.session.dynamicDimensions = true;
                manager.session.displayChannel = this;
            }

            // The script is sent outside the lock. If the count is 0 or less, or the session,
            // connection or display option is missing, both the session update and this script are
            // skipped.
            manager.session.connection.sendScript("W.dynDim(true);", false);
        }
    }

    /**
     * Stores the desktop and physical sizes and the device id and name in the session options,
     * then sends a one-monitor layout. Returns false without changing anything when the channel is
     * not active.
     */
    public final boolean sendMonitorLayoutNamed(int width, int height, RdpContext session, String deviceId, int pwidth, String devName, int pheight)
    {
        if (!active) return false;

        // The PDU carries width and height as both the pixel size and the physical size; pwidth
        // and pheight go only into the session options.
        monitorParams[0] = new MonitorParams(1, 0, 0, width, height, width, height, 0, 1, 1);

        synchronized (session.stateLock)
        {
            // The cursor is flagged hidden in the same locked step as the size change.
            session.cursorHidden = true;

            session.options.physicalWidth = pwidth;
            session.options.physicalHeight = pheight;
            session.options.deviceId = deviceId;
            session.options.deviceName = devName;
            session.options.desktopWidth = width;
            session.options.desktopHeight = height;
        }

        sendMonitorParams(1, monitorParams);

        return true;
    }

    /**
     * Works like sendMonitorLayoutNamed but leaves physical width, device id and device name in
     * the options unchanged.
     */
    public final boolean sendMonitorLayout(int width, int height, RdpContext session, int pheight)
    {
        if (!active) return false;

        monitorParams[0] = new MonitorParams(1, 0, 0, width, height, width, height, 0, 1, 1);

        synchronized (session.stateLock)
        {
            session.cursorHidden = true;

            session.options.physicalHeight = pheight;
            session.options.desktopWidth = width;
            session.options.desktopHeight = height;
        }

        sendMonitorParams(1, monitorParams);
        return true;
    }

    /**
     * Serialises monitorCount entries of monitorData into one layout PDU and sends it over this
     * channel's id through manager.
     */
    private void sendMonitorParams(int monitorCount, MonitorParams[] monitorData)
    {
        if (!active) return;

        //a monitor count of zero or less from the server replaces the requested count
        if (this.monitorCount <= 0) monitorCount = this.monitorCount;

        //build monitor structure
        int capacity = 16 + monitorCount * 40;
        // The PDU is a 16-byte header plus 40 bytes (ten 32-bit values) per monitor. For one
        // monitor capacity is 16 + 40 = 56, and that same value is written as the total size.
        PacketWriter buffer = new PacketWriter(capacity);

        buffer.writeUInt32(2); //pdu type
        buffer.writeUInt32(capacity); //total size of pdu

        buffer.writeUInt32(40); //monitor params data size
        buffer.writeUInt32(monitorCount);

        for (int k = 0; k < monitorCount; k++)
        {
            //even pixels for width ensurance
            //range restrict
            monitorData[k].width -= (monitorData[k].width % 2);
            // Width is first made even, then clamped to 200..8192; for example 1367 becomes 1366
            // and 150 becomes 200. Height is only clamped. The adjusted values are written back
            // into monitorData itself.
            if (monitorData[k].width < 200)
                monitorData[k].width = 200;
            if (monitorData[k].width > 8192)
                monitorData[k].width = 8192;
            if (monitorData[k].width % 2 != 0)
                monitorData[k].width--;

            if (monitorData[k].height < 200)
                monitorData[k].height = 200;
            if (monitorData[k].height > 8192)
                monitorData[k].height = 8192;

            // Fields are written in MonitorParams declaration order, which gives the ten 32-bit
            // values per monitor declared as 40 in the header.
            buffer.writeUInt32(monitorData[k].flags);
            buffer.writeUInt32(monitorData[k].left);
            buffer.writeUInt32(monitorData[k].top);

            buffer.writeUInt32(monitorData[k].width);
            buffer.writeUInt32(monitorData[k].height);

            buffer.writeUInt32(monitorData[k].physicalWidth);
            buffer.writeUInt32(monitorData[k].physicalHeight);

            buffer.writeUInt32(monitorData[k].orientation);
            buffer.writeUInt32(monitorData[k].desktopScale);
            buffer.writeUInt32(monitorData[k].deviceScale);
        }

        buffer.finish();

        //send the pdu over the dynamic channel in packets of at most 1600 bytes
        if (this.manager != null)
        {
            // Nothing is sent without a manager or while channelId is -1.
            ChannelManager target = manager;
            int id = channelId;

            if (id != -1)
            {
                if (buffer != null)
                    buffer.setPosition(0);

                // Byte 0 of each packet is reserved for the header byte. That byte is written only
                // after writeVarSize shows how many bytes the id takes: the low two bits hold that
                // size code and the high nibble holds the command.
                PacketWriter packet = new PacketWriter(1600);
                packet.setPosition(1);
                int idSize = ChannelManager.writeVarSize(packet, id);
                int headerEnd = packet.position();

                if (capacity == 0 || buffer == null)
                {
                    packet.setPosition(0);
                    packet.writeByte(0x40 | idSize);
                    packet.setPosition(headerEnd);
                    packet.finish();

                    try
                    {
                        target.sendFragments(packet);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    return;
                }

                //fits into a single data packet
                if (capacity <= 1600 - headerEnd)
                {
                    // With a one-byte id the header takes 2 bytes, so a PDU of up to 1598 bytes
                    // goes out as one command-3 packet; the 56-byte one-monitor layout always
                    // fits.
                    packet.setPosition(0);
                    packet.writeByte(0x30 | idSize);
                    packet.setPosition(headerEnd);
                    buffer.copyTo(packet, buffer.position(), packet.position(), capacity);
                    packet.advance(capacity);
                    packet.finish();

                    try
                    {
                        target.sendFragments(packet);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    return;
                }

                //first fragment carries the total size
                int lengthSize = ChannelManager.writeVarSize(packet, capacity);
                // A larger PDU starts with a command-2 packet. This packet adds the total length
                // after the id, puts the length's size code in bits 2-3 of the header and fills
                // the rest with the first chunk.
                int firstEnd = packet.position();
                packet.setPosition(0);
                packet.writeByte(0x20 | idSize | lengthSize << 2);
                packet.setPosition(firstEnd);
                int chunk = 1600 - firstEnd;
                buffer.copyTo(packet, buffer.position(), packet.position(), chunk);
                packet.advance(chunk);
                packet.finish();
                // Advancing the source buffer makes each later copy start where the previous chunk
                // ended.
                buffer.advance(chunk);
                int left = capacity - chunk;

                try
                {
                    target.sendFragments(packet);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                // Remaining bytes go out as command-3 packets of at most 1600 bytes. For example,
                // with a one-byte id, 3000 bytes split into a first chunk of 1596 (after header,
                // id and a 2-byte length) and a second chunk of 1404.
                while (left > 0)
                {
                    PacketWriter next = new PacketWriter(1600);
                    next.setPosition(1);
                    int nextIdSize = ChannelManager.writeVarSize(next, id);
                    int nextHeaderEnd = next.position();
                    next.setPosition(0);
                    next.writeByte(0x30 | nextIdSize);
                    next.setPosition(nextHeaderEnd);

                    int part = left;
                    if (left > 1600 - nextHeaderEnd)
                        part = 1600 - nextHeaderEnd;

                    buffer.copyTo(next, buffer.position(), next.position(), part);
                    next.advance(part);
                    next.finish();
                    buffer.advance(part);
                    left -= part;

                    try
                    {
                        // A failed send is printed, and the loop continues with the next fragment.
                        target.sendFragments(next);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
