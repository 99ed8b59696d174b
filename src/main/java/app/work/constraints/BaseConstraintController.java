/*
 * Base for work constraint controllers. A subclass says which work specs use its constraint
 * (matches), which tracker states block it (isSatisfiedBy), and which id is reported when it is
 * blocked. isMet combines these with the tracker's current state, and track wraps the controller
 * in a new flow for observers.
 */
package app.work.constraints;

import app.flow.ChannelFlowSource;
import app.runtime.context.EmptyContext;
import app.util.JobSpec;
import app.work.core.JobConstraints;
import app.work.trackers.StateTracker;

/** Base for controllers that check a work item against the state of a tracker. */
public abstract class BaseConstraintController implements ConstraintMonitor {
   public final StateTracker tracker;

   public BaseConstraintController(StateTracker tracker) {
      this.tracker = tracker;
   }

   @Override
   public final boolean isMet(JobSpec workSpec) {
      // Returns true only when the work uses this constraint and the current state blocks it. In
      // every controller shown here, isSatisfiedBy returns true for the unfavourable state, so a
      // charging constraint while not charging gives true.
      return this.matches(workSpec) && this.isSatisfiedBy(this.tracker.getState());
   }

   @Override
   public final ChannelFlowSource track(JobConstraints constraints) {
      TrackingBlock block = new TrackingBlock(this, null);
      return new ChannelFlowSource(block, EmptyContext.INSTANCE, -2, 1);
   }

   public abstract int getConstraintId();

   public abstract boolean isSatisfiedBy(Object value);
}
