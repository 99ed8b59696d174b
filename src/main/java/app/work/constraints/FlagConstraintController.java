/*
 * One controller class serves five work constraints, chosen by mode: 0 charging, 1 device idle, 2
 * and 3 two network types, and any other mode storage not low. The constructor fixes the id
 * reported when the constraint is blocked, and matches and isSatisfiedBy branch on mode. The
 * BroadcastStateTracker constructor always builds mode 1.
 */
package app.work.constraints;

import app.dictation.NetworkState;

import app.util.JobSpec;

import app.work.trackers.BroadcastStateTracker;
import app.work.trackers.StateTracker;

import android.os.Build;

/**
 * A controller for several flag and network constraints; [mode] selects which one it checks.
 */
public final class FlagConstraintController extends BaseConstraintController {
   public final int mode;
   public final int constraintId;

   /**
    * Modes 2 and 3 get id 7 and mode 4 gets 9. Any other mode, including 0 and 1, gets 6.
    */
   public FlagConstraintController(StateTracker tracker, int mode) {
      super(tracker);
      this.mode = mode;
      switch (mode) {
         case 2:
            this.constraintId = 7;
            break;
         case 3:
            this.constraintId = 7;
            break;
         case 4:
            this.constraintId = 9;
            break;
         default:
            this.constraintId = 6;
      }
   }

   /**
    * Pairs mode 1 with id 5.
    */
   public FlagConstraintController(BroadcastStateTracker tracker) {
      super(tracker);
      this.mode = 1;
      this.constraintId = 5;
   }

   @Override
   public final boolean matches(JobSpec workSpec) {
      switch (this.mode) {
         case 0:
            return workSpec.constraints.charging;
         case 1:
            return workSpec.constraints.deviceIdle;
         case 2:
            return workSpec.constraints.networkType == 2;
         case 3:
            {
               int networkType = workSpec.constraints.networkType;
               // Mode 3 also matches type 6, but only on API 30 or later. On older versions only
               // type 3 matches.
               return networkType == 3 || Build.VERSION.SDK_INT >= 30 && networkType == 6;
            }
         default:
            return workSpec.constraints.storageNotLow;
      }
   }

   @Override
   public final int getConstraintId() {
      // Every branch returns the same field, so the id depends on mode only through the
      // constructor.
      switch (this.mode) {
         case 0:
            return this.constraintId;
         case 1:
            return this.constraintId;
         case 2:
            return this.constraintId;
         case 3:
            return this.constraintId;
         default:
            return this.constraintId;
      }
   }

   @Override
   public final boolean isSatisfiedBy(Object value) {
      switch (this.mode) {
         case 0:
            // Constraints backed by a boolean flag block when the tracker reports false.
            return !(Boolean) value;
         case 1:
            return !(Boolean) value;
         case 2:
            {
               NetworkState state = (NetworkState) value;
               // Mode 2 blocks unless the network is both connected and validated. Mode 3 blocks
               // when the network is disconnected or metered.
               return !state.connected || !state.validated;
            }
         case 3:
            {
               NetworkState state = (NetworkState) value;
               return !state.connected || state.metered;
            }
         default:
            return !(Boolean) value;
      }
   }
}
