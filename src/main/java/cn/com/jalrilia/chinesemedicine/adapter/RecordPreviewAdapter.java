package cn.com.jalrilia.chinesemedicine.adapter;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.constant.RecordConstant;
import cn.com.jalrilia.chinesemedicine.model.RecordUIModel;
import cn.com.jalrilia.chinesemedicine.model.drugs.DrugsModel;
import cn.com.jalrilia.chinesemedicine.model.prescription.PrescriptionModel;
import cn.com.jalrilia.chinesemedicine.model.record.RecordModel;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;

import java.util.ArrayList;
import java.util.List;

public class RecordPreviewAdapter extends BaseMultiItemQuickAdapter<RecordUIModel, StdpViewHolder> {

    private RecordModel model;

    public void setModel(RecordModel model) {
        this.model = model;
    }

    public RecordPreviewAdapter(List<RecordUIModel> data) {
        super(data);
        addItemType(RecordConstant.TITLE, R.layout.item_record_preview_head);
        addItemType(RecordConstant.CONTENT, R.layout.item_record_preview_one);
        addItemType(RecordConstant.ZD, R.layout.item_record_preview_two);
        addItemType(RecordConstant.CF, R.layout.item_record_preview_three);
        addItemType(RecordConstant.FOOT, R.layout.item_record_preview_foot);
        addItemType(RecordConstant.FOLLOW_ITEM, R.layout.item_record_follow);
    }

    @Override
    protected void convert(StdpViewHolder helper, RecordUIModel item) {
        switch (helper.getItemViewType()) {
            case RecordConstant.TITLE: // head
                helper.setText(R.id.item_record_preview_head, item.value);
                break;
            case RecordConstant.CONTENT: // title / value row
                helper.setText(R.id.item_record_preview_one_title, item.title);

                TextView textView = helper.getView(R.id.item_record_preview_one_value);
                if (StringUtils.isEmpty(item.value)){
                    textView.setText("暂无");
                }else{
                    textView.setText(item.value);
                }

                helper.setVisible(R.id.item_record_preview_line, !"备注".equals(item.title));

                break;
            case RecordConstant.ZD: // diagnosis / treatment row
                TextView textView1 = helper.getView(R.id.item_record_preview_two_value);
                if ("诊断".equals(item.title)) {
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_record_preview_diagnose);
                    textView1.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                } else {
                    Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_record_preview_zlff);
                    textView1.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }

                if (StringUtils.isEmpty(item.value)){
                    textView1.setText("暂无");
                    textView1.setTypeface(null, Typeface.NORMAL);
                }else{
                    textView1.setText(item.value);
                    textView1.setTypeface(null, Typeface.BOLD);
                }
                break;
            case RecordConstant.FOLLOW_ITEM: // follow-up record
                RecordModel recordModel = (RecordModel) item.record;
                helper.setText(R.id.item_record_follow_tv_time, recordModel.getCreated_at().split(" ")[0]);
                helper.setText(R.id.item_record_follow_tv_doctor_name, recordModel.getUser().getName());
                if (recordModel.isIs_first()) {
                    helper.setText(R.id.item_record_follow_tv_type, "首诊");
                } else {
                    helper.setText(R.id.item_record_follow_tv_type, "复诊");
                }
                    helper.itemView.setOnClickListener(v -> item.listener.onClick(v));
                break;

            case RecordConstant.CF: // prescription
                PrescriptionModel prescription = (PrescriptionModel) item.record;
                helper.setText(R.id.layout_patient_info_name, "处方:"+prescription.getName());
                ArrayList<DrugsModel> drugs = prescription.getDrugs();
                StringBuilder sb = new StringBuilder();
                if (!drugs.isEmpty()) {
                    for (DrugsModel drug : drugs) {
                        sb.append(drug.getName()).append(drug.getWeight()).append("g").append("\t");
                    }
                    if (sb.length() > 0) {
                        sb.deleteCharAt(sb.length() - 1);
                    }
                }
                helper.setText(R.id.layout_patient_info_cf, sb.toString());
                helper.setText(R.id.layout_patient_info_fyff, prescription.getMethodTaking());

                break;

            case RecordConstant.FOOT: // foot
                if (model == null||model.isIs_first()) {
                    helper.setText(R.id.layout_patient_info_perfect_record, "完善病历");
                } else {
                    helper.setText(R.id.layout_patient_info_perfect_record, "修改病历");
                }
                helper.itemView.setOnClickListener(v -> item.listener.onClick(v));
                break;
        }
    }
}
