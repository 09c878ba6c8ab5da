/*
 * Runs a TCP listener on port 33233 inside an Android service and answers framed requests from one
 * client at a time. onStartCommand opens the server socket and starts TCP_Connect on its own
 * thread. That thread accepts a client, reads messages marked "17WE" with a length and body, and
 * dispatches on the command in the body's first 4 bytes. Handled commands answer with a
 * TCP_MSGPacket for the same command. The port command broadcasts the client IP and port, and I/O
 * failures broadcast a disconnect. onDestroy closes the sockets to unblock the thread and clears
 * flag so its loop can end.
 */
package com.privaria.project.flashgame4.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.privaria.project.flashgame4.updateUtil.Constant;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class SocketService extends Service {
	/**
	 * Current client connection; written by the accept thread and closed by onDestroy on the main
	 * thread.
	 */
	Socket socket = null;
	/**
	 * Read by the accept thread while onDestroy may close it from the main thread.
	 */
	volatile ServerSocket serverSocket = null;
	Thread tcpThread;
	/**
	 * Keeps the accept loop running; set true in onStartCommand and false in onDestroy, and
	 * checked only before each accept().
	 */
	volatile boolean flag;
	/**
	 * Client address from the latest accept() and UDP port from the latest port command; both go
	 * into the connected broadcast.
	 */
	String	IP;
	int		port;
	public static final int KEYDOWN = 0,
			KEYUP = 1,
			MOUSEMOVE = 2;
	
	private MyBinder mBinder = new MyBinder();

	/**
	 * getService() hands bound callers this service instance directly.
	 */
	public class MyBinder extends Binder {
		public SocketService getService() {
			return SocketService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("onbind");
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		flag = true;

		try {
			serverSocket = new ServerSocket(33233);
		} catch (IOException e) {
			e.printStackTrace();
			// the port is taken, by this service's own listener when started again
			return super.onStartCommand(intent, flags, startId);
		}

		// The listener thread is started only after the bind above succeeds.
		TCP_Connect mTCP_Connect = new TCP_Connect();
		tcpThread = new Thread(mTCP_Connect);
		tcpThread.start();
		System.out.println("tcp Thread start ");
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		// Closing the client socket makes a blocked read throw, and closing serverSocket makes a
		// blocked accept() throw, so the thread leaves its blocking calls through the catch path.
		try {
			if (socket != null)
				socket.close();
			if (serverSocket != null) {
				serverSocket.close();

				while (!serverSocket.isClosed()) {
					System.out.println("serverSocket is not closed");
				}
			}
			System.out.println("serverSocket is  closed");

		} catch (IOException e) {
			e.printStackTrace();
		}
		flag = false;
		System.out.println("service destroy");
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		System.out.println("unbind");
		return super.onUnbind(intent);
	}
	
	/**
	 * Serves one client at a time: the outer loop accepts, the inner loop reads messages until end
	 * of stream, and the finally block closes that client before the next accept(). inputStream
	 * and outputStream belong to the current client and are used by the helper methods below.
	 */
	class TCP_Connect implements Runnable {
		
		public InputStream inputStream  = null;
		public OutputStream outputStream = null;

		@Override
		public void run() {
			byte[] buf = new byte[4];

			while(true){
				
				if(flag == false){
					break;
				}

				try {
					socket = serverSocket.accept();
					
					IP = socket.getInetAddress().getHostAddress();
					
					inputStream = socket.getInputStream();
					outputStream = socket.getOutputStream();
					
					String str;
					int temp;
					// Scans for the marker in whole 4-byte steps: a group other than "17WE" is
					// printed and skipped, and the next 4 bytes are tried; a clean end of stream
					// leaves this loop without the unconnected broadcast.
					while ((temp = readFully(buf)) != -1) {
						str = new String(buf, 0, temp);
						System.out.println(str);
						if (str.equals("17WE")) {
							if (readFully(buf) == -1)
								break;

							// Length is the body size in bytes, little-endian as byte2int reads
							// it; a negative value goes to the catch path like any I/O failure.
							int length = byte2int(buf);
							System.out.println("length = " + length);
							if (length < 0)
								throw new IOException("bad length " + length);

							byte[] buf1 = new byte[length];
							
							// keep reading until the whole message body has arrived
							if (readFully(buf1) == -1)
								break;
							ProcessMessage(buf1);
						}
					}
				} catch (IOException e) {
					
					e.printStackTrace();
					// Only I/O errors, including a bad length or a socket closed by onDestroy,
					// announce the disconnect; the accept loop then goes round again.
					BC_TCPunconnected();
					System.out.println("TCP unconnect broadcast send");
					
				}finally{
					
					try {
						if(inputStream!=null){
							inputStream.close();
						}
						if(outputStream!=null){
							outputStream.close();
						}
						if(socket != null){
							socket.close();
							while (!socket.isClosed()) {
								System.out.println("Socket is not closed");
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					
				}
			}
	
		}

		/** Reads until b is full; -1 if the stream ends first. */
		private int readFully(byte[] b) throws IOException {
			int n = 0;
			while (n < b.length) {
				// A read may return fewer bytes than asked, so n advances until the array is full;
				// an empty array returns 0 at once.
				int got = inputStream.read(b, n, b.length - n);
				if (got == -1)
					return -1;
				n += got;
			}
			return n;
		}

		/**
		 * Decodes 4 bytes as a little-endian int: res[0] is the lowest byte and res[3] carries the
		 * sign, so {0x10,0x02,0,0} gives 0x0210 = 528 and {0xFF,0xFF,0xFF,0xFF} gives -1.
		 */
		public int byte2int(byte[] res) {

			return (res[0] & 0xff) | ((res[1] << 8) & 0xff00)
					| ((res[2] << 24) >>> 8) | (res[3] << 24);
		}

		/**
		 * The command is the body's first 4 bytes; unknown commands get no reply and the
		 * connection stays open.
		 */
		private void ProcessMessage(byte[] buf) throws IOException {
			int command = byte2int(buf);
			System.out.println("command = " + command);

			switch (command) {
			case Constant.CMD_GET_MOBILE_INFO:
				responseMobileInfo();
				break;
			case Constant.CMD_SET_UDP_PORT:
				responsePortSuccess(buf);
				break;
			case Constant.CMD_START_CONFIG_UI:
				responseStartUISuccess();
				break;
			case Constant.CMD_STOP_CONFIG_UI:
				responseStopUISuccess();
				break;
			case Constant.CMD_SEND_UI_FILE:
				saveUiFiles(buf);
				break;
			default:
				System.out.println("invalid command");
				break;
			}
		}

		private void responseStopUISuccess() throws IOException {
			TCP_MSGPacket tcpMsgPacket = new TCP_MSGPacket(Constant.CMD_STOP_CONFIG_UI,
					SocketService.this);
			outputStream.write(tcpMsgPacket.getByteArray());
			System.out.println("write StopUI DONE");
		}

		/**
		 * Removes the files directly inside the UI directory and then the directory, so a new
		 * upload starts empty; getDir in saveUiFiles makes the directory again.
		 */
		private void responseStartUISuccess() throws IOException {
			File dirFile = getDir("UI", MODE_PRIVATE);
			
			if(dirFile.exists()){
				for(File f : dirFile.listFiles()){
					f.delete();
				}
				dirFile.delete();
				System.out.println("responseStartUISuccess()------>dirFile.delete();");
			}
			else{
				dirFile = getDir("UI", MODE_PRIVATE);
				System.out.println("responseStartUISuccess()------>getDir()");
			}
			
			TCP_MSGPacket tcpMsgPacket = new TCP_MSGPacket(Constant.CMD_START_CONFIG_UI,SocketService.this);
			outputStream.write(tcpMsgPacket.getByteArray());
			System.out.println("write StartUI DONE");
		}

	
		/**
		 * Body bytes 4 to 7 hold the UDP port, little-endian; it is stored before BC_TCPconnected
		 * reads it, so that broadcast carries the new port with the client IP.
		 */
		private void responsePortSuccess(byte[] buf) throws IOException {
			byte[] buf2 = new byte[4];
			buf2[0] = buf[4];
			buf2[1] = buf[5];
			buf2[2] = buf[6];
			buf2[3] = buf[7];
			port = byte2int(buf2);
			System.out.println("port = " + port);
			 
			//send broadcast to UI
			BC_TCPconnected();
			System.out.println("TCP connect broadcast send");
			
			System.out.println("IP,PORT broadcast send");
			
			TCP_MSGPacket tcpMsgPacket = new TCP_MSGPacket(Constant.CMD_SET_UDP_PORT,
					SocketService.this);
			outputStream.write(tcpMsgPacket.getByteArray());
		}

		private void responseMobileInfo() throws IOException {
			System.out.println("responseMobileInfo()");
			TCP_MSGPacket tcpMsgPacket = new TCP_MSGPacket(Constant.CMD_GET_MOBILE_INFO,
					SocketService.this);
			System.out.println("TCP_MSGPacket INFO  new ");
			outputStream.write(tcpMsgPacket.getByteArray());
			System.out.println("write INFO DONE");
		}

		/**
		 * Body layout: command in bytes 0-3, a file name from byte 4 ending at the first zero or
		 * at byte 128, and file contents from byte 132 to the end. A body shorter than 132 bytes,
		 * an unopenable file or a name that leaves the directory gets no reply.
		 */
		private void saveUiFiles(byte[] buf) throws IOException {
			FileOutputStream outStream = null;
			File dirFile = getDir("UI", MODE_PRIVATE);
			System.out.println("saveUiFiles()------>getDir()done");
			// file name is a zero-terminated string starting at byte 4, file data starts at byte 132
			if (buf.length < 132)
				return;
			int offset = 4;
			// For example, name bytes "a.png" followed by a zero stop offset at 9, giving filename
			// "a.png".
			int begin = offset;
			while( offset < 128 && buf[offset] != 0)offset++;
			String filename = new String(buf, begin, offset - begin);
			offset = 132;
			System.out.println("saveUiFiles()------>getfilename done="
					+ filename);

			try {
				File file = new File(dirFile, filename);
				String dirPath = dirFile.getCanonicalPath() + File.separator;
				// Canonical paths resolve ".." and links, so a name like "../x" lands outside the
				// UI directory and is refused; the trailing separator keeps a sibling directory
				// whose name starts with the same text from matching.
				if (file.getCanonicalPath().startsWith(dirPath)) {
					outStream = new FileOutputStream(file);
					outStream.write(buf, offset, buf.length - offset);
				} else {
					System.out.println("saveUiFiles()------>invalid filename");
					return;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			} finally {
				
				if (outStream != null)
					outStream.close();
			}
			System.out.println("saveUiFiles()------>saveFile done");
			
			TCP_MSGPacket tcpMsgPacket = new TCP_MSGPacket(Constant.CMD_SEND_UI_FILE,
					SocketService.this);
			outputStream.write(tcpMsgPacket.getByteArray());
			System.out.println("write saveUiFile DONE");
		}
		
	}

	/**
	 * Both broadcasts use the same action, so receivers tell them apart by isConnect; the
	 * unconnected one carries no IP or port extras.
	 */
	private void BC_TCPconnected(){
		Intent intent = new Intent();
		intent.setAction("com.privaria.project.flashgame4.BC_TCPconnected");
		intent.putExtra("isConnect", Constant.TCP_CONNECTED);
		intent.putExtra("IP", IP);
		intent.putExtra("port", port);
		sendBroadcast(intent);
	}
	
	private void BC_TCPunconnected(){
		Intent intent = new Intent();
		intent.setAction("com.privaria.project.flashgame4.BC_TCPconnected");
		intent.putExtra("isConnect", Constant.TCP_UNCONNECTED);
		sendBroadcast(intent);
	}
	
}
