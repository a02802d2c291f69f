/*
 * A server reply for the newest version, turned into the UpdateInfo that UpdateManager's dialog
 * reads.
 */
package cn.com.jalrilia.chinesemedicine.model;

import cn.com.jalrilia.chinesemedicine.BuildConfig;
import cn.com.jalrilia.chinesemedicine.utils.update.UpdateInfo;

/**
 * The latest published version, from /mobile/latest/version?system=android.
 */
public class VersionModel {

    private int version_code;
    private String version_name;
    private String url;
    private String description;
    private boolean is_force;

    public UpdateInfo getUpdateInfo() {
        UpdateInfo info = new UpdateInfo();
        // An update is offered only when the server code is strictly higher than the installed
        // one. For example, 12 against 11 is an update, but an equal code is not.
        info.hasUpdate = version_code > BuildConfig.VERSION_CODE;
        info.isForce = is_force;
        info.versionCode = version_code;
        info.versionName = version_name;
        info.updateContent = description;
        info.url = url;
        return info;
    }
}
