/*
 * Shows one market's quotes in a list. A background task fetches an HTTP snapshot, and live quotes
 * then arrive as message 903; the handler updates matching rows and highlights each changed row
 * for 800 ms. In "list" mode the page loads a whole exchange; in "custom" mode it loads codes kept
 * in CustomPriceDao and can add a footer that opens the editor. Live updating runs only while the
 * page is visible: visibility and lifecycle callbacks post 962 to start the updater and 963 to
 * stop it. The visible page's codes are stored in shared preferences under a key for its flag. A
 * popup picks the second column's value, and row taps go to the host activity.
 */
package com.melberex.finance.a1006.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.common.callback.ActionListener;
import com.melberex.finance.common.format.Formats;
import com.melberex.finance.a0000.util.NavHelper;
import com.melberex.finance.a0000.util.QuoteUtils;
import com.melberex.finance.a0000.util.RequestSigner;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.ui.util.ViewFinder;
import com.melberex.finance.a1004.db.CustomPriceDao;
import com.melberex.finance.a1004.ui.EditCustomDragA;
import com.melberex.finance.alert.data.MarketConfig;
import com.melberex.finance.alert.data.PriceData;
import com.melberex.finance.alert.sync.QuoteClient;
import com.melberex.finance.alert.sync.UdpClient;
import com.melberex.finance.a1006.udp.UdpManager;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 报价列表界面
 *
 */
public class PriceListFragment extends Fragment {
    /**
     * Created without a Looper, so it runs on the thread that constructs the fragment. List
     * changes, highlight timing and updater start and stop all pass through it, so they run in the
     * order their messages are queued.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // refresh the list
                case 945:
                    // Messages can arrive before onCreateView has built the adapter, so both are
                    // checked before drawing.
                    if (adapter != null && items != null) {
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // a price was updated, highlight it and schedule the reset
                case 891: {
                    if (adapter != null && items != null) {
                        // The list is handed over again because requestPrices replaces items with
                        // a new list object, while the adapter keeps its own reference.
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();

                        // arg1 is the row applyPriceUpdate changed, or -1. A changed row gets
                        // message 892 800 ms later, so it stays highlighted that long before
                        // resetHighlight clears its flag.
                        int mPosition = msg.arg1;
                        if (mPosition != -1) {
                            Message msg2 = handler.obtainMessage();
                            msg2.what = 892;
                            msg2.arg1 = msg.arg1;
                            handler.sendMessageDelayed(msg2, 800);
                        }
                    }
                    break;
                }
                // remove the highlight
                case 892: {
                    // arg1 is the same row position that message 891 carried.
                    resetHighlight(msg.arg1);
                    break;
                }
                // loading finished
                case 902:
                    // This runs while loading is still true, so an empty result cannot start a
                    // fresh load from inside refreshList; the flag is cleared only afterwards.
                    refreshList();
                    loading = false;
                    break;
                case 909:
                    Toast.makeText(getActivity(), "THREAD_SENDACTIVE_FAIL", Toast.LENGTH_SHORT).show();
                    break;
                case 908:
                    Toast.makeText(getActivity(), "THREAD_AUTOUPDATE_FAIL", Toast.LENGTH_SHORT).show();
                    break;

                // start price updating once the codes are known
                case 962: {
                    // Until onResume or setUserVisibleHint supplies codes, 962 re-posts itself
                    // every 1000 ms. The removeMessages(962) calls in onPause and on hiding are
                    // what end this loop.
                    if (selectedUdp == null || selectedUdp.equals("")) {
                        handler.sendEmptyMessageDelayed(962, 1000);
                    } else {
                        // The running updater is paused before it is replaced, so a repeated 962
                        // leaves only the new one feeding this handler.
                        if (priceUpdater != null) {
                            priceUpdater.pause();
                        }
                        priceUpdater = new UdpManager(selectedUdp, null, quoteParser, handler);
                        UdpClient.setMarketAndStart(flag);
                        priceUpdater.resume();
                    }
                    break;
                }
                // stop price updating
                case 963:
                    // Nulling the field makes a repeated 963 a no-op and lets the next 962 build a
                    // fresh updater.
                    if (priceUpdater != null) {
                        priceUpdater.pause();
                        priceUpdater = null;
                    }
                    break;
                // a new price arrived
                case 903: {
                    // Matching the update against the list and reparsing every number runs here on
                    // the main thread, like the drawing. The result comes back to this handler as
                    // code 891.
                    PriceData price = (PriceData) msg.obj;
                    try {
                        applyPriceUpdate(price);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                // an item was selected
                case 17: {
                    // Does the same work as selectItem. arg1 must be a valid index into items and,
                    // in custom mode, into the comma-separated entries of selected.
                    int p = msg.arg1;
                    PriceData price = items.get(p);
                    String udpGroup = "";
                    if ("list".equals(controller)) {
                        udpGroup = selected;
                    } else if ("custom".equals(controller)) {
                        // Example: selected "A|1,B|2" with p 1 gives the entries "A|1" and "B|2",
                        // and the group is "B". The -1 limit keeps empty trailing entries, so
                        // positions still line up with rows.
                        String[] udpGroups = selected.split(",", -1);
                        udpGroup = udpGroups[p].split("\\|", -1)[0];
                    }
                    // The group is passed twice, as both the selected and the edId argument.
                    listener.onPriceSelected(flag, price.getCode(), price.getName(), udpGroup, udpGroup,
                            price.getExtraText4(), price.getLast(),
                            price.getOpen(), price.getHigh(), price.getLow(),
                            price.getLastClose(), price.getUpdown(), price.getUpdownRate(),
                            price.getQuoteTime(), price.getStart(), price.getMiddle(), price.getEnd(),
                            price.getDraw());

                    break;
                }

                default:
                    break;
            }
        }

    };

    public ListView listView;
    LinearLayout moduleLayout;
    ImageView arrowIcon, editIcon;
    TextView editText;

    View rootView;
    /**
     * Market key used to look up the base URL, app secret and market key in MarketConfig, and to
     * choose the preferences key. Only "hq" and "flag_yb" have a preferences key; other values
     * skip saving and restoring the codes.
     */
    public String flag;
    private LayoutInflater inflater;
    /**
     * 价格列表选择事件通知
     */
    private PriceSelectListener listener;
    /**
     * 数据加载事件通知
     */
    private ActionListener loadCallback;
    /**
     * Replaced wholesale by requestPrices on the loader's background thread and edited in place by
     * applyPriceUpdate. It is handed to the adapter through setItems before each redraw.
     */
    private List<PriceData> items;
    Button paramButton;
    private int sortIndex = 0;

