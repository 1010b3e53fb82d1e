/*
 * Records a pickup or an exception report for one order, with a remark, rows of three photos and,
 * for role 1, a device location. start passes the order id, a type code and a title. onCreate
 * builds the photo row, the upload helper and a location client that is configured but not yet
 * started. Submitting first uploads any picked photos; onSuccess stores the returned image ids and
 * calls commit again, which then posts the remark and the ids. For a role-1 pickup the post waits
 * for one location fix, which onLocationChanged hands to mHandler along with the msg.what chosen
 * by the button.
 */
package com.torvavio.wuliu.ui.waybill;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.ImageBean;
import com.torvavio.wuliu.pop.PopupTakePhoto;
import com.torvavio.wuliu.tools.PhotoUtil;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.tools.UploadFileUtil;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.FileUtil;

public class UpLoadPicActivity extends BaseActivity implements AMapLocationListener, View.OnTouchListener, View.OnClickListener, UploadFileUtil.OnUploadCallback {


    /**
     * Type codes that start passes and that are read back into type; they pick the title, the
     * remark hint and the endpoint commit posts to.
     */
    public static final int Delivery = 100;
    public static final int Exception = 101;
    public static final int Cancel = 102;
    /**
     * Values for msg.what that tell mHandler whether a fix belongs to skipping the pickup or to
     * submitting it.
     */
    public static final int MSG_LOCATION_PASS = 1; // 跳过提货
    public static final int MSG_LOCATION_PUT = 2; // 提交提货
    @InjectView(id = R.id.commit)
    private Button commit;

    @InjectView(id = R.id.imageLayout)
    private LinearLayout imageLayout;

    @InjectView(id = R.id.reMark)
    private EditText reMark;
    @InjectExtra(name = "id")
    private Integer id;
    @InjectExtra(name = "type")
    private Integer type;
    private PopupTakePhoto popupTakePhoto;
    private ArrayList<ImageView> pics;
    /**
     * Index in pics of the slot tapped last; onActivityResult stores the returned photo in that
     * slot.
     */
    private int which = 0;
    /**
     * Advances on every tap, so each capture gets its own cache file name, even when the same slot
     * is tapped again.
     */
    private int imageCount = 0;
    private UploadFileUtil uploadUtil;
    /**
     * Ids returned by image uploads; it stays null until the first upload succeeds.
     */
    private ArrayList<Integer> remarkImageId;
    private AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mLocationClient = null;
    private AMapLocation loc = null;
    /**
     * msg.what holds whatever the last button press set; each location result goes out in a fresh
     * message with it.
     */
    private Message msg;

