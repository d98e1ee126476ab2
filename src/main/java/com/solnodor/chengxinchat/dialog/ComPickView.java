/*
 * Fills itself with scrollable wheel columns for either a date and time or a province, city and
 * county choice, and keeps the chosen values in fields. datePickView and areaPickView each inflate
 * a host layout into this view and add one column per field. Wheel listeners then write the
 * selection into year, month and day, or refill the lower area columns. Both methods read the
 * context field, which only the one-argument constructor and init(Context, String, int, int) set,
 * so a view built from XML needs that init call first.
 */
package com.solnodor.chengxinchat.dialog;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solnodor.chengxinchat.apputils.AndroidUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds picker columns at runtime into the layout found by the resource name "v_compv_linear".
 * Each column is a PickerView inflated from columnLayoutId, either for date and time fields or
 * for province, city and county.
 */
public class ComPickView extends LinearLayout {
    private List<String> years = new ArrayList<>();
    private List<String> months = new ArrayList<>();
    private List<String> days = new ArrayList<>();
    private List<String> hours = new ArrayList<>();
    private List<String> minutes = new ArrayList<>();
    private List<String> seconds = new ArrayList<>();
    private List<String> pList = new ArrayList<>();
    private List<String> cList = new ArrayList<>();
    private List<String> aList = new ArrayList<>();
    /**
     * Shared "01".."09" prefix of the month, day, hour, minute and second lists, so each of those
     * values is two digits wide.
     */
    private String[] zeroPaddedDigits = new String[]{"01", "02", "03", "04", "05", "06", "07", "08", "09"};

    private PickerView mYear;
    private PickerView mMonth;
    private PickerView mDay;
    private PickerView mHour;
    private PickerView mMinute;
    private PickerView mSecond;
    private PickerView province;
    private PickerView city;
    private PickerView area;


    private Context context;
    /**
     * Current date selection as wheel strings. datePickView sets these to today and the year,
     * month and day listeners change them. refreshDays parses year and month, so they must stay
     * numeric.
     */
    private String year;
    private String month;
    private String day;
    /**
     * Province whose cities fill the city column; the city listener reads it to load counties.
     */
    private String selectedProvince;

    private OnSelectListener mOnSelectListener;

