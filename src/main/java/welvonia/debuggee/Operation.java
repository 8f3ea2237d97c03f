package welvonia.debuggee;

import java.io.DataOutputStream;
import java.io.IOException;

abstract class Operation
{
    /**
     * Write this operation to the given stream. Each operation chooses
     * its own tag byte and payload.
     */
    public abstract void write(DataOutputStream out) throws IOException;
}
