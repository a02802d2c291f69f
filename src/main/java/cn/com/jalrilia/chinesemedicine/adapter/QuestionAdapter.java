package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.patient.PatientModel;
import cn.com.jalrilia.chinesemedicine.model.question.QuesionModel;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class QuestionAdapter extends BaseQuickAdapter<QuesionModel, StdpViewHolder> {

    private final PatientModel patientModel;

    public QuestionAdapter(PatientModel patientModel, @Nullable List<QuesionModel> data) {
        super(R.layout.layout_chat_to_patient, data);
        this.patientModel = patientModel;
    }

    @Override
    protected void convert(StdpViewHolder helper, QuesionModel item) {
        String typeStr = "";

        if ("interrogation".equals(item.getCategory())) {
            typeStr = "问诊单";
        } else if ("prostatitis".equals(item.getType())) {
            typeStr = "前列腺量表";
        } else if ("depressed".equals(item.getType())) {
            typeStr = "抑郁症量表";
        } else if ("anxiety".equals(item.getType())) {
            typeStr = "焦虑症量表";
        } else if ("anhypnia".equals(item.getType())) {
            typeStr = "失眠症量表";
        }

        helper.setText(R.id.layout_chat_to_patient_content, patientModel.getName() + "填写的" + typeStr);
    }
}
