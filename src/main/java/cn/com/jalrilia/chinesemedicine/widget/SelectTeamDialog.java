/*
 * A dialog that lists teams in a RecyclerView and lets the user mark one. On confirm it searches
 * the adapter's data for the first item flagged as selected, clears that flag, and sends its index
 * as a string to the callback. If no item is flagged, a prompt is shown and the dialog stays open.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.adapter.DialogTeamAdapter;
import cn.com.jalrilia.chinesemedicine.listener.DataCallBack;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.List;

public class SelectTeamDialog extends BaseDialog implements View.OnClickListener {

    private DataCallBack<String> callBack = null;

    private ImageView mDialogSelectTeamIvClose;
    private TextView mDialogSelectTeamTvTitle;
    private TextView mDialogSelectTeamTvConfirm;
    private RecyclerView mDialogSelectTeamRvList;
    private DialogTeamAdapter adapter = null;

    public SelectTeamDialog(Context context,List<GroupModel>list) {
        super(context);
        // The adapter is built in the constructor from the given list, so the teams are fixed for
        // the dialog's lifetime.
        adapter = new DialogTeamAdapter(list);
    }

    public SelectTeamDialog setCallBack(DataCallBack<String> callBack) {
        this.callBack = callBack;
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_select_team;
    }

    @Override
    protected void onAfterView() {
    }

    @Override
    protected void initView() {
        mDialogSelectTeamIvClose = findViewById(R.id.dialog_select_team_iv_close);
        mDialogSelectTeamTvTitle = findViewById(R.id.dialog_select_team_tv_title);
        mDialogSelectTeamTvConfirm = findViewById(R.id.dialog_select_team_tv_confirm);
        mDialogSelectTeamRvList = findViewById(R.id.dialog_select_team_rv_list);
        mDialogSelectTeamIvClose.setOnClickListener(this);
        mDialogSelectTeamTvConfirm.setOnClickListener(this);
        // The adapter, made in the constructor, is attached here once the views exist.
        mDialogSelectTeamRvList.setAdapter(adapter);
        mDialogSelectTeamRvList.setLayoutManager(new LinearLayoutManager(mContext));
        // Draws a thin light-grey horizontal divider between rows.
        mDialogSelectTeamRvList.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext).color(Color.parseColor("#d9d9d9")).build());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_select_team_iv_close:
                dismiss();
                break;
            case R.id.dialog_select_team_tv_confirm:
                // -1 marks "nothing selected"; it stays -1 only if no item has its select flag
                // set.
                int selectPosition = -1;
                List<GroupModel> data = adapter.getData();
                // Stops at the first flagged item and clears its flag so the shared list carries
                // no stale choice. For example, with four teams and index 2 flagged,
                // selectPosition becomes 2 and the flag is reset.
                for (int i = 0; i < data.size(); i++) {
                    if (data.get(i).isSelect()) {
                        data.get(i).setSelect(false);
                        selectPosition = i;
                        break;
                    }
                }
                if (selectPosition < 0) {
                    ToastUtils.showShort("请选择一个团队");
                    return;
                }
                // The result is the index into the list given to the constructor, not a team id;
                // for example, "2".
                callBack.success(selectPosition+"");
                dismiss();
                break;
            default:
                break;
        }

    }

}
