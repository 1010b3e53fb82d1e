/*
 * Renders tracking steps from a TracksBean list supplied by the caller, one item_waybill_opreation
 * row per step. Each row shows a title followed by its gray creation time, a remark, and a photo
 * grid with three photos per row. Rows are recycled through ViewHolder tags, and each bind
 * rebuilds the photo grid. Tapping a photo opens ImagePagerActivity over all of that step's
 * images, starting at the tapped one. For the first photo of each bound step, the drawing cache is
 * later captured into bitmaps on the UI thread.
 */
package com.torvavio.wuliu.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvavio.wuliu.R;
import com.torvavio.wuliu.bean.ImageBean;
import com.torvavio.wuliu.bean.TracksBean;
import com.torvavio.wuliu.widget.photoview.ImagePagerActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import net.duohuo.dhroid.util.ViewUtils;

/**
 * @类名:WayBillAdapter.java
 */
public class WayBillAdapter extends BaseAdapter {
    /**
     * The constructor keeps the caller's list itself rather than a copy, so getCount and each bind
     * read it as it stands at that moment.
     */
    private ArrayList<TracksBean> mData;
    private Activity context;
    /**
     * DrawingCacheTask fills this list with one entry per captured first photo, and rebinding a
     * row adds another entry.
     */
    private List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    private ImageLoader imageLoader ;
    private LayoutInflater inflater ;

    public WayBillAdapter(Activity context, ArrayList<TracksBean> tracksBeans) {
        this.mData = tracksBeans;
        this.context = context;
        imageLoader = ImageLoader.getInstance();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int i) {
        // Rows are built from mData by index, so no item object or id is exposed.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int index, View view, ViewGroup parent) {
        ViewHolder viewHolder ;
        // A new row is inflated without a parent and its ViewHolder is stored as the tag. Recycled
        // rows reuse that holder, so every view has to be reset on each bind.
        if (view == null) {
            view = inflater.inflate(R.layout.item_waybill_opreation, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        setTextView(viewHolder, index);
        setPhotos(viewHolder, index);
        // The connector line is hidden under the last step, for example index 2 of 3 entries, and
        // when there is only one entry. Every other row shows it, which also restores the line on
        // recycled rows.
        if (index == mData.size() - 1 || mData.size()<2){
            viewHolder.line.setVisibility(View.GONE);
        }else {
            viewHolder.line.setVisibility(View.VISIBLE);
        }

        return view;
    }

    // 添加所有图片
    private void setPhotos(final ViewHolder holder, int index){
        // Receipt images take priority over remark images, so a step with both shows only its
        // receipts. A step with neither hides the grid, which keeps the old photo rows of a
        // recycled view out of sight.
        if (mData.get(index).receiptImages!=null){
            setPhoto(holder,mData.get(index).receiptImages);
        } else if (mData.get(index).remarkImages!=null){
            setPhoto(holder, mData.get(index).remarkImages);
        }else
            holder.picsLayout.setVisibility(View.GONE);
    }

    /**
     * An empty list still adds one row and shows the grid, but this code makes no photo visible in
     * it.
     */
    private void setPhoto(ViewHolder holder,final List<ImageBean> beans){
        View  view = inflater.inflate(R.layout.item_order_trick_pics, null);
        // The old rows of a recycled view are removed before the first new row is added.
        holder.picsLayout.removeAllViews();
        holder.picsLayout.addView(view);
        holder.picsLayout.setVisibility(View.VISIBLE);
        // x is the 1-based slot within the current row of three, and resId holds the image view id
        // chosen for that slot.
        int x = 1;
        int resId = 0;
        for (int j = 0; j < beans.size(); j++) {
            // x++ picks the slot and then advances. With five images, j 0 to 2 fill image1 to
            // image3 of the first row, and j 3 and 4 fill image1 and image2 of a second row.
            switch (x++) {
                case 1:
                    resId = R.id.image1;
                    break;
                case 2:
                    resId = R.id.image2;
                    break;
                case 3:
                    resId = R.id.image3;
                    break;
            }

            // j is copied into a final local so each listener keeps the index of its own photo.
            final int i = j;
            ImageView photo = (ImageView) view.findViewById(resId);
            photo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    imageBrowser(i, beans);
                }
            });
            photo.setVisibility(View.VISIBLE);
            imageLoader.displayImage(beans.get(j).getThumb_l(),photo);
            // Only the first photo captures its drawing cache, on the UI thread that owns the view.
            if (i == 0){
                DrawingCacheTask thread = new DrawingCacheTask(photo);
                photo.post(thread);
            }

            // 每行三张图片，满一行且还有剩余图片时新增一行
            if (x == 4 && j + 1 <beans.size() ) {
                x = 1;
                view = inflater.inflate(R.layout.item_order_trick_pics, null);
                holder.picsLayout.addView(view);
            }
        }

    }

    /**
     * 打开图片查看器
     *
     * @param position
     * @param images
     */
    private void imageBrowser(int position, List<ImageBean> images) {
        // All thumbnail URLs of the step go to the pager, and position sets where it starts;
        // tapping the second photo opens it at index 1.
        ArrayList<String> urls = new ArrayList<String>();
        for (ImageBean bean : images) {
            urls.add(bean.getThumb_l());
        }
        Intent intent = new Intent(context, ImagePagerActivity.class);
        intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_URLS, urls);
        intent.putExtra(ImagePagerActivity.EXTRA_IMAGE_INDEX, position);
        context.startActivity(intent);
    }



    // 填入文字内容
    private void setTextView(ViewHolder holder,int index){

        // setText replaces the old title of a recycled row before the time is appended, so times
        // do not pile up.
        holder.title.setText(mData.get(index).title);
        SpannableString spannable = new SpannableString(mData.get(index).getCreateTime());
        CharacterStyle span = new ForegroundColorSpan(Color.parseColor("#8A8A8A")); // 设置指定位置文字的颜色
        // The span covers index 0 up to the full length, so the whole time string is gray.
        spannable.setSpan(span, 0, mData.get(index).getCreateTime().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE); // 设置指定位置文字的颜色
        holder.title.append(spannable);
        holder.reMark.setText(mData.get(index).remark);
    }

    /**
     * Holds the views of one row, which are looked up once when the row is inflated.
     */
    public class ViewHolder{
        private View view;
        private View line;
        public TextView title;
        public TextView reMark;
        LinearLayout  picsLayout;


        public ViewHolder(View view){
            this.view = view;
            line = findView(R.id.line);
            title = (TextView) findView(R.id.title);
            reMark = (TextView) findView(R.id.reMark);
            picsLayout = (LinearLayout) findView(R.id.picsLayout);
        }

        private  <T extends View> T findView(int id ){
            return ViewUtils.findById(view,id);
        }
    }


    /**
     * Waits for a photo's drawing cache and stores it in bitmaps. Runs posted to the photo, on the
     * UI thread; a photo that is no longer shown drops the posts it holds.
     */
    private class DrawingCacheTask extends Thread{
        private ImageView photo;

        DrawingCacheTask(ImageView photo){
           this.photo = photo;
        }
        @Override
        public void run() {
            // Thread.run with no target does nothing here, because the task is posted to the view
            // as a Runnable rather than started as a thread.
            super.run();

            photo.setDrawingCacheEnabled(true);
            // Looks again in 500 ms until a cache exists.
            if (photo.getDrawingCache() == null) {
                photo.postDelayed(this, 500);
                return;
            }

            // The cached bitmap is kept and caching is switched off, so the view holds a cache
            // only for this one capture.
            bitmaps.add(photo.getDrawingCache());
            photo.setDrawingCacheEnabled(false);
        }
    }
}
