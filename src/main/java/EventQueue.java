/**
 * Buffers pointer-style input events in a ring of 20 reused slots shared by the posting thread and
 * the game loop. postEvent shifts coordinates by the view offset, keeps only events inside the
 * region set by setBounds or resetRegion, and fixes up each channel's sequence of kinds before
 * enqueue stores it; pollEvent then copies the oldest slot into slotX, slotY and slotKind for the
 * getters. stateLock guards the ring and its counters, eventLock the region. resetRegion must run
 * before postEvent or refreshAll because it creates the per-channel arrays, and events are stored
 * only after setEnabled(true).
 */
public final class EventQueue {

    private static final Object stateLock = new Object();
    private static final Object eventLock = new Object();
    private static boolean enabled;
    private static int originX;
    private static int originY;
    private static int width;
    private static int height;
    private static int requestedWidth;
    private static int requestedHeight;
    private static final long startTime = System.currentTimeMillis();
    private static int readIndex;
    private static int writeIndex;
    private static EventSlot[] slots;

    private static boolean[] active;
    private static int[] lastX;
    private static int[] lastY;
    private static long[] lastTimes;
    private static boolean forced;
    private static boolean suspended;
    private static boolean locked;
    private static int offsetX;
    private static int offsetY;
    private static int count;

    private static int slotX;

    private static int slotY;

    private static byte slotKind;

    private EventQueue() {
    }

