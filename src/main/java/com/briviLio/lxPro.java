/*
 * Builds and parses the camera's datagrams. pack prefixes a body with its kind byte and body
 * strips that byte again. frame reads the ten-byte header of a FRAME datagram into an lgFrameInFo,
 * together with a copy of the payload. The nested classes hold the JSON key names and command ids
 * used in JSON messages. Apart from the licence string the class keeps no state, so one instance
 * can serve any thread.
 */
package com.briviLio;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The camera protocol's logic. One UDP datagram a message, its first byte the kind:
 * app to camera HELLO, VIDEO_ON, VIDEO_OFF, CTRL (a control frame), JSON (a command);
 * camera to app INFO (JSON), FRAME (type, number, width, height, bytes), JSON, SERIAL, RAW.
 */
public class lxPro {
    public static final int HELLO = 'H';
    public static final int VIDEO_ON = 'V';
    public static final int VIDEO_OFF = 'v';
    public static final int CTRL = 'C';
    public static final int JSON = 'J';
    public static final int INFO = 'I';
    public static final int FRAME = 'F';
    public static final int SERIAL = 'S';
    public static final int RAW = 'R';
    // kind 1, type 1, number 4, width 2, height 2 (big-endian)
    private static final int FRAME_HEAD = 10;
    private final String mLicence;

    public lxPro(String strLicence) {
        mLicence = strLicence;
    }

    public static long SystemTimeMs() {
        return System.currentTimeMillis();
    }

    public byte[] pack(int kind, byte[] body) {
        // The packet is one byte longer than the body; kind keeps only its low byte.
        byte[] p = new byte[body.length + 1];
        p[0] = (byte) kind;
        System.arraycopy(body, 0, p, 1, body.length);
        return p;
    }

    public byte[] body(byte[] p, int len) {
        // len is the received length, which may be less than the buffer's size; bytes 1..len-1 are
        // copied.
        return Arrays.copyOfRange(p, 1, len);
    }

    // Null when the datagram is too short to be a frame.
    public lgFrameInFo frame(byte[] p, int len) {
        if (len < FRAME_HEAD)
            return null;
        // Reads the nine header bytes after the kind byte; the buffer's position starts at 1.
        ByteBuffer b = ByteBuffer.wrap(p, 1, FRAME_HEAD - 1);
        lgFrameInFo f = new lgFrameInFo();
        f.FrameType = b.get();
        f.FrameNum = b.getInt();
        // Masked to 0..65535, so sizes above 32767 do not turn negative.
        f.W = b.getShort() & 0xffff;
        f.H = b.getShort() & 0xffff;
        // The payload is everything after the header up to len, and is empty when len is exactly
        // 10.
        f.FrameBuf = Arrays.copyOfRange(p, FRAME_HEAD, len);
        return f;
    }

    public static class lgFrameInFo {
        public int W;
        public int H;
        // 0 none, 1 JPEG, 2 raw YUV420 (I420: Y plane, then U, then V at half width and height)
        public int FrameType;
        public byte[] FrameBuf;
        public int FrameNum;
    }

    public static class lxCmd {
        public static String keyCmd() {
            return "cmd";
        }
    }

    // The camera's report of its buttons: {"cmd":1,"pic":1} or {"cmd":1,"rec":0/1}.
    public static class lgDevCbk {
        public static int getKId() {
            return 1;
        }

        public static String keyDevCbkPic() {
            return "pic";
        }

        public static String keyDevCbkRec() {
            return "rec";
        }
    }

    // The app's settings to the camera: {"cmd":2, key: value}.
    public static class lgStrSet {
        public static int getKId() {
            return 2;
        }
    }
}
