/*
 * Shows the signed-in user's card: name, company and user type from a card-info request, the
 * avatar from the stored profile, and three tabbed pages for waybills, comments and credit. Tab
 * titles and their fragments are kept together in items, which CardAdapter reads for the page
 * count, each page and each title, so items has to be filled before the adapter is set. onResult
 * turns the numeric user type into a label and catches any parse failure without changing the
 * view.
 */
package com.torvavio.wuliu.ui.setting;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.CardBean;
import com.torvavio.wuliu.tools.Tools;
import com.torvavio.wuliu.ui.BaseActivity;
import com.torvavio.wuliu.ui.fragment.CardCommentFragment;
import com.torvavio.wuliu.ui.fragment.CardCreditFragment;
import com.torvavio.wuliu.ui.fragment.CardOrderFragment;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.ioc.annotation.InjectView;
import net.duohuo.dhroid.net.Response;

/**
 * 名片
 */
public class CardActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(id = R.id.viewPager) private ViewPager viewPager;
    @InjectView(id = R.id.tab) private TabLayout tab;
    @InjectView(id = R.id.right_share) private ImageView rightShare;
    @InjectView(id = R.id.card_name) private TextView mName;
    @InjectView(id = R.id.card_company) private TextView mCompany;
    @InjectView(id = R.id.card_type) private TextView mType;
    @InjectView(id = R.id.user_image) private ImageView userImage;

    /**
     * Each tab title paired with its fragment, in tab order; CardAdapter positions index straight
     * into this list.
     */
    private List<Pair<String, Fragment>> items;
    private String mOrderSum = "0";
    private String mCommentSum = "0";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards);
        // Requests card info for the stored user's id; the reply is handled in onResult.
        getDatas("http://api.freight.example/getCardsInfo/" + perference.getUserBean().id,null,false);
        loaderImage(perference.getUserBean().getAvatar().getThumb_b(), userImage, Tools.getOptions(R.drawable.card_def));
        initView();
    }

    private void initView() {
        rightShare.setVisibility(View.GONE);
        items = new ArrayList<>();
        items.add(new Pair<String, Fragment>("运单", new CardOrderFragment()));
        items.add(new Pair<String, Fragment>("评论", new CardCommentFragment()));
        items.add(new Pair<String, Fragment>("信用", new CardCreditFragment()));
        // items is filled just above, which CardAdapter needs because it reads the list for count,
        // page and title.
        viewPager.setAdapter(new CardAdapter(getSupportFragmentManager()));
        // ViewPager raises any limit below 1 to 1, so the pages next to the current one are still
        // kept.
        viewPager.setOffscreenPageLimit(0);
        // Builds one tab per adapter page, using getPageTitle for the labels.
        tab.setupWithViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_share:
                toast("分享");
                break;
        }
    }

    /**
     * Hands out the fragments built once in initView, by position in items.
     */
    private class CardAdapter extends FragmentPagerAdapter
    {

        CardAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return items.get(position).second;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).first;
        }

    }

    @Override
    public void onResult(String url, Response response) throws Exception {
        super.onResult(url, response);
        try {
            // The whole reply is read as a CardBean; a missing or non-numeric user type makes
            // parseInt throw, and the catch below only prints it, so the type label keeps its
            // earlier text.
            CardBean cardBean = gson.fromJson(response.getData(),CardBean.class);
            mName.setText("姓名：" + cardBean.getUserName());
            mCompany.setText("所属公司：" + cardBean.getCompanyName());
            int type = Integer.parseInt(cardBean.getUserType());
            // 1 is driver, 2 shipper and 3 logistics company; any other number leaves the type
            // label unchanged.
            switch (type) {
                case 1:
                    mType.setText("类型：司机");
                    break;
                case 2:
                    mType.setText("类型：货主");
                    break;
                case 3:
                    mType.setText("类型：物流公司");
                    break;
            }
        }catch (Exception e){e.printStackTrace();}

    }

}
