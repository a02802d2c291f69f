/*
 * A questionnaire entry from JSON; getTypeStr turns its category and type into a Chinese label.
 */
package cn.com.jalrilia.chinesemedicine.model.question;

/**
 * A questionnaire sent to a patient: category "interrogation" or "measure", type the scale.
 */
public class QuesionModel {

    private String category;
    private String type;
    private String url;

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getTypeStr() {
        // Category is checked before type, so an interrogation form gets the same label whatever
        // its type. An unknown type yields null, which callers must handle.
        if ("interrogation".equals(category)) return "问诊单";
        if ("prostatitis".equals(type)) return "前列腺量表";
        if ("depressed".equals(type)) return "抑郁症量表";
        if ("anxiety".equals(type)) return "焦虑症量表";
        if ("anhypnia".equals(type)) return "失眠症量表";
        return null;
    }
}
