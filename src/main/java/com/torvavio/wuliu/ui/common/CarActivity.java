/*
 * Builds the form for adding a car or, when a CarBean arrives in the intent, editing that car.
 * Plate numbers and load figures come from an input dialog, type and length from a filter popup,
 * and up to three photos from a take-photo popup. Submitting first uploads any newly picked photos
 * through UploadFileUtil. onSuccess then writes the returned image ids into the shared params map
 * and calls commit, which validates every field and sends POST for a new car or PUT to the car's
 * id for an edit. In edit mode initData preloads the stored image ids, so commit can pass without
 * new uploads.
 */
package com.torvavio.wuliu.ui.common;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.CarBean;
import com.torvavio.wuliu.bean.ImageBean;
import com.torvavio.wuliu.bean.SimpleInfoBean;
import com.torvavio.wuliu.pop.PopupCarInfoFilter;
import com.torvavio.wuliu.pop.PopupInputDialog;
import com.torvavio.wuliu.pop.PopupTakePhoto;
import com.torvavio.wuliu.tools.PhotoUtil;
import com.torvavio.wuliu.tools.StatusColorUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.tools.UploadFileUtil;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

/**
 * 添加车辆
 */
public class CarActivity extends BaseActivity implements
        PopupInputDialog.OnInputCallBack, UploadFileUtil.OnUploadCallback {
    /**
     * Slot keys for Tools.getPhotoPath: each photo slot gets its own path, and onActivityResult
     * tells the slots apart by comparing the returned path with these.
     */
    private static final int CarHead = 1;
    private static final int Trailer = 2;
    private static final int CarLicence = 3;
    @InjectView(id = R.id.carHeadNumber)
    private TextView carHeadNumber;
    @InjectView(id = R.id.trailerNumber)
    private TextView trailerNumber;
    @InjectView(id = R.id.carInfo)
    private TextView carInfo;
    @InjectView(id = R.id.cargoWeight)
    private TextView cargoWeight;
    @InjectView(id = R.id.cargoSpace)
    private TextView cargoSpace;
    @InjectView(id = R.id.firstPic)
    private ImageView firstPic;
    @InjectView(id = R.id.secondPic)
    private ImageView secondPic;
    @InjectView(id = R.id.thirdPic)
    private ImageView thirdPic;
    @InjectView(id = R.id.insurance)
    private CheckBox insurance;
    @InjectView(id = R.id.gps)
    private CheckBox gps;
    private PopupCarInfoFilter popCarInfo;
    private PopupInputDialog popupInputDialog;
    private UploadFileUtil uploadUtil;
    /**
     * Request code passed with the permission request in initView.
     */
    private static final int WRITE_CONTACTS_CODE = 4;

    /**
     * Type and length come from the filter popup or from the edited car; commit reads their ids,
     * so both must be set whenever carInfo has text.
     */
    private SimpleInfoBean carTypeBean;
    private SimpleInfoBean carLengthBean;
    private PopupTakePhoto popupTakePhoto;
    /**
     * Null when adding; otherwise the car being edited, whose id selects the PUT target.
     */
    private CarBean bean;

    /**
     * A null bean gives the add title; the bean travels as a Serializable extra either way, and
     * initView reads it back under the same key.
     */
    public static void start(Activity context, CarBean bean) {
        Bundle extras = new Bundle();
        if (bean == null) {
            extras.putString("title", "添加车辆");
        } else {
            extras.putString("title", "修改车辆");
        }
        extras.putSerializable("carBean", bean);
        Tools.startActivity(context, CarActivity.class, extras);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        StatusColorUtils.getStatusBarHeight(context);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_car);
        initView();
    }

    /**
     * Sets up the popups and the image uploader, fills the form from the intent's bean when one is
     * present, and then checks permissions.
     */
    private void initView() {
        initPopFilter();
        popupInputDialog = new PopupInputDialog(this);
        popupInputDialog.setOnInputCallBack(this);
        popupInputDialog.setInputType(InputType.TYPE_CLASS_NUMBER);
        uploadUtil = new UploadFileUtil(this);
        uploadUtil.setUploadUrl("http://image.freight.example/systems/image");
        uploadUtil.setMethod("POST");

//  如果传进的数据不是为NULL，说明是修改车辆
        bean = (CarBean) getIntent().getSerializableExtra("carBean");
        if (bean != null) {
            initData();
        }
        //    判断是否有读写权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The request covers both listed permissions, but it is made only when the first one
            // is not granted.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_CONTACTS_CODE);
        }
    }

    private void initPopFilter() {
        popCarInfo = new PopupCarInfoFilter(context);
        popCarInfo.setBottomMargin(100);
        popCarInfo.setInfoCallback(new PopupCarInfoFilter.InfoCallBack() {
            @Override
            public void callback(int typeId, int lengthId, String typeStr, String lengthStr) {
                // Each pick replaces both beans and shows them as type/length followed by the
                // metre unit, e.g. type Flatbed with length 9.6 reads Flatbed/9.6米.
                carTypeBean = new SimpleInfoBean(typeId, typeStr);
                carLengthBean = new SimpleInfoBean(lengthId, lengthStr);
                carInfo.setText(carTypeBean.value + "/" + carLengthBean.value + "米");
            }
        });
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                upLoadFile();
                break;
            case R.id.inputCarHeadNumber:
                // Plate fields switch the shared dialog to upper-cased plain text.
                popupInputDialog.setToUppercase(true);
                popupInputDialog.setInputType(InputType.TYPE_CLASS_TEXT);
                // The view id goes into the dialog, and onCallback switches on the same ids to
                // choose which TextView to fill.
                showInputDialog(v.getId(), getText(carHeadNumber), "车头车牌号");
                break;
            case R.id.inputTrailerNumber:
                popupInputDialog.setToUppercase(true);
                popupInputDialog.setInputType(InputType.TYPE_CLASS_TEXT);
                showInputDialog(v.getId(), getText(trailerNumber), "挂车车牌");
                break;
            case R.id.inputCarInfo:
                popCarInfo.showAsDropDown(v);
                break;
            case R.id.inputCargoWeight:
                // Weight and space accept decimal numbers such as 12.5.
                popupInputDialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                showInputDialog(v.getId(), getText(cargoWeight), "载货重量");
                break;
            case R.id.inputCargoSpace:
                popupInputDialog.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                showInputDialog(v.getId(), getText(cargoSpace), "载货空间");
                break;
            // Each picture opens the photo popup with its slot's own path, so the result can later
            // be matched to that slot.
            case R.id.firstPic:
                showPickPhoto(Tools.getPhotoPath(CarHead));
                break;
            case R.id.secondPic:
                showPickPhoto(Tools.getPhotoPath(Trailer));
                break;
            case R.id.thirdPic:
                showPickPhoto(Tools.getPhotoPath(CarLicence));
                break;
            default:
                break;
        }
    }

    /**
     * When isNeedUpLoad reports pending photos they are sent first and commit is deferred to
     * onSuccess; with none pending, commit runs at once.
     */
    private void upLoadFile() {
        if (uploadUtil.isNeedUpLoad()) {
            uploadUtil.upload(this);
        } else {
            commit();
        }
    }

    /**
     * Checks the fields in order and toasts only the first failure, sending nothing until every
     * check passes.
     */
    private void commit() {
        if (getText(carHeadNumber).length() == 0) {
            toast("请输入车头车牌号");
        } else if (getText(carInfo).length() == 0) {
            toast("请输入车型/车长");
        } else if (!Tools.isNumber(getText(cargoWeight)) || Double.valueOf(getText(cargoWeight)) == 0D) {
            toast("请输入载货重量");
        } else if (!Tools.isNumber(getText(cargoSpace)) || Double.valueOf(getText(cargoSpace)) == 0D) {
            toast("请输入载货空间");
        } else if (params.get("headImageId") == null) {
            toast("请上传车头照片");
        } else if (params.get("drivingLicenseImageId") == null) {
            toast("请上传行驶证");
        } else {
            params.put("number", getText(carHeadNumber));
            params.put("trailerNumber", getText(trailerNumber));
            params.put("load", getText(cargoWeight));
            params.put("volume", getText(cargoSpace));
            params.put("isGPS", gps.isChecked() ? 1 : 0);
            params.put("isInsurance", insurance.isChecked() ? 1 : 0);
            params.put("lengthId", carLengthBean.id);
            params.put("typeId", carTypeBean.id);
            params.put("headImageId", params.get("headImageId"));
            params.put("trailerImageId", params.get("trailerImageId") == null ? 0 : params.get("trailerImageId"));
            params.put("drivingLicenseImageId", params.get("drivingLicenseImageId"));
//  如果是修改，使用PUT方法
            if (bean == null) {
                postDatas("http://api.freight.example/cars", params);
            } else {
                putDatas("http://api.freight.example/cars/" + bean.id, params);
            }
        }
    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        // The toast is chosen by the method recorded in the response, which tells a create from an
        // edit.
        if (response.method == "POST") {
            toast("添加车辆成功");
        } else {
            toast("修改车辆成功");
        }
        finish();
    }

    @Override
    public void onCancel() {
    }

    /**
     * Writes the dialog's input into the TextView matching the id the dialog was opened with; an
     * unknown id changes nothing.
     */
    @Override
    public boolean onCallback(int id, String input) {
        switch (id) {
            case R.id.inputCarHeadNumber:
                carHeadNumber.setText(input);
                break;
            case R.id.inputTrailerNumber:
                trailerNumber.setText(input);
                break;
            case R.id.inputCargoWeight:
                cargoWeight.setText(input);
                break;
            case R.id.inputCargoSpace:
                cargoSpace.setText(input);
                break;
            default:
                break;
        }
        return true;
    }

    // --------------------------------拍照相关--------------------------------//
    private void showPickPhoto(String path) {
        // The photo popup is created on first use and then reused, with its path reset for each
        // slot.
        if (popupTakePhoto == null) {
            popupTakePhoto = new PopupTakePhoto(context);
        }
        popupTakePhoto.setPath(path);
        popupTakePhoto.showAtBottom();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only once the photo popup exists.
        if (popupTakePhoto != null) {
            popupTakePhoto.onResult(requestCode, resultCode, data,
                    new PhotoUtil.OnPhotoResult() {
                        @Override
                        public void onResult(Bitmap photo, String path) {
                            // The returned path picks the slot: its file is queued for upload
                            // under the slot's flag and shown as a preview, and an unmatched path
                            // is ignored.
                            if (path.equals(Tools.getPhotoPath(CarHead))) {
                                uploadUtil.addFile("FirstPic", new File(path));
                                firstPic.setImageBitmap(photo);
                            } else if (path.equals(Tools.getPhotoPath(Trailer))) {
                                uploadUtil.addFile("SecondPic", new File(path));
                                secondPic.setImageBitmap(photo);
                            } else if (path.equals(Tools.getPhotoPath(CarLicence))) {
                                uploadUtil.addFile("ThirdPic", new File(path));
                                thirdPic.setImageBitmap(photo);
                            }
                        }
                    });
        }
    }

    @Override
    public void onSuccess(List<ImageBean> data, Response response) {
        // Each returned image is matched by the flag it was queued under; its id goes into params
        // and removeFile drops its file from the queue.
        for (ImageBean image : data) {
            if (image.flag.equals("FirstPic")) {
                params.put("headImageId", image.id);
                uploadUtil.removeFile("FirstPic");
            } else if (image.flag.equals("SecondPic")) {
                params.put("trailerImageId", image.id);
                uploadUtil.removeFile("SecondPic");
            } else {
                params.put("drivingLicenseImageId", image.id);
                uploadUtil.removeFile("ThirdPic");
            }
        }
        // Runs commit after the ids are in params, so the image checks see the new uploads.
        commit();
    }

    @Override
    public void onFailUploadFile(String msg) {
    }

    @Override
    public void onFilesEmpty() {
    }

    public void showInputDialog(int id, String text, String title) {
        // initDialog seeds the dialog with the field's current text and title before it is shown.
        popupInputDialog.initDialog(id, text, title).show();
    }

    /**
     * Fills every field from the edited car and keeps its type and length beans so commit can read
     * their ids.
     */
    private void initData() {
        carHeadNumber.setText(bean.number);
        trailerNumber.setText(bean.trailerNumber);
        carInfo.setText(bean.type.value + "/" + bean.length.value + "米");
        cargoWeight.setText(String.valueOf(bean.load));
        cargoSpace.setText(String.valueOf(bean.volume));
        carTypeBean = bean.type;
        carLengthBean = bean.length;
        if (bean.isGPS == 1) {
            gps.setChecked(true);
        }
        if (bean.isInsurance == 1) {
            insurance.setChecked(true);
        }
        // Each stored photo is previewed from its thumbnail, with the upload icon as placeholder.
        // Its id goes into params only when positive, so a missing head or licence id still makes
        // commit ask for a new upload.
        if (bean.headImage != null) {
            if (bean.headImage.id > 0) {
                params.put("headImageId", bean.headImage.id);
            }
            loaderImage(bean.headImage.getThumb_l(), firstPic, Tools.getOptions(R.drawable.ic_upload_pic));
        }
        if (bean.trailerImage != null) {
            if (bean.trailerImage.id > 0) {
                params.put("trailerImageId", bean.trailerImage.id);
            }
            loaderImage(bean.trailerImage.getThumb_l(), secondPic, Tools.getOptions(R.drawable.ic_upload_pic));
        }
        if (bean.drivingLicenseImage != null) {
            if (bean.drivingLicenseImage.id > 0) {
                params.put("drivingLicenseImageId", bean.drivingLicenseImage.id);
            }
            loaderImage(bean.drivingLicenseImage.getThumb_l(), thirdPic, Tools.getOptions(R.drawable.ic_upload_pic));
        }
    }

    /**
     * Reports the page start and session time to MobclickAgent; onPause ends both.
     */
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }
}
