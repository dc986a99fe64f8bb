/*
 * Hosts a pager of news list pages, one per checked channel config, with a title grid above it and
 * a drawer where channels move between a draggable user grid and an other grid. The configs come
 * from NewsDao for currentNewsType. The same lists feed the pager, the title grid and the two
 * channel grids. Most view references and the panelShown, drawerAnimating and inEditMode flags are
 * static, so the static helpers and the broadcast receiver act on the most recently bound views.
 * Views and configs are bound and loaded in onViewCreated before the pager and listeners are set
 * up. Saving an edit reloads from storage and rebuilds every adapter.
 */
package com.melberex.finance.a1005.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.a0000.util.ScreenUtil;
import com.melberex.finance.chart.view.MyGridView;
import com.melberex.finance.m1010.adapter.OtherChannelAdapter;
import com.melberex.finance.m1010.adapter.UserChannelAdapter;
import com.melberex.finance.news.callback.NewsFlagCallback;
import com.melberex.finance.m1010.data.NewsConfig;
import com.melberex.finance.news.storage.NewsDao;
import com.melberex.finance.m1010.view.DragGrid;
import com.melberex.finance.m1010.view.OtherGridView;
import com.melberex.finance.m1010.view.SlidingTabLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class InterfaceMainFragment extends Fragment implements
        AdapterView.OnItemClickListener, DragGrid.DragGridListener {

    /**
     * Selects which config set NewsDao reads and writes. It is shared by all instances and set
     * back to "1" in onDestroyView.
     */
    public static String currentNewsType = "1";
    /**
     * 用户栏目对应的适配器，可以拖动
     */
    private static UserChannelAdapter userAdapter;
    // user channel
    private ArrayList<NewsConfig> userNews = new ArrayList<>();
    /**
     * 其他栏目对应的适配器
     */
    private static OtherChannelAdapter otherAdapter;
    // other channel
    private ArrayList<NewsConfig> otherNews = new ArrayList<>();
    /**
     * The checked configs. Pages, tab titles, title grid cells and analytics keys are all indexed
     * by position in this list, so it must match what the pager adapter reports.
     */
    private ArrayList<NewsConfig> channelNews; // all news
    // 用户栏目对应的GridView
    private static DragGrid userGridView;
    // 其它栏目对应的GridView
    private static OtherGridView otherGridView;
    /**
     * 是否在移动，由于这边是动画结束后才进行的数据更替，设置这个限制为了避免操作太频繁造成的数据错乱。
     */
    private boolean animating = false;
    /**
     * 顶部翻面按钮
     */
    private static ImageView channelPickIcon;
    /**
     * 顶部编辑按钮
     */
    private static Button editSubmitButton;
    private TextView myCategoryText;
    /**
     * 频道管理抽屉面板
     */
    private static ScrollView channelPickLayout;
    /**
     * 展开/收起按钮
     */
    private static ImageButton channelPickOverButton;
    /**
     * 翻回按钮
     */
    private static ImageButton channelPickOverButton2;
    /**
     * 广播接收器
     */
    private NewsDrawReceiver newsDrawReceiver;
    /**
     * 广播注册
     */
    private IntentFilter intentFilter;
    /**
     * 各fragment对应的Title网格
     */
    private MyGridView columnGridView;
    /**
     * Static because the page-change listener and the grid click handlers update its selected
     * position. It is recreated on every initGrids call.
     */
    private static NewsTitleAdapter newsTitleAdapter;
    /**
     * 作为title适配器与ViewPager的中介
     */
    private SlidingTabLayout slidingTabs;
    /**
     * 各新闻子界面对应的适配器
     */
    private PageAdapter pagerAdapter;
    /**
     * 上下文
     */
    private Context context;
    /**
     * 作为所有界面的借宿
     */
    private ViewPager viewPager;
    /**
     * 此变量用于记录当前所在界面
     */
    private int currentPosition = -1;
    /**
     * lastClickTime 用于控制快速点击操作
     */
    long lastClickTime;
    /**
     * 回调监听器
     */
    private static NewsFlagCallback newsListener;
    /**
     * True while the drawer panel is shown.
     */
    private static boolean panelShown = false;
    /**
     * Set while a drawer animation runs, and cleared in its end listener. toggleDrawer ignores
     * calls while it is set, so panelShown can only flip once per animation.
     */
    private static boolean drawerAnimating = false;
    /**
     * 是否处于编辑状态
     */
    private static boolean inEditMode = false;
    /**
     * 可展开的栏目布局
     */
    private ExpandLayout expandLayout;

    /**
     * The host must implement NewsFlagCallback. Any cast failure is rethrown as
     * ClassCastException, so the fragment cannot attach to another host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            newsListener = (NewsFlagCallback) context;
            this.context = context;
        } catch (Exception e) {
            throw new ClassCastException(context.toString()
                    + " must implement ConfigNewsListener");
        }
    }

    /**
     * newsListener is static, so it is re-pointed at this fragment's host on every resume, in case
     * another instance replaced it.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            newsListener = (NewsFlagCallback) context;
        } catch (Exception e) {
            throw new ClassCastException(context.toString()
                    + " must implement ConfigNewsListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    View rootView;

    /**
     * The views are looked up here and again in onViewCreated. Both calls read the same ids from
     * the same root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.m1010_fragment_sample, container,
                false);
        bindViews(rootView);
        return rootView;
    }


    /**
     * Loads both lists from one DAO and closes it. channelNews and userNews come from separate
     * getCheckedConfigs calls, so edits to userNews in the drawer do not change the pager until
     * commitChannelEdits reloads.
     */
    private synchronized void loadNewsConfig() {
        NewsDao dao = new NewsDao(getActivity(), currentNewsType);
        channelNews = dao.getCheckedConfigs();
        userNews = dao.getCheckedConfigs();
        otherNews = dao.getUncheckedConfigs();
        dao.close();
    }

    /**
     * A stored flag decides the startup state: when it is true, the expand toggle button is shown;
     * otherwise the expandable title layout is made visible instead.
     */
    private void bindViews(View view) {
        expandLayout = (ExpandLayout) view.findViewById(R.id.subscribe_main_layout);
        expandLayout.setExpandedAnimated(true);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        slidingTabs = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        columnGridView = (MyGridView) view.findViewById(R.id.gridview_column);
        myCategoryText = (TextView) view.findViewById(R.id.my_category_text_sub);
        channelPickIcon = (ImageView) view.findViewById(R.id.channelpick);
        channelPickOverButton = (ImageButton) view.findViewById(R.id.channelpickover);
        if (isFirstClick()) {
            channelPickOverButton.setVisibility(View.VISIBLE);
        } else {
            expandLayout.setVisibility(View.VISIBLE);
        }
        channelPickLayout = (ScrollView) view.findViewById(R.id.channelpicklayout);
        userGridView = (DragGrid) view.findViewById(R.id.userGridView);
        otherGridView = (OtherGridView) view.findViewById(R.id.otherGridView);
        channelPickOverButton2 = (ImageButton) view.findViewById(R.id.channelpickover2);
        editSubmitButton = (Button) view.findViewById(R.id.editsubmit);
    }

    /**
     * initGrids must run first, because the click handlers below use the adapters and grids it
     * sets up.
     */
    private void setListeners() {
        initGrids();
        channelPickIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    expandLayout.applyExpandState();
                }
            }
        });

        channelPickOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    expandLayout.applyExpandState();
                }
            }
        });

        myCategoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current panelShown value is reported before toggling, so the callback
                // receives the state the drawer is leaving.
                newsListener.onFlagChanged(panelShown);
                toggleDrawer();
            }
        });

        channelPickOverButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClickAllowed()) {
                    newsListener.onFlagChanged(panelShown);
                    toggleDrawer();
                }
            }
        });

        editSubmitButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode turns the user grid's long-click dragging off and then saves
                // the new channel order.
                if (inEditMode) {
                    applyEditMode(false);
                    commitChannelEdits();
                } else {
                    editSubmitButton.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Called by DragGrid when dragging starts or stops, so the drawer's edit UI follows the grid.
     */
    @Override
    public void onEditModeChanged(boolean editable) {
        applyEditMode(editable);
    }

    /**
     * Static so it can be called without an instance. Only one of the submit and flip-back buttons
     * is visible at a time, and the user grid's long-click flag set here is what onItemClick
     * checks to route clicks.
     */
    private static void applyEditMode(boolean edit) {
        editSubmitButton.setVisibility(edit ? View.VISIBLE : View.INVISIBLE);
        channelPickOverButton2.setVisibility(edit ? View.INVISIBLE : View.VISIBLE);
        inEditMode = edit;
        userGridView.setItemLongClick(edit);
        userAdapter.setEditMode(edit);
        userAdapter.notifyDataSetChanged();
    }

    /**
     * Order matters. The receiver needs the context set in onAttach, and initPager reads
     * channelNews.size() and channelNews.get(0), so an empty checked list would throw there.
     * setListeners creates newsTitleAdapter, which the page-change listener uses only later.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        registerReceiver();
        loadNewsConfig();
        bindViews(view);

        initPager(0);
        setListeners();
    }

    /**
     * Builds a fresh adapter each call. A currentItem of 0 leaves the pager on its default page
     * and currentPosition at its old value.
     */
    private void initPager(int currentItem) {
        pagerAdapter = new PageAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // The centred page (position 0) gets |0-1|/5 = 0.2, so scale 1.0. A neighbour at
                // ±1 gets 0, so scale 0.8. At ±0.5 it gets 0.1, so scale 0.9.
                float scaleValue = Math.abs(Math.abs(position) - 1) / 5;
                page.setScaleX(0.8f + scaleValue);
                page.setScaleY(0.8f + scaleValue);
            }
        });
        // Keeps every channel page alive. With 5 channels the limit is 4.
        viewPager.setOffscreenPageLimit(channelNews.size() - 1);
        // Half the display width keeps the selected tab near the middle of the strip, e.g. 540 px
        // on a 1080 px screen.
        slidingTabs.setTitleOffset(getDisplayWidth() / 2);
        slidingTabs.setViewPager(viewPager);
        slidingTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The host callbacks and title highlight fire only when the page really changes.
                // The analytics event below fires on every selection.
                if (currentPosition != position) {
                    newsListener
                            .onTitleChanged(channelNews.get(position)
                                    .getNews_name());
                    newsListener.onAdKeyChanged(channelNews.get(position).getNews_type());
                    newsTitleAdapter.setSelectedPosition(position);
                    newsTitleAdapter.notifyDataSetChanged();
                    currentPosition = position;
                }

                MobclickAgent.onEvent(getContext(), "M_"
                        + channelNews.get(position).getNews_type());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        if (currentItem != 0) {
            currentPosition = currentItem;
            viewPager.setCurrentItem(currentPosition);
        }
        // Page 0 is logged here because setting the adapter does not report it through
        // onPageSelected.
        MobclickAgent.onEvent(getContext(), "M_"
                + channelNews.get(0).getNews_type());
    }

    /**
     * 初始化用户或其他栏目对应的GridView
     */
    private void initGrids() {
        // A new NewsTitleAdapter is built on the current channelNews, so calling this after a
        // reload points the title grid at the new list.
        newsTitleAdapter = new NewsTitleAdapter(channelNews);
        columnGridView.setNumColumns(4);
        columnGridView.setAdapter(newsTitleAdapter);
        columnGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first click on a title cell stores the flag and reveals the expand toggle.
                // Later launches then take the other branch in bindViews.
                if (!isFirstClick()) {
                    markFirstClick();
                    channelPickOverButton.setVisibility(View.VISIBLE);
                }
                currentPosition = position;
                viewPager.setCurrentItem(position);
                newsTitleAdapter.setSelectedPosition(position);
                newsTitleAdapter.notifyDataSetChanged();
                expandLayout.applyExpandState();
            }
        });
        userAdapter = new UserChannelAdapter(getActivity(), userNews);
        userGridView.setAdapter(userAdapter);
        userGridView.setItemLongClicked(this);
        userGridView.setOnItemClickListener(this);
        otherAdapter = new OtherChannelAdapter(getActivity(), otherNews);
        otherGridView.setAdapter(otherAdapter);
        otherGridView.setOnItemClickListener(this);
    }

    /**
     * Saves the edited channels: every other config is marked unchecked, appended after the user
     * list, and the whole list is saved. Then all three lists are read back. Setting
     * currentPosition to -1 makes the next onPageSelected report the new page to the host.
     */
    private void commitChannelEdits() {
        NewsDao dao = new NewsDao(getActivity(), currentNewsType);
        for (NewsConfig c : otherNews) {
            c.setChecked(false);
        }
        userNews.addAll(otherNews);
        dao.saveConfigs(userNews);
        channelNews = dao.getCheckedConfigs();
        userNews = dao.getCheckedConfigs();
        otherNews = dao.getUncheckedConfigs();
        dao.close();
        initGrids();
        currentPosition = -1;
        userAdapter.notifyDataSetChanged();
        otherAdapter.notifyDataSetChanged();
        // PageAdapter returns POSITION_NONE for every item, so this recreates all pages from the
        // reloaded channelNews.
        pagerAdapter.notifyDataSetChanged();
        slidingTabs.refreshTabs();
        viewPager.setCurrentItem(0);
    }

    /**
     * Does nothing while a drawer animation runs or before the views are bound. The current
     * panelShown is passed as the show argument, so true means the panel collapses.
     */
    private static void toggleDrawer() {
        if (channelPickLayout != null && !drawerAnimating) {
            // KITKAT_WATCH is API 20, so the circular reveal is used from API 21. Translation is
            // used from API 11. Older devices switch visibility at once.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                revealAnimation(channelPickLayout, panelShown);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                slideAnimation(channelPickLayout, panelShown);
            } else {
                // When panelShown is true the panel is made invisible, which matches the end
                // listeners of the animated paths.
                channelPickLayout.setVisibility(panelShown ? View.INVISIBLE : View.VISIBLE);
                panelShown = !panelShown;
            }
            newsListener.setCloseOnBack(!panelShown);
        }
    }

    /**
     * Moves a tapped channel to the other grid with a flying bitmap copy. Clicks are dropped while
     * a move is running. The item is added to the target adapter at once with its show flag
     * cleared; the source item is marked with setRemove and removed once the animation ends.
     */
    private void handleGridClick(AdapterView<?> parent, View view, final int position, long id) {
        if (animating)
            return;
        switch (parent.getId()) {
            case R.id.userGridView:
                // Position 0 in the user grid never moves, so the first channel always stays a
                // user channel.
                if (position != 0) {
                    final ImageView moveImageView = captureView(view);
                    if (moveImageView != null) {
                        TextView newTextView = (TextView) view.findViewById(R.id.text_item);
                        final int[] startLocation = new int[2];
                        newTextView.getLocationInWindow(startLocation);
                        final NewsConfig config = ((UserChannelAdapter) parent.getAdapter()).getNewsConfig(position);
                        // Set before posting, so a second tap inside the 50 ms delay or during the
                        // animation is ignored.
                        animating = true;
                        otherAdapter.setShow(false);
                        otherAdapter.addNews(config);
                        // The 50 ms delay lets the target grid lay out after addNews, so its last
                        // visible child gives the end point of the flight.
                        new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            int[] endLocation = new int[2];
                                            // If the target grid has no child at its last visible
                                            // position yet, the move completes without animation.
                                            View lastChild = otherGridView.getChildAt(otherGridView.getLastVisiblePosition());
                                            if (lastChild == null) {
                                                otherAdapter.setShow(true);
                                                otherAdapter.notifyDataSetChanged();
                                                userAdapter.setRemove(position);
                                                userAdapter.removeItem();
                                                animating = false;
                                                return;
                                            }
                                            lastChild.getLocationInWindow(endLocation);
                                            animateItemMove(moveImageView, startLocation, endLocation, config, userGridView);
                                            userAdapter.setRemove(position);
                                        } catch (Exception localException) {
                                            animating = false;
                                        }
                                    }
                                }
                                , 50L);
                    }
                }
                break;
            // Mirror of the user-grid branch in the other direction. It has no position limit, so
            // any other channel can be added.
            case R.id.otherGridView:
                final ImageView moveImageView2 = captureView(view);
                if (moveImageView2 != null) {
                    TextView newTextView2 = (TextView) view.findViewById(R.id.text_item);
                    final int[] startLocation2 = new int[2];
                    newTextView2.getLocationInWindow(startLocation2);
                    final NewsConfig channel2 = ((OtherChannelAdapter) parent.getAdapter()).getNewsConfig(position);// 获取点击的频道内容
                    animating = true;
                    userAdapter.setShow(false);
                    userAdapter.addNews(channel2);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            try {
                                int[] endLocation = new int[2];
                                View lastChild = userGridView.getChildAt(userGridView.getLastVisiblePosition());
                                if (lastChild == null) {
                                    userAdapter.setShow(true);
                                    userAdapter.notifyDataSetChanged();
                                    otherAdapter.setRemove(position);
                                    otherAdapter.removeItem();
                                    animating = false;
                                    return;
                                }
                                lastChild.getLocationInWindow(endLocation);
                                animateItemMove(moveImageView2, startLocation2, endLocation, channel2, otherGridView);
                                otherAdapter.setRemove(position);
                            } catch (Exception localException) {
                                animating = false;
                            }
                        }
                    }
                            , 50L);
                }
        }
    }


    /**
     * While the user grid is in long-click (edit) mode, every click is a move. Otherwise a tap in
     * the other grid enters edit mode first, and a tap in the user grid picks that page and closes
     * the drawer.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!userGridView.isItemLongClick()) {
            if (parent == otherGridView) {
                applyEditMode(true);
                handleGridClick(parent, view, position, id);
            } else {
                //drawer layout
                if (isClickAllowed()) {
                    // Only the drawer toggle is throttled. The page switch below runs even when
                    // the toggle is skipped.
                    toggleDrawer();
                }
                currentPosition = position;
                viewPager.setCurrentItem(position);
                expandLayout.applyExpandState();
                newsTitleAdapter.setSelectedPosition(position);
                newsTitleAdapter.notifyDataSetChanged();
            }
        } else {
            handleGridClick(parent, view, position, id);
        }
    }

    /**
     * Allows one click per 800 ms. A rejected click does not reset the timer, e.g. clicks at 1000,
     * 1500 and 1900 ms give true, false, true. A zero lastClickTime always allows the click.
     */
    private boolean isClickAllowed() {
        boolean click;
        if (lastClickTime != 0 && (SystemClock.uptimeMillis() - lastClickTime) < 800) {
            click = false;
        } else {
            lastClickTime = SystemClock.uptimeMillis();
            click = true;
        }
        return click;
    }

    /**
     * Flies the bitmap copy from the tapped cell to the target cell over a temporary overlay on
     * the decor view. When it ends, it removes the overlay and finishes the data change. The grid
     * argument is the source grid.
     */
    private void animateItemMove(View view, int[] startLocation,
                                 int[] endLocationNew, final NewsConfig channel, final GridView grid) {
        int[] startLocationMove = new int[2];
        view.getLocationInWindow(startLocationMove);
        final ViewGroup moveLayout = createOverlayLayer();
        final View moveView = attachToLayout(moveLayout, view, startLocationMove);
        // Both y values are shifted up by the status bar height. With a 63 px bar, a start y of
        // 400 becomes 337.
        int statusBarHeight = getStatusBarHeight();
        TranslateAnimation moveAnimation = new TranslateAnimation(
                startLocation[0],
                endLocationNew[0],
                startLocation[1] - statusBarHeight,
                endLocationNew[1] - statusBarHeight);
        moveAnimation.setDuration(300L);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        AnimationSet moveAnimationSet = new AnimationSet(true);
        // The animation does not keep its end state, since the copy is removed in the end listener
        // anyway.
        moveAnimationSet.setFillAfter(false);
        moveAnimationSet.addAnimation(moveAnimation);
        moveView.startAnimation(moveAnimationSet);
        moveAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                moveLayout.removeView(moveView);
                ((ViewGroup) moveLayout.getParent()).removeView(moveLayout);
                // A DragGrid source means the move went from user to other. The other adapter's
                // show flag is restored and the user item removed; the else branch does the
                // reverse.
                if (grid instanceof DragGrid) {
                    otherAdapter.setShow(true);
                    otherAdapter.notifyDataSetChanged();
                    userAdapter.removeItem();
                } else {
                    userAdapter.setShow(true);
                    userAdapter.notifyDataSetChanged();
                    otherAdapter.removeItem();
                }
                animating = false;
            }
        });
    }

    /**
     * Adds the view to the container, positioned by left and top margins equal to the given
     * coordinates. The container must be a LinearLayout for these params to take effect.
     */
    private View attachToLayout(ViewGroup mContainer, View view, int[] location) {
        int moveViewX = location[0];
        int moveViewY = location[1];
        mContainer.addView(view);
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mLayoutParams.leftMargin = moveViewX;
        mLayoutParams.topMargin = moveViewY;
        view.setLayoutParams(mLayoutParams);
        return view;
    }

    /**
     * The overlay fills the decor view, so the flying copy can cross both grids. The caller must
     * remove it, as the animation's end listener does.
     */
    private ViewGroup createOverlayLayer() {
        ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        LinearLayout overlayLayout = new LinearLayout(getActivity());
        overlayLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        decorView.addView(overlayLayout);
        return overlayLayout;
    }

    /**
     * The drawing cache is rebuilt and copied into a new bitmap before the cache is turned off, so
     * the ImageView keeps the pixels of the cell.
     */
    private ImageView captureView(View view) {
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        Bitmap cache = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        ImageView iv = new ImageView(getActivity());
        iv.setImageBitmap(cache);
        return iv;
    }

    /**
     * Circular clip centred on the top-right corner. When show is true the radius shrinks to 0 and
     * the panel hides; otherwise the panel is made visible and the radius grows.
     */
    public static void revealAnimation(final View view, Boolean show) {
        Animator anim;
        int centerX = view.getWidth();
        int centerY = 0;
        // The radius is the view's diagonal, so the circle covers the whole view from the corner.
        // For 1080x1500 it is sqrt(1166400+2250000) ≈ 1848.
        int radius = (int) Math.sqrt(Math.pow(view.getHeight(), 2) + Math.pow(
                view.getWidth(), 2));
        if (show) {
            anim = ViewAnimationUtils.createCircularReveal(view, centerX,
                    centerY, radius, 0);
        } else {
            view.setVisibility(View.VISIBLE);
            anim = ViewAnimationUtils.createCircularReveal(view, centerX,
                    centerY, 0, radius);
        }
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(300);
        drawerAnimating = true;
        anim.start();
        // The listener is added after start(), but the 300 ms animation ends on a later frame, so
        // onAnimationEnd still arrives.
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The view is hidden only after the shrink finishes, so the animation stays
                // visible. panelShown flips here and not when the animation starts; toggles are
                // ignored until this runs.
                drawerAnimating = false;
                super.onAnimationEnd(animation);
                if (panelShown) {
                    view.setVisibility(View.INVISIBLE);
                }
                panelShown = !panelShown;
            }
        });
    }

    public static void slideAnimation(final View view, Boolean show) {
        // With a 600 px tall panel, hiding moves translationY from 0 to -600 and showing moves it
        // from -600 to 0.
        float start = show ? 0 : -view.getHeight();
        float end = show ? -view.getHeight() : 0;
        ObjectAnimator animator = ObjectAnimator.ofFloat(view,
                "translationY", start, end).setDuration(300);
        // The panel is made visible before sliding in. When hiding, it is only made invisible in
        // the end listener, after it has slid away.
        if (!show) {
            view.setVisibility(View.VISIBLE);
        }
        drawerAnimating = true;
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                drawerAnimating = false;
                super.onAnimationStart(animation);
                if (panelShown) {
                    view.setVisibility(View.INVISIBLE);
                }
                panelShown = !panelShown;
            }
        });
    }

    /**
     * 栏目标题网格的适配器
     */
    class NewsTitleAdapter extends BaseAdapter {
        List<NewsConfig> newsList;
        /**
         * Index of the highlighted title. Callers set it and then call notifyDataSetChanged to
         * redraw.
         */
        int selectedPosition = 0;

        public NewsTitleAdapter(List<NewsConfig> configNews) {
            newsList = configNews;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public Object getItem(int position) {
            return newsList == null ? 0 : newsList.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are reused through convertView. Text, size and colours are set on every call,
            // so a reused cell never keeps another title's state.
            TextView btn;
            if (convertView == null) {
                btn = new TextView(getActivity());
                btn.setLayoutParams(new AbsListView.LayoutParams(ScreenUtil.dpToPx(getActivity(), 75),
                        ScreenUtil.dpToPx(getActivity(), 40)));
                btn.setPadding(8, 8, 8, 8);
                btn.setGravity(Gravity.CENTER);
            } else {
                btn = (TextView) convertView;
            }
            btn.setText(newsList.get(position).getNews_name());
            btn.setTextSize(16);
            if (selectedPosition == position) {
                btn.setTextColor(getResources().getColor(
                        R.color.otcitemred));
                btn.setBackgroundResource(R.drawable.melberex_red);
            } else {
                btn.setTextColor(getResources().getColor(
                        R.color.otcitemblack));
                btn.setBackgroundResource(R.drawable.melberex_gray);
            }
            return btn;
        }
    }

    /**
     * Reads the platform's status_bar_height dimension and returns 0 when the resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * 对界面的适配器
     */
    class PageAdapter extends FragmentStatePagerAdapter {

        /**
         * Uses the child fragment manager, so the pages belong to this fragment and not to the
         * activity.
         */
        public PageAdapter(Fragment fragment) {
            super(fragment.getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return channelNews == null ? 0 : channelNews.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return channelNews.get(position).getNews_name();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page receives its channel type, its own index and the current position at
            // creation time, which may be -1 right after an edit is saved.
            NewsListFragment fragment = new NewsListFragment();
            Bundle bundle = new Bundle();
            bundle.putString("news_column", channelNews.get(position).getNews_type());
            bundle.putInt("current_item_position", currentPosition);
            bundle.putInt("news_position", position);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so notifyDataSetChanged rebuilds all pages, even
            // channels that kept their place.
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Static, so it holds no outer instance. It works only through the static flags and views. A
     * close broadcast toggles the drawer except during edit mode, where it shows a toast instead.
     */
    public static class NewsDrawReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.melberex.finance.m1010.receiver.close".equals(intent
                    .getAction())) {
                if (inEditMode) {
                    Toast.makeText(context, "请先完成本次修改！", Toast.LENGTH_SHORT).show();
                } else {
                    toggleDrawer();
                }
            }
        }
    }

    private int getDisplayWidth() {
        return getActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Unregisters any earlier receiver first, so a second onViewCreated does not register two.
     */
    public void registerReceiver() {
        unregisterReceiver();
        newsDrawReceiver = new NewsDrawReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("com.melberex.finance.m1010.receiver.close");
        intentFilter.actionsIterator();
        context.registerReceiver(newsDrawReceiver, intentFilter);
    }

    public void unregisterReceiver() {
        if (newsDrawReceiver != null) {
            context.unregisterReceiver(newsDrawReceiver);
            newsDrawReceiver = null;
            intentFilter = null;
        }
    }

    /**
     * Resets the shared channel type so the next instance starts from "1". The receiver is removed
     * with the view, matching its registration in onViewCreated.
     */
    @Override
    public void onDestroyView() {
        currentNewsType = "1";
        unregisterReceiver();
        super.onDestroyView();
    }

    /**
     * Returns the stored flag, which defaults to false until markFirstClick has run once.
     */
    private boolean isFirstClick() {
        SharedPreferences settings = getActivity().getSharedPreferences("htsetting",
                Context.MODE_MULTI_PROCESS);
        return settings.getBoolean("firstclickV1.1.0", false);
    }

    /**
     * commit() writes at once, so a later isFirstClick call already sees true.
     */
    private void markFirstClick() {
        SharedPreferences settings = getActivity().getSharedPreferences("htsetting",
                Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("firstclickV1.1.0", true);
        editor.commit();
    }
}
