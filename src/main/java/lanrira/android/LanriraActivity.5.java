package lanrira.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class LanriraActivity extends Activity { 

	private String gateway;                                    // 当前网关的ip地址
    private String username;                                   // 当前登入网关的用户名

    // 密码修改对话框
    Dialog modify_pwd;
    // 管理收藏夹对话框
    Dialog manager_dialog;

    // 获取到编辑书签对话框
    Dialog edit_dialog;

    // 存储对应于个人书签对话框中的select项，提供数据来源
    ArrayList<HashMap<String, Object>> bm_edit = new ArrayList<HashMap<String, Object>>();

    // 最近一次登入时间
    String lasttime;

    // 获取主登录类的实例
    loginactivity login;

    private String uri;
    private int bid;
	Handler myHandler;
    String requestError;
    private String session;
    String Exit_Info = "您的会话已经断开，请重新登录";

    // 各请求失败时的提示信息
    private String MODIFYPWD_500;
    private String MODIFYPWD_BW;
    private String MODIFYPWD_NET;
    private String LASTTIME_500;
    private String LASTTIME_BW;
    private String LASTTIME_NET;
    private String BOOKMARKEDIT_500;
    private String BOOKMARKEDIT_BW;
    private String BOOKMARKEDIT_NET;
    private String BOOKMARKDELETE_500;
    private String BOOKMARKDELETE_BW;
    private String BOOKMARKDELETE_NET;

	// 获取最近一次登入的时间
	public boolean getLastTime()
	{
		String cookies=null;
        StringBuilder cookie= new StringBuilder();
        String sid="rjsslvpnSID="+session;
        String cf="rjsslvpnCF="+Strategy.rjsslvpnCF;
        String cr="rjsslvpnCR="+Strategy.rjsslvpnCR;
        String as="rjsslvpnAS="+Strategy.rjsslvpnAS;
        String whoer="rjsslvpnWhoer="+username;

        cookie.append(sid);
        cookie.append(';').append(cf);
        cookie.append(';').append(cr);
        cookie.append(';').append(as);
        cookie.append(';').append(whoer);

        cookies= cookie.toString();

		String reurl = "";
		double random = Math.random();
		String args = String.valueOf(random);
		int resCode=0;

        reurl = uri + "lanrira/action/lastLoginTime?args=" + args;

		if (session == null) {
			loginactivity.ts_string = Exit_Info;
			login.mHandler.sendEmptyMessage(1);
			exit();
            return false;
		}


		try {
			return_url:
			while (true) {
					URL return_url = new URL(reurl);
					http_cert.trustAllHosts();
					HttpsURLConnection conn = (HttpsURLConnection) return_url.openConnection();
					conn.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
					conn.setDoInput(true);
					conn.setConnectTimeout(3000);    //设置连接网络超时时间
					conn.setRequestMethod("GET");
					conn.setRequestProperty("Cookie", cookies);
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.connect();
					resCode = conn.getResponseCode();
					// 获取返回头部的ContentType，然后对其中的charset进行提取Accept-Charset
					String getContentType=conn.getHeaderField("Content-Type");
					String getCharset=getContentType.substring(getContentType.indexOf("charset=")+8);						
					log("the last time response Code:"+resCode);
					if (resCode == -1) {  //网络连接失败时 resCode=-1 断开连接后重新请求
					   conn.disconnect();
					} else {
						if(resCode == 500) {
								conn.disconnect();
								displayMessage("提示",LASTTIME_500);
							return false;
						} //end to if(resCode == 500) 
						else {
							if (resCode == 302) {
								conn.disconnect();
								loginactivity.ts_string = Exit_Info;
								login.mHandler.sendEmptyMessage(1);
								exit();
								return false;
							} //end to if (resCode == 302)
							else {
								changeStrategy(conn);
								//获取到get请求返回的字符串
								String str_ret = getResponse(conn,LASTTIME_BW,getCharset);
								if(str_ret == null) {
									return false;
								}
								if (resCode == 200) {
                                    if (str_ret.equals("code=1")) {
                                        loginactivity.ts_string = Exit_Info;
                                        login.mHandler.sendEmptyMessage(1);
                                        exit();
                                        return false;
                                    }
                                    else{
                                        lasttime = str_ret;
                                        return true;
                                    }
								}
								break return_url;
							} // end to else of if (resCode == 302)
						}// end to else of if(resCode == 500)
					} //end to else of if(resCode == -1)
			} //end to while
		} catch (SocketTimeoutException ioe) {
            ioe.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
		} catch (IOException e) {
            e.printStackTrace();
		}catch (Exception e){
            e.printStackTrace();
        }

		displayMessage("提示",LASTTIME_NET);
		return false;
	}
    /***************************************************************************************************
     * function: 对话框实现界面，更新已保存的网关用户密码信息
     ****************************************************************************************************/
    public void dialog_pwdModify() {
        if (isFinishing()) return;

        // 获取到更新网关密码的对话框实例
        LayoutInflater factory1 = getLayoutInflater(); //return layout
        final View layout = factory1.inflate(R.layout.dialog_pwdmodify,
                (ViewGroup) findViewById(R.id.pwdModify));

        final AlertDialog.Builder modify_pwd_builder = new AlertDialog.Builder(LanriraActivity.this)
                .setView(layout)
                .setIcon(android.R.drawable.ic_menu_agenda)
                .setTitle("用户密码修改");                      // 设置对话框标题为用户密码修改

        // 设置用户修改密码对话框内容
        EditText edit_user_popup = (EditText) layout.findViewById(R.id.user_modify); //  从layout中获取username
        edit_user_popup.setText(username);
        //设置修改密码对话框中的按钮事件
        modify_pwd_builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                user_pwdModify(layout);
            }

        });

        modify_pwd_builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 对于取消按钮的处理为关闭对话框
                dialog.dismiss();
            }

        });
        modify_pwd = modify_pwd_builder.show();//显示修改密码的对话框
    }
    /*******************************************************************************************************
     *   function: 用户实现密码修改的功能
     *******************************************************************************************************/

    public void user_pwdModify(final View layout) {
        EditText edit_user_popup = (EditText) layout.findViewById(R.id.oldpwd_modify); // 从layout中获取原密码
        final String oldpwd = edit_user_popup.getText().toString();
        if(oldpwd.trim().equals("")) {
            // 若原密码未填写，则弹出错误提示对话框，重新弹出修改密码对话框
            alertPwd("Error", "原密码不能为空");
            return;
        }

        // 获取新密码
        edit_user_popup = (EditText) layout.findViewById(R.id.newpwd_modify);//从layout中获取新密码
        final String newpwd = edit_user_popup.getText().toString();
        if (newpwd.trim().equals("")) {
            // 若新密码未填写，则弹出错误提示对话框，重新弹出修改密码对话框
            alertPwd("Error", "新密码不能为空");
            return;
        }

        // 获取第二次的密码输入
        edit_user_popup = (EditText) layout.findViewById(R.id.renewpwd_modify);//从layout中获取新密码再次输入值
        String renewpwd = edit_user_popup.getText().toString();
        if (renewpwd.equals("") || !renewpwd.equals(newpwd)) {
            // 若两次密码不一致，则弹出错误提示对话框，重新弹出修改密码对话框
            alertPwd("Error", "两次密码输入不一致");
            return;
        }

        progressShow("密码修改", "正在进行密码修改,请稍候...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                if (!pwd_httpPost(oldpwd, newpwd)) {
                    msg.obj = requestError;
                    msg.what = 9;
                    myHandler.sendMessage(msg);
                } else {//如果密码修改成功，需将更新后的密码同步到数据库
                    updateDatebase(newpwd, gateway, username);
                    myHandler.sendEmptyMessage(10);
                }
            }
        }).start();
    }

    /*************************************************************************
     * Function:
     * 数据库更新函数，当网关登入密码修改了之后，同步更新数据库中的密码
     *************************************************************************/
    public void updateDatebase(String newpwd, String gateway, String username) {
        newpwd = Des3.encode(newpwd);
        DatabaseHelper helper = new DatabaseHelper(LanriraActivity.this, "sslvpnsql");
        SQLiteDatabase db = helper.getWritableDatabase();
        if (db == null) {
            return;
        }
        db.execSQL("Update gateway SET password=? where gatewayip=? and username=?",
                new String[]{newpwd, gateway, username});
        db.close();

    }
    /*******************************************************************************************************
     * function:  密码修改失败后的弹出重新输入密码对话框
     ***************************************************************************************************
     * @param title
     * @param message
     */
    public void alertPwd(String title, String message) {
        if (isFinishing()) return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LanriraActivity.this)
                .setTitle(title)
                .setNeutralButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        modify_pwd.show();
                    }
                })
                .setIcon(android.R.drawable.ic_menu_agenda)
                .setMessage(message);
        alertDialog.show();
    }

    /*******************************************************************************************************
     * function:点击确定按钮，实现密码修改后与网关的连接  POST
     *************************************************************************
     * @param oldpassword
     * @param newpassword
     */
    private boolean pwd_httpPost(String oldpassword, String newpassword) {
        String reurl = "";
        String cookie = null;
        int resCode = 0;

        StringBuilder cook= new StringBuilder();
        String sid="rjsslvpnSID="+session;
        String cf="rjsslvpnCF="+Strategy.rjsslvpnCF;
        String cr="rjsslvpnCR="+Strategy.rjsslvpnCR;
        String as="rjsslvpnAS="+Strategy.rjsslvpnAS;
        String whoer="rjsslvpnWhoer="+username;

        cook.append(sid);
        cook.append(';').append(cf);
        cook.append(';').append(cr);
        cook.append(';').append(as);
        cook.append(';').append(whoer);
        cookie= cook.toString();
        reurl = uri + "lanrira/action/updatePWD";
        if (session == null) {
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            requestError = null;
            return false;
        }
        try {
            return_url:
            while (true) {
                URL url = new URL(reurl);
                http_cert.trustAllHosts();
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(3000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.connect();
                DataOutputStream wr = new DataOutputStream(
                        conn.getOutputStream());
                String urlParameters = "oldPassword=" + URLEncoder.encode(oldpassword, "UTF-8")
                        + "&newPassword=" + URLEncoder.encode(newpassword, "UTF-8");
                wr.writeBytes(urlParameters);
                // 日志中不记录密码明文
                log("修改密码信息：oldPassword=******&newPassword=******");
                wr.flush();
                wr.close();

                resCode = conn.getResponseCode();
                // 获取返回头部的ContentType，然后对其中的charset进行提取Accept-Charset
                String getContentType = conn.getHeaderField("Content-Type");
                String getCharset = null;
                getCharset = getContentType.substring(getContentType.indexOf("charset=") + 8);
                log("the modify password resCode:" + resCode);
                if (resCode == -1) {  //网络连接失败时 resCode=-1 断开连接后重新请求
                    conn.disconnect();
                } else {
                    if (resCode == 500) {
                        conn.disconnect();
                        requestError = MODIFYPWD_500;
                        return false;
                    } //end to if(resCode == 500)
                    else {
                        if (resCode == 302) {
                            conn.disconnect();
                            loginactivity.ts_string = Exit_Info;
                            login.mHandler.sendEmptyMessage(1);
                            exit();
                            requestError = null;
                            return false;
                        } //end to if (resCode == 302)
                        else {
                            changeStrategy(conn);

                            String str_ret = getResponse(conn, MODIFYPWD_BW, getCharset);
                            if (str_ret == null) {
                                return false;
                            }

                            log("the modify password str_ret:" + str_ret);
                            int res_code = login.getCode(str_ret);
                            if (resCode == 200) {
                                if (res_code == 0) {
                                    return true;
                                } else if(res_code == 1) {
                                    loginactivity.ts_string = Exit_Info;
                                    login.mHandler.sendEmptyMessage(1);
                                    exit();
                                    requestError = null;
                                    return false;
                                }
                                else {
                                    requestError = loginactivity.res_code[res_code];
                                    return false;
                                }
                            }
                            break return_url;
                        } // end to else of if (resCode == 302)
                    }// end to else of if(resCode == 500)
                } //end to else of if(resCode == -1)
            } //end to while
        } catch (SocketTimeoutException ioe) {
            ioe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestError = MODIFYPWD_NET;
        return false;
    }

    /*****************************************************************************
     * function: 对话框实现界面，实现自定义收藏功能的对话框的维护
     ***************************************************************************************************/
    public void dialog_managefavorite() {
        // 获取到编辑个人收藏夹的对话框实例
        if (isFinishing()) return;

        LayoutInflater factory2 = getLayoutInflater(); //return layout
        final View layout = factory2.inflate(R.layout.dialog_editfavorite,
                (ViewGroup) findViewById(R.id.editdialog));

        final AlertDialog.Builder manager_dialog_builder = new AlertDialog.Builder(
                LanriraActivity.this)
                .setView(layout)
                .setTitle("管理收藏夹");                      // 设置对话框标题为管理收藏夹

        manager_dialog = manager_dialog_builder.show();
        // 首先查询个人书签中是否有书签存在，若无则直接显示结果，若有则在listview中显示出来
        edit_show(layout);
    }
    /***************************************************************************
     * Function:
     * 编辑对话框的显示窗口
     ****************************************************************************************************/

    public void edit_show(View layout) {

        TextView tv_ts = (TextView) layout.findViewById(R.id.tv_ts);
        ListView list_edit = (ListView) layout.findViewById(R.id.edit_list);

        if (bm_edit.isEmpty()) {
            tv_ts.setText("未收藏任何书签");
        } else {
            tv_ts.setHeight(0);
            tv_ts.setText("");
            MyAdapter adapter = new MyAdapter(
                    LanriraActivity.this,
                    bm_edit,
                    R.layout.editbm_listview,
                    new String[] { "bm_name", "bm_url" },
                    new int[] { R.id.bm_name,
                            R.id.bm_url });
            // ListView menu 初始化
            list_edit.setAdapter(adapter);
        }
    }

    /***************************************************************************
     * Function:
     * 编辑对话框的单项响应动作
     ****************************************************************************************************/
    public void dialog_editfavorite(String name, String url, String description, int bid) {
        if (isFinishing()) return;
        LayoutInflater factory3 = getLayoutInflater(); //return layout
        final View layout = factory3.inflate(R.layout.dialog_addfavorite,
                (ViewGroup) findViewById(R.id.adddialog));

        final AlertDialog.Builder manager_dialog_builder = new AlertDialog.Builder(
                LanriraActivity.this)
                .setView(layout)
                .setTitle("编辑书签");                      // 设置对话框标题为编辑书签

        // 设置用户编辑书签对话框内容
        EditText edit_bm_add = (EditText) layout.findViewById(R.id.url);
        edit_bm_add.setText(url);
        edit_bm_add = (EditText) layout.findViewById(R.id.title);
        edit_bm_add.setText(name);
        edit_bm_add = (EditText) layout.findViewById(R.id.describe);
        edit_bm_add.setText(description);

        //设置编辑书签对话框中的按钮事件
        manager_dialog_builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                edit_bm(layout, bid);
            }

        });

        manager_dialog_builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 对于取消按钮的处理为关闭当前对话框并重新显示管理书签对话框
                dialog.dismiss();
                manager_dialog.show();
            }

        });

        edit_dialog = manager_dialog_builder.show();
    }

    public boolean edit_bm(View layout, int bid) {
        // 获取到title
        EditText edit_bm_add = (EditText) layout.findViewById(R.id.title);
        final String title = edit_bm_add.getText().toString().trim();
        // 判断title 是否为空
        if(title.trim().equals("")) {
            // 提示对话框
            alert_edit("Error","标题不能为空");
            return false;
        }
        // 验证是否符合模式
        String check_ret;
        if((check_ret = checkString(title)) != null)
        {
            alert_edit("Error",check_ret);
            return false;
        }
        edit_bm_add = (EditText) layout.findViewById(R.id.describe);    //获取到说明
        final String describe = edit_bm_add.getText().toString();
        //判断describe 是否符合模式
        if((check_ret = checkDesString(describe)) != null)
        {
            alert_edit("Error",check_ret);
            return false;
        }
        edit_bm_add = (EditText) layout.findViewById(R.id.url); //获取到url
        String url = edit_bm_add.getText().toString().trim();
        //判断url是否为空
        if(url.trim().equals("")) {
            // 提示对话框
            alert_edit("Error","网址不能为空");
            return false;
        }
        //判断url是否规范
        if( (url.indexOf("http://") != 0) && (url.indexOf("https://") != 0) )
        {
            alert_edit("Error","网址必须以http://或是https://开头");
            return false;
        }
        //判断url的正确性
        String internet_url = Urlrewrite.lanrira_org_url(url);
        if(internet_url == null) {
            alert_edit("Error",Urlrewrite.error_info);
            return false;
        }
        else
            url = internet_url;
        //http请求传递信息
        //首先判断url长度是否小于最大极限值
        if(url.length() >= 128) {
            alert_edit("Error","网址长度过长");
            return false;
        }
        if(editbm_httppost(title, describe, url)) {
            bm_edit.clear();
            manager_dialog.show();
            getres(0);
            showWeb();
        }
        return true;
    }
    /*******************************************************************************************************
     * function:  书签编辑失败后的弹出重新编辑的对话框
     ***************************************************************************************************
     * @param title
     * @param message
     */
    public void alert_edit(String title, String message) {
        if (isFinishing()) return;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LanriraActivity.this)
                .setTitle(title)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        edit_dialog.show();
                    }
                })
                .setIcon(android.R.drawable.ic_menu_agenda)
                .setMessage(message);
        alertDialog.show();
    }
    /***************************************************************************
     * function:  登入到网关上对书签进行修改
     ****************************************************************************************************/

    public boolean editbm_httppost(String title, String describe, String url) {
        String reurl = "";
        String cookie = null;
        int resCode = 0;
        StringBuilder co= new StringBuilder();

        String sid="rjsslvpnSID="+session;
        String cf="rjsslvpnCF="+Strategy.rjsslvpnCF;
        String cr="rjsslvpnCR="+Strategy.rjsslvpnCR;
        String as="rjsslvpnAS="+Strategy.rjsslvpnAS;
        String whoer="rjsslvpnWhoer="+username;

        co.append(sid);
        co.append(';').append(cf);
        co.append(';').append(cr);
        co.append(';').append(as);
        co.append(';').append(whoer);
        cookie=co.toString();

        reurl = uri + "lanrira/action/updateBookMark";
        log("发送edit post请求" + reurl);
        if (session == null) {
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }
        try {
            return_url:
            while (true) {
                URL url_edit = new URL(reurl);
                http_cert.trustAllHosts();
                HttpsURLConnection conn = (HttpsURLConnection) url_edit.openConnection();
                conn.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(3000);    //设置连接网络超时时间
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.connect();
                //set up the POST content
                BufferedWriter wr = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream())
                );
                String content = "bookmarkID=" + bid
                        + "&bookmarkName=" + URLEncoder.encode(title, "UTF-8")
                        + "&bookmarkURL=" + URLEncoder.encode(url, "UTF-8")
                        + "&bookmarkDes=" + URLEncoder.encode(describe, "UTF-8");
                log("body为" + content);
                wr.write(content);
                wr.flush();
                wr.close();
                resCode = conn.getResponseCode();
                // 获取返回头部的ContentType，然后对其中的charset进行提取Accept-Charset
                String getContentType = conn.getHeaderField("Content-Type");
                String getCharset = null;
                getCharset = getContentType.substring(getContentType.indexOf("charset=") + 8);
                log("the edit bm response code:" + resCode);
                if (resCode == -1) {  //网络连接失败时 resCode=-1 断开连接后重新请求
                    conn.disconnect();
                } else {

                    if (resCode == 500) {
                        conn.disconnect();
                        displayMessage("提示",BOOKMARKEDIT_500);
                        return false;
                    } //end to if(resCode == 500)
                    else {
                        if (resCode == 302) {
                            conn.disconnect();
                            loginactivity.ts_string = Exit_Info;
                            login.mHandler.sendEmptyMessage(1);
                            exit();
                            return false;
                        } //end to if (resCode == 302)
                        else {
                            changeStrategy(conn);

                            String str_ret = getResponse(conn, BOOKMARKEDIT_BW, getCharset);
                            if (str_ret == null) {
                                return false;
                            }

                            int res_code = login.getCode(str_ret);
                            if (resCode == 200) {
                                if (res_code == 0) {
                                    return true;
                                } else if(res_code == 1) {
                                    loginactivity.ts_string = Exit_Info;
                                    login.mHandler.sendEmptyMessage(1);
                                    exit();
                                    return false;
                                }
                                else {
                                    alert_edit("Error", loginactivity.res_code[res_code]);
                                    return false;
                                }
                            }
                            break return_url;
                        } // end to else of if (resCode == 302)
                    }// end to else of if(resCode == 500)
                } //end to else of if(resCode == -1)
            } //end to while
        } catch (SocketTimeoutException ioe) {
            ioe.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        alert_edit("Error",BOOKMARKEDIT_NET);
        return false;
    }
    /***************************************************************************
     * function:  登入到网关上，发起get请求，删除指定的书签
     **************************************************************************
     * @param bookmarkID
     *      书签对应的id
     * @return
     *      删除成功返回true
     */
    public boolean bm_delete_request(String  bookmarkID) {
        String reurl = "";
        String cookie = null;
        int resCode = 0;
        StringBuilder co= new StringBuilder();

        String sid="rjsslvpnSID="+session;
        String cf="rjsslvpnCF="+Strategy.rjsslvpnCF;
        String cr="rjsslvpnCR="+Strategy.rjsslvpnCR;
        String as="rjsslvpnAS="+Strategy.rjsslvpnAS;
        String whoer="rjsslvpnWhoer="+username;

        co.append(sid);
        co.append(';').append(cf);
        co.append(';').append(cr);
        co.append(';').append(as);
        co.append(';').append(whoer);
        cookie=co.toString();

        reurl = uri + "lanrira/action/deleteBookMark?bookmarkID=" + bookmarkID;
        if (session == null) {
            loginactivity.ts_string = Exit_Info;
            login.mHandler.sendEmptyMessage(1);
            exit();
            return false;
        }
        try {
            return_url:
            while (true) {
                URL url = new URL(reurl);
                http_cert.trustAllHosts();
                HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                conn.setHostnameVerifier(http_cert.DO_NOT_VERIFY);
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setDoInput(true);
                conn.setConnectTimeout(3000);    //设置连接网络超时时间
                conn.setRequestMethod("GET");
                conn.connect();

                resCode = conn.getResponseCode();
                // 获取返回头部的ContentType，然后对其中的charset进行提取Accept-Charset
                String getContentType = conn.getHeaderField("Content-Type");
                String getCharset = null;
                getCharset = getContentType.substring(getContentType.indexOf("charset=") + 8);
                log("the delete bm response code:" + resCode);
                if (resCode == -1) {  //网络连接失败时 resCode=-1 断开连接后重新请求
                    conn.disconnect();
                } else {
                    if (resCode == 500) {
                        conn.disconnect();
                        displayMessage("提示",BOOKMARKDELETE_500);
                        return false;
                    } //end to if(resCode == 500)
                    else {
                        if (resCode == 302) {
                            conn.disconnect();
                            loginactivity.ts_string = Exit_Info;
                            login.mHandler.sendEmptyMessage(1);
                            exit();
                            return false;
                        } //end to if (resCode == 302)
                        else {
                            changeStrategy(conn);

                            String str_ret = getResponse(conn, BOOKMARKDELETE_BW, getCharset);
                            if (str_ret == null) {
                                return false;
                            }
                            log("the deleted bookmark resCode:" + resCode);
                            if (resCode == 200) {
                                if (str_ret.equals("code=0")) {
                                    log("删除书签成功");
                                    // 删除完成后重新打开管理收藏夹对话框
                                    manager_dialog.dismiss();
                                    dialog_managefavorite();
                                    return true;
                                } else if (str_ret.equals("code=1")) {
                                    loginactivity.ts_string = Exit_Info;
                                    login.mHandler.sendEmptyMessage(1);
                                    exit();
                                    return false;
                                }
                            }
                            break return_url;
                        } // end to else of if (resCode == 302)
                    }// end to else of if(resCode == 500)
                } //end to else of if(resCode == -1)
            } //end to while
        } catch (SocketTimeoutException ioe) {
            ioe.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        displayMessage("提示",BOOKMARKDELETE_NET);
        return false;
    }

}
