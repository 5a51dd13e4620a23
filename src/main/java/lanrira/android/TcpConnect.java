/*
 * Keeps a control channel to a gateway alive over a TLS socket. ssl_connect opens the socket into
 * the shared socket field. lanrira_ctrl_channel_init then sends a GET request carrying the session
 * cookie, waits in receiveReslist for an HTTP 200 answer and its first binary message, and blocks
 * in receivePing reading the gateway's ping messages. receivePing starts two timers: one writes
 * client keepalives on the socket, and the other calls tcp_exit if no usable ping arrives in time.
 * tcp_exit is called from the reading thread and both timer threads; it clears isRead, closes the
 * socket and cancels both timers, and failure paths copy Error_info into err_ret.
 */
package lanrira.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

public class TcpConnect {
	
	private String tag = "TcpConnect";
	
	/**
	 * Filled from the 8-byte message header that both receive methods parse: version, status,
	 * 16-bit msg_type, flags, num and 16-bit msg_len, read in ByteBuffer's default big-endian
	 * order; single bytes are sign-extended into the int.
	 */
	int flags;
	int num;
	int msg_len;
	int version;
	int status;
	int msg_type;
	Socket socket;
	/**
	 * Filled from a server ping body; receivePing derives the watchdog period from Interval times
	 * Threshold seconds.
	 */
	int Type;
	int Length;
	int Interval;
	int Threshold;
	int IdleTimeout;
	int ConnectTimeout;
	/**
	 * Loop condition of receivePing; it is cleared by tcp_exit and by ClientPingTask from timer
	 * threads, so the loop stops once the pending read returns.
	 */
	public boolean isRead = false;
	boolean istimeout = false;
	public Timer ser_timer;
	public Timer tcp_timer;
	int first = 1;
	
	/**
	 * In receivePing, msg_type values are compared against server_ping, and flags values against
	 * user_delete and server_close.
	 */
	public int client_ping = 0x0101;
	public int server_ping = 0x0201;
	public int client_close = 0x80;
	public int server_close = 0x02;
	public int user_delete = 0x01;
	
	/**
	 * Set to Error_info on failure paths so a caller can read it through getErrorret after a false
	 * return.
	 */
	public String err_ret = null;
	public String Error_info = "";
	
	/**
	 * While false, log writes nothing.
	 */
	boolean debugMode = false;
	
	public void log(String text){
		if(debugMode){
			Log.d(tag, text);
		}
	}
	
	Context context;
	String user;
	String gatewayip;
	/**
	 * user and gatewayip only select the stored rows that clearUserInfo deletes.
	 */
	public TcpConnect(Context context,String user,String gatewayip){
		this.context = context;
		this.user = user;
		this.gatewayip = gatewayip;
	}
	
	public void setIsread(boolean isread)
	{
		isRead = isread;
	}
	
	public boolean getIsread()
	{
		return isRead;
	}
	
	public String getErrorret()
	{
		return err_ret;
	}
	
	public void setErrorret(String error)
	{
		err_ret = error;
	}
	
