/*
 * Edits the SMB network folder used as the recording target. The constructor builds a scrollable
 * form and pre-fills it from the current default target when that target starts with "smb:".
 * Button clicks go to PhoneSetupTask2 with codes 0 to 3. save normalizes server and share into a
 * NetworkFolder and hands it to a TaskRunner on a private single-thread executor. dismiss tears
 * down the child dialog, the task, pending handler callbacks and the executor, so an instance is
 * used for a single session.
 */
package tv.clear.player;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.ComponentDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SmbFolderDialog extends ComponentDialog {
    public final EditText nameField;
    public final EditText addressField;
    public final EditText shareField;
    public final EditText usernameField;
    public final EditText passwordField;
    public final EditText domainField;
    public final Button phoneButton;
    public final TextView errorView;
    public final Button saveButton;
    /**
     * Runs saves one at a time off the main thread; once dismiss shuts it down, execute rejects
     * any further task.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler whose pending callbacks are all removed in dismiss.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null when no SMB target was loaded; the fields then start empty, with the default display
     * name.
     */
    public NetworkFolder folder;
    public PairingServer task;
    /**
     * Set when a save is handed to the executor, and never reset within this class.
     */
    public boolean saving;
    public ComponentDialog childDialog;

    public SmbFolderDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 8192 is WindowManager.LayoutParams.FLAG_SECURE, which keeps this form, password
        // included, out of screenshots and screen recordings.
        getWindow().addFlags(8192);
        LinearLayout root = AppUtils.createVerticalLayout(context);
        root.setPadding(dp(24), dp(20), dp(24), dp(20));
        root.setBackground(AppUtils.createRoundedBackground(0xFF19252C, 16, context));
        root.addView(AppUtils.createLabel(context, "SMB recording folder", 22, -1));
        
        phoneButton = AppUtils.createActionButton(context, "Enter from phone", new PhoneSetupTask2(SmbFolderDialog.this, 0));
        phoneButton.setTag("network_phone");
        phoneButton.setTextSize(15);
        GradientDrawable bg = AppUtils.createRoundedBackground(0xFF294039, 12, context);
        bg.setStroke(dp(1), 0xFF89CC9F);
        phoneButton.setBackground(bg);
        LinearLayout.LayoutParams phoneParams = new LinearLayout.LayoutParams(-1, dp(46));
        phoneParams.topMargin = dp(12);
        phoneParams.bottomMargin = dp(12);
        root.addView(phoneButton, phoneParams);
        
        // Any failure while reading the current target is swallowed, which leaves folder null and
        // the form empty.
        try {
            String currentTarget = AppUtils.defaultRecordingTarget(context);
            if (currentTarget.startsWith("smb:")) {
                // The second element of splitNetworkPath is the id passed to NetworkFolder.load.
                folder = NetworkFolder.load(context, AppUtils.splitNetworkPath(currentTarget)[1]);
            }
        } catch (Exception ignored) {
        }
        
        // Port 445 is left out of the address and any other port is appended, so host nas on port
        // 1445 shows as "nas:1445".
        this.addressField = this.addField(root, "Server address", this.folder == null ? "" : this.folder.host + (this.folder.port == 445 ? "" : ":" + this.folder.port), false);
        this.addressField.setTag("network_address");
        
        // Share and directory are joined with "/", with backslashes in the directory turned into
        // slashes.
        this.shareField = this.addField(root, "Share / folder path", this.folder == null ? "" : this.folder.share + (this.folder.directory.isEmpty() ? "" : "/" + this.folder.directory.replace('\\', '/')), false);
        this.shareField.setTag("network_share");
        
        this.nameField = this.addField(root, "Display name", this.folder == null ? "Network recordings" : this.folder.name, false);
        this.usernameField = this.addField(root, "Username", this.folder == null ? "" : this.folder.username, false);
        this.passwordField = this.addField(root, "Password", this.folder == null ? "" : this.folder.password, true);
        this.domainField = this.addField(root, "Domain · optional", this.folder == null ? "" : this.folder.domain, false);
        
        this.errorView = AppUtils.createLabel(context, "", 11, -4865077);
        root.addView(this.errorView);
        
        LinearLayout buttonRow = new LinearLayout(context);
        this.saveButton = AppUtils.createActionButton(context, "OK", new PhoneSetupTask2(SmbFolderDialog.this, 1));
        this.saveButton.setTag("network_save");
        buttonRow.addView(this.saveButton, new LinearLayout.LayoutParams(0, dp(42), 1.0F));
        
        buttonRow.addView(AppUtils.createActionButton(context, "Delete", new PhoneSetupTask2(SmbFolderDialog.this, 2)), new LinearLayout.LayoutParams(0, dp(42), 1.0F));
        buttonRow.addView(AppUtils.createActionButton(context, "Back", new PhoneSetupTask2(SmbFolderDialog.this, 3)), new LinearLayout.LayoutParams(0, dp(42), 1.0F));
        root.addView(buttonRow);
        
        ScrollView scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.addView(root);
        setContentView(scrollView);
    }

    @Override
    public final void dismiss() {
        // Teardown order: close the child dialog and the task, drop queued handler callbacks so
        // none run after dismissal, then interrupt the executor before the window goes away.
        if (this.childDialog != null) {
            this.childDialog.dismiss();
            this.childDialog = null;
        }
        if (this.task != null) {
            this.task.close();
            this.task = null;
        }
        this.handler.removeCallbacksAndMessages(null);
        this.executor.shutdownNow();
        super.dismiss();
    }

    public final int dp(int value) {
        return AppUtils.dpToPx(this.getContext(), value);
    }

    public final EditText addField(LinearLayout root, String label, String text, boolean password) {
        root.addView(AppUtils.createLabel(this.getContext(), label, 11, -4865077));
        EditText field = new EditText(this.getContext());
        field.setSingleLine(true);
        field.setTextSize(13);
        field.setTextColor(-1);
        field.setHintTextColor(-4865077);
        field.setText(text);
        // 0x12000005 combines the Next IME action with the flags that keep the keyboard out of
        // fullscreen extract mode.
        field.setImeOptions(0x12000005);
        // 1 is the text input class; 128 masks the characters as a password, while 144 shows them
        // as typed.
        int type = 1 | (password ? 128 : 144);
        field.setInputType(type);
        root.addView(field, new LinearLayout.LayoutParams(-1, dp(38)));
        return field;
    }

    public final void save() {
        // Ignores repeated presses while a save is in flight.
        if (this.saving) {
            return;
        }
        NetworkFolder parsed;
        try {
            String server = this.addressField.getText().toString().trim();
            String share = this.shareField.getText().toString().trim().replace('\\', '/');
            if (!server.startsWith("smb://") && !server.startsWith("//")) {
                server = "smb://" + server;
            }
            // Trailing slashes are stripped from the server and leading ones from the share, so
            // exactly one slash joins them, and an empty share adds nothing.
            server = server.replaceAll("/+$", "");
            share = share.isEmpty() ? "" : "/" + share.replaceAll("^/+", "");
            parsed = NetworkFolder.parse(server + share);
            // The existing id is kept only when the parsed address is unchanged, so editing
            // credentials updates the same folder, while a new address keeps the id that parse
            // gave it.
            if (this.folder != null && this.folder.address().equals(parsed.address())) {
                parsed.id = this.folder.id;
            }
            // A blank display name falls back to "Network recordings"; username, password and
            // domain are stored untrimmed.
            parsed.name = this.nameField.getText().toString().trim().isEmpty() ? "Network recordings" : this.nameField.getText().toString().trim();
            parsed.username = this.usernameField.getText().toString();
            parsed.password = this.passwordField.getText().toString();
            parsed.domain = this.domainField.getText().toString();
        } catch (Exception error) {
            this.errorView.setText(error.getMessage());
            if (this.task != null) {
                this.task.setResult(false);
            }
            return;
        }
        // Set together with disabling the button before the background save starts, so a second
        // press cannot queue another save.
        this.saving = true;
        this.saveButton.setEnabled(false);
        this.executor.execute(new TaskRunner(this, parsed, 9));
    }

    @Override
    public final void show() {
        super.show();
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // 8388613 is Gravity.END, so the dialog becomes a 440dp-wide, full-height panel on the end
        // edge.
        this.getWindow().setGravity(8388613);
        this.getWindow().setLayout(dp(440), -1);
        this.getWindow().setWindowAnimations(0);
        this.getWindow().setSoftInputMode(19);
        // Initial focus goes to the phone entry button.
        this.phoneButton.requestFocus();
    }
}
