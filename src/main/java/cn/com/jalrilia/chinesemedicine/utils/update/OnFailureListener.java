/*
 * Receives the error of an update check that failed.
 */
package cn.com.jalrilia.chinesemedicine.utils.update;

public interface OnFailureListener {

    void onFailure(Exception e);
}
