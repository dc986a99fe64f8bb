/*
 * Runs the user profile screen: it shows the stored name and avatar, changes the avatar, opens the
 * name and password screens, and logs out. An avatar change moves through several steps. The image
 * comes from the camera (request 1) or the gallery (request 2) and is cropped (request 3). It is
 * then saved to the upload path and uploaded, and the result comes back to the handler as message
 * 0x3c0. A successful upload stores the URL and calls the signed changeAvatar API. When that
 * returns code "0", the image is downloaded to the local avatar path and displayed. Logout starts
 * a background request and blanks the stored credentials.
 */
package com.melberex.finance.mxxxx.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.BitmapUtil;
import com.melberex.finance.a0000.util.ProgressHelper;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.widget.CircleImageView;
import com.melberex.finance.mxxxx.api.UserApiClient;
import com.melberex.finance.mxxxx.util.ThemeUtil;
import com.melberex.finance.mxxxx.data.UploadResult;
import com.melberex.finance.mxxxx.widget.SelectPicturePopup;
import com.melberex.finance.share.task.ShareSubmitter;
import com.umeng.analytics.MobclickAgent;

import java.io.FileNotFoundException;
import java.io.InputStream;

import rx.Subscriber;

public class MXXXXUserA extends BaseActivity {

	private ProgressHelper progressHelper;
	private ProgressDialog progressDialog;
	private SharedPreferences prefs;
	private TextView nameText ;
	private SelectPicturePopup photoPopup;
	private CircleImageView avatarView ;
	/**
	 * Shared between the capture or pick step and the crop and decode steps. The camera path
	 * and the gallery path both point it at the avatar file, which receives the crop output.
	 */
	private Uri imageUri;

