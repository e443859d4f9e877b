/*
 * Holds stick positions, trims and switches in public fields, and turns them into a control frame
 * on each build or buildFld call, so callers set the fields first and build afterwards. Both
 * builders use frame for the header, sticks, flag byte and tail, and fill the checksum last
 * because it covers the bytes written before it. setRollX and setRollY overwrite a stick in a
 * frame that is already built, so fillChecksum has to run again after them.
 */
package unnamed;

// The control frame, sent to the camera about every 50 ms.
// Plain layout (8 bytes): 0x66, aileron, elevator, throttle, yaw, flags, XOR of bytes 1..5, 0x99;
// its stick bytes carry the trims.
// FLD layout (13 bytes): the same first six bytes with the sticks alone, then the trims T, R, A, E,
// a mode byte (speed in bits 0-1, 0x04 headlight, 0x08 hand flow, 0x10 following), XOR of bytes
// 1..10, 0x99.
// Flag bits: 0x01 up, 0x02 down, 0x04 roll, 0x08 back, 0x10 headless, 0x20 gyro check, 0x40 stop.
public class CtrlPacket {
    // A trim at 0 or 1 shifts its stick by this fraction of the full range, down or up.
    private static final float TRIM_RANGE = 0.25f;
    public float throttle = 0.5f;
    public float yaw = 0.5f;
    public float aileron = 0.5f;
    public float elevator = 0.5f;
    public float tTuning = 0.5f;
    public float rTuning = 0.5f;
    public float aTuning = 0.5f;
    public float eTuning = 0.5f;
    public boolean up;
    public boolean down;
    public boolean stop;
    public boolean roll;
    public boolean back;
    public boolean headless;
    public boolean gyroCheck;
    public boolean headlight;
    public boolean handFlow;
    public boolean following;
    public int speed;

    // 0..1 to 0..255 with 0.5 at 0x80, shifted by the trim (0.5 none), clamped.
    private static byte stick(float v, float trim) {
        // For example, v 0.5 with trim 0.5 gives round(127.5) = 128. Trim 1 gives 0.625 x 255,
        // which is 159, and trim 0 gives 96. v 1 with trim 1 reaches 287 and is clamped to 255,
        // which is stored as byte -1.
        return (byte) Math.max(0, Math.min(255, Math.round((v + (trim - 0.5f) * TRIM_RANGE) * 255)));
    }

    private byte[] frame(int len) {
        // Only the 8-byte frame folds the trims into the sticks; the 13-byte frame sends the trims
        // in bytes of their own.
        boolean trimmed = len == 8;
        byte[] f = new byte[len];
        f[0] = 0x66;
        f[1] = stick(aileron, trimmed ? aTuning : 0.5f);
        f[2] = stick(elevator, trimmed ? eTuning : 0.5f);
        f[3] = stick(throttle, trimmed ? tTuning : 0.5f);
        f[4] = stick(yaw, trimmed ? rTuning : 0.5f);
        f[5] = (byte) ((up ? 0x01 : 0) | (down ? 0x02 : 0) | (roll ? 0x04 : 0) | (back ? 0x08 : 0)
                | (headless ? 0x10 : 0) | (gyroCheck ? 0x20 : 0) | (stop ? 0x40 : 0));
        f[len - 1] = (byte) 0x99;
        return f;
    }

    public byte[] build() {
        byte[] f = frame(8);
        fillChecksum(f, 0);
        return f;
    }

    public byte[] buildFld() {
        byte[] f = frame(13);
        // The trims go out on the same 0..255 scale as the sticks, with 0.5 giving 128.
        f[6] = stick(tTuning, 0.5f);
        f[7] = stick(rTuning, 0.5f);
        f[8] = stick(aTuning, 0.5f);
        f[9] = stick(eTuning, 0.5f);
        f[10] = (byte) (speed | (headlight ? 0x04 : 0) | (handFlow ? 0x08 : 0) | (following ? 0x10 : 0));
        fillChecksum(f, 1);
        return f;
    }

    // Both layouts keep aileron in byte 1 and elevator in byte 2.
    public void setRollX(byte[] frame, byte v, int fld) {
        frame[1] = v;
    }

    public void setRollY(byte[] frame, byte v, int fld) {
        frame[2] = v;
    }

    // Both layouts put the XOR of the bytes between the header and it just before the tail.
    public void fillChecksum(byte[] frame, int fld) {
        byte x = 0;
        // For example, an 8-byte frame XORs indices 1..5 into index 6, and a 13-byte frame XORs
        // 1..10 into 11.
        for (int i = 1; i < frame.length - 2; i++) {
            x ^= frame[i];
        }
        frame[frame.length - 2] = x;
    }
}
