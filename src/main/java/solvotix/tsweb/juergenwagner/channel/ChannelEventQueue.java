/*
 * Queues handler and packet pairs and runs each handler in posting order on one daemon thread,
 * which post starts only when no worker is set. clear empties the queue and unsets the worker, so
 * the running thread finds it is no longer the worker and returns, and the next post starts a
 * fresh thread. A handler's exception is printed and the loop goes on.
 */
package solvotix.tsweb.juergenwagner.channel;

import java.util.LinkedList;

import solvotix.tsweb.juergenwagner.PacketReader;

// Per-session queue that hands channel messages to their handler on a worker thread.
public final class ChannelEventQueue
	implements Runnable
{
	private final LinkedList<Object[]> events = new LinkedList<Object[]>();

	private Thread worker = null;

	public final void post( MessageHandler handler, PacketReader packet )
	{
		synchronized ( events )
		{
			events.add( new Object[] { handler, packet } );
			if ( worker == null )
			{
				worker = new Thread( this, "channel events" );
				worker.setDaemon( true );
				worker.start();
			}
			events.notifyAll();
		}
	}

	// drops the pending messages and lets the worker end
	public final void clear()
	{
		synchronized ( events )
		{
			events.clear();
			worker = null;
			events.notifyAll();
		}
	}

	@Override
	public final void run()
	{
		while ( true )
		{
			Object[] event;
			synchronized ( events )
			{
				while ( events.isEmpty() && worker == Thread.currentThread() )
				{
					try
					{
						events.wait();
					}
					catch ( InterruptedException ex )
					{
						return;
					}
				}
				// Also reached when clear unset this thread or a later post installed a new
				// worker; pending events are then left for the new one.
				if ( worker != Thread.currentThread() )
					return;
				event = events.removeFirst();
			}
			try
			{
				( (MessageHandler) event[ 0 ] ).handle( (PacketReader) event[ 1 ] );
			}
			catch ( Exception ex )
			{
				ex.printStackTrace( System.out );
			}
		}
	}
}
