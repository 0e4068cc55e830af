package com.galvevio.ap1775567649.services;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * AppressNetworkController — priority queue for WebView network requests.
 *
 * Priority order (highest → lowest):
 *   URGENT     (8 slots)
 *   NORMAL     (2 slots, only while no urgent task is running)
 *   BACKGROUND (1 slot)
 *
 * Background tasks only start when the user has been idle for at least
 * userIdleGraceMs and no urgent or normal task is running. Urgent tasks
 * start within their slot limit; an incoming urgent task preempts all
 * running lower-priority tasks.
 *
 * Race safety — two guarantees:
 *
 * 1. No duplicate overlap — scheduleNext() runs under a single
 *    synchronized lock. Once a task is moved from queued → active,
 *    it cannot be seen again by another thread. markDone() also takes
 *    the lock before removing from active, so slot freed is atomic.
 *
 * 2. Identity-based remove — each Task has a unique id assigned at
 *    creation. cancel() and markDone() search by id, not by object
 *    reference, so stale callers holding a copy of the task are safe.
 *
 * All execute and cancel handlers are dispatched on the main thread via mainHandler.post().
 */
public final class AppressNetworkController {

    // ── Priority constants ────────────────────────────────────────────
    /**
     * Lower number means higher priority. Queue insertion and the preempt check both compare these
     * values numerically.
     */
    public static final int PRIORITY_URGENT     = 0;
    public static final int PRIORITY_NORMAL     = 1;
    public static final int PRIORITY_BACKGROUND = 2;

    // ── Concurrency slots ─────────────────────────────────────────────
    /**
     * These limits are public and mutable. Each scheduleNext() pass reads them afresh, so a change
     * applies from the next tick.
     */
    public int urgentConcurrency     = 8;
    public int normalConcurrency     = 2;
    public int backgroundConcurrency = 1;

    // ── User idle grace window ────────────────────────────────────────
    public long userIdleGraceMs = 3_000L;

    // ── Task model ────────────────────────────────────────────────────

    public static final class Task {
        /**
         * A preempted task goes from RUNNING back to QUEUED, so state is not one-way.
         */
        public static final int STATE_QUEUED    = 0;
        public static final int STATE_RUNNING   = 1;
        public static final int STATE_DONE      = 2;  // completed normally
        public static final int STATE_CANCELLED = 3;

        public final int    priority;
        public final String label;      // for debug log only
        public final Runnable executeHandler;  // called on main thread when task starts
        public final Runnable cancelHandler;   // called on main thread when a running task is cancelled or preempted
        public final long   enqueuedAtMs;

        // Volatile: written by the scheduling thread, read by callers of cancel()/markDone()
        // which may be on different threads.
        public volatile int state = STATE_QUEUED;

        // Unique identity — never changes after construction.
        // Used for all cancel/markDone lookups instead of object reference
        // identity, so a stale copy of a task is always safe to pass in.
        public final String id;

        public Task(int priority, String label,
                    Runnable executeHandler, Runnable cancelHandler) {
            // A random UUID string, compared with equals() in every lookup.
            this.id             = UUID.randomUUID().toString();
            this.priority       = priority;
            this.label          = label;
            this.executeHandler = executeHandler;
            this.cancelHandler  = cancelHandler;
            // Wall-clock time that scheduling never reads. Queue position alone decides start
            // order.
            this.enqueuedAtMs   = System.currentTimeMillis();
        }
    }

    // ── Singleton ─────────────────────────────────────────────────────
    private static final AppressNetworkController INSTANCE = new AppressNetworkController();
    public  static AppressNetworkController getInstance() { return INSTANCE; }

    /**
     * Instance field initializers, including mainHandler and tickRunnable declared below, run
     * before this body, so both are non-null here.
     */
    private AppressNetworkController() {
        // Periodically try to schedule background tasks even without new enqueues.
        // This ensures background prefetch starts promptly once the user goes idle,
        // instead of waiting for the next enqueue() call to trigger scheduleNext().
        mainHandler.postDelayed(tickRunnable, 200);
    }

    /**
     * Re-posts itself after every run, so the tick repeats every 200 ms for the life of the
     * singleton. A background task can start up to about 200 ms after the idle window ends.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            scheduleNext();
            mainHandler.postDelayed(this, 200);
        }
    };

    // ── State ─────────────────────────────────────────────────────────
    private final List<Task> queued = new ArrayList<>();
    private final List<Task> active = new ArrayList<>();
    /**
     * Starts at 0, so before any interaction the user already counts as idle: now - 0 is far
     * beyond userIdleGraceMs.
     */
    private final AtomicLong lastUserInteractionMs = new AtomicLong(0L);
    private final Handler    mainHandler           = new Handler(Looper.getMainLooper());

    // ── Public API ────────────────────────────────────────────────────

