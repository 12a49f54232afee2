/*
 * Runs one of ten settings actions, picked by the integer kind fixed at construction. Some
 * branches build further ActionRunnable instances: kind 0 is handed to the activation dialog, and
 * kinds 7, 8 and 9 become the handlers of rows in the seeking menu. Renumbering a case therefore
 * means updating those references too. The other branches open dialogs, start activities or show
 * fixed messages through SettingsSheet.
 */
package tv.clear.player;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Runs one of the settings actions, chosen by {@code kind}. */
public final class ActionRunnable implements Runnable {
    /**
     * Cases 0 to 8 are explicit. Kind 9 and any other value fall through to the default
     * seeking-help message.
     */
    public final int kind;
    public final Context context;

    public ActionRunnable(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override public final void run() {
        switch (kind) {
            case 0:
                // With any context other than MainActivity, kind 0 does nothing.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).refreshOnResume();
                }
                break;

            case 1: {
                // The activation dialog gets a kind 0 runnable, so whatever it runs refreshes the
                // host MainActivity when there is one.
                Runnable onActivated = new ActionRunnable(context, 0);
                new ActivationDialog(context, onActivated).show();
                break;
            }

            case 2: {
                SmbFolderDialog dialog = new SmbFolderDialog(context);
                dialog.show();
                break;
            }

            case 3: {
                // Every seeking row reads the same "library" preferences, so row summaries and
                // handlers see one shared store.
                SharedPreferences libraryPrefs = context.getSharedPreferences("library", Context.MODE_PRIVATE);
                ArrayList<ActionItem> items = new ArrayList<>();
                // The first two rows pair summaries built with modes 2 and 3 with kinds 7 and 8,
                // which differ only in the boolean they pass to showSeekStepSettings.
                items.add(new ActionItem(new PreferenceSummarySupplier(libraryPrefs, 2), new ActionRunnable(context, 7)));
                items.add(new ActionItem(new PreferenceSummarySupplier(libraryPrefs, 3), new ActionRunnable(context, 8)));
                String[] adKeys = {"media", "leftright", "updown"};
                // Each key gets a summary and a handler built on the same preference key, so a row
                // shows and acts on one setting; the array order sets the row order.
                for (String adKey : adKeys) {
                    LazySupplier adSummary = new LazySupplier(adKey, libraryPrefs, 1);
                    TaskRunner toggleAd = new TaskRunner(libraryPrefs, adKey, 20);
                    items.add(new ActionItem(adSummary, toggleAd));
                }
                items.add(new ActionItem("Seeking help", new ActionRunnable(context, 9)));
                // The single section key must match the name passed to openSection below, or no
                // section is opened.
                LinkedHashMap<String, List<ActionItem>> menu = new LinkedHashMap<>();
                menu.put("Seeking", items);
                SettingsDialog seekingSettings = new SettingsDialog(context,
                        "Catch-up & recording seeking", menu);
                seekingSettings.openSection("Seeking");
                break;
            }

            case 4:
                context.startActivity(new Intent(context, RecordingFolderActivity.class));
                break;

            case 5:
                // If exact scheduling is already allowed, only a confirmation is shown. Otherwise,
                // on Android 12 (S) and later, the system page asking for that permission opens
                // for this package through a "package:" URI. Below S nothing happens.
                if (RecordingScheduler.canScheduleExact(context)) {
                    SettingsSheet.showMessage(context, "Scheduled recordings", "Alarms & reminders are allowed. Keep the TV powered and connected for scheduled recordings.");
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Uri packageUri = Uri.parse("package:" + context.getPackageName());
                    context.startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri));
                }
                break;

            case 6:
                SettingsSheet.showMessage(context, "Recording", "One recording at a time. Watching another channel can use an additional provider connection. Supported formats: MPEG-TS and unencrypted TS-based HLS.\n\nKeep the TV powered and connected. Android may limit long background captures. Recordings are stored in ViewGo's app folder and are removed if the app is uninstalled. SMB network folders are optional and keep files on your server.");
                break;

            case 7:
                AppUtils.showSeekStepSettings(context, false);
                break;

            case 8:
                AppUtils.showSeekStepSettings(context, true);
                break;

            // This is reached by the kind 9 row added in case 3.
            default:
                SettingsSheet.showMessage(context, "Seeking", "Directional shortcuts apply while playback controls are hidden. With the controls open, directions navigate normally. Xtream archives start on minute boundaries; M3U templates may support seconds. Live-TV remote behaviour is unchanged.");
                break;
        }
    }
}
