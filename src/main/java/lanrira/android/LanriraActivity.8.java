package lanrira.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;
import prirarix.lanrira.iptunnel.IPTunnelService;
import lanrira.android.afreerdp.presentation.SessionActivity;

public class LanriraActivity extends Activity {
	private String gateway_ip;
	private String port;
	private String session;
	private String username;
	private String uri;
	private byte[] iptunCookieSeed;
	Vapp vappIe;
	private boolean isLoadIe = false;
	private String tag="LanriraActivity";
	List<String> groups = new ArrayList<String>();
	ArrayList<List<HashMap<String, Object>>> child = new ArrayList<List<HashMap<String, Object>>>();
	EditText et_url;
	ExpandableListView weblist;
	ArrayList<HashMap<String, Object>> bm_edit = new ArrayList<HashMap<String, Object>>();
	String result = null;
	String Exit_Info="您的会话已经断开，请重新登录";
	ProgressDialog progressDialog;
	boolean iptunParamsGot;
	LinearLayout ssl_layout;
	RelativeLayout webview_layout;
	loginactivity login;
	private String GETRESOURCE_BW;
	private String GETRESOURCE_500;
	private String BMGROUP;
	private String RESGROUP;
	boolean isgroupclick;
	int sign;
	private myAncTask mat;
	private logoutTask lt;
	Handler myHandler;
	public static Context sa_context=null;

	private boolean parseIptunnelUpParam(String args) {
		int i;
		int idx = 0;
		byte[] paramsByte = Base64.decode(args);

		while (idx < paramsByte.length) {
			byte tag = paramsByte[idx++];
			short length = (short)(paramsByte[idx++] * 256);
			length += paramsByte[idx++];

			switch (tag) {
			case 6: /*CookieSeed*/
				if  (length <= 16) {
					for (i = 0; i < length; i++)
						iptunCookieSeed[i] = paramsByte[idx++];
				} else /*we shall skip this param if it's oversized */
					return false;

				return true;
			default:
				/*skip the param anyway*/
				idx += length;
				break;
			}
		}

		return false;
	}
	
