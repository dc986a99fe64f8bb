/*
 * Shows a paged list of news for one market code, fetched over the network, with titles coloured
 * by read state kept in SharedPreferences. onViewCreated reads the fragment arguments, builds the
 * views and requests the first page with start "0". requestNews signs the request and hands each
 * response to handleNewsResponse, which appends to newsList, reapplies read states and updates the
 * footer. Tapping an item posts a read message to messageHandler and opens the detail screen.
 * Tapping the footer requests the next page after the last loaded ID, and pull-to-refresh clears
 * the list and reloads from "0".
 */
package com.melberex.finance.m1010.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.m1010.data.NewsResponse;
import com.melberex.finance.m1010.image.NewsUrlBuilder;
import com.melberex.finance.news.storage.NewsDao;
import com.melberex.finance.m1010.ui.NewsDetailViewFA;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class NewsListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
	private ListView listView;
	private ProgressBar progressBar;
	private TextView moreText;
	private SwipeRefreshLayout refreshLayout;
	private View footerView;
	private ActionListener loadingCallback;
	private NewsAdapter adapter;
	private int subTextColor; // 已读新闻标题颜色

	/**
	 * Null until the first successful response, which then becomes the list itself; later pages
	 * are appended to it, and a refresh empties it in place rather than nulling it.
	 */
	private List<NewsResponse.News> newsList;
	private String newsColumn = null; // 新闻栏目

	/**
	 * Holds a single key, "read_news_id", whose value is a comma-joined string of news IDs; it is
	 * opened in onViewCreated.
	 */
	private SharedPreferences readPrefs;

	private int downColor;
	private int upColor;

	/**
	 * These three come from the arguments. When excode is null, no request is ever made:
	 * onViewCreated, onRefresh and the footer tap all check it.
	 */
	String excode;
	String code;
	String nc;
	private NewsDao loader;
	public String oid = ""; // 栏目对应OID
	private String defaultMarkets = "WH|USD,WGJS|XAU,NYMEX|CONC";

	private DecimalFormat[] priceFormats = new DecimalFormat[] {
			Formats.noDecimals, Formats.oneDecimal, Formats.twoDecimals,
			Formats.threeDecimals, Formats.fourDecimals };
	/**
	 * Code 932 comes from onResume, and 931 comes from an item tap with the news ID in msg.obj.
	 */
	final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case (932): {
				if (adapter != null) { // 刷新阅读状态
					applyReadStates();
				}
			}
				break;
			case (931): { // 阅读态
				markNewsRead((String) msg.obj);
			}
				break;
			}
		}
	};

	/**
	 * Appends the ID to a comma-joined string kept in SharedPreferences, unless that whole ID is
	 * already stored.
	 * commit() writes synchronously before returning.
	 */
	public void markNewsRead(String newsID) {
		// Does nothing before the first page has loaded. Example: with "" stored, marking "12"
		// stores ",12"; a later check for "1" wraps it as ",,12," and finds no ",1,", so it is
		// appended too.
		if (adapter != null && newsList != null) {
			String idstr = readPrefs.getString("read_news_id", "");
			if (!("," + idstr + ",").contains("," + newsID + ",")) {
				idstr += ("," + newsID); // 新闻ID
				readPrefs.edit().putString("read_news_id", idstr).commit();
			}
		}
	}

	public synchronized void applyReadStates() {
		// An empty list is skipped. Matching items are set to 1 and the adapter rebinds so the
		// title colours change.
		if (adapter != null && newsList != null && newsList.size() > 0) {
			String idstr = readPrefs.getString("read_news_id", "");

			for (int i = 0; i < newsList.size(); i++) {
				// Same whole-ID match as markNewsRead. This only ever sets state 1 and never
				// clears it, so handleNewsResponse resets every item to 0 before calling here.
				if (("," + idstr + ",").contains("," + newsList.get(i).getNewsID() + ",")) {
					newsList.get(i).setReadState(1);
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		try {
			// If the activity does not implement ActionListener, the ClassCastException is
			// swallowed and loadingCallback stays null.
			loadingCallback = (ActionListener) act;
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.m1010_tab_news_f, parent,
				false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Resources res = getResources();
		subTextColor = res.getColor(R.color.text_color_dark_sub);
		readPrefs = getActivity().getSharedPreferences("prefs_read_news",
				Context.MODE_MULTI_PROCESS);
		// newsColumn must be non-null, because initViews and setTitleStyle call equals on it.
		newsColumn = getArguments().getString("news_column");
		oid = getArguments().getString("oid");
		loader = new NewsDao(this.getActivity(), oid);
		upColor = res.getColor(R.color.up_color);
		downColor = res.getColor(R.color.down_color);
		refreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_container);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeColors(res.getColor(R.color.primary2));
		// Has to run after newsColumn is read, since initViews decides from it whether to add the
		// footer.
		this.initViews(view);

		excode = getArguments().getString("excode");
		if (excode != null) {
			code = getArguments().getString("code");
			nc = getArguments().getString("nc");
			this.requestNews(excode, code, nc, "0");
		}
	}

	/**
	 * Always true, so the adapter uses two view types and treats position 0 as the header row.
	 */
	private boolean isHeaderEnabled() {
		return true;
	}

	/**
	 * Runs at the start of each request: tells the activity via onSuccess and swaps the footer
	 * text for a spinner.
	 */
	private void showLoading() {
		loadingCallback.onSuccess();
		moreText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Ends every request, whether it succeeded or failed. It returns early after onDestroy, which
	 * nulls refreshLayout.
	 */
	private void showLoadResult(String result) {
		if (loadingCallback == null || refreshLayout == null)
			return;
		loadingCallback.onFailure();
		refreshLayout.setRefreshing(false);
		moreText.setText(result);
		moreText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * start is "0" for the first page, or the last loaded news ID for the next page.
	 */
	private void requestNews(final String excode, String code, String nc, final String start) {
		showLoading();
		final String stamp = RequestSigner.getTimestamp(getActivity());
		// The digest covers excode, code, nc, start and the timestamp, concatenated in that order.
		final String digest = RequestSigner.sign(excode + code + nc + start + stamp);
		RxUtils.subscribeTo(
				ApiClient.getInstance().getApiService(getContext())
						.getExchangeNews("API_KEY_PLACEHOLDER", excode, code, nc, start, stamp, digest),
				new Subscriber() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable throwable) {
						// The error can arrive after the fragment is detached, when getResources
						// would throw.
						if (isAdded())
							showLoadResult(getResources().getString(R.string.loading_fail));
					}

					@Override
					public void onNext(Object response) {
						onNewsLoaded((NewsResponse) response);
					}

					// First pages and later pages (started with a news ID) are both applied;
					// handleNewsResponse appends to a loaded list.
					public void onNewsLoaded(NewsResponse response) {
						handleNewsResponse(response);
					}
				});
	}

	private void handleNewsResponse(NewsResponse response) {
		// The same guard applies to successful responses that arrive after the fragment has left
		// its activity.
		if (!isAdded())
			return;
		// Any code other than "0" leaves the list untouched and clears the footer text.
		if (!response.code.equals("0")) {
			showLoadResult("");
			return;
		}

		// A page shorter than 30 counts as the last. For example, 29 items show the complete text,
		// while 30 show the load-more text.
		if (response.getList().size() < 30) {
			showLoadResult(getResources().getString(R.string.loading_complete));
		} else {
			showLoadResult(getResources().getString(R.string.loading_more));
		}

		// Example: with 30 loaded and a second page of 30, the list holds 60. After a refresh the
		// list is empty, so the new response list replaces it.
		if (newsList != null && newsList.size() > 0) {
			newsList.addAll(response.getList());
		} else {
			newsList = response.getList();
		}
		// This covers earlier pages too: every item gets the fragment's column and state 0, then
		// applyReadStates sets the stored IDs back to 1.
		for (NewsResponse.News news : newsList) {
			news.setNewsColumn(newsColumn);
			news.setReadState(0);
		}

		this.applyReadStates();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// The footer is shown after any successful page, including the last, where it carries the
		// complete text.
		footerView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		messageHandler.sendEmptyMessage(932); // 用户回到该页面，刷新阅读状态
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling refreshLayout makes late calls to showLoadResult return at once.
		moreText = null;
		progressBar = null;
		listView = null;
		refreshLayout = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initViews(View view) {
		adapter = new NewsAdapter();
		this.listView = (ListView) view.findViewById(R.id.newslistview);
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.footerView = inflater.inflate(R.layout.a0000_list_footer, null,
				false);
		moreText = (TextView) footerView.findViewById(R.id.newsmore);
		progressBar = (ProgressBar) footerView.findViewById(R.id.newsmore_pb);
		moreText.setVisibility(View.GONE);
		// The saved-news column gets no footer, so it has no load-more row. moreText and
		// progressBar are still created, so showLoading and showLoadResult can use them.
		if (!newsColumn.equals("NEWS_SHOU_CANG")) {
			listView.addFooterView(footerView);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				try {

					if (newsList != null) {
						// No header views are added, so positions 0 to size-1 are news items and
						// position size is the footer.
						if (newsList.size() > index && index >= 0) {
							// The read ID goes through the handler rather than being stored
							// directly here.
							Message msg = messageHandler.obtainMessage();
							msg.what = 931; // MESSAGE_NEWS_READ;
							msg.obj = newsList.get(index).getNewsID();
							messageHandler.sendMessage(msg);

							// open activity
							openNewsDetail(newsList, index);

						} else if (newsList.size() > 0
								&& newsList.size() == index) {
							// 点击底部，以最后一条新闻ID加载更多
							String newlastnewsid = newsList.get(
									newsList.size() - 1).getNewsID();
							if (excode != null) {
								requestNews(excode, code, nc,
										newlastnewsid);
							}
						}
					}
				} catch (Exception e) {
					// Any failure in the tap handler, such as starting the activity, is printed
					// and dropped.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Passes one-element lists holding only the tapped item, with position "0" and the column
	 * fixed to "column_hq_news".
	 */
	public void openNewsDetail(List<NewsResponse.News> myList, int index) {
		MyApplication.tracker.showToast("hqnews todetail");
		ArrayList<String> newsDataIds = new ArrayList<>();
		ArrayList<String> newsDataTitles = new ArrayList<>();
		ArrayList<String> newsDataTimes = new ArrayList<>();
		ArrayList<String> newsDataImages = new ArrayList<>();
		ArrayList<String> newsDataColumns = new ArrayList<>();

		newsDataIds.add(myList.get(index).getNewsID());
		newsDataTitles.add(myList.get(index).getNewsTitle());
		newsDataTimes.add(myList.get(index).getNewsTime());
		newsDataImages.add(myList.get(index).getFirstColImage());
		newsDataColumns.add("column_hq_news");
		Intent intent = new Intent(this.getActivity(), NewsDetailViewFA.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("newsData_ids", newsDataIds);
		bundle.putStringArrayList("newsData_titles", newsDataTitles);
		bundle.putStringArrayList("newsData_times", newsDataTimes);
		bundle.putStringArrayList("newsData_images", newsDataImages);
		bundle.putStringArrayList("newsData_columns", newsDataColumns);

		bundle.putString("oid", myList.get(index).getOid());

		// Each branch sets "oid", replacing the value from the item; "NEWS_SHIYOU" items get the
		// fixed "201". The column tested was overwritten with the fragment's own newsColumn in
		// handleNewsResponse. Only the three recognised columns pass news_keeped_columns.
		if ("NEWS_SHIYOU".equals(myList.get(index).getNewsColumn())) {
			bundle.putString("news_keeped_columns", newsColumn);
			bundle.putString("oid", "201");
		} else if ("column_hq_news".equals(myList.get(index)
				.getNewsColumn())) {
			bundle.putString("news_keeped_columns", newsColumn);
			bundle.putString("oid", oid);
		} else if ("column_hq_news_yb".equals(myList.get(index)
				.getNewsColumn())) {
			bundle.putString("news_keeped_columns", newsColumn);
			bundle.putString("oid", oid);
		} else {
			bundle.putString("oid", oid);
		}

		bundle.putString("news_position", "0");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// Emptying the list in place lets handleNewsResponse take its replace branch for the
		// reloaded first page.
		if (newsList != null) {
			newsList.clear();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		if (excode != null) {
			requestNews(excode, code, nc, "0");
		}
	}

	private class NewsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Returns 0 until the first page arrives, so getView is not called for an empty list.
			return newsList == null ? 0 : newsList.size();
		}

		@Override
		public Object getItem(int index) {
			return getNews(index);
		}

		@Override
		public int getViewTypeCount() {
			return isHeaderEnabled() ? 2 : 1;
		}

		@Override
		public int getItemViewType(int index) {
			// Position 0 is type 1, which may use the large image layout; every other position is
			// type 0.
			return isHeaderEnabled() ? (index == 0 ? 1 : 0) : 0;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// convertView is reused for normal rows. A type-1 row with an image inflates a fresh
			// layout each time, since the recycled view may be the plain row layout.
			int type = i;
            if (type < 0 || newsList.size() <= 0) {
                view = null;
            } else{
            type = this.getItemViewType(i);
			if (view == null) {
					view = LayoutInflater.from(getActivity()).inflate(
							R.layout.m1010_newslistitems, null);
				}
			// A header row without an image falls through to the normal row layout, but still gets
			// the header title colour.
			if (1 == type
						&& getNews(i).getFirstColImage() != null
						&& !getNews(i).getFirstColImage().equals("")) {
					view = LayoutInflater.from(getActivity()).inflate(
							R.layout.m1010_rsslist_firstitem, null);
					ImageView newsImage = (ImageView) ViewFinder.findViewCached(
							view, R.id.newsImage);
					newsImage.setLayoutParams(ScreenUtil
							.getImageLayoutParams(getActivity()));
				}
				TextView newsHead = (TextView) ViewFinder.findViewCached(view,
						R.id.newsHead);
				TextView newsTime = (TextView) ViewFinder.findViewCached(view,
						R.id.newsTime);
				ImageView thumb = (ImageView) ViewFinder.findViewCached(view,
						R.id.newsImage);

				newsHead.setText(getNews(i).getNewsTitle());
				setTitleStyle(newsHead, getNews(i).getReadState(), type);

					newsTime.setText(RequestSigner.formatTime((newsList.get(i)
						.getNewsTime())));

				// An item with an image loads it with a large or small placeholder, depending on
				// type; otherwise the thumbnail is hidden.
				if (getNews(i).getFirstColImage() != null
						&& !getNews(i).getFirstColImage().equals("")) {
				if (1 == type) {
						NewsUrlBuilder.loadImage(getActivity(),
								getNews(i).getFirstColImage(), thumb,
								R.drawable.newslist_img_big_default);
				} else {
						NewsUrlBuilder.loadImage(getActivity(),
								getNews(i).getFirstColImage(), thumb,
								R.drawable.newslist_img_default_small);
					}
				thumb.setVisibility(View.VISIBLE);
				} else {
					thumb.setVisibility(View.GONE);
				}
			}
			return view;
		}

		/**
		 * The header colour overrides the read colour for type 1. In the saved-news column, titles
		 * never take the read colour.
		 */
		private void setTitleStyle(TextView title, int state, int type) {
			if (state == 1 && !newsColumn.equals("NEWS_SHOU_CANG")) {
				title.setTextColor(subTextColor); // 阅读态
			} else {
				title.setTextColor(getResources().getColor(R.color.text_color_dark)); // 未读态
			}
			if (type == 1) {
				title.setTextColor(getResources().getColor(R.color.activity_bg)); // 标题
				// header
			}
		}

		/**
		 * Expects an index inside newsList; an index outside it throws IndexOutOfBoundsException.
		 */
		public NewsResponse.News getNews(int i) {
			return newsList.get(i);
		}
	}

}
