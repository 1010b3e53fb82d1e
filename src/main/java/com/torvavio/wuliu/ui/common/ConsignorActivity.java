/*
 * Adds a new contact or edits an existing one through a form with name, phone and company. The
 * static start methods put the screen title, the contact (null for a new one) and optionally a
 * flag into the launch bundle. onCreate reads the contact and prefills the fields when there is
 * one. A click validates the fields in order and posts a new contact or puts changes to the
 * existing contact's id. onResult reports success, opens the contact list when the flag is set and
 * closes the screen.
 */
package com.torvavio.wuliu.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.UserInfoBean;
import com.torvavio.wuliu.tools.StringUtils;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.umeng.analytics.MobclickAgent;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

public class ConsignorActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Filled from the launch extras, and "false" when the extra is absent, as with the first start
     * method.
     */
    @InjectExtra(name = "startConsignorList", def = "false")
    private Boolean startConsignorList;
    @InjectView(id = R.id.consignorName)
    private EditText cName;
    @InjectView(id = R.id.consignorPhone)
    private EditText cPhone;
    @InjectView(id = R.id.consignorCompany)
    private EditText cCompany;


    private UserInfoBean bean;

    public static void start(Activity context, UserInfoBean bean) {
        Bundle b = new Bundle();
        if (bean == null) {
            b.putString("title", "添加联系人");
        } else {
            b.putString("title", "修改联系人");
        }
        // A null bean is stored too, so onCreate reads null and the screen works in add mode.
        b.putSerializable("consignorBean", bean);
        Tools.startActivity(context, ConsignorActivity.class, b);
    }

    public static void start(Activity context, UserInfoBean bean, boolean startConsignorList) {
        Bundle b = new Bundle();
        if (bean == null) {
            b.putString("title", "添加联系人");
        } else {
            b.putString("title", "修改联系人");
        }
        b.putBoolean("startConsignorList", startConsignorList);
        b.putSerializable("consignorBean", bean);
        Tools.startActivity(context, ConsignorActivity.class, b);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_consignor);
        leftImage.setOnClickListener(this);
        bean = (UserInfoBean) getIntent().getSerializableExtra("consignorBean");
        if (bean != null) {
            cName.setText(bean.name);
            // Each prefilled field gets its cursor moved to the end of its text.
            cName.setSelection(getText(cName).length());
            cPhone.setText(bean.mobile);
            cPhone.setSelection(getText(cPhone).length());
            cCompany.setText(bean.company);
            cCompany.setSelection(getText(cCompany).length());
        }
    }

    @Override
    public void onClick(View v) {
        // The left image goes to the contact list and closes this screen without saving. Any other
        // click is treated as a save.
        if (v.getId() == R.id.leftImage) {
            SListActivity.start(context, R.string.list_consignor);
            finish();
        } else if (isEmpty(cName)) {
            toast("请输入联系人姓名");
        } else if (isEmpty(cPhone)) {
            toast("请输入联系人手机");
        } else if (!StringUtils.isPhoneNum(getText(cPhone))) {
            toast("请输入正确的手机或电话号码");
        } else if (isEmpty(cCompany)) {
            toast("请输入联系人单位");
        } else {
            params.put("name", getText(cName));
            params.put("mobile", getText(cPhone));
            params.put("company", getText(cCompany));
            // A null bean sends a POST to the collection, while an existing contact gets a PUT to
            // the collection path ending in its id.
            if (bean == null) {
                postDatas("http://api.example/consignees", params);
            } else {
                putDatas("http://api.example/consignees/" + bean.id, params);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("SplashScreen");  //统计页面
        MobclickAgent.onResume(this); //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("SplashScreen");
        MobclickAgent.onPause(this); //统计时长
    }

    @Override
    public void onResult(String url, Response res) throws Exception {
        // The message follows the same null check that chose between adding and updating.
        if (bean == null) {
            toast("添加联系人成功");
        } else {
            toast("修改联系人成功");
        }
        // The list is opened only when the launcher asked for it, and the screen finishes in
        // either case.
        if (startConsignorList) {
            SListActivity.start(context, R.string.list_consignor);
        }
        finish();
    }
}
