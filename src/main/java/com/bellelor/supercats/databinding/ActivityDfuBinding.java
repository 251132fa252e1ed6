/*
 * Wraps the inflated activity_dfu layout, whose root must be a ConstraintLayout, so callers get a
 * typed root view. inflate builds the view tree from the layout resource and hands it to bind,
 * which only rejects null and casts.
 */
package com.bellelor.supercats.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.bellelor.supercats.R;

public final class ActivityDfuBinding implements ViewBinding {
    private final ConstraintLayout rootView;

    private ActivityDfuBinding(ConstraintLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityDfuBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityDfuBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The layout is inflated without attaching, so parent only supplies layout params, and the
        // add happens below only when asked. attachToParent true therefore needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.activity_dfu, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDfuBinding bind(View rootView) {
        if (rootView != null) {
            return new ActivityDfuBinding((ConstraintLayout) rootView);
        }
        throw new NullPointerException("rootView");
    }
}
