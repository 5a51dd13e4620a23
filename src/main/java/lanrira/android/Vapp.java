/*
 * A plain record of one virtual app, filled field by field through setters: the server, login,
 * password and command that another screen reads back through the getters. Fields start as null or
 * 0, except desp, which starts empty.
 */
package lanrira.android;

/** One virtual app of the gateway: the remote app server, its account and the app's command. */
public class Vapp {
	/**
	 * Kept as a String, unlike the int rid of TcpResource.
	 */
	private String rid;
	private int ieType;
	private String application;
	private String command;
	private int type;
	private String appServer;
	private String appLogin;
	/**
	 * Held as the text it is given; nothing here encodes or decodes it.
	 */
	private String appPasswd;
	private String appPolicy;
	/**
	 * Starts as an empty string, so getDesp returns null only after setDesp(null).
	 */
	private String desp = "";

	public void setRid(String rid) { this.rid = rid; }
	/** 1 marks the browser app that can open web links. */
	public void setieType(int ieType) { this.ieType = ieType; }
	public String getApplication() { return application; }
	public void setApplication(String application) { this.application = application; }
	public String getCommand() { return command; }
	public void setCommand(String command) { this.command = command; }
	public void setType(int type) { this.type = type; }
	public String getAppServer() { return appServer; }
	public void setAppServer(String appServer) { this.appServer = appServer; }
	public String getAppLogin() { return appLogin; }
	public void setAppLogin(String appLogin) { this.appLogin = appLogin; }
	public String getAppPasswd() { return appPasswd; }
	public void setAppPasswd(String appPasswd) { this.appPasswd = appPasswd; }
	public void setAppPolicy(String appPolicy) { this.appPolicy = appPolicy; }
	public String getDesp() { return desp; }
	public void setDesp(String desp) { this.desp = desp; }
}
