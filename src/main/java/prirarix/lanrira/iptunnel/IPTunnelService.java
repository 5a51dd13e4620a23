/*
 * Runs an IPv4 VPN tunnel as an Android VpnService. A startService intent supplies the session,
 * server address, port and debug flags, and starts a worker thread. Its run method creates the
 * native bridge and hands control to nativeRunningUp. Configuration records forwarded through
 * IPTunnelJni reach iptunConfigParse, which adds addresses, DNS servers and routes to a
 * VpnService.Builder and then establishes the interface. State and traffic updates are stored and
 * broadcast as intents, and routes that would cover the tunnel server's own address are split
 * around it. When nativeRunningUp returns, run releases the bridge and interface and stops the
 * service.
 */
package prirarix.lanrira.iptunnel;

import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import lanrira.android.R;

public class IPTunnelService extends VpnService implements Runnable {
	
	private static final String TAG = "Prirarix LANRIRA Service";
		/**
		 * Type codes of the type-length-value records read by iptunConfigParse.
		 */
		private static final byte IptunTlvTypeVirtIP  = (byte)0x81;
		private static final byte IptunTlvTypeNameServer = (byte)0x82;
		private static final byte IptunTlvTypeDomain  = (byte)0x83;
		private static final byte IptunTlvTypeWinsAddr  = (byte)0x84;
		private static final byte IptunTlvTypeAccMode   = (byte)0x85;
		private static final byte IptunTlvTypeTosCopy   = (byte)0x86;
		private static final byte IptunTlvTypeRouteAdd  = (byte)0x89;
		private static final byte IptunTlvTypeCfgOver   = (byte)0x8D;
	
	/**
	 * Broadcast actions: the state intent carries newState as a long, and the traffic intent
	 * carries five long counters.
	 */
	public static final String IPTunnelTrafficEcho = "prirarix.lanrira.iptunnel.trafficEcho";
	public static final String IPTunnelStateEcho = "prirarix.lanrira.iptunnel.stateEcho";
	
	public static final int IPTUN_STATE_UNSET   = 0;
	public static final int IPTUN_STATE_INIT    = 1;
	public static final int IPTUN_STATE_FORWORD = 5;
	public static final int IPTUN_STATE_RECONN  = 7;
	public static final int IPTUN_STATE_EXIT    = 8;
	
	/*Worker thread running the native tunnel*/
	public Thread runningTask;
	/*Vpn interface is needed to establish*/
	private VpnService.Builder vpnBuilder;
	private ParcelFileDescriptor vpnInterface;
	/**
	 * Descriptor of the established interface, copied into jniEnv.vpnIntfFd after each establish.
	 */
	private int vpnInterfaceFd;
	
	/**
	 * Set by the config-complete record; once true, a later virtual-IP record rebuilds the
	 * interface at once. Cleared by reconnect or exit.
	 */
	private boolean configOver;
	private Intent trafficEchoIntent;
	private Intent stateEchoIntent;
	private IPTunnelJni jniEnv;
	
	/*Traffic statistics*/
	public long sendBytes, sendPkgs, recvBytes, recvPkts, illPkgs;
	/**
	 * Last state passed to iptunStateUpdate; because it is a long, the broadcast extra is a long
	 * as well.
	 */
	public long status;
	
	/*Config parameters*/
	public byte[] cookieSeed;
	public String sessionID;
	public String serverIpAddr;
	public int serverPort;
	public boolean infoDebug;
	public boolean warnDebug;
	public boolean errorDebug;
	public boolean sslDebug;
	public boolean bioDebug;
	/**
	 * Server address as an unsigned 32-bit value from ipv4StringToLong; route splitting keeps this
	 * address out of the tunnel.
	 */
	private long serverIp;
	
	/**
	 * Each print helper logs only when its flag is set. onCreate turns on info, warn and error, so
	 * messages are shown before startService replaces the flags.
	 */
	private void infoDebugPrint(String tag, String msg) {
		if (infoDebug == true) {
			Log.i(tag, msg);
		}
	}
	
	private void warnDebugPrint(String tag, String msg) {
		if (warnDebug == true) {
			Log.w(tag, msg);
		}
	}
	
