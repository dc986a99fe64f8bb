/*
 * Hosts a news screen: a ViewPager with one NewsListFragment3 page per checked channel from
 * NewsDao, a sliding tab strip, and a channel panel with two grids. Tapping a cell moves that
 * channel between the user grid and the other grid, with a bitmap snapshot flying across an
 * overlay. onViewCreated loads the channels, binds the views, builds the pager and attaches the
 * listeners, and onResume binds the views again. Leaving edit mode writes both lists through
 * NewsDao and rebuilds the grids, pages and tabs. The host activity must implement
 * NewsFlagCallback, which receives page titles, ad keys and panel-state changes.
 */
package com.melberex.finance.m1010.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.R;
import com.melberex.finance.m1010.adapter.OtherChannelAdapter;
import com.melberex.finance.m1010.adapter.UserChannelAdapter;
import com.melberex.finance.news.callback.NewsFlagCallback;
import com.melberex.finance.news.storage.NewsDao;
import com.melberex.finance.m1010.data.NewsConfig;
import com.melberex.finance.m1010.view.DragGrid;
import com.melberex.finance.m1010.view.OtherGridView;
import com.melberex.finance.m1010.view.SlidingTabLayout;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 新闻fragment
 */
public class SlidingTabsBasicFragment extends Fragment implements AdapterView.OnItemClickListener,
        DragGrid.DragGridListener {

    /**
     * All views, adapters and flags below are static, so they refer to the most recently bound
     * view hierarchy until it is destroyed, and can be reached from the static NewsDrawReceiver
     * and the static animation helpers.
     */
    private Activity activity;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private NewsPagerAdapter pagerAdapter;
    /**
     * Checked channels that back the pager pages and tab titles, in order. Only loadChannels and
     * saveChannels replace it.
     */
    private ArrayList<NewsConfig> tabConfigs;

    /**
     * Static id handed to NewsDao and to every page. getItem calls oid.equals, so it must be set
     * before the pager builds pages. onDestroyView resets it to "1".
     */
    public static String oid;

    private ArrayList<NewsConfig> otherChannels = new ArrayList<>();
    /**
     * Feeds the user grid. It comes from its own getCheckedConfigs call, separate from the one
     * that fills tabConfigs.
     */
    private ArrayList<NewsConfig> userChannels = new ArrayList<>();
    /**
     * Blocks channel moves while one is running, so two snapshots never fly at once.
     */
    private boolean isAnimating = false;
    /**
     * Last page index reported to the host. It starts at -1, so the first scroll callback always
     * reports the current page.
     */
    int lastPage = -1;
    private static NewsFlagCallback configListener;
    /**
     * These static fields point at the views from the latest findViews call, in whichever instance
     * made it.
     */
    private static ImageView channelPickView;
    private static ImageButton channelPickOverButton;
    private static ScrollView channelPickLayout;
    private static Button editSubmitButton;
    private static UserChannelAdapter userAdapter;
    private static OtherChannelAdapter otherAdapter;
    private static DragGrid userGridView;
    private static OtherGridView otherGridView;

    /**
     * Kept so onResume can look up the views again and onDestroyView can tell whether the static
     * fields still point at this view tree.
     */
    View rootView;
    /**
     * True while the channel panel is shown. The animated toggles flip it only when their
     * animation ends, so during an animation it still holds the state from before the toggle.
     */
    private static boolean channelPickShown = false, editMode = false;
    /**
     * Set when a reveal or slide animation starts and cleared when it ends. toggleChannelPanel
     * returns early while it is set, so quick taps can't start overlapping panel animations.
     */
    private static boolean panelAnimating = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            configListener = (NewsFlagCallback) activity;
            this.activity = activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement ConfigNewsListener");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // configListener is static and onDestroyView may clear it, so the cast is done again
            // each time the fragment resumes.
            configListener = (NewsFlagCallback) activity;
        } catch (Exception e) {
            throw new ClassCastException(activity.toString() + " must implement ConfigNewsListener");
        }
        // Re-binds the static view fields to this fragment's views, since another instance may
        // have overwritten or released them while this one was paused.
        findViews(rootView);
        // The adapters are read back from the grids rather than kept in fields, so they match the
        // views just found.
        userAdapter = (UserChannelAdapter) userGridView.getAdapter();
        otherAdapter = (OtherChannelAdapter) otherGridView.getAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.m1010_fragment_sample, container, false);
        return rootView;
    }

    /**
     * Loads checked channels for the pager and the user grid and unchecked channels for the other
     * grid, then closes the DAO.
     */
    synchronized private void loadChannels() {
        NewsDao dao = new NewsDao(getActivity(), oid);
        tabConfigs = dao.getCheckedConfigs();
        userChannels = dao.getCheckedConfigs();
        otherChannels = dao.getUncheckedConfigs();
        dao.close();
    }

    /**
     * Marks every channel in the other list as unchecked and appends them after the user's
     * channels, then saves the combined list. For example, user [A, B] and other [C] are saved as
     * [A, B, C] with C unchecked. All three lists are then read back from storage, so the order
     * and checked state shown come from what was stored.
     */
    private void saveChannels() {
        NewsDao dao = new NewsDao(getActivity(), oid);
        for (NewsConfig config : otherChannels) {
            config.setChecked(false);
        }
        userChannels.addAll(otherChannels);
        dao.saveConfigs(userChannels);
        tabConfigs = dao.getCheckedConfigs();
        userChannels = dao.getCheckedConfigs();
        otherChannels = dao.getUncheckedConfigs();
        dao.close();

        // New adapters are needed because the lists above are new objects. The notify calls below
        // then go to these new adapters.
        setupGridAdapters();
        userAdapter.notifyDataSetChanged();
        otherAdapter.notifyDataSetChanged();
        // getItemPosition returns POSITION_NONE, so this rebuilds every page for the new channel
        // order.
        pagerAdapter.notifyDataSetChanged();
        tabLayout.refreshTabs();
        viewPager.setCurrentItem(0);
    }

    /**
     * Overwrites the static fields, so any other instance that still holds them loses its
     * references.
     */
    private void findViews(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        tabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
        channelPickLayout = (ScrollView) view.findViewById(R.id.channelpicklayout);
        userGridView = (DragGrid) view.findViewById(R.id.userGridView);
        otherGridView = (OtherGridView) view.findViewById(R.id.otherGridView);
        channelPickView = (ImageView) view.findViewById(R.id.channelpick);
        channelPickOverButton = (ImageButton) view.findViewById(R.id.channelpickover);
        editSubmitButton = (Button) view.findViewById(R.id.editsubmit);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before setupViewPager, which reads tabConfigs for the page count, the offscreen
        // limit and the first analytics event.
        loadChannels();
        findViews(view);
        setupViewPager(0);
        bindClickListeners();
    }

    /**
     * Registers this fragment as the long-click listener on the user grid and as the item-click
     * listener on both grids.
     */
    private void setupGridAdapters() {
        userAdapter = new UserChannelAdapter(getActivity(), userChannels);
        userGridView.setAdapter(userAdapter);
        userGridView.setItemLongClicked(this);
        userGridView.setOnItemClickListener(this);

        otherAdapter = new OtherChannelAdapter(getActivity(), otherChannels);
        otherGridView.setAdapter(otherAdapter);
        otherGridView.setOnItemClickListener(this);
    }

    private void bindClickListeners() {
        setupGridAdapters();
        channelPickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the panel state from before the toggle, because the animated toggles flip
                // channelPickShown only when their animation ends.
                configListener.onFlagChanged(channelPickShown);
                toggleChannelPanel();
            }
        });

        channelPickOverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleChannelPanel();
            }
        });

        editSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode this button leaves edit mode and saves the channels. Otherwise it
                // only makes itself visible.
                if (editMode) {
                    setEditMode(false);
                    saveChannels();
                } else {
                    editSubmitButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onEditModeChanged(boolean isEdit) {
        setEditMode(isEdit);
    }

    /**
     * Swaps the submit button with the close button, turns long-click dragging on or off in the
     * user grid, and redraws that grid. Every static view and adapter field must be set before
     * this is called.
     */
    private static void setEditMode(boolean isEdit) {
        editSubmitButton.setVisibility(isEdit ? View.VISIBLE : View.INVISIBLE);
        channelPickOverButton.setVisibility(isEdit ? View.INVISIBLE : View.VISIBLE);
        editMode = isEdit;
        userGridView.setItemLongClick(isEdit);
        userAdapter.setEditMode(isEdit);
        userAdapter.notifyDataSetChanged();
    }

    /**
     * i is the page selected after setup.
     */
    private void setupViewPager(int i) {
        pagerAdapter = new NewsPagerAdapter(this);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {

            @Override
            public void transformPage(View view, float input) {
                // input is the page's offset from the center: 0 is centered and ±1 is the next
                // page. At 0, scale is 1, giving 1/5 + 0.8 = 1.0. At ±1, scale is 0, giving 0.8.
                // At 0.5, the result is 0.9. Neighbouring pages shrink toward 80% as they move
                // away.
                float scale = Math.abs(Math.abs(input) - 1.0f);
                view.setScaleX((scale / 5) + 0.8f);
                view.setScaleY((scale / 5) + 0.8f);
            }

        });


        // Keeps every page alive rather than letting the pager destroy distant ones. With 5
        // channels the limit is 4.
        viewPager.setOffscreenPageLimit(tabConfigs.size() - 1);

        tabLayout.setTitleOffset(getScreenWidth() / 2);
        tabLayout.setViewPager(viewPager);
        // The decoded bitmap is handed to the tab strip as its selected-tab image.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.m1010_column_bg);
        tabLayout.setSelectedDrawable(bitmap);
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled fires many times during one swipe. This check tells the host
                // about the title and ad key only when the position changes.
                if (lastPage != position) {
                    configListener.onTitleChanged(tabConfigs.get(position).getNews_name());
                    configListener.onAdKeyChanged(tabConfigs.get(position).getNews_type());

                    lastPage = position;
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Logs an analytics event named "M_" plus the channel type each time a page is
                // selected.
                MobclickAgent.onEvent(getContext(), "M_" + tabConfigs.get(position).getNews_type());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(i);
        // Logs the analytics event for the channel at index 0 once the pager is set up.
        MobclickAgent.onEvent(getContext(), "M_" + tabConfigs.get(0).getNews_type());
    }

    /**
     * Picks the panel animation by API level. Above KITKAT_WATCH it uses a circular reveal, from
     * HONEYCOMB on a vertical slide, and below that it flips visibility at once. channelPickShown
     * is passed as the current state, so a shown panel gets hidden.
     */
    private static void toggleChannelPanel() {
        if (channelPickLayout == null || panelAnimating) return;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            revealView(channelPickLayout, channelPickShown);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            slideView(channelPickLayout, channelPickShown);
        } else {
            channelPickLayout.setVisibility(channelPickShown ? View.INVISIBLE : View.VISIBLE);
            channelPickShown = !channelPickShown;
        }
        // On the animated paths the flag has not flipped yet at this point, so opening the panel
        // passes true and closing it passes false.
        configListener.setCloseOnBack(!channelPickShown);
    }

    private void handleGridClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores clicks while a move runs. isAnimating is set when a move is started and cleared
        // when its animation ends or the move cannot be made.
        if (isAnimating) { return; }

        // Both branches follow the same steps. The tapped cell is snapshotted and its text
        // position recorded. The channel is added to the target adapter with setShow(false). After
        // a delay the target's last visible cell gives the end point, the snapshot flies there,
        // and the source position is marked with setRemove.
        switch (parent.getId()) {
            case R.id.userGridView:
                // 不能删除的栏目
                if (position != 0) {
                    final ImageView moveImageView = snapshotView(view);
                    if (moveImageView != null) {
                        TextView newTextView = (TextView) view.findViewById(R.id.text_item);
                        final int[] startLocation = new int[2];
                        newTextView.getLocationInWindow(startLocation);
                        // The channel is read through the adapter of the grid that was tapped.
                        final NewsConfig channel = ((UserChannelAdapter) parent.getAdapter()).getNewsConfig(position);
                        isAnimating = true;
                        otherAdapter.setShow(false);
                        otherAdapter.addNews(channel);
                        // The 50 ms delay lets the target grid lay out the newly added item before
                        // its location is read. If that child is not there yet, the added channel
                        // is taken out again and no move happens.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    int[] endLocation = new int[2];
                                    // The end point is the last visible cell of the target grid,
                                    // where the appended channel is expected to sit.
                                    View endView = otherGridView.getChildAt(otherGridView.getLastVisiblePosition());
                                    endView.getLocationInWindow(endLocation);
                                    animateChannelMove(moveImageView, startLocation, endLocation, channel, userGridView);
                                    // Only marks the source position here. removeItem on the
                                    // source adapter runs when the flight animation ends.
                                    userAdapter.setRemove(position);
                                } catch (Exception localException) {
                                    isAnimating = false;
                                    if (otherAdapter != null) {
                                        // Rolls back the add: the appended channel is the last
                                        // item, so that position is marked and removed, and the
                                        // grid is shown normally again.
                                        otherAdapter.setRemove(otherAdapter.getCount() - 1);
                                        otherAdapter.removeItem();
                                        otherAdapter.setShow(true);
                                        otherAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }, 50L);
                    }
                }
                break;

            // Mirror of the user-grid case in the other direction. Every position here can be
            // moved, including 0.
            case R.id.otherGridView:
                final ImageView moveImageView = snapshotView(view);
                if (moveImageView != null) {
                    TextView newTextView = (TextView) view.findViewById(R.id.text_item);
                    final int[] startLocation = new int[2];
                    newTextView.getLocationInWindow(startLocation);
                    final NewsConfig channel = ((OtherChannelAdapter) parent.getAdapter()).getNewsConfig(position);
                    isAnimating = true;
                    userAdapter.setShow(false);
                    userAdapter.addNews(channel);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                int[] endLocation = new int[2];
                                View endView = userGridView.getChildAt(userGridView.getLastVisiblePosition());
                                endView.getLocationInWindow(endLocation);
                                // The source grid is passed so the end-of-animation code knows
                                // which adapter to show and which to remove from.
                                animateChannelMove(moveImageView, startLocation, endLocation, channel, otherGridView);
                                otherAdapter.setRemove(position);
                            } catch (Exception localException) {
                                isAnimating = false;
                                if (userAdapter != null) {
                                    // Takes the channel just appended to the user adapter back out
                                    // when no move could be made.
                                    userAdapter.setRemove(userAdapter.getCount() - 1);
                                    userAdapter.removeItem();
                                    userAdapter.setShow(true);
                                    userAdapter.notifyDataSetChanged();
                                }
                            }

                        }
                    }, 50L);
                }
                break;
        }
    }

    /**
     * Outside edit mode, tapping the other grid enters edit mode and moves the channel. Tapping
     * the user grid closes the panel and opens that channel's page. In edit mode, taps on either
     * grid move channels.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!userGridView.isItemLongClick()) {
            if (parent == otherGridView) {
                setEditMode(true);
                handleGridClick(parent, view, position, id);
            } else {
                if (isClickAllowed()) {
                    toggleChannelPanel();
                }
                // The grid position is used directly as the page index. This matches while the
                // user grid lists the channels of tabConfigs in the same order. The page changes
                // even when the toggle is rejected.
                viewPager.setCurrentItem(position);
            }
        } else {
            handleGridClick(parent, view, position, id);
        }
    }

    /**
     * 0 means no toggle click has been accepted yet.
     */
    long lastClickTime;

    /**
     * Accepts at most one click per second by uptime. Example: a click at 5000 ms is accepted. A
     * click at 5600 ms is rejected and leaves lastClickTime at 5000, so a click at 6000 ms is
     * accepted.
     */
    private boolean isClickAllowed() {
        boolean cont;
        if ((lastClickTime == 0) || (SystemClock.uptimeMillis() - lastClickTime >= 1000L)) {
            lastClickTime = SystemClock.uptimeMillis();
            cont = true;
        } else {
            cont = false;
        }
        return cont;
    }

    /**
     * Adds the snapshot to a new full-window overlay and animates it from startLocation to
     * endLocation. When the animation ends, it tidies up the adapters, removes the overlay and
     * clears isAnimating.
     */
    private void animateChannelMove(View view, int[] startLocation, int[] endLocation, NewsConfig channel, GridView clickedGrid) {
        int[] initLocation = new int[2];
        view.getLocationInWindow(initLocation);
        ViewGroup moveViewGroup = createOverlayLayer();
        View moveView = addViewAt(moveViewGroup, view, initLocation);

        int statusBarHeight = getStatusBarHeight(); //The height of the status bar
        // TranslateAnimation values are pixel offsets from the snapshot's laid-out position. The
        // status bar height is subtracted from both y values.
        TranslateAnimation moveAnimation = new TranslateAnimation(startLocation[0], endLocation[0], startLocation[1] - statusBarHeight, endLocation[1] - statusBarHeight);

        moveAnimation.setDuration(300L);
        moveAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimationSet moveAnimationSet = new AnimationSet(true);
        // The snapshot is removed when the animation ends, so it is not held at the end position.
        moveAnimationSet.setFillAfter(false);
        moveAnimationSet.addAnimation(moveAnimation);

        moveView.startAnimation(moveAnimationSet);
        // The listener is set after startAnimation. startAnimation only schedules the animation,
        // so its callbacks come in later frames and still reach this listener.
        moveAnimationSet.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                moveViewGroup.removeView(moveView);
                // The overlay is taken off the decor view in a posted task, so that happens after
                // this animation callback returns.
                moveViewGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ViewGroup) moveViewGroup.getParent()).removeView(moveViewGroup);
                    }
                });
                // A DragGrid source means the move went from the user grid to the other grid. The
                // other adapter then shows its new item and the user adapter drops the marked one.
                // Otherwise the roles swap.
                if ((clickedGrid instanceof DragGrid)) {
                    otherAdapter.setShow(true);
                    otherAdapter.notifyDataSetChanged();
                    userAdapter.removeItem();
                } else {
                    userAdapter.setShow(true);
                    userAdapter.notifyDataSetChanged();
                    otherAdapter.removeItem();
                }
                isAnimating = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                isAnimating = true;
            }
        });
    }

    /**
     * Add a view at a specific location
     *
     * @param parent the ViewGroup in which the view will be added
     * @param view   the moving view
     * @param loc    the location of the view
     * @return the added view
     */
    private View addViewAt(ViewGroup parent, View view, int[] loc) {
        // Places the view with margins. The margins take effect because the parent made by
        // createOverlayLayer is a LinearLayout.
        int x = loc[0];
        int y = loc[1];

        parent.addView(view);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);

        return view;
    }

    /**
     * Creates a match-parent LinearLayout on the decor view, so the snapshot can travel above both
     * grids. Each move gets its own layer, and the layer is removed when its animation ends.
     */
    private ViewGroup createOverlayLayer() {
        ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        LinearLayout moveViewGroup = new LinearLayout(getActivity());
        LinearLayout.LayoutParams moveLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        moveViewGroup.setLayoutParams(moveLayoutParam);
        decorView.addView(moveViewGroup);
        return moveViewGroup;
    }

    private ImageView snapshotView(View view) {
        // Drops any old cache first, so the capture shows the cell as it is now.
        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(true);
        // The cache is copied into a new bitmap before it is disabled on the next line.
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
        view.setDrawingCacheEnabled(false);
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);
        return imageView;
    }


    /**
     * visible means the panel is shown now. The circle is centered on the view's top-right corner,
     * and its radius is the view's diagonal so it covers the whole view. For example, 1080×1920
     * gives about 2202. A shown panel shrinks from that radius to 0 and is hidden at the end. A
     * hidden panel is made visible first and then grows from 0.
     */
    public static void revealView(final View view, Boolean visible) {

        int radius = (int) Math.sqrt(Math.pow(view.getHeight(), 2) + Math.pow(view.getWidth(), 2));
        Animator animator;
        if (visible) {
            animator = ViewAnimationUtils.createCircularReveal(view, view.getWidth(), 0, radius, 0);
        } else {
            view.setVisibility(View.VISIBLE);
            animator = ViewAnimationUtils.createCircularReveal(view, view.getWidth(), 0, 0, radius);
        }
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(300);
        // Set before start() so toggleChannelPanel rejects new toggles for the whole animation.
        panelAnimating = true;
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation1) {
                super.onAnimationStart(animation1);
            }

            @Override
            public void onAnimationEnd(Animator animation1) {
                super.onAnimationEnd(animation1);
                panelAnimating = false;
                // Read before the flip: true means the panel was shown and has just collapsed, so
                // it is hidden.
                if (channelPickShown)
                    view.setVisibility(View.INVISIBLE);
                channelPickShown = !channelPickShown;
            }
        });
    }

    /**
     * Slides the panel along translationY. Hiding moves it from 0 to minus its height, and showing
     * moves it back to 0. For a 600 px panel, hiding animates from 0 to -600.
     */
    public static void slideView(final View view, Boolean visible) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", visible ? 0 : -view.getHeight(), visible ? -view.getHeight() : 0).setDuration(300);
        if (!visible)
            view.setVisibility(View.VISIBLE);
        panelAnimating = true;
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationStart(animation);
                panelAnimating = false;
                // As in revealView, the state before the flip decides whether the panel ends up
                // hidden.
                if (channelPickShown)
                    view.setVisibility(View.INVISIBLE);
                channelPickShown = !channelPickShown;
            }
        });
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 if it is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Uses the child fragment manager, so the pages belong to this fragment.
     * FragmentStatePagerAdapter saves the state of pages it destroys.
     */
    class NewsPagerAdapter extends FragmentStatePagerAdapter {
        public NewsPagerAdapter(Fragment fragment) {
            super(fragment.getChildFragmentManager());
        }

        @Override
        public int getCount() {
            return tabConfigs == null ? 0 : tabConfigs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabConfigs.get(position).getNews_name();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the channel type as "news_column" and an oid. For oid "1" and the
            // type NEWS_XI_DU_SHI_YOU, that page gets "201" instead.
            NewsListFragment3 fragment = new NewsListFragment3();
            Bundle args = new Bundle();
            args.putString("news_column", tabConfigs.get(position).getNews_type());
            if (oid.equals("1") && tabConfigs.get(position).getNews_type().equals("NEWS_XI_DU_SHI_YOU"))
                args.putString("oid", "201");
            else
                args.putString("oid", oid);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, so a
         * saved reorder shows up at once.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    private int getScreenWidth() {
        // Width in pixels from Display.getWidth. setupViewPager uses half of it as the tab title
        // offset.
        return getActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    @Override
    public void onDestroyView() {
        // Resets the shared id to "1" for the next instance.
        oid = "1";
        // Clears the static references only if they still point at this instance's views.
        // Destroying an old instance then leaves alone the fields that a newer instance has bound.
        if (channelPickLayout == rootView.findViewById(R.id.channelpicklayout)) {
            configListener = null;
            channelPickView = null;
            channelPickOverButton = null;
            channelPickLayout = null;
            editSubmitButton = null;
            userAdapter = null;
            otherAdapter = null;
            userGridView = null;
            otherGridView = null;
        }
        super.onDestroyView();
    }

    /**
     * Static so it can be registered on its own. It reaches the panel only through the static
     * fields and does nothing to the panel once they are cleared.
     */
    public static class NewsDrawReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.melberex.finance.m1010.receiver.close".equals(intent.getAction())) {
                // While edit mode is on, the panel stays put and a toast asks the user to finish
                // the current edit first.
                if (editMode) {
                    Toast.makeText(context, "请先完成本次修改！", Toast.LENGTH_SHORT).show();
                } else {
                    toggleChannelPanel();
                }
            }
        }
    }

}
