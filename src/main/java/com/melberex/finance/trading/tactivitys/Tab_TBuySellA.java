/*
 * Hosts a price list for trading. initTabs builds a single tab that maps a key to an exchange
 * code, and selectTab shows a PriceListFragment for that code with the market code as an argument.
 * When the fragment reports a selection, the username, token and market code from the launching
 * intent are forwarded to TPlaceOrderA together with the picked contract's data. The selected tab
 * index survives recreation through the saved-state bundle. Back goes to the parent activity.
 */
package com.melberex.finance.trading.tactivitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melberex.finance.R;
import com.melberex.finance.core.ui.BaseActivity;
import com.melberex.finance.trading.fragment.PriceListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tab_TBuySellA extends BaseActivity implements PriceListFragment.PriceSelectListener {

    /**
     * Index into tabs. With one tab only 0 is valid; a larger value restored from saved state
     * makes tabs.get throw.
     */
    private int currentPosition;
    private String username;
    private List<Map<String, String>> tabs;
    private String marketCode;
    private String token;

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is created empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.t_tab_pricelist);
        initToolbar();
        username = getIntent().getStringExtra("username");
        token = getIntent().getStringExtra("token");
        marketCode = getIntent().getStringExtra("marketcode");
        initTabs();
        // Both branches go through selectTab, which builds a new fragment each time; only the
        // index differs.
        if (savedInstanceState == null) {
            selectTab(0);
        } else {
            int selectedPosition = savedInstanceState.getInt("current_position");
            selectTab(selectedPosition);
            currentPosition = selectedPosition;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void selectTab(int position) {
        // "_key" holds the exchange code passed on as "selected"; "_name" is never read in this
        // class.
        String code = tabs.get(position).get("_key");
        showFragment(code);
        currentPosition = position;
    }

    private void initTabs() {
        tabs = new ArrayList<>();
        Map<String, String> tab = new HashMap<>();
        tab.put("_key", "TJPME");
        tab.put("_name", "津贵所");
        tabs.add(tab);
    }

    private void showFragment(String selected) {
        PriceListFragment fragment = new PriceListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("selected", selected);
        bundle.putString("marketcode", marketCode);
        fragment.setArguments(bundle);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes any fragment already in the container, including one restored by the
        // FragmentManager.
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    @Override
    public void onPriceSelected(String code, String name, String selected, String ex, String decimal, String position, String buySell) {
        // The session extras username, token and marketcode are passed alongside the picked
        // contract's fields.
        Intent itn = new Intent(this, TPlaceOrderA.class);
        itn.putExtra("code", code);
        itn.putExtra("name", name);
        itn.putExtra("selected", selected);
        itn.putExtra("ex", ex);
        itn.putExtra("decimal", decimal);
        itn.putExtra("position", position);
        itn.putExtra("username", username);
        itn.putExtra("token", token);
        itn.putExtra("marketcode", marketCode);
        itn.putExtra("buysell", buySell);
        startActivity(itn);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the same key that onCreate reads back.
        outState.putInt("current_position", currentPosition);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backbtn:
                getParent().onBackPressed();
                return;
        }
    }

    @Override
    public void onBackPressed() {
        // Unlike Tab_HistoryA, back is handed to the hosting parent activity instead of calling
        // TMainA.selectFirstTab.
        getParent().onBackPressed();
    }
}