    public static boolean setEnabled(boolean flag) {
        synchronized (stateLock) {
            if (enabled != flag) {
                enabled = flag;
                if (enabled) {
                    // Slots are created once here and enqueue overwrites their fields.
                    slots = new EventSlot[20];
                    for (int i = slots.length - 1; i >= 0; i--) {
                        slots[i] = new EventSlot(null);
                    }

                    clearQueue();
                } else {
                    slots = null;
                    count = 0;
                }
            }
        }
        return true;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * A negative requested size means follow the view, so the region is re-read from BaseScreen
     * before the offset is taken.
     */
    public static void applyOffset() {
        if (requestedWidth < 0 || requestedHeight < 0) {
            setBounds(originX, originY, requestedWidth, requestedHeight);
        }
        setOffset(BaseScreen.instance.viewX, BaseScreen.instance.viewY);
    }

    private static void setOffset(int i, int j) {
        offsetX = i;
        offsetY = j;
    }

    private static boolean setBounds(int i, int j, int k, int l) {
        synchronized (eventLock) {
            requestedWidth = k;
            requestedHeight = l;
            originX = i;
            originY = j;
            // A negative width or height selects the current view size.
            if (k < 0) {
                width = BaseScreen.instance.viewWidth;
            } else {
                width = k;
            }
            if (l < 0) {
                height = BaseScreen.instance.viewHeight;
            } else {
                height = l;
            }
        }
        return true;
    }

    public static boolean pollEvent() {
        // count and suspended are read without the lock as a quick exit; enabled is checked again
        // under it.
        if (count <= 0 || suspended) {
            return false;
        }
        boolean flag = false;
        synchronized (stateLock) {
            if (enabled) {
                EventSlot eventslot;
                eventslot = slots[readIndex];
                slotX = eventslot.x;
                slotY = eventslot.y;
                slotKind = eventslot.kind;
                count--;
                readIndex = (readIndex + 1) % 20;
                flag = true;
            }
        }
        return flag;
    }

    public static void clearQueue() {
        synchronized (stateLock) {
            count = 0;
            // reclaimSlot advances writeIndex before each write, so starting at 19 puts the first
            // event in slot 0.
            writeIndex = 19;
            readIndex = 0;
            slotX = 0;
            slotY = 0;
            slotKind = 0;
        }
    }

    public static int getSlotX() {
        return slotX;
    }

    public static int getSlotY() {
        return slotY;
    }

    public static byte getSlotKind() {
        return slotKind;
    }

    public static void resetRegion() {
        requestedHeight = -1;
        requestedWidth = -1;
        width = BaseScreen.instance.viewWidth;
        height = BaseScreen.instance.viewHeight;
        lastX = new int[1];
        lastY = new int[1];
        lastTimes = new long[1];
        active = new boolean[1];
    }

    public static void postEvent(byte channel, int rawX, int rawY, byte kind, long timestamp) {
        if (locked) {
            return;
        }
        // Only channel 0 is accepted unless forced is set.
        if (!forced) {
            if (channel != 0) {
                return;
            }
        }

        rawX -= offsetX;
        rawY -= offsetY;
        int inside;
        synchronized (eventLock) {
            // A channel whose last event was kind 1 or 2 that leaves the region gets a kind 3
            // clamped to the nearest edge, e.g. x 250 with originX 0 and width 240 becomes 239.
            inside = rawX >= originX && rawY >= originY && rawX < originX + width && rawY < originY + height ? 1 : 0;
            if (inside == 0 && active[channel]) {
                kind = 3;
                if (rawX < originX) {
                    rawX = originX;
                } else if (rawX >= originX + width) {
                    rawX = originX + width - 1;
                }
                if (rawY < originY) {
                    rawY = originY;
                } else if (rawY >= originY + height) {
                    rawY = originY + height - 1;
                }
                inside = 1;
            }
        }

        if (inside == 0) {
            return;
        }
        // An inactive channel drops kind 3 and turns kind 2 into kind 1, so each active run starts
        // with kind 1.
        if (!active[channel]) {
            if (kind == 3) {
                return;
            }
            if (kind == 2) {
                kind = 1;
            }
        }
        // A kind 1 on a still-active channel first closes the old run with a kind 3 at its last
        // position and time.
        if (kind == 1) {
            if (active[channel]) {
                enqueue(channel, lastX[channel], lastY[channel], (byte) 3, lastTimes[channel]);
            }
        }
        enqueue(channel, rawX, rawY, kind, timestamp);
    }

    public static void setSuspended(boolean suspended) {
        EventQueue.suspended = suspended;
    }

    public static void setLocked(boolean locked) {
        EventQueue.locked = locked;
    }

    /**
     * Closes every active run with a kind 3 at its last position, stamped with the current time.
     */
    public static void refreshAll() {
        long l = System.currentTimeMillis();
        for (int i = 0; i < active.length; i++) {
            if (active[i]) {
                enqueue((byte) i, lastX[i], lastY[i], (byte) 3, l);
            }
        }

    }

    private static void enqueue(byte channel, int rawX, int rawY, byte kind, long timestamp) {
        synchronized (stateLock) {
            if (enabled) {
                reclaimSlot();
                count++;
                EventSlot eventslot;
                eventslot = slots[writeIndex];
                eventslot.x = (short) rawX;
                eventslot.y = (short) rawY;
                eventslot.kind = kind;
                eventslot.channel = channel;
                // Times are stored as int milliseconds since the class loaded.
                eventslot.time = (int) (timestamp - startTime);
            }
        }
        // Channel state updates even while the queue is disabled, so run tracking carries on.
        active[channel] = kind == 1 || kind == 2;
        lastX[channel] = rawX;
        lastY[channel] = rawY;
        lastTimes[channel] = timestamp;
    }

    // advances the write position and drops the oldest events when the ring is full
    private static void reclaimSlot() {
        writeIndex = (writeIndex + 1) % 20;
        if (count <= 0 || writeIndex != readIndex) {
            return;
        }
        // When full, the oldest slot goes, but a kind 3 at the head is swapped forward and kept, a
        // kind 1 not directly followed by kind 3 is swapped past its neighbour and kept, and a
        // kind 1 followed by kind 3 is dropped as a pair (i = 2); e.g. head kinds 3, 1, 2 become
        // 2, 3, 1 and the 2 is dropped.
        int i = 1;
        int j = readIndex;
        int k = slots[j].kind;
        boolean flag = false;
        if (k == 3) {
            j = (j + 1) % 20;
            k = slots[j].kind;
            flag = true;
        }
        if (k == 1) {
            int l = (j + 1) % 20;
            if (slots[l].kind == 3) {
                i = 2;
            } else {
                swapSlots(j, l);
            }
        }
        if (flag) {
            if (i == 2) {
                j = (j + 1) % 20;
            }
            swapSlots(readIndex, j);
        }
        readIndex = (readIndex + i) % 20;
        count -= i;
    }

    private static void swapSlots(int i, int j) {
        EventSlot eventslot = slots[i];
        slots[i] = slots[j];
        slots[j] = eventslot;
    }
}
