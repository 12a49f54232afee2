/*
 * Runs the actions of the licence activation dialog, chosen by mode, against the shared state of
 * one ActivationDialog. Its dismissed, verifying and activated flags, together with its dialog and
 * activationSession fields, decide whether each action may run. This lets only one phone-entry
 * session and one deactivation be under way at a time. Mode 1 starts a local setup server, shows
 * its URL as a QR code and undoes everything if any step fails. Mode 6 asks for confirmation and
 * then reuses this class in mode 7 to start deactivation on the dialog's executor.
 */
package tv.clear.player;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.activity.ComponentDialog;

import app.qr.QrMatrix;

public final class ActivationRunnable implements Runnable {
    public final int mode;
    public final ActivationDialog dialog;

    public ActivationRunnable(ActivationDialog dialog, int mode) { this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            ActivationDialog dialog = this.dialog;
            // Mode 0 applies state 14 only while the dialog is still open.
            if (!dialog.dismissed) dialog.applyState(14);
            return;
        }
        case 1: {
            ActivationDialog dialog = this.dialog;
            // Returns when the dialog is closed, a check is running, the device is already
            // activated, or a phone dialog already exists.
            if (dialog.dismissed || dialog.verifying || dialog.activated || dialog.dialog != null) return;
            Context context = dialog.getContext();
            ComponentDialog phoneDialog = new ComponentDialog(context);
            // The phone dialog is stored before anything can fail, so a second call during setup
            // stops at the check above.
            dialog.dialog = phoneDialog;
            // The server gets a listener for the phone's response, and page is the HTML it serves.
            // That page reads a token from the URL fragment and removes it from the address bar.
            // It then POSTs the licence as JSON to /playlist with the token in a header and polls
            // /status up to 20 times, 300 ms apart, which is at least 6 seconds of waiting,
            // stopping early on success or error.
            try {
                (dialog.activationSession = new PairingServer(context,
                        new LicenceResponseListener(dialog, phoneDialog, context))).page =
                        "<!doctype html><html lang=\"en\"><meta charset=\"utf-8\">\n"
                        + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">\n"
                        + "<title>Activate Lumora Pro</title>\n"
                        + "<style>\n"
                        + "html{color-scheme:dark}body{margin:0;background:#0b1219;color:white;font:16px system-ui}\n"
                        + "main{max-width:480px;margin:auto;padding:28px 22px}p{line-height:1.5;color:#b5c3cb}\n"
                        + "input,button{box-sizing:border-box;width:100%;font:inherit;margin:10px 0;padding:14px;\n"
                        + "border-radius:10px;border:1px solid #42565f;background:#19252c;color:white}\n"
                        + "button{border:0;background:#89cc9f;color:#0b1219;font-weight:650}\n"
                        + "</style>\n"
                        + "<main><div class=\"brand\">LUMORA</div><h1>Activate Lumora Pro</h1>\n"
                        + "<p>Paste the licence from your purchase email. Confirm activation on your TV.</p>\n"
                        + "<form id=\"form\" autocomplete=\"off\"><label for=\"licence\">Activation licence</label>\n"
                        + "<input id=\"licence\" type=\"password\" maxlength=\"512\" required spellcheck=\"false\"\n"
                        + "autocapitalize=\"off\" autocomplete=\"off\"><button type=\"submit\">Send to TV</button></form>\n"
                        + "<p id=\"status\" role=\"status\"></p><p>Use a trusted local network. This link expires in 10 minutes.</p>\n"
                        + "</main><script>\n"
                        + "const token=location.hash.slice(1),form=document.getElementById('form'),\n"
                        + "field=document.getElementById('licence'),status=document.getElementById('status'),\n"
                        + "button=form.querySelector('button'),headers={'X-Clear-TV-Token':token};\n"
                        + "if(token)history.replaceState(null,'',location.pathname);\n"
                        + "form.addEventListener('submit',async event=>{\n"
                        + "  event.preventDefault(); button.disabled=true; status.textContent='Sending\u2026';\n"
                        + "  try{\n"
                        + "    const response=await fetch('/playlist',{method:'POST',\n"
                        + "      headers:{...headers,'Content-Type':'application/json'},body:JSON.stringify({licence:field.value})});\n"
                        + "    if(!response.ok)throw Error();\n"
                        + "    for(let n=0;n<20;n++){\n"
                        + "      const check=await fetch('/status',{headers}); if(!check.ok)throw Error();\n"
                        + "      const result=await check.json();\n"
                        + "      if(result.state==='success'){\n"
                        + "        field.value=''; form.hidden=true;\n"
                        + "        status.textContent='Licence received. Return to the TV to activate.'; return;\n"
                        + "      }\n"
                        + "      if(result.state==='error')break;\n"
                        + "      await new Promise(resolve=>setTimeout(resolve,300));\n"
                        + "    }\n"
                        + "  }catch(error){}\n"
                        + "  status.textContent='Could not send the licence. Check the code or scan again.';\n"
                        + "  button.disabled=false;\n"
                        + "});\n"
                        + "</script></html>\n";
                // The matrix built from the session URL is sampled once for each pixel of a 320 by
                // 320 bitmap. Dark cells get one fixed colour and all other cells get another, and
                // the image view later scales the bitmap to 190 dp.
                QrMatrix matrix = QrMatrix.encode(dialog.activationSession.buildUrl());
                Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < 320; y++) {
                    for (int x = 0; x < 320; x++)
                        bitmap.setPixel(x, y, matrix.get(x, y) ? -16051687 : -1);
                }
                // The content is a title, the QR image, a hint, and a button whose
                // DispatchRunnable in mode 4 acts on the phone dialog.
                LinearLayout root = AppUtils.createVerticalLayout(context);
                root.setGravity(1);
                root.setPadding(dialog.dp(20), dialog.dp(20), dialog.dp(20), dialog.dp(16));
                root.setBackground(AppUtils.createRoundedBackground(-15129300, 16, context));
                root.addView(AppUtils.createLabel(context, "Enter licence from phone", 20, -1));
                ImageView qr = new ImageView(context);
                qr.setImageBitmap(bitmap);
                qr.setContentDescription("Scan to enter your Lumora Pro licence");
                root.addView(qr, new LinearLayout.LayoutParams(dialog.dp(190), dialog.dp(190)));
                root.addView(AppUtils.createLabel(context,
                        "Scan on the same trusted network, then return here to activate.", 13, -4865077));
                root.addView(AppUtils.createActionButton(context, "Return to activation",
                        new DispatchRunnable(4, phoneDialog)));
                // When the phone dialog closes, DismissListener in mode 2 receives both the
                // activation dialog and the phone dialog.
                phoneDialog.setOnDismissListener(new DismissListener(dialog, phoneDialog, 2));
                phoneDialog.setContentView(root);
                phoneDialog.show();
                Window window = phoneDialog.getWindow();
                window.setBackgroundDrawableResource(android.R.color.transparent);
                window.addFlags(8192);
                window.setLayout(dialog.dp(325), -2);
            } catch (Exception error) {
                phoneDialog.dismiss();
                dialog.dialog = null;
                PairingServer session = dialog.activationSession;
                if (session != null) {
                    session.close();
                    dialog.activationSession = null;
                }
                dialog.statusView.setText(
                        "Phone entry unavailable. Check the TV network or enter the licence here.");
            }
            return;
        }
        case 2: {
            // Modes 2 and 4 differ only in the flag passed to submitLicence.
            dialog.submitLicence(false);
            return;
        }
        case 3: {
            Context context = dialog.getContext();
            // Opens the purchase page in another app; when no installed activity handles the view
            // intent, the address is shown as text in a message instead.
            try {
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://lumora.example/"))
                        .addFlags(268435456));
            } catch (ActivityNotFoundException error) {
                SettingsSheet.showMessage(context, "Buy Lumora Pro",
                        "Open lumora.example on your phone or computer to purchase a licence.");
            }
            return;
        }
        case 4: {
            dialog.submitLicence(true);
            return;
        }
        case 5: {
            ActivationDialog dialog = this.dialog;
            // Shows the manufacturer, the model, the installation id and only the first 16
            // characters of the key, followed by an ellipsis. The key must hold at least 16
            // characters or substring throws, and nothing is shown when verifier is null.
            if (dialog.verifier != null) SettingsSheet.showMessage(dialog.getContext(), "This device",
                    Build.MANUFACTURER + " " + Build.MODEL + "\nInstallation: "
                            + (String) dialog.verifier.first + "\nKey: "
                            + ((String) dialog.verifier.second).substring(0, 16) + "…");
            return;
        }
        case 6: {
            ActivationDialog dialog = this.dialog;
            // Deactivation is offered only for an open, idle, activated dialog that has a
            // verifier.
            if (dialog.dismissed || dialog.verifying || !dialog.activated || dialog.verifier == null) return;
            SettingsSheet.showWithActions(dialog.getContext(), "Deactivate Lumora Pro?",
                    "This TV will return to Lumora Free and release one device slot. Your lifetime licence stays in your account. You can reactivate this TV later with your existing licence.",
                    "Deactivate", "Keep Pro", new ActivationRunnable(dialog, 7));
            return;
        }
        default: {
            ActivationDialog dialog = this.dialog;
            // The same checks run again because the state may have changed while the confirmation
            // was open.
            if (dialog.dismissed || dialog.verifying || !dialog.activated || dialog.verifier == null) return;
            // verifying is set before the task is queued, so further presses in mode 6 or 7, and
            // mode 1, return early until it is cleared. TaskRunner in mode 15 then does the work
            // with the verifier as its target.
            dialog.verifying = true;
            dialog.statusView.setText("Deactivating this device…");
            ProMediaSource target = dialog.verifier;
            dialog.executor.execute(new TaskRunner(dialog, target, 15));
        }
        }
    }
}
