/*
 * Asks for a single non-empty text and hands it to the callback, showing a title, an explanatory
 * hint and a placeholder. Setter values are applied in initView when the base inflates the layout,
 * so they must be set before show. show then adjusts the window so that the keyboard appears and
 * the background dims.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.listener.DataCallBack;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

public class InputTeamDialog extends BaseDialog implements View.OnClickListener {
    private EditText        mDialogInputTeamNameEtValue;
    private ImageView       mDialogInputTeamNameIvClose;
    private TextView        mDialogInputTeamNameTvTitle;
    private TextView        mDialogInputTeamNameTvHint;
    private TextView        mDialogInputTeamNameTvConfirm;
    private DataCallBack<String> mCallBack;

    private String mTitle;
    private String mHint;
    private String mEditHint;

    public InputTeamDialog(Context context) {
        super(context);
    }

    public InputTeamDialog setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public InputTeamDialog setHint(String hint) {
        this.mHint = hint;
        return this;
    }

    public InputTeamDialog setEditHint(String editHint) {
        this.mEditHint = editHint;
        return this;
    }

    /**
     * Unlike the other setters, this one returns nothing, so it cannot be chained.
     */
    public void setCallBack(DataCallBack<String> callBack) {
        this.mCallBack = callBack;
    }

    @Override
    public void show() {
        super.show();
        // The window attributes are read and rewritten after super.show, so these values override
        // what the dialog style set.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        setCanceledOnTouchOutside(false);
        // Keeps the soft keyboard shown whenever the dialog's window receives input focus.
        lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        // Plain assignment rather than OR-ing leaves dimming as the only window flag. A dim amount
        // of 0.5 darkens the content behind the dialog to half.
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.5f;
        getWindow().setAttributes(lp);
    }

    @Override
    protected void initView() {
        mDialogInputTeamNameIvClose =  findViewById(R.id.dialog_input_team_name_iv_close);
        mDialogInputTeamNameTvTitle =  findViewById(R.id.dialog_input_team_name_tv_title);
        mDialogInputTeamNameTvHint =  findViewById(R.id.dialog_input_team_name_tv_hint);
        mDialogInputTeamNameEtValue =  findViewById(R.id.dialog_input_team_name_et_value);
        mDialogInputTeamNameTvConfirm =  findViewById(R.id.dialog_input_team_name_tv_confirm);
        mDialogInputTeamNameTvTitle.setText(mTitle);
        mDialogInputTeamNameEtValue.setHint(mEditHint);
        mDialogInputTeamNameTvHint.setText(mHint);
        mDialogInputTeamNameIvClose.setOnClickListener(this);
        mDialogInputTeamNameTvConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_input_team_name_iv_close:
                dismiss();
                break;
            case R.id.dialog_input_team_name_tv_confirm:
                String value = mDialogInputTeamNameEtValue.getText().toString();
                // An empty entry shows a toast and keeps the dialog open; any other text is passed
                // on unchanged and the dialog closes.
                if (StringUtils.isEmpty(value)) {
                    ToastUtils.showShort("内容不能为空");
                    break;
                }

                mCallBack.success(value);
                dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_input_team_name;
    }

    @Override
    protected void onAfterView() {

    }
}