    private PriceAdapter adapter;
    SharedPreferences prefs;
    /**
     * Either "list" or "custom". Any other value makes requestPrices leave items unchanged, and a
     * null value throws in onCreateView.
     */
    String controller;

    /**
     * These three tables share one index, stored in the PriceData priceInt slots: 0 when a value
     * is above its reference, 1 when below, 2 when equal. An index outside 0 to 2 throws when a
     * row is drawn.
     */
    private int[] bgDrawables;
    private int[] textColors;
    private int[] nightTextColors;

    private DecimalFormat[] decimalFormats = {
            Formats.noDecimals, Formats.oneDecimal, Formats.twoDecimals,
            Formats.threeDecimals, Formats.fourDecimals};

    boolean pending = false;

    /**
     * Created in onCreateView and handed to each new UdpManager that message 962 builds.
     */
    private QuoteUtils quoteParser; //for quotation engine
    /**
     * Null whenever updating is stopped. Message 962 sets it and message 963 clears it.
     */
    private UdpManager priceUpdater;
    /**
     * Codes handed to the updater and saved in preferences; an empty value means they are not yet
     * known, which keeps 962 retrying. In list mode it is copied from selected; in custom mode it
     * comes from CustomPriceDao.joinCodes.
     */
    String selectedUdp = "";

    /**
     * 选择报价
     */
    private String selected;

    //报价显示模式
    private int displayMode = 0;

    private String[] labels = {"涨跌", "涨跌幅", "开盘", "昨收", "最高价", "最低价"};

    /**
     * True from startLoading until message 902 follows the finished task. refreshList starts no
     * load while it is set.
     */
    private boolean loading = false;

    /**
     * Reassigned by every getView call, so it holds the detail block of the row drawn last.
     */
    public View priceDetailsView;
    /**
     * 是否已创建视图
     */
    private boolean viewCreated;
    /**
     * 视图已恢复
     */
    private boolean resumed;

    //判断view是否对用户可见
    private boolean visibleToUser = false;

    /**
     * Holds whichever popup was built last, and popupGroup is replaced along with it. The
     * paramButton listener reads this field at tap time.
     */
    private PopupWindow popupWindow;

    private RadioGroup popupGroup;

    /**
     * Kept after building so the second-column click in getView can check a radio button in the
     * popup that matches showDetails.
     */
    private View dayPopupView, detailPopupView;

    /**
     * The index is displayMode: 0 change, 1 change rate, 2 open, 3 last close, 4 high, 5 low.
     * Index 6 is the switch into detail mode and is never stored as a mode.
     */
    private int[] fullModeIds = {R.id.price_updown, R.id.price_updownrate, R.id.price_open,
            R.id.price_lastclose, R.id.price_high, R.id.price_low, R.id.price_detail};

    /**
     * Used in detail mode, where only modes 0 and 1 exist. Index 2 switches back to the day
     * layout.
     */
    private int[] simpleModeIds = {R.id.price_updown, R.id.price_updownrate, R.id.price_hide};


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Stops live updates when the page leaves the screen. A custom page also saves its codes for
     * its flag, but only when nothing is stored yet, so codes written by setUserVisibleHint are
     * kept.
     */
    @Override
    public void onPause() {
        super.onPause();

        // try to pause price updating
        handler.removeMessages(962);
        // The queued 962 is removed first, so neither a delayed start nor its retry loop can
        // restart the updater right after this stop.
        handler.sendEmptyMessage(963);
        if ("custom".equals(controller)) {
            if (flag.equals("hq")) {
                String udp = prefs.getString("selected_udp_hq", "");
                if (udp.equals("")) {
                    prefs.edit().putString("selected_udp_hq", selectedUdp).commit();
                }
            } else if (flag.equals("flag_yb")) {
                String udp = prefs.getString("selected_udp_yb", "");
                if (udp.equals("")) {
                    prefs.edit().putString("selected_udp_yb", selectedUdp).commit();
                }
            }
        }


        // Cleared here so that the next onResume takes its restart branch below.
        visibleToUser = false;
    }

