/*
 * Feeds an ExpandableListView with patient groups as parent rows and each group's patients as
 * child rows, both taken from the GroupModel list passed in. Group rows cycle a coloured icon by
 * position and flip their arrow with the expanded state. A child row shows a time caption only
 * where its patient's update date differs from the patient above. When showCb is set, child rows
 * carry a checkbox whose listener records the checked patient in selectModel, and getSelectModel
 * hands that patient back to the caller.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientModel;
import cn.com.jalrilia.chinesemedicine.widget.CharAvatarView;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.TimeUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import java.util.List;

public class PatientGroupAdapter extends BaseExpandableListAdapter {

    private Context mCtx;
    private List<GroupModel> mData;
    private LayoutInflater mInflater;
    /**
     * Read while binding children: it makes the checkbox visible when a row is inflated, and lets
     * the bind copy the patient's select flag into the box.
     */
    private boolean showCb;
    /**
     * Compared by reference with the tapped patient; a check reaching the else branch sets it, and
     * an uncheck reaching that branch clears it.
     */
    private PatientModel selectModel;// 选中的病人

    public PatientGroupAdapter(Context ctx, List<GroupModel> data) {
        mCtx = ctx;
        mData = data;
        // The inflater is built once here, from the constructor's context, and shared by group and
        // child rows.
        mInflater = LayoutInflater.from(ctx);
    }

    public PatientModel getSelectModel() {
        return selectModel;
    }

    public void setShowCb(boolean showCb) {
        this.showCb = showCb;
    }


    @Override
    public int getGroupCount() {
        // mData must be non-null here, since this count, unlike the child count, does no null
        // check.
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose patient list is null shows as having no children.
        return mData.get(groupPosition).getPatientModels() != null ? mData.get(groupPosition).getPatientModels().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).getPatientModels().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_patient_group, parent, false);
            holder = new GroupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }

        GroupModel model = (GroupModel) getGroup(groupPosition);
        // The icon colour cycles with position: remainder 0 gives red, 1 green and 2 blue, so
        // group 4 has remainder 1 and a green icon.
        int remainder = groupPosition % 3;
        Drawable drawable = null;
        if (remainder == 0) {
            drawable = mCtx.getResources().getDrawable(R.drawable.ic_team_group_red);
        } else if (remainder == 1) {
            drawable = mCtx.getResources().getDrawable(R.drawable.ic_team_group_green);
        } else if (remainder == 2) {
            drawable = mCtx.getResources().getDrawable(R.drawable.ic_team_group_blue);
        }
        // The icon is set on every bind, so a reused group view never keeps another group's
        // colour.
        holder.mItemPatientGroupName.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // The divider under a group shows only while that group is collapsed.
        holder.mItemPatientGroupLine.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
        holder.mItemPatientGroupName.setText(StringUtils.formatStr(model.getName(), 10));
        // A negative members count shows "0人"; any other value shows getPatientsCount followed by
        // "人".
        if (model.getMembers_count() >= 0) {
            holder.mItemPatientGroupValue.setText(model.getPatientsCount() + "人");
        } else {
            holder.mItemPatientGroupValue.setText(0 + "人");
        }
        if (isExpanded) {
            holder.mItemPatientGroupIvRight.setImageResource(R.drawable.ic_arrow_down);
        } else {
            holder.mItemPatientGroupIvRight.setImageResource(R.drawable.arrow_right);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_patient_list, parent, false);
            holder = new ChildViewHolder(convertView);
            // Visibility is set only when a row is first inflated, so setShowCb(true) does not
            // reveal the box on rows that were already created.
            if (showCb) {
                holder.mItemPatientMessageListCb.setVisibility(View.VISIBLE);
            }
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        PatientModel model = (PatientModel) getChild(groupPosition, childPosition);

        // The first child always gets a time caption; a later child shows one only when its update
        // date differs from the child above, so patients updated on the same date share one
        // caption.
        if (childPosition == 0) {
            holder.mItemPatientMessageListTime.setVisibility(View.VISIBLE);
            String time = TimeUtils.getFriendlyTimeSpanByNow(model.getUpdated_at());
            // When the friendly time text contains a dash, everything up to and including the
            // first dash is dropped, so "a-b-c" becomes "b-c".
            if (time.contains("-")) {
                time = time.substring(time.indexOf("-") + 1);
            }
            holder.mItemPatientMessageListTime.setText(time);
        } else {
            // Only the neighbour directly above is compared, so how captions group depends on the
            // order the list is given in.
            PatientModel lastModel = (PatientModel) getChild(groupPosition, childPosition - 1);
            if (TimeUtils.isSameDate(model.getUpdated_at(), lastModel.getUpdated_at())) {
                holder.mItemPatientMessageListTime.setVisibility(View.GONE);
            } else {
                holder.mItemPatientMessageListTime.setVisibility(View.VISIBLE);
                String time = TimeUtils.getFriendlyTimeSpanByNow(model.getUpdated_at());
                if (time.contains("-")) {
                    time = time.substring(time.indexOf("-") + 1);
                }
                holder.mItemPatientMessageListTime.setText(time);
            }
        }

        // The last child hides its divider but keeps its space, since INVISIBLE is used rather
        // than GONE.
        holder.mItemPatientMessageListLine.setVisibility(isLastChild ? View.INVISIBLE : View.VISIBLE);
        // 复用视图时先移除旧监听，避免 setChecked 改动上一个病人的选中状态
        holder.mItemPatientMessageListCb.setOnCheckedChangeListener(null);
        // Without showCb the checked state is left as it is, so a reused row keeps whatever state
        // its box last had.
        if (showCb) {
            holder.mItemPatientMessageListCb.setChecked(model.isSelect());
        }
        // Each bind installs a fresh listener that captures this row's positions, so the patient
        // it updates is the one the row now displays.
        holder.mItemPatientMessageListCb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            PatientModel child = (PatientModel) getChild(groupPosition, childPosition);
            // Checking a second patient while another is held shows the single-choice toast and
            // unchecks the box; an uncheck, or a check with nothing or the same patient held,
            // takes the else branch.
            if (isChecked && selectModel != null && selectModel != child) {
                ToastUtils.showShort("仅支持单选");
                buttonView.setChecked(false);
            } else {
                child.setSelect(isChecked);
                if (isChecked) {
                    selectModel = child;
                } else {
                    selectModel = null;
                }
            }
        });
        holder.mItemPatientMessageListName.setText(StringUtils.formatStr(model.getName(), 10));
        if (StringUtils.isEmpty(model.getDiagnose())) {
            holder.mItemPatientMessageListDiagnose.setText("诊断：暂无");
        } else {
            holder.mItemPatientMessageListDiagnose.setText("诊断：" + model.getDiagnose());
        }
        holder.mItemPatientMessageListHead.setText(model.getName());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable, so a tap on a child row reaches the list's child click listener
        // separately from the checkbox.
        return true;
    }

    static class GroupViewHolder {
        private TextView mItemPatientGroupName;
        private TextView mItemPatientGroupValue;
        private ImageView mItemPatientGroupIvRight;
        private View mItemPatientGroupLine;

        GroupViewHolder(View view) {
            mItemPatientGroupName = view.findViewById(R.id.item_patient_group_name);
            mItemPatientGroupValue = view.findViewById(R.id.item_patient_group_value);
            mItemPatientGroupIvRight = view.findViewById(R.id.item_patient_group_iv_right);
            mItemPatientGroupLine = view.findViewById(R.id.item_patient_group_line);
            AutoUtils.auto(view);
        }
    }

    static class ChildViewHolder {
        private CharAvatarView mItemPatientMessageListHead;
        private TextView mItemPatientMessageListName;
        private TextView mItemPatientMessageListDiagnose;
        private CheckBox mItemPatientMessageListCb;
        private View mItemPatientMessageListLine;
        private TextView mItemPatientMessageListTime;

        ChildViewHolder(View view) {
            mItemPatientMessageListHead = view.findViewById(R.id.item_patient_message_list_head);
            mItemPatientMessageListName = view.findViewById(R.id.item_patient_message_list_name);
            mItemPatientMessageListDiagnose = view.findViewById(R.id.item_patient_message_list_diagnose);
            mItemPatientMessageListCb = view.findViewById(R.id.item_patient_message_list_cb_select);
            mItemPatientMessageListLine = view.findViewById(R.id.item_patient_message_list_line);
            mItemPatientMessageListTime = view.findViewById(R.id.item_patient_message_list_time_title);

            AutoUtils.auto(view);
        }
    }
}