	//选择图片弹窗点击监听
	private View.OnClickListener popupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_take_photo:
					takePhoto();
					break ;
				case R.id.btn_pick_photo:
					pickPhoto();
					break ;
				default:
					break;
			}
			// The popup is dismissed after any click, including clicks outside the two photo
			// buttons.
			photoPopup.dismiss();
		}
	} ;

	/**
	 * The upload result arrives as message 0x3c0, with an UploadResult in obj. Any status other
	 * than "SUCCESS" is shown to the user as a toast.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

				//上传图片
				case ShareSubmitter.MSG_UPLOADED:
					UploadResult uploadResult = (UploadResult) msg.obj;
					if (uploadResult.getStatus().equals("SUCCESS")) {
						MyApplication.tracker.logInfo("avatar -> " + uploadResult.getUrl());
						ThemeUtil.setAvatarUrl(getContext2(), uploadResult.getUrl());
						// The URL is stored locally before the server is told about it, so it
						// stays saved even if changeAvatar later fails.
						updateAvatar(getContext2() ,  uploadResult.getUrl());
					} else {
						showToast(uploadResult.getStatus());
					}
					break;

				default:
					break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		  MobclickAgent.onResume(this);
		
		// Name and avatar are re-read on every resume, so edits made on the change-name screen
		// show up on return. A missing name displays as "0".
		nameText.setText(prefs.getString("name", "0"));
		// "0" from getUserAvatar means no avatar is set, and the file is not loaded. A null bitmap
		// leaves the current image in place.
		if(!"0".equals(ThemeUtil.getUserAvatar(getContext2()))){
			MyApplication.tracker.logInfo("getNativeBitmapImage->" + ThemeUtil.getAvatarPath(getContext2()));
			Bitmap bm = BitmapUtil.loadBitmap(getContext2(), ThemeUtil.getAvatarPath(getContext2()));
			if (bm != null) {
				avatarView.setImageBitmap(bm);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		  MobclickAgent.onPause(this);
	}
	
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {

	        switch (item.getItemId()) {
	            case android.R.id.home:
	                finish();
	                return true;
	            default:
	                return super.onOptionsItemSelected(item);
	        }
	    }

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mxxxx_usera);


		nameText = (TextView)findViewById(R.id.name) ;
		avatarView = (CircleImageView)findViewById(R.id.avatar) ;
		progressHelper = new ProgressHelper();
		progressDialog = new ProgressDialog(this);
		// Credentials and session values (name, user_id, token, username, password) all come from
		// the "tlogin_config" preferences.
		prefs = getSharedPreferences("tlogin_config",
				Context.MODE_MULTI_PROCESS);
		photoPopup = new SelectPicturePopup((AppCompatActivity) getContext2(), popupClickListener) ;

	}
	
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.change_avatar:
		case R.id.avatar:
			// The avatar and the change-avatar row both open the same bottom-anchored photo popup.
			photoPopup.showAtLocation((View) findViewById(R.id.ll_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0) ;
			break;
		case R.id.change_name:
			Intent intent2 = new Intent(getContext2(), MXXXXChangeName.class);
			startActivity(intent2);
			break;
		case R.id.change_pwd:
			Intent intent3 = new Intent(getContext2(), MXXXXChangePswd.class);
			startActivity(intent3);
			break;

		case R.id.btn_logout:
			// The activity finishes right away. The clear-session request keeps running on its own
			// background thread.
			logout();
			finish();
			break;
		default:
			break;
		}

	}
	
	private void logout() {
		
		clearSession();
        // Only the username and password keys are blanked. The user_id and token that
        // ClearSessionTask reads are left in place, so the background request can still send them.
        SharedPreferences.Editor editor = prefs.edit();
		editor.putString("username", "");
		editor.putString("password", "");
		editor.putString("trading_username", "");
		editor.putString("trading_password", "");
        editor.commit();
	}
	
	@SuppressLint("NewApi")
	private void clearSession() {
		ClearSessionTask task = new ClearSessionTask();
		// From API 11 the task runs on the thread pool, so it can run in parallel with other
		// AsyncTasks and not wait in the serial default queue.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "", "");
		} else {
			task.execute("", "");
		}
	}
	
	 /**
	  * The client is created in onPreExecute on the UI thread, before doInBackground uses it. The
	  * request sends user_id, token and a fresh nonce, with "" as the default for missing keys.
	  */
	 class ClearSessionTask extends
		AsyncTask<String, String, String> {

	private UserApiClient request;

	@Override
	protected void onPreExecute() {
		request = new UserApiClient();
	}

	@Override
	protected String doInBackground(String... arg0) {
		return sendRequest(arg0);
	}

	protected String sendRequest(String... arg0) {
		return request.logout(prefs.getString("user_id", ""),
				prefs.getString("token", ""),
				RequestSigner.getTimestamp(MXXXXUserA.this));
	}

}

	public void takePhoto(){
		// The camera writes its full-size image straight to the local avatar path. The crop step
		// later reads and overwrites that same URI.
		imageUri = BitmapUtil.fileUri(ThemeUtil.getAvatarPath(getContext2()));
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(captureIntent, 1);
	}

	public void pickPhoto(){
		// Requests an openable image of any type. The result comes back under request code 2.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		((AppCompatActivity)getContext2()).startActivityForResult(intent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					// Starts the crop on the captured image: a 1:1 aspect ratio, scaled to
					// 150×150, with the output written back over imageUri. The result returns as
					// request 3.
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(imageUri, "image/*");
					intent.putExtra("scale", true);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 150);
					intent.putExtra("outputY", 150);
					intent.putExtra("return-data", true);
					startActivityForResult(intent, 3);
				}
				break;
			case 2:
				if (resultCode == RESULT_OK) {
					// The picked item is only read by the crop. The crop output and the later
					// decode in case 3 use the avatar file.
					Uri pickedUri = data.getData();
					imageUri = BitmapUtil.fileUri(ThemeUtil.getAvatarPath(getContext2()));
					Intent intent = new Intent("com.android.camera.action.CROP");
					intent.setDataAndType(pickedUri, "image/*");
					intent.putExtra("scale", true);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 150);
					intent.putExtra("outputY", 150);
					startActivityForResult(intent, 3);
				}
				break;
			case 3:
				if (resultCode == RESULT_OK) {
					// The stream is opened only when imageUri is set, and it is closed in finally.
					// A failure to close is ignored.
					InputStream inputStream = null;
					try {
						if (imageUri == null) {
							showToast("照片捕获失败！");
						} else {
							inputStream = getContentResolver().openInputStream(imageUri);
							Bitmap photo = BitmapFactory.decodeStream(inputStream);

							MyApplication.tracker.logInfo("saveImage->" + ThemeUtil.getUploadImagePath(getContext2()));
							// The decoded crop is saved to the upload path, which the upload
							// reads. It is kept separate from the avatar path used for display.
							BitmapUtil.saveBitmapToFile(photo, ThemeUtil.getUploadImagePath(getContext2()));

							uploadAvatar();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						MyApplication.tracker.logError("exception -> " + e.getMessage());
					} finally {
						if (inputStream != null) {
							try {
								inputStream.close();
							} catch (Exception e) {
								// IGNORE
							}
						}
					}
				}
				break;
			default:
				break;
		}
	}

	private void uploadAvatar() {
		// The upload reads the saved file and reports back through this activity's handler, which
		// is where message 0x3c0 is handled.
		new ShareSubmitter(getContext2() , handler , "image" , "share" , null , ThemeUtil.getUploadImagePath(getContext2()) , 0 ,null).uploadDirect();
		MyApplication.tracker.logError("uploadUserImage");
	}
	
	public void updateAvatar(Context context, final String url){
        
        // A new nonce is generated for each call and goes into both the signature and the request.
        String nonce = RequestSigner.getTimestamp(context);
        
        // The signed string is userId, url, token and nonce joined with no separator. For example,
        // "7", "u", "t" and "n" give "7utn".
        String SignStr = ThemeUtil.getUserId(context)+url+ThemeUtil.getUserToken(context)+nonce;
 
        String sign = RequestSigner.sign(SignStr);

        RxUtils.subscribeTo(ApiClient.getInstance().getApiService(getContext2()).modifyAvatar("API_KEY_PLACEHOLDER",ThemeUtil.getUserId(context),url,ThemeUtil.getUserToken(context),nonce,sign),new Subscriber() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {

            }

            public void handleResponse(RestModel.CommonResponse response) {
                // Only a non-null response with code "0" triggers the download. Errors are
                // swallowed, and the displayed avatar stays as it was.
                if(response !=null && "0".equals(response.getCode())){
                	downloadAvatar(url);
                }
            }

            @Override
            public void onNext(Object o) {
                handleResponse((RestModel.CommonResponse)o);
            }
        });
    }
	
	private void downloadAvatar(String url){
		DownloadAvatarTask task = new DownloadAvatarTask();
		// Unlike clearSession, this uses a strict ">", so on API 11 itself the task runs through
		// the serial execute path.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else {
			task.execute(url);
		}
	}

	class DownloadAvatarTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... file_url) {

			// Runs off the UI thread. It caches the image from the URL into the local avatar path
			// that onResume and showAvatar read from.
			return downloadFile(file_url);

		}

		@Override
		protected void onPostExecute(Void result) {
			showAvatar(result);
		}

		protected Void downloadFile(String... file_url) {
			MyApplication.tracker.logInfo("saveFileFromUrl->" + ThemeUtil.getAvatarPath(getContext2()));
			BitmapUtil.cacheImage(getContext2(), file_url[0], ThemeUtil.getAvatarPath(getContext2()));
			return null;
		}

		protected void showAvatar(Void result) {
			super.onPostExecute(result);
			// Called from onPostExecute on the UI thread once the download finishes. It reloads
			// the bitmap from the avatar path and confirms the change with a toast.
			Bitmap bm = BitmapUtil.loadBitmap(getContext2(), ThemeUtil.getAvatarPath(getContext2()));
			avatarView.setImageBitmap(bm);
			showToast("头像修改成功！");
		}
	}
}
