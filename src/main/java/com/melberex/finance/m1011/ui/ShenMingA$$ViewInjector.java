/*
 * Generated binding for ShenMingA. It finds each required TextView by id, casts it and assigns it
 * to its field, and raises an error naming the field when a view is missing. reset nulls the same
 * four fields.
 */
package com.melberex.finance.m1011.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melberex.finance.R;

public class ShenMingA$$ViewInjector<T extends ShenMingA> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.tv_copyrights = finder.castView((View) finder.findRequiredView(source, R.id.tv_copyrights, "field 'tv_copyrights'"), R.id.tv_copyrights, "field 'tv_copyrights'");
    target.tv_htURL1 = finder.castView((View) finder.findRequiredView(source, R.id.app_info1, "field 'tv_htURL1'"), R.id.app_info1, "field 'tv_htURL1'");
    target.tv_htURL2 = finder.castView((View) finder.findRequiredView(source, R.id.app_info2, "field 'tv_htURL2'"), R.id.app_info2, "field 'tv_htURL2'");
    target.appVersion = finder.castView((View) finder.findRequiredView(source, R.id.app_version, "field 'appVersion'"), R.id.app_version, "field 'appVersion'");
  }

  /**
   * Clearing the fields means the activity no longer holds the views after unbinding.
   */
  @Override public void reset(T target) {
    target.tv_copyrights = null;
    target.tv_htURL1 = null;
    target.tv_htURL2 = null;
    target.appVersion = null;
  }
}
