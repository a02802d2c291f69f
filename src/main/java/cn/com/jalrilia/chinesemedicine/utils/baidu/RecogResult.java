/*
 * Parses the JSON of one recognition callback into candidate strings and a result type.
 */
package cn.com.jalrilia.chinesemedicine.utils.baidu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON of an "asr.partial" event: the candidates and whether they are final.
 */
public class RecogResult {

    private String[] resultsRecognition;
    private String resultType;

    public static RecogResult parseJson(String params) {
        RecogResult result = new RecogResult();
        // Malformed JSON is only logged, and the returned result keeps whatever was read before
        // the error, possibly both fields null.
        try {
            JSONObject json = new JSONObject(params);
            result.resultType = json.optString("result_type");
            JSONArray array = json.optJSONArray("results_recognition");
            // A missing array leaves resultsRecognition null, so callers must check it before
            // indexing.
            if (array != null) {
                result.resultsRecognition = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    result.resultsRecognition[i] = array.getString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String[] getResultsRecognition() {
        return resultsRecognition;
    }

    public boolean isFinalResult() {
        // Any other type, including a missing one (optString gives ""), counts as not final.
        return "final_result".equals(resultType);
    }
}
