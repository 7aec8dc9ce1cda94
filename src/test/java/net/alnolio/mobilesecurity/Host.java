package net.alnolio.mobilesecurity;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: what the system does around the app (running queued work,
 * installing apps) and a test's own purchase.
 */
public class Host {

    /** The EICAR anti-virus test text that the shipped database detects. */
    static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";

    /**
     * Keeps the work that JobIntentService queues: Robolectric's JobScheduler keeps only the job.
     * Test classes that run queued work name it in @Config(shadows = ...).
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Queue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Intent> sWork = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            sWork.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The queued work so far, emptied. */
    static List<Intent> takeQueued() {
        List<Intent> work = new ArrayList<>(Queue.sWork);
        Queue.sWork.clear();
        return work;
    }

    /** Runs each queued ScanService work item as the system would, in its own service. */
    static void runQueued() {
        for (Intent work : takeQueued()) {
            ScanService service = Robolectric.buildService(ScanService.class).create().get();
            service.onHandleWork(work);
            service.onDestroy();
        }
    }

    /** A test's own purchase, handed to the app as the store client would. */
    public static void buy(String sku) throws Exception {
        Application.getInstance().getBilling().onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase("{\"productId\":\"" + sku + "\"}", "")));
    }

    /** Marks the setup wizard and the plan choice as done. */
    public static void finishSetup() {
        context().getSharedPreferences("common", Context.MODE_PRIVATE).edit()
                .putBoolean("requirement_setup_cloud2", true).putBoolean("plan_choosen", true).commit();
    }

    /** Installs an app whose APK file holds the given text, from the given installer (or none). */
    static PackageInfo install(String packageName, String apkText, String installer) throws Exception {
        File apk = new File(context().getCacheDir(), packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(apkText.getBytes("ISO-8859-1"));
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.name = packageName;
        shadowOf(context().getPackageManager()).installPackage(info);
        if (installer != null)
            context().getPackageManager().setInstallerPackageName(packageName, installer);
        return info;
    }
}
