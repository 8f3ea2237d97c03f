/*
 * Static hooks that the instrumented program calls to log what it does, with one log per thread.
 * Each hook wraps an event in an Operation and appends it to the calling thread's ThreadState,
 * which a ThreadLocal creates on first use and also registers in a shared set. Method enters and
 * exits keep a frame count, and when the count falls to zero the thread's buffered entries are
 * written and its file is closed. The preMonitorExit and preWait hooks store a thread id and
 * operation count on Instrumented objects, and the post hooks read them back into their entries. A
 * shutdown hook writes and closes every thread's log and then the reference table.
 */
package welvonia.debuggee;

import java.util.HashSet;
import java.util.Set;

/**
 * Debugger functionality visible to clients (that is, the program being
 * debugged).
 */
public class DebugCalls
{
    /**
     * Counts preDelay calls since the last yield, so it stays between 0 and 9 between calls.
     */
    private static int preDelayCount = 0;
    /**
     * Every ThreadState the ThreadLocal has created, so the shutdown thread can reach all logs; it
     * is changed and iterated only while holding the lock on state.
     */
    private static Set<ThreadState> threads = new HashSet<ThreadState>();

    static
    {
        // Flush and close all thread logs when the JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run()
                {
                    dumpAll();
                }
            });
    }

    /**
     * initialValue is synchronized on this ThreadLocal object, the same lock dumpAll takes, so
     * adding to threads never overlaps with iterating it. The log's id is the thread's
     * reference-table id, which links the file name to the ids that other entries use.
     */
    private final static ThreadLocal<ThreadState> state = new ThreadLocal<ThreadState>() {
        @Override
        protected synchronized ThreadState initialValue()
        {
            ThreadState ts = new ThreadState(ReferenceTable.getId(Thread.currentThread()));
            threads.add(ts);
            return ts;
        }
    };

    private static class DummyState
    {
        public final ThreadState ts = new ThreadState(ReferenceTable.getId(1));

        public ThreadState get()
        {
            return ts;
        }
    }

    /**
     * Closes the reference table last, because writing entries calls getId, and getId may still
     * need to add records to the string file.
     */
    public static void dumpAll()
    {
        synchronized (state) {
            for(ThreadState ts : threads) {
                ts.dump();
                ts.close();
            }
        }
        ReferenceTable.close();
    }

    public static void preDelay()
    {
        preDelayCount++;
        // Calls one to nine only count; the tenth yields and resets the count, so the program
        // yields once per ten calls.
        if (preDelayCount >= 10) {
            Thread.yield();
            preDelayCount = 0;
        }
    }

    /**
     * The argument entry goes in before the method-enter entry, so '|' comes right before main's
     * '{' in the log; one frame is counted.
     */
    public static void mainMethodEnter(String c, String[] args)
    {
        add(new Arguments(args));
        add(new MethodEnter(c));
        state.get().frames++;
    }

    public static void methodEnter(String c)
    {
        add(new MethodEnter(c));
        state.get().frames++;
   }

    public static void methodException(Throwable t)
    {
        // Exit the frame.
        add(new MethodException(t));
        // Once the outermost frame is left, write out this thread's log.
        ThreadState ts = state.get();
        // A count of zero means the outermost logged method has ended. Any later entry on this
        // thread makes dump reopen the same file in append mode.
        ts.frames--;
        if (ts.frames == 0) {
            ts.dump();
            ts.close();
       }
    }

    /**
     * Goes through the caller's ThreadState, whose add writes out the buffered entries each time
     * the operation count reaches a multiple of 10000.
     */
    static void add(Operation o)
    {
        state.get().add(o);
    }

    public static void preNoInputs()
    {
        add(new OperationStart());
    }

    public static void preMethodExit()
    {
        add(new MethodExit());
        // Once the outermost frame is left, write out this thread's log.
        ThreadState ts = state.get();
        ts.frames--;
        if (ts.frames == 0) {
             ts.dump();
             ts.close();
        }
    }

    /**
     * The stored count is taken before the '>' entry is added: with 41 entries logged, the object
     * keeps 41 and '>' becomes entry 42. A later postMonitorEnter reads both values back.
     */
    public static void preMonitorExit(Object o)
    {
        if (o instanceof Instrumented) {
            Instrumented i = (Instrumented)o;
            i.$_$setLastOwned(state.get().getOp());
            i.$_$setLastOwner(state.get().getId());
        }
        add(new OperationStart());
    }

    /**
     * Does the same bookkeeping as preMonitorExit but adds no entry; postWait reads the values
     * back.
     */
    public static void preWait(Object o)
    {
        if (o instanceof Instrumented) {
            Instrumented i = (Instrumented)o;
            i.$_$setLastOwned(state.get().getOp());
            i.$_$setLastOwner(state.get().getId());
        }
    }

    /**
     * Gives the number of entries the calling thread has logged so far; on first use in a thread
     * it also creates that thread's state and log file.
     */
    public static long getOp()
    {
        return state.get().getOp();
    }

    public static long getId()
    {
        return state.get().getId();
    }

    public static void postBooleanOut(boolean v)
    {
        add(new BooleanOut(v));
    }

    public static void postByteOut(byte v)
    {
        add(new ByteOut(v));
    }

    public static void postCharOut(char v)
    {
        add(new CharOut(v));
    }

    public static void postIntOut(int v)
    {
        add(new IntOut(v));
    }

    public static void postFloatOut(float v)
    {
        add(new FloatOut(v));
    }

    public static void postLongOut(long v)
    {
        add(new LongOut(v));
    }

    public static void postDoubleOut(double v)
    {
        add(new DoubleOut(v));
    }
    
    public static void postRefOut(Object v)
    {
        add(new RefOut(v));
    }

    /**
     * t and o come from the Volatile holder objects, not from the current thread's own id and
     * count.
     */
    public static void volatileReadRef(long t, long o, Object v)
    {
        add(new VolatileRefOut(t, o, v));
    }

    public static void volatileReadBoolean(long t, long o, boolean v)
    {
        add(new VolatileBooleanOut(t, o, v));
    }

    public static void volatileReadByte(long t, long o, byte v)
    {
        add(new VolatileByteOut(t, o, v));
    }

    public static void volatileReadChar(long t, long o, char v)
    {
        add(new VolatileCharOut(t, o, v));
    }

    public static void volatileReadDouble(long t, long o, double v)
    {
        add(new VolatileDoubleOut(t, o, v));
    }

    public static void volatileReadFloat(long t, long o, float v)
    {
        add(new VolatileFloatOut(t, o, v));
    }

    public static void volatileReadInt(long t, long o, int v)
    {
        add(new VolatileIntOut(t, o, v));
    }

    public static void volatileReadLong(long t, long o, long v)
    {
        add(new VolatileLongOut(t, o, v));
    }

    /**
     * A non-Instrumented object still gets a 'V' entry, so each monitor enter is logged with
     * exactly one result entry.
     */
    public static void postMonitorEnter(Object o)
    {
        if (o instanceof Instrumented) {
            Instrumented i = (Instrumented)o;
            add(new MonitorEntered(i.$_$getLastOwner(), i.$_$getLastOwned()));
        } else {
            add(new VoidOut());
        }
    }

    public static void postWait(Object o)
    {
        if (o instanceof Instrumented) {
            Instrumented i = (Instrumented)o;
            add(new WaitExited(i.$_$getLastOwner(), i.$_$getLastOwned()));
        } else {
            add(new VoidOut());
        }
    }

    public static void postNoValue()
    {
        add(new VoidOut());
    }
}
