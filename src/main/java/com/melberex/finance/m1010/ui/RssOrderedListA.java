/*
 * Shows the user's subscribed RSS sources as a pull-to-refresh list, where each row holds a nested
 * list of that source's news items, and tracks which items were read. On resume or refresh, an
 * empty stored order string leads to fetchDefaultOrder, which stores the server's default order
 * and then calls fetchOrderedRss; otherwise fetchOrderedRss runs directly. The detail response
 * replaces rssList and resets read flags, then markReadStates re-marks items whose ids appear in
 * the read-id preference. Tapping a news item posts its id to the handler to be saved and opens
 * the detail screen.
 */
package com.melberex.finance.m1010.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RestModel.RssNews;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.m1010.data.NewsModel;
import com.melberex.finance.m1010.data.RssList;
import com.melberex.finance.m1010.data.RssOrderNews;
import com.melberex.finance.m1010.image.NewsUrlBuilder;

import java.util.List;

import rx.Subscriber;

public class RssOrderedListA extends BaseActivity implements
		OnRefreshListener {

	/**
	 * Replaced wholesale by applyOrderNews and read directly by both adapters, so it stays null
	 * until the first successful detail response.
	 */
	private List<RssList> rssList;
	/**
	 * Server timestamp from the last detail response, passed with each item's publish time to
	 * RequestSigner.formatTime.
	 */
	String timestamp;
	private SwipeRefreshLayout swipeLayout;
	private ListView newsListView;
	private RssOrderAdapter adapter;
	/**
	 * Resolved once in onCreate so binding a read row needs no resource lookup.
	 */
	private int readedTextColor;
	/**
	 * Holds the stored source order under order_rss_id and the read-id list under
	 * order_rss_news_id.
	 */
	private SharedPreferences prefs;

	/**
	 * Created without a looper argument, so messages run on the thread that built the activity.
	 * Message 931 carries a news id to save, and 932 re-applies read marks to the list in memory.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 931:
					saveReadNewsId((String) msg.obj);
					break;
				case 932:
					// The message can arrive before initListView has run, so the adapter is
					// checked first.
					if (adapter != null) {
						markReadStates();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Appends the id to a comma-joined string, e.g. "" then ",a1" then ",a1,b2". The check matches
	 * whole comma-delimited ids only, so an id is added unless that exact id is already stored.
	 */
	public void saveReadNewsId(String id) {
		String idStr = prefs.getString("order_rss_news_id", "");
		// Example: stored ",a1,b2" becomes ",a1,b2,"; id "a1" finds ",a1," and is skipped, while
		// id "a" looks for ",a," and is appended.
		if (!(idStr + ",").contains("," + id + ",")) {
			idStr = idStr + "," + id;
			// commit writes synchronously, so a later markReadStates reads the new id.
			prefs.edit().putString("order_rss_news_id", idStr).commit();
		}
	}

	/**
	 * Only sets readState to 1 and never clears it, so a fresh response must reset every item to 0
	 * first (applyOrderNews does this). Membership is the same whole-id test as saveReadNewsId.
	 */
	public synchronized void markReadStates() {
		if (adapter == null || rssList == null || rssList.size() <= 0) {
			return;
		}
		// The appended comma lets the last stored id match the ",id," test too.
		String ids = prefs.getString("order_rss_news_id", "") + ",";
		for (int i = 0; i < rssList.size(); i++) {
			List<RssNews> newsList = rssList.get(i).news;
			if (newsList == null || newsList.size() <= 0) {
				continue;
			}
			for (int j = 0; j < newsList.size(); j++) {
				if (ids.contains("," + newsList.get(j).nid + ",")) {
					newsList.get(j).readState = 1;
				}
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m1010_orderlist_a);

		readedTextColor = getResources().getColor(R.color.text_color_readed);
		prefs = getSharedPreferences("prefs_rss_order",
				Context.MODE_MULTI_PROCESS);
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorSchemeColors(getResources().getColor(
				R.color.primary2));

		Button orderCenter = (Button) findViewById(R.id.btn_order_center);
		orderCenter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getContext2(), RssOrderCenterA.class));
			}
		});

		initListView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}

	}

	private void startRefreshing() {
		// onDestroy nulls the layout while requests may still be running, so late callbacks skip
		// the spinner.
		if (swipeLayout != null)
			swipeLayout.setRefreshing(true);
	}

	private void stopRefreshing(String msg) {
		if (swipeLayout != null)
			swipeLayout.setRefreshing(false);
	}

	private void fetchDefaultOrder() {
		startRefreshing();
		// Fixed order string used when none is stored; it is signed together with the timestamp in
		// the same way as the detail request.
		String defaultRss = "1|0,1|0,1|0";
		String ts = RequestSigner.getTimestamp(this);
		// The signature covers the payload followed by the timestamp, so both values must match
		// what is sent.
		String sign = RequestSigner.sign(defaultRss + ts);
		RxUtils.subscribeTo(
				ApiClient.getInstance()
						.getApiService(getContext2())
						.getPaperMe("YOUR_API_KEY",
								defaultRss, ts, sign),
				new Subscriber() {
					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						stopRefreshing("您的网络环境比较差...");
					}

					@Override
					public void onNext(Object t) {
						onOrderReceived((RssOrderNews) t);
					}


					public void onOrderReceived(RssOrderNews response) {
						// Stores the server default with a trailing comma, the form
						// fetchOrderedRss strips. It then chains straight into the detail request.
						prefs.edit().putString("order_rss_id", response.default_str + ",").commit();
						fetchOrderedRss();
					}
				});
	}

	private void fetchOrderedRss() {
		// Must not be empty, or the substring below throws. Every caller either checks for a
		// non-empty value first or has just stored one ending in a comma.
		String config = prefs.getString("order_rss_id", "");

		startRefreshing();
		String ts = RequestSigner.getTimestamp(this);
		// drop the trailing comma of the stored id list
		config = config.substring(0, config.length() - 1);
		MyApplication.tracker.log("rssInSP->" + config);

		String sign = RequestSigner.sign(config + ts);
		RxUtils.subscribeTo(
				ApiClient.getInstance()
						.getApiService(getContext2())
						.getPaperMeDetail("YOUR_API_KEY",
								config, ts, sign),
				new Subscriber() {
					@Override
					public void onNext(Object t) {
						onOrderReceived((RssOrderNews) t);
					}

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						stopRefreshing("您的网络环境比较差...");
					}

					public void onOrderReceived(RssOrderNews response) {
						applyOrderNews(response);
					}
				});
	}

	private void applyOrderNews(RssOrderNews response) {
		// A non-"0" code leaves the current list untouched and only stops the spinner.
		if (!response.code.equals("0")) {
			stopRefreshing("");
			return;
		}
		// Either branch stops the spinner; the size only selects which message is passed.
		if (response.rss.size() < 30)
			stopRefreshing("已全部加载完!");
		else
			stopRefreshing(getResources().getString(R.string.loading_more));
		// The server's list becomes the adapter's data directly.
		rssList = response.rss;

		// Needed because markReadStates only ever sets the flag to 1. Unlike markReadStates, this
		// loop expects every source to carry a non-null news list.
		for (int i = 0; i < rssList.size(); i++) {
			List<RssNews> newsList = rssList.get(i).news;
			for (RssNews news : newsList) {
				news.readState = 0;
			}
		}
		timestamp =  response.timestamp;
		markReadStates();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refetches each time the screen returns, so items opened from the detail screen show as
		// read.
		String rssInSP = prefs.getString("order_rss_id", "");
		if (rssInSP.equals("")) {
			fetchDefaultOrder();
		} else {
			fetchOrderedRss();
		}
		// Queued rather than called, so the re-marking runs after onResume returns and uses the
		// list already in memory, before any network reply.
		handler.sendEmptyMessage(932);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so that the null checks in the refresh helpers skip views once the activity is
		// gone.
		newsListView = null;
		swipeLayout = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void initListView() {
		adapter = new RssOrderAdapter();
		newsListView = (ListView) findViewById(R.id.newslistview);
		newsListView.setAdapter(adapter);
	}

	/**
	 * Builds a NewsModel already flagged as read, carrying the source's oid and pid, for the
	 * detail screen.
	 */
	public void openNewsDetail(RssNews rssNews, String oid, String pid) {
		Intent intent = new Intent(getContext2(), NewsDetailViewA.class);
		NewsModel news = new NewsModel();
		news.setNews_column("news_column_magzine");
		news.setNews_id(rssNews.nid);
		news.setNews_image(rssNews.picture);
		news.setNews_time(rssNews.publish);
		news.setNews_title(rssNews.title);
		news.setOid(oid);
		news.setPid(pid);
		news.setReadState(1);
		intent.putExtra("news_model", news);
		startActivity(intent);
	}

	/*--------------------------Adapter----------------------------*/

	private class RssOrderAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getRss(position);
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			View view = null;

			// Only reached when getCount is positive, so rssList is non-null here.
			if (position < 0 || rssList.size() <= 0)
				return view;

			if (convertView == null) {
				view = LayoutInflater.from(getContext2()).inflate(
						R.layout.m1010_orderlist_item, null);
			} else {
				view = convertView;
			}

			final TextView rssName = (TextView) ViewFinder
					.findViewCached(view, R.id.tv_rss_name);
			ImageView rssLogo = (ImageView) ViewFinder
					.findViewCached(view, R.id.iv_rss_logo);

			rssName.setText(getRss(position).name);

			// A null or empty logo hides the image, so a recycled row does not keep another
			// source's logo.
			if(getRss(position).logo == null || getRss(position).logo.equals("")) {
				rssLogo.setVisibility(View.GONE);
			} else {
				NewsUrlBuilder.loadImage(getContext2(), getRss(position).logo,
						rssLogo, R.drawable.ic_launcher);
				rssLogo.setVisibility(View.VISIBLE);
			}
			
			RelativeLayout ll = (RelativeLayout) ViewFinder.findViewCached(view,
					R.id.ll_relative);
			// The listener is set again on each bind so that position refers to the row being
			// shown.
			ll.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getContext2(),
							RssDetailA.class);
					intent.putExtra("rss_news", getRss(position));
					startActivity(intent);
				}
			});

			// A new inner adapter is built on every bind, so the nested rows reflect the current
			// readState values.
			final List<RssNews> news = getRss(position).news;
			if (news != null && news.size() > 0) {
				ListView newsList = (ListView) ViewFinder.findViewCached(view,
						R.id.item_listview);
				RssNewsAdapter itemAdapter = new RssNewsAdapter(news, newsList);

				newsList.setAdapter(itemAdapter);
				// size the inner list to the height of all its rows
				int totalHeight = 0;
				for (int i = 0; i < itemAdapter.getCount(); i++) {
					View listItem = itemAdapter.getView(i, null, newsList);
					// A measure spec of 0 is UNSPECIFIED, which yields each row's natural height.
					listItem.measure(0, 0);
					totalHeight += listItem.getMeasuredHeight();
				}

				ViewGroup.LayoutParams params = newsList.getLayoutParams();
				// Example: three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
				params.height = totalHeight
						+ (newsList.getDividerHeight() * (itemAdapter.getCount() - 1));
				// The cast requires the inner list's layout params to support margins.
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
				mlp.setMargins(2, 2, 2, 2);
				newsList.setLayoutParams(params);

				newsList.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						try {
							// The bounds check guards against a position the captured list no
							// longer has.
							if (news != null && pos >= 0 && pos < news.size()) {
								// The id is saved through the handler, while the detail screen
								// opens in this same call.
								Message msg = handler.obtainMessage();
								msg.what = 931;
								msg.obj = news.get(pos).nid;
								handler.sendMessage(msg);
								openNewsDetail(news.get(pos), getRss(position).oid, getRss(position).pid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
			}

			return view;
		}

		@Override
		public int getCount() {
			return rssList == null ? 0 : rssList.size();
		}

		public RssList getRss(int position) {
			return rssList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		/**
		 * Binds one source's news items. listView is only used as the parent when inflating, so
		 * rows get layout params from it without being attached.
		 */
		class RssNewsAdapter extends BaseAdapter {
			ListView listView;
			public List<RssNews> newsList;

			@Override
			public Object getItem(int position) {
				return getNews(position);
			}

			public RssNewsAdapter(List<RssNews> newsList, ListView listView) {
				this.newsList = newsList;
				this.listView = listView;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View view = null;

				// Returns null for an empty list; getCount is then 0, so the list does not request
				// rows.
				if (position < 0 || newsList.size() <= 0) {
					return view;
				}

				if (convertView == null) {
					view = LayoutInflater.from(getContext2()).inflate(
							R.layout.m1010_newslistitems, listView, false);
				} else {
					view = convertView;
				}

				TextView newsHead = (TextView) ViewFinder.findViewCached(view,
						R.id.newsHead);
				TextView newsTime = (TextView) ViewFinder.findViewCached(view,
						R.id.newsTime);
				ImageView newsImage = (ImageView) ViewFinder.findViewCached(
						view, R.id.newsImage);

				newsHead.setText(getNews(position).title);
				// Colors come from readState, which markReadStates and applyOrderNews keep up to
				// date.
				applyReadColor(newsHead, getNews(position).readState);
				// Time text is computed relative to the last response's timestamp, not to the
				// device clock.
				newsTime.setText(RequestSigner.formatTime(timestamp, getNews(position).publish));

				// Missing pictures hide the image view, so a recycled row does not show a stale
				// image.
				if (getNews(position).picture != null
						&& !getNews(position).picture.equals("")) {
					NewsUrlBuilder.loadImage(getContext2(), getNews(position).picture,
							newsImage, R.drawable.newslist_img_default_small);
					newsImage.setVisibility(View.VISIBLE);
				} else {
					newsImage.setVisibility(View.GONE);
				}

				return view;
			}

			@Override
			public int getCount() {
				return newsList == null ? 0 : newsList.size();
			}

			public RssNews getNews(int position) {
				return newsList.get(position);
			}

			private void applyReadColor(TextView tv, int readState) {
				if (readState == 1) {
					tv.setTextColor(readedTextColor);
				} else {
					tv.setTextColor(getResources().getColor(
							R.color.text_color_dark));
				}
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onRefresh() {
		if (rssList != null) {
			// Clearing empties the screen while the fetch runs, and applyOrderNews later replaces
			// the list.
			rssList.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		// Chooses the request in the same way as onResume.
		String rssInSP = prefs.getString("order_rss_id", "");
		if (rssInSP.equals("")) {
			fetchDefaultOrder();
		} else {
			fetchOrderedRss();
		}
	}

}
