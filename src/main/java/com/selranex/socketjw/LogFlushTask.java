/*
 * Timer task that flushes standard output and error on each run.
 */
package com.selranex.socketjw;

import java.util.TimerTask;

public class LogFlushTask extends TimerTask {
	@Override
	public void run(){
		System.out.flush();
		System.err.flush();
	}
}
