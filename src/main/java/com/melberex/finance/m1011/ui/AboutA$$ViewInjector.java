/*
 * Generated binding for AboutA. inject finds each required TextView by id in the source, casts it
 * and assigns the matching field, and fails if a view is missing. reset clears the same fields so
 * the views are no longer referenced.
 */
package com.melberex.finance.m1011.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melberex.finance.R;

public class AboutA$$ViewInjector<T extends AboutA> implements ButterKnife.Injector<T> {
  /**
   * Each description string names the field in the error raised when its view is absent.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    target.tv_copyrights = finder.castView((View) finder.findRequiredView(source, R.id.tv_copyrights, "field 'tv_copyrights'"), R.id.tv_copyrights, "field 'tv_copyrights'");
    target.tv_htURL1 = finder.castView((View) finder.findRequiredView(source, R.id.app_info1, "field 'tv_htURL1'"), R.id.app_info1, "field 'tv_htURL1'");
    target.tv_htURL2 = finder.castView((View) finder.findRequiredView(source, R.id.app_info2, "field 'tv_htURL2'"), R.id.app_info2, "field 'tv_htURL2'");
    target.appVersion = finder.castView((View) finder.findRequiredView(source, R.id.app_version, "field 'appVersion'"), R.id.app_version, "field 'appVersion'");
  }

  @Override public void reset(T target) {
    target.tv_copyrights = null;
    target.tv_htURL1 = null;
    target.tv_htURL2 = null;
    target.appVersion = null;
  }
}
