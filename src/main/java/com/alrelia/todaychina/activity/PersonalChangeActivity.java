/*
 * Shows the stored avatar, nickname and sex and routes taps: back reopens PersonalActivity,
 * nickname and sex open their editing screens, and each of these finishes this screen. The avatar
 * row picks an image through ACTION_GET_CONTENT; onActivityResult hands it to uploadPhoto, which
 * shrinks it, writes it as a JPEG in app storage and uploads it through DiscoveryServiceImpl. Only
 * a 1001 answer renames the file to the avatar file, stores its path in UserSharedPrefs and
 * updates the preview, so setView shows it next time.
 */
package com.alrelia.todaychina.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.alrelia.mapapi.utils.LogUtils;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.CustomResponseListener;
import com.alrelia.todaychina.action.DiscoveryServiceImpl;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.view.CircleImageView;
import com.alrelia.todaychina.view.PublishProgressDialog;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 个人资料修改：头像、昵称和性别。昵称和性别界面改完后重新打开本界面。
 */
public class PersonalChangeActivity extends BaseActivity implements View.OnClickListener {

	/** 选择图片的请求码 */
	private static final int REQ_PICK_PHOTO = 1;
	/** 上传的头像最长边不超过的像素数 */
	private static final int AVATAR_SIZE = 480;

	@ViewInject(R.id.change_back_btn)
	ImageView change_back_btn;
	@ViewInject(R.id.change_photo_select)
	View change_photo_select;
	@ViewInject(R.id.change_photo)
	CircleImageView change_photo;
	@ViewInject(R.id.change_nickname_select)
	View change_nickname_select;
	@ViewInject(R.id.change_nickname)
	TextView change_nickname;
	@ViewInject(R.id.change_sex_select)
	View change_sex_select;
	@ViewInject(R.id.change_sex)
	TextView change_sex;

	private Context mContext;
	private Intent intent;
	private DiscoveryServiceImpl discoveryService;
	private UserSharedPrefs userSP;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		discoveryService = DiscoveryServiceImpl.getInstance();
		userSP = new UserSharedPrefs(mContext);
		setView();
		setClickListener();
	}

	private void setView() {
		String picture = userSP.getUser_picture();
		// An empty path means no uploaded avatar yet, so the default picture is shown; otherwise
		// the stored file path is loaded as a Uri.
		if (!picture.equals("")) {
			change_photo.setImageURI(Uri.parse(picture));
		} else {
			change_photo.setImageResource(R.drawable.head_portrait_login);
		}
		change_nickname.setText(userSP.getUserNickname());
		// 1 为女，其他为男，与 PersonalActivity 相同
		change_sex.setText(userSP.getSex() == 1 ? "女" : "男");
	}

	private void setClickListener() {
		change_back_btn.setOnClickListener(this);
		// 整行和其中显示的内容都可点击
		change_photo_select.setOnClickListener(this);
		change_photo.setOnClickListener(this);
		change_nickname_select.setOnClickListener(this);
		change_nickname.setOnClickListener(this);
		change_sex_select.setOnClickListener(this);
		change_sex.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.change_back_btn:
			// The personal screen is started again rather than only finishing this one, the same
			// way the nickname and sex screens return here.
			intent = new Intent(this, PersonalActivity.class);
			startActivity(intent);
			finish();
			break;
		// 修改头像：从相册选择图片
		case R.id.change_photo_select:
		case R.id.change_photo:
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, REQ_PICK_PHOTO);
			break;
		case R.id.change_nickname_select:
		case R.id.change_nickname:
			intent = new Intent(this, NicknameChangeActivity.class);
			startActivity(intent);
			finish();
			break;
		case R.id.change_sex_select:
		case R.id.change_sex:
			intent = new Intent(this, SexChangeActivity.class);
			startActivity(intent);
			finish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, or a result without a Uri, uploads nothing.
		if (requestCode == REQ_PICK_PHOTO && resultCode == RESULT_OK
				&& data != null && data.getData() != null) {
			uploadPhoto(data.getData());
		}
	}

	/**
	 * 把选中的图片缩小后存成 jpg 上传；服务器返回 1001 后它成为本地保存的头像
	 */
	private void uploadPhoto(Uri uri) {
		final Bitmap bitmap;
		final File upload = new File(getFilesDir(), "avatar_upload.jpg");
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the image size and allocates no pixels.
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// Doubles the sample size until the longest side divided by it is at most 480: for
			// 4000×3000, 4000, 2000, 1000 and 500 are still too large, so it stops at 16, giving
			// 250 pixels.
			while (Math.max(options.outWidth, options.outHeight)
					/ options.inSampleSize > AVATAR_SIZE) {
				options.inSampleSize *= 2;
			}
			in = getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			// decodeStream returns null when the content is not an image it can read.
			if (bitmap == null) {
				toast("无法读取该图片");
				return;
			}
			FileOutputStream out = new FileOutputStream(upload);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			toast("无法读取该图片");
			return;
		}

		// The dialog is dismissed in both the answer and the error callback.
		progressDialog = PublishProgressDialog.createLoadingDialog(mContext,
				"正在上传头像");
		progressDialog.show();
		discoveryService.modifyAvatar(upload, new CustomResponseListener() {
			@Override
			public void onResponse(JSONObject response) {
				LogUtils.d(response.toString());
				progressDialog.dismiss();
				try {
					if (response.getInt("code") == 1001) {
						toast("修改头像成功");
						File avatar = new File(getFilesDir(), "avatar.jpg");
						// The uploaded file becomes avatar.jpg, and its absolute path is what
						// setView later loads.
						upload.renameTo(avatar);
						userSP.openEditor();
						userSP.setUser_picture(avatar.getAbsolutePath());
						userSP.closeEditor();
						// Reuses the bitmap decoded for the upload instead of reading the file
						// again.
						change_photo.setImageBitmap(bitmap);
					} else {
						toast("修改头像失败");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				// The parent method logs the error before the dialog is closed.
				super.onErrorResponse(error);
				progressDialog.dismiss();
				toast("修改头像失败");
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_personal_change;
	}
}
