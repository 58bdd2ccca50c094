/*
 * Timer task that fires the owner's OK command on its form, but only while the owner is still
 * pending.
 */
package unnamed;

import java.util.TimerTask;

final class CommandTimerTask extends TimerTask {

	private final TimedForm owner;

	CommandTimerTask(final TimedForm timedForm) {
		owner = timedForm;
	}

	public final void run() {
		if (owner.pending) {
			owner.commandAction(TimedForm.okCommand, owner.form);
		}
	}
}
