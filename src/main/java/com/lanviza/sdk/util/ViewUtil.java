/*
 * The find methods share allViews, which flattens the tree under a view into a breadth-first list
 * taken at call time. Each finder then filters that list, so results come parent before child and
 * in child-index order. contains walks upward through parents instead.
 */
package com.lanviza.sdk.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches of a view tree. Each search includes the view it starts from.
 */
public class ViewUtil {

    public static View rootOf(View view) {
        return view.getRootView();
    }

    /**
     * Whether v is root or lies inside it.
     */
    public static boolean contains(View root, View v) {
        if (v == root) {
            return true;
        }
        // The walk ends when getParent returns null, e.g. above a detached view or past the top of
        // the window.
        for (ViewParent parent = v.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == root) {
                return true;
            }
        }
        return false;
    }

    public static <T> List<T> findViewsOfType(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (View v : allViews(view)) {
            if (type.isInstance(v)) {
                found.add(type.cast(v));
            }
        }
        return found;
    }

    public static int indexInParent(View view) {
        // The view's parent must be a ViewGroup; a detached view has a null parent, which throws a
        // NullPointerException here.
        return ((ViewGroup) view.getParent()).indexOfChild(view);
    }

    public static List<View> findViewsById(View view, int id) {
        List<View> found = new ArrayList<View>();
        for (View v : allViews(view)) {
            // View.NO_ID is -1, so asking for -1 returns every view that has no id.
            if (v.getId() == id) {
                found.add(v);
            }
        }
        return found;
    }

    public static List findViewsByClassName(View view, String className) {
        List found = new ArrayList();
        for (View v : allViews(view)) {
            // Matches the exact class name only, so unlike findViewsOfType, subclasses do not
            // match.
            if (v.getClass().getName().equals(className)) {
                found.add(v);
            }
        }
        return found;
    }

    private static List<View> allViews(View view) {
        // For example, a root with children A and B, where A holds C, gives [root, A, B, C].
        List<View> views = new ArrayList<View>();
        views.add(view);
        // breadth first; the list grows while it is walked
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                for (int c = 0; c < group.getChildCount(); c++) {
                    views.add(group.getChildAt(c));
                }
            }
        }
        return views;
    }
}
