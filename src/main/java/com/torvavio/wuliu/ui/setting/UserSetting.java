/*
 * Android screen that shows and edits the signed-in user's profile. The profile covers text
 * fields, a storage-account binding, an avatar and up to three document photos whose labels and
 * meaning depend on the current role (1, 2 or 3). Tapping a photo slot opens a take-photo popup
 * with a fixed file path for that slot, and onActivityResult matches the returned path to queue
 * the file in uploadUtil under a flag. On commit, queued files upload first; onSuccess maps each
 * returned image id into imageId by flag and role, then commit() sends the text fields and all
 * image ids. onResult stores the returned user bean and fires "ChangeUserState".
 */
package com.torvavio.wuliu.ui.setting;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.ImageBean;
import com.torvavio.wuliu.bean.UserBean;
import com.torvavio.wuliu.dialog.InputDialog;
import com.torvavio.wuliu.pop.PopupInputDialog;
import com.torvavio.wuliu.pop.PopupTakePhoto;
import com.torvavio.wuliu.tools.PhotoUtil;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.tools.UploadFileUtil;
import com.torvavio.wuliu.ui.BaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.duohuo.dhroid.eventbus.EventBus;
import net.duohuo.dhroid.ioc.annotation.Inject;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.wiget.RImageView;

/**
 * 用户设置
 * 
 */
