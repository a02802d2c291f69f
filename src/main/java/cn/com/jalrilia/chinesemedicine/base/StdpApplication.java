package cn.com.jalrilia.chinesemedicine.base;

import android.app.Application;

import cn.com.jalrilia.chinesemedicine.model.doctor.DoctorModel;
import cn.com.jalrilia.chinesemedicine.rongim.message.HintItemProvider;
import cn.com.jalrilia.chinesemedicine.rongim.message.HintMessage;
import cn.com.jalrilia.chinesemedicine.rongim.plugin.PatientExtensionModule;
import cn.com.jalrilia.chinesemedicine.utils.SPUtils;
import cn.com.jalrilia.libray.utils.Utils;

import com.lzy.okgo.OkGo;
import com.umeng.message.PushAgent;

import io.rong.imkit.DefaultExtensionModule;
import io.rong.imkit.RongExtensionManager;
import io.rong.imkit.RongIM;

/**
 * Holds the logged-in doctor and the token every request sends, and sets up the libraries.
 */
public class StdpApplication extends Application {

    // Never null: requests send "Bearer " + TOKEN and StdpObservable ends the call when it is empty.
    public static String TOKEN = "";
    public static DoctorModel doctorModel;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        TOKEN = SPUtils.init(this, "user").getApiToken();
        OkGo.getInstance().init(this);
        DatabaseManager.getInstance().init(this);
        initRong();
        PushAgent.getInstance(this);
    }

    private void initRong() {
        RongIM.init(this);
        RongIM.registerMessageType(HintMessage.class);
        RongIM.registerMessageTemplate(new HintItemProvider());
        // The patient module replaces the SDK's default plugin set.
        for (DefaultExtensionModule module : RongExtensionManager.getInstance().getExtensionModules()) {
            if (module.getClass() == DefaultExtensionModule.class) {
                RongExtensionManager.getInstance().unregisterExtensionModule(module);
            }
        }
        RongExtensionManager.getInstance().registerExtensionModule(new PatientExtensionModule());
    }
}
