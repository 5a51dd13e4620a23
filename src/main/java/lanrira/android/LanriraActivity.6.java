package lanrira.android;

import android.app.Activity;
import android.app.ProgressDialog;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prirarix.lanrira.iptunnel.IPTunnelResourceList;

public class LanriraActivity extends Activity {
	public IPTunnelResourceList iptunResource; 
	String result=null;
	loginactivity login;
	String Exit_Info="您的会话已经断开，请重新登录";
	private String uri;
	private String session;
	private String username;
	private String gateway_ip;
	private String port;
	private String GETRESOURCE_500;
	private String GETRESOURCE_BW;
	private String GETRESOURCE_NET;
	private String BMGROUP;
	private String RESGROUP;
	private int bid;
	List<String> groups = new ArrayList<String>();
	ArrayList<List<HashMap<String,Object>>>  child= new ArrayList<List<HashMap<String,Object>>>();
	ArrayList<HashMap<String,Object>> bm_edit=new ArrayList<HashMap<String,Object>>();//纪录收藏夹编辑
	ArrayList<Object> tcp_res=new ArrayList<Object>();
	ArrayList<Object> vapp_res=new ArrayList<Object>();
	Vapp vappIe;
	ProgressDialog progressDialog = null;

	public void progressShow(String title, String message) {
        if (isFinishing())
            return;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(message);
        progressDialog.show();
    }

	/*
	 * 按url查找非收藏夹中启用sso的资源
	 */
	public HashMap<String, Object> getorgresByurl(String url) {
		int size = groups.size();
		HashMap<String, Object> map;
		String resurl;
		int sourceid = 0;
		for (int i = 0; i < size; i++) {
			if (!groups.get(i).equals("收藏夹")) {
				int groupitemsize = child.get(i).size();
				for (int j = 0; j < groupitemsize; j++) {
					map = child.get(i).get(j);
					resurl = (String) map.get("resurl");
					sourceid = (Integer) map.get("sso");
					if (sourceid == 1 && url.equals(resurl)) {
						return map;
					}
				}
			}
		}
		return null;
	}

