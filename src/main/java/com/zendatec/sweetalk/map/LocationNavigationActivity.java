/*
 * Shows a map centred on a destination passed in the launching Intent (mineLat and mineLng
 * strings, plus address and name), then hands that destination to an external navigation app.
 * onCreate reads the extras, and init sets up the AMap and registers this activity as its location
 * source. The first successful fix in onLocationChanged records the device position, moves the
 * camera, stops updates and shows the navigation panel. The navigation button opens a menu sheet
 * whose choice comes back as a PacketType event and is relayed after 100 ms through
 * LocationHandler, which starts Google Maps or Gaode Map, or shows a toast if the app is missing.
 */
package com.zendatec.sweetalk.map;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.alvotor.activity.Slide.SlideActivity;
import com.alvotor.ui.ASWButton;
import com.alvotor.ui.ASWTextView;
import com.zendatec.sweetalk.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import userprofile.PacketType;
import menu.MenuSheet;
import toast.ToastUtils;
import navigation.MapAppHelper;

public class LocationNavigationActivity extends SlideActivity
		implements LocationSource, AMapLocationListener {

	private static final int DEFAULT_ZOOM = 12;

	/* UI components */
	private MapView mapView;
	private AMap aMap;
	/**
	 * Destination pin, null until showMineMarker creates it.
	 */
	private Marker marker;
	private LinearLayout naviLayout;
	private ASWButton naviButton;
	private ASWTextView addressTextView;
	private ASWTextView nameTextView;
	/* Location state */
	private String address;
	private String placeName;
	/**
	 * Device position from the first good fix; it stays 0.0 until then, and Google navigation
	 * takes it as the origin.
	 */
	private double currentLatitude = 0.0D;
	private double currentLongitude = 0.0D;
	/**
	 * Destination parsed from the Intent; it stays 0.0 unless both extras are non-empty.
	 */
	private double mineLatitude = 0.0D;
	private double mineLongitude = 0.0D;
	/* Location source state */
	private OnLocationChangedListener locationListener;
	private AMapLocationClient locationClient;
	private AMapLocationClientOption locationOption;
	/**
	 * Set just before the activity finishes itself, from the back arrow or the back key.
	 */
	public boolean finishRequested = false;
	/**
	 * Holds the activity only through a weak reference, so messages delayed by intEventBus do not
	 * keep a destroyed activity alive.
	 */
	private final LocationHandler handler = new LocationHandler(this);

	/**
	 * These static accessors let the nested static LocationHandler read private state of the
	 * activity it references.
	 */
	public static void finishActivity(LocationNavigationActivity activity) {
		activity.markFinishAndExit();
	}

	public static double getCurrentLatitude(LocationNavigationActivity activity) {
		return activity.currentLatitude;
	}

	public static double getCurrentLongitude(LocationNavigationActivity activity) {
		return activity.currentLongitude;
	}

	public static double getMineLatitude(LocationNavigationActivity activity) {
		return activity.mineLatitude;
	}

	public static double getMineLongitude(LocationNavigationActivity activity) {
		return activity.mineLongitude;
	}

	/**
	 * Adds the pin at most once, because later calls see a non-null marker. setPosition right
	 * after setPositionByPixels ties the pin to the destination coordinates instead of the screen
	 * centre.
	 */
	private void showMineMarker() {
		if (this.marker == null) {
			this.marker = this.aMap
					.addMarker(
							(new MarkerOptions()).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_mark)).draggable(false));
			this.marker.setPositionByPixels(this.mapView.getWidth() / 2, this.mapView.getHeight() / 2);
			this.marker.setPosition(new LatLng(this.mineLatitude, this.mineLongitude));
			this.marker.showInfoWindow();
		}

	}

	private void markFinishAndExit() {
		this.finishRequested = true;
		this.finish();
	}

	private void bindClickListeners() {
		findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LocationNavigationActivity.finishActivity(LocationNavigationActivity.this);
			}
		});
		this.naviButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LocationNavigationActivity.this.showNaviChooser();
			}
		});
	}

	/**
	 * Enabling the my-location layer makes AMap call activate on this source, which starts the
	 * location client.
	 */
	private void enableMyLocation() {
		this.aMap.setLocationSource(this);
		this.aMap.getUiSettings().setMyLocationButtonEnabled(true);
		this.aMap.setMyLocationEnabled(true);
		this.showMineMarker();
	}

	/**
	 * Needs addressTextView, nameTextView and mapView assigned first, as onCreate does before
	 * calling it.
	 */
	private void init() {
		if (this.aMap == null) {
			this.aMap = this.mapView.getMap();
			this.aMap.getUiSettings().setZoomControlsEnabled(false);
			MyLocationStyle style = new MyLocationStyle();
			style.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_point));
			// Fully transparent stroke and fill hide the accuracy circle, leaving only the icon.
			style.strokeColor(Color.argb(0, 0, 0, 0));
			style.radiusFillColor(Color.argb(0, 0, 0, 0));
			style.strokeWidth(0.0F);
			this.aMap.setMyLocationStyle(style);
			this.enableMyLocation();
		}

		this.naviLayout = (LinearLayout) this.findViewById(R.id.navi_layout);
		this.addressTextView.setText(this.address);
		this.nameTextView.setText(this.placeName);
		// onCreate turns a null address into an empty string, so this hides the line whenever no
		// address was supplied.
		if (TextUtils.isEmpty(this.address)) {
			this.addressTextView.setVisibility(View.GONE);
		}

		ASWTextView titleView = (ASWTextView) this.findViewById(R.id.middleTextView);
		titleView.setText(this.getResources().getString(R.string.action_location));
		// Must be assigned before bindClickListeners, which attaches the navigation click handler
		// to it.
		this.naviButton = (ASWButton) this.findViewById(R.id.navi_button);
	}

	/**
	 * Entry order matters: LocationHandler treats code 0 as Google Maps and 1 as Gaode Map,
	 * matching positions 0 and 1 here. The 54 passed to MenuSheet is the value intEventBus filters
	 * on.
	 */
	public void showNaviChooser() {
		ArrayList<String> list = new ArrayList<String>();
		list.add(this.getString(R.string.google_map));
		list.add(this.getString(R.string.gaode_map));
		MenuSheet.show(this, 54, list);
	}

	/**
	 * The client is created and started only when none exists. It runs in high-accuracy mode and
	 * reports to onLocationChanged.
	 */
	@Override
	public void activate(OnLocationChangedListener listener) {
		this.locationListener = listener;
		if (this.locationClient == null) {
			this.locationClient = new AMapLocationClient(this);
			this.locationOption = new AMapLocationClientOption();
			this.locationClient.setLocationListener(this);
			this.locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
			this.locationClient.setLocationOption(this.locationOption);
			this.locationClient.startLocation();
		}

	}

	/**
	 * Stops and releases the client and nulls it, so a later activate builds a new one.
	 */
	@Override
	public void deactivate() {
		this.locationListener = null;
		if (this.locationClient != null) {
			this.locationClient.stopLocation();
			this.locationClient.onDestroy();
		}

		this.locationClient = null;
	}

	/**
	 * Runs on the main thread. Only events whose minor is 54 are handled, and the major value
	 * becomes the LocationHandler message code, sent after 100 ms.
	 */
	@Subscribe(
			threadMode = ThreadMode.MAIN
	)
	public void intEventBus(PacketType intEvent) {
		if (intEvent != null) {
			if (intEvent.minor == 54) {
				this.handler.sendEmptyMessageDelayed(intEvent.major, 100L);
			}

		}
	}

	@Override
	public void onBackPressed() {
		this.markFinishAndExit();
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated instance closes at once rather than being rebuilt, so the Intent is read
		// only on a fresh launch.
		if (savedInstanceState != null) {
			this.finish();
		} else {
			this.setContentView(R.layout.activity_map_navigation);
			// A non-numeric value here makes Double.parseDouble throw NumberFormatException.
			if (!TextUtils.isEmpty(this.getIntent().getStringExtra("mineLng"))
					&& !TextUtils.isEmpty(this.getIntent().getStringExtra("mineLat"))) {
				this.mineLongitude = Double.parseDouble(this.getIntent().getStringExtra("mineLng"));
				this.mineLatitude = Double.parseDouble(this.getIntent().getStringExtra("mineLat"));
			}

			this.address = this.getIntent().getStringExtra("address");
			this.placeName = this.getIntent().getStringExtra("name");
			if (TextUtils.isEmpty(this.address)) {
				this.address = "";
			}

			if (TextUtils.isEmpty(this.placeName)) {
				this.placeName = "";
			}

			this.addressTextView = (ASWTextView) this.findViewById(R.id.addressTV);
			this.nameTextView = (ASWTextView) this.findViewById(R.id.nameTV);
			this.mapView = (MapView) this.findViewById(R.id.get_now_addresss_map_view);
			// MapView must receive onCreate before init calls getMap.
			this.mapView.onCreate(savedInstanceState);
			this.init();
			this.bindClickListeners();
			// The check avoids registering twice, which EventBus rejects with an exception.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}

		}
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		this.deactivate();
		if (this.mapView != null) {
			this.mapView.onDestroy();
			this.mapView = null;
		}

		super.onDestroy();
	}

	/**
	 * Ignores null fixes, fixes with a non-zero error code and fixes arriving after deactivate. A
	 * good fix records the device position and moves the camera to the destination, not the
	 * device, at zoom 18 with a 30-degree tilt. It then stops updates, so the navigation panel
	 * appears only once a position is known.
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (this.locationListener != null && amapLocation != null
				&& amapLocation.getErrorCode() == 0) {
			this.locationListener.onLocationChanged(amapLocation);
			this.currentLatitude = amapLocation.getLatitude();
			this.currentLongitude = amapLocation.getLongitude();
			CameraUpdate update = CameraUpdateFactory
					.newCameraPosition(new CameraPosition(new LatLng(this.mineLatitude, this.mineLongitude), 18.0F, 0.0F, 30.0F));
			this.aMap.moveCamera(update);
			this.showMineMarker();
			this.locationClient.stopLocation();
			this.naviLayout.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onPause() {
		this.mapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		this.mapView.onResume();
		super.onResume();
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages are handled on the
	 * main looper.
	 */
	public static class LocationHandler extends Handler {
		private final WeakReference<LocationNavigationActivity> activityRef;

		public LocationHandler(LocationNavigationActivity activity) {
			this.activityRef = new WeakReference<LocationNavigationActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// A message arriving after the activity has been collected is dropped.
			LocationNavigationActivity activity = this.activityRef.get();
			if (activity != null) {
				switch (msg.what) {
					case 0:
						// Google Maps gets the current fix as origin and the destination; Gaode
						// Map below gets only the destination.
						if (MapAppHelper.isAppInstalled(activity.getApplicationContext(), "com.google.android.apps.maps")) {
							MapAppHelper
									.openGoogleMapNavigation(LocationNavigationActivity.getCurrentLatitude(activity), LocationNavigationActivity.getCurrentLongitude(activity),
											LocationNavigationActivity.getMineLatitude(activity), LocationNavigationActivity.getMineLongitude(activity), activity);
						} else {
							ToastUtils.show(activity, R.string.uninstall_google_map);
						}
						break;
					case 1:
						if (MapAppHelper.isAppInstalled(activity, "com.autonavi.minimap")) {
							MapAppHelper.openGaodeMapNavigation(LocationNavigationActivity.getMineLatitude(activity), LocationNavigationActivity.getMineLongitude(activity), activity);
						} else {
							ToastUtils.show(activity, R.string.uninstall_gaode_map);
						}
				}
			}

		}
	}
}
