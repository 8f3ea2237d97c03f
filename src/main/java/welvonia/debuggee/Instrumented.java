/*
 * Lets DebugCalls store a thread id and an operation count on an object and read them back.
 */
package welvonia.debuggee;

public interface Instrumented
{
    public long $_$getLastOwner();

    public long $_$getLastOwned();

    public void $_$setLastOwner(long v);

    public void $_$setLastOwned(long v);
}
