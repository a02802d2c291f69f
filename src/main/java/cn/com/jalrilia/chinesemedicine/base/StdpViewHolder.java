package cn.com.jalrilia.chinesemedicine.base;

import android.view.View;

import cn.com.jalrilia.libray.utils.AutoUtils;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * The adapters' holder: scales each row once. BRVAH creates it by reflection through the (View)
 * constructor.
 */
public class StdpViewHolder extends BaseViewHolder {

    public StdpViewHolder(View view) {
        super(view);
        AutoUtils.auto(view);
    }
}
