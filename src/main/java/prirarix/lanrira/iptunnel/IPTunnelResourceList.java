/*
 * Holds a list of resources, each with a name, parameters, a description and an icon URL, plus
 * enable and auto-run flags. addResource builds a resource from its four strings and appends it;
 * clearResource empties the list. Both return the resulting size, so clearResource always returns
 * 0.
 */
package prirarix.lanrira.iptunnel;

import java.util.ArrayList;

public class IPTunnelResourceList {
	boolean autuRunUp = true;
	boolean enable = false;
	
	public class IPTunnelResource {
		String name;
		String parameters;
		String description;
		String iconUrl;
		
		public IPTunnelResource() {
			
		}
	}
	
	/**
	 * Elements are stored as Object, so readers must cast back to IPTunnelResource.
	 */
	ArrayList<Object> allResource = new ArrayList<Object>();
	
	public IPTunnelResource getResource(String name, String parameters, String description, String iconUrl) {
		return null;
	}
	
	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public int addResource(String name, String parameters, String description, String iconUrl) {
		if (null == getResource(name, parameters, description, iconUrl)) {
			IPTunnelResource newResource = new IPTunnelResource();
			newResource.name = name;
			newResource.parameters = parameters;
			newResource.description = description;
			newResource.iconUrl = iconUrl;
			allResource.add(newResource);
		}
		return allResource.size();
	}
	
	public int clearResource() {
		allResource.clear();
		return allResource.size();
	}
	
	public String toString() {
		return super.toString();
	}
}
