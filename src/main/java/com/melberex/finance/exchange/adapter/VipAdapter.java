/*
 * Feeds a ListView with one row per ExchangeVip from a list the caller owns. getCount and getView
 * read that list on every call, and getView inflates exchange_vip_item only when no recycled row
 * is handed in, then overwrites every field of the row.
 */
package com.melberex.finance.exchange.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melberex.finance.R;
import com.melberex.finance.exchange.model.ExchangeVip;

import java.util.List;

/**
 * The member rows of an exchange's page: name (marked when hot), website and phone. Shows the
 * list it is given, which the page refills in place.
 */
public class VipAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The caller's list object itself; after changing it, the owner has to call
     * notifyDataSetChanged for the rows to follow.
     */
    private final List<ExchangeVip> members;

    public VipAdapter(Context context, List<ExchangeVip> members) {
        this.inflater = LayoutInflater.from(context);
        this.members = members;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.exchange_vip_item, parent, false);
        }
        ExchangeVip member = members.get(position);
        TextView name = (TextView) convertView.findViewById(R.id.vip_name);
        name.setText(member.getName());
        // Set both ways so a recycled row never keeps the badge of its former member; any value
        // but "1", null included, hides it.
        convertView.findViewById(R.id.vip_hot).setVisibility("1".equals(member.getHot()) ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.vip_website)).setText(member.getWebsite());
        ((TextView) convertView.findViewById(R.id.vip_number)).setText(member.getNumber());
        return convertView;
    }
}
