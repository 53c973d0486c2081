package solvotix.tsweb.juergenwagner;

// graphics settings of a session (holder)
public final class RdpGraphics {
}
