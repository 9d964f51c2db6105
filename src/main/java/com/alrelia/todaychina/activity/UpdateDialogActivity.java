/*
 * Reads update details from the JSON string in the "jsonExtra" intent extra and shows a two-button
 * dialog that neither the back key nor a tap outside can close. The update button starts
 * UpdateService with the download URL and version, but first checks the download id stored in
 * ShareMsgSharedPrefs. A stored id of 0 starts the service at once. Otherwise DownloadManager is
 * asked for that download's status: a successful one is cleared, a failed one is deleted and
 * cleared, and then the service starts. Any other status starts nothing, and either button
 * finishes the activity.
 */
package com.alrelia.todaychina.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.UpdateService;
import com.alrelia.todaychina.db.ShareMsgSharedPrefs;

import java.io.File;

import org.json.JSONObject;

public class UpdateDialogActivity extends Activity {
    /**
     * Filled by initViews from the JSON and read only when the update button is pressed.
     */
    String updateURL;
    String newVersion;
    String updateLog;
    Context mContext;
    private ShareMsgSharedPrefs msgSharedPrefs;
    private DownloadManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext=this;
        // Kept for the status query and the remove call made on the update button, and for the
        // file lookup in deldateApk.
        manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
        initViews();
    }
    private void initViews(){
        Bundle extras = getIntent().getExtras();
        String jsonString = extras.getString("jsonExtra");
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing "download_url", "version" or "update_log" key throws JSONException. That
            // is caught below, so no dialog is shown and the activity finishes.
            updateURL=jsonObject.getString("download_url");
            newVersion=jsonObject.getString("version");
            updateLog=jsonObject.getString("update_log");
            // Created only after all three keys were read, so msgSharedPrefs is set whenever the
            // dialog's buttons can be pressed.
            msgSharedPrefs = new ShareMsgSharedPrefs(mContext);
            showUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
    private void showUpdate(){
        Confirm(UpdateDialogActivity.this
                ,mContext.getText(R.string.update_title)
                , updateLog
                , mContext.getText(R.string.update_btnupdate)
                , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //开始升级

                        DownloadManager.Query query =new DownloadManager.Query();
                        // A stored id of 0 means no earlier download is being tracked.
                        Long downloadId = msgSharedPrefs.getUpdateId();
                        //如果不存在升级
                        Intent intent = new Intent(mContext, UpdateService.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("updateURL", updateURL);
                        intent.putExtra("newVersion", newVersion);
                        intent.setType("application/vnd.android.package-archive");
                        // With a stored id of 0 the service starts at once; with any other id,
                        // such as 42, DownloadManager is queried for download 42 before anything
                        // starts.
                        if (downloadId==0){
                            startService(intent);
                        }else {
                            query.setFilterById(downloadId);
                            Cursor cursor =manager.query(query);
                            // If DownloadManager no longer knows the id, the cursor is empty and
                            // no service starts. Pending, running and paused statuses fall through
                            // the switch the same way, so a download already under way is not
                            // started again.
                            if (cursor.moveToFirst()) {
                                int Index = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                                int sataus = cursor.getInt(Index);
                                switch (sataus){
                                    case DownloadManager.STATUS_SUCCESSFUL:
                                        msgSharedPrefs.openEditor();
                                        // The stored id goes back to 0 before a new download
                                        // starts.
                                        msgSharedPrefs.setUpdateId(0L);
                                        msgSharedPrefs.closeEditor();
                                        startService(intent);
                                        break;
                                    case DownloadManager.STATUS_FAILED:
                                        //下载失败，删除之前下载的包后重新下载
                                        deldateApk();
                                        manager.remove(downloadId);
                                        msgSharedPrefs.openEditor();
                                        msgSharedPrefs.setUpdateId(0L);
                                        msgSharedPrefs.closeEditor();
                                        startService(intent);
                                        break;
                                }
                            }
                            cursor.close();
                        }
                        // Reached on every branch, including ignored statuses and an empty cursor,
                        // so pressing update always closes the activity.
                        finish();
                    }
                }
                , getText(R.string.update_btnnext)
                , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }
    /**
     * Builds and shows the dialog on ctx. setCancelable(false) keeps the back key from closing it,
     * so only the two button callbacks end it.
     */
    public static void Confirm(Context ctx, CharSequence title,
                               CharSequence message,
                               CharSequence buttonTextOk,
                               DialogInterface.OnClickListener callbackOk,
                               CharSequence buttonTextCancel,
                               DialogInterface.OnClickListener callbackCancel) {
        AlertDialog.Builder dialog = createDialog(ctx, title, message);
        dialog.setPositiveButton(buttonTextOk, callbackOk);
        dialog.setNegativeButton(buttonTextCancel, callbackCancel);
        //防止点击周边关闭
        dialog.setCancelable(false);
        AlertDialog dg = dialog.create();
        dg.setCanceledOnTouchOutside(false);
        dialog.show();
    }
    /**
     * A null title gives a dialog with a message only.
     */
    private static AlertDialog.Builder createDialog(Context ctx, CharSequence title,
                                                    CharSequence message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setMessage(message);
        if (title != null)
            dialog.setTitle(title);
        return dialog;
    }

    //删除上次的老版本文件
    private void deldateApk() {
        // Uses its own stored id, separate from the update id, to name the download whose file is
        // deleted.
        Long id=msgSharedPrefs.getDeldateId();
        if (id!=0){
            Uri uri= manager.getUriForDownloadedFile(id);
            // Only a file: URI is turned into a path. A null result or any other scheme leaves
            // both the file and the stored id untouched.
            if (uri!=null && uri.getScheme().compareTo("file")==0){
                String filepath=uri.getPath();
                File file = new File(filepath);
                // The stored id is reset only when the file existed, so a missing file leaves the
                // id for a later call.
                if (file.exists()){
                    file.delete();
                    msgSharedPrefs.openEditor();
                    msgSharedPrefs.setDeldateId(0L);
                    msgSharedPrefs.closeEditor();
                }
            }
        }
    }
}
