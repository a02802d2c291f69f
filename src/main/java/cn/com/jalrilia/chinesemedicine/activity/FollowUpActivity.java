/*
 * Shows the sent and received follow-up counts and links to patient selection. onAfterView
 * requests a map of counts and writes its "send" and "received" entries into two text views, and
 * the send-follow view opens FollwUpSelectActivity.
 */
package cn.com.jalrilia.chinesemedicine.activity;

import android.view.View;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.StdpActvity;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.StdpObservable;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.libray.utils.ActivityUtils;

import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;

/**
 * 功能：医生随访
 */

public class FollowUpActivity extends StdpActvity implements View.OnClickListener {
    private TextView mFollowUpTvReceive;
    private TextView mFollowUpTvSend;
    private TextView mFollowUpTvSendFollow;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_follow_up;
    }

    @Override
    protected String setTitle() {
        return "医生随访";
    }

    @Override
    protected int isTranslucentStatus() {
        return 0;
    }

    @Override
    protected void onAfterView() {
        // The statistics arrive as a String-to-Integer map; only the "send" and "received" keys
        // are read.
        ServerApi.getData(new TypeToken<StdpResponse<HashMap<String,Integer>>>(){}, Api.GET_FOLLOW_STATISTICS, null)
                .doOnSubscribe(disposable -> showLoading())
                .map(response -> response.data)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new StdpObservable<HashMap<String,Integer>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onNext(HashMap<String,Integer> counts) {
                        super.onNext(counts);
                        // A null map leaves both views showing their layout text. A missing key
                        // shows 0: {send=3}, for example, shows 3 sent and 0 received.
                        if(counts!=null){
                            Integer send = counts.get("send");
                            Integer receive = counts.get("received");
                            if(send==null){
                                mFollowUpTvSend.setText("0");
                            }else {
                                mFollowUpTvSend.setText(send+"");
                            }
                            if(receive==null){
                                mFollowUpTvReceive.setText("0");
                            }else {
                                mFollowUpTvReceive.setText(receive+"");
                            }
                        }

                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        // Loading is dismissed on both error and completion, since only one of the
                        // two ends the stream.
                        dismissLoading();
                    }

                    @Override
                    public void onComplete() {
                        super.onComplete();
                        dismissLoading();
                    }
                });
    }

    @Override
    protected void onBeforeView() {

    }

    @Override
    protected void initView() {
        mFollowUpTvReceive = (TextView) findViewById(R.id.follow_up_tv_receive);
        mFollowUpTvSend = (TextView) findViewById(R.id.follow_up_tv_send);
        mFollowUpTvSendFollow = (TextView) findViewById(R.id.follow_up_tv_send_follow);
        // Only this view is wired to onClick; the other two only display counts.
        mFollowUpTvSendFollow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.follow_up_tv_send_follow:
                // Starts patient selection without extras.
                ActivityUtils.startActivity(FollwUpSelectActivity.class);
                break;
        }
    }
}