    /**
     * Reapplies theme colours, reloads the codes and replays the visibility hint on the first
     * resume. It restarts updating if this page holds the codes last stored for its flag, then
     * redraws and rebuilds the column popup.
     */
    @Override
    public void onResume() {
        super.onResume();


        MyApplication.tracker.debug("-------------------------controller->" + controller);

        if (ThemeUtil.isNightMode(getActivity())) {
            moduleLayout.setBackgroundColor(getResources().getColor(R.color.activity_module_bg_night));
            arrowIcon.setImageResource(R.drawable.spinner_right_img_night);
            if ("custom".equals(controller) && null != editIcon && null != editText) {
                editIcon.setImageResource(R.drawable.a1006_ic_edit_custom_night);
                editText.setTextColor(getActivity().getResources().getColor(R.color.text_color_dark_sub));
            }
        } else {
            moduleLayout.setBackgroundColor(getResources().getColor(R.color.activity_module_bg));
            arrowIcon.setImageResource(R.drawable.spinner_right_img);
            if ("custom".equals(controller) && null != editIcon && null != editText) {
                editIcon.setImageResource(R.drawable.a1006_ic_edit_custom_day);
                editText.setTextColor(getActivity().getResources().getColor(R.color.text_color_tab_text));
            }
        }


        // Codes are read from CustomPriceDao on every resume, so edits made in the editor show up.
        // selected gets the exchange-and-code entries, and selectedUdp gets the codes alone.
        if ("custom".equals(controller)) {
            CustomPriceDao dao = new CustomPriceDao(getActivity(), flag);
            selectedUdp = dao.joinCodes();
            selected = dao.joinExAndCode();
            dao.close();
            startLoading(selected);
        } else if ("list".equals(controller)) {
            // In list mode the exchange id is also the value the updater is given.
            selectedUdp = selected;

        }


        // setUserVisibleHint returned early while flag was still null, so its visible branch is
        // replayed once here. That call sets visibleToUser, so the block below is skipped on this
        // first resume.
        if (!resumed && getUserVisibleHint()) {
            setUserVisibleHint(true);
        }

        if (!visibleToUser) {//view存在对用户不可见时
            // try to pause price updating
            handler.sendEmptyMessage(963);
            // get params from prefs and try starting price updating

            String ud = "";
            // On later resumes the stored key holds the codes of the page last made visible for
            // this flag. Only a page whose codes match schedules 962, one second later.
            if (flag.equals("hq")) {
                ud = prefs.getString("selected_udp_hq", "");
            } else if (flag.equals("flag_yb")) {
                ud = prefs.getString("selected_udp_yb", "");
            }

            if (ud.equals(selectedUdp)) {
                handler.sendEmptyMessageDelayed(962, 1000);
            }

        }


        // Redraws with whatever list is already held while a load may still be running.
        postMessage(945);
        // The shared showDetails switch decides which popup (detail or day) is built. Each build
        // replaces popupWindow and popupGroup.
        if (PricelistSlidingF.showDetails) {
            setupDetailPopup();
        } else {
            setupDayPopup();
        }

        resumed = true;

    }