    /**
     * Leaves context unset; layout inflation from XML reaches this constructor through the
     * two-argument one.
     */
    public ComPickView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public ComPickView(Context context){
        this(context,null);
        this.context = context;
    }
    public ComPickView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }
    public void init(Context context, String type, int xmlId, int viewId){
        this.context = context;
    }
    public void init(int type){

    }

    /**
     * type is searched by case-sensitive substring: "YYYY", "MM", "DD", "HH", "mm" and "ss" each
     * add a column, always in that order, whatever their order in type. For example, "YYYY-MM-DD"
     * adds year, month and day, and "HH:mm" adds hour and minute. initDateData appends to the
     * lists, so one call per instance keeps each value once.
     */
    public void datePickView(String type, int layoutId, int columnLayoutId){
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId,this);
        LinearLayout linearLayout = view.findViewById(getResources().getIdentifier("v_compv_linear", "id", context.getPackageName()));
        initDateData();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        // Splits today into six parts, indexes 0 to 5 for year, month, day, hour, minute and
        // second. Each column starts on the entry equal to its part.
        final String[] data = sdf.format(date).split(":");
        year = data[0];
        month = data[1];
        day = data[2];
        if (type.contains("YYYY")){
            View subView = View.inflate(context, columnLayoutId,null);
            mYear = subView.findViewById(getResources().getIdentifier("v_compv_pv", "id", context.getPackageName()));
            mYear.setDataList(years);
            mYear.setCanScroll(true);
            // The year column does not loop, so scrolling stops at the current year and at 1901.
            // The other date columns loop.
            mYear.setCanScrollLoop(false);
            mYear.setCanShowAnim(false);
            for (int i=0;i<years.size();i++){
                if (years.get(i).equals(data[0])){
                    mYear.setSelected(i);
                }
            }
            mYear.setOnSelectListener(new PickerView.OnSelectListener() {
                @Override
                public void onSelect(View view, String text) {
                    year = text;
                    // Days are rebuilt only if a day column exists. This matters for February,
                    // whose length depends on the year.
                    if (mDay != null)
                        refreshDays();
                }
            });
            linearLayout.addView(subView);
        }
        if (type.contains("MM")){
            View subView = View.inflate(context, columnLayoutId,null);
            mMonth = subView.findViewById(getResources().getIdentifier("v_compv_pv", "id", context.getPackageName()));
            mMonth.setDataList(months);
            mMonth.setCanScroll(true);
            mMonth.setCanScrollLoop(true);
            mMonth.setCanShowAnim(false);
            for (int i=0;i<months.size();i++){
                if (months.get(i).equals(data[1])){
                    mMonth.setSelected(i);
                }
            }
            mMonth.setOnSelectListener(new PickerView.OnSelectListener() {
                @Override
                public void onSelect(View view, String text) {
                    month = text;
                }
            });
            linearLayout.addView(subView);
        }
        if (type.contains("DD")){
            View subView = View.inflate(context, columnLayoutId,null);
            mDay = subView.findViewById(getResources().getIdentifier("v_compv_pv", "id", context.getPackageName()));
            mDay.setDataList(days);
            mDay.setCanScroll(true);
            mDay.setCanScrollLoop(true);
            mDay.setCanShowAnim(false);
            for (int i=0;i<days.size();i++){
                if (days.get(i).equals(data[2])){
                    mDay.setSelected(i);
                }
            }
            // This month listener replaces the one of the "MM" branch because it needs mDay. A
            // type containing "DD" must therefore also contain "MM". Changing the month rebuilds
            // the day list for that month's length, using the current year; a day past its end
            // becomes its last day, as the wheel shows.
            mMonth.setOnSelectListener(new PickerView.OnSelectListener() {
                @Override
                public void onSelect(View view, String text) {
                    month = text;
                    refreshDays();
                }
            });
            mDay.setOnSelectListener(new PickerView.OnSelectListener() {
                @Override
                public void onSelect(View view, String text) {
                    day = text;
                }
            });
            linearLayout.addView(subView);
        }
        // The hour, minute and second columns get no listener, so their choices are not stored and
        // getData leaves them out.
        if (type.contains("HH")){
            View subView = View.inflate(context, columnLayoutId,null);
            mHour = subView.findViewById(getResources().getIdentifier("v_compv_pv", "id", context.getPackageName()));
            mHour.setDataList(hours);
            mHour.setCanScroll(true);
            mHour.setCanScrollLoop(true);
            mHour.setCanShowAnim(false);
            for (int i=0;i<hours.size();i++){
                if (hours.get(i).equals(data[3])){
                    mHour.setSelected(i);
                }
            }
            linearLayout.addView(subView);
        }
        if (type.contains("mm")){
            View subView = View.inflate(context, columnLayoutId,null);
            mMinute = subView.findViewById(getResources().getIdentifier("v_compv_pv", "id", context.getPackageName()));
            mMinute.setDataList(minutes);
            mMinute.setCanScroll(true);
            mMinute.setCanScrollLoop(true);
            mMinute.setCanShowAnim(false);
            for (int i=0;i<minutes.size();i++){
                if (minutes.get(i).equals(data[4])){
                    mMinute.setSelected(i);
                }
            }
            linearLayout.addView(subView);
        }
        if (type.contains("ss")){
            View subView = View.inflate(context, columnLayoutId,null);
            mSecond = subView.findViewById(getResources().getIdentifier("v_compv_pv", "id", context.getPackageName()));
            mSecond.setDataList(seconds);
            mSecond.setCanScroll(true);
            mSecond.setCanScrollLoop(true);
            mSecond.setCanShowAnim(false);
            for (int i=0;i<seconds.size();i++){
                if (seconds.get(i).equals(data[5])){
                    mSecond.setSelected(i);
                }
            }
            linearLayout.addView(subView);
        }
    }
    /**
     * Joins the stored strings with hyphens and keeps the wheels' zero padding, so month "03" and
     * day "07" end the result with "-03-07". Before datePickView runs, all three fields are null.
     */
    public String getData(){
        return year+"-"+month+"-"+day;
    }
    public void setOnSelectListener(OnSelectListener listener){
        mOnSelectListener = listener;
    }
    public interface OnSelectListener{void onSelect(View view,String text);}

    /**
     * Builds three labelled columns, 省, 市 and 县, filled by AndroidUtils.getAreaData. Two empty
     * strings give the provinces, a province alone gives its cities, and a province with a city
     * gives its counties. The city and county columns start on the data for "北京市" as both province
     * and city, and no column is given a starting selection. pList is appended to, so one call per
     * instance keeps each province once.
     */
    public void areaPickView(int layoutId,int columnLayoutId){
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId,this);
        LinearLayout linearLayout = view.findViewById(getResources().getIdentifier("v_compv_linear", "id", context.getPackageName()));
        pList.addAll(Arrays.asList(AndroidUtils.getAreaData(context,"","")));

        View subView = View.inflate(context, columnLayoutId,null);
        province = subView.findViewById(getResources().getIdentifier("v_compv_pv", "id", context.getPackageName()));
        // Each column layout carries a label view found by "v_compv_textItem"; the date columns
        // leave it unchanged.
        TextView textView = subView.findViewById(getResources().getIdentifier("v_compv_textItem", "id", context.getPackageName()));
        textView.setText("省");
        province.setDataList(pList);
        province.setCanScroll(true);
        province.setCanScrollLoop(false);
        province.setCanShowAnim(false);
        linearLayout.addView(subView);

        selectedProvince = "北京市";
        cList.addAll(Arrays.asList(AndroidUtils.getAreaData(context,"北京市","")));

        View subView2 = View.inflate(context, columnLayoutId,null);
        city = subView2.findViewById(getResources().getIdentifier("v_compv_pv", "id", context.getPackageName()));
        TextView textView1 = subView2.findViewById(getResources().getIdentifier("v_compv_textItem", "id", context.getPackageName()));
        textView1.setText("市");
        city.setDataList(cList);
        city.setCanScroll(true);
        city.setCanScrollLoop(false);
        city.setCanShowAnim(false);
        linearLayout.addView(subView2);

        aList.addAll(Arrays.asList(AndroidUtils.getAreaData(context,"北京市","北京市")));

        View subView3 = View.inflate(context, columnLayoutId,null);
        area = subView3.findViewById(getResources().getIdentifier("v_compv_pv", "id", context.getPackageName()));
        TextView textView2 = subView3.findViewById(getResources().getIdentifier("v_compv_textItem", "id", context.getPackageName()));
        textView2.setText("县");
        area.setDataList(aList);
        area.setCanScroll(true);
        area.setCanScrollLoop(false);
        area.setCanShowAnim(false);
        linearLayout.addView(subView3);

        // A province change resets both lower columns. Counties are loaded for the first city,
        // cList.get(0), so every province must yield at least one city. selectedProvince is kept for
        // the city listener; it starts as "北京市", the province the city column is first loaded for.
        province.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(View view, String text) {
                if (cList != null){
                    cList.clear();
                }
                cList.addAll(Arrays.asList(AndroidUtils.getAreaData(context,text,"")));
                city.setDataList(cList);
                selectedProvince = text;
                if (aList != null){
                    aList.clear();
                }
                aList.addAll(Arrays.asList(AndroidUtils.getAreaData(context,text,cList.get(0))));
                area.setDataList(aList);
            }
        });
        city.setOnSelectListener(new PickerView.OnSelectListener() {
            @Override
            public void onSelect(View view, String text) {
                if (aList != null){
                    aList.clear();
                }
                // Uses selectedProvince rather than reading the province wheel, so the counties
                // follow the last province the listener saw, or "北京市" before any province change.
                aList.addAll(Arrays.asList(AndroidUtils.getAreaData(context,selectedProvince,text)));
                area.setDataList(aList);
            }
        });
    }
    /**
     * Years run from the current year down to 1901, newest first. Days cover the current month.
     * Hours are "00".."23", and minutes and seconds are "00".."59".
     */
    private void initDateData(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss", Locale.getDefault());
        Date date = new Date(System.currentTimeMillis());
        String data[] = sdf.format(date).split(":");
        for (int i=Integer.parseInt(data[0]);i>1900;i--){
            years.add(String.valueOf(i));
        }
        months.addAll(Arrays.asList(zeroPaddedDigits));
        months.add("10");
        months.add("11");
        months.add("12");
        // Days start with the current month's length, so they match the month and year the columns
        // first show.
        days.addAll(daysOf(Integer.parseInt(data[0]),Integer.parseInt(data[1])));
        hours.add("00");
        hours.addAll(Arrays.asList(zeroPaddedDigits));
        // Hours are "00", the nine padded values, then 10 to 23: 24 entries whose index equals the
        // hour.
        for (int i=10;i<24;i++){
            hours.add(String.valueOf(i));
        }
        minutes.add("00");
        minutes.addAll(Arrays.asList(zeroPaddedDigits));
        seconds.add("00");
        seconds.addAll(Arrays.asList(zeroPaddedDigits));
        // One loop fills minutes and seconds together with 10 to 59, giving 60 entries each after
        // "00" and the padded prefix.
        for (int i=10;i<60;i++){
            minutes.add(String.valueOf(i));
            seconds.add(String.valueOf(i));
        }
    }
    /** Rebuilds the day column for the chosen year and month; a day past its end becomes its last day. */
    private void refreshDays(){
        List<String> dayList = daysOf(Integer.parseInt(year),Integer.parseInt(month));
        mDay.setDataList(dayList);
        // With day "31", a switch to month "04" yields a list ending at "30". "31" is missing, so
        // day becomes "30". A day still in the list is kept.
        if (!dayList.contains(day)) day = dayList.get(dayList.size() - 1);
    }

    /**
     * Builds the day strings for month m of year y: the nine padded values, then 10 up to 31, 30,
     * 29 or 28. February gets 9 + 20 = 29 entries when y is divisible by 4, otherwise 9 + 19 = 28.
     * A month outside 1 to 12 gets only "01".."09".
     */
    private List<String> daysOf(int y,int m){
        List<String> list = new ArrayList<>();
        list.addAll(Arrays.asList(zeroPaddedDigits));
        if (m ==1 || m==3 || m==5 || m==7 || m==8 || m==10 || m==12){
            for (int i=10;i<32;i++){
                list.add(String.valueOf(i));
            }
        }
        if (m==4 || m==6 || m==9 || m==11){
            for (int i=10;i<31;i++){
                list.add(String.valueOf(i));
            }
        }
        if (m==2){
            if (y%4 == 0){
                for (int i =10;i<30;i++){
                    list.add(String.valueOf(i));
                }
            }else{
                for (int i =10;i<29;i++){
                    list.add(String.valueOf(i));
                }
            }
        }
        return list;
    }
}