	/**
	 * ssl_connect must succeed first, since it stores the socket that lanrira_ctrl_channel_init
	 * then writes to and reads from; port is parsed as a decimal number.
	 */
	public boolean lanrira_create_ctrl_channel(String gateway,String port,String cookie) 
	{		
		if(!ssl_connect(gateway,port)) {
			log("");
			err_ret = Error_info;
			return false;
		}
		else
		{
			return lanrira_ctrl_channel_init(socket,cookie);
		}
	}
	
	
	/**
	 * 客户端资源校验,发请求
	 */
	public boolean lanrira_ctrl_channel_init(Socket socket,String cookie){
		
		try {
			//HTTP头
			String requestline = "GET /tcpaccess/resource?clt_type=java&ver=1.0 HTTP/1.0\r\n" +
							"Cookie:" + cookie +"\r\n\r\n";
			// the cookie is a session secret and stays out of the log
			log("the tcp ctrl request:" + requestline.substring(0, requestline.indexOf("Cookie:")));
			//发送请求报文
			BufferedWriter out = new BufferedWriter
					(new OutputStreamWriter(
							socket.getOutputStream()));
			// BufferedWriter over OutputStreamWriter encodes the request with the platform default
			// charset.
			out.write(requestline);
			// flushed, not closed: closing the stream would close the socket before the answer
			out.flush();
			
			//接收应答数据
			DataInputStream input = new DataInputStream
					(socket.getInputStream());
			// Both steps read the same input stream in order, so the resource answer has to be
			// consumed before ping parsing starts.
			if( !receiveReslist(input,socket))
			{
				log("receive resouce failed...");
				input.close();
				tcp_exit();
				err_ret = Error_info;
				return false;
			}
			
			// receivePing blocks this thread for the life of the channel and returns only after
			// its loop ends.
			if(!receivePing(input,socket))
			{
				input.close();
				tcp_exit();
				err_ret = Error_info;
				return false;
			}			
			
		} catch (IOException e) {
			log("");
			e.printStackTrace();
		}
		// Reached once the ping loop finishes or an IOException is caught, so every path out of
		// this method ends with tcp_exit and false.
		tcp_exit();
		err_ret = Error_info;
		return false;
	}
	
	
	/**
	 * 接收ping报文
	 * @param input
	 * @param socket
	 * @throws SocketException 
	 */
	public boolean receivePing(DataInputStream input,Socket socket) throws SocketException{
		
			byte data[] = new byte[4096];
			
			// The first keepalive goes out 10 s after the loop starts, then one every 15 s, on
			// ser_timer's own thread.
			ser_timer = new Timer();
			ser_timer.schedule(new ClientPingTask(), 10000, 15*1000);
			
			// Until the first ping body arrives, the watchdog fires after 70 s and then every
			// second; each firing calls tcp_exit, whose socket close ends the blocking read below.
			int period = 70*1000;
			tcp_timer = new Timer();
			tcp_timer.schedule(new PingTimeoutTask(), period, 1000);
		
			try {
				int totalcount = 0;
				isRead = true;
				while (isRead) {
					log("the time period:" + period);
					log("start receive ping");					
					
					// Each read appends after the bytes already buffered, so a message split
					// across reads is reassembled in data.
					int retcount = input.read(data, totalcount,
								4096 - totalcount);
					if(retcount == -1)
					{
						log("the receive ping stream end!!!");
						break;
					}
					
					totalcount += retcount;
					// No field can be parsed until the full 8-byte header is buffered.
					if (totalcount < 8) {
						continue;
					}
					
					// The whole 4096-byte array is copied into a fresh buffer on each pass, so
					// parsing always starts from message offset 0.
					ByteBuffer buf1 = ByteBuffer.allocateDirect(4096);
					buf1.position(0);
					buf1.put(data);
					buf1.position(0);	
					// Worked example: header bytes 01 00 02 01 00 00 00 0B give version 1, status
					// 0, msg_type 0x0201 (server_ping), flags 0, num 0 and msg_len 11, the size of
					// a ping body.
					version = buf1.get();
					status = buf1.get();
					msg_type = buf1.getShort();
					flags = buf1.get();
					num = buf1.get();
					msg_len = buf1.getShort();
					
					// Any other message type is dropped along with everything buffered, and
					// reading restarts at offset 0.
					if(msg_type != server_ping) 	{					
						buf1.clear();
						totalcount = 0;
						continue;
					}
					
					log("the version:" + version + ";\n the status:" + status
							+ "" + msg_type + ";\n" + "the flags:" + flags
							+ ";\n" + "the num:" + num
							+ ";\n the msg_len:" + msg_len);
					
					// A user_delete flag removes this user's stored rows for the gateway before
					// the channel is closed and the loop left.
					if (flags == user_delete) {
						log("");
						err_ret = Error_info;
						clearUserInfo();
						tcp_exit();
						buf1.clear();
						break;
					}
					
					// A server_close flag ends the channel without touching stored data.
					if(flags == server_close)
					{
						log("服务端清除在线用户消息!");
						err_ret = Error_info;
						tcp_exit();
						buf1.clear();
						break;
					}

					// The ping body is parsed only after all 8 + msg_len bytes are buffered; until
					// then the next read adds to them.
					if (totalcount < (8 + msg_len)) {
						buf1.clear();
						continue;
					}
										
					// Body layout after the 8-byte header: Type at offset 8, then 16-bit Length,
					// Interval, Threshold, IdleTimeout and ConnectTimeout at offsets 9, 11, 13, 15
					// and 17.
					buf1.position(8);
					Type = buf1.get();
					Length = buf1.getShort();
					Interval = buf1.getShort();								
					Threshold = buf1.getShort();
					IdleTimeout = buf1.getShort();
					ConnectTimeout = buf1.getShort();
					
					// Worked example: Interval 20 and Threshold 3 give a 60000 ms deadline;
					// replacing the timer on every ping pushes that deadline forward, so
					// PingTimeoutTask runs only when no ping arrives within it.
					period = Interval*Threshold*1000;
					// A cancelled Timer cannot schedule again, so a new one is created.
					tcp_timer.cancel();
					tcp_timer.purge();
					tcp_timer = new Timer();
					tcp_timer.schedule(new PingTimeoutTask(), period, 10*1000);
					
					buf1.clear();

					
					log("the ping type:" + Type+ "; " + "Length:" + Length
							+ "; " + "Interval:" + Interval + "; "
							+ "Threshold:" + Threshold + "; " + "IdleTimeout:"
							+ IdleTimeout + "; " + "Connectiontimeout:"
							+ ConnectTimeout);
					log("************************************");
					// The next message is assembled from offset 0 of data.
					totalcount = 0;
					
				}

				input.close();
			
				} catch (Exception e) {
				log("");
				e.printStackTrace();
				err_ret = Error_info;
				return false;
			}

		return false;
	}

