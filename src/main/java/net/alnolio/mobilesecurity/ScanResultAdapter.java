/*
 * Builds one list row per threat in a ScanResult for ScanResultsActivity. getView inflates a new
 * row on each call and picks the icon and priority colour from the threat's subclass. It fills the
 * title and description from Utils as HTML and wires the resolve and ignore buttons back to the
 * activity by position. Rows are read from result.detectedThreats, the same list the activity
 * removes entries from.
 */
package net.alnolio.mobilesecurity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ScanResultAdapter extends ArrayAdapter<ScanResult.Threat> {

    private final android.app.Application mApp;
    private final ScanResultsActivity mActivity;
    /**
     * Kept so that getView can index detectedThreats directly by position.
     */
    private ScanResult result;

    public ScanResultAdapter(android.app.Application app, ScanResultsActivity activity, ScanResult result) {
        super(activity, R.layout.scan_result_item, result.detectedThreats);

        mApp = app;
        mActivity = activity;
        this.result = result;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PackageManager pm = mActivity.getPackageManager();
        View rowView = null;

        try {
            // position is the adapter's own index, because a ListView header such as the ad is not
            // counted, so it matches the index in detectedThreats.
            final ScanResult.Threat threat = result.detectedThreats.get(position);
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // convertView is not reused; every call inflates a new row.
            rowView = inflater.inflate(R.layout.scan_result_item, parent, false);

            Drawable drawable = null;
            String additionalInfo = null;
            PackageInfo packageInfo = null;

            ImageView iconView = (ImageView) (rowView.findViewById(R.id.imageViewAppIcon));
            TextView textViewThreatName = (TextView) (rowView.findViewById(R.id.textViewThreatType));
            TextView textViewTreatDescription = (TextView) (rowView.findViewById(R.id.textViewTreatDescription));

            ImageView priorityView = (ImageView) (rowView.findViewById(R.id.imageViewThreatPriority));

            Button buttonResolve = (Button)rowView.findViewById(R.id.buttonResolve);
            // Both buttons pass only the row position, and the activity reads the threat again
            // from its own results.
            buttonResolve.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.resolveThreat(position);
                }
            });

            Button buttonIgnore = (Button)rowView.findViewById(R.id.buttonIgnore);
            buttonIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mActivity.ignoreThreat(position);
                }
            });

            // App threats show the installed app's icon. If the package is not installed,
            // NameNotFoundException jumps to the catch below, which returns the row with its
            // buttons wired but with no icon, colour or texts set.
            if (threat instanceof ScanResult.ThreatApp) {
                packageInfo = pm.getPackageInfo(((ScanResult.ThreatApp) threat).packageName, PackageManager.GET_META_DATA);
                drawable = packageInfo.applicationInfo.loadIcon(pm);
            }
            else if (threat instanceof ScanResult.ThreatFile) {
                drawable = getContext().getDrawable(R.drawable.ic_file_black);
                drawable.setTint(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            } else if (threat instanceof ScanResult.ThreatSetting) {
                drawable = getContext().getDrawable(R.drawable.settings);
            }

            // Threat types not matched above keep the layout's default icon.
            if (null != drawable) {
                iconView.setImageDrawable(drawable);
            }

            // ThreatAppMalware sets no priority colour, so the layout default shows; it only
            // supplies the malware name for the description.
            if (threat instanceof ScanResult.ThreatAppMalware) {
                ScanResult.ThreatAppMalware infectedApp = (ScanResult.ThreatAppMalware) threat;

                additionalInfo = infectedApp.malwareName;
            } else if (threat instanceof ScanResult.ThreatAppPermission) {
                priorityView.setBackgroundColor(0xffff0000);
            } else if (threat instanceof ScanResult.ThreatAppUnknownSource) {
                priorityView.setBackgroundColor(0xffff9f00);
            }
            else if (threat instanceof ScanResult.ThreatFile) {
                ScanResult.ThreatFile infectedFile = (ScanResult.ThreatFile) threat;

                additionalInfo = infectedFile.malwareName;
                priorityView.setBackgroundColor(0xffff0000);
                // Ignore is hidden for file and setting threats, matching ignoreThreat, which acts
                // only on app threats.
                buttonIgnore.setVisibility(View.GONE);
            }
            else if (threat instanceof ScanResult.ThreatSetting) {
                buttonIgnore.setVisibility(View.GONE);
                priorityView.setBackgroundColor(0xffff0000);
            }

            String title = Utils.getThreatTitle(mActivity, threat);
            // additionalInfo is the malware name for malware and file threats and null otherwise;
            // packageInfo is null for every threat that is not an app threat.
            String description = Utils.getThreatDescription(mActivity, threat, additionalInfo, packageInfo);

            textViewThreatName.setText(Html.fromHtml(title));
            textViewTreatDescription.setText(Html.fromHtml(description));

        }
        catch(PackageManager.NameNotFoundException ex) {

        }

        return rowView;
    }
}
