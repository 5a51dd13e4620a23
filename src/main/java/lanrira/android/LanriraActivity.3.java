package lanrira.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

import lanrira.android.afreerdp.presentation.HomeActivity;

public class LanriraActivity extends Activity {
	Handler myHandler;
	private String KEEPALIVE_500;
	private String KEEPALIVE_BW;
	private String KEEPALIVE_NET;
	TableLayout table_layout;
	ArrayList<Object> tcp_res = new ArrayList<Object>();
	ArrayList<Object> vapp_res = new ArrayList<Object>();
	ContactsInfoAdapter adapter;
	ExpandableListView weblist;
	String Exit_Info = "您的会话已经断开，请重新登录";
	static String notice = "Welcome to Example LANRIRA";	
	boolean isgroupclick;
	loginactivity login;
	int MAX_BMNAME_LEN;
	int MAX_BMDES_LEN;
	private String username;
	private String session;
	private String uri;
	
	class RdpListener implements View.OnClickListener {
		public void onClick(View v) {
			int id = v.getId();
			rdp_id = id;
			log("the Rdp resource id:"+rdp_id);
			createTcpControl();
			Intent intent = new Intent();
			intent.setClass(LanriraActivity.this, HomeActivity.class);
			startActivity(intent);	
		}
	}
	
	class VappListener implements View.OnClickListener {
		public void onClick(View v) {
			if(sp.getIsctrl()==false) {
				if(tcp_conn==null) {
					tcp_conn = new TcpConnect(LanriraActivity.this,username,gateway);			
				}
				tcp_conn.isRead = true;
				tcpThread td=new tcpThread();
				tcp_thread = new Thread(td);
				tcp_thread.start();
			}
					
			Intent intent = new Intent();
			intent.setClass(LanriraActivity.this, VirtualApp.class);
			startActivity(intent);	
		}
	}
	
	public void initVapp() {
		vapp_res.clear();
		for(int i=0;i<5;i++) {
			Vapp vapp = new Vapp();
			vapp.setApplication("appliction");
			vapp.setAppLogin("administrator");
			vapp.setAppPasswd("YOUR_PASSWORD");
			vapp.setAppPolicy("policy");
			vapp.setAppServer("172.18.34.40");
			vapp.setCommand("");
			vapp.setRid("1065");
			vapp.setType(5);
			vapp_res.add(vapp);
		}
	}
	
