/*
 * Holds the signed-in user's service details in plain fields behind getters and setters; nothing
 * here parses or checks values. Each field keeps its Java default (null, 0 or false) until a
 * setter runs, and isSet is a public flag that no method of this class changes.
 */
package lanrira.android;

/** The service information of the signed-in user, as getLoginInfo parses it. */
public class LoginInfo {
	/**
	 * Starts false; whoever fills the fields has to set it to mark the object as filled.
	 */
	public boolean isSet;
	private String userName;
	private String lastLoginIp;
	private String lastLoginTime;
	private String notice;
	/**
	 * Kept as an int, so totals above Integer.MAX_VALUE do not fit here.
	 */
	private int onLineSecond;
	/**
	 * The traffic counters are longs, so values past Integer.MAX_VALUE fit without wrapping.
	 */
	private long recvIn;
	private long sendOut;
	private long forwardTotal;

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getLastLoginIp() { return lastLoginIp; }
	public void setLastLoginIp(String lastLoginIp) { this.lastLoginIp = lastLoginIp; }
	public String getLastLoginTime() { return lastLoginTime; }
	public void setLastLoginTime(String lastLoginTime) { this.lastLoginTime = lastLoginTime; }
	public void setNotice(String notice) { this.notice = notice; }
	public int getOnLineSecond() { return onLineSecond; }
	public void setOnLineSecond(int onLineSecond) { this.onLineSecond = onLineSecond; }
	public long getRecvIn() { return recvIn; }
	public void setRecvIn(long recvIn) { this.recvIn = recvIn; }
	public long getSendOut() { return sendOut; }
	public void setSendOut(long sendOut) { this.sendOut = sendOut; }
	public long getForwardTotal() { return forwardTotal; }
	public void setForwardTotal(long forwardTotal) { this.forwardTotal = forwardTotal; }
}
