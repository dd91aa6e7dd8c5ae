package com.nortatra.lightmandalasaurora;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its launcher does (README: mvn -B test -Dtest=AppStart): MainLoading under
 * Robolectric with the stand-in web service, then each screen the start opens, printing the
 * screen and the text it shows.
 */
public class AppStart extends AppCase {

    @Test
    public void start() {
        Activity screen = Robolectric.buildActivity(MainLoading.class).setup().get();
        show(screen);
        for (int i = 0; i < 5; i++) {
            idle(2500);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                break;
            }
            screen = open(next);
            show(screen);
        }
    }

    private void show(Activity screen) {
        StringBuilder text = new StringBuilder();
        collect(screen.getWindow().getDecorView(), text);
        System.out.println("== " + screen.getClass().getSimpleName() + ":" + text);
    }

    private void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
