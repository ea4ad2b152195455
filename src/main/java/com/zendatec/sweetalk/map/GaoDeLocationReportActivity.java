/*
 * Lets the user pick a location on a map and return it to the caller. onCreate calls
 * startLocating, which checks location providers and runtime permission before wiring the views.
 * The first layout pass then configures the map, which triggers a single location fix. The first
 * camera stop after the fix runs a nearby POI search, whose results fill the list. Typing while
 * the keyboard is up runs keyword searches instead, and tapping a row recenters the map. The send
 * button puts the chosen coordinates, address and name in the result Intent.
 */
package com.zendatec.sweetalk.map;

import app.util.ScreenUtils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.popup.DialogBuilder;
import y5.PoiItemWrapper;
import y5.PoiResultAdapter;

/**
 * Serves as its own location source and handles map, camera, POI search and click callbacks. Most
 * steps are driven by these callbacks rather than by direct calls.
 */
public class GaoDeLocationReportActivity extends SlideActivity implements
        LocationSource, AMapLocationListener, AMap.OnInfoWindowClickListener, AMap.OnMapLoadedListener, View.OnClickListener, AMap.OnCameraChangeListener, PoiSearch.OnPoiSearchListener, AMap.InfoWindowAdapter {

    /**
     * Zoom applied once when the first location fix arrives.
     */
    private static final int ZOOM_LEVEL = 16;

    /**
     * Set just before opening a settings screen, so that onActivityResult retries startLocating
     * only for a launch made by this activity.
     */
    private boolean pendingPermissionCheck = false;

    private EditText searchEditText;
    private View searchLayout;
    private ASWTextView cancelSearchView;
    private View clearView;
    private ListView resultListView;
    private ASWButton sendButton;

    private MapView mapView;
    private AMap aMap;
    private LocationSource.OnLocationChangedListener locationListener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;

    // 缓存所有获取到的POi数据对象
    private ArrayList<PoiItemWrapper> searchResults;
    // 搜索附近的
    private ArrayList<PoiItemWrapper> nearbyResults;
    // POI 数据的适配器
    private PoiResultAdapter resultAdapter;

    /**
     * Row currently marked as chosen. The send button does nothing while this is null.
     */
    private PoiItemWrapper selectedItem;

    /**
     * Coordinates that the send button returns. They come from the location fix, then the first
     * camera stop, then any tapped row.
     */
    private double latitude = 0, longitude = 0;

    /**
     * cityCode starts as the location fix's city and is then overwritten by each nearby result's
     * city. It is the city passed to nearby queries.
     */
    private String cityCode = "", cityCodeAlt = "'";

    private PoiSearch.Query poiQuery;
    private PoiSearch poiSearch;
    /**
     * Center of the 1000 m nearby search. Until it is set, searchPoi only hides the loading
     * indicator.
     */
    private LatLonPoint searchCenter;

    // 地图中心标识
    private Marker centerMarker;

    // 软键盘是否弹出
    private boolean keyboardShown = false;

    /**
     * mapHeight is the search layout's height at its first layout pass, taken as the height with
     * no keyboard shown. lastHeight is the height at the previous pass.
     */
    private int mapHeight;
    private int lastHeight;

    /**
     * Name and address sent back. They come from the location fix or from the tapped row's title
     * and snippet.
     */
    private String poiName, address;

    /**
     * Keeps the nearby search to the first camera stop only.
     */
    private boolean initialCameraDone = false;

    /**
     * Must run before setupListeners, which dereferences these views. It is called only once
     * location access is available.
     */
    private void init()
    {
        searchEditText = (EditText) findViewById(R.id.searchEditText);
        cancelSearchView = (ASWTextView)findViewById(R.id.cancelSearchTV);
        searchLayout = findViewById(R.id.searchLL);
        clearView = findViewById(R.id.clearIV);
        resultListView = (ListView) findViewById(R.id.listView);
        sendButton = (ASWButton) findViewById(R.id.sendBtn);
        sendButton.setOnClickListener(this);
    }

    /**
     * Creates the marker at most once. Later moves only change its position.
     */
    private void showCenterMarker()
    {
        if( centerMarker == null) {
            MarkerOptions options = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_mark))
                    .draggable(false);
            centerMarker = aMap.addMarker(options);
            // Placed at the map view's pixel center first, then given the current coordinates.
            centerMarker.setPositionByPixels(mapView.getWidth() / 2, mapView.getHeight() / 2);
            centerMarker.setPosition(new LatLng(latitude, longitude));
            centerMarker.showInfoWindow();
        }
    }

    private void closeActivity()
    {
        finish();
    }

    /**
     * Checks location access before any views are wired. If providers or permission are missing it
     * returns early and leaves onRequestPermissionsResult or onActivityResult to finish the setup.
     */
    private void startLocating() {

        LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // With both GPS and network providers off no fix is possible, so the user is sent to the
        // system location settings.
        if( !gpsEnabled && !networkEnabled) {
            //没有可用的位置提供器
            showLocationSettingsDialog();
            return;
        }

        // 如果系统版本大于等于6.0，则检查运行时权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either fine or coarse permission is enough. The request goes out only when both are
            // missing.
            if (ContextCompat.checkSelfPermission(GaoDeLocationReportActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(GaoDeLocationReportActivity.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(GaoDeLocationReportActivity.this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        ScreenUtils.RQC_PERMISSION_ACCESS_LOCATION);
                return;
            }
        }

        // From here the first layout pass of the search layout builds the map. That in turn starts
        // location via activate.
        init();
        setupListeners();
        showLoading(getString(R.string.loading));
    }

    private void setupListeners()
    {
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });

        // This listener fires on every layout pass. The first pass sets up the map, and later
        // passes detect the soft keyboard from height changes.
        searchLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // aMap is still null only on the first pass, so the map style and listeners are
                // set exactly once.
                if( aMap == null)
                {
                    // Do initialization once
                    mapHeight = searchLayout.getHeight();
                    aMap = mapView.getMap();
                    // 隐藏地图放大缩小图标
                    aMap.getUiSettings().setZoomControlsEnabled(false);
                    MyLocationStyle style = new MyLocationStyle();
                    style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point));
                    style.strokeColor(Color.argb(0, 0, 0, 0));
                    style.radiusFillColor(Color.argb(0, 0, 0, 0));
                    style.strokeWidth(0f);
                    aMap.setMyLocationStyle(style);
                    // Setting this as the location source makes the map call activate, which
                    // starts the location client.
                    bindMapListeners();
                    return;
                }

                // The layout shrinks while the keyboard is up. For example, with mapHeight 1200
                // and a new height of 700 the keyboard counts as shown.
                int newHeight = searchLayout.getHeight();

                if( newHeight < mapHeight) {
                    // 软键盘
                    if( !keyboardShown) {
                        cancelSearchView.setVisibility(View.VISIBLE);
                    }
                    keyboardShown = true;

                    // Rebinds the search list only when the height actually changed since the last
                    // pass.
                    if( newHeight != lastHeight) {
                        if( resultAdapter != null) {
                            resultAdapter.updateData(searchResults);
                        }
                    }
                } else {
                    // 软键盘隐藏
                    if( keyboardShown) {
                        cancelSearchView.setVisibility(View.GONE);

                        // 搜索框为空时恢复附近列表
                        if( TextUtils.isEmpty(searchEditText.getText().toString())) {
                            if( resultAdapter != null) {
                                resultAdapter.updateData(nearbyResults);
                            }
                        }
                    }

                    keyboardShown = false;
                }

                lastHeight = newHeight;
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon is shown only while the box has text.
                String text = searchEditText.getText().toString();
                if (TextUtils.isEmpty(text)) {
                    clearView.setVisibility(View.GONE);
                } else {
                    clearView.setVisibility(View.VISIBLE);
                }

                // Drops the selection only if it belongs to the old search results. A selected
                // nearby row stays selected.
                if (selectedItem != null && searchResults.contains(selectedItem)) {
                    selectedItem.selected = false;
                    selectedItem = null;
                }
                // Old keyword results are discarded before each new search, so the list never
                // mixes queries.
                searchResults.clear();

                if (resultAdapter != null) {
                    // 搜索内容清除时，如果在搜索状态，显示空列表；否则显示附近列表
                    if (keyboardShown) {
                        resultAdapter.updateData(searchResults);
                    } else {
                        resultAdapter.updateData(nearbyResults);
                    }
                }

                // searchPoi picks a keyword or nearby query from keyboardShown, not from the text
                // passed in.
                if (text.length() > 0) {
                    searchPoi(text);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });

        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tapping the already selected row changes nothing.
                if( selectedItem == resultAdapter.getItem(position)) {
                    return;
                }

                if( selectedItem != null)
                {
                    selectedItem.selected = false;
                }

                PoiItemWrapper temp = (PoiItemWrapper) resultAdapter.getItem(position);
                temp.selected = true;
                selectedItem = temp;

                LatLonPoint llp = temp.poiItem.getLatLonPoint();
                latitude = llp.getLatitude();
                longitude = llp.getLongitude();
                // Moving the camera fires onCameraChange, which also moves the marker.
                // onCameraChangeFinish returns early by now, so no new nearby search starts.
                centerMarker.setPosition(new LatLng(latitude, longitude));
                LatLng latLng = new LatLng(latitude, longitude);
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
                // Redraws rows so that the selected flags just changed are shown.
                resultAdapter.notifyDataSetChanged();

                //POI名称
                GaoDeLocationReportActivity.this.poiName = selectedItem.poiItem.getTitle();
                //POI地址
                GaoDeLocationReportActivity.this.address = selectedItem.poiItem.getSnippet();

                hideKeyboard();
            }
        });
    }

    /**
     * Handles refused permission. It does nothing once destroyed, and closes with a fade when the
     * app is not in the foreground, since no dialog can be shown then.
     */
    private void showPermissionDeniedDialog()
    {
        if( isActivityDestroyed()) {
            return;
        }

        if( !APP.isForeground) {
            finish();
            overridePendingTransition(R.anim.fade_out, R.anim.fade_in);
        }
        else {
            String content = getString(R.string.access_location_content);

            DialogBuilder.getInstance().show(this, getString(R.string.access_location), content,
                    getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                        @Override
                        public void onClick(int which) {
                            // Button 1 opens this app's settings page and arms
                            // pendingPermissionCheck so the check runs again on return. Any other
                            // choice closes the screen.
                            if( which == 1) {
                                pendingPermissionCheck = true;
                                Intent localIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", GaoDeLocationReportActivity.this.getPackageName(), null);
                                localIntent.setData(uri);
                                startActivityForResult(localIntent, ScreenUtils.RQC_PERMISSION_ACCESS_LOCATION);
                            }
                            else {
                                finish();
                            }
                        }
                    });
        }
    }

    /**
     * Same dialog as for refused permission, but button 1 opens the system location settings
     * instead.
     */
    private void showLocationSettingsDialog()
    {
        String content = getString(R.string.access_location_content);

        DialogBuilder.getInstance().show(this, getString(R.string.access_location), content,
                getString(R.string.cancel), 0, getString(R.string.setting), 0, new DialogBuilder.DialogListener() {
                    @Override
                    public void onClick(int which) {
                        if( which == 1) {
                            pendingPermissionCheck = true;
                            Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(locationIntent, ScreenUtils.RQC_PERMISSION_ACCESS_LOCATION);
                        }
                        else {
                            finish();
                        }
                    }
                });
    }

    private void bindMapListeners()
    {
        // Order matters: the location source is set before the location layer is enabled.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 显示定位层


        aMap.setOnMapLoadedListener(this);
        aMap.setOnInfoWindowClickListener(this);
        aMap.setInfoWindowAdapter(this);
        aMap.setOnCameraChangeListener(this);
    }

    /**
     * Both methods return null, so the map draws its default info window for the center marker.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public void onMapLoaded() {
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Fixes that arrive after deactivate (listener null) are ignored.
        if (locationListener != null && aMapLocation != null) {
            // A zero error code is success. Any other code closes the screen, since nothing can be
            // picked without a position.
            if (aMapLocation.getErrorCode() == 0) {
                // 显示系统小蓝点
                locationListener.onLocationChanged(aMapLocation);
                // Seeds the search center, the coordinates and the name and address that the
                // synthetic first row shows.
                cityCode = cityCodeAlt = aMapLocation.getCityCode();
                searchCenter = new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                latitude = aMapLocation.getLatitude();
                longitude = aMapLocation.getLongitude();
                address = aMapLocation.getAddress();
                poiName = aMapLocation.getPoiName();
                sendButton.setVisibility(View.VISIBLE);
                // 改变比例到合适大小
                aMap.moveCamera(CameraUpdateFactory.zoomTo(ZOOM_LEVEL));
                showCenterMarker();
                LatLng latLng = new LatLng(latitude, longitude);
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
                // One fix is enough. Stopping here keeps later fixes from recentering the map over
                // the user's choice.
                locationClient.stopLocation();
            } else {
                // 定位失败，直接finish
                finish();
            }
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem arg0, int arg1) {
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {

        // Hides loading for every response, including failed ones.
        hideLoading();

        // Responses with any code other than 1000 are ignored.
        if (rCode == 1000) {

            if (result != null && result.getQuery() != null) {

                // Only the latest poiQuery is accepted, so a slower earlier search cannot
                // overwrite newer results.
                if (result.getQuery().equals(poiQuery)) {
                    ArrayList<PoiItem> pois = result.getPois();

                    if( pois == null) {
                        return;
                    }

                    // Each accepted response clears the selection. A nearby response then
                    // reselects its synthetic first row.
                    if( selectedItem != null && selectedItem.selected) {
                        selectedItem.selected = false;
                    }

                    selectedItem = null;

                    // For a nearby search, the current location, under its fix name and address,
                    // goes first and preselected, so send works without a tap.
                    if( !keyboardShown) {
                        PoiItem first = new PoiItem("", searchCenter, poiName, address);
                        PoiItemWrapper wrapper = new PoiItemWrapper(first);
                        wrapper.selected = true;
                        nearbyResults.add(wrapper);
                        selectedItem = wrapper;
                    }

                    int lenght = pois.size();

                    for (int i = 0; i < lenght; i++) {
                        PoiItemWrapper wrapper = new PoiItemWrapper(pois.get(i));
                        // Each result overwrites cityCode, so the last POI's city is used by later
                        // nearby queries.
                        cityCode = pois.get(i).getCityCode();

                        if( !keyboardShown) {
                            // 搜索附近的
                            nearbyResults.add(wrapper);
                        } else {
                            searchResults.add(wrapper);
                        }
                    }

                    // The first response creates the adapter on the nearby list and reveals the
                    // list. Later ones just swap data.
                    if (resultAdapter == null) {
                        resultAdapter = new PoiResultAdapter(this, nearbyResults);
                        resultListView.setAdapter(resultAdapter);
                        searchLayout.setVisibility(View.VISIBLE);
                    } else if (searchResults.size() > 0 || keyboardShown) {
                        resultAdapter.updateData(searchResults);
                    } else {
                        resultAdapter.updateData(nearbyResults);
                    }
                }
            }
        }
    }

    /**
     * Sends one asynchronous query of up to 20 results (page 0). Results arrive in onPoiSearched.
     */
    public void searchPoi(String key) {

        // 软键盘没有被拉起，搜索附近的位置
        if( !keyboardShown) {
            // Nearby mode ignores key and searches the whole city, limited by the bound below.
            poiQuery = new PoiSearch.Query("", "", cityCode);
        } else {
            // 拉起软键盘，开始输入内容之后就是开始搜索位置了
            poiQuery = new PoiSearch.Query(key, "", "");
        }

        poiQuery.setPageSize(20);
        poiQuery.setPageNum(0);

        // Without a search center no search runs, and the loading indicator is hidden right away.
        if (searchCenter != null) {
            poiSearch = new PoiSearch(this, poiQuery);
            poiSearch.setOnPoiSearchListener(this);
            if( !keyboardShown) {
                // Only nearby queries get a 1000 m circular bound around searchCenter. Keyword
                // queries have no bound and no city.
                poiSearch.setBound(new PoiSearch.SearchBound(searchCenter, 1000, true));
            }
            poiSearch.searchPOIAsyn();
        }
        else {
            hideLoading();
        }
    }

    /**
     * Called by the map once it is the location source. The client is created only once, with
     * high-accuracy mode.
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        locationListener = listener;
        if (locationClient == null) {
            locationClient = new AMapLocationClient(this);
            locationOption = new AMapLocationClientOption();
            locationClient.setLocationListener(this);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    /**
     * Stops and releases the client and drops the listener. A later activate builds a new client.
     */
    @Override
    public void deactivate() {
        locationListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * Hides the keyboard from the search box's window. The layout listener then sees the height
     * grow and restores the nearby list if the box is empty.
     */
    public void hideKeyboard() {
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mInputMethodManager.isActive()) {
            mInputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Retries startLocating only when a settings screen was opened from one of the dialogs.
        if( requestCode == ScreenUtils.RQC_PERMISSION_ACCESS_LOCATION) {
            if( pendingPermissionCheck) {
                pendingPermissionCheck = false;
                startLocating();
            }
        }
    }

    @Override
    public void onBackPressed() {
        closeActivity();
        super.onBackPressed();
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if( centerMarker != null && cameraPosition != null && cameraPosition.target != null) {
            LatLng temp = cameraPosition.target;
            // A target whose latitude or longitude is zero or negative leaves the marker where it
            // is.
            if( temp.latitude > 0 && temp.longitude > 0) {
                centerMarker.setPosition(new LatLng(temp.latitude, temp.longitude));
            }
        }
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {

        // Only the first camera stop after the center marker exists sets the search centre and
        // starts the nearby search. Later pans move the marker but do not search again.
        if(initialCameraDone || centerMarker == null) {
            return;
        }

        initialCameraDone = true;

        // Adopts the settled camera target as both the search center and the coordinates to send.
        LatLng temp = cameraPosition.target;
        searchCenter = new LatLonPoint(temp.latitude, temp.longitude);
        latitude = temp.latitude;
        longitude = temp.longitude;
        centerMarker.setPosition(new LatLng(latitude, longitude));

        searchPoi("");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.sendBtn:
                // Sends only when a row is selected and a name is known. The extras are
                // locationlng, locationlat, addr and name, returned with RESULT_OK.
                if (selectedItem != null && !TextUtils.isEmpty(poiName)) {
                    Intent intent = new Intent();
                    intent.putExtra("locationlng", longitude);
                    intent.putExtra("locationlat", latitude);
                    intent.putExtra("addr", address);
                    intent.putExtra("name", poiName);

                    setResult(RESULT_OK, intent);
                    closeActivity();
                }
                break;

            case R.id.cancelTV:
                closeActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 被系统重建时直接结束
        if (savedInstanceState != null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_gaodemap);

        searchResults = new ArrayList<PoiItemWrapper>();
        nearbyResults = new ArrayList<PoiItemWrapper>();

        View cancelBtn = findViewById(R.id.cancelTV);
        cancelBtn.setOnClickListener(this);

        mapView = (MapView) findViewById(R.id.map);
        // savedInstanceState is always null here because of the early return above.
        mapView.onCreate(savedInstanceState);// 此方法必须重写

        // The map view exists before location setup begins, which the first layout pass depends
        // on.
        startLocating();
    }

    /**
     * Detaches the map callbacks so no further camera or load events reach the finished activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (aMap != null) {
            aMap.setOnMapLoadedListener(null);
            aMap.setOnInfoWindowClickListener(null);
            aMap.setOnCameraChangeListener(null);
            aMap.setOnMapTouchListener(null);
            aMap = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    /**
     * Location stops whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        deactivate();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Forwards state to the map view, although a recreated activity closes itself in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Any single granted permission counts. It then runs the same setup that startLocating runs
     * when permission was already held.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if( requestCode == ScreenUtils.RQC_PERMISSION_ACCESS_LOCATION) {
            boolean permitted = false;
            for( int i = 0; i < permissions.length; ++i) {
                if( grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    permitted = true;
                    break;
                }
            }
            if( permitted) {
                init();
                setupListeners();
                showLoading(getString(R.string.loading));
            }
            else {
                showPermissionDeniedDialog();
            }
        }
    }
}
