package solvotix.tsweb.juergenwagner;

// per-session protocol state (holder, filled by the RDP layers)
public final class SessionState {
}
