/*
 * Work-library thunks picked by mode, each returning UnitValue.INSTANCE. Mode 0 detaches a
 * ConstraintObserver from its controller's tracker. Mode 1 applies IdWorkAction to one work id,
 * and any other mode runs a TaskRunnable for a name. Both of those run between the database calls
 * c, o and k and then reschedule through WorkScheduler.
 */
package app.work.constraints;

import app.model.TaskRunnable;
import app.runtime.core.UnitValue;
import app.runtime.functions.Thunk;
import app.runtime.lambda.LambdaBase;
import app.work.executor.IdWorkAction;
import app.work.manager.WorkRuntime;
import app.work.manager.WorkScheduler;
import app.work.trackers.StateTracker;

import androidx.work.impl.WorkDatabase;

import java.util.UUID;

/** One of several work actions, chosen by mode. */
public final class ConstraintTask extends LambdaBase implements Thunk {
   public final int mode;
   /**
    * Holds the controller, the runtime or the name, depending on mode.
    */
   public final Object first;
   public final Object second;

   public ConstraintTask(Object first, int mode, Object second) {
      super(0);
      this.mode = mode;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object invoke() {
      switch (this.mode) {
         case 0:
            {
               // Stops listening to the tracker; the tracker stops once it has no listeners left.
               StateTracker tracker = ((BaseConstraintController) this.first).tracker;
               ConstraintObserver observer = (ConstraintObserver) this.second;
               // The removal and the emptiness check run together under the tracker's lock.
               // onListenersEmpty fires only when this call actually removed the observer and left
               // no listeners, so removing an absent observer does nothing.
               synchronized (tracker.lock) {
                  if (tracker.listeners.remove(observer) && tracker.listeners.isEmpty()) {
                     tracker.onListenersEmpty();
                  }
               }
               return UnitValue.INSTANCE;
            }
         case 1:
            {
               WorkRuntime runtime = (WorkRuntime) this.first;
               WorkDatabase database = runtime.workDatabase;
               UUID id = (UUID) this.second;
               database.c();
               // o is reached only when apply returns normally, while k in finally runs either
               // way.
               try {
                  String idText = id.toString();
                  IdWorkAction.apply(runtime, idText);
                  database.o();
               } finally {
                  database.k();
               }
               // Scheduling runs after k, outside the bracket.
               WorkScheduler.schedule(runtime.configuration, runtime.workDatabase, runtime.schedulers);
               return UnitValue.INSTANCE;
            }
         default:
            {
               String name = (String) this.first;
               WorkRuntime runtime = (WorkRuntime) this.second;
               WorkDatabase database = runtime.workDatabase;
               // The TaskRunnable gets the database, the name, the runtime and the fixed value 4.
               TaskRunnable task = new TaskRunnable(database, name, runtime, 4);
               database.c();
               try {
                  task.run();
                  database.o();
               } finally {
                  database.k();
               }
               WorkScheduler.schedule(runtime.configuration, runtime.workDatabase, runtime.schedulers);
               return UnitValue.INSTANCE;
            }
      }
   }
}
