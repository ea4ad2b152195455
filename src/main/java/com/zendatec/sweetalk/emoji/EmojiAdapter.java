/*
 * Pages the emoji set into a ViewPager at 21 emojis per page. getCount derives the page count from
 * the EmojiData total. instantiateItem copies that page's slice into an array, inflates a grid
 * layout and binds the slice through EmojiGridAdapter. It then adds the page to the pager and
 * attaches an EmojiClickListener holding this adapter. destroyItem removes the view the pager
 * hands back, which isViewFromObject matches by identity.
 */
package com.zendatec.sweetalk.emoji;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendatec.sweetalk.R;
import com.zendatec.sweetalk.widget.MyGridView;

public class EmojiAdapter extends PagerAdapter{
	private Context context;
	private LayoutInflater inflater;
	EmojiSource source;

	public EmojiAdapter(Context context, EmojiSource source) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.source = source;
	}

	@Override
	public int getCount() {
		int emojiNum = (new EmojiData()).getEmojiCount();
		// 21 emojis per page
		int pageCount = (emojiNum - 1 + 21) / 21;
		return pageCount;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup parent, int position) {
		EmojiData emöjiData = new EmojiData();
		int emojiCount = emöjiData.getEmojiCount();
		ViewPager viewPager = (ViewPager) parent;
		int startEmoji = position * 21;
		// The end index is clamped to the total, so the last page may be short: with 45 emojis,
		// page 2 covers indices 42 to 44.
		int endEmoji = (position + 1) * 21 < emojiCount ? (position + 1)
				* 21
				: emojiCount;
		EmojiData[] emojies = new EmojiData[endEmoji - startEmoji];
		if (emojiCount > position * 21) {
			int j = 0;
			// i walks the global emoji indices while j fills the page array from 0.
			for (int i = position * 21; i < endEmoji; i++) {
				emojies[j] = emöjiData.getEmoji(i);
				j++;
			}
		}
		View view = inflater.inflate(R.layout.layout_emoji_grid, null);
		MyGridView gridView = (MyGridView) view.findViewById(R.id.emoji_grid);
		gridView.setAdapter(new EmojiGridAdapter(context, emojies));
		// The page must be added to the pager and also returned, so that isViewFromObject and
		// destroyItem can match it later.
		viewPager.addView(view);

		gridView.setOnItemClickListener(new EmojiClickListener(this));
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
}
