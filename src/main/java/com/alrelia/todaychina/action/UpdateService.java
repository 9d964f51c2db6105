/*
 * Downloads an app update package through the system DownloadManager and launches the package
 * installer on it. onStartCommand reads the URL and version from the start intent. initDownManager
 * then either installs an earlier download whose path contains the new version, or deletes that
 * stale file and enqueues a fresh download. Two download ids are kept in ShareMsgSharedPrefs: the
 * update id, which the completion receiver reads and clears, and the deldate id, which stays so a
 * later run can find, reuse or delete the file.
 */
package com.alrelia.todaychina.action;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.alrelia.todaychina.db.ShareMsgSharedPrefs;

import java.io.File;


public class UpdateService extends Service {
	DownloadManager manager;
	DownloadCompleteReceiver receiver;
	ShareMsgSharedPrefs msgSharedPrefs;
	String updateURL;
	String newVersion;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		receiver = new DownloadCompleteReceiver();
		msgSharedPrefs = new ShareMsgSharedPrefs(UpdateService.this);
		// Both extras must be set: updateURL goes straight into Uri.parse, and newVersion is put
		// into the file name and later matched with contains.
		updateURL = intent.getStringExtra("updateURL");
		newVersion = intent.getStringExtra("newVersion");
		initDownManager(Uri.parse(updateURL));
		// Not sticky, so if the process is killed the system does not recreate the service with a
		// null intent, which the extra lookups above could not handle.
		return START_NOT_STICKY;
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	private void initDownManager(Uri downUrl) {
		DownloadManager.Request download = new DownloadManager.Request(downUrl);

		download.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		download.setVisibleInDownloadsUi(true);

		String downFile = Environment.getExternalStorageDirectory() + "/1010earth/";
		File downloadFile = new File(downFile);
		if (!downloadFile.exists()) {
			downloadFile.mkdirs();
		}

		// The version in the file name is what the contains check below matches, so a download of
		// version 2.1 is saved as 1010earth2.1.apk.
		download.setDestinationInExternalFilesDir(UpdateService.this, downFile, "1010earth" + newVersion + ".apk");

		// Id of the last enqueued update, kept across runs, or 0 after deldateApk clears it.
		Long deldateDownloadId = msgSharedPrefs.getDeldateId();

		// Reuse a previously downloaded apk if it is already the new version, otherwise delete it and download again
		Uri installApkUri = manager.getUriForDownloadedFile(deldateDownloadId);
		if (installApkUri != null) {
			String akpPath = apkPath(deldateDownloadId, installApkUri);
			if (akpPath != null) {
				File apkNewest = new File(akpPath);
				if (apkNewest.exists() && akpPath.contains(newVersion)) {
					installAPK(installApkUri);
				} else {
					deldateApk();
					// that call registers the receiver
					initDownManager(Uri.parse(updateURL));
					return;
				}
			}
		} else {
			// Both ids take the new download: the receiver consumes the update id, while the
			// deldate id stays for the next update check.
			long downloadId = manager.enqueue(download);
			msgSharedPrefs.openEditor();
			msgSharedPrefs.setUpdateId(downloadId);
			msgSharedPrefs.setDeldateId(downloadId);
			msgSharedPrefs.closeEditor();
		}
		// Reached on every path that does not recurse, so each call chain registers the receiver
		// once.
		registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

	}

	private void deldateApk() {
		Long deldateDownloadId = msgSharedPrefs.getDeldateId();
		// 0 means no download is recorded; the id is reset only once a path was resolved, so an id
		// whose path can't be resolved stays stored.
		if (deldateDownloadId != 0) {
			Uri installApkUri = manager.getUriForDownloadedFile(deldateDownloadId);
			String akpPath = apkPath(deldateDownloadId, installApkUri);
			if (akpPath != null) {
				File deldateApkPath = new File(akpPath);
				if (deldateApkPath.exists()) {
					deldateApkPath.delete();
				}
				msgSharedPrefs.openEditor();
				msgSharedPrefs.setDeldateId(0L);
				msgSharedPrefs.closeEditor();
			}
		}
	}

	/**
	 * The file of a finished download: a file: URI's path, or for the content: URI that newer systems
	 * give, the download's local URI; null when it has none.
	 */
	private String apkPath(long id, Uri installApkUri) {
		if ("file".equals(installApkUri.getScheme())) {
			return installApkUri.getPath();
		}
		Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id));
		try {
			String local = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
			return local == null ? null : Uri.parse(local).getPath();
		} finally {
			cursor.close();
		}
	}

	private void installAPK(Uri installApkUri) {
		// FLAG_ACTIVITY_NEW_TASK is required because a Service, not an Activity, starts the
		// installer.
		Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
		installIntent.addCategory(Intent.CATEGORY_DEFAULT);
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		installIntent.setDataAndType(installApkUri, "application/vnd.android.package-archive");
		startActivity(installIntent);
	}


	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				// Reset to 0 before installing, so a later broadcast reads 0 rather than this
				// finished id.
				long downId = msgSharedPrefs.getUpdateId();
				msgSharedPrefs.openEditor();
				msgSharedPrefs.setUpdateId(0L);
				msgSharedPrefs.closeEditor();
				Uri installApkUri = manager.getUriForDownloadedFile(downId);
				// a failed or cancelled download completes too, with no file to install
				if (installApkUri != null) {
					installAPK(installApkUri);
				}
				// The service stops after the first completion broadcast, whether or not a file
				// was installed; onDestroy then unregisters the receiver.
				stopSelf();
			}
		}
	}
}
