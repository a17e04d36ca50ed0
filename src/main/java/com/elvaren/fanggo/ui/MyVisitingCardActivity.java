/*
 * Lets a logged-in user view and edit a visiting card: a background load fills the text fields,
 * the show switch and the two images, and the user then submits the fields. The avatar is taken by
 * camera or picked from the album, cropped 1:1, and the uncropped file is uploaded together with
 * the crop rectangle so the server does the resize. The QR code image is uploaded as picked,
 * without cropping. Fields such as the select paths, m_ResizeVo and m_PicWxQr carry state from
 * picking to upload to submit. m_PmRequesType must be set before any camera permission prompt.
 */
package com.elvaren.fanggo.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.elvaren.base.imageselector.utils.ImageSelectorUtils;
import com.elvaren.base.tool.Misc;
import com.elvaren.base.tool.PermissionPageUtils;
import com.elvaren.base.ui.app.ActivityHelper;
import com.elvaren.base.ui.app.ClearEditText;
import com.elvaren.base.ui.app.FragmentBaseActivity;
import com.elvaren.base.ui.app.PageHelp;
import com.elvaren.base.ui.background.AsyncImage;
import com.elvaren.base.ui.myview.AlertDialogSingle;
import com.elvaren.base.ui.myview.CircleImageView;
import com.elvaren.base.ui.myview.ListButtonDialog;
import com.elvaren.base.ui.myview.cropimg.ClipImageActivity;
import com.elvaren.fanggo.ApiStatus;
import com.elvaren.fanggo.ElvaRenApi;
import com.elvaren.fanggo.ImgCropData;
import com.elvaren.fanggo.R;
import com.elvaren.fanggo.model.system.vo.PicVo;
import com.elvaren.fanggo.model.system.vo.RsPicVo;
import com.elvaren.fanggo.model.user.vo.VisitingCard;
import com.elvaren.fanggo.model.user.vo.VisitingCardParams;
import com.elvaren.fanggo.ui.view.MySwitchView;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MyVisitingCardActivity extends FragmentBaseActivity implements
		View.OnClickListener, ListButtonDialog.OnDialogItemClick, AsyncImage.OnAsyncListener {

	CircleImageView m_UserIcon;

	ImageView m_WxQrCode;

	ClearEditText m_EditNickName;

	ClearEditText m_EditMobile;

	ClearEditText m_EditJob;

	ClearEditText m_EditCompany;

	MySwitchView m_SwitchCanShow;

	TextView m_TvSubmit;

	// 当前用户名片
	VisitingCard m_CurrCard;

	// 新头像相对路径
	PicVo m_PicIcon;

	// 新二维码相对路径
	PicVo m_PicWxQr;

	/**
	 * Output path of the 1:1 crop. Each crop gets a fresh path from ActivityHelper.getURIFromNow,
	 * and the REQUREST_PHOTOZOOM branch decodes this file only for the on-screen preview.
	 */
	private String m_IconCutUri;

	// 选择(缩略)后的图像文件
	File m_FileImgSelected;

	private static final int REQUREST_PHOTOZOOM = 2;

	/**
	 * Source avatar image, either picked from the album or written by the camera.
	 * ProcessUploadIcon uploads this uncropped file and sends the crop rectangle separately.
	 */
	private String m_IconSelectUri;

	/**
	 * Local QR image path, set by the album result or by opCamera before the camera starts.
	 * ProcessUploadQrCode reads it on its background thread.
	 */
	private String m_WxQrSelectUri;

	/**
	 * Request codes passed to the image selector or startActivityForResult; onActivityResult
	 * branches on them.
	 */
	int RESCODE_ICON_PIC_SELECT = 20001;
	int RESCODE_ICON_CAM_SELECT = 20002;

	int RESCODE_WXQR_PIC_SELECT = 20003;
	int RESCODE_WXQR_CAM_SELECT = 20004;

	private int DIALGO_ICON_SELECT = 10001;

	private int DIALGO_WXQR_SELECT = 20001;

	private int ICON_MIN_WIDTH = 640;

	// --------------------------------------------------
	// 拍照需要授权，授权后按请求类型打开相机
	int m_PmRequesType = 0;
	/**
	 * Stored in m_PmRequesType so that opCamera, which may run later from the permission callback,
	 * knows which image the photo is for.
	 */
	int PM_REQ_ICON_CAMP = 20001;
	int PM_REQ_WXQR_CAMP = 20002;
	// --------------------------------------------------

	// 裁剪返回后的填
	float m_ClipX;
	float m_ClipY;
	float m_ClipW;
	float m_ClipH;
	float m_CropWidth;
	/**
	 * Result of the server-side resize. doSubmit and ProcessApplay take a new avatar only through
	 * its url, which is set when the resize reports success.
	 */
	RsPicVo m_ResizeVo;

	// 偏好设置
	protected SharedPreferences m_Sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_visiting_card);
		m_Sp = this.getSharedPreferences("share_value", MODE_PRIVATE);
		m_Res = this.getResources();
		// ---------------------------------------------------------
		// 如果没有登录，则页面不显示
		if (!hasLogin()) {
			// Returning here skips initView, so no view fields are bound and no load task starts.
			this.finish();
			return;
		}

		initView();

		initHead();

		initData();
	}

	public void initData() {
		// Loads the card in the background; its onSuccess stores m_CurrCard and then calls
		// updatePageData.
		new ProcessVisitingCardLoad(this).execute();
	}

	protected void initHead() {
		initHeader("我的名片", true);
		ImageButton _v = (ImageButton) findViewById(R.id.v_headRight);
		_v.setOnClickListener(this);
		_v.setImageDrawable(m_Res.getDrawable(R.drawable.ques_icon));
		_v.setVisibility(View.VISIBLE);
	}

	private void initView() {

		m_UserIcon = findViewById(R.id.cimg_icon);
		m_UserIcon.setOnClickListener(this);

		// 微信二维码
		m_WxQrCode = findViewById(R.id.cimg_wxqrcode);
		m_WxQrCode.setOnClickListener(this);


		m_EditNickName = findViewById(R.id.edt_nick_name);

		// 手机号
		m_EditMobile = findViewById(R.id.edt_mobile);
		m_EditJob = findViewById(R.id.edt_job);
		m_EditCompany = findViewById(R.id.edt_company);


		m_TvSubmit = findViewById(R.id.tv_submit);
		m_TvSubmit.setOnClickListener(this);


		m_SwitchCanShow = findViewById(R.id.sw_canshow);
		// The switch starts off and turns on only when a loaded card has can_show equal to 1.
		m_SwitchCanShow.onSwitch(false);
	}

	private void updatePageData() {
		// With no card loaded nothing is filled, and the views keep the state initView gave them.
		if (m_CurrCard != null) {
			m_EditNickName.setText(m_CurrCard.nickname);
			m_EditMobile.setText(m_CurrCard.mobile);
			m_EditCompany.setText(m_CurrCard.company);
			m_EditJob.setText(m_CurrCard.job);
			m_SwitchCanShow.onSwitch(1 == m_CurrCard.can_show ? true : false);
			// avatar刷新
			final String _avator_key = Misc.md5Hash(m_CurrCard.getAvatarUrl());
			Bitmap bitmap = m_DataSource.getImageFactory().load(_avator_key);
			if (bitmap != null) {
				m_UserIcon.setImageBitmap(bitmap);
 			} else {//从网络获取
				// On a cache miss, AsyncImage fetches the image through asyncImage below and
				// passes the bitmap and the target view to onloaded.
				AsyncImage asyncImage = new AsyncImage(this, m_CurrCard.getAvatarUrl(), m_UserIcon);
				asyncImage.setListener(this);
				asyncImage.execute();
			}


			// 二维码刷新
			final String _wxqr_key = Misc.md5Hash(m_CurrCard.getWxQrCodeUrl());
			Bitmap bitmap_wx = m_DataSource.getImageFactory().load(_wxqr_key);
			if (bitmap_wx != null) {
				m_WxQrCode.setImageBitmap(bitmap_wx);
			} else {//从网络获取
				AsyncImage asyncImage = new AsyncImage(this, m_CurrCard.getWxQrCodeUrl(), m_WxQrCode);
				asyncImage.setListener(this);
				asyncImage.execute();
			}

		}
	}

	@Override
	public void onClick(View view) {
		if (view == m_UserIcon) {
			// Both images use the same two-button dialog, and the dialog id tells
			// onDialogItemClick which image the choice is for. Item 0 is the camera and item 1 the
			// album, in the order of the addButton calls.
			ListButtonDialog dialog = new ListButtonDialog(this, DIALGO_ICON_SELECT);
			dialog.setOnDialogItemClickListener(this);
			dialog.addButton("拍照");
			dialog.addButton("相册");
			dialog.setCancelTxt("取消");
			dialog.show();
		} else if (view == m_WxQrCode) {
			ListButtonDialog dialog = new ListButtonDialog(this, DIALGO_WXQR_SELECT);
			dialog.setOnDialogItemClickListener(this);
			dialog.addButton("拍照");
			dialog.addButton("相册");
			dialog.setCancelTxt("取消");
			dialog.show();
		} else if (view == m_TvSubmit) {
			doSubmit();
		}else if (view.getId() == R.id.v_headRight) {
			// show Question
			AlertDialogSingle alertDialogSingle = new AlertDialogSingle(MyVisitingCardActivity.this, "", "问：我的名片有什么用？\n\n" +
					"答：提交所有资料，并设置【在分享的文章中显示名片】\n\n然后分享任意宅问文章到微信，都会在文章头部显示您的个人信息");
			alertDialogSingle.show();
		}
	}

	@Override
	public void onDialogItemClick(int dialogId, int itemPosition) {
		if (dialogId == DIALGO_ICON_SELECT) {
			// 个人头像 上传选择
			if (itemPosition == 0) {
				// Set before the permission check so that, if the prompt is shown,
				// onRequestPermissionsResult can still call opCamera for the right image.
				m_PmRequesType = PM_REQ_ICON_CAMP;
				boolean isGranted =
						hasPermissions(new String[]{Manifest.permission.CAMERA});
				if (!isGranted) {
					showCameraPermissionDialog();
					return;
				}
				opCamera();
			} else if (1 == itemPosition) {
				ImageSelectorUtils.openPhoto(MyVisitingCardActivity.this, RESCODE_ICON_PIC_SELECT, true, 1);
			}
		} else if (dialogId == DIALGO_WXQR_SELECT) {
			// 微信二维码 上传选择
			if (itemPosition == 0) {
				m_PmRequesType = PM_REQ_WXQR_CAMP;
				boolean isGranted =
						hasPermissions(new String[]{Manifest.permission.CAMERA});
				if (!isGranted) {
					showCameraPermissionDialog();
					return;
				}
				opCamera();
			} else if (1 == itemPosition) {
				// 微信二维码 从相册选取照片
				boolean isGranted = PermissionPageUtils.isFilePermission(MyVisitingCardActivity.this, 3002);
				if (isGranted) {
					ImageSelectorUtils.openPhoto(MyVisitingCardActivity.this, RESCODE_WXQR_PIC_SELECT, true, 1);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESCODE_ICON_PIC_SELECT && data != null) {
			// 个人头像 从相册选取照片
			ArrayList<String> images = data.getStringArrayListExtra("select_result");
			// Takes the first path under "select_result"; the selector was opened for a single
			// pick.
			m_IconSelectUri = images.get(0);

			// 跳转裁剪
			m_IconCutUri = ActivityHelper.getURIFromNow();
			// The picked file is not uploaded yet; the upload starts from the crop result in the
			// REQUREST_PHOTOZOOM branch.
			ClipImageActivity.prepare().aspectX(1).aspectY(1).inputPath(m_IconSelectUri).outputPath(m_IconCutUri).startForResult(this, REQUREST_PHOTOZOOM);

		} else if (requestCode == RESCODE_ICON_CAM_SELECT) {
			// 个人头像 拍照片
			if (resultCode != RESULT_OK) {
				return;
			}

			// 跳转裁剪
			m_IconCutUri = ActivityHelper.getURIFromNow();
			Intent intent =
					new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			// m_IconSelectUri was set by opCamera to the file the camera wrote, so the broadcast
			// asks the media scanner to index that photo before it is cropped.
			Uri localUri = Uri.fromFile(new File(m_IconSelectUri));
			intent.setData(localUri);
			sendBroadcast(intent);
			ClipImageActivity.prepare().aspectX(1).aspectY(1).inputPath(m_IconSelectUri).outputPath(m_IconCutUri).startForResult(this, REQUREST_PHOTOZOOM);
		} else if (requestCode == RESCODE_WXQR_PIC_SELECT && data != null) {
			// 微信二维码 从相册选取图
			ArrayList<String> images = data.getStringArrayListExtra("select_result");
			// 要上传到服务器的文件
			m_WxQrSelectUri = images.get(0);

			// 显示到前台
			Glide.with(MyVisitingCardActivity.this).load(new File(m_WxQrSelectUri)).apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(m_WxQrCode);

			// 执行上传
			new ProcessUploadQrCode(MyVisitingCardActivity.this).execute();
		} else if (requestCode == RESCODE_WXQR_CAM_SELECT) {
			// 微信二维码 拍摄照片
			if (resultCode != RESULT_OK) {
				return;
			}

			// Unlike the avatar, the captured QR photo is shown and uploaded as is, with no crop
			// step. DiskCacheStrategy.NONE keeps Glide from writing this local file to its disk
			// cache.
			Glide.with(this).load(m_FileImgSelected).apply(new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE)).into(m_WxQrCode);

			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri localUri = Uri.fromFile(new File(m_WxQrSelectUri));
			intent.setData(localUri);
			sendBroadcast(intent);

			// 执行上传
			new ProcessUploadQrCode(MyVisitingCardActivity.this).execute();

		} else if (requestCode == REQUREST_PHOTOZOOM) {
			// A cancelled crop leaves the previous preview and upload state unchanged.
			if (resultCode != RESULT_OK || data == null) {
				return;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(m_IconCutUri);

			// 裁剪相关数据
			m_ClipX = data.getFloatExtra("x", 0);
			m_ClipY = data.getFloatExtra("y", 0);
			m_ClipW = data.getFloatExtra("w", 0);
			m_ClipH = data.getFloatExtra("h", 0);
			m_CropWidth = data.getFloatExtra("cw", 0);

			// 刷新头像
			m_UserIcon.setImageBitmap(bitmap);
			// 执行上传
			new ProcessUploadIcon(MyVisitingCardActivity.this).execute();
		}
	}

	// 检查数据提交
	private void doSubmit() {
		// ---------------------------------------------------------------
		if (m_CurrCard == null && (m_ResizeVo == null || Misc.isEmpty(m_ResizeVo.url))) {
			// The image checks apply only when no card was loaded. With a loaded card,
			// ProcessApplay falls back to the card's stored avatar and QR code.
			showmsg("请上传个人头像");
			return;
		}

		// ---------------------------------------------------------------
		if (m_CurrCard == null && (m_PicWxQr == null || Misc.isEmpty(m_PicWxQr.base_url))) {
			showmsg("请上传微信二维码");
			return;
		}

		// ---------------------------------------------------------------
		// nickname
		if (Misc.isEmpty(m_EditNickName.getText().toString())) {
			showmsg("请输入昵称");
			return;
		}
		// ---------------------------------------------------------------
		// ---------------------------------------------------------------
		// 手机号
		if (Misc.isEmpty(m_EditMobile.getText().toString())) {
			showmsg("请输入手机号");
			return;
		}

		// Runs only after the emptiness test, so an empty field gets its own prompt;
		// PageHelp.isMobilePhone decides the format.
		if (!PageHelp.isMobilePhone(m_EditMobile.getText().toString())) {
			showmsg("请输入有效的手机号");
			return;
		}
		// ---------------------------------------------------------------
		if (Misc.isEmpty(m_EditCompany.getText().toString())) {
			showmsg("请输入公司名");
			return;
		}
		// ---------------------------------------------------------------
		if (Misc.isEmpty(m_EditJob.getText().toString())) {
			showmsg("请输入职位名");
			return;
		}

		// ProcessApplay reads the field values in its constructor on the UI thread, so edits made
		// after this call are not sent.
		new ProcessApplay(MyVisitingCardActivity.this).execute();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// RESCODE_CAM_REQUES comes from the base activity. On a grant, opCamera uses the
			// m_PmRequesType set before the prompt; a denial does nothing further.
			case RESCODE_CAM_REQUES:
				// 相机授权回调
				boolean power =
						(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
				if (power) {
					opCamera();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Names the photo file with the current time in milliseconds plus ".jpg" and passes it as
	 * EXTRA_OUTPUT. The path is stored first because onActivityResult reads it from the stored
	 * field. If m_PmRequesType matches neither constant, nothing starts.
	 */
	public void opCamera() {
		if (m_PmRequesType == PM_REQ_WXQR_CAMP) {
			// 微信二维码
			m_FileImgSelected = new File(this.getFanggoApplication().getAppSecondPath(), System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			Uri uri = Uri.fromFile(m_FileImgSelected);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			m_WxQrSelectUri = uri.getPath();
			startActivityForResult(intent, RESCODE_WXQR_CAM_SELECT);
		} else if (m_PmRequesType == PM_REQ_ICON_CAMP) {
			// 个人照片
			m_FileImgSelected = new File(this.getFanggoApplication().getAppSecondPath(), System.currentTimeMillis() + ".jpg");
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			Uri uri = Uri.fromFile(m_FileImgSelected);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			m_IconSelectUri = uri.getPath();
			startActivityForResult(intent, RESCODE_ICON_CAM_SELECT);
		}
	}

	/**
	 * When the success dialog is confirmed, this passes RESULT_OK and an intent naming
	 * MineActivity to the base class's setResults.
	 */
	private AlertDialogSingle.OnPositiveClickListener positiveClickListener=new AlertDialogSingle.OnPositiveClickListener() {
		@Override
		public void onPositiveClick(View v, AlertDialogSingle dialog) {
			Intent intent = new Intent(MyVisitingCardActivity.this, MineActivity.class);
			setResults(Activity.RESULT_OK, intent);
		}
	};

	class ProcessApplay extends AbstractAsyncTask<String, Boolean> {
		ApiStatus result;
		VisitingCardParams aparams = new VisitingCardParams();

		public ProcessApplay(Activity activity) {
			super(activity, "处理中...", true, true);

			aparams.nickname = m_EditNickName.getText().toString();

			aparams.company = m_EditCompany.getText().toString();
			aparams.job = m_EditJob.getText().toString();
			aparams.mobile = m_EditMobile.getText().toString();
			// A new avatar from the resize is used before the loaded card's avatar; with neither,
			// the field is left unset.
			if (m_ResizeVo != null) {
				aparams.avatar = m_ResizeVo.url;
			} else if (m_CurrCard != null) {
				aparams.avatar = m_CurrCard.avatar;
			}

			// The uploaded QR base_url is used before the card's stored value, in the same order
			// as the avatar.
			if (m_PicWxQr != null) {
				aparams.wx_qrcode = m_PicWxQr.base_url;
			} else if (m_CurrCard != null) {
				aparams.wx_qrcode = m_CurrCard.wx_qrcode;
			}

			// Maps the switch to can_show: off sends 0 and on sends 1, the reverse of the mapping
			// in updatePageData.
			aparams.can_show = m_SwitchCanShow.isOff() ? 0 : 1;
		}

		@Override
		protected Boolean doInBackground(String... voids) {
			result = m_UserService.setVisitingCard(aparams);
			// A null result counts as a failed call. A non-null result can still report failure
			// through isSuccess, which onSuccess handles.
			return result != null;
		}

		@Override
		protected void onSuccess() {
			if (result.isSuccess()) {
				AlertDialogSingle dialog = new AlertDialogSingle(MyVisitingCardActivity.this, "恭喜恭喜", "设置名片成功");
				dialog.setOnPositiveClickListener(positiveClickListener);
				dialog.show();
			} else {
				showmsg(result.statusMsg);
			}
		}

		@Override
		protected void onFailure() {
			showmsg("名片设置失败，请稍后再试");
		}
	}

	// 上传微信二维码
	class ProcessUploadQrCode extends AbstractAsyncTask<String, Boolean> {
		PicVo pic;

		public ProcessUploadQrCode(Activity activity) {
			super(activity, "上传中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... voids) {
			// Uploads whatever m_WxQrSelectUri holds when the task runs, not what it held when the
			// task was built.
			pic = m_SystemService.uploadImg(m_WxQrSelectUri, ElvaRenApi.IMG_UPDATE_IDCARD);
			return pic != null;
		}

		@Override
		protected void onSuccess() {
			// m_PicWxQr changes only after a successful upload, so a failed later upload keeps the
			// earlier picture.
			m_PicWxQr = pic;
			showmsg("上传成功");
		}

		@Override
		protected void onFailure() {
			showmsg("二维码上传失败");
		}
	}

	class ProcessUploadIcon extends AbstractAsyncTask<String, Boolean> {
		PicVo pic;
		RsPicVo rsPicVo;

		public ProcessUploadIcon(Activity activity) {
			super(activity, "上传中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... voids) {
			// Uploads the uncropped source, then asks the server to crop it with the rectangle
			// from the crop screen. If the upload returns null, rsPicVo stays null and the task
			// reports failure.
			pic = m_SystemService.uploadImg(m_IconSelectUri, ElvaRenApi.IMG_UPDATE_AVATAR);
			if (pic != null) {
				// m_PicIcon is written from the background thread.
				m_PicIcon = pic;
				// 调裁剪接口
				ImgCropData imgCropData = new ImgCropData();
				imgCropData.x = (int) m_ClipX;
				imgCropData.y = (int) m_ClipY;
				imgCropData.width = (int) m_ClipW;
				imgCropData.height = (int) m_ClipH;
				imgCropData.cropWidth = (int) m_CropWidth;

				rsPicVo = m_SystemService.resizeImage(imgCropData, pic.base_url);
			}

			return rsPicVo != null;
		}

		@Override
		protected void onSuccess() {
			// A resize is accepted only with a non-empty url and a successful status; otherwise
			// m_ResizeVo keeps its earlier value.
			if (!Misc.isEmpty(rsPicVo.url) && rsPicVo.status.isSuccess()) {
				m_ResizeVo = rsPicVo;
				showmsg("头像上传成功");
			} else {
				showmsg("头像上传失败");
			}
		}

		@Override
		protected void onFailure() {
			showmsg("头像上传失败");
		}
	}

	@Override
	public Bitmap asyncImage(Object... objects) {

		// objects[0] is cast to the image URL here, and onloaded casts objects[1] to the target
		// view.
		String img_url = (String) objects[0];
		try {
			// 保存到缓存（异步线程）
			String keyName = Misc.md5Hash(img_url);
			Bitmap bitmap = null;
			// The cache is checked on this thread. On a miss, the stream is saved under the MD5
			// key and read back, so the returned bitmap always comes from the cache.
			bitmap = m_DataSource.getImageFactory().load(keyName);
			if (bitmap == null) {
				URL url = new URL(img_url);
				m_DataSource.getImageFactory().save(keyName, url.openStream());
				bitmap = m_DataSource.getImageFactory().load(keyName);
			}
			return bitmap;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A bad URL or an I/O error is printed and gives null, which onloaded ignores.
		return null;
	}

	@Override
	public void onloaded(Bitmap bitmap, Object... objects) {
		// 显示
		ImageView imgView = (ImageView) objects[1];
		// A null bitmap leaves the view's current image in place.
		if (bitmap != null && imgView != null) {
			imgView.setImageBitmap(bitmap);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private class ProcessVisitingCardLoad extends
			FragmentBaseActivity.AbstractAsyncTask<String, Boolean> {

		private VisitingCard card = null;

		public ProcessVisitingCardLoad(Activity activity) {
			super(activity, "加载中...", true, true);
		}

		@Override
		protected Boolean doInBackground(String... aParams) {

			// Uses the logged-in user's token; onCreate has already returned if the user is not
			// logged in.
			card = m_UserService.getVisitingCard(m_LoginUser.user_token);
			return (card != null);
		}

		@Override
		protected void onSuccess() {
			m_CurrCard = card;
			// 刷新页面数据
			updatePageData();
		}

		@Override
		protected void onFailure() {
		}
	}
}