	/**
	 * Runs on ser_timer's thread and writes through the shared socket field while the reading
	 * thread is blocked on the same socket.
	 */
	class ClientPingTask extends TimerTask
	{
		public void run() 
		{
			try 
			{
				clientPing(socket);
			} 
			catch (SocketException e) 
			{
				isRead = false;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fires on tcp_timer's thread only when no ping body rescheduled the watchdog within its
	 * period; tcp_exit then cancels the very timer running this task.
	 */
	class PingTimeoutTask extends TimerTask {

		@Override
		public void run() {
			log("保活报文超时退出!");
			istimeout = true;
			err_ret = Error_info;
			tcp_exit();
		}

	}

	/**
	 * Deletes the rows for this user and gateway from the rdpuser and gateway tables, passing both
	 * values as bound arguments.
	 */
	public void  clearUserInfo()
	{
		SQLiteDatabase temdb = new DatabaseHelper(context, "").getReadableDatabase();
		if(temdb == null)
		{
			return ;
		}
		temdb.execSQL("delete from rdpuser where gatewayip = ? and user = ?",new String[] {gatewayip,user});
		temdb.execSQL("DELETE FROM gateway WHERE gatewayip = ? and username = ?", new String[] {gatewayip,user});
		temdb.close();
	}
	
	
	/**
	 * Can run on the reading thread and on either timer thread, possibly more than once; the
	 * isClosed check skips the close message when the socket is already closed.
	 */
	public void tcp_exit() {

		log("the tcp connect exit....");
		
		isRead = false;
		
		try {
			if(socket != null && !socket.isClosed()){
				// clientClose closes the socket's output stream, which closes the socket itself;
				// the close below then has no further effect, because closing a closed socket does
				// nothing.
				clientClose();
			}
			
			if( (socket != null) && (socket.isConnected()) ){
				socket.close();
			}
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Timer.cancel may be called from one of that timer's own tasks, as PingTimeoutTask does;
		// the running task finishes and no further ones start.
		if (tcp_timer != null){
			tcp_timer.cancel();
			tcp_timer.purge();
		}
		if(ser_timer != null){
			ser_timer.cancel();
			ser_timer.purge();
		}
	}


	/**
	 * 接收服务器端的资源列表
	 * @param input
	 * @param socket
	 */
	public boolean receiveReslist(DataInputStream input,Socket socket){
		// Reads until the HTTP header and one complete binary message after it are buffered, then
		// returns true; a non-200 status, end of stream or IOException returns false.
		int headerEnd=0, bodyStart=0;
		byte data[] = new byte[4096];
		byte header[]= new byte[8];
		int totalcount = 0;
		while (true)  {
				 try {
					int retcount = input.read(data, totalcount, 4096 - totalcount);
					if(retcount == -1)
					{
						log("the stream end!!!");
						 
						return false;
					}
					// The entire buffer, including unfilled zero bytes, is decoded with the
					// default charset on each pass to look for the blank line that ends the
					// header.
					String inputstr = new String(data);
					totalcount += retcount;
					log("the receive resource list set:" + totalcount);
					headerEnd = inputstr.indexOf("\r\n\r\n");
					if ((totalcount > 0) && (headerEnd != -1)) {
							//find the response
							String head = inputstr.substring(9,12);
							log("the head response:" + head);
							if(!head.equals("200"))
								return false;
							else
								bodyStart = 8 + headerEnd + 4;
							
							if (totalcount < bodyStart)  {
								continue;
							}else {
								ByteBuffer buf1 = ByteBuffer.allocateDirect(4096);
								buf1.put(data);
								buf1.position(headerEnd + 4);
								//version + status
								version = buf1.get();
								status = buf1.get();
								msg_type = buf1.getShort();
								//flags + num
								flags = buf1.get();
								num = buf1.get();
								msg_len = buf1.getShort();
								
								// Waits until the message body of msg_len bytes is buffered as
								// well.
								if (totalcount < (bodyStart + msg_len))
									continue;
								
								//skip header
								buf1.position(headerEnd + 4);
								buf1.get(header, 0, 8);

								buf1.position(headerEnd + 4 + 8);
								// A 4-byte big-endian resource id follows the message header; it
								// is only logged.
								int resid = buf1.getInt();	
								log("the resid:" + resid);
								log("the version:" + version + ";\n the status:" + status
										+ "" + msg_type + ";\n" + "the flags:" + flags
										+ ";\n" + "the num:" + num
										+ ";\n the msg_len:" + msg_len);
								
								log("--------------------------------");
								buf1.clear();
								
								return true;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

			}
	}
	
	
	
	/**
	 * 发送保活报文
	 * @param socket
	 * @throws SocketException 
	 */
	public boolean clientPing(Socket socket) throws SocketException
	{
		// Returns false without a socket; otherwise success means getting, writing to and flushing
		// the output stream raised no IOException, and since the written array is empty, no bytes
		// are added to the stream.
		log("-------start send keepalive ping------");
		//检查输出流连接有没打开
		if(socket == null)
		{
			return false;
		}
		
		DataOutputStream fdos = null;
		try {
			 // The wrapper is left open, because closing it would close the socket.
			 fdos = new DataOutputStream(socket.getOutputStream());
			 fdos.write(new byte[]{});
			 fdos.flush();
			 log("-------send keepalive ping success------");
			 return true;
		} catch (IOException e) {
			log("");
			e.printStackTrace();
			err_ret = Error_info;
			log("-------send keepalive ping failed------");
			
			return false;
		}
		
	}
	
	/**
	 * 客户端关闭报文
	 */
	public boolean clientClose()
	{
		// Unlike clientPing, it closes the stream afterwards, which closes the socket; tcp_exit
		// calls it just before closing the socket.
		if(socket == null)
		{
			return false;
		}
		
		log("-------start send client close ping------");
		DataOutputStream fdos;
		try {
			fdos = new DataOutputStream(socket.getOutputStream());
			fdos.write(new byte[]{});
			fdos.flush();
			fdos.close();
			log("-------send client close ping success------");
			return true;
		} catch (IOException e) {
			log("发送客户端关闭PING报文io异常");
			e.printStackTrace();
			err_ret = Error_info;
			return false;
		}
	}
	

	/**
	 * 建立ssl连接，获得socket
	 * @param gateway
	 * @param port
	 */
	public boolean ssl_connect(String gateway,String port){
    		SSLContext ctx;
			try {
				// Null key and trust managers make TLS use the platform defaults, so the gateway
				// certificate must chain to a root the device trusts.
				ctx = SSLContext.getInstance("TLS");
				ctx.init(null, null, new SecureRandom());
				
				// This replaces the default factory for every HttpsURLConnection in the process,
				// not just for this socket.
				HttpsURLConnection.setDefaultSSLSocketFactory(
						ctx.getSocketFactory());
				// The socket is created unconnected so its parameters can be set before
				// connecting; the TLS handshake then starts on its first read or write.
				socket = ctx.getSocketFactory().createSocket();
				// the gateway's certificate must also name the host connected to (API 24 and up)
				if (Build.VERSION.SDK_INT >= 24) {
					SSLParameters params = ((SSLSocket) socket).getSSLParameters();
					params.setEndpointIdentificationAlgorithm("HTTPS");
					((SSLSocket) socket).setSSLParameters(params);
				}
				
				InetSocketAddress isa=
						new InetSocketAddress(gateway,Integer.parseInt(port));
				// connect is given no timeout here, so it blocks until the system gives up; port
				// parse errors and connection failures land in the catch and return false.
				socket.connect(isa);

				if(socket.isConnected())
				{
					return true;
				}
				else
				{
					socket.close();
					return false;
				}
				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		
			return false;
	}

}
