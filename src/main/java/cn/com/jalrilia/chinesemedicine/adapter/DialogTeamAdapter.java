/*
 * Shows team groups in a dialog list, each row with a checkbox, and records the pick on the
 * GroupModel through setSelect. An adapter-wide flag remembers whether a box has been checked, and
 * the checkbox listener refuses a further check while that flag is set.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;
import android.widget.CheckBox;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class DialogTeamAdapter extends BaseQuickAdapter<GroupModel, StdpViewHolder> {
    /**
     * Shared by every row, unlike the per-item flag on GroupModel; a check reaching the else
     * branch sets it true and an uncheck reaching it sets it false.
     */
    boolean isSelect = false;

    public DialogTeamAdapter(@Nullable List<GroupModel> data) {
        super(R.layout.item_dialog_team, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, GroupModel item) {
        helper.setText(R.id.item_dilaog_team_name, item.getName());
        // A reused row shows this item's select state; its old listener goes first, so the other
        // team is left as it is.
        helper.setOnCheckedChangeListener(R.id.item_dialog_team_cb, null);
        ((CheckBox) helper.getView(R.id.item_dialog_team_cb)).setChecked(item.isSelect());
        helper.setOnCheckedChangeListener(R.id.item_dialog_team_cb, (buttonView, isChecked) -> {
            // While the flag is set, a new check is reverted and a toast says only one team may be
            // joined; otherwise both the flag and the item follow the box.
            if (isSelect && isChecked) {
                buttonView.setChecked(false);
                ToastUtils.showShort("只能选择一个团队加入");
            } else {
                isSelect = isChecked;
                item.setSelect(isChecked);
            }
        });
    }
}
