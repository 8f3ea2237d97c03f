package welvonia.debuggee;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ThreadState
{
    long id;
    private List<Operation> operations = new ArrayList<Operation>();
    long op;
    int frames;
    DataOutputStream out;

    ThreadState(long i)
    {
        id = i;
        open();
    }

    synchronized void open()
    {
        try {
            // Append to any existing log for this thread rather than
            // truncating earlier content.
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream("logs/thread" + id, true)));
        } catch (FileNotFoundException foe) {
            System.err.println("Logging start failed: " + foe.getMessage());
        }
    }

    synchronized void add(Operation o)
    {
        operations.add(o);
        op++;

        // Keep our memory bounded.
        if (op % 10000 == 0)
            dump();
    }

    long getOp()
    {
        return op;
    }

    long getId()
    {
        return id;
    }

    synchronized void dump()
    {
        if (operations.isEmpty()) return;

        try {
            // If we don't have an output stream available, try auto
            // opening it.
            if (out == null)
                open();

            // If we have an output stream, write all of the operations
            // to it.
            if (out != null) {
                for (Operation operation : operations) {
                    operation.write(out);
                }
            }
        } catch (IOException ioe) {
            System.err.println("Logging failed: " + ioe.getMessage());
            try { out.close(); } catch (IOException closeFailed) { }
            out = null;
        }
        operations.clear();
    }

    synchronized void close()
    {
        // Don't reclose closed files.
        if (out == null) return;

        try {
            // Flush buffered output before closing.
            out.flush();
            out.close();
        } catch (IOException ioe) {
            System.err.println("Logging failed to close: " + ioe.getMessage());
        }
        out = null;
    }
}