    /**
     * 可见状态变化时，刷新界面数据并启动或停止报价更新
     *
     * @param isVisibleToUser 是否对用户可见
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager marks the page it shows before adding it, so before onCreate has read the
        // arguments; the first onResume then takes the visible branch below.
        if (flag == null) {
            return;
        }

        // Becoming visible rebuilds the popup, reloads the data, saves this page's codes under its
        // flag's key and starts updating after 1000 ms. Being hidden cancels any pending start and
        // stops updating.
        if (isVisibleToUser) {
            // Both popup builders use paramButton, which exists only after onCreateView. Before
            // that point onResume builds the popup instead.
            if (viewCreated) {
                if (PricelistSlidingF.showDetails) {
                    setupDetailPopup();
                } else {
                    setupDayPopup();
                }
            }
            this.visibleToUser = true;
            // The prices are fetched again every time the page is shown, even if a list is already
            // held.
            startLoading(selected);
            MyApplication.tracker.debug("---------------------isVisibleToUser_ture------elected_udp->" + selectedUdp);
            if (flag.equals("hq")) {
                // Unlike onPause, this overwrites the stored value unconditionally, so the stored
                // codes follow the page being shown.
                prefs.edit().putString("selected_udp_hq", selectedUdp).commit();
            } else if (flag.equals("flag_yb")) {
                prefs.edit().putString("selected_udp_yb", selectedUdp).commit();
            }

            // If selectedUdp is still empty when this fires, 962 keeps retrying each second.
            handler.sendEmptyMessageDelayed(962, 1000);
            MyApplication.tracker.info("setUserVisibleHint 看到view");
        } else {

            // try to pause price updating
            handler.removeMessages(962);
            // The removeMessages call above cancels a start that is still waiting, so a hidden
            // page does not begin updating afterwards.
            handler.sendEmptyMessage(963);

        }
    }

    /**
     * Builds a new adapter for each created view and routes taps. Rows go to selectItem, and the
     * optional footer opens the custom-list editor.
     */
    private void initListView(View rootView) {
        listView = (ListView) rootView.findViewById(R.id.list_view);

        // The footer is added only when the shared add_edit_view flag is set. The flag is cleared
        // at once, so only the next custom list built after it was set gets the footer.
        if ("custom".equals(controller) && getActivity().getSharedPreferences("edit_custom_view", Context.MODE_MULTI_PROCESS).getBoolean("add_edit_view", false)) {
            getActivity().getSharedPreferences("edit_custom_view", Context.MODE_MULTI_PROCESS).edit().putBoolean("add_edit_view", false).commit();
            View footerView = inflater.inflate(R.layout.a1006_edit_custom_footer, null, false);
            editIcon = (ImageView) footerView.findViewById(R.id.iv_edit_custom);
            editText = (TextView) footerView.findViewById(R.id.tv_edit_custom);
            listView.addFooterView(footerView);
        }

        adapter = new PriceAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int i, long id) {

                // The footer sits just after the last row, at index items.size(). With three rows,
                // taps 0 to 2 select a row and tap 3 opens the editor.
                if (i < items.size()) {
                    selectItem(i);
                }
                if ("custom".equals(controller) && items != null && i == items.size()) {
                    Bundle bun = new Bundle();
                    bun.putString("flag", flag);
                    NavHelper.startWithExtras(getActivity(), bun, EditCustomDragA.class);
                }

            }
        });
    }

    /**
     * 调用相关选择事件
     *
     * @param position ListView的选择索引
     */
    private void selectItem(int position) {
        // position must index items. In custom mode it also indexes the comma-separated entries of
        // selected, and the first |-separated part of that entry is the group passed on.
        PriceData price = items.get(position);
        String udpGroup = "";
        if ("list".equals(controller)) {
            udpGroup = selected;
        } else if ("custom".equals(controller)) {
            String[] udpGroups = selected.split(",", -1);
            udpGroup = udpGroups[position].split("\\|", -1)[0];
        }
        listener.onPriceSelected(flag, price.getCode(), price.getName(), udpGroup,
                udpGroup, price.getExtraText4(), price.getLast(), price.getOpen(),
                price.getHigh(), price.getLow(),
                price.getLastClose(), price.getUpdown(),
                price.getUpdownRate(), price.getQuoteTime(), price.getStart(),
                price.getMiddle(), price.getEnd(), price.getDraw());

    }

    /**
     * Runs on the loader's background thread. It fills the URL placeholders, signs the request and
     * replaces items with the fetched list; if the fetch throws, items keeps its old list.
     */
    private void requestPrices(String id) {
        String baseUrl = MarketConfig.getBaseUrl(flag);

        String time = RequestSigner.getTimestamp(getActivity());

        String url;
        // Here id is the exchange code. The sign string is id, the signed timestamp, the app
        // secret and the market key joined together, then signed again.
        if ("list".equals(controller)) {
            url = baseUrl + "list.php?excode=PA_EX&time=PA_TIME&token=PA_TOKEN&key=PA_KEY";

            url = url.replaceFirst("PA_EX", id);
            url = url.replaceFirst("PA_TIME", time);
            // replace swaps every PA_TOKEN, whereas replaceFirst swaps only the first match of
            // each other placeholder.
            url = url.replace("PA_TOKEN", MarketConfig.getAppSecret(flag));

            String sign = id + RequestSigner.sign(time) + MarketConfig.getAppSecret(flag) + MarketConfig.getMarketKey(flag);
            sign = RequestSigner.sign(sign);
            url = url.replaceFirst("PA_KEY", sign);

            QuoteClient client = new QuoteClient();
            items = client.fetchQuotes(url);
        } else if ("custom".equals(controller)) {
            url = baseUrl + "custom.php?excode=custom&code=PA_CUSTOMS&time=PA_TIME&token=PA_TOKEN&key=PA_KEY";
            url = url.replaceFirst("PA_CUSTOMS", id);
            // Pipes in the inserted codes are percent-encoded as %7C. This happens before the time
            // and token are inserted, so those values are left untouched.
            url = url.replace("|", "%7C");

            url = url.replaceFirst("PA_TIME", time);
            url = url.replace("PA_TOKEN", MarketConfig.getAppSecret(flag));

            // The custom request signs the literal "custom", the same as its excode, in place of
            // the codes.
            String sign = "custom" + RequestSigner.sign(time) + MarketConfig.getAppSecret(flag) + MarketConfig.getMarketKey(flag);
            sign = RequestSigner.sign(sign);
            url = url.replaceFirst("PA_KEY", sign);

            QuoteClient client = new QuoteClient();
            items = client.fetchQuotesLocalized(url);
        }
    }

    /**
     * 用新报价同步当前视图的数据项
     *
     * @param p 待同步的新报价
     */
    public void applyPriceUpdate(PriceData p) {
        // Called from message 903 on the handler's thread. Each row whose code matches the quote
        // and whose quote time differs takes the new last price, high and low, gets its change,
        // rate and colour slots recomputed, and is flagged for highlight. An empty list does
        // nothing.
        if (items.size() > 0) {
            int mPosition = -1;
            int listCount = items.size();
            for (int i = 0; i < listCount; i++) {
                PriceData data = items.get(i);

                // A quote with the same time as the row is ignored, so a repeated tick neither
                // redraws nor highlights.
                if (data.getCode().equals(p.getCode())
                        && !data.getQuoteTime().equals(p.getQuoteTime())) {

                    data.setFlag(true);

                    String priceStr, changeStr, valueStr;
                    double change, value, a, b;

                    // Every field is parsed as a double. A non-numeric value throws
                    // NumberFormatException, which the handler catches, ending this update.
                    a = Double.parseDouble(data.getLastClose());
                    // a is the row's last close, the reference that every colour below is measured
                    // against; b is the new last price.
                    b = Double.parseDouble(p.getLast());

                    // High and low are read from the new quote. Their colours therefore
                    // compare the new high and low with last close.
                    String high = p.getHigh();
                    String low = p.getLow();
                    double dhigh = Double.parseDouble(high);
                    double dlow = Double.parseDouble(low);

                    // Example: a last close of 10 and a new last of 10.5 give change 0.5 and rate
                    // 0.5 / 10 * 100 = 5. A last close of 0 or below leaves the rate at 0 instead
                    // of dividing by it.
                    change = b - a;
                    value = 0;
                    if (a > 0) {
                        value = change / a * 100;
                    }

                    DecimalFormat format = Formats.fourDecimals;
                    // ExtraText4 values "0" to "4" select noDecimals through fourDecimals. Null or
                    // any other value keeps fourDecimals.
                    String decimals = data.getExtraText4();
                    if (decimals != null) {
                        if ("0".equals(decimals)) {
                            format = Formats.noDecimals;
                        } else if ("1".equals(decimals)) {
                            format = Formats.oneDecimal;
                        } else if ("2".equals(decimals)) {
                            format = Formats.twoDecimals;
                        } else if ("3".equals(decimals)) {
                            format = Formats.threeDecimals;
                        } else if ("4".equals(decimals)) {
                            format = Formats.fourDecimals;
                        }
                    }

                    changeStr = String.valueOf(format.format(change));
                    // The rate always uses twoDecimals, whatever ExtraText4 holds.
                    valueStr = String.valueOf(Formats.twoDecimals.format(value));

                    data.setUpdown(changeStr);
                    data.setUpdownRate(valueStr);
                    // Storing the new time makes any later copy of this quote fail the time check
                    // above.
                    data.setQuoteTime(p.getQuoteTime());

                    DecimalFormat decFormat = format;

                    String hh = p.getHigh();
                    String ll = p.getLow();

                    double dhh = Double.parseDouble(hh);
                    double dll = Double.parseDouble(ll);
                    hh = String.valueOf(decFormat.format(dhh));
                    ll = String.valueOf(decFormat.format(dll));

                    data.setHigh(hh);
                    data.setLow(ll);

                    // Change direction: 0 up, 1 down, 2 none. Slots 3 and 4 colour the change and
                    // rate columns, and slot 6 picks the highlight background in getView.
                    int gclr = 2;
                    if (change > 0) {
                        gclr = 0;
                    } else if (change < 0) {
                        gclr = 1;
                    } else {
                        gclr = 2;
                    }

                    data.setPriceInt3(gclr);
                    data.setPriceInt4(gclr);
                    data.setPriceInt5(gclr);
                    data.setPriceInt6(gclr);

                    // Slot 1 colours the last price in every row.
                    if (b > a) {
                        gclr = 0;
                    } else if (b < a) {
                        gclr = 1;
                    } else {
                        gclr = 2;
                    }
                    data.setPriceInt1(gclr);

                    priceStr = String.valueOf(decFormat.format(b));
                    data.setLast(priceStr);

                    // Open comes from the stored row, not from the new quote, and is only compared
                    // with last close here.
                    double dOpen = Double.parseDouble(data.getOpen());

                    if (dOpen > a) {
                        gclr = 0;
                    } else if (dOpen < a) {
                        gclr = 1;
                    } else {
                        gclr = 2;
                    }

                    String dopenStr = String.valueOf(dOpen);
                    String alastStr = String.valueOf(a);

                    if (dopenStr.equals(alastStr)) {
                        gclr = 2;
                    }

                    // Slots 7 and 8 colour the open column in getView.
                    data.setPriceInt7(gclr);
                    data.setPriceInt8(gclr);

                    // The new high goes to slots 9 and 10, and the new low to slots 11 and 12.
                    // getView reads slots 9 and 11 for the high and low columns.
                    if (dhigh > a) {
                        gclr = 0;
                    } else if (dhigh < a) {
                        gclr = 1;
                    } else {
                        gclr = 2;
                    }

                    data.setPriceInt9(gclr);
                    data.setPriceInt10(gclr);

                    if (dlow > a) {
                        gclr = 0;
                    } else if (dlow < a) {
                        gclr = 1;
                    } else {
                        gclr = 2;
                    }
                    data.setPriceInt11(gclr);
                    data.setPriceInt12(gclr);

                    // When several rows share the code, each one is updated and mPosition ends on
                    // the last of them.
                    mPosition = i;

                }
            }

            // Message 891 redraws the list and schedules the highlight reset for that row.
            if (mPosition != -1) {
                Message msg = handler.obtainMessage();
                msg.what = 891;
                msg.arg1 = mPosition;
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * 重置视图中指定位置的数据项，把数据项设为未变动（去掉高亮显示）
     * <p>
     * the highlight of a price updating will last for 800 ms
     *
     * @param mPosition 指定要重置的数据项的位置
     */
    public void resetHighlight(int mPosition) {
        // Clears the highlight flag of the row at mPosition and redraws. A value of -1 or a
        // position past the end clears nothing but still redraws.
        int listCount = items.size();
        if (listCount > 0 && mPosition > -1) {
            for (int i = 0; i < listCount; i++) {
                if (mPosition == i) {
                    items.get(i).setFlag(false);
                }
            }
        }

        if (null != adapter && null != items) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * Called for message 902 after each load. It shows the custom footer's icon and label only
     * when rows exist, redraws a non-empty list, and otherwise asks for another load.
     */
    public void refreshList() {

        if ("custom".equals(controller) && null != editIcon && null != editText) {
            if (null != items && items.size() > 0) {
                editIcon.setVisibility(View.VISIBLE);
                editText.setVisibility(View.VISIBLE);
            } else {
                editIcon.setVisibility(View.GONE);
                editText.setVisibility(View.GONE);
            }
        }

        if (null != getActivity() && null != adapter && null != items && items.size() > 0) {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        } else if (!loading) {
            // An empty or missing list starts another load, unless one is still running or has
            // just finished and is being shown (902).
            startLoading(selected);
        }

    }

    /**
     * The host activity must implement both PriceSelectListener and ActionListener; otherwise
     * attaching fails with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            listener = (PriceSelectListener) activity;
            loadCallback = (ActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemSelectedListener,LoadDataListener");
        }
    }

    /**
     * The arguments flag, selected and controller are required and are read without null checks.
     * The preferences file is opened in multi-process mode and is shared with every page that
     * writes the stored codes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getActivity().getSharedPreferences("setselectedudp",
                Context.MODE_MULTI_PROCESS);
        flag = getArguments().getString("flag");
        selected = getArguments().getString("selected");
        controller = getArguments().getString("controller");

    }

    /**
     * Inflates the layout once and keeps it across view recreation, and resets items to an empty
     * list. It starts a load at once for custom pages, or for list pages opened with come4 set to
     * "trading"; other list pages load when they are shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        MyApplication.tracker.debug("-------------------------controller->" + controller);
        this.inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The index order matches the colour codes: red for 0 (above), green for 1 (below) and
        // neutral for 2.
        bgDrawables = new int[]{R.drawable.rect_with_edge_red, R.drawable.rect_with_edge_green,
                R.drawable.rect_with_edge_grey};
        textColors = new int[]{R.color.red_graph, R.color.green_graph, R.color.item_title_color};
        nightTextColors = new int[]{R.color.red_graph, R.color.green_graph, R.color.item_title_color_night};

        if (null == rootView) {
            rootView = inflater.inflate(R.layout.a1006_pricelist_f, container, false);
        }

        paramButton = (Button) rootView.findViewById(R.id.btn_price_param);

        moduleLayout = (LinearLayout) rootView.findViewById(R.id.ll_module);
        arrowIcon = (ImageView) rootView.findViewById(R.id.iv);

        // A fresh empty list is created each time the view is built. The new adapter made in
        // initListView receives it on the next redraw.
        items = new ArrayList<PriceData>();

        quoteParser = new QuoteUtils();

        initListView(rootView);

        if (controller.equals("custom")) {
            startLoading(selected);
        } else {
            String come4 = getArguments().getString("come4");
            if (come4 != null && come4.equals("trading")) {
                startLoading(selected);
            }
        }

        // Lets setUserVisibleHint rebuild the popup, which needs the paramButton found above.
        viewCreated = true;

        return rootView;
    }

    /**
     * 调用AsyncTask的相关接口方法异步请求服务器数据。
     *
     * @param selectIds 选中的报价代码
     */
    private void startLoading(String selectIds) {

        // Set before the task is queued, so refreshList calls made in the meantime do not start a
        // second load.
        loading = true;
        LoadPricesTask task = new LoadPricesTask();
        // From Honeycomb on, plain execute runs tasks one at a time; the thread-pool executor lets
        // this load run alongside other tasks. Only the first argument is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, selectIds, null, null);
        } else {
            task.execute(selectIds, null, null);
        }
    }

    private void postMessage(int what) {
        handler.sendEmptyMessage(what);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Wraps one call to requestPrices. It notifies loadCallback on the main thread before and
     * after the background fetch, then posts 902.
     */
    class LoadPricesTask extends AsyncTask<String, Integer, Void> {

        @Override
        protected Void doInBackground(String... arg0) {
            return fetchPrices(arg0);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            loadCallback.onSuccess();
        }

        /**
         * Exceptions from requestPrices are printed and reported with message 900. The task still
         * finishes, so 902 follows either way.
         */
        protected Void fetchPrices(String... selectIds) {
            try {
                requestPrices(selectIds[0]);
            } catch (Exception e) {
                e.printStackTrace();
                postMessage(900);
            }
            return null;
        }

        protected void onLoadFinished(Void result) {
            super.onPostExecute(result);

            loadCallback.onFailure();

            postMessage(902);
        }
    }

    /**
     * @description 价格列表ListView适配器类
     */
    private class PriceAdapter extends BaseAdapter {
        /**
         * The adapter's own reference, set through setItems before each redraw. getCount reports 0
         * while it is null.
         */
        List<PriceData> items;

        @Override
        public Object getItem(int position) {
            return getPriceItem(position);
        }

        public void setItems(List<PriceData> items) {
            this.items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Rows are recycled, so every property set below is set on both paths, including
            // clearing the highlight background.
            if (view == null) {
                view = inflater.inflate(R.layout.a1006_price_item, null);
            }

            priceDetailsView = view.findViewById(R.id.linear_price_details);

            TextView tvName = (TextView) ViewFinder.findViewCached(view, R.id.price_name);
            TextView tvLast = (TextView) ViewFinder.findViewCached(view, R.id.price_last);
            TextView tvOther = (TextView) ViewFinder.findViewCached(view, R.id.price_other);
            View dividerLine = ViewFinder.findViewCached(view, R.id.divider_line);

            // showDetails is a static switch in PricelistSlidingF shared by all pages. It decides
            // whether the open, high, low and last-close block is shown.
            if (PricelistSlidingF.showDetails) {
                //详情展示
                priceDetailsView.setVisibility(View.VISIBLE);

                TextView tvOpen = (TextView) ViewFinder.findViewCached(view, R.id.detail_price_open);
                TextView tvHigh = (TextView) ViewFinder.findViewCached(view, R.id.detail_price_high);
                TextView tvLow = (TextView) ViewFinder.findViewCached(view, R.id.detail_price_low);
                TextView tvLast_close = (TextView) ViewFinder.findViewCached(view, R.id.detail_price_lastclose);
                TextView tvOpen_text = (TextView) ViewFinder.findViewCached(view, R.id.detail_price_open_text);
                TextView tvHigh_text = (TextView) ViewFinder.findViewCached(view, R.id.detail_price_high_text);
                TextView tvLow_text = (TextView) ViewFinder.findViewCached(view, R.id.detail_price_low_text);
                TextView tvLast_close_text = (TextView) ViewFinder.findViewCached(view, R.id.detail_price_lastclose_text);

                tvOpen.setText(getPriceItem(position).getOpen());
                tvHigh.setText(getPriceItem(position).getHigh());
                tvLow.setText(getPriceItem(position).getLow());
                tvLast_close.setText(getPriceItem(position).getLastClose());

                if (ThemeUtil.isNightMode(getActivity())) {
                    tvOpen_text.setTextColor(getResources().getColor(R.color.text_color_grey));
                    tvLast_close_text.setTextColor(getResources().getColor(R.color.text_color_grey));
                    tvLow_text.setTextColor(getResources().getColor(R.color.text_color_grey));
                    tvHigh_text.setTextColor(getResources().getColor(R.color.text_color_grey));

                    tvOpen.setTextColor(getResources().getColor(R.color.text_color_light_grey));
                    tvHigh.setTextColor(getResources().getColor(R.color.text_color_light_grey));
                    tvLow.setTextColor(getResources().getColor(R.color.text_color_light_grey));
                    tvLast_close.setTextColor(getResources().getColor(R.color.text_color_light_grey));
                } else {
                    tvOpen_text.setTextColor(getResources().getColor(R.color.text_color_light_grey));
                    tvLast_close_text.setTextColor(getResources().getColor(R.color.text_color_light_grey));
                    tvLow_text.setTextColor(getResources().getColor(R.color.text_color_light_grey));
                    tvHigh_text.setTextColor(getResources().getColor(R.color.text_color_light_grey));

                    tvOpen.setTextColor(getResources().getColor(R.color.text_color_grey));
                    tvHigh.setTextColor(getResources().getColor(R.color.text_color_grey));
                    tvLow.setTextColor(getResources().getColor(R.color.text_color_grey));
                    tvLast_close.setTextColor(getResources().getColor(R.color.text_color_grey));
                }
            } else {
                //隐藏
                priceDetailsView.setVisibility(View.GONE);
            }
            String nameStr = getPriceItem(position).getName();


            // A recycled row first gets back the layout's name size.
            tvName.setTextSize(16);

            // Long names shrink in steps: 11 to 16 characters give size 13, 17 to 20 give 10, and
            // more than 20 give 9. A 17-character name passes through 13 and ends at 10.
            if (nameStr.length() > 10) {
                tvName.setTextSize(13);
            }
            if (nameStr.length() > 16) {
                tvName.setTextSize(10);
            }
            if (nameStr.length() > 20) {
                tvName.setTextSize(9);
            }

            if (ThemeUtil.isNightMode(getActivity())) {
                tvName.setTextColor(getResources().getColor(nightTextColors[2]));
                dividerLine.setBackgroundColor(getResources().getColor(R.color.divider_bg_night));
                // Slot 1 must be 0, 1 or 2, because it indexes the colour tables.
                tvLast.setTextColor(getResources().getColor(nightTextColors[getPriceItem(position).getPriceInt1()]));
            } else {
                tvName.setTextColor(getResources().getColor(textColors[2]));
                dividerLine.setBackgroundColor(getResources().getColor(R.color.divider_bg));
                tvLast.setTextColor(getResources().getColor(textColors[getPriceItem(position).getPriceInt1()]));
            }

            tvName.setText(nameStr);

            // A flagged row shows the background colour as its text colour, on a drawable chosen
            // by slot 6. A rise therefore shows the red-edged drawable and a fall the green one,
            // until 892 clears the flag.
            if (getPriceItem(position).isFlag()) {
                tvLast.setTextColor(getResources().getColor(R.color.activity_bg));
                tvLast.setBackgroundResource(bgDrawables[getPriceItem(position).getPriceInt6()]);
            } else {
                tvLast.setBackground(null);
            }

            tvLast.setText(getPriceItem(position).getLast());

            // displayMode picks the value and its colour slot. Mode 1 adds a percent sign, mode 3
            // shows last close in the neutral colour because it is the reference itself, and
            // unknown values fall back to the change.
            switch (displayMode) {
                case 0:
                    // The change and its rate take the change colour (slots 3 and 4).
                    tvOther.setText(getPriceItem(position).getUpdown());
                    if (ThemeUtil.isNightMode(getActivity())) {
                        tvOther.setTextColor(getResources().getColor(nightTextColors[getPriceItem(position).getPriceInt3()]));
                    } else {
                        tvOther.setTextColor(getResources().getColor(textColors[getPriceItem(position).getPriceInt3()]));
                    }

                    break;
                case 1:
                    tvOther.setText(getPriceItem(position).getUpdownRate() + "%");
                    if (ThemeUtil.isNightMode(getActivity())) {
                        tvOther.setTextColor(getResources().getColor(nightTextColors[getPriceItem(position).getPriceInt4()]));
                    } else {
                        tvOther.setTextColor(getResources().getColor(textColors[getPriceItem(position).getPriceInt4()]));
                    }
                    break;
                case 2:
                    tvOther.setText(getPriceItem(position).getOpen());
                    if (ThemeUtil.isNightMode(getActivity())) {
                        tvOther.setTextColor(getResources().getColor(nightTextColors[getPriceItem(position).getPriceInt8()]));
                    } else {
                        tvOther.setTextColor(getResources().getColor(textColors[getPriceItem(position).getPriceInt8()]));
                    }
                    break;
                case 3:
                    tvOther.setText(getPriceItem(position).getLastClose());
                    if (ThemeUtil.isNightMode(getActivity())) {
                        tvOther.setTextColor(getResources().getColor(nightTextColors[2]));
                    } else {
                        tvOther.setTextColor(getResources().getColor(textColors[2]));
                    }
                    break;
                case 4:
                    tvOther.setText(getPriceItem(position).getHigh());
                    if (ThemeUtil.isNightMode(getActivity())) {
                        tvOther.setTextColor(getResources().getColor(nightTextColors[getPriceItem(position).getPriceInt9()]));
                    } else {
                        tvOther.setTextColor(getResources().getColor(textColors[getPriceItem(position).getPriceInt9()]));
                    }
                    break;
                case 5:
                    tvOther.setText(getPriceItem(position).getLow());
                    if (ThemeUtil.isNightMode(getActivity())) {
                        tvOther.setTextColor(getResources().getColor(nightTextColors[getPriceItem(position).getPriceInt11()]));
                    } else {
                        tvOther.setTextColor(getResources().getColor(textColors[getPriceItem(position).getPriceInt11()]));
                    }
                    break;
                default:
                    tvOther.setText(getPriceItem(position).getUpdown());
                    if (ThemeUtil.isNightMode(getActivity())) {
                        tvOther.setTextColor(getResources().getColor(nightTextColors[getPriceItem(position).getPriceInt3()]));
                    } else {
                        tvOther.setTextColor(getResources().getColor(textColors[getPriceItem(position).getPriceInt3()]));
                    }
            }


            // Tapping the second column checks the next mode's radio button, which fires that
            // popup's listener and redraws. In detail mode it toggles between 0 and 1; otherwise
            // it cycles 0 to 5, so mode 5 goes to (5 + 1) % 6 = 0.
            tvOther.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PricelistSlidingF.showDetails) {

                        ((RadioButton) detailPopupView.findViewById(simpleModeIds[(displayMode + 1) % 2])).setChecked(true);
                    } else {
                        ((RadioButton) dayPopupView.findViewById(fullModeIds[(displayMode + 1) % 6])).setChecked(true);
                    }

                }
            });

            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();

        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int id) {
            return 0;
        }

        public PriceData getPriceItem(int id) {
            return items.get(id);
        }
    }


    /**
     * @descrption 报价列表选择更新事件回调接口
     */
    public interface PriceSelectListener {
        /**
         * After flag, code and name, the group appears twice, then the ExtraText4 decimals,
         * followed by the quote values in the order getView and applyPriceUpdate use them.
         */
        void onPriceSelected(String flag, String code, String name, String selected, String edId,
                             String decimal, String last, String open, String high,
                             String low, String lastclose,
                             String updown, String updownRate, String quoteTime, String start, String middle,
                             String end, String draw);
    }

    //setupDayPopup
    private void setupDayPopup() {
        // Builds the day popup for the current theme, offering all six modes plus the detail
        // switch, and makes it the popup that paramButton opens.
        LayoutInflater layoutInflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (ThemeUtil.isNightMode(getActivity())) {
            dayPopupView = layoutInflater.inflate(R.layout.a1006_popwindow_updown_night, null);
        } else {
            dayPopupView = layoutInflater.inflate(R.layout.a1006_popwindow_updown, null);
        }
        popupGroup = (RadioGroup) dayPopupView.findViewById(R.id.popup_rg);

        // The listener maps the checked button to displayMode, labels paramButton, redraws with
        // 945 and dismisses popupWindow. It is attached before the initial check below, so that
        // check fires it whenever the checked button changes; at that point popupWindow still
        // refers to the previous popup.
        popupGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                int position = 0;
                int viewId = id;
                switch (id) {
                    //涨跌
                    case R.id.price_updown:
                        position = 0;
                        break;
                    //涨跌幅
                    case R.id.price_updownrate:
                        position = 1;
                        break;
                    //开盘
                    case R.id.price_open:
                        position = 2;
                        break;
                    //昨收
                    case R.id.price_lastclose:
                        position = 3;
                        break;
                    //最高
                    case R.id.price_high:
                        position = 4;
                        break;
                    //最低
                    case R.id.price_low:
                        position = 5;
                        break;
                    //详情
                    case R.id.price_detail:
                        // Choosing details sets mode 0 and flips showDetails before
                        // setupDetailPopup runs, so the new popup starts on the change mode. The
                        // label is then taken from the day layout's change button.
                        displayMode = 0;
                        position = 0;
                        viewId = fullModeIds[0];
                        PricelistSlidingF.showDetails = true;
                        setupDetailPopup();
                        break;

                    default:
                        position = 0;
                        break;
                }
                paramButton.setText(((RadioButton) dayPopupView.findViewById(viewId)).getText().toString());
                displayMode = position;
                handler.sendEmptyMessage(945);
                if (null != popupWindow) {
                    popupWindow.dismiss();
                }
            }
        });

        //选中
        ((RadioButton) dayPopupView.findViewById(fullModeIds[displayMode])).setChecked(true);


        //PopupWindow的宽度
        int width = ScreenUtil.getScreenWidth(getContext()) / 4;
        // The group and the window are given a quarter of the screen width, for example 270 px on
        // a 1080 px screen. The window takes its height from the group's layout params.
        ViewGroup.LayoutParams layoutParams = popupGroup.getLayoutParams();
        layoutParams.width = width;
        popupGroup.setLayoutParams(layoutParams);

        popupWindow = new PopupWindow(dayPopupView,
                width,
                layoutParams.height);

        //设置焦点
        popupWindow.setFocusable(true);

        // With focus and outside touch enabled, a non-null background lets a tap outside or the
        // back key close the popup on older platforms.
        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());


        paramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // popupWindow is read at tap time, so this always shows the most recently built
                // popup.
                popupWindow.showAsDropDown(paramButton, 10, 0);
            }
        });
    }

    /**
     * Builds the detail popup, which offers only change and rate plus a switch back, and makes it
     * the popup that paramButton opens. Its listener and initial check work as in setupDayPopup.
     */
    private void setupDetailPopup() {
        LayoutInflater layoutInflater = (LayoutInflater)
                getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (ThemeUtil.isNightMode(getActivity())) {
            detailPopupView = layoutInflater.inflate(R.layout.a1006_detail_popwindow_updown_night, null);
        } else {
            detailPopupView = layoutInflater.inflate(R.layout.a1006_detail_popwindow_updown, null);
        }

        popupGroup = (RadioGroup) detailPopupView.findViewById(R.id.popup_rg);

        // The initial check below uses displayMode only when it is 0 or 1, since modes 2 to 5 have
        // no button here. With displayMode 4, for example, it checks the change button, and if
        // that changes the checked button the listener sets displayMode to 0.
        popupGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                int position = 0;
                int viewId = id;
                switch (id) {
                    //涨跌
                    case R.id.price_updown:
                        position = 0;
                        break;
                    //涨跌幅
                    case R.id.price_updownrate:
                        position = 1;
                        break;
                    //隐藏

                    case R.id.price_hide:
                        // Hiding details resets the mode to 0 and rebuilds the day popup before
                        // the button is labelled from this layout's change button.
                        displayMode = 0;
                        position = 0;
                        PricelistSlidingF.showDetails = false;
                        setupDayPopup();
                        viewId = fullModeIds[0];
                        break;
                    default:
                        position = 0;
                        break;
                }
                paramButton.setText(((RadioButton) detailPopupView.findViewById(viewId)).getText().toString());
                displayMode = position;
                handler.sendEmptyMessage(945);
                if (null != popupWindow) {
                    popupWindow.dismiss();
                }
            }
        });

        //选中
        ((RadioButton) detailPopupView.findViewById(simpleModeIds[displayMode < 2 ? displayMode : 0])).setChecked(true);


        //PopupWindow的宽度
        int width = ScreenUtil.getScreenWidth(getContext()) / 4;
        ViewGroup.LayoutParams layoutParams = popupGroup.getLayoutParams();
        layoutParams.width = width;
        popupGroup.setLayoutParams(layoutParams);

        popupWindow = new PopupWindow(detailPopupView,
                width,
                layoutParams.height);

        //设置焦点
        popupWindow.setFocusable(true);

        popupWindow.setOutsideTouchable(true);

        popupWindow.setBackgroundDrawable(new BitmapDrawable());


        paramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                popupWindow.showAsDropDown(paramButton, 10, 0);
            }
        });
    }

}
