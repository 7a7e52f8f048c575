/**
 * Holds one queued input event's channel, kind, position and time.
 */
public final class EventSlot {

    public byte channel;
    public byte kind;

    public short x;
    public short y;

    public int time;

    private EventSlot() {
    }

    public EventSlot(EventSlot eventslot) {
        this();
    }
}
