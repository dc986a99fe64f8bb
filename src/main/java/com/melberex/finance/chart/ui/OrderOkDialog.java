/*
 * Confirmation dialog for a placed order; it fills five text views in its layout with the order's
 * name, expiry time, investment, output and expiry price.
 */
package com.melberex.finance.chart.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.melberex.finance.R;

public class OrderOkDialog extends Dialog {
    int[]itemIds={R.id.m2005_dialog_binaryname,R.id.m2005_dialog_expirytime,R.id.m2005_dialog_investment,R.id.m2005_dialog_output,R.id.m2005_dialog_expiryprice};
    Context context;
    public OrderOkDialog(Context context, int theme) {
        super(context, theme);
        this.context=context;
        setContentView(R.layout.m2005_dialog_order_ok);
    }
    /**
     * Argument order must match itemIds, since the i-th lookup receives the i-th value; the views
     * exist only after the constructor has set the content view.
     */
    public void setOrderDetails(String binaryName,String expiryTime,String investment,String output,String expiryPrice){
        TextView[]tvs=new TextView[5];
        for(int i=0;i<itemIds.length;i++){
            tvs[i]=(TextView) findViewById(itemIds[i]);
        }
            tvs[0].setText(binaryName);
            tvs[1].setText(expiryTime);
            tvs[2].setText(investment);
            tvs[3].setText(output);
            tvs[4].setText(expiryPrice);
    }
}
