/*
 * Popup with two linked wheels, one listing provinces (level 1 rows) and the other the cities
 * (level 2 rows) whose pid is the chosen province's id, all loaded through DatabaseManager. A
 * province and city given through the fluent setters before onAfterView runs are preselected when
 * they are found in the loaded lists. Moving the province wheel reloads the city wheel, and
 * confirm hands the pair to the CitySelectListener.
 */
package cn.com.jalrilia.chinesemedicine.widget.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.BasePopwindow;
import cn.com.jalrilia.chinesemedicine.base.DatabaseManager;
import cn.com.jalrilia.chinesemedicine.model.city.ProviceModel;

import com.litesuits.orm.db.assit.QueryBuilder;

import java.util.List;

public class CityPicker extends BasePopwindow implements View.OnClickListener {


    private CitySelectListener mListener;

    public CitySelectListener getmListener() {
        return mListener;
    }

    public CityPicker setmListener(CitySelectListener mListener) {
        this.mListener = mListener;
        return this;
    }

    public ProviceModel getSelectProvince() {
        return selectProvince;
    }

    public CityPicker setSelectProvince(ProviceModel selectProvince) {
        this.selectProvince = selectProvince;
        return this;
    }

    /**
     * Current province: the preset value, the wheel's pick, or the first row as a fallback.
     */
    private ProviceModel selectProvince;

    public ProviceModel getSelectCity() {
        return selectCity;
    }

    public CityPicker setSelectCity(ProviceModel selectCity) {
        this.selectCity = selectCity;
        return this;
    }

    /**
     * Current city, which is null when the chosen province has no cities.
     */
    private ProviceModel selectCity;

    /**
     * Rows behind the two wheels; citysModel is replaced on every province change.
     */
    private List<ProviceModel> proviceModels;
    private List<ProviceModel> citysModel;


    private TextView popCityCancel;
    private TextView popCityConfirm;
    private WheelPicker popCityProvince;
    private WheelPicker popCityCity;

    public CityPicker(Context context) {
        super(context);
    }

    /**
     * Needs the wheels bound in initView. indexOf matches the preset by ProviceModel's equals. A
     * preset that is missing or unset falls back to the first province without moving the wheel,
     * and the city wheel is then filled for that province.
     */
    @Override
    protected void onAfterView() {
        proviceModels = DatabaseManager.getInstance().getQueryByWhere(ProviceModel.class, "level", new String[]{"1"});
        popCityProvince.setData(proviceModels);
        if(selectProvince!=null){
            int index = proviceModels.indexOf(selectProvince);
            if(index>=0){
                popCityProvince.setSelectedItemPosition(index);
            }else{
                selectProvince = proviceModels.get(0);
            }
        }else{
            selectProvince = proviceModels.get(0);
        }
        setCitys();
    }

    /***
     * 重新设置城市位置
     */
    private void setCitys() {
        // The query uses selectProvince's id, so the province must be set before this runs.
        QueryBuilder<ProviceModel> qb=new QueryBuilder<>(ProviceModel.class);
        qb.where("level = ?", "2").whereAnd("pid = ?", selectProvince.getId());
        citysModel = DatabaseManager.getInstance().getQueryByWhere(qb);
        popCityCity.setData(citysModel);
        // A city kept from another province is not in this list, so the selection falls back to
        // the first city, or to none when the province has no cities.
        if(selectCity!=null){
            int index = citysModel.indexOf(selectCity);
            if(index>=0){
                popCityCity.setSelectedItemPosition(index);
            }else{
                selectCity = citysModel.isEmpty() ? null : citysModel.get(0);

            }
        }else{
            selectCity = citysModel.isEmpty() ? null : citysModel.get(0);
        }
    }


    /**
     * Both buttons share onClick. A province pick rebuilds the city list so the two wheels stay in
     * step.
     */
    @Override
    protected void initView() {
        popCityCancel = findViewById(R.id.pop_city_cancel);
        popCityConfirm = findViewById(R.id.pop_city_confirm);
        popCityProvince = findViewById(R.id.pop_city_province);
        popCityCity = findViewById(R.id.pop_city_city);
        popCityCancel.setOnClickListener(this);
        popCityConfirm.setOnClickListener(this);
        popCityProvince.setOnItemSelectedListener((picker, item, position) -> {
            selectProvince = (ProviceModel)item;
            setCitys();
        });
        // A city pick only records the item and reloads nothing.
        popCityCity.setOnItemSelectedListener((picker, item, position) -> selectCity = (ProviceModel)item);

    }

    /**
     * Any clicked view other than the cancel button is treated as confirm.
     */
    @Override
    public void onClick(View v) {
        if(v==popCityCancel){
            dismiss();
        }else{
            // Without a listener, or with no city to pick, confirm only dismisses the popup.
            if(mListener!=null){
                // Covers a province cleared through setSelectProvince after loading.
                if(selectProvince==null){
                    selectProvince=proviceModels.get(0);
                }
                if(selectCity==null && !citysModel.isEmpty()){
                    selectCity = citysModel.get(0);
                }
                if(selectCity!=null){
                    mListener.onSelected(selectProvince,selectCity);
                }
            }

            dismiss();
        }
    }

    /**
     * Layout that must hold the four ids looked up in initView.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.layout_pop_city;
    }


    /**
     * Province and city both arrive as ProviceModel rows, told apart by their level.
     */
    public interface CitySelectListener {

        void onSelected(ProviceModel province, ProviceModel city);
    }
}
