/*
 * A plain record of one gateway resource, filled field by field through setters. Only appName and
 * rid can be read back here, and each field is null or 0 until its setter runs.
 */
package lanrira.android;

/** One secure app (TCP) resource of the gateway, such as the remote desktop mstsc.exe. */
public class TcpResource {
	private String appName;
	/**
	 * An int here, while Vapp keeps its rid as a String.
	 */
	private int rid;
	private String appParam;
	private String resDes;
	private String resName;
	private int type;
	private String md5;

	public String getAppName() { return appName; }
	public void setAppName(String appName) { this.appName = appName; }
	public int getRid() { return rid; }
	public void setRid(int rid) { this.rid = rid; }
	public void setAppParam(String appParam) { this.appParam = appParam; }
	public void setResDes(String resDes) { this.resDes = resDes; }
	public void setResName(String resName) { this.resName = resName; }
	public void setType(int type) { this.type = type; }
	public void setMd5(String md5) { this.md5 = md5; }
}
