/*
 * Collects a receipt photo, any number of extra site photos, an actual quantity and a remark, then
 * submits them for one order. Photos taken through PopupTakePhoto are queued in UploadFileUtil
 * under a key chosen by the shared which field. The first commit press uploads that queue.
 * onSuccess then stores the returned image ids and calls commit again, which validates the form
 * and posts it. Remark photo slots grow in rows of three as each row fills, and a result for the
 * receipt URL closes the screen.
 */
package com.torvavio.wuliu.ui.waybill;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.ImageBean;
import com.torvavio.wuliu.pop.PopupTakePhoto;
import com.torvavio.wuliu.tools.PhotoUtil;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.tools.UploadFileUtil;
import com.torvavio.wuliu.ui.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;
import net.duohuo.dhroid.util.FileUtil;

public class UpLoadReceiptActivity extends BaseActivity implements View.OnTouchListener, UploadFileUtil.OnUploadCallback {

    /**
     * Type code that start, initView and commit check to set the title, button text and hint; any
     * other value leaves them unset and makes commit do nothing.
     */
    public static final int UpLoadReceipt = 100;
    @InjectView(id = R.id.commit)
    private Button commit;
    @InjectView(id = R.id.reMark)
    private EditText reMark;
    @InjectView(id = R.id.imageLayout)
    private LinearLayout imageLayout;
    @InjectView(id = R.id.weight)
    private EditText weight;
    @InjectExtra(name = "id")
    private Integer id;
    @InjectView(id = R.id.receipt)
    private ImageView receipt;
    private ArrayList<ImageView> pics;
    @InjectExtra(name = "type")
    private Integer type;
    private PopupTakePhoto popupTakePhoto;
    // -100 selects the receipt photo, otherwise the index into pics
    private int which = 0;
    /**
     * Server id of the uploaded receipt photo; 0 means none yet, which upLoadReceipt rejects with
     * a toast.
     */
    private int receiptImageIds = 0;
    /**
     * Only ever grows, so each photo request gets a distinct cache file name.
     */
    private int imageCount = 0;
    private UploadFileUtil uploadUtil;
    /**
     * Stays null until the first successful upload; a non-empty list makes the remark text
     * mandatory.
     */
    private ArrayList<Integer> remarkImageId;
    private ArrayList<Integer> receiptImageId;
    @InjectExtra(name = "realityWeight")
    private double realityWeight;

