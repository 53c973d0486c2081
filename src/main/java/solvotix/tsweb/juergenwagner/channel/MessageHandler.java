/*
 * Single callback through which an incoming channel packet is processed; KeysetChannel implements
 * it to parse its text commands.
 */
package solvotix.tsweb.juergenwagner.channel;

import java.io.IOException;

import solvotix.tsweb.juergenwagner.ChannelException;
import solvotix.tsweb.juergenwagner.PacketReader;
import solvotix.tsweb.juergenwagner.nla.NlaException;

public interface MessageHandler
{
    public abstract void handle( PacketReader p ) throws IOException, ChannelException, NlaException;
}