	public void showTcp() {

		table_layout.removeAllViews();
		//资源列表为空时,默认添加一个远程桌面资源到列表中
		if(tcp_res!=null && tcp_res.size()==0) {
			TcpResource tc = new TcpResource();
			tc.setAppName("mstsc.exe");
			tc.setRid(1025);
			tcp_res.add(0,tc);
		}
		ArrayList<Object> sapimage = new ArrayList<Object>();
		sapimage.clear();
		
		
		//搜索出具有相同名称资源，只取第一个
		for(int i=0;i<tcp_res.size();i++) {
			TcpResource sap = (TcpResource)tcp_res.get(i);
			String apName = sap.getAppName();
			
			if(sapimage.size()==0) {
				sapimage.add(sap);
			}
			int j=0;
			while(j<sapimage.size()) {
				TcpResource sap_temp =(TcpResource)sapimage.get(j);
				String temp=sap_temp.getAppName();
				if(apName.equals(temp)) {
					break;
				}
				j++;
			}
			if(j==sapimage.size()) {
				sapimage.add(sap);
			}
		}
		int vapFlag = 0;
		if(vapp_res!=null && vapp_res.size()!=0) {
			log("the vapp resource is exist!!!");
			vapFlag = 1;
			sapimage.add(vapp_res);
			MyApplication.getInstance().setVapList(vapp_res);
		}
		
		log("the sapimage length:"+sapimage.size()+"; the tcp size:"+tcp_res.size());
		TableRow ts = null;
		TcpResource sani= null;
	
		//第一行为图标,第二行为名称
		for(int j=0;j<2;j++) {
			ts = new TableRow(LanriraActivity.this);
			for(int k=0;k<sapimage.size();k++){
				//去重后的tcp资源个数,虚拟应用列表在其后
				int length = sapimage.size()-vapFlag;
				
				if(j==0) {	
					if(k<length) {	
						sani = (TcpResource)sapimage.get(k);				
						ImageButton iv=new ImageButton(LanriraActivity.this);
						iv.setId(sani.getRid());
						iv.setPadding(20, 0, 10, 0);
						iv.setBackgroundColor(0);
				
						if(sani.getAppName().equals("mstsc.exe")){
							iv.setImageResource(R.drawable.rsvrdcresource_2x);
							iv.setOnClickListener(new RdpListener());
							ts.setPadding(0, 0, 5, 0);
							ts.addView(iv);
						}			
					}
					else{
						if (vapFlag != 0) {
							ImageButton iv=new ImageButton(LanriraActivity.this);
							iv.setPadding(20, 0, 10, 0);
							iv.setBackgroundColor(0);
							iv.setImageResource(R.drawable.rsvvirtualapp_2x);
							iv.setOnClickListener(new VappListener());
							ts.setPadding(0, 0, 5, 0);
							ts.addView(iv);
						}
					}
				}
				else{
					TextView tv = new TextView(LanriraActivity.this);
					if(k<length) {
						sani = (TcpResource)sapimage.get(k);
					}
					tv.setPadding(20, 0, 10, 10);
					tv.setId(k);
					tv.setTextColor(Color.BLACK);
					tv.setSingleLine();
					tv.setEllipsize(TextUtils.TruncateAt.END);
					tv.setTextSize(20);
					
					if(k<length){				
						if(sani!=null && sani.getAppName().equals("mstsc.exe")) {
							tv.setText("远程桌面");
						}
					}
					else {
						if(vapFlag != 0) {
							tv.setText("虚拟应用");
						}
					}
					if(tv.getText()!= "") {
						ts.setPadding(0, 0, 5, 0);
						ts.addView(tv);
					}
				}
			}
			table_layout.addView(ts,new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT));
		}

	}
	public  String urlbarFormat (String url) { //格式化url,不合法时返回null
		 String[] bb=new String[4];
		 String[] parts;
		 String aa;
		 int kk;
		 if((url != null) && !(url.trim().equals(""))){
			 if(url.indexOf("http://") == 0){
				 bb[0]="http://";
				 bb[2]="80";
			 }else if(url.indexOf("https://") == 0){
				 bb[0]="https://";
				 bb[2]="443";
			 }else{
				 return null;
			 } 
			 aa=url.substring(url.indexOf("://")+3);
			 parts=aa.split("/");
			 log("the bb length:"+parts.length);

			 if(parts.length==1){//输入的格式为:http://(https://)172.16.23.18:258/ or http://(https://)172.16.23.18/
				 kk=aa.indexOf(":");
				 if(kk!=-1){//判断输入格式是否有端口号
					 String port = aa.substring(kk+1);
					 if(bb[2].equals(port)){//80或443
						if(aa.substring(aa.length()-1).equals("/"))bb[2]="";
						else bb[2]="/";
					 }else{
						 if(aa.substring(aa.length()-1).equals("/"))bb[2]=":"+port;
						 else bb[2]=":"+port+"/";
					 }
					 bb[1]=aa.substring(0,kk);
				 }else{
					 bb[1]=aa.substring(0);
					 String dd = bb[1].substring(bb[1].length()-1);
					 if(dd.equals("/"))bb[2]="";
					 else bb[2]="/";
				 }
				 bb[3]="";
			 }else{//输入的格式为:http://(https://)172.16.23.18/xxxxx或http://(https://)172.16.23.18:258/xxxxx
				 
				 String host=parts[0];
				 kk=host.indexOf(":");
				 if(kk!=-1){//判断输入格式是否有端口号
					 String port = host.substring(kk+1);
					 if(bb[2].equals(port))bb[2]="/";
					 else bb[2]=":"+port+"/";
					 bb[1]=host.substring(0,kk);
				 }else{
					 bb[2]="/";
					 bb[1]=host.substring(0);
				 } 
				 if(parts[parts.length-1].indexOf(".")!=-1){
					 bb[3]=aa.substring(aa.indexOf("/")+1);
				 }else{
					 String dd = url.substring(url.length()-1);
					 if(dd.equals("/")){
						 bb[3]=aa.substring(aa.indexOf("/")+1);
					 }else{
						 bb[3]=aa.substring(aa.indexOf("/")+1)+"/";
					 }
				 }
			 }
			 
			
			 url = bb[0]+bb[1]+bb[2]+bb[3];
			 log("the format url is :"+url+"\n");
			 return url;
		 }else{
			 return null;
		 }
	 }

	
	
	public boolean requestGetNotice() {
		 
		String cookie = "rjsslvpnSID="+session+";rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+Strategy.rjsslvpnCR+";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+username;
		double i = Math.random();
		String url = uri+"lanrira/action/getNotice?args="+i;
		
		if(session ==null) {
			loginactivity.ts_string = Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;
		}
		
		try{
			while(true) {
				URL bb = new URL(url);
		    	http_cert.trustAllHosts();
		    	HttpsURLConnection con =(HttpsURLConnection)bb.openConnection();
		    	con.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
		    	con.setDoInput(true);
		    	con.setConnectTimeout(3000);
		    	
		    	con.setRequestMethod("GET");
				con.setRequestProperty("Cookie", cookie);
				con.setRequestProperty("Connection", "Keep-Alive");
				con.connect();
				String rescode = con.getHeaderField("Content-Type");
				String char_code = rescode.substring(rescode.indexOf("charset=")+8);
				int res;

				try {
					if(con.getResponseMessage() == null){
						//没有响应时不显示公告
						con.disconnect();
		
						notice = "";
						return true;					
					}
					
			    	res = con.getResponseCode();
			    	log("the notice resCode:"+res);// http响应编码 如:200 表示请求成功
			    	if(res==-1) {//网络异常,重新发起http请求
		        		con.disconnect();
		        		continue;
		        	}
				} catch (EOFException e) {
					con.disconnect();
					notice = "";
					return true;
				}
				
				if(res==500) {
		        	con.disconnect();
		        	Message msg = new Message();
		    		msg.obj = "获取公告失败，服务器正忙...";
		    		msg.what = 3;
		    		myHandler.sendMessage(msg);
		    		return false;
	        	}
				if(res==302) {
		        	con.disconnect();
		        	loginactivity.ts_string = Exit_Info;
		        	login.mHandler.sendEmptyMessage(1);
		        	exit();
		        	return false;
	        	}
				changeStrategy(con);
				String tip_info = getResponse(con,"获取公告失败，响应报文格式不合法",char_code);
				if(tip_info==null) {
					return false;
				}
				log("the change notice info:"+tip_info);
				if(res==200) {
					if(tip_info.equals("code=1")) {
						loginactivity.ts_string = Exit_Info;
						login.mHandler.sendEmptyMessage(1);
						exit();
						return false;
					}
					notice = tip_info;
					return true;
				}
				break;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}  
		Message msg = new Message();
		msg.obj = "获取公告失败,请检查网络状态";
		msg.what = 3;
		myHandler.sendMessage(msg);
		return false;
	}
	
	
	public String checkString (String cstr){//判断输入的字符串是否合法
		String cs;
        if(cstr.indexOf("&")!= -1){
          cs = "输入字符不合法,不能含有字符\'&\'";
          return cs;
        }
        if(cstr.getBytes().length >= MAX_BMNAME_LEN){
          cs = "输入字符长度不能超过"+MAX_BMNAME_LEN;
          return cs;
        }
        return null;
        }
	
	public String checkDesString (String cstr){//判断输入的描述信息是否合法
		String cs;
        if(cstr.indexOf("&")!= -1){
          cs = "输入描述字符不合法,不能含有字符\'&\'";
          return cs;
        }
        if(cstr.getBytes().length >= MAX_BMDES_LEN){
          cs = "输入描述字符长度不能超过"+MAX_BMDES_LEN;
          return cs;
        }
        return null;
        }
	
	public void showWeb() {
		isgroupclick = false;
	  adapter = new ContactsInfoAdapter();
	  weblist.setAdapter(adapter);
	  weblist.setCacheColorHint(0);
	}
	private void iptunHelperDisplay(){
	      AlertDialog.Builder builder = new  AlertDialog.Builder(this);  
	      builder.setTitle("使用帮助");  
	      builder.setMessage("1: 按HOME键返回桌面仍可继续使用安全隧道\n2: 在内存不足极端情况, 安全隧道可能被系统回收, 建议将SSL安全连接程序加到内存回收白名单");  
	      
	      builder.setPositiveButton("知道了",
	        new DialogInterface.OnClickListener(){
	         public void onClick(DialogInterface dialog,int which){          
	        	    dialog.dismiss();    
	         }
	       });      
	      builder.show();         
	     }
	
	public boolean keep_alive() {
		String cookie = "rjsslvpnSID="+session+";rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+Strategy.rjsslvpnCR+";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+username;
		double i = Math.random();
		String url = uri+"lanrira/action/keepalive?args="+i;
		
		if(session ==null) {

			loginactivity.ts_string = Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
			return false;
		}
		
		try{
			HttpsURLConnection con;
			int res;
			String char_code;
	        while(true) {
				URL bb = new URL(url);
		    	http_cert.trustAllHosts();
		    	con =(HttpsURLConnection)bb.openConnection();
		    	con.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
		    	con.setDoInput(true);
		    	con.setConnectTimeout(3000);
	            
		    	con.setRequestMethod("GET");
				con.setRequestProperty("Cookie", cookie);
				con.setRequestProperty("Connection", "Keep-Alive");
				con.connect();
	        	res = con.getResponseCode();
	        	String rescode = con.getHeaderField("Content-Type");
	        	char_code = rescode.substring(rescode.indexOf("charset=")+8);
	        	 
	        	log("the keep alive response code:"+res);// http响应编码 如:200 表示请求成功

	        	if(res!=-1) {
	        		break;
	        	}
	        	//网络异常,重新发起http请求
	        	con.disconnect();
	        }
	        if(res==500) {
	        	con.disconnect();
	        	displayMessage("提示", KEEPALIVE_500);
	        	return false;
	        }
	        if(res==302) {
	        	con.disconnect();
	        	loginactivity.ts_string = Exit_Info;
	        	login.mHandler.sendEmptyMessage(1);
	        	exit();
	        	return false;
	        }
	        changeStrategy(con);
	        String tip_info = getResponse(con,KEEPALIVE_BW,char_code);
	        if(tip_info==null) {
	        	return false;
	        }
	        log("the keepalive response:"+tip_info);		        			
	        if(res==200) {
	        	if(tip_info.equals("code=1")) {
	        		log("the keepalive failed!");
	        		loginactivity.ts_string = Exit_Info;
	        		login.mHandler.sendEmptyMessage(1);
	        		exit();
	        		return false;
	        	}
	        	return true;
	        }
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		} 
		
		displayMessage("提示", KEEPALIVE_NET);
		return false;
	 }
	
	
	public String getResponse(HttpsURLConnection con,String info,String char_code) {	
		try
		{
			InputStream im = con.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(im,char_code));
			String line;
			StringBuffer buffer = new StringBuffer();
		 
			while ((line = in.readLine()) != null) {
				buffer.append(line);
			}
		 
			String city = buffer.toString();
			im.close();
	      
			return city;
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally {
			con.disconnect();
		}
		
		Message msg = new Message();
		msg.obj = info;
		msg.what = 3;
		myHandler.sendMessage(msg);
		
		return null;
	
	}

}
