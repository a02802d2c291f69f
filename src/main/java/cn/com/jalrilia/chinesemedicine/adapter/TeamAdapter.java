package cn.com.jalrilia.chinesemedicine.adapter;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.List;

public class TeamAdapter extends BaseQuickAdapter<GroupModel, StdpViewHolder> {

    private boolean badgeVisible = true;

    public TeamAdapter(@Nullable List<GroupModel> data) {
        super(R.layout.item_patient_group, data);
    }

    public int findTargetPosition(String targetId) {
        return mData.indexOf(new GroupModel(Integer.parseInt(targetId)));
    }

    @Override
    protected void convert(StdpViewHolder helper, GroupModel item) {
        helper.setText(R.id.item_patient_group_name, StringUtils.formatStr(item.getName(), 8));

        TextView nameTV = helper.getView(R.id.item_patient_group_name);
        int position = helper.getAdapterPosition();

        Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_team_group_red);
        int type = position % 3;
        if (type == 1) {
            drawable = mContext.getResources().getDrawable(R.drawable.ic_team_group_green);
        } else if (type == 2) {
            drawable = mContext.getResources().getDrawable(R.drawable.ic_team_group_blue);
        }
        nameTV.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        // 小红点监听
        if (badgeVisible) {
            RongIM.getInstance().getUnreadCount(Conversation.ConversationType.GROUP, "team_" + item.getId(), new RongIMClient.ResultCallback<Integer>() {
                @Override
                public void onSuccess(Integer count) {
                    if (count > 0) {
                        helper.setVisible(R.id.item_patient_group_msg, true);
                        if (count > 99) {
                            helper.setText(R.id.item_patient_group_msg, "99+");
                        } else {
                            helper.setText(R.id.item_patient_group_msg, count + "");
                        }
                    } else {
                        helper.setVisible(R.id.item_patient_group_msg, false);
                    }
                }

                @Override
                public void onError(RongIMClient.ErrorCode errorCode) {
                    helper.setVisible(R.id.item_patient_group_msg, false);
                }
            });
        }
    }

    public void setBadgeVisible(boolean badgeVisible) {
        this.badgeVisible = badgeVisible;
    }
}