    /**
     * Enqueue a task.
     *
     * executeHandler runs on the main thread once a slot is free
     * — the caller should build and perform the network fetch inside it,
     * then call markDone(task) when complete.
     *
     * cancelHandler runs on the main thread if the task is cancelled or
     * preempted while running. It is not called for a task cancelled while
     * still queued.
     */
    public synchronized Task enqueue(int priority, String label, Runnable executeHandler, Runnable cancelHandler) {
        Task task = new Task(priority, label, executeHandler, cancelHandler);

        // Insert in priority order (stable: FIFO within same priority)
        int insertAt = queued.size();
        // The new task goes before the first task with a strictly larger priority value, so it
        // lands after its own priority group. Example: queue priorities [0,0,1,2], enqueue 1 →
        // inserted at index 3.
        for (int i = 0; i < queued.size(); i++) {
            if (queued.get(i).priority > priority) {
                insertAt = i;
                break;
            }
        }
        queued.add(insertAt, task);

        // Preempt all lower-priority actives if an urgent request arrives.
        // Preempted tasks get state = QUEUED and are re-inserted into the queue so
        // scheduleNext() can restart them when a slot frees up.
        // cancelHandler is called on main thread to abort the underlying connection.
        if (priority == PRIORITY_URGENT) {
            // Runs after the new task is queued. Preempted normal and background tasks go back
            // behind any same-priority tasks already waiting.
            preemptLowerPriorityTasks(PRIORITY_URGENT);
        }

        // Posted, not run inline, so the task starts on a later main-thread turn, after this lock
        // is released.
        mainHandler.post(this::scheduleNext);
        return task;  // return so caller can cancel if needed
    }

    /**
     * Cancel a specific task.
     *
     * Searches by id so stale copies of the Task object are safe.
     * Queued task   → removed from queue, state = CANCELLED.
     * Running task  → removed from active, state = CANCELLED, slot freed immediately.
     *                 cancelHandler called on main thread — the network thread
     *                 will finish but its markDone() will not find the task
     *                 in active any more.
     *
     * cancel() does NOT call scheduleNext() itself; the periodic tick or the
     * next enqueue()/markDone() picks up the freed slot.
     */
    public synchronized void cancel(Task task) {
        if (task == null) return;

        // A task found while still queued returns here, so its cancelHandler never runs.
        Iterator<Task> qi = queued.iterator();
        while (qi.hasNext()) {
            Task t = qi.next();
            if (t.id.equals(task.id)) {
                qi.remove();
                t.state = Task.STATE_CANCELLED;
                return;
            }
        }

        // Ids are unique, so at most one active entry matches.
        Iterator<Task> ai = active.iterator();
        while (ai.hasNext()) {
            Task t = ai.next();
            if (t.id.equals(task.id)) {
                ai.remove();
                t.state = Task.STATE_CANCELLED;
                mainHandler.post(t.cancelHandler);
            }
        }
    }

    /**
     * Cancel all queued and running tasks at a given priority level.
     * Running tasks get their cancelHandler called on the main thread.
     */
    public synchronized void cancelAll(int priority) {
        // Only tasks that were running get a cancelHandler post. Queued ones are just dropped and
        // marked.
        Iterator<Task> qi = queued.iterator();
        while (qi.hasNext()) {
            Task t = qi.next();
            if (t.priority == priority) {
                qi.remove();
                t.state = Task.STATE_CANCELLED;
            }
        }

        Iterator<Task> ai = active.iterator();
        while (ai.hasNext()) {
            Task t = ai.next();
            if (t.priority == priority) {
                ai.remove();
                t.state = Task.STATE_CANCELLED;
                mainHandler.post(t.cancelHandler);
            }
        }
    }

    /**
     * Records user activity so the controller can defer background work
     * until the idle grace window has passed.
     */
    public void notifyUserInteracted() {
        // AtomicLong, so this can run from any thread without taking the controller lock.
        lastUserInteractionMs.set(System.currentTimeMillis());
    }

    /**
     * Immediately cancel ALL queued and active tasks. Running tasks get their
     * cancelHandler called on the main thread.
     */
    public synchronized void invalidateAll(String reason) {
        Log.d("Appress", "[NetworkController] invalidateAll: " + reason);
        for (Task t : queued) t.state = Task.STATE_CANCELLED;
        queued.clear();
        // Handlers are posted, so they run on the main thread after this lock is released, with
        // active already empty.
        List<Task> actCopy = new ArrayList<>(active);
        active.clear();
        for (Task t : actCopy) {
            t.state = Task.STATE_CANCELLED;
            mainHandler.post(t.cancelHandler);  // abort underlying connection
        }
    }

