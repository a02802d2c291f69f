/*
 * Shows a message with a confirm button and an optional close icon. Callers chain the setters and
 * then call show. initView reads the stored values when the base inflates the layout, so setter
 * calls made while the dialog is open do not change it. Confirm notifies the callback with an
 * empty string and then closes the dialog; the close icon only closes it.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.listener.DataCallBack;
import cn.com.jalrilia.libray.utils.StringUtils;

public class HintDialog extends BaseDialog implements View.OnClickListener {
    private TextView mDialogHintTvMessage;
    private View     mDialogHintVLine;
    private TextView mDialogHintTvConfirm;
    private ImageView mDialogHintIvClose;

    private DataCallBack   callBack;
    private String         message;
    private String         confirmMessage;
    /**
     * The close icon shows by default; setHiddenClose(true) turns it off.
     */
    private boolean        isShowClose = true;

    public HintDialog (Context context) {
        super(context);
    }

    public HintDialog setCallBack(DataCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public HintDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public HintDialog setHiddenClose(boolean isHidden) {
        this.isShowClose = !isHidden;
        return this;
    }

    public HintDialog setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
        return this;
    }

    @Override
    protected void initView() {
        mDialogHintTvMessage =  findViewById(R.id.dialog_hint_tv_message);
        mDialogHintIvClose =  findViewById(R.id.dialog_hint_iv_close);
        mDialogHintVLine =  findViewById(R.id.dialog_hint_v_line);
        mDialogHintTvConfirm =  findViewById(R.id.dialog_hint_tv_confirm);
        // INVISIBLE rather than GONE keeps the icon's space in the layout when it is hidden.
        mDialogHintIvClose.setVisibility(isShowClose ? View.VISIBLE : View.INVISIBLE);
        // A null or empty message or confirm text leaves the text the layout defines.
        if (!StringUtils.isEmpty(message)) {
            mDialogHintTvMessage.setText(message);
        }

        if (!StringUtils.isEmpty(confirmMessage)) {
            mDialogHintTvConfirm.setText(confirmMessage);
        }

        mDialogHintIvClose.setOnClickListener(this);
        mDialogHintTvConfirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_hint_iv_close:
                dismiss();
                break;
            case R.id.dialog_hint_tv_confirm:
                // The callback is optional; without one, confirm only dismisses.
                if (callBack != null) {
                    callBack.success("");
                }

                dismiss();
                break;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_hint;
    }

    @Override
    protected void onAfterView() {

    }
}
