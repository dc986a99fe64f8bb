/*
 * Lets the user reorder and delete stored entries in a draggable list, then save the result.
 * onCreate loads the entries through CustomPriceDao into customPrices. The ArrayAdapter wraps that
 * same list, so drag and delete edits change it directly. Submitting replaces the table with the
 * edited list in its current order, stores the codes joined by '|' in shared preferences under a
 * key chosen by flag, and closes the screen. Nothing reaches the database unless submit is
 * pressed.
 */
package com.melberex.finance.a1004.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melberex.finance.MyApplication;
import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.a0000.util.StatsTracker;
import com.melberex.finance.a1004.db.CustomPriceDao;
import com.melberex.finance.a1004.model.CustomPrice;
import com.melberex.finance.a1004.view.DraggableListView;
import com.melberex.finance.mxxxx.util.ThemeUtil;

import java.util.ArrayList;

/**
 * Edit Custom Stock
 *
 */
public class EditCustomDragA extends BaseActivity {

    /**
     * Comes from the launching intent. It picks both the database file and the preference key, and
     * must be non-null because CustomPriceDao calls equals on it.
     */
    private String flag;

    private static StatsTracker tracker;

    private DraggableListView listView;

    private LinearLayout submitButton;

    /**
     * The backing list of the adapter, so adapter edits and reads through this field see the same
     * entries.
     */
    ArrayList<CustomPrice> customPrices;

    private CustomPriceAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1004_edit_custom_drag_a);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        }

        // Read before loadCustomPrices and any submit click, both of which pass it to
        // CustomPriceDao.
        flag = getIntent().getStringExtra("flag");

        tracker = StatsTracker.getInstance();
        submitButton = (LinearLayout) findViewById(R.id.edit_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomPriceDao customPriceDao = null;
                try {
                    // A fresh DAO is opened on each click and closed in the finally block.
                    customPriceDao = new CustomPriceDao(getContext2(), flag);
                    // Rewrites the table so that each entry's position equals its current index in
                    // the edited list.
                    customPriceDao.replaceAll(customPrices);
                    // Reads the codes back after the rewrite. Entries with codes "600" and "700"
                    // give "600|700".
                    String selected_udps = customPriceDao.joinCodes();

                    // "hq" saves under selected_udp_hq and "flag_yb" under selected_udp_yb. Any
                    // other flag updates the table but writes no preference.
                    if (flag.equals("hq")) {
                        getSharedPreferences("setselectedudp", MODE_MULTI_PROCESS)
                                .edit()
                                .putString("selected_udp_hq", selected_udps)
                                .commit();
                    } else if (flag.equals("flag_yb")) {
                        getSharedPreferences("setselectedudp", MODE_MULTI_PROCESS)
                                .edit()
                                .putString("selected_udp_yb", selected_udps)
                                .commit();
                    }
                } catch (Exception e) {
                    MyApplication.tracker.showToast("Exception -> " + e.getMessage());
                } finally {
                    if (customPriceDao != null) {
                        customPriceDao.close();
                    }
                }
                // Runs even after an exception, so the screen always closes on submit.
                finish();
            }
        });

        TextView mTvTitle = (TextView) findViewById(R.id.title);
        if (ThemeUtil.isNightMode(getContext2())) {
            findViewById(R.id.ll_module).setBackgroundColor(getResources().getColor(R.color.activity_module_bg_night));
            setStatusBarColor(R.color.top_notify_night);
            toolbar.setBackgroundResource(R.drawable.toolbar_bg_night);
            mTvTitle.setTextColor(getResources().getColor(R.color.title_color_night));
        } else {
            findViewById(R.id.ll_module).setBackgroundColor(getResources().getColor(R.color.activity_module_bg));
            setStatusBarColor(R.color.top_notify);
            toolbar.setBackgroundResource(R.drawable.toolbar_bg);
            mTvTitle.setTextColor(getResources().getColor(R.color.title_color));
        }

        listView = (DraggableListView) findViewById(R.id.draglistview);

        // Must run before the adapter is built, because the adapter constructor takes this field
        // as its list.
        customPrices = loadCustomPrices();

        adapter = new CustomPriceAdapter();
        listView.setAdapter(adapter);
        listView.setDropListener(dropListener);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }

        });
    }

    private DraggableListView.DropListener dropListener = new DraggableListView.DropListener() {
        @Override
        public synchronized void onItemMoved(int from, int to) {
            // Removes the item and then inserts it at the target index. For [A, B, C] moved from 0
            // to 2, removal gives [B, C] and insertion gives [B, C, A].
            CustomPrice item = adapter.getItem(from);
            adapter.remove(item);
            adapter.insert(item, to);
            listView.deferNotifyDataSetChanged();
            adapter.notifyDataSetChanged();
        }

        @Override
        public synchronized void onItemPinned(int position) {
            // Only shows a toast and leaves the list order unchanged.
            CustomPrice item = adapter.getItem(position);
            Toast.makeText(getContext2(), item.getCodeName() + "已置顶", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onItemDeleted(int position) {
            // Deletion waits for the user to confirm it in a dialog.
            confirmDelete(position);
        }
    };

    /**
     * Loads the stored custom prices
     *
     * @return list
     */
    private ArrayList<CustomPrice> loadCustomPrices() {
        // The DAO is closed straight after reading, because the list lives in memory from here on.
        CustomPriceDao dao = new CustomPriceDao(this, flag);
        ArrayList<CustomPrice> result = dao.getAll();
        dao.close();
        return result;
    }

    class CustomPriceAdapter extends ArrayAdapter<CustomPrice> {
        CustomPriceAdapter() {
            // Passes customPrices as the backing list, so remove and insert on the adapter modify
            // that list.
            super(EditCustomDragA.this, R.layout.a1004_edit_custom_item, customPrices);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row view is reused, and only a missing one is inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.a1004_edit_custom_item, parent, false);
            }
            TextView txtStock = (TextView) view.findViewById(R.id.txt_edit_stock_name);
            txtStock.setText(getItem(position).getCodeName());
            View dividerLine = view.findViewById(R.id.divider_line);

            if (ThemeUtil.isNightMode(getContext())) {
                txtStock.setTextColor(getResources().getColor(R.color.item_title_color_night));
                dividerLine.setBackgroundColor(getResources().getColor(R.color.divider_bg_night));
            } else {
                txtStock.setTextColor(getResources().getColor(R.color.item_title_color));
                dividerLine.setBackgroundColor(getResources().getColor(R.color.divider_bg));
            }

            return view;
        }
    }

    private synchronized void confirmDelete(final int position) {
        // Reads from customPrices, the same list the adapter holds, so position matches the
        // adapter index.
        String name = customPrices.get(position).getCodeName().toString();
        String message = "删除 " + name + " ?";
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the entry only from the in-memory list. The row stays in the
                        // database until submit rewrites the table.
                        CustomPrice item = adapter.getItem(position);
                        adapter.remove(item);
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
