/*
 * A static medical record template screen: it sets only its title, layout and status bar mode, and
 * it binds no views and does no work in any view hook.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;

public class RecordTemplateActivity extends StdpActvity {

    @Override
    protected String setTitle() {
        return "病历模板";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_record_template;
    }

    @Override
    protected void initView() {

    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void onAfterView() {

    }
}
