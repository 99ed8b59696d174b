/*
 * Controls work whose constraints ask for network type 4 and reports id 7 when the constraint is
 * blocked. It blocks when the network is disconnected or roaming.
 */
package app.work.constraints;

import app.dictation.NetworkState;

import app.util.JobSpec;

import app.work.core.WorkLogger;
import app.work.trackers.StateTracker;

public final class NetworkNotRoamingController extends BaseConstraintController {
   public final int constraintId;

   static {
      WorkLogger.tagWithPrefix("NetworkNotRoamingCtrlr");
   }

   public NetworkNotRoamingController(StateTracker tracker) {
      super(tracker);
      this.constraintId = 7;
   }

   @Override
   public final boolean matches(JobSpec workSpec) {
      return workSpec.constraints.networkType == 4;
   }

   @Override
   public final int getConstraintId() {
      return this.constraintId;
   }

   @Override
   public final boolean isSatisfiedBy(Object value) {
      NetworkState state = (NetworkState) value;
      // For example, connected and not roaming gives false (passes), while connected and roaming
      // gives true (blocked).
      return !state.connected || !state.notRoaming;
   }
}
