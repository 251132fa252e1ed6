/*
 * Binds the activity_main layout to typed fields for its title, logo, icons, circular progress bar
 * and status views. inflate builds the tree from the layout resource and passes it to bind. bind
 * looks up each of eight child views by resource ID in a fixed order. The binding is built only
 * when all of them are found; otherwise construction fails with a message naming the first missing
 * ID.
 */
package com.bellelor.supercats.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.bellelor.supercats.R;

public final class ActivityMainBinding implements ViewBinding {
    public final TextView fwTestTitle;
    public final ImageView logo;
    public final ImageView mainIcon;
    public final ImageView mainIconBg;
    public final CircularProgressBar progressBar;
    private final ConstraintLayout rootView;
    public final TextView status;
    public final ImageView statusBg;
    public final TextView statusMessage;

    /**
     * Called only from bind, after every child has been found non-null, so each public field holds
     * a view of its declared type.
     */
    private ActivityMainBinding(ConstraintLayout rootView, TextView fwTestTitle, ImageView logo, ImageView mainIcon, ImageView mainIconBg, CircularProgressBar progressBar, TextView status, ImageView statusBg, TextView statusMessage) {
        this.rootView = rootView;
        this.fwTestTitle = fwTestTitle;
        this.logo = logo;
        this.mainIcon = mainIcon;
        this.mainIconBg = mainIconBg;
        this.progressBar = progressBar;
        this.status = status;
        this.statusBg = statusBg;
        this.statusMessage = statusMessage;
    }

    @Override
    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The layout is inflated with attach false, so parent only supplies layout params. Adding
     * happens separately when attachToParent is true, which then requires a non-null parent.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup runs only after the previous view was found. id is reassigned before every
     * lookup, so when a check fails and control falls through, it still holds the ID that came
     * back null. For example, if logo is absent, id stays R.id.logo and the message names it.
     */
    public static ActivityMainBinding bind(View rootView) {
        int id = R.id.fw_test_title;
        TextView fwTestTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (fwTestTitle != null) {
            id = R.id.logo;
            ImageView logo = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (logo != null) {
                id = R.id.main_icon;
                ImageView mainIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
                if (mainIcon != null) {
                    id = R.id.main_icon_bg;
                    ImageView mainIconBg = (ImageView) ViewBindings.findChildViewById(rootView, id);
                    if (mainIconBg != null) {
                        id = R.id.progress_bar;
                        CircularProgressBar progressBar = (CircularProgressBar) ViewBindings.findChildViewById(rootView, id);
                        if (progressBar != null) {
                            id = R.id.status;
                            TextView status = (TextView) ViewBindings.findChildViewById(rootView, id);
                            if (status != null) {
                                id = R.id.status_bg;
                                ImageView statusBg = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                if (statusBg != null) {
                                    id = R.id.status_message;
                                    TextView statusMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (statusMessage != null) {
                                        // The root is cast unchecked to ConstraintLayout, so a
                                        // layout whose root is another type fails here with
                                        // ClassCastException.
                                        return new ActivityMainBinding((ConstraintLayout) rootView, fwTestTitle, logo, mainIcon, mainIconBg, progressBar, status, statusBg, statusMessage);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName turns the ID into its full
        // resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
