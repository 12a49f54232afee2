/*
 * Storage Access Framework helpers for recording files. canAccessUri decides whether a document
 * has a recording-style name and lies within a tree the app holds a persisted read grant for.
 * checkFolderAvailable and findChildDocumentUri work from a tree's root document. queryDisplayName
 * underlies these checks and turns every failure into an empty string.
 */
package tv.clear.player;

import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import java.io.IOException;

public abstract class DocumentUtils {
    public static boolean canAccessUri(Context context, String uriString) {
        try {
            Uri document = Uri.parse(uriString);
            // Only names of 36 lowercase hex digits or hyphens followed by .ts, optionally
            // .ts.part, go on to the permission check. Any other name, or a failed lookup, returns
            // false.
            if (queryDisplayName(context, document).matches("[a-f0-9-]{36}\\.ts(?:\\.part)?")) {
                for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                    if (permission.isReadPermission()) {
                        Uri tree = permission.getUri();
                        if (tree.getAuthority().equals(document.getAuthority())) {
                            // From API 29 the provider is asked whether the document lies under
                            // the grant's root document. Earlier releases instead require the
                            // document itself to be a tree URI with the same tree document id as
                            // the grant.
                            if (Build.VERSION.SDK_INT >= 29) {
                                if (DocumentsContract.isChildDocument(context.getContentResolver(), DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree)), document)) {
                                    return true;
                                }
                            } else if (DocumentsContract.isTreeUri(document) && DocumentsContract.getTreeDocumentId(document).equals(DocumentsContract.getTreeDocumentId(tree))) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static void checkFolderAvailable(Context context, String folder) throws IOException {
        // The first five characters of folder are dropped before it is parsed as a tree URI. The
        // folder counts as unavailable when its root document yields no display name.
        Uri tree = Uri.parse(folder.substring(5));
        if (queryDisplayName(context, DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))).isEmpty()) {
            throw new IOException("Recording folder is unavailable. Select it again.");
        }
    }

    public static Uri findChildDocumentUri(RecordingService recordingService, Uri uri, String displayName) {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        // Scans only the tree root's direct children and returns the first whose display name
        // equals displayName exactly. It returns null when none matches or the provider gives no
        // cursor.
        Cursor cursor = recordingService.getContentResolver().query(children, new String[]{"document_id", "_display_name"}, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    if (displayName.equals(cursor.getString(1))) {
                        Uri child = DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0));
                        cursor.close();
                        return child;
                    }
                }
            } catch (Throwable error) {
                try {
                    cursor.close();
                } catch (Throwable suppressed) {
                    error.addSuppressed(suppressed);
                }
                throw error;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }

    public static String queryDisplayName(Context context, Uri uri) {
        try {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String string = cursor.getString(0);
                        // A null column value becomes an empty string, so callers never receive
                        // null.
                        if (string == null) {
                            string = "";
                        }
                        cursor.close();
                        return string;
                    }
                } catch (Throwable error) {
                    try {
                        cursor.close();
                    } catch (Throwable suppressed) {
                        error.addSuppressed(suppressed);
                    }
                    throw error;
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
