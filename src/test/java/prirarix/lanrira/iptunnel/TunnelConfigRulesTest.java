/*
 * Runs IPTunnelService under Robolectric and inspects the VpnService.Builder it fills by reading
 * the builder's private fields through reflection, as the builder offers no getters. service()
 * swaps a fresh Builder into the service's vpnBuilder before each test, so what iptunConfigParse
 * and iptunAddRoute add lands where the test can read it. server() sets the gateway address that
 * routes must leave out.
 */
package prirarix.lanrira.iptunnel;

import static org.junit.Assert.*;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The tunnel's configuration TLVs, mask prefixes and routes kept clear of the gateway. */
@RunWith(RobolectricTestRunner.class)
public class TunnelConfigRulesTest {
	IPTunnelService service;
	VpnService.Builder builder;

	/**
	 * getDeclaredField searches only the given class, not its superclasses, so type must be the
	 * class that declares the field.
	 */
	static Object get(Object owner, Class<?> type, String name) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Before
	public void service() throws Exception {
		service = Robolectric.buildService(IPTunnelService.class).create().get();
		builder = service.new Builder();
		Field f = IPTunnelService.class.getDeclaredField("vpnBuilder");
		f.setAccessible(true);
		f.set(service, builder);
	}

	void server(String ip) throws Exception {
		Field f = IPTunnelService.class.getDeclaredField("serverIp");
		f.setAccessible(true);
		f.set(service, IPTunnelService.ipv4StringToLong(ip));
	}

	@SuppressWarnings("unchecked")
	List<String> routes() throws Exception {
		List<String> out = new ArrayList<String>();
		for (RouteInfo r : (List<RouteInfo>) get(builder, VpnService.Builder.class, "mRoutes"))
			out.add(r.getDestination().toString());
		return out;
	}

	/**
	 * Each int is cast to a byte, so 255 becomes -1, as in a raw mask.
	 */
	int prefix(int... mask) throws Exception {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
			b[i] = (byte) mask[i];
		Method m = IPTunnelService.class.getDeclaredMethod("Ipv4MaskToPrefix", byte[].class);
		m.setAccessible(true);
		return (Integer) m.invoke(service, (Object) b);
	}

	int route(int[] dest, int prefix) throws Exception {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++)
			b[i] = (byte) dest[i];
		Method m = IPTunnelService.class.getDeclaredMethod("iptunAddRoute", VpnService.Builder.class, byte[].class, int.class, long.class);
		m.setAccessible(true);
		return (Integer) m.invoke(service, builder, b, prefix, get(service, IPTunnelService.class, "serverIp"));
	}

	@Test
	public void maskPrefixCountsContiguousMasksOnly() throws Exception {
		assertEquals(24, prefix(255, 255, 255, 0));
		assertEquals(32, prefix(255, 255, 255, 255));
		assertEquals(17, prefix(255, 255, 128, 0));
		assertEquals(0, prefix(0, 0, 0, 0));
		assertEquals(-1, prefix(255, 0, 255, 0));
		assertEquals(-1, prefix(255, 255, 255, 1));
	}

	@Test
	public void configTlvsSetAddressAndNameServersAndStopAtATruncatedOne() throws Exception {
		server("10.8.0.9");
		byte[] config = { (byte) 0x81, 8, 10, 8, 0, 2, (byte) 255, (byte) 255, (byte) 255, 0,
				(byte) 0x82, 8, 10, 8, 0, 1, 10, 8, 0, 9,
				(byte) 0x81, 8, 10, 9 };
		// The truncated TLV ends the parse, yet the result is still 0 and no second address is
		// added.
		assertEquals(0, service.iptunConfigParse(config, config.length));
		List<LinkAddress> addresses = (List<LinkAddress>) get(builder, VpnService.Builder.class, "mAddresses");
		assertEquals(1, addresses.size());
		assertEquals("10.8.0.2/24", addresses.get(0).toString());
		Object vpnConfig = get(builder, VpnService.Builder.class, "mConfig");
		assertEquals("[10.8.0.1, 10.8.0.9]", String.valueOf(vpnConfig.getClass().getField("dnsServers").get(vpnConfig)));
		// the name server that is the gateway itself gets no route into the tunnel
		assertEquals("[10.8.0.1/32]", routes().toString());

		byte[] badMask = { (byte) 0x81, 8, 10, 8, 0, 2, (byte) 255, 0, (byte) 255, 0 };
		assertEquals(-1, service.iptunConfigParse(badMask, badMask.length));
	}

	@Test
	public void routesAreSplitAroundTheGatewayAddress() throws Exception {
		server("192.0.2.1");
		assertEquals(1, route(new int[] { 10, 0, 0, 0 }, 8));
		assertEquals("[10.0.0.0/8]", routes().toString());
		assertEquals(0, route(new int[] { 10, 0, 0, 1 }, 8));

		service();
		server("10.1.2.3");
		assertEquals(1, route(new int[] { 10, 0, 0, 0 }, 8));
		long covered = 0;
		long gateway = IPTunnelService.ipv4StringToLong("10.1.2.3");
		for (String r : routes()) {
			String[] part = r.split("/");
			long start = IPTunnelService.ipv4StringToLong(part[0]);
			// A route /p spans 2^(32-p) addresses, for example 8388608 for /9 and one for /32.
			long size = 1L << (32 - Integer.parseInt(part[1]));
			assertFalse(r + " holds the gateway", gateway >= start && gateway < start + size);
			covered += size;
		}
		assertEquals((1L << 24) - 1, covered);
		assertTrue(routes().contains("10.128.0.0/9"));
		assertTrue(routes().contains("10.1.2.2/32"));
	}
}
