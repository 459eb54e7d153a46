package com.zalnonix.app;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Checkbox preference whose title may wrap over several lines instead of being cut to one.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {

    /**
     * @param context the context
     */
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    /**
     * @param context the context
     * @param attrs   attributes
     */
    public CustomCheckboxPreference (Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param context      the context
     * @param attrs        attributes
     * @param defStyleAttr style attributes
     */
    public CustomCheckboxPreference (Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @param context      The Context this is associated with.
     * @param attrs        The attributes of the XML tag that is inflating the Preference.
     * @param defStyleAttr An attribute in the current theme that contains a reference to a style
     *                     resource to apply to this Preference. If 0, will not look for a default
     *                     style.
     * @param defStyleRes  A resource identifier of a style resource that supplies default values
     *                     for the Preference, used only if defStyleAttr is 0 or can not be found
     *                     in the theme. Can be 0 to not look for defaults.
     */
    public CustomCheckboxPreference(Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The title view is looked up by the platform id and may be absent in a custom layout,
        // hence the null check.
        TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            // Called on every bind because recycled holders may come from preferences with a
            // single-line title.
            titleView.setSingleLine(false);
        }
    }
}
