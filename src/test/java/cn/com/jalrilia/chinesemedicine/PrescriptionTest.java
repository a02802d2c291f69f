package cn.com.jalrilia.chinesemedicine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import cn.com.jalrilia.chinesemedicine.activity.AddPrescribeActivity;
import cn.com.jalrilia.chinesemedicine.activity.MedicinalActivity;
import cn.com.jalrilia.chinesemedicine.activity.PrescribeActivity;
import cn.com.jalrilia.chinesemedicine.activity.UtilActivity;
import cn.com.jalrilia.chinesemedicine.constant.Api;

/** J17 prescription templates and the drug picker. */
public class PrescriptionTest extends RecordTestSupport {

    /** The template list as the toolbox opens it. */
    private PrescribeActivity openTemplates() {
        UtilActivity util = start(UtilActivity.class);
        settle();
        click(util, R.id.util_v_chufang);
        return (PrescribeActivity) open(util);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.prescribe_rv_list);
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Answers the shown InputDialog with a name (or null) and a value. */
    private static void answer(String name, String value) {
        Dialog d = dialog();
        if (name != null) {
            ((EditText) d.findViewById(R.id.dialog_input_team_name_et_name)).setText(name);
        }
        ((EditText) d.findViewById(R.id.dialog_input_team_name_et_value)).setText(value);
        click(d.findViewById(R.id.dialog_input_team_name_tv_confirm));
    }

    @Test
    public void addTemplateWithDrugsFromThePicker() throws Exception {
        loginNewDoctor();
        PrescribeActivity templates = openTemplates();
        rows(list(templates));
        click(templates, R.id.prescribe_tv_add);
        AddPrescribeActivity form = (AddPrescribeActivity) open(templates);
        set(form, R.id.add_prescribe_edit_name, "麻黄汤加减");
        set(form, R.id.add_prescribe_et_dose, "5");
        set(form, R.id.add_prescribe_et_doseDay, "1");
        set(form, R.id.add_prescribe_et_frequency, "2");

        // the "how to take" chooser opens and takes a choice
        click(form, R.id.add_prescribe_ll_fun);
        MaterialDialog how = (MaterialDialog) dialog();
        assertTrue(how.isShowing());
        click(rows(how.getRecyclerView()).get(1));
        click(how.getActionButton(DialogAction.POSITIVE));
        assertEquals("冲服", text(form, R.id.add_prescribe_ll_fun_value));

        click(form, R.id.add_prescribe_add);
        MedicinalActivity picker = (MedicinalActivity) open(form);
        RecyclerView drugs = picker.findViewById(R.id.medicinal_rv_list);
        String shown = texts(drugs);
        assertTrue(shown, shown.indexOf("解表药") < shown.indexOf("麻黄") && shown.indexOf("麻黄") < shown.indexOf("清热药"));
        click(row(drugs, "麻黄"));
        answer(null, "9");
        click(picker, R.id.medicinal_tv_custom);
        answer("自拟药", "5");
        assertTrue(texts(picker.findViewById(R.id.medicinal_rv_saved_list)).contains("自拟药5g"));
        click(picker, R.id.toolbar_right_iv);
        assertTrue(picker.isFinishing());
        assertEquals("麻黄9g 自拟药5g", text(form, R.id.add_prescribe_tv_drugs).replaceAll("\\s+", " "));

        click(form, R.id.add_prescribe_save);
        assertEquals("保存成功", toast());
        assertTrue(form.isFinishing());
        assertTrue(texts(list(templates)).contains("麻黄汤加减"));
        JsonObject saved = call("GET", Api.GET_PRESCRIPTIONS).getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(5, saved.get("all_dose").getAsInt());
        JsonArray sent = saved.getAsJsonArray("drugs");
        assertEquals("自拟药", sent.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals(9, sent.get(0).getAsJsonObject().get("weight").getAsInt());
    }
}