public class UserSetting extends BaseActivity implements
		PopupInputDialog.OnInputCallBack, UploadFileUtil.OnUploadCallback,
		View.OnClickListener {

	/**
	 * Shared by every text field: the view id given to initDialog comes back to onCallback, which
	 * uses it to pick the TextView to fill.
	 */
	private PopupInputDialog popupInputDialog;
	/**
	 * The same instance that starts a capture must receive onActivityResult so it can finish it;
	 * showPickPhoto recreates it only if it is null.
	 */
	private PopupTakePhoto popupTakePhoto;
	private UploadFileUtil uploadUtil;

	/**
	 * Slot numbers passed to Tools.getPhotoPath; onActivityResult tells the slots apart only by
	 * comparing the returned path with these paths.
	 */
	private static final int UserPic = 1;
	private static final int FirstPic = 2;
	private static final int SecondPic = 3;
	private static final int ThirdPic = 4;
	/**
	 * Request code used when starting StoreDialogActivity to bind a storage account.
	 */
	private static final int Store = 5;

	private UserBean userBean;

	/**
	 * Used here only to fire "ChangeUserState" once the profile save response has been stored.
	 */
	@Inject
	private EventBus bus;

	@InjectView(id = R.id.userName)
	private TextView userName;

	@InjectView(id = R.id.userPhone)
	private TextView userPhone;

	@InjectView(id = R.id.companyName)
	private TextView companyName;

	@InjectView(id = R.id.userEmail)
	private TextView userEmail;

	@InjectView(id = R.id.userWxChat)
	private TextView userWxChat;

	@InjectView(id = R.id.userQQ)
	private TextView userQQ;

	@InjectView(id = R.id.userIDCard)
	private TextView userIDCard;

	@InjectView(id = R.id.userPic)
	private RImageView userPic;

	@InjectView(id = R.id.firstPic)
	private ImageView firstPic;

	@InjectView(id = R.id.secondPic)
	private ImageView secondPic;

	@InjectView(id = R.id.thirdPic)
	private ImageView thirdPic;

	@InjectView(id = R.id.storage_name)
	private TextView storage_name;

	@InjectView(id = R.id.storage_company)
	private TextView storage_company;

	@InjectView(id = R.id.storage_change)
	private TextView storage_change;

	@InjectView(id = R.id.tv_bind)
	private TextView tv_bind;

	/**
	 * Request parameter name to image id for every picture on the profile. initView seeds it from
	 * the stored user, onSuccess overwrites entries with freshly uploaded ids, and commit sends
	 * the whole set.
	 */
	private Map<String, Integer> imageId = new HashMap<String, Integer>();
	private Map<String, String> imagePath = new HashMap<String, String>();
	private InputDialog changeStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_setting);
		initView();
		// Camera and external storage access are needed for the photo popup to capture and save
		// pictures at the slot paths.
		requestPermission(new String[] {
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA }, 1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The phone is changed in PassWordAndPhoneNumActivity rather than in this screen's dialog,
		// so it is re-read from the stored user on every resume.
		userPhone.setText(perference.getUserBean().getMobile());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initView() {
		userBean = new UserBean();
		popupTakePhoto = new PopupTakePhoto(context);
		popupInputDialog = new PopupInputDialog(this);
		popupInputDialog.setOnInputCallBack(this);
		storage_change.setOnClickListener(this);
		uploadUtil = new UploadFileUtil(this);
		// Picked photos are queued on this uploader with addFile and sent with POST to the image
		// endpoint when the user commits.
		uploadUtil.setUploadUrl("https://image.logistics.example/systems/image");
		uploadUtil.setMethod("POST");
		changeStore = new InputDialog(this);
		// Role 1 uses the three slots for ID front, ID back and driving licence. Role 2 keeps only
		// the second slot, for the business licence. Role 3 uses transport permit, legal person ID
		// and business licence, and hides the storage rows. Any other value leaves the layout
		// defaults. onSuccess must map the slots the same way.
		switch (perference.getCurrentRole()) {
		case 1:
			findById(R.id.driver).setVisibility(View.VISIBLE);
			((TextView) findById(R.id.tv1)).setText("身份证正面");
			((TextView) findById(R.id.tv2)).setText("身份证反面");
			((TextView) findById(R.id.tv3)).setText("驾驶证");
			loaderImage(perference.getUserBean().getIdImageBack().getThumb_b(),
					secondPic, Tools.getOptions(R.drawable.ic_upload_pic));
			loaderImage(perference.getUserBean().getIdImageFront().getThumb_b(),
					firstPic, Tools.getOptions(R.drawable.ic_upload_pic));
			loaderImage(perference.getUserBean().getDriversLicenseImage().getThumb_b(),
					thirdPic, Tools.getOptions(R.drawable.ic_upload_pic));
			break;
		case 2:
			findById(R.id.consignor).setVisibility(View.VISIBLE);
			findById(R.id.ll_iv1).setVisibility(View.GONE);
			findById(R.id.ll_iv3).setVisibility(View.GONE);
			((TextView) findById(R.id.tv2)).setText("营业执照");
			loaderImage(perference.getUserBean().getBusinessLicenseImage().getThumb_b(),
					secondPic, Tools.getOptions(R.drawable.ic_upload_pic));
			break;
		case 3:
			findById(R.id.driver).setVisibility(View.VISIBLE);
			findById(R.id.consignor).setVisibility(View.VISIBLE);
			findViewById(R.id.storage).setVisibility(View.GONE);
			findViewById(R.id.storage_rl).setVisibility(View.GONE);
			findViewById(R.id.storage_r2).setVisibility(View.GONE);
			((TextView) findById(R.id.tv1)).setText("运输许可证");
			((TextView) findById(R.id.tv2)).setText("法人身份证");
			((TextView) findById(R.id.tv3)).setText("营业执照");
			loaderImage(perference.getUserBean().getTransportLicenseImage().getThumb_b(),
					firstPic, Tools.getOptions(R.drawable.ic_upload_pic));
			loaderImage(perference.getUserBean().getLegalPersonImage().getThumb_b(),
					secondPic, Tools.getOptions(R.drawable.ic_upload_pic));
			loaderImage(perference.getUserBean().getBusinessLicenseImage().getThumb_b(),
					thirdPic, Tools.getOptions(R.drawable.ic_upload_pic));
			break;
		}

		// Seeding with the stored ids lets commit resend pictures the user did not replace;
		// without it, commit would read null for them.
		imageId.put("idNo", perference.getUserBean().getIdImage().id);
		imageId.put("avatarId", perference.getUserBean().getAvatar().id);
		imageId.put("idImageBackId", perference.getUserBean().getIdImageBack().id);
		imageId.put("idImageFrontId", perference.getUserBean().getIdImageFront().id);
		imageId.put("driversLicenseImageId",
				perference.getUserBean().getDriversLicenseImage().id);
		imageId.put("transportLicenseImageId",
				perference.getUserBean().getTransportLicenseImage().id);
		imageId.put("legalPersonImageId",
				perference.getUserBean().getLegalPersonImage().id);
		imageId.put("businessLicenseImageId",
				perference.getUserBean().getBusinessLicenseImage().id);

		userName.setText(perference.getUserBean().getName());
		userPhone.setText(perference.getUserBean().getMobile());
		companyName.setText(perference.getUserBean().getCompanyName());
		userEmail.setText(perference.getUserBean().getEmail());
		userWxChat.setText(perference.getUserBean().getWechat());
		userQQ.setText(perference.getUserBean().getQQ());
		userIDCard.setText(perference.getUserBean().getIdNumber());
		loaderImage(perference.getUserBean().getAvatar().getThumb_b(), userPic);
		showStorage();
		// The title bar's right text becomes the change-password entry, handled in onClick.
		show(R.id.rightTxt);
		rightTxt.setText("修改密码");
		rightTxt.setOnClickListener(this);
	}

	/**
	 * 仓储绑定
	 */
	private void showStorage() {
		// A null store user name means unbound; any non-null value, even an empty one, is shown as
		// bound with its company and name.
		if (perference.getUserBean().getStoreUserName() == null) {
			tv_bind.setText("未绑定");
		} else {
			tv_bind.setText("已绑定");
			storage_company.setText(perference.getUserBean().getStoreCompanyName());
			storage_name.setText(perference.getUserBean().getStoreUserName());
		}
	}

	@Override
	public void onClick(View v) {
		// storage_change and rightTxt get this listener in initView.
		switch (v.getId()) {
		case R.id.commit:
			upLoadFile();
			break;
		case R.id.firstPic:
			// Each slot gets a fixed path from its slot number, and that same path later
			// identifies the slot when the photo comes back.
			showPickPhoto(Tools.getPhotoPath(FirstPic));
			break;
		case R.id.secondPic:
			showPickPhoto(Tools.getPhotoPath(SecondPic));
			break;
		case R.id.thirdPic:
			showPickPhoto(Tools.getPhotoPath(ThirdPic));
			break;
		case R.id.takePhoto:
			showPickPhoto(Tools.getPhotoPath(UserPic));
			break;
		case R.id.inputUserName:
			// Users with customer type 1 cannot edit their name: a toast is shown and the dialog
			// never opens.
			if (perference.getUserBean().getCustomerType() == 1) {
				toast("您是协议用户,需修改用户名请联系客服!");
				return;
			}
			// Name and company allow Chinese input; email, WeChat, QQ and ID number are opened
			// with Chinese prohibited.
			popupInputDialog.setProhibitChinese(false);
			popupInputDialog.initDialog(v.getId(), getText(userName), "姓名")
					.show();
			break;
		case R.id.inputUserPhone:
			PassWordAndPhoneNumActivity.start(UserSetting.this, PassWordAndPhoneNumActivity.ChangeUserPhone);
			break;
		case R.id.inputCompanyName:
			if (perference.getUserBean().getCustomerType() == 1) {
				toast("您是协议用户,需修改公司名请联系客服!");
				return;
			}
			popupInputDialog.setProhibitChinese(false);
			popupInputDialog.initDialog(v.getId(), getText(companyName), "公司名称")
					.show();
			break;
		case R.id.inputUserEmail:
			popupInputDialog.setProhibitChinese(true);
			popupInputDialog.initDialog(v.getId(), getText(userEmail), "电子邮件")
					.show();
			break;
		case R.id.inputUserWxChat:
			popupInputDialog.setProhibitChinese(true);
			popupInputDialog.initDialog(v.getId(), getText(userWxChat), "微信号码")
					.show();
			break;
		case R.id.inputUserQQ:
			popupInputDialog.setProhibitChinese(true);
			popupInputDialog.initDialog(v.getId(), getText(userQQ), "QQ号码")
					.show();
			break;
		case R.id.storage_change:
			// Binding is done in StoreDialogActivity, started with the Store request code.
			Tools.startActivityForResult(UserSetting.this,
					StoreDialogActivity.class, R.string.store_bind, Store);
			break;
		case R.id.inputUserIDCard:
			popupInputDialog.setProhibitChinese(true);
			popupInputDialog.initDialog(v.getId(), getText(userIDCard),
					"身份证号码").show();
			break;
		case R.id.rightTxt:
			PassWordAndPhoneNumActivity.start(UserSetting.this, PassWordAndPhoneNumActivity.ChangePassWord);
			break;
		}
	}

	@SuppressWarnings("unused")
	private void showStorageDialog() {
		// The username is checked before the password, and only the first empty one is toasted.
		// The callback returns true only after the request is posted and false while input is
		// invalid.
		changeStore.showStore(true).setTitle("仓储账号绑定")
				.setOnStoreInputCallBack(new InputDialog.OnStoreInputCallBack() {

					@Override
					public void onCancel() {
					}

					@Override
					public boolean onCallback(String userName, String userPswd) {
						if (Tools.isEmpty(userName)) {
							Tools.toast("仓储系统用户名不能为空!");
						} else if (Tools.isEmpty(userPswd)) {
							Tools.toast("仓储系统密码不能为空!");
						} else {
							// params is a shared field, so it is cleared before the binding
							// request to keep profile keys out of it.
							params.clear();
							params.put("userName", userName);
							params.put("userPassword", userPswd);
							// This URL contains both "users" and "changebind2store", and onResult
							// excludes it so the binding response is not stored as the user.
							String url = "https://api.logistics.example/users/"
									+ perference.getUserBean().id
									+ "/changebind2store";
							postDatas(url, params, true);
							return true;
						}
						return false;
					}
				});
		changeStore.show();
	}

	private void commit() {

		// An empty ID number passes. A non-empty one must make IDCardValidate return exactly the
		// valid-card message, or the save is aborted with a toast.
		if (isNotEmpty(getText(userIDCard))
				&& !Tools.IDCardValidate(getText(userIDCard)).equals(
						"该身份证有效！")) {
			toast("请输入正确的身份证号码");
		} else {
			params.put("qq", getText(userQQ));
			params.put("name", getText(userName));
			params.put("email", getText(userEmail));
			params.put("wechat", getText(userWxChat));
			params.put("idNumber", getText(userIDCard));
			params.put("companyName", getText(companyName));
			// The image ids come from imageId, so they already include any ids replaced by
			// onSuccess in this save.
			params.put("idNo", imageId.get("idNo"));
			params.put("avatarId", imageId.get("avatarId"));
			params.put("idImageBackId", imageId.get("idImageBackId"));
			params.put("idImageFrontId", imageId.get("idImageFrontId"));
			params.put("legalPersonImageId", imageId.get("legalPersonImageId"));
			params.put("driversLicenseImageId",
					imageId.get("driversLicenseImageId"));
			params.put("businessLicenseImageId",
					imageId.get("businessLicenseImageId"));
			params.put("transportLicenseImageId",
					imageId.get("transportLicenseImageId"));
			params.put("consignorLicenseImageId",
					imageId.get("consignorLicenseImageId"));
			String url = "https://api.logistics.example/users/"
					+ perference.getUserBean().id;
			// The profile is sent with PUT to the user's own resource, identified by the stored
			// user id.
			putDatas(url, params);
		}

	}

	@Override
	public void onResult(String url, Response response) throws Exception {
		// Any response whose URL contains "users" is treated as a profile save, except the
		// storage-binding request.
		if (url.contains("users") && !url.contains("changebind2store")) {
			toast("我的资料已更新");
			// Queued photos are dropped so the next commit does not upload them again.
			uploadUtil.clearFiles();
			UserBean userBean = gson.fromJson(response.getData(), UserBean.class);
			// The stored token is copied onto the returned bean before that bean replaces the
			// stored user, so the session token survives the save.
			userBean.token = perference.getUserBean().token;
			perference.setUserBean(userBean);
			perference.commit();
			bus.fireEvent("ChangeUserState");
		}
	}

	/**
	 * 显示 拍照／相册 选择框
	 */
	private void showPickPhoto(String path) {
		if (popupTakePhoto == null) {
			popupTakePhoto = new PopupTakePhoto(context);
		}
		popupTakePhoto.setPath(path);
		popupTakePhoto.showAtBottom();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every activity result goes to the popup, which calls back with the bitmap and the path
		// it was given by showPickPhoto.
		if (popupTakePhoto != null) {
			popupTakePhoto.onResult(requestCode, resultCode, data,
					new PhotoUtil.OnPhotoResult() {
						@Override
						public void onResult(Bitmap photo, String path) {
							// For example, tapping secondPic set the path for slot 3; when that
							// path returns, the file is queued under "SecondPic" and shown in
							// secondPic. A path matching no slot is ignored.
							if (path.equals(Tools.getPhotoPath(UserPic))) {
								uploadUtil.addFile("UserPic", new File(path));
								userPic.setImageBitmap(photo);
							} else if (path.equals(Tools
									.getPhotoPath(FirstPic))) {
								uploadUtil.addFile("FirstPic", new File(path));
								firstPic.setImageBitmap(photo);
							} else if (path.equals(Tools
									.getPhotoPath(SecondPic))) {
								uploadUtil.addFile("SecondPic", new File(path));
								secondPic.setImageBitmap(photo);
							} else if (path.equals(Tools.getPhotoPath(ThirdPic))) {
								uploadUtil.addFile("ThirdPic", new File(path));
								thirdPic.setImageBitmap(photo);
							}
						}
					});
		}
	}

	private void upLoadFile() {
		// When files are queued, commit runs later from onSuccess, after the new image ids are
		// known. Otherwise it runs at once with the existing ids.
		if (uploadUtil.isNeedUpLoad()) {
			uploadUtil.upload(this);
		} else {
			commit();
		}
	}

	@Override
	public boolean onCallback(int id, String input) {
		// Always returns true; ids not listed change nothing.
		switch (id) {
		case R.id.inputUserName:
			userName.setText(input);
			break;
		case R.id.inputUserPhone:
			userPhone.setText(input);
			break;
		case R.id.inputCompanyName:
			companyName.setText(input);
			break;
		case R.id.inputUserEmail:
			userEmail.setText(input);
			break;
		case R.id.inputUserWxChat:
			userWxChat.setText(input);
			break;
		case R.id.inputUserQQ:
			userQQ.setText(input);
			break;
		case R.id.inputUserIDCard:
			userIDCard.setText(input);
			break;
		}
		return true;
	}

	@Override
	public void onCancel() {

	}

	@Override
	public void onSuccess(List<ImageBean> imageBeans, Response response) {
		// The flag and the current role choose the parameter. For example, in role 3 "SecondPic"
		// becomes legalPersonImageId, in role 1 it becomes idImageBackId, and in role 2 or any
		// other role it becomes businessLicenseImageId. This matches the slot labels set in
		// initView.
		for (ImageBean imageBean : imageBeans) {
			if (imageBean.flag.equals("UserPic")) {
				imageId.put("avatarId", imageBean.id);
			} else if (imageBean.flag.equals("FirstPic")) {
				if (perference.getCurrentRole() != 3) {
					imageId.put("idImageFrontId", imageBean.id);
				} else {
					imageId.put("transportLicenseImageId",
							imageBean.id);
				}
			} else if (imageBean.flag.equals("SecondPic")) {
				if (perference.getCurrentRole() == 1) {
					imageId.put("idImageBackId", imageBean.id);
				} else if (perference.getCurrentRole() == 3) {
					imageId.put("legalPersonImageId", imageBean.id);
				} else {
					imageId.put("businessLicenseImageId",
							imageBean.id);
				}
			} else if (imageBean.flag.equals("ThirdPic")) {
				if (perference.getCurrentRole() != 3) {
					imageId.put("driversLicenseImageId", imageBean.id);
				} else {
					imageId.put("businessLicenseImageId",
							imageBean.id);
				}
			}
		}
		// commit runs once, after every uploaded id has been merged.
		commit();
	}

	@Override
	public void onFailUploadFile(String imagesError) {
	}

	@Override
	public void onFilesEmpty() {

	}
}
