package welvonia.debuggee;

// Marks the end of an operation, usually carrying its result value.
abstract class OperationEnd extends Operation
{
}
