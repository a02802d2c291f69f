/*
 * A collapsible record entry inflated from a layout, with a title row, a hint, a content area and
 * a reset button, all routed to one click handler. Every voice or text dialog result writes into
 * the content and changes the hint to "编辑". The hint text and a tag on the title row act as state:
 * while the hint reads "填写", a title click opens a voice dialog, and after that it toggles the
 * content between visible and gone. expand() sets the same tag, so the toggle stays in step.
 */
package cn.com.jalrilia.chinesemedicine.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.libray.utils.StringUtils;

public class RecordMenuLayout extends FrameLayout implements View.OnClickListener {
    private Context mContext;
    private TextView mRecordMenuTvTitleTextView;
    private ImageView mRecordMenuIvRightImageView;
    private RelativeLayout mRecordMenuRLTitle;
    private RelativeLayout mRecordMenuRLContent;
    private TextView mRecordMenuTvHintTextView;
    private TextView mRecordMenuTvContent;
    private TextView mRecordMenuTvResetTextView;

    public RecordMenuLayout(@NonNull Context context) {
        this(context, null);
    }

    public RecordMenuLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordMenuLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        // The title is read before inflating, but its TextView exists only after initView, so it
        // is set after that call.
        TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.RecordMenuLayout);
        String title = ta.getString(R.styleable.RecordMenuLayout_record_title);
        ta.recycle();
        initView();
        mRecordMenuTvTitleTextView.setText(title);
    }

    private void initView() {
        // Inflating with this as the root attaches the layout's views as children, so the
        // findViewById calls below resolve inside this view.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_record_menu, this);
        mRecordMenuTvTitleTextView = (TextView) findViewById(R.id.layout_record_menu_tv_title);
        mRecordMenuIvRightImageView = (ImageView) findViewById(R.id.layout_record_menu_iv_right);
        mRecordMenuRLTitle = (RelativeLayout) findViewById(R.id.layout_record_menu_rl_title);
        mRecordMenuRLContent = (RelativeLayout) findViewById(R.id.layout_record_menu_rl_content);
        mRecordMenuTvHintTextView = (TextView) findViewById(R.id.layout_record_menu_tv_hint);
        mRecordMenuTvContent = (TextView) findViewById(R.id.layout_record_menu_et_content);
        mRecordMenuTvResetTextView = (TextView) findViewById(R.id.layout_record_menu_tv_reset);

        // The title row, the content area and the reset button all go to onClick, which tells them
        // apart by id.
        mRecordMenuRLTitle.setOnClickListener(this);
        mRecordMenuRLContent.setOnClickListener(this);
        mRecordMenuTvResetTextView.setOnClickListener(this);
    }

    /**
     * The hint also drives the title click: only the exact text "填写" makes it open a voice dialog.
     */
    public void setHint(String hint) {
        mRecordMenuTvHintTextView.setText(hint);
    }

    public String getContent() {
        return mRecordMenuTvContent.getText().toString();
    }

    public void setContent(String content) {
        mRecordMenuTvContent.setText(content);
    }

    /**
     * Tags the title row "open" so the next title click, once the hint has changed, hides the
     * content.
     */
    public void expand() {
        mRecordMenuRLContent.setVisibility(View.VISIBLE);
        mRecordMenuRLTitle.setTag("open");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_record_menu_tv_reset:
                VoiceDialog voiceDialog = VoiceDialog.getInstance(mContext);
                // While the dialog is already showing, the click is ignored, so its content and
                // callback are not replaced mid-use.
                if (voiceDialog.isShowing()) {
                    return;
                }
                // Reset always starts the voice dialog empty, and its result replaces the current
                // content.
                voiceDialog.setContent("");
                voiceDialog.setCallBack(content -> {
                    setHint("编辑");
                    mRecordMenuTvContent.setText(content);
                });
                voiceDialog.show();
                break;
            case R.id.layout_record_menu_rl_content:
                // Empty content opens a blank voice dialog. Otherwise a text dialog opens
                // prefilled with the content for editing, and its result replaces it.
                String content = mRecordMenuTvContent.getText().toString();
                if (StringUtils.isEmpty(content)) {
                    VoiceDialog contentVoiceDialog = VoiceDialog.getInstance(mContext);
                    if (contentVoiceDialog.isShowing()) {
                        return;
                    }
                    contentVoiceDialog.setContent("");
                    contentVoiceDialog.setCallBack(text -> {
                        setHint("编辑");
                        mRecordMenuTvContent.setText(text);
                    });
                    contentVoiceDialog.show();
                } else {
                    TextDialog textDialog = TextDialog.getInstance(mContext);
                    if (textDialog.isShowing()) {
                        return;
                    }
                    textDialog.setContent(content);
                    textDialog.setCallBack(text -> {
                        setHint("编辑");
                        mRecordMenuTvContent.setText(text);
                    });
                    textDialog.show();
                }
                break;
            case R.id.layout_record_menu_rl_title:
                // Before anything is recorded, a title click opens a voice dialog, and its result
                // also opens the content area and tags the row "open".
                if ("填写".equals(mRecordMenuTvHintTextView.getText().toString())) {
                    VoiceDialog titleVoiceDialog = VoiceDialog.getInstance(mContext);
                    if (titleVoiceDialog.isShowing()) {
                        return;
                    }
                    titleVoiceDialog.setContent("");
                    titleVoiceDialog.setCallBack(text -> {
                        setHint("编辑");
                        // v is the title row captured by the lambda, so the tag set here is the
                        // one the toggle branch reads.
                        v.setTag("open");
                        mRecordMenuRLContent.setVisibility(VISIBLE);
                        mRecordMenuTvContent.setText(text);
                    });
                    titleVoiceDialog.show();
                } else {
                    // An unset tag falls to the else branch, so the first toggle opens the
                    // content: none then "open" (visible), then "close" (gone), then "open" again.
                    if ("open".equals(v.getTag())) {
                        v.setTag("close");
                        mRecordMenuRLContent.setVisibility(GONE);
                    } else {
                        v.setTag("open");
                        mRecordMenuRLContent.setVisibility(VISIBLE);
                    }
                }
                break;
        }
    }
}
