/*
 * The run loop is the only reader of the socket, and it drives the state. The state starts at Ing,
 * moves to Ed on the first valid info message, and moves to Dis when an Ed link stays silent for
 * over two seconds; every change is reported through manager.onState. Every send, the loop's
 * hellos included, is packed by the lxPro instance and queued on the manager's single sender
 * thread, so sends leave in the order they were made. Closing the socket ends the loop, because
 * receive then fails.
 */
package unnamed;

import com.briviLio.lxPro;
import com.briviLio.lxSigPro;

import org.json.JSONException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * One camera at a UDP address. Its thread says hello every half second, reads the camera's
 * messages and hands them to the manager; the link is lost after two silent seconds and found
 * again when the camera answers.
 */
public class FpvDevice implements Runnable {
    public enum State {Ing, Ed, Dis}

    private final FpvManager manager;
    private final InetSocketAddress address;
    private final DatagramSocket socket;
    private final lxPro logic = lxSigPro.getLogicInstance();
    volatile State state = State.Ing;
    /**
     * Replaced only when the camera sends a different info text, and read from other threads
     * through isVertical and the manager.
     */
    volatile FpvManager.Info info = null;

    FpvDevice(FpvManager manager, String host, int port) throws IOException {
        this.manager = manager;
        address = new InetSocketAddress(host, port);
        socket = new DatagramSocket();
        // The short timeout wakes the loop at least every 100 ms, so it can send hellos and check
        // for silence even when nothing arrives.
        socket.setSoTimeout(100);
    }

    public void start() {
        send(lxPro.VIDEO_ON, new byte[0]);
    }

    public boolean isVertical() {
        FpvManager.Info i = info;
        return i != null && i.json.optInt("vertical") == 1;
    }

    void stop() {
        send(lxPro.VIDEO_OFF, new byte[0]);
    }

    // Sends leave the caller's thread: Android refuses network use on the main thread.
    void send(int kind, byte[] body) {
        byte[] p = logic.pack(kind, body);
        manager.sender.execute(() -> {
            try {
                socket.send(new DatagramPacket(p, p.length, address));
            } catch (IOException e) {
                // the link is closed, or the camera is not there yet: the hellos go on
            }
        });
    }

    void close() {
        socket.close();
    }

    @Override
    public void run() {
        // 65536 bytes is large enough for any UDP datagram, so no message is cut short.
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        long helloMs = 0;
        long heardMs = 0;
        while (!socket.isClosed()) {
            long now = lxPro.SystemTimeMs();
            if (now - helloMs >= 500) {
                send(lxPro.HELLO, new byte[0]);
                helloMs = now;
            }
            // Only a connected link can be lost; after Dis, the state stays there until an info
            // message arrives.
            if (state == State.Ed && now - heardMs > 2000) {
                state = State.Dis;
                manager.onState(this, state);
            }
            try {
                // receive shrinks the packet's length to the size of the last datagram, so the
                // length is reset to the whole buffer before every read.
                p.setLength(buf.length);
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                break;
            }
            // Any message counts as a sign of life, not only info messages.
            heardMs = lxPro.SystemTimeMs();
            onPacket(buf, p.getLength());
        }
    }

    private void onPacket(byte[] p, int len) {
        if (len < 1)
            return;
        byte[] body = logic.body(p, len);
        // The first byte picks the kind of message; kinds not listed here are dropped.
        switch (p[0]) {
            case lxPro.INFO:
                String text = new String(body, StandardCharsets.UTF_8);
                // The same text as before means nothing changed, so onInfo fires only on a change.
                // Invalid JSON is dropped and leaves the state as it was.
                if (info == null || !info.toString().equals(text)) {
                    try {
                        info = new FpvManager.Info(text);
                    } catch (JSONException e) {
                        return;
                    }
                    manager.onInfo(this, info);
                }
                if (state != State.Ed) {
                    state = State.Ed;
                    manager.onState(this, state);
                }
                break;
            case lxPro.FRAME:
                manager.onFrame(this, logic.frame(p, len));
                break;
            case lxPro.JSON:
                manager.onCmd(this, new String(body, StandardCharsets.UTF_8));
                break;
            case lxPro.SERIAL:
            case lxPro.RAW:
                manager.onData(this, p[0] == lxPro.SERIAL, body);
                break;
        }
    }
}
