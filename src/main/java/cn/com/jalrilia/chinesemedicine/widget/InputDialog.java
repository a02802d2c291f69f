/*
 * Collects one text value, and optionally a name, then validates them and returns them through the
 * callback. The setters store configuration that initView applies when the base inflates the
 * input-style layout, so they must be called before show. On confirm, each failed check shows a
 * toast and leaves the dialog open. Only input that passes every check reaches the callback, after
 * which the dialog closes.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.constant.RecordConstant;
import cn.com.jalrilia.chinesemedicine.constant.RegexBean;
import cn.com.jalrilia.chinesemedicine.listener.DataCallBack;
import cn.com.jalrilia.libray.utils.RegexUtils;
import cn.com.jalrilia.libray.utils.StringUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

public class InputDialog extends BaseDialog implements View.OnClickListener {
    private EditText        mDialogInputTeamNameEtValue;
    private EditText        mDialogInputTeamNameEtName;
    private ImageView       mDialogInputTeamNameIvClose;
    private TextView        mDialogInputTeamNameTvTitle;
    private TextView        mDialogInputTeamNameTvConfirm;
    private TextView        mDialogInputTeamNameEtUnit;
    private DataCallBack<String> mCallBack;

    private String          mTitle;
    private String          nameHint;
    private String          mValue;
    private String          mUnit;
    private String          mEditHint;
    /**
     * These are keys into RecordConstant.REGEX_BEANS for the name and value patterns; a key with
     * no entry skips that check.
     */
    private int             regexName;
    private int             regexValue;
    /**
     * Passed straight to setInputType on the value field, so callers can request numeric or other
     * platform input classes.
     */
    private int             inputType = InputType.TYPE_CLASS_TEXT;
    /**
     * Upper bound on the trimmed value's length, checked on confirm; the default is 50.
     */
    private int             maxLength = 50;

    public InputDialog(Context context) {
        // The second argument selects the input dialog style.
        super(context, true);
    }

    public int getRegexName() {
        return regexName;
    }

    public InputDialog setRegexName(int regexName) {
        this.regexName = regexName;
        return this;
    }

    public int getRegexValue() {
        return regexValue;
    }

    public InputDialog setRegexValue(int regexValue) {
        this.regexValue = regexValue;
        return this;
    }

    public InputDialog setTitle(String title) {
        this.mTitle = title;
        return this;
    }

    public InputDialog setNameHint(String nameHint) {
        this.nameHint = nameHint;
        return this;
    }

    public InputDialog setValue(String value) {
        this.mValue = value;
        return this;
    }

    public InputDialog setUnit(String unit) {
        this.mUnit = unit;
        return this;
    }

    public InputDialog setEditHint(String editHint) {
        this.mEditHint = editHint;
        return this;
    }

    public InputDialog setCallBack(DataCallBack<String> callBack) {
        this.mCallBack = callBack;
        return this;
    }

    public InputDialog setInputType(int inputType) {
        this.inputType = inputType;
        return this;
    }

    @Override
    protected void initView() {
        mDialogInputTeamNameIvClose =  findViewById(R.id.dialog_input_team_name_iv_close);
        mDialogInputTeamNameTvTitle =  findViewById(R.id.dialog_input_team_name_tv_title);
        mDialogInputTeamNameEtValue =  findViewById(R.id.dialog_input_team_name_et_value);
        mDialogInputTeamNameEtName =  findViewById(R.id.dialog_input_team_name_et_name);
        mDialogInputTeamNameEtUnit =  findViewById(R.id.dialog_input_team_name_et_unit);
        mDialogInputTeamNameTvConfirm =  findViewById(R.id.dialog_input_team_name_tv_confirm);
        mDialogInputTeamNameTvTitle.setText(mTitle);
        mDialogInputTeamNameEtValue.setText(mValue);
        mDialogInputTeamNameEtValue.setInputType(inputType);
        // The unit label and the name field are made visible only when a unit or a name hint is
        // given. A name hint also turns on name reading and validation in onClick.
        if (!StringUtils.isEmpty(mUnit)) {
            mDialogInputTeamNameEtUnit.setText(mUnit);
            mDialogInputTeamNameEtUnit.setVisibility(View.VISIBLE);
        }
        if (!StringUtils.isEmpty(nameHint)) {
            mDialogInputTeamNameEtName.setHint(nameHint);
            mDialogInputTeamNameEtName.setVisibility(View.VISIBLE);
        }
        mDialogInputTeamNameEtValue.setHint(mEditHint);
        if (maxLength > 0) {
            mDialogInputTeamNameEtValue.setMaxEms(maxLength);
        }
        mDialogInputTeamNameIvClose.setOnClickListener(this);
        mDialogInputTeamNameTvConfirm.setOnClickListener(this);
    }

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_input_team_name_iv_close:
                dismiss();
                break;
            case R.id.dialog_input_team_name_tv_confirm:
                String value = mDialogInputTeamNameEtValue.getText().toString();
                String name = "";
                //处理名称
                if (!StringUtils.isEmpty(nameHint)) {
                    name = mDialogInputTeamNameEtName.getText().toString();
                    if (StringUtils.isEmpty(name)) {
                        ToastUtils.showShort(nameHint + "不能为空");
                        break;
                    }

                    // This local shadows the int field, hence this.regexName for the key.
                    RegexBean regexName = RecordConstant.REGEX_BEANS.get(this.regexName);
                    if (regexName != null && !RegexUtils.isMatch(regexName.regex, name)) {
                        ToastUtils.showShort(regexName.hint);
                        break;
                    }

                    // The pipe separates name from value in the single string passed back; for
                    // example, name "abc" and value "12" give "abc|12".
                    name = name + "|";
                }

                // The value checks run in order: empty, then length, then pattern. The first
                // failure stops the rest.
                if (StringUtils.isEmpty(value)) {
                    ToastUtils.showShort(mEditHint + "内容不能为空");
                    break;
                }
                // Length is measured after trimming, so with the default 50 a 52-character value
                // with one space at each end passes. The untrimmed text is what gets matched and
                // returned.
                if (value.trim().length() > maxLength) {
                    ToastUtils.showShort("内容最多" + maxLength + "字");
                    break;
                }

                RegexBean regexValue = RecordConstant.REGEX_BEANS.get(this.regexValue);
                if (regexValue != null && !RegexUtils.isMatch(regexValue.regex, value)) {
                    ToastUtils.showShort(regexValue.hint);
                    break;
                }

                // Without a name hint, name is "", so the callback receives the value alone.
                value = name + value;
                mCallBack.success(value);
                dismiss();
        }
    }

    public InputDialog setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_input;
    }

    @Override
    protected void onAfterView() {

    }
}
