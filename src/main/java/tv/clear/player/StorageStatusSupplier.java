/*
 * Builds a one-line status string for a settings row. Mode 0 describes where recordings are
 * written, and any other mode reports whether exact scheduling is allowed. For mode 0 the
 * recording target's prefix picks the branch: "smb:" for a network folder, "tree:" for a document
 * tree, and otherwise the app's own storage directory with its free space.
 */
package tv.clear.player;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.format.Formatter;

import java.io.File;
import java.util.function.Supplier;

/** Builds the storage label (mode 0) or the scheduled recording permission label. */
public final class StorageStatusSupplier implements Supplier<String> {
	public final int mode; public final Context context;

	public StorageStatusSupplier(Context context, int mode) {
		this.mode = mode; this.context = context;
	}

	@Override public String get() {
		if (mode == 0) {
			String target = AppUtils.defaultRecordingTarget(context), detail;

			if (target.startsWith("smb:")) detail = AppUtils.recordingFolderLabel(context, target);
			else if (target.startsWith("tree:")) {
				// The five-character "tree:" prefix is stripped before parsing. The document URI
				// for the tree's root is then built so its display name can be queried.
				Uri tree = Uri.parse(target.substring(5));
				Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
				detail = DocumentUtils.queryDisplayName(context, doc);
				// If the provider returns no display name, the raw tree URI is shown, so the text
				// after "Storage · " is never blank.
				if (detail.isEmpty()) detail = tree.toString();
			} else {
				File dir = RecordingScheduler.storageDir(context);
				// A directory under getFilesDir() is labelled internal, and any other directory
				// gets the device/USB label. Free space comes from getUsableSpace and is formatted
				// by Formatter, giving text like "1.2 GB free".
				String type = dir.getAbsolutePath().startsWith(context.getFilesDir().getAbsolutePath()) ? "Internal app storage" : "Device / USB app storage";
				detail = type + " · " + Formatter.formatFileSize(context, dir.getUsableSpace()) + " free";
			}
			return "Storage · " + detail;
		}
		return "Scheduled recording permission · " + (RecordingScheduler.canScheduleExact(context) ? "Allowed" : "Required");
	}

}
