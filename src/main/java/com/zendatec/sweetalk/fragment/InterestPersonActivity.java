/*
 * Shows a list of users fetched from the server and opens a user's profile when a row is tapped.
 * onCreate sets up the title bar and list, then sends one request for page 1 with relation type
 * "friend". The request callback appends any results to the users list and passes that list to
 * showUsers, which creates the adapter on the first call and only notifies it on later calls. A
 * tap disables the list and onResume enables it again, so further taps are ignored until this
 * screen is back in front.
 */
package com.zendatec.sweetalk.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvotor.activity.Slide.SlideActivity;
import app.download.ApiResponse;
import app.download.RequestManager;
import app.download.TextRequestBuilder;
import com.alvotor.callback.RequestCallback;
import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.activity.APP;
import com.zendatec.sweetalk.entities.SearchUserEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 可能感兴趣的人
 */
public class InterestPersonActivity extends SlideActivity
{
	private ListView listView;
	private SearchUserAdapter adapter;
	/**
	 * Results are appended here, and this same list object is handed to the adapter. It is never
	 * cleared, so each load adds to what is already shown.
	 */
	private List<SearchUserEntity> users = new ArrayList<SearchUserEntity>();
	private int page = 1;
	private String relationType = "friend";
	private View loadingView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_interest_person);
		setupTitleBar();
		listView = (ListView) findViewById(R.id.lv_interest_person_list);
		loadingView = findViewById(R.id.loading);
		loadInterestUsers();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Disabled before the profile screen starts. It stays disabled until onResume
				// runs, so a quick second tap cannot open a second profile.
				listView.setEnabled(false);
				if (users != null)
				{
					// position indexes straight into users, so the adapter's rows must be in the
					// same order as this list.
					Intent intent = APP.getInstance().getUserInfoIntent(users.get(position).custId);
					startActivity(intent);
				}
			}
		});
	}

	private void setupTitleBar()
	{
		ImageView backView = (ImageView) findViewById(R.id.backNavIV);
		TextView titleView = (TextView) findViewById(R.id.middleTextView);
		titleView.setText(R.string.maybe_interest_person);
		backView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				InterestPersonActivity.this.finish();
				APP.playExitAnimation(InterestPersonActivity.this);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		listView.setEnabled(true);
	}

	private void showUsers(List<SearchUserEntity> users)
	{
		// The first call creates and attaches the adapter. Later calls only notify it of changes,
		// because the list object it was given has grown in place.
		if (null == adapter)
		{
			adapter = new SearchUserAdapter(this, users);
			listView.setAdapter(adapter);
		}
		else
		{
			adapter.notifyDataSetChanged();
		}
	}

	private void loadInterestUsers()
	{
		loadingView.setVisibility(View.VISIBLE);
		InterestPersonRequest request = new InterestPersonRequest(page, relationType);
		request.setUseCache(false);
		RequestManager.getInstance().submitUrl(new TextRequestBuilder(null, request).setPriority(0), new RequestCallback()
		{
			@Override
			public void onSuccess(ApiResponse request, boolean success, String errorMessage)
			{
				// The response can arrive after the screen has closed. Its views are touched only
				// while the activity still exists.
				if (!InterestPersonActivity.this.isActivityDestroyed())
				{
					InterestPersonRequest.InterestPersonResult list = ((InterestPersonRequest) request).getResult();
					if (null != list && list.code == ApiResponse.CODE_SUCCESS)
					{
						// An empty result leaves the list as it is. If nothing has loaded yet, no
						// adapter is created.
						if (list.list.size() > 0)
						{
							users.addAll(list.list);
							showUsers(users);
						}
					}
					// The spinner is hidden after any response, including one whose code is not
					// CODE_SUCCESS.
					loadingView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(boolean fromCache, String errmsg)
			{
				if (!InterestPersonActivity.this.isActivityDestroyed())
				{
					loadingView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onProgress(long max, long progress)
			{

			}

		});
	}
}
