/*
 * Shows the main settings screen from the main_preferences XML and adjusts how its rows are drawn.
 * A custom PreferenceGroupAdapter runs the default binding, then clears start padding inside
 * category header rows and hides each other row's icon frame when that preference has no icon, so
 * those rows don't keep blank icon space.
 */
package net.alnolio.mobilesecurity;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroupAdapter;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.recyclerview.widget.RecyclerView;

public class MainSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.main_preferences, rootKey);
    }

    @Override
    protected RecyclerView.Adapter onCreateAdapter(final PreferenceScreen preferenceScreen) {
        return new PreferenceGroupAdapter(preferenceScreen) {
            @Override
            public void onBindViewHolder(final PreferenceViewHolder holder, final int position) {
                // Default binding runs first so the changes below are applied on top of it.
                super.onBindViewHolder(holder, position);

                final Preference preference = getItem(position);
                if (preference instanceof PreferenceCategory)
                    setZeroPaddingToLayoutChildren(holder.itemView);
                else
                {
                    final View imageFrame = holder.itemView.findViewById(R.id.icon_frame);
                    // Rows whose layout has no icon_frame are left as they are.
                    if (imageFrame != null)
                        imageFrame.setVisibility(preference.getIcon() == null ? View.GONE : View.VISIBLE);
                }
            }
        };
    }

    /**
     * Walks the view tree depth first. Each ViewGroup with at least one child gets start padding 0
     * while top, end and bottom keep their values; leaf views and empty ViewGroups are not
     * changed. The same padding is set once per child, which gives the same result as setting it
     * once.
     */
    private void setZeroPaddingToLayoutChildren(final View view) {
        if (!(view instanceof ViewGroup))
            return;
        final ViewGroup viewGroup = (ViewGroup)view;
        final int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            setZeroPaddingToLayoutChildren(viewGroup.getChildAt(i));
            // Relative padding, which follows right-to-left layouts, needs API 17; older versions
            // clear the left padding and keep the right.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                viewGroup.setPaddingRelative(0, viewGroup.getPaddingTop(), viewGroup.getPaddingEnd(),
                    viewGroup.getPaddingBottom());
            else
                viewGroup.setPadding(0, viewGroup.getPaddingTop(), viewGroup.getPaddingRight(), viewGroup.getPaddingBottom());
        }
    }
}
