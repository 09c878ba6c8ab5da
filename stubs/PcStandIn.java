// Stand-in for the PC program that the phone controls: it is not the real one, only a plain
// peer that speaks the protocol GameService reads, so that the app can be tried here.
// Run: java stubs/PcStandIn.java [host] [ui-folder]   (host 127.0.0.1, ui-folder stubs/ui)

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class PcStandIn {
	static final int PORT = 33233;

	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "127.0.0.1";
		File ui = new File(args.length > 1 ? args[1] : "stubs/ui");
		DatagramSocket udp = new DatagramSocket(PORT);
		Thread udpReader = new Thread(() -> {
			byte[] buf = new byte[64];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					udp.receive(p);
				} catch (IOException e) {
					return;
				}
				System.out.println("UDP " + event(le(buf), 8));
			}
		});
		udpReader.setDaemon(true);
		udpReader.start();

		try (Socket socket = new Socket(host, PORT)) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			System.out.println("connected to " + host + ":" + PORT);

			send(out, 100, new byte[0]);
			ByteBuffer info = read(in);
			System.out.println("reply " + info.getInt(0) + ": model " + text(info, 4, 32) + ", IMEI "
					+ text(info, 36, 16) + ", screen " + info.getInt(52) + "x" + info.getInt(56));
			send(out, 101, le(new byte[4]).putInt(0, PORT).array());
			System.out.println("reply " + read(in).getInt(0) + ": UDP port " + PORT + " set");
			send(out, 102, new byte[0]);
			System.out.println("reply " + read(in).getInt(0) + ": configuration started");
			File[] files = ui.listFiles(File::isFile);
			Arrays.sort(files);
			for (File f : files) {
				byte[] data = Files.readAllBytes(f.toPath());
				byte[] body = Arrays.copyOf(f.getName().getBytes(), 128 + data.length);
				System.arraycopy(data, 0, body, 128, data.length);
				send(out, 104, body);
				System.out.println("reply " + read(in).getInt(0) + ": sent " + f.getName() + " (" + data.length + " bytes)");
			}
			send(out, 103, new byte[0]);
			System.out.println("reply " + read(in).getInt(0) + ": configuration finished");

			while (true) {
				ByteBuffer msg;
				try {
					msg = read(in);
				} catch (IOException e) {
					break;
				}
				System.out.println(msg.getInt(0) == 105 ? "TCP 105: the phone exits"
						: "TCP " + event(msg, 0));
			}
		}
		System.out.println("the phone closed the connection");
		udp.close();
	}

	static ByteBuffer le(byte[] b) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}

	static String text(ByteBuffer b, int offset, int length) {
		return new String(b.array(), offset, length).trim();
	}

	/** Names a key or mouse packet whose body starts at start: type 0 press, 1 release, 2 move. */
	static String event(ByteBuffer b, int start) {
		int type = b.getInt(start), a = b.getInt(start + 4), c = b.getInt(start + 8);
		return type == 0 ? "key press " + a : type == 1 ? "key release " + a : type == 2 ? "mouse move " + a + " " + c : "type " + type;
	}

	/** "17WE", the body's length, then the body: the command and the rest. */
	static void send(OutputStream out, int command, byte[] rest) throws IOException {
		ByteBuffer b = le(new byte[12 + rest.length]);
		b.put("17WE".getBytes()).putInt(4 + rest.length).putInt(command).put(rest);
		out.write(b.array());
		out.flush();
		System.out.println("sent command " + command);
	}

	/** Reads one message and gives its body. */
	static ByteBuffer read(DataInputStream in) throws IOException {
		byte[] header = new byte[8];
		in.readFully(header);
		if (!new String(header, 0, 4).equals("17WE")) {
			throw new IOException("not a 17WE message");
		}
		byte[] body = new byte[le(header).getInt(4)];
		in.readFully(body);
		return le(body);
	}
}
