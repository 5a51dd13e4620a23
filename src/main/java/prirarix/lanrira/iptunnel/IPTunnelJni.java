/*
 * Bridges the tunnel service and its native library. The constructor opens a local event socket
 * pair and copies the service's session, server and debug settings into its own fields. The public
 * callback methods forward configuration, state and traffic reports back to the owning service.
 * The native library is loaded when the class is initialised, before any native method can run.
 * The service calls iptunEventSocketClose after nativeRunningUp returns.
 */
package prirarix.lanrira.iptunnel;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.UnknownHostException;

public class IPTunnelJni {
	
	private static final String TAG = "IPTun JNI Java";
	static {
		System.loadLibrary("iptunnel");
	}
	
	/*vpn interface file descriptor*/
	public int vpnIntfFd;
	private IPTunnelService owner;

	/*Event socket pair shared with the native side*/
	private LocalServerSocket eventSrvSkt;
	private int eventServerFd;
	private LocalSocket eventLocalSocket;
	private int eventClientFd;
	/*Config parameters*/
	private byte[] cookieSeed;
	private String sessionID;
	private String serverIpAddr;
	private int serverPort;
	private boolean infoDebug;
	private boolean warnDebug;
	private boolean errorDebug;
	private boolean sslDebug;
	private boolean bioDebug;
	
	public IPTunnelJni(IPTunnelService owner) throws IOException {
		this.eventSrvSkt = new LocalServerSocket(".iptunneleventserver");
		// dup followed by detachFd yields a separate raw descriptor number for the server socket,
		// so closing eventSrvSkt later does not close this copy.
		this.eventServerFd = ParcelFileDescriptor.dup(eventSrvSkt.getFileDescriptor()).detachFd();
		LocalSocketAddress sktaddr = eventSrvSkt.getLocalSocketAddress();
		this.eventLocalSocket = new LocalSocket();
		// Connecting to the server's own address gives a client endpoint; no accept call is made
		// on the Java side.
		this.eventLocalSocket.connect(sktaddr);
		this.eventClientFd = ParcelFileDescriptor.dup(eventLocalSocket.getFileDescriptor()).detachFd();
		/*copy parameters*/
		this.sessionID = owner.sessionID;
		// Only the array reference is assigned, so the bytes are shared with the service.
		this.cookieSeed = owner.cookieSeed;
		this.serverIpAddr = owner.serverIpAddr;
		this.serverPort = owner.serverPort;
		this.infoDebug = owner.infoDebug;
		this.warnDebug = owner.warnDebug;
		this.errorDebug = owner.errorDebug;
		this.sslDebug = owner.sslDebug;
		this.bioDebug = owner.bioDebug;
		
		this.owner = owner;
	}
	
	/**
	 * Passes through the service's result: 1 once an interface is established, 0 if none was, -1
	 * on failure. An UnknownHostException is also turned into -1.
	 */
	public int iptunCtrlMsgParse(byte[] controlData, int controlSize) {
		try {
			return owner.iptunConfigParse(controlData, controlSize);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	public int iptunStateUpdate(int newState) {
		return owner.iptunStateUpdate(newState);
	}
	
	/**
	 * Always reports 1; the service stores the counters and broadcasts them.
	 */
	public int iptunTrafficUpdate(long sendBytes, long sendPkgs, long recvBytes, long recvPkts, long illPkgs) {
		owner.iptunTrafficUpdate(sendBytes, sendPkgs, recvBytes, recvPkts, illPkgs);
		return 1;
	}
	
	/**
	 * Closes the client before the server. If the client close throws, the exception is swallowed
	 * and the server close is skipped.
	 */
	public void iptunEventSocketClose() {
		try {
			eventLocalSocket.close();
			eventSrvSkt.close();
		} catch (IOException e) {
		}
	}
	
	public native int nativeRunningUp();
	public native int reservedFunc1();
	public native int reservedFunc2();
	public native int reservedFunc3();
	public native void nativeAclModeUpdate(int mode);
	public native void nativeAclEntryAdd(byte[] ipv4Addr, int ipv4Prefix, short srcPortMin, short srcPortMax, int protocol);
}
