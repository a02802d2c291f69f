package cn.com.jalrilia.chinesemedicine.adapter;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.base.StdpApplication;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.widget.CharAvatarView;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;

import java.util.List;

public class TeamDetailAdapter extends BaseMultiItemQuickAdapter<DoctorModel, StdpViewHolder> {
    public TeamDetailAdapter(List<DoctorModel> data) {
        super(data);
        addItemType(0, R.layout.item_team_detail_header);
        addItemType(1, R.layout.item_team_detail_content);
    }

    @Override
    protected void convert(StdpViewHolder helper, DoctorModel item) {
        if (helper.getItemViewType() == 1) {
            CharAvatarView imageView = helper.getView(R.id.item_team_detail_iv_head);
            String avatar = item.getAvatar();
            if (StringUtils.isEmpty(avatar)){
                GlideApp.with(mContext).clear(imageView);
                imageView.setText(item.getName());
            }else {
                GlideApp.with(mContext).load(avatar).into(imageView);
            }

            helper.setText(R.id.item_team_detail_tv_name, item.getName());
            helper.setText(R.id.item_team_detail_tv_phone, item.getPhone());
            helper.setVisible(R.id.item_team_detail_tv_me, item.getId() == StdpApplication.doctorModel.getId());
        }
    }
}
