/*
 * Runs a ZPEFunction as a TimerTask; exit and breakpoint halts are logged, and other runtime
 * errors are rethrown unchecked.
 */
package solnotra.zpe.core;

import solnotra.zpe.exceptions.BreakPointHalt;
import solnotra.zpe.exceptions.ExitHalt;
import solnotra.zpe.exceptions.ZPERuntimeException;

import java.util.Timer;
import java.util.TimerTask;

public class CronJob extends TimerTask {

    Timer timer;
    ZPEFunction func;
    boolean once = false;

    public CronJob(Timer t, ZPEFunction f, boolean once) {
        timer = t;
        func = f;
        this.once = once;
    }

    @Override
    public void run() {
        try {
            func.run();
        } catch (ExitHalt | BreakPointHalt e) {
            ZPECore.log(e.getMessage());
        } catch (ZPERuntimeException ex) {
            throw new RuntimeException(ex);
        }
        // A one-shot job cancels the whole Timer, which also discards any other tasks scheduled on
        // it.
        if (once) {
            timer.cancel();
        }
    }

    @Override
    public boolean cancel() {
        // Cancels the Timer rather than only this task, and reports true in every case.
        timer.cancel();
        return true;
    }

}
