/*
 * Reaches a screen the way a user does from MainA's options menu, for the tests in this package.
 * It sets up a fresh MainA, fills a RoboMenu through onCreateOptionsMenu, selects the entry with
 * the matching title, and builds the requested activity from the intent MainA started.
 */
package com.melberex.finance.binary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.melberex.finance.core.ui.MainA;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** Opens an entry of MainA's options menu, as the user does, and starts the screen it asks for. */
final class MainMenu {

    private MainMenu() {
    }

    /**
     * Titles are compared exactly. A missing title, or an intent for another class, fails with
     * AssertionError. The returned controller is already set up, so callers only call get().
     */
    static <T extends Activity> ActivityController<T> open(String title, Class<T> screen) {
        MainA main = Robolectric.buildActivity(MainA.class).setup().get();
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                main.onOptionsItemSelected(menu.getItem(i));
                Intent intent = shadowOf((Activity) main).getNextStartedActivity();
                if (!intent.getComponent().getClassName().equals(screen.getName())) {
                    throw new AssertionError(title + " opens " + intent.getComponent());
                }
                return Robolectric.buildActivity(screen, intent).setup();
            }
        }
        throw new AssertionError("no menu entry " + title);
    }
}
