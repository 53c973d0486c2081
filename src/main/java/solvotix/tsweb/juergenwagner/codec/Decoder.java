package solvotix.tsweb.juergenwagner.codec;

// Turns key names and codes into scancodes for the input handler (keymap; issue 5).
public abstract class Decoder
{
}