    /**
     * Packs the order id, type and expected weight as extras that are read back by injection and
     * in onCreate; only the receipt type also gets a title.
     */
    public static void start(Activity context, int type, int id, double realityWeight) {
        Bundle extra = new Bundle();
        extra.putInt("id", id);
        extra.putInt("type", type);
        extra.putDouble("realityWeight", realityWeight);
        switch (type) {
            case UpLoadReceipt:
                extra.putString("title", "上传回单");
                break;
            default:
                break;
        }
        Tools.startActivity(context, UpLoadReceiptActivity.class, extra);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipts);
        // Falls back to 0 when the extra is absent, which makes the range check in upLoadReceipt
        // accept only quantities up to 100.
        realityWeight =getIntent().getDoubleExtra("realityWeight",0);
        // The injected id is only overridden when the intent carries a non-zero one.
        if (getIntent().getIntExtra("id", 0) != 0)
            id = getIntent().getIntExtra("id", 0);
        initView();
    }

    private void initView() {
        // Requests storage and camera permissions with request code 5 before any photo slot is
        // used.
        requestPermission(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 5);
        pics = new ArrayList<>();
        popupTakePhoto = new PopupTakePhoto(context);
        uploadUtil = new UploadFileUtil(this);
        uploadUtil.setUploadUrl("http://image.logistics.example/systems/image");
        uploadUtil.setMethod("POST");
        reMark.setOnTouchListener(this);
        initPics();
        switch (type) {
            case UpLoadReceipt:
                commit.setText("提交");
                reMark.setHint("请输入提货备注和上传现场照片");
                break;
            default:
                break;
        }
    }

    /**
     * Inflates one row of three slots and appends them to pics, then reattaches listeners to every
     * slot in pics. As a result, i is the slot's index across all rows: the first slot of the
     * second row gets 3, which becomes which and the UserPic3 upload key.
     */
    private void initPics() {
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
                    Tools.hideKeyboard(reMark);
                }
            });
        }
        imageLayout.addView(view);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.getReceipt:
                // -100 marks the next photo result as the receipt rather than a remark slot.
                which = -100;
                popupTakePhoto.changeCacheFileName(imageCount++);
                popupTakePhoto.showAtBottom();
                break;
            case R.id.commit:
                commit();
                break;
            default:
                break;
        }
    }

    private void commit() {
        switch (type) {
            case UpLoadReceipt:
                upLoadReceipt();
                break;
            default:
                break;
        }
    }

    /**
     * Runs twice on a normal submit: first to upload queued photos, then, re-entered from
     * onSuccess, to validate and post. Validation stops at the first failing check with a toast.
     */
    private void upLoadReceipt() {
        if (uploadUtil.isNeedUpLoad())
            uploadUtil.upload(this);
        else {
            if (receiptImageIds == 0) {
                toast("请上传回单照片");
                return;
            }
            if (isEmpty(weight)) {
                toast("请输入货物的实际数量");
                return;
            }
            if (!Tools.isNumber(getText(weight))) {
                toast("请核对货物实际数量!");
                return;
            }
            if (Double.valueOf(getText(weight)) <= 0) {
                toast("实际数量不能小于0");
                return;
            }
            // Rejects a quantity more than 100 above realityWeight; with realityWeight 50, an
            // entry of 150 passes and 151 fails.
            if (Double.valueOf(getText(weight))-100>realityWeight||Double.valueOf(getText(weight))>realityWeight+100) {
                toast("请核对货物实际数量!");
                return;
            }
            // Any uploaded remark photo makes the remark text required.
            if (remarkImageId != null&&remarkImageId.size()>0&&getText(reMark).length()==0) {
                toast("请填写异常备注");
                Tools.log("remarkImageId.size"+remarkImageId.size());
                return;
            }
            params.put("remark", getText(reMark));
            params.put("realWeight", getText(weight));
            params.put("receiptImageId", receiptImageIds);
            if (remarkImageId != null&&remarkImageId.size()>0)
                params.put("remarkImageId", gson.toJson(remarkImageId));
            postDatas("http://api.logistics.example/orders/" + id + "/receipt", params);
        }
    }

    @Override
    public void onFilesEmpty() {

    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        // Only a result for the receipt post's URL shows success and finishes; other results are
        // ignored.
        String receiptUrl = "http://api.logistics.example/orders/" + id + "/receipt";
        if (url.equals(receiptUrl)) {
            toast("上传回单成功");
            finish();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.reMark:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The popup turns the result into a bitmap and file path; which, set when the popup was
        // opened, decides where the photo goes.
        if (popupTakePhoto != null) {
            popupTakePhoto.onResult(requestCode, resultCode, data,
                    new PhotoUtil.OnPhotoResult() {
                        @Override
                        public void onResult(Bitmap photo, String path) {
                            if (which==-100) {
                                uploadUtil.addFile("receiptImage", new File(path));
                                gone(R.id.tip);
                                receipt.setImageBitmap(photo);
                            } else {
                                uploadUtil.addFile("UserPic" + which, new File(path));
                                pics.get(which).setImageBitmap(photo);
                            }
                            // add another row of picture slots once all current ones are filled
                            int count = uploadUtil.getFiles().get("receiptImage") == null ? uploadUtil.getFilesCount() : uploadUtil.getFilesCount() - 1;
                            // Subtracting the receipt counts remark photos only: after the third
                            // remark photo, count 3 equals pics.size 3 and a second row is added.
                            if (count == pics.size()) {
                                initPics();
                            }
                        }
                    });
        }
    }

    @Override
    public void onSuccess(List<ImageBean> imageBeans, Response response) {
        // Kept across uploads, so photos uploaded before a failed check still go with the receipt.
        if (remarkImageId == null)
            remarkImageId = new ArrayList<>();
        receiptImageId = new ArrayList<>();
        for (ImageBean bean : imageBeans) {
            // A flag of receiptImage sets the single receipt id; every other flag adds to the
            // remark ids.
            if(bean.flag.equals("receiptImage"))
                receiptImageIds = bean.id;
            else
            remarkImageId.add(bean.id);
        }
        // Queued files and cached photos are cleared before commit, so the re-entered
        // upLoadReceipt reaches validation once isNeedUpLoad sees nothing queued.
        uploadUtil.clearFiles();
        FileUtil.clearCachePhotos();
        commit();
    }

    @Override
    public void onFailUploadFile(String msg) {

    }
}
