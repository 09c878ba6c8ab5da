/*
 * Runs a TCP server on port 33233 that accepts one remote PC at a time, relays key and mouse
 * events from bound clients to it, and answers the PC's framed commands. A background thread
 * accepts a connection and passes the socket to a handler, which starts a reader thread and a
 * writer thread. The writer drains mMsgQueue. The reader parses each frame and posts its body to
 * mRemoteCommandHandler. Read or write failures reach mExceptionProcessHandler, which closes the
 * connection, broadcasts the disconnected state and, unless onDestroy has cleared flag, waits for
 * a new connection. isConnected turns true only after the PC sends command 101.
 */
package com.privaria.project.flashgame4.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.privaria.project.flashgame4.Mouse;
import com.privaria.project.flashgame4.updateUtil.Constant;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GameService extends Service{
	private ServerSocket mServerSocket;
	private Socket mConnectedSocket;
	private boolean isConnected = false;
	/**
	 * Outgoing frames. The queue outlives each connection, so anything queued while no writer runs
	 * is sent by the next writer thread.
	 */
	private BlockingQueue<byte[]> mMsgQueue = null;
	/**
	 * Replaced on each accepted connection, and built from the server port and the remote address.
	 */
	public static UDP mUDP;
	/**
	 * Cleared by onDestroy. While it is true, a lost connection makes the exception handler start
	 * a new WaitConnect.
	 */
	private boolean flag  = true;
	
	/**
	 * Binder returned from every onBind. Its stub holds the service only through a weak reference.
	 */
	private final IBinder mBinder = new ServiceStub(this);
	
	@Override
	public void onCreate() {
		super.onCreate();
		logMsg("onCreate");
		mMsgQueue = new LinkedBlockingQueue<byte[]>();
		mServerSocket = null;
		try {
			// If the port cannot be bound, onCreate returns before starting an accept thread, so
			// no connection can ever arrive.
			mServerSocket = new ServerSocket(SERVER_PORT);
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		Thread wait = new Thread(new WaitConnect());
		wait.start();
	}

	@Override
	public void onDestroy() {
		logMsg("onDestroy");

		// Queued like any other outgoing frame; only the writer thread puts it on the wire.
		TCP_MSGPacket packet = new TCP_MSGPacket(Constant.CMD_EXIT, this);
		sendTCPMessage(packet.getByteArray());
		System.out.println("write exit DONE");
		// Must be cleared before the sockets close. Closing makes the reader fail, and the handler
		// restarts WaitConnect only while flag is true.
		flag = false;
		try {
			if(mConnectedSocket!=null){
				mConnectedSocket.close();
				while(!mConnectedSocket.isClosed()){};
				}
			if (mServerSocket != null) {
				// Closing the server socket makes a pending accept throw SocketException, which
				// WaitConnect ignores.
				mServerSocket.close();
				while (!mServerSocket.isClosed()) {}
			}
		} catch (IOException e) {
			e.printStackTrace();
			}
		super.onDestroy();
	}

	private boolean mServiceInUse = false;
	private int mServiceStartId = -1;
	@Override
	public IBinder onBind(Intent intent) {
		logMsg("onBind");
		mServiceInUse = true;
		return mBinder;
	}
	
	@Override
	public void onRebind(Intent intent) {
		logMsg("onRebind");
		mServiceInUse = true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		logMsg("onStartCommand");
		mServiceStartId = startId;
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
	
	@Override
	public boolean onUnbind(Intent intent) {
		logMsg("onUnbind");
		mServiceInUse = false;
		// stopSelf with an id stops the service only if that id matches the latest start request.
		// Returning true makes later binds call onRebind.
		stopSelf(mServiceStartId);
		return true;
	}

	
	private static final int SERVER_PORT = 33233;
	
	private Socket socket;
	/**
	 * Accepts exactly one connection per run; each reconnect starts a new thread with a new
	 * instance.
	 */
	private class WaitConnect implements Runnable{
		@Override
		public void run() {
			try {
				socket = mServerSocket.accept();
				System.out.println("remote ip = "+socket.getInetAddress().toString());
				mUDP = new UDP(SERVER_PORT,socket.getInetAddress());
				// The socket goes to mConnectHandler, so mConnectedSocket is set and the I/O
				// threads are started on the handler's thread rather than here.
				Message msg = mConnectHandler.obtainMessage(0, socket);
				mConnectHandler.sendMessage(msg);
			} catch(SocketException ex){
				
				}catch (IOException e){
                 e.printStackTrace();
				}
		}
	};
	
	/**
	 * Created with the service, so it runs on that thread's looper. Message 0 carries the accepted
	 * socket.
	 */
	private Handler mConnectHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			mConnectedSocket = (Socket)msg.obj;
			logMsg("Connect Server");
			startReadWriteThread();
		}
	};
	
	private void startReadWriteThread(){
		try {
			readThread rd = new readThread(mConnectedSocket.getInputStream());
			Thread read = new Thread(rd);
			read.start();
			logMsg("readThread start");
			
			writeThread wt = new writeThread(mConnectedSocket.getOutputStream());
			// Kept in the field write so that a read failure can interrupt the writer while it is
			// blocked in take().
			write = new Thread(wt);
			write.start();
			logMsg("write Thread start");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	Thread write;
	private class writeThread implements Runnable{
		private OutputStream os;
		
		public writeThread(OutputStream os){
			this.os = os;
		}
		
		@Override
		public void run() {
			try {
				while(true){
					// take() blocks until a frame is queued. Frames are written whole, in queue
					// order.
					byte[] data = mMsgQueue.take();
					if(data==null){
						System.out.println("data == null");
					}
					os.write(data);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Message 0 tells the handler that the write side failed.
				Message msg = mExceptionProcessHandler.obtainMessage(0);
				mExceptionProcessHandler.sendMessage(msg);
				logMsg("writeThread IOException send msg0");
			} catch (InterruptedException e) {
				// An interrupt comes from the read-failure path and simply ends this thread.
				e.printStackTrace();
			}
		}
	}
	
	private class readThread implements Runnable{
		private InputStream is;
		
		public readThread(InputStream is){
			this.is = is;
		}
		@Override
		public void run() {
			
			try {
				// The 8-byte header holds the four ASCII bytes 17WE and then a little-endian
				// 32-bit body length. Partial reads build up in readLen until all 8 bytes are in.
				byte[] buffer = new byte[8];
				int readLen = 0;
				while(true){
					// Asks only for the bytes still missing from the header, so no body bytes end
					// up in buffer.
					int n = is.read(buffer, readLen, buffer.length - readLen);
					// end of stream: the PC has left, as on a read error
					if(n==-1)
						throw new EOFException();
					readLen += n;
						
					if(readLen==buffer.length){
						// A header with other leading bytes is dropped whole, and the next 8 bytes
						// are read as a new header. There is no byte-by-byte resync.
						if(new String(buffer,0,4).equals("17WE")){
							// Example: bytes 4..7 of 0C 00 00 00 give 12, so 12 body bytes follow.
							int msgLen = byte2Int(buffer, 4);
							if(msgLen<0)
								throw new IOException("bad length "+msgLen);
							byte[] buf1 = new byte[msgLen];
							int pos=0;
							// Loops because read may return fewer bytes than asked for. A
							// zero-length body breaks after one read that returns 0.
							while(true){
								int got = is.read(buf1, pos, msgLen-pos);
								if(got==-1)
									throw new EOFException();
								pos += got;
								if(pos==msgLen)
									break;
							}
							// The body goes to the command handler whole, including its leading
							// command id.
							Message msg = mRemoteCommandHandler.obtainMessage(1, buf1);
							mRemoteCommandHandler.sendMessage(msg);
						}
						// Reset after every full header, whether it matched or not.
						readLen = 0;
					}								
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Message 1 marks a read-side failure, including end of stream.
				Message msg = mExceptionProcessHandler.obtainMessage(1);
				mExceptionProcessHandler.sendMessage(msg);
				BC_TCPunconnected();
			}
		}
	};
	

	// little-endian 32-bit int at pos
	private int byte2Int(byte[] bytes, int pos){
		// Each lower byte is masked into its own 8 bits, and the top byte keeps its sign. Example:
		// 01 02 00 00 gives 1 | 0x200 = 513, and FF FF FF FF gives -1. The array must hold at
		// least pos+4 bytes.
		return (bytes[pos] & 0xff) | 
				((bytes[pos + 1] << 8) & 0xff00) | 
				((bytes[pos + 2] << 24) >>> 8) | 
				(bytes[pos + 3] << 24);
	}
	
	/**
	 * What 0 comes from the writer and what 1 from the reader. Both are handled one at a time on
	 * the handler's thread.
	 */
	private Handler mExceptionProcessHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				isConnected = false;
				BC_TCPunconnected();

				try {
					// Closing a socket's input stream closes the socket, which makes the reader
					// fail and post message 1.
					mConnectedSocket.getInputStream().close();
					logMsg("ExceptionProcessHandler write close read");
				
					if(flag){
						logMsg("write restart socket thread pre ");
						Thread wait = new Thread(new WaitConnect());
						wait.start();
						logMsg("write restart socket thread after ");}
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			else if(1==msg.what){
		
				isConnected = false;
				// Interrupting write ends the writer if it is blocked in take().
				write.interrupt();	
				BC_TCPunconnected();
				logMsg("ExceptionProcessHandler read interrupt write");
				// after a failed write, message 0 has closed the socket and waits already
				if(flag && !mConnectedSocket.isClosed()){
					logMsg("read restart socket thread pre");
					try {
						mConnectedSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				Thread wait = new Thread(new WaitConnect());
				wait.start();	
				logMsg("read restart socket thread after");}
			}
		}
	};
	
	public boolean isConnected() {
		logMsg("isConnected");
		return isConnected;
	}

	/**
	 * Key and mouse events are built as UDP_MSGPacket but sent through the TCP queue.
	 */
	public void sendTCPKeyDown(int virtualKeyCode) {
		UDP_MSGPacket packet = new UDP_MSGPacket(UDP.KEYDOWN, virtualKeyCode);
		sendTCPMessage(packet.getByteArray());
	}

	public void sendTCPKeyUp(int virtualKeyCode) {
		UDP_MSGPacket packet = new UDP_MSGPacket(UDP.KEYUP, virtualKeyCode);
		sendTCPMessage(packet.getByteArray());
	}

	public void sendTCPMouseMove(int x, int y) {
		UDP_MSGPacket packet = new UDP_MSGPacket(UDP.MOUSEMOVE, x, y);
		sendTCPMessage(packet.getByteArray());
	}


	/**
	 * Command ids are read from the first 4 body bytes, and each reply is a TCP_MSGPacket with the
	 * same id.
	 */
	private static class REMOTE_COMMAND{
		public static final int CMD_GET_MOBILE_INFO = 100;
		public static final int CMD_SET_UDP_PORT = 101;
		public static final int CMD_START_CONFIG_UI = 102;
		public static final int CMD_STOP_CONFIG_UI = 103;
		public static final int CMD_SEND_UI_FILE = 104;

	}

	/**
	 * Binder stub that forwards each call to the service held in the weak reference.
	 */
	static class ServiceStub extends IGameService.Stub{
		WeakReference<GameService>mService;
		
		ServiceStub(GameService service){
			mService = new WeakReference<GameService>(service);
		}

		@Override
		public boolean isConnected() {
			return mService.get().isConnected();
		}

		@Override
		public void sendTCPKeyDown(int virtualCode) {
			mService.get().sendTCPKeyDown(virtualCode);}
		
		@Override
		public void sendTCPKeyUp(int virtualCode) {
			mService.get().sendTCPKeyUp(virtualCode);}
		

		@Override
		public void sendTCPMouseMove(int x, int y) {
			mService.get().sendTCPMouseMove(x, y);
		}

	}
	
	private Handler mRemoteCommandHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				logMsg("Receive message ");
				byte[] buf = (byte[])msg.obj;
				// Example: a body starting 65 00 00 00 gives 101, which sends a reply and marks
				// the link connected. Unknown ids are ignored.
				int command = byte2Int(buf, 0);
				switch (command) {
				case REMOTE_COMMAND.CMD_GET_MOBILE_INFO:
					responseMobileInfo();
					break;
				case REMOTE_COMMAND.CMD_SET_UDP_PORT:
					responsePortSuccess(buf);
					// This is the only place isConnected becomes true and the connected state is
					// broadcast.
					BC_TCPconnected();
					break;
				case REMOTE_COMMAND.CMD_START_CONFIG_UI:
					responseStartUISuccess();
					break;
				case REMOTE_COMMAND.CMD_STOP_CONFIG_UI:
					responseStopUISuccess();
					break;
				case REMOTE_COMMAND.CMD_SEND_UI_FILE:
					saveUiFiles(buf);
					break;
				default:
					break;
				}
			} catch (IOException e) {
				// An IOException from the file commands is printed, and that frame gets no reply.
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Connected and disconnected states share one broadcast action; receivers tell them apart by
	 * the isConnect extra.
	 */
	private void BC_TCPconnected(){
		isConnected = true;
		Intent intent = new Intent();
		intent.setAction("com.privaria.project.flashgame4.BC_TCPconnected");
		intent.putExtra("isConnect",Constant.TCP_CONNECTED);
		intent.putExtra("IP","");
		intent.putExtra("port",0);
		sendBroadcast(intent);
	}
	
	private void BC_TCPunconnected(){
		isConnected = false;
		Intent intent = new Intent();
		intent.setAction("com.privaria.project.flashgame4.BC_TCPconnected");
		intent.putExtra("isConnect",Constant.TCP_UNCONNECTED);
		sendBroadcast(intent);
	}
	
	private void sendTCPMessage(byte[] msg){
		// The queue has no set capacity, so offer never blocks and fails only at Integer.MAX_VALUE
		// entries.
		if(!mMsgQueue.offer(msg)){
			logMsg("mMsgQueue full");
		}
	}

	private void responseMobileInfo(){
		TCP_MSGPacket packet = new TCP_MSGPacket(REMOTE_COMMAND.CMD_GET_MOBILE_INFO, this);
		sendTCPMessage(packet.getByteArray());
	}
	
	private void responsePortSuccess(byte[] buf){
		TCP_MSGPacket packet = new TCP_MSGPacket(REMOTE_COMMAND.CMD_SET_UDP_PORT, this);
		sendTCPMessage(packet.getByteArray());
	}
	
	private void responseStopUISuccess() throws IOException{
		TCP_MSGPacket packet = new TCP_MSGPacket(REMOTE_COMMAND.CMD_STOP_CONFIG_UI, this);
		sendTCPMessage(packet.getByteArray());
		System.out.println("write StopUI DONE");
		Mouse.finish_config = true;
		
	}
	
	
	
	private void saveUiFiles(byte[] buf) throws IOException {

		// shorter than the command and its 128-byte name: no file to save
		if (buf.length < 132)
			return;
		FileOutputStream out = null;
		// getDir creates the private UI directory again if a start command removed it.
		File dirFile = getDir("UI", MODE_PRIVATE);
		System.out.println("saveUiFiles()------>getDir()done");
		
		// file name is a zero-terminated string starting at offset 4
		int i = 4;
		// The scan stops at offset 127, so a name with no zero byte is cut to 124 bytes. Bytes
		// 128..131 are never read.
		for (; i < 128; i++) {
			if (buf[i] == '\0') {
				break;
			}
		}
		// Decoded with the platform default charset. Example: a.xml followed by a zero gives i = 9
		// and a 5-byte name.
		String filename = new String(buf, 4, i-4);
		System.out.println("saveUiFiles()------>getfilename done="+filename);
		
		try { 
			File file = new File(dirFile, filename);
			// A name that resolves outside the directory, or to the directory itself as an empty
			// name does, fails the check. Nothing is then written or replied.
			if (!isInsideDir(dirFile, file)) {
				System.out.println("saveUiFiles()------>file name outside UI dir="+filename);
				return;
			}
			out =new FileOutputStream(file);
			// Content is everything from offset 132. A 140-byte body writes 8 bytes, and a body of
			// exactly 132 bytes makes an empty file.
			out.write(buf, 132,buf.length-132);
		} catch (FileNotFoundException e) { 
			e.printStackTrace(); 
			// A file that cannot be opened ends here with no reply. Other IOExceptions go up to
			// the command handler after the finally block closes the stream.
			return;
		}finally{
		if (out != null) {
			out.close();
		}
		}
		System.out.println("saveUiFiles()------>saveFile done");
		
		// The reply is queued only after the file has been written and closed.
		TCP_MSGPacket packet = new TCP_MSGPacket(REMOTE_COMMAND.CMD_SEND_UI_FILE, this);
		sendTCPMessage(packet.getByteArray());
		System.out.println("write saveUiFile DONE");
	}
	
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve .. and symbolic links. The added separator stops a sibling whose
		// name merely begins with the directory's name from matching.
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}
	
	private void responseStartUISuccess() throws IOException{
		File dirFile = getDir("UI", MODE_PRIVATE);
		// Deletes the files in the UI directory and then the directory itself, so files from an
		// earlier configuration do not remain. The reply follows in either branch.
		if(dirFile.exists()){
			for(File f : dirFile.listFiles()){
				f.delete();
			}
			dirFile.delete();
			System.out.println("responseStartUISuccess()------>dirFile.delete();");
		}
		else{
			getDir("UI", MODE_PRIVATE);
			System.out.println("responseStartUISuccess()------>getDir()");
		}
		
		TCP_MSGPacket packet = new TCP_MSGPacket(REMOTE_COMMAND.CMD_START_CONFIG_UI, this);
		sendTCPMessage(packet.getByteArray());
		System.out.println("write StartUI DONE");
	}
	
	
	private void logMsg(String log) {
		// All service logging goes out at error level under the tag GameService.
		Log.e("GameService", log);
	}

}
