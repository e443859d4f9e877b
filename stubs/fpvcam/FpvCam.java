package fpvcam;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stands in for the drone's Wi-Fi camera (the device the app connects to; not available here).
 * It answers the app on a UDP port of 127.0.0.1, one datagram a message, its first byte the kind:
 * from the app 'H' hello (answered with 'I' and the info JSON), 'V' video on, 'v' video off,
 * 'C' control frame, 'J' JSON command; to the app 'I' info, 'F' frame (type 1 JPEG or 2 YUV420
 * (I420), number, width, height as big-endian 1, 4, 2, 2 bytes, then the data), 'J' JSON command,
 * 'S' serial bytes, 'R' raw bytes. While video is on and the app was heard in the last two
 * seconds, it streams the folder's JPEG files (sorted by name, looping, numbered from 1).
 * It prints in hex every control frame and command it gets. Typed lines make it send:
 * "pic" (photo button), "rec 1" / "rec 0" (record button), "srl 00 71" (serial bytes in hex),
 * "raw 01 02" (raw bytes in hex).
 * Usage: java stubs/fpvcam/FpvCam.java port jpegFolder [key=value ...]; info keys (default):
 * fld (1), ready (1), mode (1: the app flies it), mirror (0), flags (0, mirror bits of the main
 * camera: 1 horizontal, 2 vertical), flags2 (0, the other camera), vertical (0), primary (1, the
 * gesture threshold), photo and video (WxH, absent: the app's own size); camera keys: fps (15),
 * yuv (0; 1 sends the images as YUV420). Each frame must fit a datagram (< 64 KB).
 */
public class FpvCam implements Closeable {
    private final DatagramSocket socket;
    private final PrintStream out;
    private final byte[] info;
    private final List<byte[]> frames = new ArrayList<>();
    private final int fps;
    private final Thread receiver = new Thread(this::receive, "FpvCam-receive");
    private volatile SocketAddress app = null;
    private volatile long heardMs = 0;
    private volatile boolean video = false;

    public FpvCam(int port, File folder, PrintStream out, String... options) throws IOException {
        this.out = out;
        Map<String, String> o = new LinkedHashMap<>();
        for (String kv : "fld=1 ready=1 mode=1 mirror=0 flags=0 flags2=0 vertical=0 primary=1 fps=15 yuv=0".split(" "))
            o.put(kv.split("=")[0], kv.split("=")[1]);
        for (String kv : options)
            o.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
        fps = Integer.parseInt(o.remove("fps"));
        boolean yuv = o.remove("yuv").equals("1");
        StringBuilder js = new StringBuilder();
        for (Map.Entry<String, String> e : o.entrySet())
            js.append(js.length() == 0 ? "{" : ",").append('"').append(e.getKey()).append("\":")
                    .append(e.getValue().matches("-?\\d+") ? e.getValue() : '"' + e.getValue() + '"');
        info = js.append('}').toString().getBytes(StandardCharsets.UTF_8);
        File[] files = folder.listFiles((d, n) -> n.toLowerCase().matches(".*\\.jpe?g"));
        if (files == null || files.length == 0)
            throw new IOException("no JPEG files in " + folder);
        Arrays.sort(files);
        for (File f : files) {
            BufferedImage img = ImageIO.read(f);
            byte[] data = yuv ? i420(img) : Files.readAllBytes(f.toPath());
            if (data.length + 10 > 65507)
                throw new IOException(f + " is too large for a datagram");
            ByteBuffer b = ByteBuffer.allocate(data.length + 10).put((byte) 'F').put((byte) (yuv ? 2 : 1)).putInt(0)
                    .putShort((short) img.getWidth()).putShort((short) img.getHeight()).put(data);
            frames.add(b.array());
        }
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        receiver.start();
        new Thread(this::stream, "FpvCam-stream").start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/fpvcam/FpvCam.java <port> <jpegFolder> [key=value ...]");
            System.exit(2);
        }
        FpvCam cam = new FpvCam(Integer.parseInt(args[0]), new File(args[1]), System.out,
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("camera on 127.0.0.1:" + cam.port() + " info " + new String(cam.info, StandardCharsets.UTF_8));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // At the end of the input the camera goes on until it is stopped (Ctrl-C).
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank())
                cam.type(line);
        }
    }

    // One typed line: pic, rec 0|1, srl <hex bytes>, raw <hex bytes>.
    public void type(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].equals("pic")) {
                send('J', "{\"cmd\":1,\"pic\":1}".getBytes(StandardCharsets.UTF_8));
            } else if (w[0].equals("rec") && w.length == 2) {
                send('J', ("{\"cmd\":1,\"rec\":" + Integer.parseInt(w[1]) + "}").getBytes(StandardCharsets.UTF_8));
            } else if (w[0].equals("srl") || w[0].equals("raw")) {
                byte[] body = new byte[w.length - 1];
                for (int i = 1; i < w.length; i++)
                    body[i - 1] = (byte) Integer.parseInt(w[i], 16);
                send(w[0].equals("srl") ? 'S' : 'R', body);
            } else {
                throw new IllegalArgumentException(w[0]);
            }
        } catch (IllegalArgumentException e) {
            out.println("? pic | rec 0|1 | srl <hex bytes> | raw <hex bytes>");
        }
    }

    // The port is free again when this returns.
    @Override
    public void close() {
        socket.close();
        try {
            receiver.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void send(int kind, byte[] body) throws IOException {
        SocketAddress a = app;
        if (a == null) {
            out.println("no app yet");
            return;
        }
        byte[] p = ByteBuffer.allocate(body.length + 1).put((byte) kind).put(body).array();
        socket.send(new DatagramPacket(p, p.length, a));
    }

    private void receive() {
        byte[] buf = new byte[65536];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (!socket.isClosed()) {
            try {
                p.setLength(buf.length);
                socket.receive(p);
                if (p.getLength() < 1)
                    continue;
                app = p.getSocketAddress();
                heardMs = System.currentTimeMillis();
                byte[] body = Arrays.copyOfRange(buf, 1, p.getLength());
                if (buf[0] == 'H')
                    send('I', info);
                else if (buf[0] == 'V' || buf[0] == 'v')
                    video = buf[0] == 'V';
                String name = buf[0] == 'V' ? "video on" : buf[0] == 'v' ? "video off"
                        : buf[0] == 'C' ? "ctrl" : buf[0] == 'J' ? "cmd" : null;
                if (name != null)
                    out.println(name + ":" + hex(body) + (buf[0] == 'J' ? "  " + new String(body, StandardCharsets.UTF_8) : ""));
            } catch (IOException e) {
                if (!socket.isClosed())
                    out.println("receive: " + e);
            }
        }
    }

    private void stream() {
        int n = 0;
        while (!socket.isClosed()) {
            SocketAddress a = app;
            if (video && a != null && System.currentTimeMillis() - heardMs < 2000) {
                byte[] f = frames.get(n % frames.size());
                ByteBuffer.wrap(f).putInt(2, ++n);
                try {
                    socket.send(new DatagramPacket(f, f.length, a));
                } catch (IOException e) {
                    out.println("send: " + e);
                }
            }
            try {
                Thread.sleep(1000 / fps);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format(" %02x", x));
        return s.toString();
    }

    // YUV420 planar (I420), BT.601 full range as in JPEG: the Y plane, then U and V at half width and height.
    private static byte[] i420(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int cw = (w + 1) / 2;
        int ch = (h + 1) / 2;
        byte[] o = new byte[w * h + 2 * cw * ch];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = img.getRGB(x, y);
                int r = c >> 16 & 0xff;
                int g = c >> 8 & 0xff;
                int b = c & 0xff;
                o[y * w + x] = (byte) ((77 * r + 150 * g + 29 * b + 128) >> 8);
                if (x % 2 == 0 && y % 2 == 0) {
                    o[w * h + y / 2 * cw + x / 2] = (byte) (128 + ((-43 * r - 85 * g + 128 * b + 128) >> 8));
                    o[w * h + cw * ch + y / 2 * cw + x / 2] = (byte) (128 + ((128 * r - 107 * g - 21 * b + 128) >> 8));
                }
            }
        }
        return o;
    }
}
