/*
 * Controls work whose constraints ask for network type 5 and reports id 7 when the constraint is
 * blocked. It blocks when the network is disconnected or not metered.
 */
package app.work.constraints;

import app.dictation.NetworkState;

import app.util.JobSpec;

import app.work.core.WorkLogger;
import app.work.trackers.StateTracker;

public final class NetworkMeteredController extends BaseConstraintController {
   public final int constraintId;

   static {
      WorkLogger.tagWithPrefix("NetworkMeteredCtrlr");
   }

   public NetworkMeteredController(StateTracker tracker) {
      super(tracker);
      this.constraintId = 7;
   }

   @Override
   public final boolean matches(JobSpec workSpec) {
      return workSpec.constraints.networkType == 5;
   }

   @Override
   public final int getConstraintId() {
      return this.constraintId;
   }

   @Override
   public final boolean isSatisfiedBy(Object value) {
      NetworkState state = (NetworkState) value;
      // For example, a connected metered network gives false (passes), while a connected unmetered
      // one gives true (blocked).
      return !state.connected || !state.metered;
   }
}
