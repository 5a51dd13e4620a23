package lanrira.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanriraActivity extends Activity{
    static String notice = "Welcome to Example LANRIRA";
    private myAncTask mat;
    Dialog timeout_dialog;
    loginactivity login;
    sharePreference sp;

    private String session;
    private String gateway;
    private String uri;
    String result = null;
    String Exit_Info = "您的会话已经断开，请重新登录";
    private String LOGININFO_500;

    private String LOGININFO_BW;
    private String LOGININFO_NET;
    private String REQUESTTIME_500;

    private String REQUESTTIME_BW;
    private String REQUESTTIME_NET;
    private String LASTIP_500;
    private String LASTIP_BW;
    private String LASTIP_NET;

    private String USEROFFLINEINITIAVELOGOUT;
    private String USEROFFLINEUSERDELETE;
    private String USEROFFLINESESSIONCLEAR;
    private String USEROFFLINETIMEOUT;
    private String USEROFFLINELOGINOTHERWHERE;
    private String USEROFFLINEDEFAULT;
    private String username;
    public static Context sa_context;


    LoginInfo loginInfo;
    String lastip;

    public long iptunRecvBytes;
    public long iptunSendBytes;
    int timeoutErrorWithHttpsNum;
    int timeoutErrorMultiple;
    Handler myHandler;

    /**
     * 请求超时时间
     */
    public boolean requestTimeout(){


        double erf=Math.random();
        String url_string = uri+"lanrira/action/requestTimeout?args="+erf;
        String cookie="rjsslvpnSID="+session+";rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+Strategy.rjsslvpnCR+
                ";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+username;
        log("the cookie is set");


        if(session == null){
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }

        HttpsURLConnection connection = null;
        try{
            int res;
            String encode;
            // 响应码为 -1 时重新发起请求
            while(true){
                //create a connection
                URL url_value = new URL(url_string);
                http_cert.trustAllHosts();
                connection = (HttpsURLConnection)url_value.openConnection();
                connection.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
                connection.setDoInput(true);
                connection.setConnectTimeout(3000);
                connection.setUseCaches(false);

                //set the method
                connection.setRequestMethod("GET");
                //set the cookie value
                connection.setRequestProperty("Cookie",cookie);
                connection.connect();

                res = connection.getResponseCode();

                String content_type = connection.getHeaderField("Content-Type");
                if(content_type == null){
                    connection.disconnect();
                    return false;
                }
                encode = content_type.substring(content_type.indexOf("charset=")+8);

                log("the request timeout response code:"+ res);
                if(res != -1)
                    break;
                connection.disconnect();
            }
            if(res == 500){
                connection.disconnect();
                Message msg = new Message();
                msg.obj = REQUESTTIME_500;
                msg.what = 3;
                myHandler.sendMessage(msg);
                return false;
            }
            if(res == 302){
                connection.disconnect();
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }

            changeStrategy(connection);

            String response = getResponse(connection, REQUESTTIME_BW, encode);
            if(response == null)
                return false;
            log("the result:"+response);
            String[] timeout_flag = response.split(":");
            if(timeout_flag == null || timeout_flag.length == 0)
                return false;
            if(timeout_flag == null || timeout_flag.length<3 || timeout_flag.length>4)
                return false;
            int resourcee_res_flag = Integer.parseInt(timeout_flag[0]);
            int notice_flag = Integer.parseInt(timeout_flag[1]);
            int timeout_time = Integer.parseInt(timeout_flag[2]);
            log("资源变更:"+resourcee_res_flag +";公告变更:"+notice_flag+";超时时间:"+timeout_time);

            if(resourcee_res_flag == 1)
                resourceChange();
            if(notice_flag == 1){
                log("公告发生变更!!!");
                if(requestGetNotice()){
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = notice;
                    myHandler.sendMessage(msg);
                }
            }

            int remain_time = timeout_time - 30;
            if(remain_time >= 0 && remain_time <= 30 ){
                log("弹出超时提示框");
                Message msg = new Message();
                msg.what = 0;
                myHandler.sendMessage(msg);
            }
            if(timeout_time <= 0)
            {
                if(timeout_dialog != null && timeout_dialog.isShowing()){
                    timeout_dialog.dismiss();
                }
                if(timeout_time == -5){
                    loginactivity.ts_string = USEROFFLINELOGINOTHERWHERE;
                }
                else if(timeout_time == -1){
                    loginactivity.ts_string = USEROFFLINEUSERDELETE;
                }
                else if(timeout_time == -2){
                    loginactivity.ts_string = USEROFFLINESESSIONCLEAR;
                }
                else if(timeout_time == -3 || timeout_time == -4){
                    loginactivity.ts_string = USEROFFLINETIMEOUT;
                }
                else if(timeout_time == 0){
                    loginactivity.ts_string = USEROFFLINEINITIAVELOGOUT;
                }
                else{
                    loginactivity.ts_string = USEROFFLINEDEFAULT;
                }
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }

            createTcpControl();
            timeoutErrorWithHttpsNum = 0;
            timeoutErrorMultiple = 1;
            return true;
        }catch(SocketTimeoutException e){
            e.printStackTrace();
        }catch(MalformedURLException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        // 请求失败计数，达到上限时提示网络错误，多次后退出重新登录
        if(connection != null)
            connection.disconnect();

        timeoutErrorWithHttpsNum++;
        log("timeoutErrorWithHttpsNum:"+timeoutErrorWithHttpsNum);
        log("timeout (NumMax * Multiple):"+timeoutErrorMultiple * 3);
        if(timeoutErrorWithHttpsNum == timeoutErrorMultiple *3){
            timeoutErrorMultiple++;
            log("timeoutErrorMultiple:"+timeoutErrorMultiple);
            if(timeoutErrorMultiple >= 5){
                timeoutErrorMultiple = 1;
                timeoutErrorWithHttpsNum = 0;
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
            }else{
                timeoutErrorWithHttpsNum = 0;
                Message msg = new Message();
                msg.obj = REQUESTTIME_NET;
                msg.what = 3;
                myHandler.sendMessage(msg);
            }
        }
        return false;
    }

    public void alert_add(String title, String msg) {
        if (isFinishing())
            return;
        new AlertDialog.Builder(LanriraActivity.this).setTitle(title).setNegativeButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(android.R.drawable.ic_menu_agenda).setMessage(msg).show();
    }


    public void displayTimeout(){
        if(timeout_dialog != null && timeout_dialog.isShowing()){
            timeout_dialog.dismiss();
        }

        if(sa_context == null)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(sa_context);
        builder.setTitle("超时提示");
        builder.setMessage("即将超时，您可以\"继续操作\"将进行延时操作或\"退出\"");
        builder.setPositiveButton("继续操作", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                keep_alive();
            }
        });
        builder.setNegativeButton("退出", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                exit();
            }
        });

        timeout_dialog = builder.show();
    }

    /**
     * 资源变更
     */
    public void resourceChange(){
        log("the resource change!!!");
        if (mat != null && mat.getStatus() != AsyncTask.Status.FINISHED) {
            mat.cancel(true);
        }
        mat = new myAncTask();
        mat.execute();
    }

    /**
     * 用户自动登录控制选项写入
     */
    private void userDatebaseUpdateAutoLogin(String gateway, String name, int login_bn)
    {
        DatabaseHelper dbh = new DatabaseHelper(LanriraActivity.this, "sslvpnsql");
        SQLiteDatabase db = dbh.getWritableDatabase();

        if(db == null){
            return;
        }

        db.execSQL("Update gateway SET login_auto=? where gatewayip=? and username=?", new String[]{login_bn==0?"0":"1",gateway, name });

        db.close();
    }

    public void dialog_serviece(){
        if(isFinishing())
            return;
        LayoutInflater inflater =getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_service,(ViewGroup)findViewById(R.id.serveice_dialog));
        AlertDialog.Builder builder = new AlertDialog.Builder(LanriraActivity.this).setView(layout).setIcon(android.R.drawable.ic_dialog_info).setTitle("登录信息");
        TextView my_count =(TextView)layout.findViewById(R.id.my_count);
        TextView my_lastTime =(TextView)layout.findViewById(R.id.my_lastTime);
        TextView my_lastIp =(TextView)layout.findViewById(R.id.my_lastIp);
        TextView onlineSecond =(TextView)layout.findViewById(R.id.onlineSecond);
        TextView recv_flow =(TextView)layout.findViewById(R.id.recv_flow);
        TextView send_flow =(TextView)layout.findViewById(R.id.send_flow);
        TextView forwd_flow =(TextView)layout.findViewById(R.id.forwd_flow);

        my_count.setText(loginInfo.getUserName());
        onlineSecond.setText(getOnLineSecondsFormat(loginInfo.getOnLineSecond()));
        recv_flow.setText(getFlowFormat(loginInfo.getRecvIn()));
        send_flow.setText(getFlowFormat(loginInfo.getSendOut()));
        forwd_flow.setText(getFlowFormat(loginInfo.getForwardTotal()));
        my_lastIp.setText(loginInfo.getLastLoginIp());
        my_lastTime.setText(loginInfo.getLastLoginTime());



        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        });
        if(sp != null)
            if(sp.getLoginauto()){
                builder.setNegativeButton("不再自动登录", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                        userDatebaseUpdateAutoLogin(gateway, username, 0);//数据库更新自动登录选项
                        sp.setLoginauto(false);
                        Toast.makeText(sa_context, "您成功取消自动登录功能!", Toast.LENGTH_LONG).show();
                    }
                });
            }
            else{
                builder.setNegativeButton("下次自动登录", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface arg0,int arg1) {
                        arg0.dismiss();
                        userDatebaseUpdateAutoLogin(gateway, username, 1);//数据库更新自动登录选项
                        sp.setLoginauto(true);
                        Toast.makeText(sa_context, "您成功设置自动登录功能!", Toast.LENGTH_LONG).show();
                    }
                });
            }
        builder.show();
    }

    private String getFlowFormat(long m_second){
        if(m_second == 0)
            return "0M 0K 0B";
        String ret = "";
        ret = m_second / 1024 /1024 + "M " + m_second / 1024 % 1024 +"K " + m_second % 1024 + "B ";
        return ret;
    }
    private String getOnLineSecondsFormat(int seconds){
        if(seconds == 0)
            return "0h 0m 0s";
        String ret = "";
        int hour = seconds / 3600;
        int minute = seconds % 3600 / 60;
        int second = seconds % 60;

        ret = hour + "h " + minute + "m " + second + "s";
        return ret;
    }


    /**
     * 获取登录 信息
     */
    public boolean getLoginInfo(){


        double erf=Math.random();
        String cookie="rjsslvpnSID="+session+";rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+Strategy.rjsslvpnCR+";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+username;
        String url_str = uri+"lanrira/action/getLoginInfo?args="+erf;
        if(session == null){
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }


        HttpsURLConnection connection = null;

        try{
            int res;
            String encode;
            // 响应码为 -1 时重新发起请求
            while(true){
                //create a connection
                URL url_value = new URL(url_str);
                http_cert.trustAllHosts();
                connection = (HttpsURLConnection)url_value.openConnection();
                connection.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
                connection.setDoInput(true);
                connection.setConnectTimeout(3000);
                //set the method
                connection.setRequestMethod("GET");
                //set the cookie value
                connection.setRequestProperty("Cookie",cookie);
                connection.setRequestProperty("Connection","Keep-Alive");
                connection.connect();

                res = connection.getResponseCode();

                String  content_type=connection.getHeaderField("Content-Type");
                encode=content_type.substring(content_type.indexOf("charset=")+8);

                log("the get login info response Code:"+res);
                if(res != -1)
                    break;
                connection.disconnect();
            }
            if(res == 500){
                connection.disconnect();
                result = LOGININFO_500;
                return false;
            }
            if(res == 302){
                connection.disconnect();
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }

            changeStrategy(connection);

            // 读取服务器返回值
            String response = getResponse(connection, LOGININFO_BW, encode);
            if(response == null)
                return false;

            if(res==200){
                if(!response.equals("code=1"))
                    return parseLoginInfo(response);
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }
        }catch(SocketTimeoutException e){
            e.printStackTrace();
        }catch(ClientProtocolException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        result = LOGININFO_NET;
        return false;
    }


    public boolean parseLoginInfo(String rst_pr)
    {
        if(rst_pr == null)
            return false;
        try{
            JSONObject jobj = new JSONObject(rst_pr);
            JSONArray jarr = jobj.optJSONArray("root");
            if(jarr == null){
                result = "获取登录信息失败!";
                return false;
            }
            log("the login info root:"+jarr+"the length:"+jarr.length());
            JSONObject temp_jobj = jarr.optJSONObject(0);
            String username = temp_jobj.optString("username", "");
            String lastLoginTime = temp_jobj.optString("lastLoginTime", "");
            String lastLoginIP = temp_jobj.optString("lastLoginIP", "");

            int onlineSeconds = temp_jobj.getInt("onlineSeconds");
            int webIn = temp_jobj.optInt("webIn", 0);
            int webOut = temp_jobj.optInt("webOut", 0);
            int tcpIn = temp_jobj.optInt("tcpIn", 0);
            int tcpOut = temp_jobj.optInt("tcpOut", 0);
            String notice = temp_jobj.optString("notice","");

            long recvIn = webOut + tcpOut + iptunRecvBytes;
            long sendOut = webIn + tcpIn + iptunSendBytes;
            long forwardTotal = recvIn + sendOut;

            if(loginInfo == null)
                loginInfo = new LoginInfo();

            loginInfo.setUserName(username);
            loginInfo.setLastLoginIp(lastLoginIP);
            loginInfo.setForwardTotal(forwardTotal);
            loginInfo.setLastLoginTime(lastLoginTime);
            loginInfo.setOnLineSecond(onlineSeconds);
            loginInfo.setRecvIn(recvIn);
            loginInfo.setSendOut(sendOut);
            loginInfo.setNotice(notice);

            log("the login info:"+rst_pr);
            return true;
        }catch(JSONException e){
            e.printStackTrace();
        }
        result = "获取登录信息失败!";
        return false;
    }
    public boolean getLastIp(){

        double erf=Math.random();
        String cookie="rjsslvpnSID="+session+";rjsslvpnCF="+Strategy.rjsslvpnCF+";rjsslvpnCR="+Strategy.rjsslvpnCR+";rjsslvpnAS="+Strategy.rjsslvpnAS+";rjsslvpnWhoer="+username;
        String str_url = uri+"lanrira/action/lastLoginIP?args="+erf;
        if(session == null){
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }

        HttpsURLConnection connection = null;
        try{
            int res;
            String encode;
            // 响应码为 -1 时重新发起请求
            while(true){
                //create a connection
                URL url_value = new URL(str_url);
                http_cert.trustAllHosts();
                connection = (HttpsURLConnection)url_value.openConnection();
                connection.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
                connection.setDoInput(true);
                connection.setConnectTimeout(3000);
                //set the method
                connection.setRequestMethod("GET");
                //set the cookie value
                connection.setRequestProperty("Cookie",cookie);
                connection.setRequestProperty("Connection","Keep-Alive");
                connection.connect();

                res = connection.getResponseCode();
                String  content_type=connection.getHeaderField("Content-Type");
                encode=content_type.substring(content_type.indexOf("charset=")+8);

                log("the last ip response Code:"+res);
                if(res != -1)
                    break;
                connection.disconnect();
            }
            if(res == 500){
                connection.disconnect();
                displayMessage("提示", LASTIP_500);
                return false;
            }
            if(res == 302){
                connection.disconnect();
                loginactivity.ts_string = Exit_Info;
                login.mHandler.sendEmptyMessage(1);
                exit();
                return false;
            }

            changeStrategy(connection);

            String response = getResponse(connection, LASTIP_BW, encode);
            if(response == null)
                return false;

            if(res==200){
                if(!response.equals("code=1")){
                    lastip = response;
                    return true;
                }
                else{
                    loginactivity.ts_string = Exit_Info;
                    login.mHandler.sendEmptyMessage(1);
                    exit();
                    return false;
                }
            }
        }catch(SocketTimeoutException e){
            e.printStackTrace();
        }catch(ClientProtocolException e){
            e.printStackTrace();
        }catch(IOException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        displayMessage("提示", LASTIP_NET);
        return false;
    }

}
