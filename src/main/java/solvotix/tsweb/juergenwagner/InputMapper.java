package solvotix.tsweb.juergenwagner;

// maps browser input to RDP input events
public interface InputMapper {
}