    public static void start(Activity context, int type, int id) {
        Bundle b = new Bundle();
        b.putInt("id", id);
        b.putInt("type", type);
        // A type other than the three constants gets no title.
        switch (type) {
            case Delivery:
                b.putString("title", "提货");
                break;
            case Exception:
                b.putString("title", "上报异常");
                break;
            // Cancel shares the exception title, and commit() reports it as an exception.
            case Cancel:
                b.putString("title", "上报异常");
                break;
        }
        Tools.startActivity(context, UpLoadPicActivity.class, b);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_pics);
        initView();
        startGPS();
    }

    private void initView() {
        requestPermission(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 4);
        pics = new ArrayList<ImageView>();
        msg = new Message();
        popupTakePhoto = new PopupTakePhoto(context);
        uploadUtil = new UploadFileUtil(this);
        uploadUtil.setUploadUrl("http://image.logistics.example/systems/image");
        uploadUtil.setMethod("POST");
        reMark.setOnTouchListener(this);
        initPics();
        // Only Delivery shows the skip action in rightTxt. Cancel gets neither the skip action nor
        // a hint.
        switch (type) {
            case Delivery:
                show(R.id.rightTxt);
                rightTxt.setText("跳过");
                rightTxt.setOnClickListener(this);
                reMark.setHint("请输入提货备注说明并拍照");
                break;
            case Exception:
                reMark.setHint("请输入异常描述和现场照片");
                break;
        }
    }


    private void initPics() {
        // Each call inflates a new row of three slots and appends its ImageViews to pics, so pics
        // grows by three per row and slot indexes continue from the earlier rows.
        View view = LayoutInflater.from(this).inflate(R.layout.item_pics, null);
        pics.add((ImageView) view.findViewById(R.id.image1));
        pics.add((ImageView) view.findViewById(R.id.image2));
        pics.add((ImageView) view.findViewById(R.id.image3));

        for (int i = 0; i < pics.size(); i++) {
            final int index = i;
            pics.get(i).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    which = index;
                    popupTakePhoto.changeCacheFileName(imageCount++);
                    popupTakePhoto.showAtBottom();
                    //隐藏键盘
                    Tools.hideKeyboard(reMark);
                }

            });
        }
        imageLayout.addView(view);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.commit:
                commit();
                break;
            case R.id.rightTxt:
                // Role 1 waits for a location fix and lets mHandler post the pick. Other roles
                // post the pick at once, with no params and no location.
                if (perference.getCurrentRole() == 1) {
                    mLocationClient.startLocation();
                    msg.what = MSG_LOCATION_PASS;
                } else {
                    postDatas("http://api.logistics.example/orders/" + id + "/pick", null);
                }
                break;
        }
    }

    /**
     * 定位开始
     */
    public void startGPS() {
        mLocationClient = new AMapLocationClient(this);
        mLocationOption = new AMapLocationClientOption();
        // The client is only configured here; onClick and delivery call startLocation once for
        // each submit.
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationClient.setLocationOption(mLocationOption);
        mLocationClient.setLocationListener(this);
    }

    /**
     * 定位回调
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // One fix per button press: the client would run on and post again, so it stops here;
        // each press starts it again.
        mLocationClient.stopLocation();
        if (amapLocation != null) {
            // A message is sent only for a non-null location, so a null result posts nothing and
            // mHandler never gets a null obj from here.
            mHandler.sendMessage(mHandler.obtainMessage(msg.what, amapLocation));
        }
    }

    private void commit() {
        switch (type) {
            case Delivery:
                delivery();
                break;
            case Exception:
            case Cancel:
                postException();
                break;
        }
    }

    private void delivery() {
        // Pending photos go up first. onSuccess clears the files and calls commit again, so the
        // second pass reaches the else branch with remarkImageId filled.
        if (uploadUtil.isNeedUpLoad()) {
            uploadUtil.upload(this);
        } else {
            // A remark is required only once photos have been uploaded; with no photos an empty
            // remark is posted.
            if (remarkImageId != null && remarkImageId.size() > 0) {
                if (isEmpty(reMark)) {
                    toast("请输入相应备注");
                    return;
                }
            }
            params.put("remark", getText(reMark));
            if (remarkImageId != null && remarkImageId.size() > 0) {
                params.put("remarkImageId", gson.toJson(remarkImageId));
            }
            // For role 1, mHandler puts the remark and the image ids again before it posts.
            if (perference.getCurrentRole() == 1) {
                mLocationClient.startLocation();
                msg.what = MSG_LOCATION_PUT;
            } else {
                postDatas("http://api.logistics.example/orders/" + id + "/pick", params);
            }
        }
    }

    private void postException() {
        if (uploadUtil.isNeedUpLoad()) {
            uploadUtil.upload(this);
        } else {
            // Same remark rule as delivery, but an exception report never waits for a location.
            if (remarkImageId != null && remarkImageId.size() > 0 && isEmpty(reMark)) {
                toast("请输入相应备注");
                return;
            }

            params.put("remark", getText(reMark));
            if (remarkImageId != null && remarkImageId.size() > 0) {
                params.put("remarkImageId", gson.toJson(remarkImageId));
            }
            postDatas("http://api.logistics.example/orders/" + id + "/exception", params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this);
    }

    /**
     * 销毁时释放定位服务
     */
    private void deactivate() {
        // The null check and the reset make a second call do nothing.
        if (mLocationClient != null) {
            mLocationClient.onDestroy();
            mLocationClient = null;
            mLocationOption = null;
        }
    }

    /**
     * 请求成功回调
     */
    @Override
    public void onResult(String url, Response response) throws Exception {
        // Compares the url with the two endpoints built from the same id; any success closes the
        // screen, even when neither url matches.
        if (url.equals("http://api.logistics.example/orders/" + id + "/pick")) {
            toast("提货成功");
        } else if (url.equals("http://api.logistics.example/orders/" + id + "/exception")) {
            toast("上报异常成功");
        }
        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (popupTakePhoto != null)
            popupTakePhoto.onResult(requestCode, resultCode, data, new PhotoUtil.OnPhotoResult() {

                @Override
                public void onResult(Bitmap photo, String path) {
                    // The key ties the file to its slot, so a photo for slot 4 is stored as
                    // "UserPic4".
                    uploadUtil.addFile("UserPic" + which, new File(path));
                    pics.get(which).setImageBitmap(photo);
                    // A new row is added once the file count reaches the slot count: at 3 for one
                    // row, and at 6 once a second row exists.
                    if (uploadUtil.getFilesCount() == pics.size()) {
                        //当所有的图片选择完毕后创建一个新View以供选择相机选择
                        initPics();
                    }
                }
            });
    }


    /**
     * 处理Handler发来的信息，无论是定位成功还是失败都要更新情况
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Messages here come from onLocationChanged, so obj holds the AMapLocation that it
            // received.
            loc = (AMapLocation) msg.obj;
            // Error code 0 means the fix succeeded; any other code still posts, with coordinates
            // 0.0.
            if (loc.getErrorCode() == 0) {
                params.put("longitude", loc.getLongitude());
                params.put("latitude", loc.getLatitude());
            } else {
                params.put("longitude", 0.0);
                params.put("latitude", 0.0);
            }
            switch (msg.what) {
                // Skip posts the pick with the coordinates and whatever else params already holds.
                case MSG_LOCATION_PASS:
                    postDatas("http://api.logistics.example/orders/" + id + "/pick", params);
                    break;
                case MSG_LOCATION_PUT:
                    //提交提货备注和图片
                    params.put("remark", getText(reMark));
                    if (remarkImageId != null && remarkImageId.size() > 0) {
                        params.put("remarkImageId", gson.toJson(remarkImageId));
                    }
                    postDatas("http://api.logistics.example/orders/" + id + "/pick", params);
                    break;
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.reMark:
                // Stops the parent from taking over the gesture so the remark box can scroll
                // itself; the block is lifted on ACTION_UP. Returning false lets the EditText
                // still handle the touch.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // ACTION_MASK strips the pointer index bits, so multi-touch events compare against
                // the plain action.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                break;
        }
        return false;
    }

    @Override
    public void onSuccess(List<ImageBean> imageBeans, Response response) {
        // Kept across uploads, so photos uploaded before a failed check still go with the post.
        if (remarkImageId == null)
            remarkImageId = new ArrayList<Integer>();
        for (ImageBean bean : imageBeans) {
            remarkImageId.add(Integer.valueOf(bean.id));
        }
        // Files and cached photos are cleared before commit, so the repeated commit goes on to
        // post rather than upload again.
        uploadUtil.clearFiles();
        FileUtil.clearCachePhotos();
        commit();
    }

    @Override
    public void onFilesEmpty() {

    }

    @Override
    public void onFailUploadFile(String msg) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the location client after the base class has torn down.
        deactivate();
    }

}