	private void errorDebugPrint(String tag, String msg) {
		if (errorDebug == true) {
			Log.e(tag, msg);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		/*set debug boolean*/
		infoDebug = true;
		warnDebug = true;
		errorDebug = true;
		status = IPTUN_STATE_UNSET;
		jniEnv = null;
		vpnInterface = null;
	}
	
	@Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
		// All extras share the IPTunParam. prefix; an intent with no commandType is ignored.
		String intentType = intent.getStringExtra("IPTunParam".concat(".commandType"));
		if (intentType == null) {
			return START_NOT_STICKY;
		} else if (intentType.equals("stopService")) {
			if (jniEnv != null) {
				// stopService only reaches the native side through reservedFunc1 and does not stop
				// the service here.
				jniEnv.reservedFunc1();
			}
			return START_NOT_STICKY;
		} else if (intentType.equals("startService") == false) {
			warnDebugPrint(TAG, "Ignore the command: " + intentType + "!");
			return START_NOT_STICKY;
		} else {
			// A second start is refused while a worker thread or bridge exists; run clears both
			// when it ends.
			if (runningTask != null || jniEnv != null) {
				warnDebugPrint(TAG, "Iptunnel start was called multiple times!");
				return START_NOT_STICKY;
			}
			
			sessionID = intent.getStringExtra("IPTunParam".concat(".sessionID"));
			cookieSeed = intent.getByteArrayExtra("IPTunParam".concat(".cookieSeed"));
			serverIpAddr = intent.getStringExtra("IPTunParam".concat(".serverIpAddr"));
			// The address must be dotted decimal for ipv4StringToLong.
			serverIp = ipv4StringToLong(serverIpAddr);
			// The port extra is a decimal string; Integer.valueOf throws if it is absent or not
			// numeric.
			serverPort = Integer.valueOf(intent.getStringExtra("IPTunParam".concat(".serverPort")));
			// Defaults are info, SSL and BIO off, warn and error on.
			infoDebug =  intent.getBooleanExtra("IPTunParam".concat(".infoDebug"), false);
			warnDebug =  intent.getBooleanExtra("IPTunParam".concat(".warnDebug"), true);
			errorDebug = intent.getBooleanExtra("IPTunParam".concat(".errorDebug"), true);
			sslDebug =   intent.getBooleanExtra("IPTunParam".concat(".sslDebug"), false);
			bioDebug =   intent.getBooleanExtra("IPTunParam".concat(".bioDebug"), false);
			infoDebugPrint(TAG, "serverIpaddress is " + serverIpAddr + 
					" serverPort is " + serverPort +
					" infoDebug is "  + infoDebug +
					" warnDebug is "  + warnDebug +
					" errorDebug is " + errorDebug +
					" sslDebug is " + sslDebug +
					" bioDebug is " + bioDebug);
			// The service itself is the Runnable, so run executes on this thread.
			runningTask = new Thread(this, "RgIptunTask");
			if (runningTask != null) {
				runningTask.start();
			} else {
				errorDebugPrint(TAG, "new running thread for vpnService failed!");
			}
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
    public void onDestroy() {
		infoDebugPrint(TAG, "onDestroy was called!");
		// Signals the native side, closes the interface and interrupts the worker before the
		// platform teardown.
		if (jniEnv != null) {
			jniEnv.reservedFunc1();
		}
		vpnInterfaceClose();
		if (null != runningTask) {
			runningTask.interrupt();
			runningTask = null;
		}
		super.onDestroy();
	}
	
	@Override
    public void onRevoke() {
		// Unlike onDestroy, this leaves the worker thread running.
		infoDebugPrint(TAG, "onRevoke was called!");
		if (jniEnv != null) {
			jniEnv.reservedFunc1();
		}
		vpnInterfaceClose();
		super.onRevoke();
	}
	
	/**
	 * Converts a 4-byte netmask to its prefix length. An all-zero mask gives 0; a non-contiguous
	 * mask, or a byte that is not one of the nine valid mask bytes, gives -1.
	 */
	private int Ipv4MaskToPrefix(byte[] maskAddr)
    {
        int cnt = 0;
        long mLong = toUint32(maskAddr);
        long inverted = (~(mLong));
        long invertedPlusOne = inverted + 1;

        if (mLong == 0) {
            return 0;
        }

        /*Inverted mask plus one must be a power of two for a contiguous mask*/
        if (((int)(inverted & invertedPlusOne)) != 0) {
            return -1;
        }

        // Sums the set bits of each byte; for example ff,ff,ff,00 gives 24.
        for (int i = 0; i < 4; i++) {
            switch (maskAddr[i]) {
            case (byte)0xff:
                cnt = cnt + 8;
                break;
            case (byte)0xfe:
                cnt = cnt + 7;
                break;
            case (byte)0xfc:
                cnt = cnt + 6;
                break;
            case (byte)0xf8:
                cnt = cnt + 5;
                break;
            case (byte)0xf0:
                cnt = cnt + 4;
                break;
            case (byte)0xe0:
                cnt = cnt + 3;
                break;
            case (byte)0xc0:
                cnt = cnt + 2;
                break;
            case (byte)0x80:
                cnt++;
                break;
            case (byte)0x00:
                break;
            default:
            	return -1;
            }
        }

        return cnt;
    }
	
	/**
	 * If close throws, the exception is ignored and vpnInterface keeps its old value.
	 */
	private synchronized void vpnInterfaceClose() {
		if (vpnInterface == null) {
			return;
		}
		
		try {
			vpnInterface.close();
			vpnInterface = null;
		} catch (Exception e) {
		}
	}
	
	/**
	 * Closes any earlier interface, then establishes a new one with MTU 1400 from everything added
	 * to the builder so far. Returns the descriptor, or -1 when establish yields null.
	 */
	private synchronized int vpnInterfaceCreate() {
		String session;
		try {
			// Falls back to a built-in session label when the string resource is missing.
			session = getResources().getString(R.string.iptunServiceSess);
		} catch (Resources.NotFoundException e) {
			session = "SSL安全服务器";
		}
		
		vpnInterfaceClose();
		vpnBuilder.setMtu(1400);
		vpnBuilder.setSession(session);
		vpnInterface = vpnBuilder.establish();
		if (vpnInterface == null) {
			return -1;
		}
		vpnInterfaceFd = vpnInterface.getFd();
		return vpnInterfaceFd;
	}
	
	/**
	 * With reset true, an empty builder replaces the old one, so addresses and routes from the
	 * previous configuration are dropped before the next one arrives.
	 */
	private void iptunReconFree(boolean reset) {
		configOver = false;
		vpnInterfaceClose();
		if (reset == true) {
			vpnBuilder = new VpnService.Builder();
		}
	}
	
	/**
	 * Sends the broadcast before closing anything, and depends on stateEchoIntent having been
	 * created by run. RECONN resets the builder; EXIT keeps it.
	 */
	public int iptunStateUpdate(int newState) {
		infoDebugPrint(TAG, "new state is " + newState);
		status = newState;
		stateEchoIntent.putExtra("newState", status);
		sendBroadcast(stateEchoIntent);
		
		if (newState == IPTUN_STATE_RECONN) {
			iptunReconFree(true);
		}
		
		if (newState == IPTUN_STATE_EXIT) {
			iptunReconFree(false);
		}
		
		return 0;
	}
	
	public static long ipv4StringToLong(String ipaddr) {
		byte [] ipv4Addr = new byte[4];
		String [] ipv4Items = ipaddr.split("\\.");
		for (int i = 0; (i < ipv4Items.length) && (i < 4); i++) {
			ipv4Addr[i] = (byte) Integer.parseInt(ipv4Items[i]);
		}
		return toUint32(ipv4Addr);
	}
	
	/**
	 * Reads the first four bytes big-endian; & 0xff stops sign extension, so the result is in
	 * 0..4294967295.
	 */
	private static long toUint32(byte[] b) {
        long l = 0;
        l += (long)(b[0] & 0xff) << 24;
        l += (long)(b[1] & 0xff) << 16;
        l += (long)(b[2] & 0xff) << 8;
        l += (long)(b[3] & 0xff);
        return (l);
    }
	
	/**
	 * Adds one route exactly as given and returns 1, or returns -1 if InetAddress rejects the
	 * bytes.
	 */
	private int iptunAddRoute(VpnService.Builder vpnBuilder, byte[] ipv4Addr, int ipv4Prefix) {
		InetAddress address;
		try {
			address = InetAddress.getByAddress(ipv4Addr);
		} catch (UnknownHostException e) {
			warnDebugPrint(TAG, "Bad ip address"+ ipv4Addr[0] + "." + ipv4Addr[1] + "." + ipv4Addr[2] + "." + ipv4Addr[3]);
			return -1;
		}
		
		vpnBuilder.addRoute(address, ipv4Prefix);
		infoDebugPrint(TAG, "acl route add: " + address.getHostAddress() + "/" + ipv4Prefix);
		return 1;
	}
	
	/**
	 * Unpacks the unsigned 32-bit address big-endian back into bytes.
	 */
	private int iptunAddRoute(VpnService.Builder vpnBuilder, long ipv4Addr, int ipv4Prefix) {
		byte[] address = new byte[4];
		address[3] = (byte) ((ipv4Addr >> 0 ) & 0xff);
		address[2] = (byte) ((ipv4Addr >> 8 ) & 0xff);
		address[1] = (byte) ((ipv4Addr >> 16) & 0xff);
		address[0] = (byte) ((ipv4Addr >> 24) & 0xff);
		return iptunAddRoute(vpnBuilder, address, ipv4Prefix);
	}
	
	/*Adds the route, splitting it into subnets so that serverIp stays outside the tunnel*/
	private int iptunAddRoute(VpnService.Builder vpnBuilder, byte[] destAddress, int destPrefix, long serverIp) {
		// Returns 0 without adding anything when destAddress has bits set past destPrefix. Returns
		// 1 after splitting, or the single-route result when no split is needed.
		long destAddr = toUint32(destAddress);
		long destNetMask, destNetStart, destNetEnd;
		if (destPrefix == 0) {
			destNetMask = 0x00000000;
			destNetStart = 0x00000000 + destAddr;
			destNetEnd = 0xffffffffL + destAddr;
		} else {
			// 0x80000000 is a negative int, so >> fills with ones and widening keeps the sign.
			// Prefix 24 gives ...FFFFFF00, so ~mask is 0xFF and destNetEnd is destAddr + 255.
			destNetMask = 0x80000000 >> (destPrefix - 1);
			destNetStart = destAddr;
			destNetEnd = ~(destNetMask) + destAddr;
		}
		
		if ((destNetMask & destAddr) != destAddr) {
			/*Not accepted my present implementation*/
			return 0;
		}
		
		if ((serverIp < destNetStart) || (serverIp > destNetEnd)) {
			/*If serverIp not within dest network, not splited by serverIp*/
			return iptunAddRoute(vpnBuilder, destAddress, destPrefix);
		}
		
		do {
			destPrefix += 1;
			if (destPrefix > 32) {
				break;
			}
			long tempNetMask = 0x80000000 >> (destPrefix - 1);
			// tempAddr is the newly added mask bit, which is the size of each half. From /0 to /1
			// that bit is the sign bit and comes out negative, so it is subtracted to give +2^31.
			long tempAddr = tempNetMask - destNetMask;
			long tempNetStart = tempAddr < 0 ? destNetStart - tempAddr : destNetStart + tempAddr;
			if (serverIp == tempNetStart) {
				iptunAddRoute(vpnBuilder, destNetStart, destPrefix);
			} else if (serverIp >= destNetStart && serverIp < tempNetStart) {
				iptunAddRoute(vpnBuilder, tempNetStart, destPrefix);
				destNetEnd = tempNetStart - 1;
				destNetMask = tempNetMask;
				continue;
			} else {
				iptunAddRoute(vpnBuilder, destNetStart, destPrefix);
			}
			destNetMask = tempNetMask;
			destNetStart = tempNetStart;
		} while (serverIp >= destNetStart && serverIp <= destNetEnd);
		
		return 1;
	}
	
	/**
	 * Returns 1 once an interface has been established, 0 if none was, and -1 if establish fails
	 * or a virtual-IP mask is bad. Each handler reads fixed value offsets, so records must carry
	 * at least that many bytes.
	 */
	public int iptunConfigParse(byte[] controlData, int controlSize) throws UnknownHostException {
		int index = 0;
		int ctrlValid = 0;
		// Bounded by the array length even when controlSize is larger.
		int remainLength = Math.min(controlSize, controlData.length);
		byte tlvType;
		int tlvLength;
		// 256 bytes fits any one-byte length; the buffer is reused for every record.
		byte[] value = new byte[256];
		byte[] ipAddr = new byte[4];
		byte[] maskAddr = new byte[4];
		
		while (remainLength >= 2) {
			tlvType = controlData[index]; index++;
			// The length is unsigned, 0..255; each record takes two header bytes plus that many
			// value bytes.
			tlvLength = controlData[index] & 0xff; index++;
		
			// A truncated last record stops parsing, and records before it stay applied. This
			// warning is logged regardless of the debug flags.
			if (remainLength < tlvLength + 2) {
				Log.w(TAG, "incomplete configuration length: " + remainLength + " with " + (tlvLength + 2));
				break;
			}
		
			for (int i = 0; i < tlvLength; i++) {
				value[i] = controlData[index + i];
			}
		
			index += tlvLength;
			remainLength = remainLength - 2 - tlvLength;
		
			infoDebugPrint(TAG, "Type: " + tlvType + ";Length: " + tlvLength + ";RemainLength: " + remainLength);
		
			// Config complete: establishes the interface from everything added so far, hands its
			// descriptor to the bridge and moves to forwarding.
			if (tlvType == IptunTlvTypeCfgOver) {
				configOver = true;
				if (vpnInterfaceCreate() == -1) {
					return -1;
				}
				jniEnv.vpnIntfFd = vpnInterfaceFd;
				iptunStateUpdate(IPTUN_STATE_FORWORD);
				infoDebugPrint(TAG, "cfg over vpn fd is " + vpnInterfaceFd);
				ctrlValid = 1;
			} else if (tlvType == IptunTlvTypeNameServer) {
				/*primary name server*/
				for (int i = 0; i < 4; i++) {
					ipAddr[i] = value[i];
				}
				// Bytes 0-3 hold the primary server and 4-7 the backup. Each gets a /32 route
				// unless it equals the tunnel server, which the split leaves unrouted.
				InetAddress dnsAddr = InetAddress.getByAddress(ipAddr);
				vpnBuilder.addDnsServer(dnsAddr);
				iptunAddRoute(vpnBuilder, ipAddr, 32, serverIp);
				infoDebugPrint(TAG, "primary dns is: " + dnsAddr.getHostAddress());
				
				/*backup name server*/
				for (int i = 0; i < 4; i++) {
					ipAddr[i] = value[4 + i];
				}
				// A zero first octet means there is no backup server.
				if (ipAddr[0] != 0) {
					dnsAddr = InetAddress.getByAddress(ipAddr);
					vpnBuilder.addDnsServer(dnsAddr);
					iptunAddRoute(vpnBuilder, ipAddr, 32, serverIp);
					infoDebugPrint(TAG, "backup dns is: " + dnsAddr.getHostAddress());
				}
			} else if (tlvType == IptunTlvTypeVirtIP) {
				// Bytes 0-3 hold the address and 4-7 the netmask.
				for (int i = 0; i < 4; i++) {
					ipAddr[i] = value[i];
					maskAddr[i] = value[4 + i];
				}
				InetAddress inetIp = InetAddress.getByAddress(ipAddr);
				int maskPrefix = Ipv4MaskToPrefix(maskAddr);
				// A zero or invalid mask aborts the whole parse with -1.
				if (maskPrefix <= 0) {
					warnDebugPrint(TAG, "Bad mask prefix:" + maskAddr[0] + "." + maskAddr[1] + "." + maskAddr[2] + "." + maskAddr[3] + "!");
					return -1;
				}
				vpnBuilder.addAddress(inetIp, maskPrefix);
				infoDebugPrint(TAG, "virtual ip address is: " + inetIp.getHostAddress() + "/" + maskPrefix);
				
				if (configOver) {
					if (vpnInterfaceCreate() == -1) {
						return -1;
					}
					jniEnv.vpnIntfFd = vpnInterfaceFd;
					ctrlValid = 1;
				}
			} else if (tlvType == IptunTlvTypeAccMode) {
				if (value[0] == 0) {
					for (int i = 0; i < 4; i++) {
						ipAddr[i] = 0;
					}
					iptunAddRoute(vpnBuilder, ipAddr, 0, serverIp);
					jniEnv.nativeAclModeUpdate(0);
					infoDebugPrint(TAG, "Client tunnel mode is full!");
				} else {
					/*do nothing for split mode*/
				}
			} else if (tlvType == IptunTlvTypeTosCopy) {
			} else if (tlvType == IptunTlvTypeRouteAdd) {
				short minPort, maxPort;
				byte protocol;
				for (int i = 0; i < 4; i++) {
					ipAddr[i] = value[i];
					maskAddr[i] = value[i + 4];
				}
				/*ports are big-endian on the wire*/
				minPort = (short) (((value[8] & 0xff) << 8) | (value[9] & 0xff));
				// Ports above 32767 become negative shorts.
				maxPort = (short) (((value[10] & 0xff) << 8) | (value[11] & 0xff));
				// The byte sign-extends when passed on, so 0x80..0xFF arrive negative.
				protocol = value[12];
				// Bytes 0-3 hold the address, 4-7 the mask, 8-11 the port range and 12 the
				// protocol. Unlike the virtual address, mask 0 (a default route) is accepted here.
				int maskPrefix = Ipv4MaskToPrefix(maskAddr);
				if (maskPrefix >= 0) {
					iptunAddRoute(vpnBuilder, ipAddr, maskPrefix, serverIp);
					// The ACL entry gets the same prefix as the route.
					jniEnv.nativeAclEntryAdd(ipAddr, maskPrefix, minPort, maxPort, protocol);
				} else {
					warnDebugPrint(TAG, "Bad mask prefix:" + maskAddr[0] + "." + maskAddr[1] + "." + maskAddr[2] + "." + maskAddr[3] + "!");
				}
			}
		}
		
		return ctrlValid;
	}

	/**
	 * Holds the service monitor for the whole run, the same lock that vpnInterfaceCreate and
	 * vpnInterfaceClose use. If the bridge cannot be created, runningTask is cleared so a later
	 * start can try again.
	 */
	@Override
	public synchronized void run() {
		try {
			jniEnv = new IPTunnelJni(this);
		} catch (IOException e1) {
			warnDebugPrint(TAG, "Jni env init failed!");
			runningTask = null;
			return;
		}
		
		sendBytes = 0;
		sendPkgs  = 0;
		recvBytes = 0;
		recvPkts  = 0;
		illPkgs   = 0;
		
		// Set directly, so no INIT broadcast is sent. The builder and intents must exist before
		// any configuration, state or traffic update is forwarded.
		status = IPTUN_STATE_INIT;
		configOver = false;
		vpnBuilder = new VpnService.Builder();
		trafficEchoIntent = new Intent(IPTunnelTrafficEcho);
		stateEchoIntent = new Intent(IPTunnelStateEcho);
		
		jniEnv.nativeRunningUp();
		
		infoDebugPrint(TAG, "Running up finished now!");
		// Both runningTask and jniEnv are cleared so startService is accepted again; then the
		// event sockets and interface are closed and the service stops.
		runningTask = null;
		jniEnv.iptunEventSocketClose();
		jniEnv = null;
		vpnInterfaceClose();
		stopSelf();
	}
	
    /**
     * Stores the counters and rebroadcasts them; depends on trafficEchoIntent having been created
     * by run.
     */
    public void iptunTrafficUpdate(long newSendBytes, long newSendPkgs, long newRecvBytes, long newRecvPkts, long newIllPkgs) {
		sendBytes = newSendBytes;
		sendPkgs = newSendPkgs;
		recvBytes = newRecvBytes;
		recvPkts = newRecvPkts;
		illPkgs = newIllPkgs;
		trafficEchoIntent.putExtra("sendBytes", sendBytes);
		trafficEchoIntent.putExtra("sendPkgs", sendPkgs);
		trafficEchoIntent.putExtra("recvBytes", recvBytes);
		trafficEchoIntent.putExtra("recvPkts", recvPkts);
		trafficEchoIntent.putExtra("illPkgs", illPkgs);
		sendBroadcast(trafficEchoIntent);
	}

	/**
	 * These lifecycle hooks log unconditionally, outside the debug flags.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind called!");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.i(TAG, "onRebind called!");
		super.onRebind(intent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.i(TAG, "onTaskRemoved called!");
		super.onTaskRemoved(rootIntent);
	}
	
}
