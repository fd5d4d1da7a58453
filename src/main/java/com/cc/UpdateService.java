/*
 * Downloads an APK from a URL passed in the start intent and offers it for installation through a
 * notification. onStartCommand packs the URL and a save path into a Message for a background
 * HandlerThread. ServiceHandler calls startDownload, which streams the response to disk while
 * updateProgress refreshes an ongoing progress notification. endDownload then replaces that
 * notification with an install or error notice, and the service stops itself. The progress, result
 * and error notices all use notification id 1, and the progress notice is the single mNotification
 * built in onCreate, so setupNotification must run before any start command.
 */
package com.cc;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.GoodEar.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class UpdateService extends Service {

	private ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	private NotificationManager mNotificationManager;
	private Notification mNotification;
	
	/**
	 * Label shown in notification titles and tickers. It is set from the "packageHint" extra on
	 * each start and read later on the worker thread by endDownload.
	 */
	protected String updateHint = "";

	@Override
	public void onCreate() {
		super.onCreate();
		// Builds mNotification before the first onStartCommand, which writes into its content
		// view.
		setupNotification();
		// Downloads run on this background-priority thread so that network and file I/O stay off
		// the main thread. Its looper handles queued messages one at a time in arrival order.
		HandlerThread thread = new HandlerThread("Update", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}
	
	protected String getStoragePath() {
		return Config.getLocalPathRoot(HDCocos2dxActivity.getContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Under START_STICKY the system may restart the service with a null intent, in which case
		// nothing is queued.
		if(intent != null) {
			String url = intent.getStringExtra("packageUrl");
			updateHint = intent.getStringExtra("packageHint");
			mNotification.contentView.setTextViewText(R.id.title, "正在下载" + updateHint);
			// An absent or empty URL queues no download.
			if(url != null && url.length() > 0) {
				// Every download writes to the same tmp.apk under the storage root.
				String savePath = getStoragePath() + "tmp.apk";
				Message msg = mServiceHandler.obtainMessage();
				msg.arg1 = startId;
				Bundle extra = new Bundle();
				extra.putString("url_string",url);
				extra.putString("save_path",savePath);
				msg.setData(extra);
				mServiceHandler.sendMessage(msg);
			}
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private final class ServiceHandler extends Handler {
		
		public ServiceHandler(Looper looper) {
			super(looper);
		}
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Each wait is given the time left until the one-second deadline, so the download
			// normally starts after about a second. The download itself usually carries the clock
			// past the deadline, which ends the loop.
			long endTime = System.currentTimeMillis() + 1*1000;
			while (System.currentTimeMillis() < endTime) {
				synchronized (this) {
					try {
						wait(endTime - System.currentTimeMillis());
					} catch (Exception e) {
					}
					Bundle data = msg.getData();
					String downloadUrl = data.getString("url_string");
					String path = data.getString("save_path");
					File apkFile = startDownload(downloadUrl, path);
					endDownload(apkFile);
					stopSelf(); //不管成功还是失败，都关闭这个Service
				}
			}
		}
		
	}
	
	private void setupNotification() {
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.icon;
		mNotification = new Notification(icon, "开始下载", System.currentTimeMillis());
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_progress);
		contentView.setTextViewText(R.id.title, "正在下载" + updateHint);
		mNotification.contentView = contentView;
		//点击正在下载的通知时，转入到应用的启动Activity。
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.contentIntent = contentIntent;
	}
	
	/**
	 * Returns the saved file only after a 200 response has been fully written. An empty URL, a
	 * null response, a non-200 status or an IOException yields null. The finally block closes the
	 * file and the stream and shuts down the client's connections on every path.
	 */
	private File startDownload(String downloadUrl, String savePath){
		File apkFile = null;
		if(downloadUrl.equals("")){
			return apkFile;
		}
		FileOutputStream fos = null;
		InputStream is = null;
		HttpClient hc = null;
		try{
			apkFile = new File(savePath);
			// Opening the stream truncates any earlier tmp.apk before the request is sent.
			fos = new FileOutputStream(apkFile);
			HttpParams hp = new BasicHttpParams();
			hp.setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			hc = new DefaultHttpClient(hp);
			HttpGet hg = new HttpGet(downloadUrl);
			HttpResponse hr = hc.execute(hg);
			if (hr != null) {    
				if (hr.getStatusLine().getStatusCode() == 200) {
					is = hr.getEntity().getContent();
					byte[] buffer = new byte[4096];
					int len = -1;
					int percent = 0;
					int count = 0;
					// getContentLength returns -1 when the length is unknown. The total > 0 check
					// below then keeps percent at 0, so no progress update is shown.
					int total = (int) hr.getEntity().getContentLength();
					while((len = is.read(buffer)) != -1) {
						count = count + len;
						int oldpercent = percent;
						// count * 100L is computed as a long so large downloads don't overflow
						// int. For example, total 200000 and count 4096 gives 409600 / 200000 = 2.
						percent = total > 0 ? (int) (count * 100L / total) : 0; // 没有长度时不显示进度
						// Only even percentages that have risen trigger a redraw, which limits
						// notification updates. A step from 2 to 4 updates the notification, while
						// a landing value of 3 is skipped.
						if((percent % 2 == 0) && percent > oldpercent)
							updateProgress(percent);
						fos.write(buffer, 0, len);
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if(fos!=null) {
					fos.close();
				}
				if(is!=null) {
					is.close();
				}
				if(hc!=null) {
					hc.getConnectionManager().shutdown();
				}
			}catch(IOException e) {
			
			}
		}
		return apkFile;
	}
	
	/**
	 * Redraws the shared notification under id 1, writing the percent label and a determinate bar
	 * out of 100.
	 */
	private void updateProgress(int percent) {
		mNotification.contentView.setTextViewText(R.id.pt, percent+"%");
		mNotification.contentView.setProgressBar(R.id.pb, 100, percent, false);
		mNotificationManager.notify(1, mNotification);
	}
	
	private void endDownload(File file) {
		// A non-null file whose path ends in "apk" counts as success, since startDownload returns
		// null for each failure.
		if (file!=null && file.toString().endsWith("apk")) {
			// Cancelling id 1 drops the ongoing progress notification before the replacement is
			// posted under the same id.
			mNotificationManager.cancel(1);
			Notification notification = new Notification();

			notification.flags = Notification.FLAG_AUTO_CANCEL;
			notification.icon = R.drawable.icon;
			notification.tickerText = updateHint;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The intent pairs the downloaded file with the package-archive MIME type, so tapping
			// the notification hands the file to the system installer.
			intent.setDataAndType(Uri. fromFile(file),"application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pi = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.audioStreamType=-1;
			
			notification.setLatestEventInfo(getBaseContext(),updateHint,"下载已完成，请点击安装",pi);
			mNotificationManager.notify(1, notification);
			Toast.makeText(getApplicationContext(), "下载已完成，您可以点击通知栏或重启应用进行安装。",Toast.LENGTH_SHORT).show();
			SharedPreferences prefrences = getSharedPreferences("userinfo", MODE_PRIVATE);
			// Stores the versionCode of the currently installed app at the moment the download
			// completed.
			prefrences.edit().putInt("version_code", getApplicationVerstion()).commit();
		}else{
			mNotificationManager.cancel(1);
			// Unlike the success notice, this one is given no content intent to open anything.
			Notification notification = new Notification(R.drawable.icon, "网络发生错误，已经取消下载,请重新下载",0);
			notification.setLatestEventInfo(getBaseContext(),updateHint,"网络发生错误，已经取消下载,请重新下载",null);
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			mNotificationManager.notify(1, notification);
		}
	}
	
	/**
	 * Returns this package's versionCode, or 0 if the package manager cannot find it.
	 */
	public int getApplicationVerstion() {
		int verCode = 0;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
			verCode = info.versionCode;
		}catch(PackageManager.NameNotFoundException e) {
		}
		return verCode;
	}
}
