/*
 * Runs one of four actions for the network folder dialog, chosen by kind. Kind 0 starts phone
 * setup: it replaces any running PairingServer with a new one, gives it an HTML form page, and
 * shows a side dialog with a QR image and the address to scan. Kind 1 starts the save. Kind 2
 * removes the stored folder settings for the current source and then closes the dialog. Every
 * other kind only closes the dialog.
 */
package tv.clear.player;

import android.graphics.Bitmap;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.ComponentDialog;
import app.qr.QrMatrix;

public final class PhoneSetupTask2 implements Runnable {
  public final SmbFolderDialog owner;
  public final int kind;

  public PhoneSetupTask2(SmbFolderDialog owner, int kind) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        SmbFolderDialog dialog = owner;
        try {
          // An older server is closed before a new one is made, so only one serves the page at a
          // time.
          if (dialog.task != null) {
            dialog.task.close();
            dialog.task = null;
          }

          dialog.task = new PairingServer(dialog.getContext(), new CallbackAdapter(1, dialog));
          // The page takes its token from the URL fragment and removes it from the address bar. It
          // sends the form fields as JSON to /playlist with the token header, then polls /status
          // every 300 ms until the state is success or error.
          StringBuilder page = new StringBuilder("<!doctype html><html lang=\"en\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">");
          page.append("<title>ViewGo \u00b7 Recording folder</title>");
          page.append("<style>html{color-scheme:dark}body{margin:0;background:#0b1219;color:white;font:16px system-ui}");
          page.append("main{max-width:520px;margin:auto;padding:28px}h1{font-size:28px}label{display:block;margin-top:18px;color:#b5c3cb}");
          page.append("input,button{box-sizing:border-box;width:100%;padding:14px;margin-top:8px;");
          page.append("border:1px solid #42565f;border-radius:10px;background:#19252c;color:white;font:inherit}");
          page.append("button{background:#89cc9f;color:#0b1219}p{color:#b5c3cb;line-height:1.6}</style>");
          page.append("<main><div class=\"brand\">VIEWGO</div><h1>Recording folder</h1><p>Save an SMB folder directly to your TV.</p>");
          page.append("<form id=\"form\"><label>Server address<input id=\"server\" required placeholder=\"192.168.1.100\" autocapitalize=\"none\"></label>");
          page.append("<label>Share / folder path<input id=\"folder\" required placeholder=\"Downloads/Recordings\" autocapitalize=\"none\"></label>");
          page.append("<label>Display name<input id=\"name\" value=\"Network recordings\"></label>");
          page.append("<label>Username<input id=\"username\" autocomplete=\"off\" autocapitalize=\"none\"></label>");
          page.append("<label>Password<input id=\"password\" type=\"password\" autocomplete=\"off\"></label>");
          page.append("<label>Domain \u00b7 optional<input id=\"domain\" autocapitalize=\"none\"></label>");
          page.append("<button>Save folder</button></form><p id=\"status\" role=\"status\"></p></main>");
          page.append("<script>const token=location.hash.slice(1);history.replaceState(null,'',location.pathname);");
          page.append("const headers={'X-Clear-TV-Token':token,'Content-Type':'application/json'};");
          page.append("form.onsubmit=async e=>{e.preventDefault();const data={};");
          page.append("for(const id of ['server','folder','name','username','password','domain'])");
          page.append("data[id]=document.getElementById(id).value;const response=await fetch('/playlist',{method:'POST',headers,body:JSON.stringify(data)});");
          page.append("statusText=response.ok?'Saving on your TV\u2026':'Could not submit. Reopen phone setup on the TV.';");
          page.append("document.getElementById('status').textContent=statusText;");
          page.append("if(response.ok){const timer=setInterval(async()=>{try{const result=await fetch('/status',{headers});");
          page.append("const body=await result.json();");
          page.append("if(body.state==='success'){document.getElementById('status').textContent='Folder saved. You can close this page.';");
          page.append("form.hidden=true;clearInterval(timer);}else if(body.state==='error'){");
          page.append("document.getElementById('status').textContent='Check the fields on your TV and try again.';");
          page.append("clearInterval(timer);}}catch(e){}},300);}};</script></html>\n");
          dialog.task.page = page.toString();
          dialog.childDialog = new ComponentDialog(dialog.getContext());
          LinearLayout layout = AppUtils.createVerticalLayout(dialog.getContext());
          layout.setPadding(dialog.dp(20), dialog.dp(20), dialog.dp(20), dialog.dp(20));
          layout.setGravity(1);
          layout.setBackground(AppUtils.createRoundedBackground(-15129300, 16, dialog.getContext()));
          layout.addView(AppUtils.createLabel(dialog.getContext(), "Set up from your phone", 20, -1));
          String url = dialog.task.buildUrl();
          // The returned matrix is sampled one pixel at a time over a 320 × 320 grid. Set cells
          // get one colour and the rest get -1. The bitmap is then scaled into a 180 dp image
          // view.
          QrMatrix matrix = QrMatrix.encode(url);
          Bitmap bitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
          int y = 0;

          while(true) {
            if (y >= 320) {
              break;
            }

            int x = 0;

            while(true) {
              if (x >= 320) {
                break;
              }

              int color;
              if (matrix.get(x, y)) {
                color = -16051687;
              } else {
                color = -1;
              }

              bitmap.setPixel(x, y, color);
              ++x;
            }

            ++y;
          }

          ImageView imageView = new ImageView(dialog.getContext());
          imageView.setImageBitmap(bitmap);
          layout.addView(imageView, new LinearLayout.LayoutParams(dialog.dp(180), dialog.dp(180)));
          page = new StringBuilder("Scan on the same Wi-Fi network.\n");
          // The URL is cut at the first '#', so the printed address leaves out the fragment that
          // holds the token. If there is no '#', substring throws and the catch below shows the
          // error text.
          page.append(url.substring(0, url.indexOf(35)));
          layout.addView(AppUtils.createLabel(dialog.getContext(), page.toString(), 11, -4865077));
          layout.addView(AppUtils.createActionButton(dialog.getContext(), "Back", new DispatchRunnable(4, dialog.childDialog)));
          dialog.childDialog.setContentView(layout);
          dialog.childDialog.show();
          dialog.childDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
          int widthPixels = dialog.getContext().getResources().getDisplayMetrics().widthPixels;
          int width = dialog.dp(300);
          dialog.childDialog.getWindow().setGravity(19);
          WindowManager.LayoutParams attributes = dialog.childDialog.getWindow().getAttributes();
          // This centres the 300 dp dialog in the space left of a 440 dp strip, with at least 16
          // dp kept. Example at 1 px per dp: screen width 1920 gives (1920 − 440 − 300) / 2 = 590.
          // Screen width 600 gives a negative value, so the offset becomes 16.
          attributes.x = Math.max(dialog.dp(16), (widthPixels - dialog.dp(440) - width) / 2);
          attributes.dimAmount = 0.0F;
          dialog.childDialog.getWindow().setAttributes(attributes);
          dialog.childDialog.getWindow().setLayout(width, -2);
          dialog.childDialog.getWindow().addFlags(8192);
          dialog.childDialog.setOnDismissListener(new DismissListener3(0, dialog));
        } catch (Exception e) {
          dialog.errorView.setText("Phone setup unavailable. Connect this TV to Wi-Fi or Ethernet.");
        }
        return;
      case 1:
        owner.save();
        return;
      case 2:
        SmbFolderDialog folderDialog = owner;
        // With no folder, there are no stored keys to remove, so the dialog is only closed.
        if (folderDialog.folder != null) {
          folderDialog.getContext().getSharedPreferences("network_recording", 0).edit()
              .remove("folder_" + folderDialog.folder.id).apply();
          folderDialog.getContext().getSharedPreferences("library", 0).edit().remove("recording_target").apply();
        }

        folderDialog.dismiss();
        return;
      default:
        owner.dismiss();
        return;
    }
  }
}