    /**
     * Preempt all active tasks at the given priority: cancel their underlying
     * connections via cancelHandler and re-insert them into the queue so they
     * restart automatically when a slot opens.
     */
    public synchronized void preemptLane(int priority) {
        // Matches are collected first, then re-queued. The same Task object and id come back, and
        // its executeHandler runs again when rescheduled, so both handlers must tolerate repeated
        // calls.
        Iterator<Task> ai = active.iterator();
        List<Task> preempted = new ArrayList<>();
        while (ai.hasNext()) {
            Task t = ai.next();
            if (t.priority == priority) {
                ai.remove();
                preempted.add(t);
            }
        }
        for (Task t : preempted) {
            t.state = Task.STATE_QUEUED;
            mainHandler.post(t.cancelHandler); // abort the underlying HTTP connection
            // Re-insert at the correct priority position so the scheduler retries it
            int insertAt = queued.size();
            for (int i = 0; i < queued.size(); i++) {
                if (queued.get(i).priority > t.priority) { insertAt = i; break; }
            }
            queued.add(insertAt, t);
        }
        mainHandler.post(this::scheduleNext);
    }

    // ── Private scheduler ─────────────────────────────────────────────

    /**
     * Preempt all active tasks with a lower priority than minPriority: cancel
     * their underlying connections via cancelHandler and re-insert them into
     * the queue so they restart automatically when a slot opens.
     */
    private synchronized void preemptLowerPriorityTasks(int minPriority) {
        // With minPriority URGENT (0), every running normal and background task is preempted. No
        // scheduleNext() is posted here; enqueue() posts it.
        Iterator<Task> ai = active.iterator();
        List<Task> preempted = new ArrayList<>();
        while (ai.hasNext()) {
            Task t = ai.next();
            if (t.priority > minPriority) {
                ai.remove();
                preempted.add(t);
            }
        }
        for (Task t : preempted) {
            t.state = Task.STATE_QUEUED;
            mainHandler.post(t.cancelHandler); // abort the underlying HTTP connection
            // Re-insert at the correct priority position so the scheduler retries it
            int insertAt = queued.size();
            for (int i = 0; i < queued.size(); i++) {
                if (queued.get(i).priority > t.priority) { insertAt = i; break; }
            }
            queued.add(insertAt, t);
        }
    }

    /**
     * Drain the queue based on available slots and user idle state.
     */
    private synchronized void scheduleNext() {
        // Counts are rebuilt from active on every pass rather than kept as fields.
        int runningUrgent     = 0;
        int runningNormal     = 0;
        int runningBackground = 0;

        for (Task t : active) {
            if      (t.priority == PRIORITY_URGENT)     runningUrgent++;
            else if (t.priority == PRIORITY_NORMAL)     runningNormal++;
            else if (t.priority == PRIORITY_BACKGROUND) runningBackground++;
        }

        long now        = System.currentTimeMillis();
        // Background needs both conditions. Example: last interaction at 10000 ms with a 3000 ms
        // grace means eligible from 13000 ms, and only if no urgent or normal task is running.
        boolean isIdle  = (now - lastUserInteractionMs.get()) >= userIdleGraceMs
                       && runningUrgent == 0
                       && runningNormal == 0;

        // The queue is in priority order. A task that cannot start is left in place, and the loop
        // keeps checking the tasks after it.
        Iterator<Task> it = queued.iterator();
        while (it.hasNext()) {
            Task t = it.next();
            boolean start = false;

            switch (t.priority) {
                case PRIORITY_URGENT:
                    start = runningUrgent < urgentConcurrency;
                    break;
                case PRIORITY_NORMAL:
                    // Normal tasks wait while any urgent task is running
                    start = runningNormal < normalConcurrency && runningUrgent == 0;
                    break;
                case PRIORITY_BACKGROUND:
                    // The running counts are read again, since urgent or normal tasks may have
                    // started earlier in this pass.
                    start = isIdle
                         && runningUrgent == 0
                         && runningNormal == 0
                         && runningBackground < backgroundConcurrency;
                    break;
            }

            if (start) {
                it.remove();
                active.add(t);
                t.state = Task.STATE_RUNNING;

                // Counters rise within the same pass so the slot limits hold. Example: 3 queued
                // normal tasks with none running → two start, the third waits.
                if      (t.priority == PRIORITY_URGENT)     runningUrgent++;
                else if (t.priority == PRIORITY_NORMAL)     runningNormal++;
                else if (t.priority == PRIORITY_BACKGROUND) runningBackground++;

                // State is already RUNNING when the handler is posted. The handler runs later on
                // the main thread, outside the lock.
                mainHandler.post(t.executeHandler);
            }
        }
    }

    /**
     * Called by the task's network thread when it finishes (success or error).
     *
     * Searches by id — safe to call with any Task object representing the same task.
     * Frees the slot and immediately tries to schedule the next queued task.
     *
     * If the task is no longer active (e.g. already cancelled), its state is
     * left unchanged, but scheduling is still triggered.
     */
    public synchronized void markDone(Task task) {
        if (task == null) return;

        // Only active is searched. A task that is queued or already removed is left as is.
        Iterator<Task> it = active.iterator();
        while (it.hasNext()) {
            Task t = it.next();
            if (t.id.equals(task.id)) {
                it.remove();
                t.state = Task.STATE_DONE;
                break;
            }
        }
        // Always try to schedule — even if task wasn't in active (already cancelled),
        // freeing a slot should unblock whatever is waiting.
        mainHandler.post(this::scheduleNext);
    }
}