	private boolean getIptunnelUpParam() {
		StringBuffer params = new StringBuffer();
		HttpsURLConnection conn;
		String url;
		
		String str;

		if (session==null || username==null) {
			loginactivity.ts_string=Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;
		}

		params.append("rjsslvpnSID=" + session);
		params.append(";rjsslvpnCF=" + Strategy.rjsslvpnCF);
		params.append(";rjsslvpnCR=" + Strategy.rjsslvpnCR);
		params.append(";rjsslvpnAS=" + Strategy.rjsslvpnAS);
		params.append(";rjsslvpnWhoer=" + username);

		
		url = uri+"lanrira/action/getIPAccessParam?args="+Math.random();
		log("cookie request:"+url);
		try {
			do {
				URL urlcon = new URL(url);
				http_cert.trustAllHosts();
				conn = (HttpsURLConnection) urlcon.openConnection();
				conn.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
				conn.setRequestProperty("Cookie", params.toString());
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setDoInput(true);
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(15000);
				conn.setRequestMethod("GET");
				conn.connect();
				int response = conn.getResponseCode();
				if (response == -1) {
					conn.disconnect();
					continue;
				}
				str = conn.getHeaderField("Content-Type");
				String charset = str.substring(str.indexOf("charset=")+8);

				log("the resource content-type:" + str+"the contentEncode:"+charset);
				log("the response code:" + response);

				if (response == HttpsURLConnection.HTTP_INTERNAL_ERROR) {/*500*/
					conn.disconnect();
					result=GETRESOURCE_500;
					return false;
				}
				
				else if(response==HttpsURLConnection.HTTP_MOVED_TEMP){
					conn.disconnect();
					loginactivity.ts_string=Exit_Info;
					login.mHandler.sendEmptyMessage(1);
					exit();
					return false;
				}
				
				String content=getResponse(conn, GETRESOURCE_BW,charset);
				if(content==null){
					result=null;
					return false;
				}
				if(response==HttpsURLConnection.HTTP_OK){
					if (!parseIptunnelUpParam(content))
						return false;
					
				}
				break;
			} while (true);
		} catch (SocketTimeoutException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	public int startIptunnel() {

		Intent i = VpnService.prepare(this);
		log("Try to start SSL vpn Service!");
		if (i != null) {
			startActivityForResult(i, 0);
			Toast.makeText(sa_context, "请允许\"SSL安全连接\"创建VPN连接", Toast.LENGTH_LONG).show();
		} else {
			log("perpare return null");
			onActivityResult(0, RESULT_OK, null);
		}

		return 1;
	}

	public void stopIptunnel() {
		iptunParamsGot = false;
		Intent serviceIntent = new Intent(this, IPTunnelService.class);

		serviceIntent.putExtra("IPTunParam" +".commandType", "stopService");
		startService(serviceIntent);
	}
	
	public void getIptunnelTraffic() {
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {

		if (result != RESULT_OK) {
			return;
		}

		final Intent serviceIntent = new Intent(this, IPTunnelService.class);

		serviceIntent.putExtra("IPTunParam" +".commandType", "startService");
		serviceIntent.putExtra("IPTunParam" +".sessionID", session);
		serviceIntent.putExtra("IPTunParam" +".cookieSeed", iptunCookieSeed);
		serviceIntent.putExtra("IPTunParam" +".serverIpAddr", gateway_ip);
		serviceIntent.putExtra("IPTunParam" +".serverPort", port);
		serviceIntent.putExtra("IPTunParam" +".infoDebug", false);
		serviceIntent.putExtra("IPTunParam" +".warnDebug", true);
		serviceIntent.putExtra("IPTunParam" +".errorDebug", true);
		serviceIntent.putExtra("IPTunParam" +".sslDebug", false);
		serviceIntent.putExtra("IPTunParam" +".bioDebug", false);

		startService(serviceIntent);
	}

	private boolean tryParseTcpContent(JSONObject object, String s) {
		return true;
	}

	private boolean tryParseVappContent(JSONObject object, String s) {
		return true;
	}

	// Opens the selected resource, through the IE remote app when it is loaded
	class webChildListen implements ExpandableListView.OnChildClickListener{
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,int childPosition, long id) {
        	HashMap<String, Object> rmap = child.get(groupPosition).get(childPosition);
        	String url = (String) rmap.get("resurl");
	         int rewrite = (Integer) rmap.get("rewrite");
	         int rid = (Integer) rmap.get("rid");
	         int sso = (Integer) rmap.get("sso");
	         
         if(!isLoadIe||vappIe==null){
        	 
        	 log("the old url:"+url);
				
				if (rewrite == 1)
					url = Urlrewrite.assembleurl(gateway_ip, port, url, sso, rid);
				log("the select url:"+url);
				ssl_layout.setVisibility(View.GONE);
				webview_layout.setVisibility(View.VISIBLE);
				webview_show(url);
        	
				if (lt != null) {
					if (lt.getStatus() != AsyncTask.Status.FINISHED)
						lt.cancel(true);
				}
				if (mat != null) {
					if (mat.getStatus() != AsyncTask.Status.FINISHED)
						mat.cancel(true);
				}
         }
         else{
        	 String argv = vappIe.getAppServer();
        	 String remoteApp=vappIe.getCommand()+" "+url;
        	 String user=vappIe.getAppLogin();
        	 String password=vappIe.getAppPasswd();
			 Bundle bundle = new Bundle();
			 bundle.putString("conRef", "VAPP/");
			 bundle.putString("hostname", argv);
			 bundle.putString("remoteapp", remoteApp);
			 bundle.putString("username", user);
			 bundle.putString("password", password);			 
			 bundle.putBoolean("webShow", true);
			 Intent intent = new Intent(LanriraActivity.this, SessionActivity.class);
			 intent.putExtras(bundle);
			 LanriraActivity.this.startActivity(intent);
		 }
         return true;
        }  
		
	}
	class webGroupClickListener implements ExpandableListView.OnGroupClickListener{

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			String fathername = groups.get(groupPosition);
				log("the group view click:"+fathername);
			
			isgroupclick=true;
			 if (sign == -1) {  
                 // 展开被选的group  
				 weblist.expandGroup(groupPosition);
                 sign = groupPosition;  
             } else if (sign == groupPosition) {  
            	 weblist.collapseGroup(sign);  
                 sign = -1;  
             } else {  
            	 weblist.expandGroup(groupPosition);
                 sign = groupPosition;  
             }
			 return true;
		}
		
	}
	class ContactsInfoAdapter extends BaseExpandableListAdapter {
		@Override  
		 public Object getChild(int groupPosition, int childPosition)  
		 {  
		  return child.get(groupPosition).get(childPosition);  
		 }  

		 @Override  
		 public long getChildId(int groupPosition, int childPosition)  
		 {  
		  return childPosition;  
		 }  

		 @Override  
		 public int getChildrenCount(int groupPosition)  
		 {  
		  return child.get(groupPosition).size();  
		 }  

		 @Override  
		 public View getChildView(int groupPosition, final int childPosition,  
		   boolean isLastChild, View convertView, ViewGroup parent)  
		 {  
			
			 HashMap<String, Object> rmap = child.get(groupPosition).get(childPosition);
	        String resname=(String) rmap.get("resname");
			
			 if(convertView==null){
				 log("get the child view...");
				  LayoutInflater inflate =  (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
				 convertView = inflate.inflate(R.layout.member_childitem, null);	   
			 }  

			 TextView tv = (TextView)convertView.findViewById(R.id.web_child);
			 tv.setText(resname);	
			 ImageButton add=(ImageButton)convertView.findViewById(R.id.addbook);
			 add.setTag(rmap);
			 if(groups.get(groupPosition).equals(BMGROUP))
				 add.setVisibility(View.GONE);
			 else{
				 add.setVisibility(View.VISIBLE);
				 add.setOnClickListener(new View.OnClickListener(){
	
					@Override
					public void onClick(View arg0) {
						HashMap<String, Object> rmap= (HashMap<String, Object>) arg0.getTag();
						final String resname=(String) rmap.get("resname");
						final String resurl = (String) rmap.get("resurl");
					 final int rewrite = (Integer) rmap.get("rewrite");
					 final int rid = (Integer) rmap.get("rid");
					 final int sso = (Integer) rmap.get("sso");
						log("the add bm name:"+resname+"; the url:"+resurl+"; the rewrite:"+ rewrite+"; the rid:"+rid+"; the sso:"+sso);	
						progressShow("正在添加书签", "请稍候...");
						new Thread(new Runnable(){

							@Override
							public void run() {
								if(addbm_httppost(resname,"",resurl))
									myHandler.sendEmptyMessage(7);
								
								if (progressDialog!=null&&progressDialog.isShowing()) {
									progressDialog.cancel();
								}
							}
                               
							
						}).start();
			       }
			          
			      }
			     );
			 }

			 return convertView;  
		 }

		 public TextView getGenericView(String text) {

			 // Layout parameters for the ExpandableListView
			 AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
			   ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

			 TextView textView = new TextView(LanriraActivity.this);
			 textView.setLayoutParams(lp);
			 // Set the text starting position
			 textView.setGravity(Gravity.LEFT);
			 textView.setPadding(50, 0, 0, 0);
			 textView.setSingleLine();
			 textView.setEllipsize(TextUtils.TruncateAt.END);
			 textView.setText(text);
			 textView.setTextSize(20);
			 textView.setTextColor(Color.BLACK);
			 
			 return textView;
		 }

		 @Override  
		 public Object getGroup(int groupPosition)  
		 {  
		  return groups.get(groupPosition);  
		 }  

		 @Override  
		 public int getGroupCount()  
		 {  
		  return groups.size();  
		 }  

		 @Override  
		 public long getGroupId(int groupPosition)  
		 {  
		  return groupPosition;  
		 }  

		 @Override  
		 public View getGroupView(final int groupPosition, boolean isExpanded, View convertView,  
		   ViewGroup parent)  
		 {  
			 if(getGroupCount()==0){
				 return null;
			 }
			 String group=groups.get(groupPosition);
			 if(convertView==null){
				 LayoutInflater inflate =  (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
				 convertView = inflate.inflate(R.layout.member_listview, null);   
			 }
			 log("the group view: "+group);
			 if(isgroupclick!=true&&groupPosition==0){
				 weblist.expandGroup(groupPosition);
                 sign = groupPosition;  
			 }
			 TextView father=(TextView)convertView.findViewById(R.id.txtFather);
			 if(group.equals(RESGROUP))
				 group=group+" ["+child.get(groupPosition).size()+"]";
			 else if(group.equals(BMGROUP))
			 {
				 group=group+" ["+bm_edit.size()+"]";	
			 }
			 father.setText(group);
			 return convertView;  
		 }
 
		 @Override  
		 public boolean hasStableIds()  
		 {  
		  return false;  
		 }  

		 @Override  
		 public boolean isChildSelectable(int groupPosition, int childPosition)  
		 {  
		  return true;  
		 }
		
	}
	 class searchListener implements View.OnClickListener { //事件监听器

			@Override
			public void onClick(View arg0) {
				String url = et_url.getText().toString();
				String result = Urlrewrite.lanrira_check_url(url);
				String sso_url = result;
				if (sso_url == null) {
					displayMessage("提示", "url地址不合法!");
					return;
				}
				if (sso_url.indexOf("https://" + gateway_ip) == -1)
					sso_url = Urlrewrite.assembleurl(gateway_ip, port, sso_url, 0, 1024);
				ssl_layout.setVisibility(View.GONE);
				webview_layout.setVisibility(View.VISIBLE);
				webview_show(sso_url);
			}
		}
	 class favoriteListener implements View.OnClickListener {

			@Override
			public void onClick(View arg0) {
				dialog_addfavorite();

			}
		}
	 private class logoutTask extends AsyncTask<Void, Void, Boolean> {
			@Override
			protected Boolean doInBackground(Void... arg0) {
				if (logout()) {
					return true;
				} else {
					return false;
				}
			}

			@Override
			protected void onPreExecute() {
				progressShow("退出登录", "正在退出SSL安全连接，请稍候...");
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (isFinishing()){
				
					sa_context=null;
					return;
				}
				if(!result){
			        Toast.makeText(sa_context,"服务器暂时未响应，强制退出成功!" , Toast.LENGTH_SHORT).show();
				}
				sa_context=null;
				if (login != null) {
					login.finish();
				}
				if (progressDialog!=null&&progressDialog.isShowing()) {
					progressDialog.cancel();
				}
				MyApplication.getInstance().exit();
				System.exit(0);
			}
		}
}
