/*
 * Lists groups of doctors in an ExpandableListView: each GroupModel is a parent row with an expand
 * arrow, and its DoctorModel list gives the child rows, each with a checkbox. Row views are
 * inflated lazily from the parent's context and reused through holders stored as view tags.
 * Checking a doctor stores it in selectModel and marks it selected, while checking a different
 * doctor as one is held is undone with a toast. setSelectModel lets the caller seed the choice
 * before rows are bound, and getSelectModel reads it back.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.model.patient.GroupModel;
import cn.com.jalrilia.libray.utils.AutoUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import java.util.List;

public class FollowDialogAdapter extends BaseExpandableListAdapter {
    private List<GroupModel> models;
    private LayoutInflater mInflater;
    //只能单选，所以保留选中项的引用
    private DoctorModel selectModel;

    public FollowDialogAdapter(List<GroupModel> models) {
        this.models = models;
    }

    public void setSelectModel(DoctorModel selectModel) {
        this.selectModel = selectModel;
    }

    public DoctorModel getSelectModel() {
        return selectModel;
    }

    @Override
    public int getGroupCount() {
        // A null list gives zero groups, so the list view asks for no group or child data in that
        // case.
        return this.models == null ? 0 : models.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A group whose doctor list is null shows no children instead of throwing.
        return models.get(groupPosition).getDoctorModels() != null ? models.get(groupPosition).getDoctorModels().size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return models.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return models.get(groupPosition).getDoctorModels().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so rows are not tracked by id across
        // data changes.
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
        GroupHolder holder = null;
        if (convertView == null) {
            // The constructor receives no Context, so the inflater is built from the first parent
            // that asks for a view and then reused for both row types.
            if (mInflater == null)
                mInflater = LayoutInflater.from(parent.getContext());
            convertView = mInflater.inflate(R.layout.item_dialog_select_follow_group, parent, false);

            holder = new GroupHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        GroupModel model = models.get(groupPosition);

        holder.mTvName.setText(StringUtils.formatStr(model.getName(), 10));
        // The arrow is chosen on every bind from isExpanded, because a reused group view may still
        // carry the other icon.
        if (isExpanded) {
            holder.mIvRight.setImageResource(R.drawable.ic_arrow_down);
        } else {
            holder.mIvRight.setImageResource(R.drawable.arrow_right);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder = null;
        if (convertView == null) {
            if (mInflater == null)
                mInflater = LayoutInflater.from(parent.getContext());
            convertView = mInflater.inflate(R.layout.item_dialog_select_follow_child, parent, false);

            holder = new ChildHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }

        DoctorModel model = models.get(groupPosition).getDoctorModels().get(childPosition);
        holder.mItemDialogSelectFollowGroupTvNameTextView.setText(StringUtils.formatStr(model.getName(), 10));
        // The old listener is removed first, so setting the checked state of a reused row does not
        // fire the listener left by the row it last showed.
        holder.mItemDialogSelectFollowGroupCbCheckCheckBox.setOnCheckedChangeListener(null);
        // A row shows as checked only when its model is the very object held in selectModel
        // (reference equality), so a model given to setSelectModel must come from this list to
        // appear checked.
        holder.mItemDialogSelectFollowGroupCbCheckCheckBox.setChecked(model == selectModel);
        holder.mItemDialogSelectFollowGroupCbCheckCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each bind installs a fresh listener that captures this row's positions, so the
                // doctor looked up here is the one the row currently shows.
                DoctorModel child = (DoctorModel) getChild(groupPosition, childPosition);
                // Checking doctor B while doctor A is held shows the single-choice toast and
                // unchecks B's box; unchecking a box, or checking when nothing or the same doctor
                // is held, takes the else branch.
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
            }
        });
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false disables child rows in the list, so taps on them give no child click,
        // and a doctor can be chosen only through its checkbox.
        return false;
    }

    static class GroupHolder {
        TextView mTvName;
        ImageView mIvRight;

        GroupHolder(View view) {
            mTvName = view.findViewById(R.id.item_dialog_select_follow_group_name);
            mIvRight = view.findViewById(R.id.item_dialog_select_follow_group_right);
            AutoUtils.auto(view);
        }
    }

    static class ChildHolder {
        private TextView mItemDialogSelectFollowGroupTvNameTextView;
        private CheckBox mItemDialogSelectFollowGroupCbCheckCheckBox;

        ChildHolder(View view) {
            mItemDialogSelectFollowGroupTvNameTextView = (TextView) view.findViewById(R.id.item_dialog_select_follow_group_tv_name);
            mItemDialogSelectFollowGroupCbCheckCheckBox = (CheckBox) view.findViewById(R.id.item_dialog_select_follow_group_cb_check);
            AutoUtils.auto(view);
        }
    }
}
