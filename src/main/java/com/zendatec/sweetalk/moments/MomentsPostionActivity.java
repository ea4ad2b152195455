/*
 * Lets the user pick a location to attach to a moment and returns it to the caller. Startup first
 * checks that GPS is on and that fine location is granted, detouring through settings dialogs or a
 * permission request as needed and rechecking on return. Once both checks pass, it takes a single
 * location fix and then runs a nearby POI search around it. The results are listed after a
 * preselected "don't show position" row and optional city and current-POI rows. Tapping a row
 * confirms at once and finishes with that row's title in the "address" extra. A failed fix or a
 * failed search closes the screen.
 */
package com.zendatec.sweetalk.moments;

import app.util.ScreenUtils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;
import java.util.List;

import toast.ToastUtils;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.popup.DialogBuilder;
import y5.PoiItemWrapper;
import y5.PoiResultAdapter;

public class MomentsPostionActivity extends SlideActivity implements View.OnClickListener, PoiSearch.OnPoiSearchListener {

    /**
     * Rebuilt on each successful search; its row 0 is the hidden-position entry.
     */
    private PoiResultAdapter poiAdapter;
    public AMapLocationListener locationListener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;

    /**
     * Latitude and longitude stay 0.0 until a fix or a row tap sets them; onClick treats a zero
     * longitude as "no location yet".
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    /**
     * Null until a row is tapped; row 0 sets it to an empty string, any other row to that POI's
     * title.
     */
    private String selectedAddress;
    private ASWTextView rightTextView;

    private String cityCode = "";
    private PoiSearch.Query query;
    private PoiSearch poiSearch;
    /**
     * centerPoint is the search center; currentPoint reuses the same fix as the coordinates of the
     * city and current-POI rows.
     */
    private LatLonPoint centerPoint;
    private LatLonPoint currentPoint;
    //地址列表
    private PoiResult poiResult;
    private List<PoiItem> poiItems;
    private ListView listView;

    /**
     * Starts at 0 to match the hidden-position row, which onPoiSearched builds already selected.
     */
    private int selectedPosition = 0;
    /**
     * Set just before a settings screen is launched, so onActivityResult rechecks location only
     * after that detour.
     */
    private boolean waitingForSettings = false;

    /**
     * Filled from the fix and forced to "" when null or empty, so the rows built from them never
     * carry null text.
     */
    private String locationAddress = "";
    private String poiName = "";
    private String country = "";
    private String city = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated instance closes itself instead of restoring, since none of the location or
        // list state is saved.
        if (savedInstanceState != null) {
            finish();
            return;
        }

        this.setContentView(R.layout.activity_moments_position);

        View backImage = this.findViewById(R.id.backImageView);
        backImage.setOnClickListener(this);

