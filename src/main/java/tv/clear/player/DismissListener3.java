/*
 * One dismiss listener shared by several dialogs. Kind picks the class that target is cast to and
 * the cleanup that runs for it, so target must match kind or the cast throws ClassCastException.
 * Most cases stop pending handler work or executors so nothing runs against a dismissed dialog.
 */
package tv.clear.player;

import android.content.DialogInterface;

public final class DismissListener3 implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissListener3(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        int caseIndex = kind;
        Object dialog = target;
        switch (caseIndex){ case 0:
            SmbFolderDialog folderDialog = (SmbFolderDialog) dialog;
            // Focus goes back to phoneButton; the task is then closed and nulled so a later
            // dismiss cannot close it twice.
            folderDialog.phoneButton.requestFocus();

            if (folderDialog.task != null) {
                folderDialog.task.close();
                folderDialog.task = null;
            }
            break;
        case 1:
            ChannelGuideDialog guideDialog = (ChannelGuideDialog) dialog;
            guideDialog.refreshPending = true;
            // A null token removes every pending callback and message on that handler.
            guideDialog.handler.removeCallbacksAndMessages(null);


            break;
        case 2:
            RecordingFolderActivity toolbox = (RecordingFolderActivity) dialog;
            toolbox.refreshPathText();

            break;
        case 3:
            RecordingScheduleDialog scheduleDialog = (RecordingScheduleDialog) dialog;
            scheduleDialog.handler.removeCallbacksAndMessages(null);
            // shutdown lets running tasks finish but accepts no new ones.
            scheduleDialog.executor.shutdown();


            break;
        case 4:
            StatusDialog statusDialog = (StatusDialog) dialog;
            // dismissAction runs before the handler is cleared, so anything it posts to that same
            // handler is discarded too.
            statusDialog.dismissAction.run();

            statusDialog.mainHandler.removeCallbacksAndMessages(null);

            break;
        default:
            SportsGuideDialog guideDialog2 = (SportsGuideDialog) dialog;
            // disposed is set before the executors stop; shutdownNow interrupts running tasks and
            // drops queued ones.
            guideDialog2.disposed = true;
            guideDialog2.fetchExecutor.shutdownNow();
            guideDialog2.refreshExecutor.shutdownNow();
            guideDialog2.filterExecutor.shutdownNow();
            guideDialog2.lookupExecutor.shutdownNow();
            guideDialog2.fetcher.close();
            guideDialog2.uiHandler.removeCallbacksAndMessages(null);
    } }
}
