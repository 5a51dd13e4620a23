/*
 * Checks a remote text file for a newer app version, offers the update, downloads the package to
 * external storage, compares its signing certificates with the installed app's, then starts the
 * system installer. UpdateVersion (with a wait dialog) and updateVersionAuto (silent) both run
 * getServerVersion on a worker thread and then send message 0 or 1 to myHandler. myHandler reads
 * the local version, compares the two with checkUpdate and may show the update dialog. The worker
 * thread writes the serverVersion, downLoadFile and releaseNotes fields, and the handler's thread
 * reads them later. Both handlers bind to the thread that constructs this object, so that thread
 * needs a Looper, normally the UI thread.
 */
package lanrira.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VersionUpdate {
	/**
	 * Used for dialogs, toasts and the package manager; showUpdateDialog on API 23+ and installApp
	 * also cast it to Activity.
	 */
	Context mContext;
	
	//软件当前版本
	private String localVersion="4.0.0";
	//服务器上软件最新版本
	private String serverVersion="4.0.1";
	
	/**
	 * Lets the download thread hand its finish and failure steps back to the constructing thread.
	 */
	private Handler handler=  new Handler();
	private String releaseNotes;//更新说明;
	private String downLoadFile;//下载文件的路径;
	
	/**
	 * Release notes are the text between this tag and releaseNotesENDTag.
	 */
	private final String releaseNotesTag="androidPhoneReleaseNotes:";
	private final String releaseNotesENDTag="androidPhoneReleaseNotesEnd";
	/**
	 * Download, signature check and install each rebuild the same path from this name, at the root
	 * of external storage.
	 */
	private String saveName="SSLConnect.apk";//下载文件名字
	//版本信息地址，下载路径每次从服务端去取。
	private String serverUri="http://update-server.example/vpn/aVPNConnectVersion.txt";
	
	ProgressDialog dialog;
	public ProgressDialog pBar;  

	public VersionUpdate(Context mContext) {
		super();
		this.mContext = mContext;  
		releaseNotes=null;
		downLoadFile=null;
	}
	
	/**
	 * Manual check: message 0 makes the handler report "already latest" when there is no update.
	 */
	public void UpdateVersion(){
		showWaitDialog();
		
		new Thread(new Runnable(){
			@Override
			public void run() {
				getServerVersion();
				// Sent whether the fetch succeeded or not. On a first check, a failed fetch leaves
				// downLoadFile null, so checkUpdate returns false.
				myHandler.sendEmptyMessage(0);
				
			}
		}).start();
		
	}
	
	/**
	 * Automatic check: no wait dialog, and message 1 stays silent when no update is found.
	 */
	public void updateVersionAuto(){

		new Thread(new Runnable(){
			@Override
			public void run() {
				getServerVersion();
				myHandler.sendEmptyMessage(1);
				
			}
		}).start();
		
	}
	
	/**
	 * Cancelling this dialog only hides it; the worker thread still runs, and the handler later
	 * cancels it again.
	 */
	public void showWaitDialog(){
		dialog = new ProgressDialog(mContext); 
		dialog.setMessage("正在检查更新...");
		dialog.setIndeterminate(true);
		dialog.setCancelable(true); 
		dialog.show();
	}
	
	
	/*
	 * 获取服务器上当前上传版本
	 */
	public void getServerVersion(){
		// Reads the whole response into one string, one "\n" per line, then pulls out the version,
		// download path and notes with getKeywordValue. It stops early, keeping earlier field
		// values, if any of the first two is missing.
		InputStream in=null;
		try {
			URL url=new URL(serverUri);
			//打开到该URL的连接
			URLConnection urlConn=url.openConnection();
			//连接到此URL
			urlConn.connect();
			
			in=urlConn.getInputStream();
			
			BufferedReader bufReader=new BufferedReader(new InputStreamReader(in));
			// Stays null for an empty body, which returns before any field is touched.
			StringBuffer tempStr=null;
			String line1=null;
			while((line1=bufReader.readLine())!=null){
				if (tempStr==null) {
					tempStr=new StringBuffer();
				}
				tempStr.append(line1+"\n");
			}
			in.close();
			if (tempStr==null) {
				return ;
			}
			String serverVersionStr=tempStr.toString();
			// The value ends at the first ";" anywhere in the text. For "androidPhone:4.1.0;…" the
			// result is "4.1.0". A missing tag, or a ";" placed before the tag, gives null.
			serverVersion=getKeywordValue(serverVersionStr, "androidPhone:", ";");
			if (serverVersion==null) {
				return ;
			}
			try {
				// Cutting the text at the file tag makes the first ";" of the remainder the one
				// that closes the path. A missing tag gives indexOf -1, and substring(-1) throws,
				// which is caught here as null.
				this.downLoadFile=getKeywordValue(serverVersionStr.substring(serverVersionStr.indexOf("androidPhoneFile:")), 
					"androidPhoneFile:", ";");//查找下载文件路径
			} catch (IndexOutOfBoundsException e) {
				downLoadFile=null;
			}
				
			
			if (downLoadFile==null) {
				return ;
			}
			// Optional: stays null when either notes tag is absent, and the dialog then shows its
			// placeholder text.
			this.releaseNotes=this.getKeywordValue(serverVersionStr, releaseNotesTag, releaseNotesENDTag);
			Log.d("LANRIRA Update", "the server Version："+serverVersion+" \n the download file:"+downLoadFile);
			return ;
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
		}
		// Reached only after an exception, so the fields keep whatever they held before.
		Log.d("LANRIRA Update", "Get the server version failed!");
	}
	
	/*
	 * 获取每个关键值;
	 * @example:getKeywordValue("mytag:my value}","mytag:","}"),then return my value;
	 */
	public String getKeywordValue(String srcKeyWordStr,String tag1,String tag2){
		// Uses the first occurrence of each tag. For "v:1.2;x;" with "v:" and ";", begin is 0, the
		// length is 2 and the end is 4, giving "1.2". If tag2 first appears before the end of
		// tag1, substring throws and the result is null.
		if (tag1==null||srcKeyWordStr==null||tag2==null) {
			return null;
		}
		int keyWordBegin=0;
		keyWordBegin=srcKeyWordStr.indexOf(tag1);
		//获取标签的长度;
		int keyWordLength=tag1.length();
		int keyWordEnd=srcKeyWordStr.indexOf(tag2);
		if (keyWordBegin==-1||keyWordEnd==-1) {
			return null;
		}
		String keyWordStr=null;
		try {
			keyWordStr= srcKeyWordStr.substring(keyWordBegin+keyWordLength, keyWordEnd);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		return keyWordStr;
	}
	
	/**
	 * 获取当前版本信息
	 */
	public void getCurrentVersion(){
		// Reads versionName from the installed package. On failure, localVersion keeps its
		// previous value.
		try {
			PackageManager manager=mContext.getPackageManager();
			PackageInfo info=manager.getPackageInfo(mContext.getPackageName(), 0);
			this.localVersion=info.versionName;

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public boolean checkUpdate(){
		Log.d("LANRIRA Update", "the server version: "+serverVersion+"\nthe loacl version: "+localVersion);
		// Without a download path no update is offered, even for a newer version.
		if (serverVersion==null||localVersion==null||downLoadFile==null) {
			return false;
		}
		// compared part by part as numbers, so 4.10 is newer than 4.9
		String[] server=serverVersion.split("\\."), local=localVersion.split("\\.");
		try {
			// Missing parts count as 0. "4.1" against "4.0.9": part 0 is 4 = 4, part 1 is 1 > 0,
			// so true. "4.0" against "4.0.0" ends equal, so false.
			for (int i = 0; i < Math.max(server.length, local.length); i++) {
				int s = i < server.length ? Integer.parseInt(server[i].trim()) : 0;
				int l = i < local.length ? Integer.parseInt(local[i].trim()) : 0;
				if (s != l) {
					return s > l;
				}
			}
			return false;
		} catch (NumberFormatException e) {
			// Any non-numeric part switches to plain string order for the whole version.
			return serverVersion.compareTo(localVersion)>0;
		}
	}
	
	public void showUpdateDialog(){
		// The permission request is asynchronous (request code 101); the dialog below is built and
		// shown at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[]permissions =new  String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            for (String str :permissions){
                if (mContext.checkSelfPermission( str) != PackageManager.PERMISSION_GRANTED){
					((Activity)mContext).requestPermissions(permissions,101);
                }
            }
        }
		AlertDialog.Builder builder= new AlertDialog.Builder(mContext).setTitle("检测到新版本, 是否更新?");
		builder.setMessage("更新说明:"+(releaseNotes==null? " 无更新说明" :releaseNotes) );
			builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					// Reads downLoadFile when the button is clicked, not when the dialog was
					// built.
					downLoadApk(downLoadFile);
				}
			})
			.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.cancel();
				}
			}).show();
	}
	

	public void downLoadApk(final String url)
	{
		final ProgressDialog pd;    //进度条对话框
		
		// Horizontal style so the download loop can report bytes received against the content
		// length.
		pd = new  ProgressDialog(mContext);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在下载更新");
		pd.show();
		Log.d("PERMISSION", "QUIT");
		new Thread(){


			@Override
			public void run() {
				InputStream is = null;
				FileOutputStream fileOutputStream = null;
				try {
					// Runs on its own thread because the HTTP request and file writes block.
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response;
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					pd.setMax((int)length);					
					is = entity.getContent();

					if(is != null)
					{
						File file = new File(
								Environment.getExternalStorageDirectory(),saveName);
						//将输入流写入到文件中
						fileOutputStream = new FileOutputStream(file);							 
						byte[] buf = new byte[1024];
						int ch = -1;
						int process = 0;
						// process counts total bytes written, and it becomes the dialog's progress
						// value.
						while((ch = is.read(buf)) != -1)
						{
							fileOutputStream.write(buf,0,ch);
							process += ch;
							pd.setProgress(process);							
						}		
					}					
					fileOutputStream.flush();
					if(fileOutputStream != null){
						fileOutputStream.close();
					}	
									
                    // Verification and install run through handler only after the stream is
                    // written and closed, and they reopen the file by path.
                    handler.post(new Runnable(){
						@Override
						public void run() {
							pd.dismiss(); // 结束掉进度条对话框
							File apkFile = new File(Environment.getExternalStorageDirectory(),saveName);
							// Only a package with the same name and the same signer set as the
							// running app goes to installation; anything else is deleted.
							if (isSignedLikeInstalledApp(apkFile)) {
								installApp();
							} else {
								apkFile.delete();
								Log.d("LANRIRA Update", "The downloaded package signature does not match!");
								Toast.makeText(mContext, "安装包校验失败", Toast.LENGTH_LONG).show();
							}
						}
					}); 
	
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Log.d("LANRIRA Update",e.getMessage());
					downloadFailed(pd);
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("LANRIRA Update",e.getMessage());
					downloadFailed(pd);
				} finally {
					close(is);
					close(fileOutputStream);
				}

			}}.start();
	} 
	
	/** Ends the download's progress dialog and tells the user that the download failed. */
	private void downloadFailed(final ProgressDialog pd) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				pd.dismiss();
				Toast.makeText(mContext, "下载更新失败", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Accepts null and only logs close errors, so cleanup can't throw.
	 */
	private static void close(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares certificate sets, so their order does not matter but the members must match
	 * exactly. An unparseable archive, a different package name or an empty signature list on
	 * either side gives false.
	 */
	private boolean isSignedLikeInstalledApp(File apk) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (NameNotFoundException e) {
			return false;
		}
	}
	
	/*
	 * 安装应用程序。
	 */
	public void installApp(){
		// On API 26+ without install permission a dialog is shown. It does not block, so the
		// install intent below is still built and started.
		if(Build.VERSION.SDK_INT >= 26){
			if (!mContext.getPackageManager().canRequestPackageInstalls()){
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示")
						.setMessage("安装应用需要打开未知来源权限，请去设置中开启权限")
						.setNegativeButton("退出", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								Toast.makeText(mContext, "没有安装权限，安装失败", Toast.LENGTH_LONG).show();
								// Ends the whole process after the refusal toast.
								System.exit(0);
							}
						})
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (Build.VERSION.SDK_INT >= 26) {
									// Opens the per-app "unknown sources" settings page for this
									// package, with request code 2.
									Uri packageURI = Uri.parse("package:" +mContext.getApplicationContext() .getPackageName());
									Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
									((Activity)mContext).startActivityForResult(intent, 2);
									dialog.cancel();
								}
							}
						})
						.show()
						.setCanceledOnTouchOutside(false);

			}
		}

		Intent intent=new Intent(Intent.ACTION_VIEW);
		// API 24+ passes a content URI from FileProvider under this authority with a read grant;
		// older versions pass a file URI and a new-task flag.
		if(Build.VERSION.SDK_INT >= 24) {
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setAction("android.intent.action.INSTALL_PACKAGE");
			Uri outpath = FileProvider.getUriForFile(mContext, "lanrira.android.provider", new File(Environment.getExternalStorageDirectory(),saveName));
			Log.d("DIRECTORY", Environment.getExternalStorageDirectory().toString());
			intent.setDataAndType(outpath, "application/vnd.android.package-archive");
			Log.d("1", "大于24");
		}else{
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(),saveName)),"application/vnd.android.package-archive");
			Log.d("1", "小于24");
		}
		mContext.startActivity(intent);
	}
	
	
	/**
	 * Both cases first refresh localVersion and close the wait dialog before comparing; only case
	 * 0 tells the user when nothing is newer.
	 */
	Handler myHandler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://显示对话框
				getCurrentVersion();
				if (dialog!=null) {
					dialog.cancel();
				}
				if (checkUpdate()) {
					showUpdateDialog();
				}else {
					Toast.makeText(mContext, "已经是最新版本，不需要更新!", Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				getCurrentVersion();
				if (dialog!=null) {
					dialog.cancel();
				}
				if (checkUpdate()) {
					showUpdateDialog();
				}
				break;
			}
		}
	};

}
