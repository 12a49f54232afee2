/*
 * Defers a call to SportsGuideDialog.showChannelMenu with the captured programme and item list.
 * Every opcode, including the default, makes the same call, so the opcode has no effect on
 * behaviour.
 */
package tv.clear.player;

import java.util.ArrayList;

public final class PresenterRunnable implements Runnable {
    public final int opcode;
    public final SportsGuideDialog presenter;
    public final EpgProgram source;
    /**
     * The same list object is passed on at run time, so changes made to it before the task runs
     * are seen by the menu.
     */
    public final ArrayList items;

    public PresenterRunnable(SportsGuideDialog presenter, EpgProgram source, ArrayList items, int opcode) {
        this.opcode = opcode;
        this.presenter = presenter;
        this.source = source;
        this.items = items;
    }

    @Override
    public final void run() {
        EpgProgram program = this.source;
        ArrayList items = this.items;
        switch (this.opcode) {
            case 0: {
                this.presenter.showChannelMenu(program, items);
                return;
            }
            case 1: {
                this.presenter.showChannelMenu(program, items);
                return;
            }
            case 2: {
                this.presenter.showChannelMenu(program, items);
                return;
            }
            case 3: {
                this.presenter.showChannelMenu(program, items);
                return;
            }
            default:
                this.presenter.showChannelMenu(program, items);
        }
    }
}
