/*
 * Searches for points of interest near a coordinate passed in through the intent extras
 * "lLatitude" and "lLongitude", using the AMap PoiSearch service, and lists the hits. searchPoi
 * builds a query from the search box text and starts it asynchronously, keeping the query in a
 * field. onPoiSearched, the callback registered on this activity, accepts a result only if it
 * carries an equal query, and then swaps the list adapter. A back press hides the soft keyboard
 * and then posts a finish step 300 ms later.
 */
package com.zendatec.sweetalk.map;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;
import java.util.List;

import y5.PoiResultAdapter;

public class SearchAddressResultActivity extends Activity implements PoiSearch.OnPoiSearchListener {

	/**
	 * Input method service, fetched in onCreate before any view exists and used later by
	 * hideKeyboard.
	 */
	private InputMethodManager imm;
	EditText searchEditText;
    ImageView closeButton;
	
	private Button confirmButton;
	private ListView resultList;
	protected ArrayList<PoiItem> items = new ArrayList<PoiItem>();
	private PoiResult poiResult; // poi返回的结果
	private PoiSearch.Query query;// Poi查询条件类
	private PoiSearch poiSearch;// POI搜索
	List<PoiItem> pois;
	/**
	 * Centre of the search circle. If the intent lacks the extra it stays 0, so the search then
	 * centres on latitude 0, longitude 0.
	 */
	private double latitude = 0;
	private double longitude = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imm=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		this.setContentView(R.layout.activity_search_address_result);
		// Registered with APP here and removed again in onDestroy.
		APP.addActivity(this);
		initViews();
		bindListeners();
	}
	private void initViews(){
		latitude = getIntent().getDoubleExtra("lLatitude", 0);
		longitude = getIntent().getDoubleExtra("lLongitude", 0);
		confirmButton = (Button)findViewById(R.id.confirm_button);
		closeButton = (ImageView)findViewById(R.id.search_close_iv);
		resultList = (ListView)findViewById(R.id.talk_list);
		searchEditText = (EditText)findViewById(R.id.searchEditText);
	}

	private void bindListeners(){
		searchEditText.addTextChangedListener(new SearchTextWatcher(this));
		
		closeButton.setOnClickListener(new CloseClickListener(this));
		confirmButton.setOnClickListener(new ConfirmClickListener(this));		
		
		resultList.setOnItemClickListener(new PoiItemClickListener(this));
		
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		closeWithDelay();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		APP.removeActivity(this);
	}
	
	// 隐藏软键盘
    private void hideKeyboard() {
    	 // Pan mode makes the window shift rather than resize while the keyboard changes.
    	 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
    	 if (imm.isActive()) {                  
             imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
         }
    }
    
    final void closeWithDelay() {
    	hideKeyboard();
    	// The keyboard is hidden first, and the finish step runs 300 ms later on a Handler bound
    	// to the calling thread's looper, here the main thread.
    	new Handler().postDelayed(new FinishRunnable(this), 300 );        	
    }
    
/**
     * 开始进行poi搜索
     */
    protected void searchPoi() {
        // The query is kept in a field because onPoiSearched compares each result's query against
        // it. A new search replaces it, so replies to older searches fail that check and are
        // ignored.
        query = new PoiSearch.Query(searchEditText.getText().toString(), "", "");// 第一个参数表示搜索字符串，第二个参数表示poi搜索类型，第三个参数表示poi搜索区域（空字符串代表全国）
        query.setPageSize(15);// 设置每页最多返回多少条poiitem
        query.setPageNum(0);//设置查询页码
        // A fresh PoiSearch is built for each call, with this activity as its listener.
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.setBound(new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), 2000, true));// 设置搜索区域为以该点为圆心，其周围2000米范围
        poiSearch.searchPOIAsyn();// 异步搜索
    }


    @Override
	public void onPoiItemSearched(PoiItem item, int errorCode) {
		
	}
	@Override
	public void onPoiSearched(PoiResult result, int errorCode) {
		  // Any code but 1000 (success) is dropped without feedback and the list stays as it was.
		  if (errorCode == 1000) {
	            if (result != null && result.getQuery() != null) {  // 搜索poi的结果
	                if (result.getQuery().equals(query)) {  // 是否是同一条
	                    poiResult = result;
	                    pois = poiResult.getPois();// 取得poiitem数据
	                    poiResult.getSearchSuggestionCitys();// 当搜索不到poiitem数据时，会返回含有搜索关键字的城市信息
	                    // An empty result clears the previous adapter and its rows.
	                    if (pois != null && pois.size() > 0) {
	                    	PoiResultAdapter adpter = new PoiResultAdapter(this, pois);
	                    	resultList.setAdapter(adpter);
	                    } else {
	                    	resultList.setAdapter(null);
	                    }
	                }
	            }
		  }
	}
}
