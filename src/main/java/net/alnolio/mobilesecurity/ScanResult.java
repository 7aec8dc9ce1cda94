/*
 * Holds the outcome of one scan: the app and file counts, the duration in seconds and a list of
 * detected threats. The Threat subclasses distinguish app, file and setting threats. The whole
 * object graph is Serializable, so it can travel in intent extras between the scan and report
 * screens. Lookup and removal by package consider only ThreatApp entries and stop at the first
 * match.
 */
package net.alnolio.mobilesecurity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class ScanResult implements Serializable {
    int appScannedCount = 0;
    int filesScannedCount = 0;
    int durationSecs = 0;
    ArrayList<Threat> detectedThreats = new ArrayList();

    static public class Threat implements Serializable {

    }

    static public class ThreatApp extends Threat {
        String packageName;
    }

    static public class ThreatAppMalware extends ThreatApp {
        String malwareName;
    }

    static public class ThreatAppUnknownSource extends ThreatApp {
        long malwareId;
    }

    static public class ThreatFile extends Threat {
        String filename;
        String malwareName;
    }

    static public class ThreatSetting extends Threat {
        String setting;
    }

    public static enum PermissionType {
        CanCostMoney, CanSeePersonalInfo, CanImpactBattery, CanChangeSystemSettings, CanSeeLocation
    };

    /**
     * One list per permission category, named after the five PermissionType constants.
     */
    static public class ThreatAppPermission extends ThreatApp {
        ArrayList<String> canCostMoneyPermissions = new ArrayList();
        ArrayList<String> canSeePersonalInfoPermissions = new ArrayList();
        ArrayList<String> canImpactBatteryPermissions = new ArrayList();
        ArrayList<String> canChangeSystemSettingsPermissions = new ArrayList();
        ArrayList<String> canSeeLocationInfoPermissions = new ArrayList();
    }

    /**
     * Linear search that returns the first app threat for the package, or null when none matches;
     * file and setting threats are never returned.
     */
    ScanResult.ThreatApp getThreatForPackageName(String packageName) {
        for(Threat threat : detectedThreats) {
            if (threat instanceof ThreatApp && ((ThreatApp)threat).packageName.equals(packageName)) {
                return (ThreatApp) threat;
            }
        }

        return null;
    }

    /**
     * Removes only the first app threat with this package; the break also stops the loop before
     * remove shifts later elements down.
     */
    void removePackage(String packageName) {
        for(int i = 0; i < detectedThreats.size(); i++) {
            Threat threat = detectedThreats.get(i);
            if (threat instanceof ScanResult.ThreatApp && ((ScanResult.ThreatApp)threat).packageName.equals(packageName)) {
                detectedThreats.remove(i);
                break;
            }
        }
    }

    /**
     * Sorts by ascending Utils.getPriority, so lower priority values come first; priorities 1 and
     * 3 compare as -2.
     */
    public static class SortByDangerosity implements Comparator<Threat> {
        @Override
        public int compare(Threat o1, Threat o2) {
            return Utils.getPriority(o1) - Utils.getPriority(o2);
        }
    }
}