	/*
	 * 获取资源请求
	 */
	public boolean getres(int flag) {
		StringBuilder cookie = new StringBuilder();
		cookie.append("rjsslvpnSID=").append(session);
		cookie.append(";");
		cookie.append("rjsslvpnCF=").append(Strategy.rjsslvpnCF);
		cookie.append(";");
		cookie.append("rjsslvpnCR=").append(Strategy.rjsslvpnCR);
		cookie.append(";");
		cookie.append("rjsslvpnAS=").append(Strategy.rjsslvpnAS);
		cookie.append(";");
		cookie.append("rjsslvpnWhoer=").append(username);

		double rand = Math.random();
		StringBuilder _uri = new StringBuilder();
		_uri.append(uri).append("lanrira/action/getResourceList?args=")
				.append(rand);

		log("获取资源请求" + _uri.toString());
		if (session == null) {
			loginactivity.ts_string = Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;
		}
		try {
			int responseCode;
			HttpsURLConnection sconn;
			String contentEncode;
			// 返回码未知时重新请求
			while (true) {
				java.net.URL url = new java.net.URL(_uri.toString());
				http_cert.trustAllHosts();
				sconn = (HttpsURLConnection) url.openConnection();
				sconn.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
				sconn.setRequestProperty("Cookie", cookie.toString());
				sconn.setRequestProperty("Connection", "Keep-Alive");
				sconn.setDoInput(true);
				sconn.setConnectTimeout(3000);
				sconn.setReadTimeout(10000);
				sconn.setRequestMethod("GET");
				// 连接到指定网站，准备获取服务器回应
				sconn.connect();
				// 获取返回码
				responseCode = sconn.getResponseCode();
				String content_type = sconn.getHeaderField("Content-Type");
				int index = content_type.indexOf("charset=");
				contentEncode = content_type.substring(index
						+ "charset=".length());
				log("the web resource content-type:" + content_type
						+ "the contentEncode:" + contentEncode);
				log("the web resource response code:" + responseCode);
				if (responseCode != -1)
					break;
				sconn.disconnect();
			}

			if (responseCode == 500) {
				sconn.disconnect();
				result = GETRESOURCE_500;
				return false;
			} else if (responseCode == 302) {
				sconn.disconnect();
				loginactivity.ts_string = Exit_Info;
				login.mHandler.sendEmptyMessage(1);
				exit();
				return false;
			}
			changeStrategy(sconn);
			String in_String = getResponse(sconn, GETRESOURCE_BW, contentEncode);
			if (in_String == null) {
				result = null;
				return false;
			} else if (responseCode == 200) {
				if (in_String.equals("code=1")) {
					loginactivity.ts_string = Exit_Info;
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				if (flag == 0)// web资源分析
				{
					if (!webalnaly(in_String)) {
						result = "web资源解析失败,请刷新重新获取!";
						return false;
					}
				} else if (flag == 1)// TCP资源分析
				{
					if (!tcpalnaly(in_String)) {
						result = "tcp资源解析失败,请刷新重新获取!";
						return false;
					}
				} else if (flag == 2)// 虚拟应用分析
				{
					if (!vappAlnaly(in_String)) {
						result = "虚拟应用资源解析失败，请刷新重新获取!";
						return false;
					}
				}
				log("the resource parse successfully!");
				return true;// 资源获取成功
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		log("the resource parse failure!");
		result = GETRESOURCE_NET;
		return false;
	}

	private int tryParseHttpContent(JSONObject jObject, String groupname, boolean groupflag,
			List<HashMap<String,Object>> curgroup) {
		try {
			JSONArray httpArray = jObject.getJSONArray("http");
			if (httpArray.length() <= 0)
				return 0;

			int ret = 2;
			if (groupname.equals("MyFavorites")) {
				groups.add(BMGROUP);
				ret = 1;
				curgroup = new ArrayList<HashMap<String, Object>>();
			} else if (!groupflag) { 			
				groups.add(RESGROUP);
				ret = 2;
			}
			
			for (int k = 0; k < httpArray.length(); k++) {
				JSONObject httpObject = httpArray.optJSONObject(k);
				int rewrite = httpObject.getInt("rewrite");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("resname", httpObject.getString("resName"));
				map.put("rid", httpObject.getInt("rid"));
				map.put("resurl", httpObject.getString("url"));
				map.put("rewrite", rewrite);
				map.put("sso", httpObject.getInt("sso"));			
				curgroup.add(map);
			}
	
			child.add(curgroup);
			return ret;
		} catch (JSONException e) {
			log("JSON exceitpion：Have no http resource in " + groupname);
			return -1;
		}
	}

	private boolean tryParseIptunContent(JSONObject jObject, String groupname) {
		try {

			JSONArray iptunArray = jObject.getJSONArray("iptunnel");
			if (iptunArray.length() <= 0)
				return false;

			for (int k = 0; k < iptunArray.length(); k++) {
				JSONObject httpObject = iptunArray.optJSONObject(k);
				String resName = httpObject.getString("resName");
				String appParam = httpObject.getString("appParam");
				String resDes = httpObject.getString("resDes");
				String iconURL = httpObject.getString("iconURL");
				iptunResource.addResource(resName, appParam, resDes, iconURL);
			}
		} catch (JSONException e) {
			log("JSON exceitpion: Have no iptunnel resource in " + groupname);
			return false;
		}

		return true;
	}

	public boolean parseLanriraResource(String lanriraResStr) {
		groups.clear();
		child.clear();
		iptunResource.clearResource();

		log("Try to parse lanrira resource: " + lanriraResStr);
		try {
			JSONObject jObject = new JSONObject(lanriraResStr);
			JSONArray root = jObject.getJSONArray("root");
			// parse resource group
			ArrayList<HashMap<String,Object>> curgroup = new ArrayList<HashMap<String,Object>>();
			boolean groupflag = false;// 无相应资源组
			
			log("SSLVPN资源组如下：");
			for (int t = 0; t < root.length(); t++) {
				JSONObject content = root.optJSONObject(t);
				String groupName = content.getString("groupName");				
				if (groupName.equals("MyFavorites")) {
					bm_edit.clear();
					addManageBookmark(content);
				}
	
				String tunnelEnable = content.getString("tunnelEnable");
				if (tunnelEnable.equals("1"))
					iptunResource.setEnable(true);
	
				JSONArray jsonArray = content.getJSONArray("content");
				
				if (jsonArray.length() > 0) {
					// parse lanrira resource content
					for (int k = 0; k < jsonArray.length(); k++) {
						JSONObject jObject2 = jsonArray.optJSONObject(k);
						
						int ret = tryParseHttpContent(jObject2, groupName, groupflag, curgroup);
						if (ret == 2)
							groupflag = true;					
						tryParseTcpContent(jObject2, groupName);
						tryParseVappContent(jObject2, groupName);
						tryParseIptunContent(jObject2, groupName);					
					} // end of for content of http tcp vapp
				} // end of if jsonArray.length() > 0
			} // end of for parse root
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	  
	   return true;
	}

	/*
	 * 获取sslvpn资源
	 */
	public boolean getLanriraResource() {		
		if (session == null || username == null) {
			loginactivity.ts_string = Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;		
		}

		StringBuilder cookie = new StringBuilder();
		cookie.append("rjsslvpnSID=").append(session);
		cookie.append(";");
		cookie.append("rjsslvpnCF=").append(Strategy.rjsslvpnCF);
		cookie.append(";");
		cookie.append("rjsslvpnCR=").append(Strategy.rjsslvpnCR);
		cookie.append(";");
		cookie.append("rjsslvpnAS=").append(Strategy.rjsslvpnAS);
		cookie.append(";");
		cookie.append("rjsslvpnWhoer=").append(username);

		StringBuilder _uri = new StringBuilder();
		_uri.append(uri).append("lanrira/action/getResourceList?args=").append(Math.random());

		log("获取资源请求" + _uri.toString());
		
		try {
			int responseCode;
			HttpsURLConnection sconn;
			// 返回码未知时重新请求
			while (true) {
				java.net.URL url = new java.net.URL(_uri.toString());
				http_cert.trustAllHosts();
				sconn = (HttpsURLConnection) url.openConnection();
				sconn.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
				sconn.setRequestProperty("Cookie", cookie.toString());
				sconn.setRequestProperty("Connection", "Keep-Alive");
				sconn.setDoInput(true);
				sconn.setConnectTimeout(10000);
				sconn.setReadTimeout(10000);
				sconn.setRequestMethod("GET");

				// 连接到指定网站，准备获取服务器回应
				sconn.connect();

				// 获取返回码
				responseCode = sconn.getResponseCode();
				if (responseCode != -1)
					break;
				sconn.disconnect();
			}

			String content_type = sconn.getHeaderField("Content-Type");
			int index = content_type.indexOf("charset=");
			String contentEncode = content_type.substring(index + "charset=".length());

			log("the web resource content-type:" + content_type
					+ "the contentEncode:" + contentEncode);
			log("the web resource response code:" + responseCode);

			if (responseCode == 500) {
				sconn.disconnect();
				result = GETRESOURCE_500;
				return false;
			} else if (responseCode == 302) {
				sconn.disconnect();
				loginactivity.ts_string = Exit_Info;
				login.mHandler.sendEmptyMessage(1);
				exit();
				return false;
			}
			changeStrategy(sconn);
			String in_String = getResponse(sconn, GETRESOURCE_BW, contentEncode);
			if (in_String == null) {
				result = null;
				return false;
			} else if (responseCode == 200) {
				if (in_String.equals("code=1")) {
					loginactivity.ts_string = Exit_Info;
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				
				if (!parseLanriraResource(in_String)) {
					result = "SSLVPN资源解析失败,请刷新重新获取!";
					return false;
				}

				log("the resource parse successfully!");
				return true;// 资源获取成功
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		log("the resource parse failure!");
		result = GETRESOURCE_NET;
		return false;
	}


	public boolean webalnaly(String fileString) {
		boolean groupflag = false;
		String groupname = null;

		JSONObject jObject;
		log("begin parse web resource!!!");

		try {
			groups.clear();
			child.clear();
			jObject = new JSONObject(fileString);
			log("the result:" + fileString);
			JSONArray root = jObject.getJSONArray("root");
			log("web资源组如下：");
			// 添加资源组
			ArrayList<HashMap<String, Object>> curgroup = null;// 当前资源组的内容
			for (int t = 0; t < root.length(); t++) {
				JSONObject content = root.optJSONObject(t);
				groupname = content.getString("groupName"); // 资源组名
				log("the group name:" + groupname);
				JSONArray jsonArray = null;
				// 处理书签组
				if (groupname.equals("MyFavorites")) {
					log("myFavorites:");
					bm_edit.clear();// 为了重新分解
					addManageBookmark(content);// 收藏夹资源无根目录
					curgroup = new ArrayList<HashMap<String, Object>>();
				} else if (groupflag == false)// 非书签组
				{
					curgroup = new ArrayList<HashMap<String, Object>>();
				}
				
				jsonArray = content.getJSONArray("content");
				if (jsonArray.length() == 0) {
					continue;
				}
				if (curgroup == null)
					curgroup = new ArrayList<HashMap<String, Object>>();
				for (int k = 0; k < jsonArray.length(); k++) {
					JSONObject jObject2 = jsonArray.optJSONObject(k);
					JSONArray webArray = null;
					try {
						webArray = jObject2.getJSONArray("http");
						if (webArray.length() == 0) {
							continue;
						}

						if (groupname.equals("MyFavorites")) {
							groups.add(BMGROUP);
						} else if (groupflag == false) // 非书签组
						{
							groups.add(RESGROUP);
							groupflag = true;
						}
					} catch (JSONException e) {
						log("the JSON exceitpion.............");
						continue;
					}
					for (int m = 0; m < webArray.length(); m++) {
						JSONObject jsonobj = webArray.optJSONObject(m);
						int rewrite = jsonobj.getInt("rewrite");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("resname", jsonobj.getString("resName"));
						map.put("rid", jsonobj.getInt("rid"));
						map.put("resurl", jsonobj.getString("url"));
						map.put("rewrite", rewrite);
						map.put("sso", jsonobj.getInt("sso"));
						curgroup.add(map);
					}
					child.add(curgroup);
				}// end of for content of http tcp vapp
			}// end of for root
		} catch (JSONException e) {
			e.printStackTrace();
			log("web资源解析错误");
			return false;
		}
		return true;
	}

	public void addManageBookmark(JSONObject jObject) throws JSONException {
		JSONArray contentArray = jObject.getJSONArray("content");
		if (contentArray.length() == 0) {
			return;
		}
		for (int k = 0; k < contentArray.length(); k++) {
			JSONObject jObject2 = contentArray.optJSONObject(k);
			JSONArray weblinkArray = null;
			weblinkArray = jObject2.getJSONArray("http");
			// 不用判断为0
			for (int i = 0; i < weblinkArray.length(); i++) {
				JSONObject obj = weblinkArray.optJSONObject(i);
				int rewrite = obj.getInt("rewrite");
				String url = "";
				if (rewrite == 1) {
					url = Urlrewrite.assembleurl(gateway_ip, port, obj
							.getString("url"), obj.getInt("sso"), obj
							.getInt("rid"));
				} else
					url = obj.getString("url");
				bid = obj.getInt("bid");
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("name", obj.getString("resName"));
				map.put("url", url);
				map.put("bid", bid);
				map.put("des", obj.getString("resDes"));
				map.put("sso", obj.getInt("sso"));
				bm_edit.add(map);
			}

		}
	}

	/*
	 * tcp资源分析
	 */
	public boolean tcpalnaly(String fileString) {
		JSONObject jObject;

		try {
			tcp_res.clear();
			jObject = new JSONObject(fileString);
			JSONArray root = jObject.getJSONArray("root");
			JSONArray contentArray = null;
			log("the tcp resource:");
			for (int t = 0; t < root.length(); t++) {
				JSONObject content = root.optJSONObject(t);
				contentArray = content.getJSONArray("content");
				for (int k = 0; k < contentArray.length(); k++) {
					JSONObject jObject2 = contentArray.optJSONObject(k);
					JSONArray tcpArray = null;
					try {
						tcpArray = jObject2.getJSONArray("secureApp");
					} catch (JSONException e) {
						continue;
					}

					for (int m = 0; m < tcpArray.length(); m++) {
						JSONObject jsonobj = tcpArray.getJSONObject(m);
						TcpResource tcp_resource = new TcpResource();
						tcp_resource.setAppName(jsonobj.getString("appName"));
						tcp_resource.setRid(jsonobj.getInt("rid"));
						tcp_resource.setAppParam(jsonobj.getString("appParam"));
						tcp_resource.setResDes(jsonobj.getString("resDes"));// 从说明里面选取提示信息
						tcp_resource.setResName(jsonobj.getString("resName"));
						tcp_resource.setType(jsonobj.getInt("type"));
						tcp_resource.setMd5(jsonobj.getString("md5"));
						tcp_res.add(tcp_resource);

						log("the resource name:" + jsonobj.getString("resName")
								+ "; appname:" + jsonobj.getString("appName")
								+ jsonobj.getInt("rid"));
					}
					break;
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			log("Tcp资源解析错误");
			return false;
		}
		return true;
	}

	/*
	 * 虚拟应用分析
	 */
	public boolean vappAlnaly(String fileString) {
		JSONObject jObject;
		vapp_res.clear();
		try {
			jObject = new JSONObject(fileString);
			JSONArray root = jObject.getJSONArray("root");
			JSONArray contentArray = null;
			log("the vapp resource:");
			for (int t = 0; t < root.length(); t++) {
				JSONObject content = root.optJSONObject(t);
				contentArray = content.getJSONArray("content");
				for (int k = 0; k < contentArray.length(); k++) {
					JSONObject jObject2 = contentArray.optJSONObject(k);
					JSONArray vappArray = null;
					try {
						vappArray = jObject2.getJSONArray("vapp");
					} catch (JSONException e) {
						continue;
					}
					for (int m = 0; m < vappArray.length(); m++) {
						JSONObject jsonobj = vappArray.getJSONObject(m);
						JSONArray applist = null;
						applist = jsonobj.optJSONArray("appList");
						if (applist == null)
							continue;
						int type = jsonobj.getInt("type");
						String appServer = jsonobj.getString("appServer");
						String appLogin = jsonobj.getString("appLogin");
						String appPasswd = jsonobj.getString("appPasswd");
						String appPolicy = jsonobj.getString("appPolicy");
						for (int n = 0; n < applist.length(); n++) {
							JSONObject jobj = applist.getJSONObject(n);
							Vapp vappResource = new Vapp();// 存放虚拟应用
							String rid = jobj.getString("rid");
							String appp = jobj.getString("application");
							String command = Base64.lanrira_base64_decode(jobj
									.getString("command"));
							int tp = jobj.getInt("type");
							String desp = jobj.getString("desp");
							vappResource.setRid(rid);
							vappResource.setieType(tp);
							vappResource.setApplication(appp);
							vappResource.setCommand(command);
							vappResource.setType(type);
							vappResource.setAppServer(appServer);
							vappResource.setAppLogin(appLogin);
							vappResource.setAppPasswd(appPasswd);
							vappResource.setAppPolicy(appPolicy);
							vappResource.setDesp(desp);
							if (tp == 1&&vappIe==null)
								vappIe = vappResource;
							vapp_res.add(vappResource);
						}
					}
					break;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
