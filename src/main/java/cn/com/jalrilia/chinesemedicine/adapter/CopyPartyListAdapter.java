/*
 * Binds CopyPartyModel records into item_upload_prescription_list rows. Each row shows the nested
 * patient's name, diagnosis and prescription text, plus a line naming the uploader and the upload
 * day.
 */
package cn.com.jalrilia.chinesemedicine.adapter;

import android.support.annotation.Nullable;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpViewHolder;
import cn.com.jalrilia.chinesemedicine.model.copyparty.CopyPartyModel;
import cn.com.jalrilia.libray.utils.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class CopyPartyListAdapter extends BaseQuickAdapter<CopyPartyModel, StdpViewHolder> {
    public CopyPartyListAdapter(@Nullable List<CopyPartyModel> data) {
        super(R.layout.item_upload_prescription_list, data);
    }

    @Override
    protected void convert(StdpViewHolder helper, CopyPartyModel item) {
        // getPatient, getUpload_by and getCreated_at must all be non-null, or this bind throws.
        CopyPartyModel.PatientBean bean = item.getPatient();
        helper.setText(R.id.item_upload_prescription_tv_name_value, StringUtils.formatStr(bean.getName(), 10));
        helper.setText(R.id.item_upload_prescription_tv_zd_value, StringUtils.formatStr(bean.getDiagnose(), 10));
        helper.setText(R.id.item_upload_prescription_tv_cf_value, StringUtils.formatStr(bean.getRecipes(), 10));
        // Only the part of created_at before the first space is kept, so "day time" shows as
        // "day"; a value without a space is shown whole, after the uploader name and "上传于".
        helper.setText(R.id.item_upload_prescription_tv_upload_nameAndTime, StringUtils.formatStr(item.getUpload_by().getName(), 10) + "  上传于" + item.getCreated_at().split(" ")[0]);
    }
}
