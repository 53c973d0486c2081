package solvotix.tsweb.juergenwagner;

import java.util.concurrent.ConcurrentLinkedQueue;

// browser input events waiting to be sent to the server
public final class InputBuffer extends ConcurrentLinkedQueue<String> {
}
