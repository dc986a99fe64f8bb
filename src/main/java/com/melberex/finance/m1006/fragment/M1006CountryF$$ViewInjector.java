/*
 * Binds the view fields of M1006CountryF to views in an inflated layout, in the ButterKnife
 * Injector form. Each lookup in inject finds a view by resource id inside source and does not
 * depend on the others, so the order of the lines is free. reset sets every bound field back to
 * null, so the fragment keeps no reference to those views afterwards.
 */
package com.melberex.finance.m1006.fragment;

import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melberex.finance.R;

/**
 * It writes package-private fields of the fragment, so this class must stay in the same package.
 * Adding a bound field means adding both an inject line and a reset line here.
 */
public class M1006CountryF$$ViewInjector<T extends M1006CountryF> implements ButterKnife.Injector<T>{
    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        // castView checks the found view against the field's type. A view of another class fails
        // here, and the error message names the same field.
        target.rg = (RadioGroup) finder.castView((View) finder.findRequiredView(source, R.id.rg, "field 'rg'"), R.id.rg, "field 'rg'");
        target.tv_gdp_time = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_gdp_time, "field 'tv_gdp_time'"), R.id.tv_gdp_time, "field 'tv_gdp_time'");
        target.tv_gdp_val = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_gdp_val, "field 'tv_gdp_val'"), R.id.tv_gdp_val, "field 'tv_gdp_val'");
        target.tv_cpi_time = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_cpi_time, "field 'tv_cpi_time'"), R.id.tv_cpi_time, "field 'tv_cpi_time'");
        target.tv_cpi_val = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_cpi_val, "field 'tv_cpi_val'"), R.id.tv_cpi_val, "field 'tv_cpi_val'");
        target.tv_ppi_time = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_ppi_time, "field 'tv_ppi_time'"), R.id.tv_ppi_time, "field 'tv_ppi_time'");
        target.tv_ppi_val = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_ppi_val, "field 'tv_ppi_val'"), R.id.tv_ppi_val, "field 'tv_ppi_val'");
        target.tv_une_val = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_une_val, "field 'tv_une_val'"), R.id.tv_une_val, "field 'tv_une_val'");
        target.tv_une_time = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_une_time, "field 'tv_une_time'"), R.id.tv_une_time, "field 'tv_une_time'");
        target.tv_ind_val = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_ind_val, "field 'tv_ind_val'"), R.id.tv_ind_val, "field 'tv_ind_val'");
        target.tv_ind_time = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_ind_time, "field 'tv_ind_time'"), R.id.tv_ind_time, "field 'tv_ind_time'");
        target.tv_ret_val = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_ret_val, "field 'tv_ret_val'"), R.id.tv_ret_val, "field 'tv_ret_val'");
        target.tv_ret_time = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_ret_time, "field 'tv_ret_time'"), R.id.tv_ret_time, "field 'tv_ret_time'");
        target.tv_tra_val = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_tra_val, "field 'tv_tra_val'"), R.id.tv_tra_val, "field 'tv_tra_val'");
        target.tv_tra_time = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.tv_tra_time, "field 'tv_tra_time'"), R.id.tv_tra_time, "field 'tv_tra_time'");
    }

    /**
     * Must clear the same fields that inject sets; any field left out would keep a reference to a
     * view that is gone.
     */
    @Override
    public void reset(T target) {
        target.rg = null;
        target.tv_gdp_time = null;
        target.tv_gdp_val = null;
        target.tv_cpi_time = null;
        target.tv_cpi_val = null;
        target.tv_ppi_time = null;
        target.tv_ppi_val = null;
        target.tv_une_val = null;
        target.tv_une_time = null;
        target.tv_ind_val = null;
        target.tv_ind_time = null;
        target.tv_ret_val = null;
        target.tv_ret_time = null;
        target.tv_tra_val = null;
        target.tv_tra_time = null;
    }
}
