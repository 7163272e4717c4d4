/*
 * Checks FragmentTraits' per-fragment settings: the title, read as an RxJava stream of titles, and
 * the navigation type. Traits are set on plain fragments, which are then attached to a running
 * FragmentActivity before titles are read, and the expected strings are the app's English
 * resources.
 */
package com.ralbetix.grouptracker;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.ralbetix.grouptracker.logic.FragmentTraits;
import com.ralbetix.grouptracker.logic.FragmentTraits.NavigationType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The screens' title and navigation rules (FragmentTraits), which MainActivity applies to the
 * toolbar and drawer of every screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentTraitsTest {

    @Test
    public void titleTakesIdThenValueThenAppNameAndAnEmptyValueEmitsNothing() {
        Fragment both = new Fragment();
        FragmentTraits.setTitleToFragment(both, "Custom");
        // With both a value and an id set, the id's string wins.
        FragmentTraits.setTitleIdToFragment(both, R.string.about_fragment_title);
        Fragment value = new Fragment();
        FragmentTraits.setTitleToFragment(value, "Custom");
        Fragment empty = new Fragment();
        FragmentTraits.setTitleToFragment(empty, "");
        Fragment none = new Fragment();
        attach(both, value, empty, none);

        assertEquals(singletonList("About"), titles(both));
        assertEquals(singletonList("Custom"), titles(value));
        // An empty value emits nothing at all, with no fall back to the app's name.
        assertTrue(titles(empty).isEmpty());
        // With no title set, the app's name is used.
        assertEquals(singletonList("Group Tracker"), titles(none));
    }

    @Test
    public void navigationTypeDefaultsToBackButton() {
        Fragment plain = new Fragment();
        Fragment drawer = new Fragment();
        FragmentTraits.setNavigationType(drawer, NavigationType.NavigationDrawer);

        // A fragment never given a type reports BackButton.
        assertEquals(NavigationType.BackButton, FragmentTraits.getNavigationType(plain));
        assertEquals(NavigationType.NavigationDrawer, FragmentTraits.getNavigationType(drawer));
    }

    private static void attach(Fragment... fragments) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (int i = 0; i < fragments.length; i++) {
            // Unique tags f0, f1 and so on; commitNow attaches each at once, so all are attached
            // when attach returns.
            activity.getSupportFragmentManager().beginTransaction().add(fragments[i], "f" + i).commitNow();
        }
    }

    private static List<String> titles(Fragment fragment) {
        List<String> titles = new java.util.ArrayList<>();
        // blockingForEach waits for the stream to complete, so the list holds every title emitted;
        // a stream that never completed would hang here.
        FragmentTraits.getTitleFromFragment(fragment).blockingForEach(title -> titles.add(title.toString()));
        return titles;
    }
}
