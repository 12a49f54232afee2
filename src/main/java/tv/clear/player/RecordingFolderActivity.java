/*
 * Settings screen that decides where new recordings are written by storing one PREF_LIBRARY_FOLDER
 * value with a prefix. The value is tree: plus a document-tree URI from the system picker, smb:
 * plus a saved NetworkFolder id, or local: plus an absolute path from the directory browser in
 * showFolders. refreshPathText reads the current target back through defaultRecordingTarget and
 * turns it into a readable label. Every path that changes the preference calls it right
 * afterwards. onCreate must build pathText and the buttons before that display can run.
 */
package tv.clear.player;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public final class RecordingFolderActivity extends ComponentActivity {
    public static final int DEFAULT_MODE = 0;
    public TextView pathText;
    public TextView statusText;
    /**
     * refreshPathText shows this button only when saved() returns at least one folder.
     */
    public Button savedFoldersButton;
    public final ActivityResultLauncher<Intent> folderPicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled picker, or one that returns no data, leaves the preference as it
                // was.
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                Intent data = result.getData();
                Uri folder = data.getData();
                // Only the read and write bits of the returned flags are kept, because
                // takePersistableUriPermission accepts just those modes.
                int rights = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    // Persisting the grant keeps access to the tree after the app restarts; if
                    // Android refuses, the RuntimeException skips the preference write and shows
                    // the message below.
                    getContentResolver().takePersistableUriPermission(folder, rights);
                    getSharedPreferences(AppUtils.PREFERENCES, MODE_PRIVATE)
                            .edit().putString(AppUtils.PREF_LIBRARY_FOLDER,
                                    "tree:" + folder).apply();
                    refreshPathText();
                    statusText.setText("Folder selected.");
                } catch (RuntimeException ignore) {
                    statusText.setText("Android did not grant access to that folder.");
                }
            });
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setPadding(AppUtils.dpToPx(this, 30), AppUtils.dpToPx(this, 30), AppUtils.dpToPx(this, 30), AppUtils.dpToPx(this, 30));
        root.setBackgroundColor(0xFF0B1219);

        LinearLayout brandColumn = AppUtils.createVerticalLayout(this);
        brandColumn.setPadding(0, 0, AppUtils.dpToPx(this, 26), 0);
        LogoView logo = new LogoView(this);
        logo.setExpanded(true);
        brandColumn.addView(logo, new LinearLayout.LayoutParams(AppUtils.dpToPx(this, 150), AppUtils.dpToPx(this, 42)));
        TextView intro = AppUtils.createLabel(this, "Recordings folder", 27, 0xFFFFFFFF);
        intro.setPadding(0, AppUtils.dpToPx(this, 24), 0, AppUtils.dpToPx(this, 12));
        brandColumn.addView(intro);
        brandColumn.addView(AppUtils.createLabel(this,
                "Choose where new recordings are saved. Existing recordings stay in their original folders.",
                13, 0xFFB5C3CB));
        // Width 0 with weights 1 and 1.5 splits the row 40:60 between the text column and the
        // panel.
        root.addView(brandColumn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

        LinearLayout panel = AppUtils.createVerticalLayout(this);
        panel.setPadding(AppUtils.dpToPx(this, 22), AppUtils.dpToPx(this, 22), AppUtils.dpToPx(this, 22), AppUtils.dpToPx(this, 22));
        panel.setBackground(AppUtils.createRoundedBackground(0xFF19252C, 16, this));
        panel.addView(AppUtils.createLabel(this, "Folder path", 12, 0xFFB5C3CB));
        pathText = AppUtils.createLabel(this, "", 14, 0xFFFFFFFF);
        pathText.setPadding(0, AppUtils.dpToPx(this, 10), 0, AppUtils.dpToPx(this, 24));
        panel.addView(pathText);
        panel.addView(AppUtils.createActionButton(this, "Select folder", () -> launchFolderPicker()));
        panel.addView(AppUtils.createActionButton(this, "Setup SMB", () -> setupSmb()));
        savedFoldersButton = AppUtils.createActionButton(this, "Saved network folders",
                () -> chooseSmbFolder());
        panel.addView(savedFoldersButton);
        statusText = AppUtils.createLabel(this, "", 12, 0xFFB5C3CB);
        panel.addView(statusText);
        panel.addView(AppUtils.createActionButton(this, "Back", () -> finish()));
        root.addView(panel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f));

        setContentView(root);
        // Runs after pathText and savedFoldersButton exist, since refreshPathText returns early
        // while pathText is null.
        refreshPathText();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshing on resume picks up a folder added in SmbFolderDialog or a preference changed
        // elsewhere.
        refreshPathText();
    }

    public final void refreshPathText() {
        if (pathText == null) return;
        if (savedFoldersButton != null)
            savedFoldersButton.setVisibility(NetworkFolder.saved(this).size() > 0
                    ? View.VISIBLE : View.GONE);
        String target = AppUtils.defaultRecordingTarget(this);
        if (target.startsWith("smb:")) {
            try {
                // The second piece of the smb target is the folder id; a missing, undecryptable or
                // malformed entry falls through to the re-enter label.
                NetworkFolder folder = NetworkFolder.load(this,
                        AppUtils.splitNetworkPath(target)[1]);
                pathText.setText(folder.address());
            } catch (Exception ignore) {
                pathText.setText("Network folder \u00b7 re-enter details");
            }
            return;
        }
        if (target.startsWith("tree:")) {
            // Strips the five-character tree: prefix, then shows the display name of the tree's
            // root document, or the raw tree URI when that name is empty.
            Uri tree = Uri.parse(target.substring(5));
            Uri folder = DocumentsContract.buildDocumentUriUsingTree(tree,
                    DocumentsContract.getTreeDocumentId(tree));
            String folderName = DocumentUtils.queryDisplayName(this, folder);
            pathText.setText(folderName.isEmpty() ? tree.toString() : folderName);
            return;
        }
        // local: targets show their path after the six-character prefix; any other value is shown
        // as it is.
        pathText.setText(target.startsWith("local:") ? target.substring(6) : target);
    }

    private void setupSmb() {
        new RecordingFolderTask(this, 1).run();
    }

    private void chooseSmbFolder() {
        // One-element array so the add action, created before the dialog, can still reach and
        // dismiss it.
        SettingsDialog[] root = new SettingsDialog[1];
        ArrayList<ActionItem> actions = new ArrayList<>();
        for (NetworkFolder folder : NetworkFolder.saved(this)) {
            actions.add(new ActionItem(folder.address(), () -> {
                // Picking a saved folder stores smb: plus its id, the form that refreshPathText
                // decodes again.
                getSharedPreferences(AppUtils.PREFERENCES, MODE_PRIVATE).edit()
                        .putString(AppUtils.PREF_LIBRARY_FOLDER,
                                "smb:" + folder.id).apply();
                refreshPathText();
                statusText.setText("Folder selected.");
            }));
        }
        ActionItem add = new ActionItem("Add another SMB folder", () -> {
            if (root[0] != null) root[0].dismiss();
            setupSmb();
        });
        // LinkedHashMap keeps the saved-folders section ahead of Manage.
        LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
        sections.put("Saved network folders", actions);
        sections.put("Manage", new ArrayList<>(Collections.singletonList(add)));
        root[0] = new SettingsDialog(this, "Network folder", sections);
        root[0].openSection("Saved network folders");
    }

    private void launchFolderPicker() {
        // The grant flags ask for persistable, prefix-wide read and write access, which the
        // callback then persists.
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        folderPicker.launch(picker);
    }

    /**
     * Keeps only subdirectories, so the browser never lists plain files.
     */
    private static final class DirectoryFilter implements FileFilter {
        public boolean accept(File file) { return file.isDirectory(); }
    }

    public final void showFolders(File folder, SettingsDialog[] sheet) {
        // Each level closes the dialog that opened it, so only one browser dialog stays on screen.
        if (sheet[0] != null) sheet[0].dismiss();
        ArrayList<ActionItem> actions = new ArrayList<>();
        // Holder filled at the end, so the actions below can dismiss or pass on the dialog built
        // from them.
        SettingsDialog[] current = new SettingsDialog[1];
        actions.add(new ActionItem("Use this folder", () -> {
            getSharedPreferences(AppUtils.PREFERENCES, MODE_PRIVATE).edit()
                    .putString(AppUtils.PREF_LIBRARY_FOLDER, "local:" + folder.getAbsolutePath())
                    .apply();
            refreshPathText();
            current[0].dismiss();
            statusText.setText("Folder selected.");
        }));
        // listFiles returns null for an unreadable path or a non-directory, which leaves only the
        // Use this folder entry.
        File[] folders = folder.listFiles(new DirectoryFilter());
        if (folders != null) {
            // Sorted by path, so the children appear in a stable alphabetical order.
            Arrays.sort(folders);
            for (File child : folders)
                actions.add(new ActionItem(child.getName(), () -> showFolders(child, current)));
        }
        LinkedHashMap<String, List<ActionItem>> sections = new LinkedHashMap<>();
        sections.put("Folders", actions);
        current[0] = new SettingsDialog(this, folder.getName(), sections);
        current[0].openSection("Folders");
    }

}