        // 先检查系统定位服务是否开启
        checkLocationAndStart();
    }

    /**
     * Wires the list and the confirm button, then starts a high-accuracy fix. Confirm stays
     * disabled until the first successful fix enables it.
     */
    private void initViewsAndLocate() {
        listView = (ListView) this.findViewById(R.id.listView);
        ASWTextView middleTextView = (ASWTextView) this.findViewById(R.id.middleTextView);
        middleTextView.setText(R.string.action_location);
        rightTextView = (ASWTextView) this.findViewById(R.id.rightTextView);
        rightTextView.setText(R.string.sure);
        rightTextView.setEnabled(false);
        rightTextView.setOnClickListener(this);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the already selected row does nothing. Otherwise the new row's flag and
                // the previous row's flag are both flipped, which keeps exactly one row selected:
                // moving from row 0 to row 3 clears row 0 and sets row 3.
                if (selectedPosition != position) {
                    PoiItemWrapper tempData = (PoiItemWrapper) poiAdapter.getItem(position);
                    tempData.selected = !tempData.selected;
                    PoiItemWrapper lastSelectedData = (PoiItemWrapper) poiAdapter.getItem(selectedPosition);
                    lastSelectedData.selected = !lastSelectedData.selected;
                    LatLonPoint point = tempData.poiItem.getLatLonPoint();
                    latitude = point.getLatitude();
                    longitude = point.getLongitude();
                    poiAdapter.notifyDataSetChanged();
                    // Row 0 is the hidden-position entry, so it gives an empty address.
                    if (position == 0) {
                        selectedAddress = "";
                    } else {
                        selectedAddress = tempData.poiItem.getTitle();
                    }
                    selectedPosition = position;
                    // Selecting a row confirms at once through the same path as the confirm
                    // button.
                    rightTextView.performClick();
                }
            }
        });

        locationListener = new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A null callback is ignored; error code 0 is a successful fix.
                if (aMapLocation != null) {
                    if (aMapLocation.getErrorCode() == 0) {
                        cityCode = aMapLocation.getCityCode();
                        centerPoint = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                        currentPoint = centerPoint;
                        latitude = aMapLocation.getLatitude();
                        longitude = aMapLocation.getLongitude();

                        locationAddress = aMapLocation.getAddress();
                        poiName = aMapLocation.getPoiName();
                        city = aMapLocation.getCity();
                        country = aMapLocation.getCountry();

                        if(TextUtils.isEmpty(locationAddress)) {
                            locationAddress = "";
                        }
                        if(TextUtils.isEmpty(poiName)) {
                            poiName = "";
                        }
                        if(TextUtils.isEmpty(city)) {
                            city = "";
                        }
                        if(TextUtils.isEmpty(country)) {
                            country = "";
                        }

                        // The client is stopped after the first success, so each start produces
                        // one fix and one search.
                        rightTextView.setEnabled(true);
                        locationClient.stopLocation();
                        searchPoi();
                    } else {
                        ToastUtils.show(MomentsPostionActivity.this, R.string.locate_failed);
                        locationClient.stopLocation();
                        MomentsPostionActivity.this.finish();
                    }
                }
            }
        };

        // The loading indicator is hidden in onPoiSearched.
        showLoading(getString(R.string.loading));

        locationClient = new AMapLocationClient(this);
        locationOption = new AMapLocationClientOption();
        locationClient.setLocationListener(locationListener);

        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        locationClient.setLocationOption(locationOption);
        locationClient.startLocation();
    }

    /**
     * Does nothing once the activity is destroyed. If the app is in the background, the screen
     * closes with a fade and no dialog appears. Otherwise button 1 opens this app's details
     * settings page and any other button closes the screen.
     */
    private void showPermissionDeniedDialog() {
        if (isActivityDestroyed()) {
            return;
        }
        if (!APP.isForeground) {
            finish();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        } else {
            String content = getString(R.string.access_location_content);
            DialogBuilder.getInstance().show(this, getString(R.string.access_location),
                    content,
                    getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int which) {
                            if (which == 1) {
                                waitingForSettings = true;
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri packageUri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(packageUri);
                                startActivityForResult(intent, ScreenUtils.LOCATION);
                            } else {
                                finish();
                            }
                        }
                    });
        }
    }

    /**
     * Button 1 opens the system location settings and flags the detour; any other choice closes
     * the screen.
     */
    private void showGpsDisabledDialog() {
        String content = getString(R.string.not_open_gps);
        DialogBuilder.getInstance().show(this, getString(R.string.access_location), content,
                getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        if (which == 1) {
                            waitingForSettings = true;
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, ScreenUtils.LOCATION);
                        } else {
                            finish();
                        }
                    }
                });
    }

    /**
     * Runs on create and again after each return from settings. It can therefore loop through the
     * dialogs until GPS is on and the permission is granted, or until the user cancels. Only the
     * GPS provider is checked. Below API 23 the permission needs no runtime request, so the code
     * goes straight to locating.
     */
    private void checkLocationAndStart() {
        // 先检查系统开关是否开启
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDisabledDialog();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The answer arrives in onRequestPermissionsResult with the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.ACCESS_FINE_LOCATION,
                        },
                        ScreenUtils.LOCATION);
            } else {
                initViewsAndLocate();
            }
        } else {
            initViewsAndLocate();
        }
    }

    /**
     * Searches with an empty keyword and type, limited to the fix's city code, for the first page
     * of 10 results within 5000 m of the fix. Nothing is searched while centerPoint is null. The
     * result arrives asynchronously in onPoiSearched.
     */
    public void searchPoi() {
        //构造PoiSearch对象，需要传入检索请求对象以及查询条件监听对象，详见PoiSearch类的构造方法。
        query = new PoiSearch.Query("", "", cityCode);
        query.setPageSize(10);
        query.setPageNum(0);
        if (centerPoint != null) {
            poiSearch = new PoiSearch(this, query);
            poiSearch.setOnPoiSearchListener(this);
            poiSearch.setBound(new PoiSearch.SearchBound(centerPoint, 5000, true));
            poiSearch.searchPOIAsyn();
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem arg0, int arg1) {
    }

    @Override
    public void onPoiSearched(PoiResult result, int rcode) {
        hideLoading();
        // 1000 is this search API's success code.
        if (rcode == 1000) {
            //检索成功。
            if (result != null && result.getQuery() != null) {
                // Results for any query other than the latest one are ignored.
                if (result.getQuery().equals(query)) {
                    // 是否是同一条
                    poiResult = result;
                    // 取得搜索到的PoiItem
                    poiItems = poiResult.getPois();

                    ArrayList<PoiItemWrapper> wrappers = new ArrayList<>();
                    // The hidden-position row uses coordinates (0, 0) and is preselected, matching
                    // selectedPosition's initial 0.
                    LatLonPoint point = new LatLonPoint(0, 0);

                    PoiItem hiddenPoi = new PoiItem("", point, getResources().getString(R.string.not_show_position), "");
                    PoiItemWrapper hiddenPoiWrapper = new PoiItemWrapper(hiddenPoi);
                    hiddenPoiWrapper.selected = true;
                    wrappers.add(hiddenPoiWrapper);


                    // The city and current-POI rows are added only when their names are non-empty,
                    // so positions shift. With a city, a POI name and 10 results the list holds 13
                    // rows; without either name it holds 11.
                    if (!TextUtils.isEmpty(city)) {
                        PoiItem cityITem = new PoiItem("", currentPoint,
                                city, country);
                        PoiItemWrapper cityItemwrapper = new PoiItemWrapper(cityITem);
                        wrappers.add(cityItemwrapper);
                    }

                    if (!TextUtils.isEmpty(poiName)) {
                        PoiItem currentPoi = new PoiItem("", currentPoint,
                                poiName, locationAddress);
                        PoiItemWrapper currentPoiWrapper = new PoiItemWrapper(currentPoi);
                        wrappers.add(currentPoiWrapper);
                    }

                    int count = poiItems.size();
                    for (int i = 0; i < count; i++) {
                        PoiItemWrapper wrapper = new PoiItemWrapper(poiItems.get(i));
                        wrappers.add(wrapper);
                    }

                    if (poiItems != null) {
                        poiAdapter = new PoiResultAdapter(this, wrappers);
                        listView.setAdapter(poiAdapter);
                    }
                }
            }
        } else {
            // A failed search stops the location client and closes the screen; hideLoading has
            // already run above.
            locationClient.stopLocation();
            MomentsPostionActivity.this.finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ScreenUtils.LOCATION) {
            // Only a return from one of the settings dialogs triggers a recheck; other results
            // with this code are ignored.
            if (waitingForSettings) {
                waitingForSettings = false;
                checkLocationAndStart();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ScreenUtils.LOCATION) {
            // Any granted entry counts as allowed, and only fine location is requested. A denial
            // shows the settings dialog instead.
            boolean allowed = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    allowed = true;
                    break;
                }
            }
            if (allowed) {
                initViewsAndLocate();
            } else {
                showPermissionDeniedDialog();
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.backImageView:
                this.finish();
                break;
            case R.id.rightTextView:
                // A zero longitude means no location. Otherwise the caller gets selectedAddress in
                // the "address" extra with RESULT_OK.
                if (longitude != 0) {
                    Intent intent = new Intent();
                    intent.putExtra("address", selectedAddress);
                    setResult(RESULT_OK, intent);
                    this.finish();
                } else {
                    ToastUtils.show(this, R.string.locate_failed);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is created only once locating starts, so it is null if the screen closed
        // during the GPS or permission checks.
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
    }
}
