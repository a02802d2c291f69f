package cn.com.jalrilia.chinesemedicine.utils.update;

/**
 * What the parser found: an update is offered only when hasUpdate is true; a forced one cannot be
 * put off.
 */
public class UpdateInfo {

    public boolean hasUpdate;
    public boolean isForce;
    public int versionCode;
    public String versionName;
    public String updateContent;
    public String url;
}
