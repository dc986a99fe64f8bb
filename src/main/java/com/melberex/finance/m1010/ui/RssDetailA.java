/*
 * Shows one subscription source's header (name, logo, subscribe and read counts) above a paged
 * news list, and lets the user subscribe to or unsubscribe from that source. Subscription and read
 * state live only in the "prefs_rss_order" shared preferences as comma-joined strings: "oid|pid,"
 * entries under order_rss_id and news ids under order_rss_news_id. onCreate reads the RssList
 * extra, builds the list and requests the first page; each page reaches appendNews, which merges
 * it into newsList and reapplies read marks from preferences. The handler runs the refresh steps,
 * and onResume posts messages 932 and 933 so title colors and buttons are recomputed from
 * preferences each time the screen returns.
 */
package com.melberex.finance.m1010.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.network2.RestModel;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.m1010.data.NewsModel;
import com.melberex.finance.m1010.data.RssList;
import com.melberex.finance.m1010.image.NewsUrlBuilder;
import com.melberex.finance.network2.ApiClient;
import com.melberex.finance.network2.RxUtils;
import com.melberex.finance.ui.util.ViewFinder;

import java.util.List;

import rx.Subscriber;

public class RssDetailA extends BaseActivity implements
		SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Null until the first page arrives; later pages are appended, so an item's index equals its
	 * list position and the footer sits at index newsList.size().
	 */
	private List<RestModel.RssNews> newsList;

	/**
	 * Copied from the intent's RssList in onCreate; sent with every page request and passed on to
	 * the detail screen.
	 */
	private String oid;
	private String pid;

	private RssNewsAdapter adapter;

	/**
	 * Resolved once in onCreate and used for titles whose readState is 1.
	 */
	private int readColor;

	private SharedPreferences prefs;

	private ListView listView;

	@ViewInject(R.id.tv_rss_order)
	TextView orderCountView;
	@ViewInject(R.id.tv_rss_read)
	TextView readCountView;

	@ViewInject(R.id.btn_order)
	TextView orderButton;

	@ViewInject(R.id.tv_rss_name)
	TextView nameView;
	@ViewInject(R.id.iv_rss_logo)
	ImageView logoView;
	@ViewInject(R.id.btn_cancel_order)
	TextView cancelOrderButton;

	private SwipeRefreshLayout swipeRefresh;

	private TextView footerText;
	private View footerView;

	/**
	 * Besides showing progress, its visibility marks a load in progress: the footer click only
	 * starts a new page while it is not VISIBLE.
	 */
	private ProgressBar progressBar;

	/**
	 * Timestamp of the latest page, used as the reference when each row's publish time is
	 * formatted.
	 */
	String timestamp;

	RssList rssList;

	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that creates the activity.
	 */
	final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// mark a single news item as read
			case 931:
				markNewsRead((String) msg.obj);
				break;
			// refresh the read state of the listed news
			case 932:
				if (adapter != null)
					refreshReadState();
				break;
			// refresh the subscribe buttons
			case 933:
				refreshOrderState();
				break;
			}
		}

	};

	/**
	 * Recomputes rssList.orderType from order_rss_id (1 when the entry is stored, else 0) and
	 * shows the matching button.
	 */
	public synchronized void refreshOrderState() {
		String rssIds = prefs.getString("order_rss_id", "");
		// Stored entries are "oid|pid," and are matched whole, e.g. "1|2," is not found inside
		// "1|23," or "11|2,".
		if (("," + rssIds).contains("," + rssList.oid + '|' + rssList.pid + ',')) {
			rssList.orderType = 1;
		} else {
			rssList.orderType = 0;
		}
		setOrderButtonState(orderButton, rssList.orderType);
	}

	/**
	 * Only records the id; the row's title color changes later, when refreshReadState runs
	 * (message 932 on the next onResume). Example: stored ",5,9" and nid "9" gives ",5,9," which
	 * contains ",9,", so nothing is written; nid "4" stores ",5,9,4".
	 */
	public void markNewsRead(String nid) {
		if (adapter != null && newsList != null) {
			String nids = prefs.getString("order_rss_news_id", "");
			// The whole nid is looked up among the stored ids.
			if (!(nids + ",").contains("," + nid + ",")) {
				nids += (',' + nid);
				prefs.edit().putString("order_rss_news_id", nids).commit();
			}
		}
	}

	/**
	 * Only ever sets readState to 1; appendNews resets every item to 0 first, so the marks end up
	 * matching the stored ids. Example: stored ",5,9" and an item with nid "9" becomes read.
	 */
	public synchronized void refreshReadState() {
		if (adapter != null && newsList != null) {
			if (newsList != null && newsList.size() > 0) {
				String ids = prefs.getString("order_rss_news_id", "");
				int n = newsList.size();
				for (int i = 0; i < n; i++) {

					if ((ids + ",").contains("," + newsList.get(i).nid + ",")) {
						newsList.get(i).readState = 1;
					}
				}
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The @ViewInject fields are filled by the inject call that follows and must run after
		// setContentView, since the ids are looked up in this layout.
		setContentView(R.layout.m1010_rssnews_a);
		// 初始化布局和事件
		com.lidroid.xutils.ViewUtils.inject(this);

		readColor = this.getResources().getColor(R.color.text_color_readed);

		// Uses the same preference file and keys as the subscribe and read bookkeeping below.
		prefs = getSharedPreferences("prefs_rss_order",
				Context.MODE_MULTI_PROCESS);

		// The "rss_news" extra is required; its fields are read with no null check.
		rssList = (RssList) getIntent().getSerializableExtra("rss_news");
		oid = rssList.oid;
		pid = rssList.pid;
		nameView.setText(rssList.name);
		// Starts from the orderType carried in the extra; onResume then recomputes it from
		// preferences.
		setOrderButtonState(orderButton, rssList.orderType);
		orderCountView.setText("订阅量：" + rssList.rss);
		readCountView.setText("阅读量：" + rssList.read);
		NewsUrlBuilder.loadImage(getContext2(), rssList.logo, logoView,
				R.drawable.newslist_img_default_small);

		orderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				subscribe(rssList);
			}
		});
		cancelOrderButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				unsubscribe(rssList);
			}
		});

		swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setColorSchemeColors(getResources().getColor(
				R.color.primary2));

		initListView();

		// "0" asks for the first page; later pages pass the nid of the last loaded item.
		loadNews("0");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Keeps exactly one of the two buttons visible: orderType 1 shows cancel, anything else shows
	 * subscribe.
	 */
	private void setOrderButtonState(TextView orderButton, int orderType) {
		if (orderType == 1) {
			orderButton.setVisibility(View.GONE);
			cancelOrderButton.setVisibility(View.VISIBLE);
		} else {
			orderButton.setVisibility(View.VISIBLE);
			cancelOrderButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when the entry is already stored. Otherwise it prepends the entry, e.g. stored
	 * "1|2," and oid 3, pid 7 becomes "3|7,1|2,", then reports option "1" to the server.
	 */
	public void subscribe(RssList rss) {

		String rssIds = prefs.getString("order_rss_id", "");

		String id = rss.oid + '|' + rss.pid;
		if (!("," + rssIds).contains("," + id + ',')) {
			rssIds = id + ',' + rssIds;
			prefs.edit().putString("order_rss_id", rssIds).commit();
			sendOrderRequest(rss.pid, "1");
			handler.sendEmptyMessage(933);
			Toast.makeText(getContext2(), "订阅成功！", Toast.LENGTH_SHORT).show();
			orderButton.setVisibility(View.GONE);
			cancelOrderButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Refuses when this entry is the only one stored: "3|7," has length 4, not greater than 3 + 1.
	 * With "3|7,1|2," the string ",3|7,1|2," has ",3|7," replaced by ",", giving ",1|2,", and
	 * dropping the first character leaves "1|2,". The server is then told option "2".
	 */
	public void unsubscribe(RssList rss) {
		String rssIds = prefs.getString("order_rss_id", "");
		String id = rss.oid + '|' + rss.pid;
		if (("," + rssIds).contains("," + id + ',')) {
			if (rssIds.length() > id.length() + 1) {
				rssIds = ("," + rssIds).replace("," + id + ',', ",").substring(1);
				prefs.edit().putString("order_rss_id", rssIds).commit();
				handler.sendEmptyMessage(933);
				showToast("已退订该栏目");
				sendOrderRequest(rss.pid, "2");
				orderButton.setVisibility(View.VISIBLE);
				cancelOrderButton.setVisibility(View.GONE);
			} else {
				showToast("已是最后一个订阅栏目，无法退订该栏目");
			}
		}
	}

	/**
	 * Signs subid + opt + timestamp. The response and any error are not acted on, so the
	 * preference change already made stands whatever the server replies.
	 */
	private void sendOrderRequest(String subid, String opt) {

		String ts = RequestSigner.getTimestamp(getContext2());
		String sign = RequestSigner.sign(subid + opt + ts);
		RxUtils.subscribeTo(
				ApiClient.getInstance()
						.getApiService(getContext2())
						.getPaperRss("YOUR_APP_KEY", subid, opt, ts, sign),
				new Subscriber<RestModel.CommonResponse>() {

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
					}

					@Override
					public void onNext(RestModel.CommonResponse commonResponse) {
						handleResponse(commonResponse);
					}

					public void handleResponse(
							RestModel.CommonResponse response) {

					}
				});
	}

	private void resetLoadState() {
		progressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * With isHide the footer is both gone and pulled up by its own height through negative top
	 * padding. Every call stops the swipe spinner and hides the progress bar, which allows the
	 * next footer-click load.
	 */
	private void showFooter(String text, boolean isHide) {
		if (isHide) {
			footerView.setVisibility(View.GONE);
			footerView.setPadding(0, -footerView.getHeight(), 0, 0);
		}
		swipeRefresh.setRefreshing(false);
		footerText.setText(text);
		footerText.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * The signature covers oid + pid + nid + timestamp; a failed request shows the loading_fail
	 * text in the footer.
	 */
	private void loadNews(String nid) {
		resetLoadState();
		String ts = RequestSigner.getTimestamp(this);
		String sign = RequestSigner.sign(oid + pid + nid + ts);
		RxUtils.subscribeTo(
				ApiClient.getInstance()
						.getApiService(getContext2())
						.getPaperNews("YOUR_APP_KEY", oid, pid, nid, ts, sign),
				new Subscriber<RestModel.RestNews<RestModel.RssNews>>() {

					@Override
					public void onCompleted() {
					}

					@Override
					public void onError(Throwable e) {
						showFooter(getResources()
								.getString(R.string.loading_fail), false);
					}

					@Override
					public void onNext(RestModel.RestNews<RestModel.RssNews> newsData) {
						handleNews(newsData);
					}

					public void handleNews(RestModel.RestNews<RestModel.RssNews> newsData) {
						appendNews(newsData);
					}
				});
	}

	/**
	 * Code "0" is success. A page of fewer than 30 items, e.g. 12, calls showFooter with isHide
	 * true; 30 or more keeps it false. Any other code leaves the footer text empty.
	 */
	private void appendNews(RestModel.RestNews<RestModel.RssNews> data) {
		if (data.code.equals("0")) {

			if (data.news.size() < 30) {
				showFooter(
						getResources().getString(R.string.loading_more),
						true);
			} else {
				showFooter(
						getResources().getString(R.string.loading_more),
						false);
			}

			// The first page, or one after onRefresh emptied the list, becomes newsList itself;
			// later pages are appended to it.
			if (newsList != null && newsList.size() > 0) {
				newsList.addAll(data.news);
			} else {
				newsList = data.news;
			}
			timestamp = data.timestamp;

			for (RestModel.RssNews news : newsList) {
				news.readState = 0;
			}
			refreshReadState();

			// refreshReadState only notifies for a non-empty list, so this covers an empty page
			// too.
			if (adapter != null)
				adapter.notifyDataSetChanged();
			footerView.setVisibility(View.VISIBLE);
		} else {
			showFooter("", false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		handler.sendEmptyMessage(932);
		handler.sendEmptyMessage(933);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		footerText = null;
		progressBar = null;
		listView = null;
		swipeRefresh = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * The footer is added as a list footer, so it is the row at position newsList.size() in click
	 * callbacks, after every news row.
	 */
	private void initListView() {
		adapter = new RssNewsAdapter();
		listView = (ListView) findViewById(R.id.newslistview);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		footerView = inflater.inflate(R.layout.a0000_list_footer, null, false);
		footerText = (TextView) footerView.findViewById(R.id.newsmore);
		progressBar = (ProgressBar) footerView.findViewById(R.id.newsmore_pb);

		footerText.setVisibility(View.GONE);
		listView.addFooterView(footerView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if (newsList != null) {
						if (newsList.size() > position && position >= 0) {

							// The read mark goes through the handler as message 931 before the
							// detail screen opens.
							Message message = handler.obtainMessage();
							message.what = 931;
							message.obj = newsList.get(position).nid;
							handler.sendMessage(message);

							openNewsDetail(newsList.get(position));
						} else if (newsList.size() > 0
								&& newsList.size() == position
								&& progressBar.getVisibility() != View.VISIBLE) {
							// footer clicked: load the next page after the last item
							loadNews(newsList.get(newsList.size() - 1).nid);
						}
					}
				} catch (Exception e) {
					// Any exception from a click is printed and swallowed, so the activity keeps
					// running.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * getCount excludes the footer row; ListView adds that row itself.
	 */
	private class RssNewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (newsList == null ? 0 : newsList.size());
		}

		@Override
		public Object getItem(int position) {
			return getNews(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public RestModel.RssNews getNews(int position) {
			return newsList.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// getCount is 0 when newsList is null or empty, so this condition holds for every
			// position ListView requests.
			if (position >= 0 && newsList.size() > 0) {

				view = convertView;
				if (view == null)
					view = LayoutInflater.from(getContext2()).inflate(
							R.layout.m1010_newslistitems, null);

				TextView head = ViewFinder.findViewCached(view, R.id.newsHead);
				TextView time = ViewFinder.findViewCached(view, R.id.newsTime);
				ImageView imageView = ViewFinder.findViewCached(view,
						R.id.newsImage);

				head.setText(getNews(position).title);
				setTitleColor(head, getNews(position).readState);
				time.setText(RequestSigner.formatTime(timestamp,
						newsList.get(position).publish));

				// Rows are recycled, so the image visibility is set in both branches; a null or
				// empty picture hides it.
				if (getNews(position).picture == null
						|| getNews(position).picture.equals("")) {
					imageView.setVisibility(View.GONE);
				} else {
					NewsUrlBuilder
							.loadImage(getContext2(), getNews(position).picture,
									imageView,
									R.drawable.newslist_img_default_small);
					imageView.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}

		private void setTitleColor(TextView titleView, int readState) {
			if (readState == 1) {
				titleView.setTextColor(readColor);
			} else {
				titleView.setTextColor(getResources().getColor(
						R.color.text_color_dark));
			}
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

	}

	/**
	 * Builds a NewsModel marked readState 1 in the "news_column_magzine" column, carrying this
	 * source's oid and pid.
	 */
	public void openNewsDetail(RestModel.RssNews news) {
		Intent intent = new Intent(getContext2(), NewsDetailViewA.class);
		NewsModel newsModel = new NewsModel();
		newsModel.setNews_column("news_column_magzine");
		newsModel.setNews_id(news.nid);
		newsModel.setNews_image(news.picture);
		newsModel.setNews_time(news.publish);
		newsModel.setNews_title(news.title);
		newsModel.setOid(oid);
		newsModel.setPid(pid);

		newsModel.setReadState(1);
		intent.putExtra("news_model", newsModel);
		startActivity(intent);
	}

	/**
	 * Clears the list in place so the empty adapter shows at once, then reloads from the first
	 * page, which appendNews adopts as the new list.
	 */
	@Override
	public void onRefresh() {
		if (newsList != null) {
			newsList.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
		loadNews("0");
	}
}
