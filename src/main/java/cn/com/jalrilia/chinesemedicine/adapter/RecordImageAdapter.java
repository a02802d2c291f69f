package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.model.ImageUIModel;
import cn.com.jalrilia.chinesemedicine.utils.ImageUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.reactivex.disposables.CompositeDisposable;

import java.util.List;

public class RecordImageAdapter extends BaseQuickAdapter<ImageUIModel, StdpViewHolder> {
    private CompositeDisposable compositeDisposable;
    private int maxSelect = 3;
    private boolean isAdd = true;
    private boolean isAddIcon = false;


    public RecordImageAdapter(@Nullable List<ImageUIModel> data) {
        super(R.layout.item_add_record_image, data);

    }

    public void setAdd(boolean add) {
        isAdd = add;
        mData.remove(new ImageUIModel(""));
    }

    public void setAddIcon(boolean addIcon) {
        isAddIcon = addIcon;
    }

    @Override
    public int getItemCount() {

        if (isAdd && mData.size() < maxSelect) {
            if (!mData.contains(new ImageUIModel(""))) {
                mData.add(new ImageUIModel(""));
            }

        }
        return super.getItemCount();
    }

    public void setMaxSelect(int maxSelect) {
        this.maxSelect = maxSelect;
    }

    @Override
    protected void convert(StdpViewHolder helper, ImageUIModel item) {

        if (item.getSmall_url().isEmpty()) {
            helper.setVisible(R.id.item_add_record_image_iv_del, false);
            if (isAddIcon) {

                ImageUtils.showImage(mContext, item.getSmall_url(), (ImageView) helper.getView(R.id.item_add_record_image_iv_show), R.drawable.ic_record_add_iv);
            } else {
                ImageUtils.showImage(mContext, item.getSmall_url(), (ImageView) helper.getView(R.id.item_add_record_image_iv_show), R.drawable.ic_record_video);
            }


        } else {
            helper.setVisible(R.id.item_add_record_image_iv_del, true);
            ImageUtils.showImage(mContext, item.getSmall_url(), (ImageView) helper.getView(R.id.item_add_record_image_iv_show), R.drawable.ic_record_video);
        }

        if (item.getVideo_url() != null) {
            if (item.getVideo_url().endsWith(".mp4")) {
                helper.setVisible(R.id.item_add_record_image_iv_play, true);
            } else {
                helper.setVisible(R.id.item_add_record_image_iv_play, false);
            }
        } else {
            helper.setVisible(R.id.item_add_record_image_iv_play, false);
        }

        helper.setVisible(R.id.item_add_record_image_iv_del, isAdd && !item.getSmall_url().isEmpty() && !item.getSmall_url().startsWith(Api.HOST));


        helper.addOnClickListener(R.id.item_add_record_image_iv_del);

    }
}
