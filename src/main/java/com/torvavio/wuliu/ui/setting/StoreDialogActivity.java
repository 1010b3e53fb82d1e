/*
 * Lets the user pick a store member from a server-fetched list and then submit warehouse-system
 * credentials to rebind the current user to that member. Focusing or clicking vip_name requests
 * the member list, and onResult fills mData, shows the list and hides ll_layout. Tapping an item
 * copies the member's name and code and swaps the form back in. onClick validates the two
 * credential fields and posts memberCode, userName and userPassword to changebind2store. onResult
 * also receives that reply and, only for that URL, shows a success toast.
 */
package com.torvavio.wuliu.ui.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.adapter.StoreCodeAdapter;
import com.torvavio.wuliu.bean.StoreCodeBean;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.tools.UploadFileUtil;
import com.torvavio.wuliu.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.duohuo.dhroid.ioc.annotation.InjectExtra;
import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreDialogActivity extends BaseActivity implements
		TextWatcher, View.OnClickListener {
	@InjectView(id = R.id.store_name)
	private EditText store_name;
	@InjectView(id = R.id.store_password)
	private EditText store_password;

	@InjectView(id = R.id.btn_ok)
	private Button btn_ok;
	@InjectView(id = R.id.btn_cancel)
	private Button btn_cancel;

	@InjectExtra(name = "type", def = "10")
	public Integer type;
	@InjectView(id = R.id.vip_name)
	private EditText vip_name;

	/**
	 * Body of the bind request, kept apart from the inherited params map that the member-list
	 * queries reuse.
	 */
	protected Map<String, Object> storeParams = new HashMap<String, Object>();

	private UploadFileUtil uploadUtil;
	@InjectView(id = R.id.lv_input)
	private ListView mListView;

	private ArrayList<StoreCodeBean> mData;

	private StoreCodeAdapter mAdapter;

	/**
	 * Code of the member tapped in the list; it stays 0 until an item is tapped, and the bind
	 * request sends whatever value it holds at that time.
	 */
	private int memberCode;
	private String input_code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_dialog);
		findById(R.id.leftImage).setVisibility(View.GONE);
		initView();
	}

	private void initView() {
		mData = new ArrayList<StoreCodeBean>();
		uploadUtil = new UploadFileUtil(this);

		vipNameFocus();
		vipNameClick();
		selectItem();
	}

	private void vipNameClick() {
		vip_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Re-enables focus, which selectItem turns off after a pick, so the field can be
				// edited and focused again.
				vip_name.setFocusable(true);
				// Requests page 1 with an empty query and up to 1000 members; the same inherited
				// params map is overwritten on every request.
				params.put("query", "");
				params.put("page", 1);
				params.put("limit", 1000);
				getDatas("http://api.wuliu.example//storeMembers", params, true);
			}
		});
	}

	private void selectItem() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position indexes mData directly, which matches the list because the adapter is
				// built from that same list.
				vip_name.setText(mData.get(position).memberName);
				memberCode = mData.get(position).memberCode;
				Tools.log("code --" + memberCode);
				mListView.setVisibility(View.GONE);
				findViewById(R.id.ll_layout).setVisibility(View.VISIBLE);
				// Dropping focus keeps the focus listener from firing a new member request until a
				// click re-enables it.
				vip_name.setFocusable(false);
			}
		});
	}

	private void vipNameFocus() {
		vip_name.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Only gaining focus fetches; losing focus does nothing.
				if (hasFocus) {
					params.put("query", "");
					params.put("page", 1);
					params.put("limit", 1000);
					getDatas("http://api.wuliu.example//storeMembers", params,
							true);
				}
			}
		});
	}

	private void vipNameChanged() {
		vip_name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	@Override
	public void onResult(String url, Response res) throws Exception {
		JSONObject json = new JSONObject(res.getData());

		// optString gives "" when memberList is missing, and new JSONArray("") throws
		// JSONException, which leaves onResult through its throws clause.
		JSONArray memberList = new JSONArray(
				json.optString("memberList"));
		// each request returns the full member list, so replace the old entries
		mData.clear();
		for (int i = 0; i < memberList.length(); i++) {
			mData.add(gson.fromJson(memberList.getString(i),
					StoreCodeBean.class));
		}
		// A fresh adapter is built for each response, so the list always shows exactly the current
		// mData.
		mAdapter = new StoreCodeAdapter(mData, this);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		// The list replaces the form only when at least one member came back; an empty result
		// keeps or restores the form.
		if (0 != mData.size() && mData.size() > 0) {
			mListView.setVisibility(View.VISIBLE);
			findViewById(R.id.ll_layout).setVisibility(View.GONE);
		} else {
			mListView.setVisibility(View.GONE);
			findViewById(R.id.ll_layout).setVisibility(View.VISIBLE);
		}
		
		// Toasts only for the bind reply, which arrives through this same callback.
		if(url.contains("changebind2store")){
			toast("仓储绑定更改成功");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			finish();
			break;
		case R.id.btn_ok:
			// Fields are checked in order, so only the first empty one is reported.
			if (isEmpty(store_name)) {
				toast("请输入仓储系统用户名");
			} else if (isEmpty(store_password)) {
				toast("请输入仓储系统密码");
			} else {
				storeParams.put("memberCode", memberCode);
				storeParams.put("userName", getText(store_name));
				storeParams.put("userPassword", getText(store_password));
				// The URL embeds the id of the stored user bean, so that bean must be present
				// before OK is pressed.
				postDatas("https://api.wuliu.example" + "/users/"
						+ perference.getUserBean().id + "/changebind2store",
						storeParams, true);
			}

			break;
		default:
			break;
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	/**
	 * Each text change installs a new click listener on vip_name, replacing the one from
	 * vipNameClick; the replacement asks for up to 10000 members and does not restore
	 * focusability.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		vip_name.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				params.put("query", "");
				params.put("page", 1);
				params.put("limit", 10000);
				getDatas("http://api.wuliu.example//storeMembers", params, true);
			}
		});

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

}
