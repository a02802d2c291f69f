package cn.com.jalrilia.chinesemedicine.utils.update;

/**
 * Turns the body of the version URL into an UpdateInfo; null means no update.
 */
public interface IUpdateParser {

    UpdateInfo parse(String source) throws Exception;
}
