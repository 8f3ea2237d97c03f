/*
 * Wraps one BCEL instruction with the first free local-variable slot and the constant pool, sorts
 * it into kinds of operation, and builds short InstructionLists that call static hooks on
 * DEBUG_CLASS_NAME around it. Around a constructor call, savePreInstructions moves the arguments
 * off the stack, preInstMethodCall duplicates the object reference now on top and calls the pre
 * hook, and restorePreInstructions pushes the arguments back. On the post side,
 * savePostInstructions duplicates the instruction's result so that the hook from
 * postInstMethodCall can consume the copy and leave the original in place. Restore must follow
 * save because both use the same slots, and each DUP must come before the hook that pops it.
 */
package welvonia.instrumenter;

import org.apache.bcel.generic.AALOAD;
import org.apache.bcel.generic.AASTORE;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ANEWARRAY;
import org.apache.bcel.generic.ARRAYLENGTH;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.AllocationInstruction;
import org.apache.bcel.generic.ArrayInstruction;
import org.apache.bcel.generic.BALOAD;
import org.apache.bcel.generic.BASTORE;
import org.apache.bcel.generic.CALOAD;
import org.apache.bcel.generic.CASTORE;
import org.apache.bcel.generic.CHECKCAST;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DALOAD;
import org.apache.bcel.generic.DASTORE;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.DSTORE;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.DUP2;
import org.apache.bcel.generic.FALOAD;
import org.apache.bcel.generic.FASTORE;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.FSTORE;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.FieldOrMethod;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.GotoInstruction;
import org.apache.bcel.generic.IALOAD;
import org.apache.bcel.generic.IASTORE;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INSTANCEOF;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.JsrInstruction;
import org.apache.bcel.generic.LALOAD;
import org.apache.bcel.generic.LASTORE;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LSTORE;
import org.apache.bcel.generic.MONITORENTER;
import org.apache.bcel.generic.MONITOREXIT;
import org.apache.bcel.generic.MULTIANEWARRAY;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.NEWARRAY;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.RET;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.SALOAD;
import org.apache.bcel.generic.SASTORE;
import org.apache.bcel.generic.Type;

/**
 * A helper class for dealing with bytecode instructions. 
 */
public class InstructionAnalyser {
    /**
     * Class that owns every hook method; each call builder adds a Methodref to this class in the
     * constant pool.
     */
    public static final String DEBUG_CLASS_NAME = "welvonia.debuggee.DebugCalls";

	/**
	 * Pairs a hook's method name with its JVM descriptor, so "(Ljava/lang/Object;)V" names a hook
	 * that pops one reference and returns nothing.
	 */
	private static class DebugMethod {
		String name;
		String sig;
		
		DebugMethod(String name, String sig) {
			this.name = name;
			this.sig = sig;
		}
	}
	
	/**
	 * Hooks with "()V" pop nothing from the operand stack; the others pop exactly one value of the
	 * type in their descriptor.
	 */
	private final static DebugMethod preDelay =       new DebugMethod("preDelay",       "()V");
	private final static DebugMethod preNoInputs =    new DebugMethod("preNoInputs",    "()V");
	private final static DebugMethod preMethodExit =  new DebugMethod("preMethodExit",  "()V");
	private final static DebugMethod preMonitorExit = new DebugMethod("preMonitorExit", "(Ljava/lang/Object;)V");
	private final static DebugMethod postByteOut =    new DebugMethod("postByteOut",    "(B)V");
	private final static DebugMethod postCharOut =    new DebugMethod("postCharOut",    "(C)V");
	private final static DebugMethod postBooleanOut = new DebugMethod("postBooleanOut", "(Z)V");
	private final static DebugMethod postIntOut =     new DebugMethod("postIntOut",     "(I)V");
	private final static DebugMethod postFloatOut =   new DebugMethod("postFloatOut",   "(F)V");
	private final static DebugMethod postLongOut =    new DebugMethod("postLongOut",    "(J)V");
	private final static DebugMethod postDoubleOut =  new DebugMethod("postDoubleOut",  "(D)V");
	private final static DebugMethod postRefOut =     new DebugMethod("postRefOut",     "(Ljava/lang/Object;)V");
	private final static DebugMethod postNoValue =    new DebugMethod("postNoValue",    "()V");
	private final static DebugMethod postMonitorEnter = new DebugMethod("postMonitorEnter", "(Ljava/lang/Object;)V");
	
	/**
	 * The instruction every query and builder below inspects.
	 */
	Instruction instruction;
	/**
	 * First local-variable slot that savePreInstructions may overwrite; constructor arguments are
	 * stashed from here upward.
	 */
	int locals;
	/**
	 * Resolves operand types and names, and receives the Methodref entries for the hooks.
	 */
	ConstantPoolGen constants;
	
	public InstructionAnalyser(Instruction i, int l, ConstantPoolGen cpg) {
		instruction = i;
		locals = l;
		constants = cpg;
	}
	
	/** 
	 * return true if the instruction loads a word sized value from an array.
	 */
	public boolean isCMP1ArrayLoad() {
		// Category-1 loads push one stack word; BALOAD serves both byte and boolean arrays.
		return (instruction instanceof AALOAD || 
			    instruction instanceof BALOAD || 
			    instruction instanceof CALOAD ||
			    instruction instanceof FALOAD ||
			    instruction instanceof IALOAD ||
			instruction instanceof SALOAD);
	}
	
	/** return true if the instruction loads a double word value from an array. */
	public boolean isCMP2ArrayLoad() {
		// Long and double loads push two stack words, so their result needs DUP2 rather than DUP.
		return (instruction instanceof DALOAD ||
				instruction instanceof LALOAD);
	}
	
	/** return true if the instruction saves a word sized value to an array. */	
	public boolean isCMP1ArrayStore() {
		return (instruction instanceof AASTORE || 
				instruction instanceof BASTORE ||
				instruction instanceof CASTORE ||
				instruction instanceof FASTORE ||
				instruction instanceof IASTORE ||
				instruction instanceof SASTORE);
	}
	
	/** return true if the instruction saves a double word value to an array. */
	public boolean isCMP2ArrayStore() {
		return (instruction instanceof DASTORE ||
				instruction instanceof LASTORE);
	}
	
	/** return true if the instruction reads a field. */
	public boolean isFieldRead() {
		return (instruction instanceof GETFIELD ||
				instruction instanceof GETSTATIC);
	}
	
	/** return true if the instruction writes to a field. */
	public boolean isFieldWrite() {
		return (instruction instanceof PUTFIELD ||
				instruction instanceof PUTSTATIC);
	}
	
	/** return true if the instruction reads or writes to a field. */
	public boolean isFieldOp() {
		return isFieldRead() || isFieldWrite();
	}
	
	/** return true if the instruction is an array operation. */
	public boolean isArrayElementOp() {
		// Covers every array load and store, which isCMP1/CMP2 split by element size; it excludes
		// array creation and ARRAYLENGTH.
		return instruction instanceof ArrayInstruction;
	}
	
	/** return true if the instruction is a monitor operation. */
	public boolean isMonitorOp() {
		return instruction instanceof MONITORENTER || instruction instanceof MONITOREXIT;
	}
	
	/**
	 * Matches RET, JSR/JSR_W and GOTO/GOTO_W, which all transfer control without testing a
	 * condition.
	 */
	public boolean isUnconditionalBranch() {
		return instruction instanceof RET ||
		        instruction instanceof JsrInstruction ||
		        instruction instanceof GotoInstruction;
	}
	public boolean isObjectFieldRead() {
		return instruction instanceof GETFIELD;
	}
	public boolean isStaticFieldRead() {
		return instruction instanceof GETSTATIC;
	}
	public boolean isObjectFieldWrite() {
		return instruction instanceof PUTFIELD;
	}
	public boolean isStaticFieldWrite() {
		return instruction instanceof PUTSTATIC;
	}
	
	/** return instructions for inserting a delay. */
	public InstructionList delayInstruction() {
		InstructionList il = new InstructionList();
		// addMethodref reuses an existing pool entry for the same class, name and descriptor, so
		// repeated calls do not grow the pool.
		il.append(new INVOKESTATIC(constants.addMethodref(DEBUG_CLASS_NAME,
				preDelay.name, preDelay.sig)));
		return il;
	}
	
	/** Return instruction for inserting a nop */
	public InstructionList nopInstruction() {
		InstructionList il = new InstructionList();
		il.append(new NOP());
		return il;
	}

	/** Return instruction for a pop, to pop the object reference 
	 *  away as it is no longer needed
	 */
	public InstructionList popInstruction() {
		InstructionList il = new InstructionList();
		il.append(new POP());
		return il;
	}
	/**
	 * Returns true if the instruction creates a primitive array.
	 */
	public boolean isPrimitiveArrayCreate() {
		return instruction instanceof NEWARRAY;
	}
	/**
	 * Returns true if the instruction creates an object array.
	 */
	public boolean isRefArrayCreate() {
		return instruction instanceof ANEWARRAY;
	}
	/**
	 * Returns true if the instruction creates a multi-dimensional object array.
	 */
	public boolean isMultiRefArrayCreate() {
		return instruction instanceof MULTIANEWARRAY;
	}
	/**
	 * Returns true if the instruction creates an object.
	 */
	public boolean isObjectCreate() {
		return instruction instanceof NEW;
	}

	/**
	 * Returns true if the instruction is a string constant
	 */
	public boolean isStringConstant() {
	    // Only an LDC whose constant resolves to a reference type matches; an LDC of an int or
	    // float constant does not.
	    return instruction instanceof LDC && 
	    		((LDC)instruction).getType(constants) instanceof ReferenceType;
	}
	
	/** Returns true if the instruction is a shared memory access */
	public boolean isSharedMemoryAccess() {
		// TODO: this is not really true for all object creation,
		// but a good starting point...
		if (isPrimitiveArrayCreate() ||isRefArrayCreate() || isMultiRefArrayCreate())
				return true;
		else if (isFieldOp() || isArrayElementOp())
				return true;
		else if (instruction instanceof InvokeInstruction)
				return true;
		else if (isStringConstant())
				return true;
		else if(this.isMonitorOp())
			    return true;
        else
		        return false;
	}
	
	/**
	 * Picks the store opcode for one value of type t; byte, char, short and boolean share ISTORE
	 * because the JVM keeps them as int. Any other type, such as VOID, throws an Error.
	 */
	private void addGenericStore(InstructionList il, Type t, int index) {
		if (t.equals(Type.DOUBLE)) {
			il.append(new DSTORE(index));
		} else if (t.equals(Type.LONG)) {
			il.append(new LSTORE(index));
		} else if (t.equals(Type.INT) || t.equals(Type.BYTE)
				|| t.equals(Type.CHAR) || t.equals(Type.SHORT)
				|| t.equals(Type.BOOLEAN)) {
			il.append(new ISTORE(index));
		} else if (t instanceof ReferenceType) {
			il.append(new ASTORE(index));
		} else if (t.equals(Type.FLOAT)) {
			il.append(new FSTORE(index));
		} else {
			throw new Error("Invalid type in generic store: " + t);
		}
	}
	
	/**
	 * Mirror of addGenericStore for loads, with the same type grouping and the same Error for
	 * unmatched types.
	 */
	private void addGenericLoad(InstructionList il, Type t, int index) {
		if (t.equals(Type.DOUBLE)) {
			il.append(new DLOAD(index));
		} else if (t.equals(Type.LONG)) {
			il.append(new LLOAD(index));
		} else if (t.equals(Type.INT) || t.equals(Type.BYTE)
				|| t.equals(Type.CHAR) || t.equals(Type.SHORT)
				|| t.equals(Type.BOOLEAN)) {
			il.append(new ILOAD(index));
		} else if (t instanceof ReferenceType) {
			il.append(new ALOAD(index));
		} else if (t.equals(Type.FLOAT)) {
			il.append(new FLOAD(index));
		} else {
			throw new Error("Invalid type in generic load: " + t);
		}
	}
	
	/**
	 * True only for INVOKESPECIAL of "<init>", which also matches super(...) and this(...) calls
	 * inside constructors.
	 */
	private boolean isConstructor() {
		if (instruction instanceof INVOKESPECIAL) {
			INVOKESPECIAL is = (INVOKESPECIAL)instruction;
			return is.getName(constants).equals("<init>");
		}
		return false;
	}
	
	/**
	 * Emits the steps that must run before the pre hook: it stashes constructor arguments, and for
	 * monitor operations it duplicates the object reference so a hook can receive it.
	 */
	public InstructionList savePreInstructions() {
		InstructionList il = new InstructionList();
		
		if (isConstructor()) {
			// stash the arguments of constructors into local variables
			INVOKESPECIAL is = (INVOKESPECIAL)instruction;
			Type[] t = is.getArgumentTypes(constants);
			// Arguments lie on the stack with the last one on top, so the loop stores from the
			// last argument down. For (int, long), the long goes to slots locals and locals+1 and
			// the int goes to slot locals+2.
			int var = locals; 
			for (int i = t.length - 1; i >= 0; i--) {
				addGenericStore(il, t[i], var);
				var += t[i].getSize();
			}
		}

		// For MONITOREXIT the copy is popped by preMonitorExit; for MONITORENTER the pre hook
		// takes no input and the copy is popped later by postMonitorEnter.
		if (isMonitorOp()) {
			il.append(new DUP());
		}
		return il;
	}
	
	/**
	 * Pushes the constructor arguments back from the slots that savePreInstructions used, so both
	 * must see the same locals value and argument types.
	 */
	public InstructionList restorePreInstructions() {
		InstructionList il = new InstructionList();
		if (isConstructor()) {
			// load the arguments of a constructor back onto the stack.
			INVOKESPECIAL is = (INVOKESPECIAL)instruction;
			Type[] t = is.getArgumentTypes(constants);
			int var = locals; 
			// Sums the argument sizes to find the end of the stash area; for (int, long) that end
			// is locals+3.
			for (int i = 0; i < t.length; i++) {
				// skip to the end of the arguments
				var += t[i].getSize();
			}
			// Walks backward through the stash so each value is loaded from where it was stored.
			// Continuing the (int, long) example, var goes to locals+2 for ILOAD and then to
			// locals for LLOAD, restoring the original push order.
			for (int i = 0; i < t.length; i++) {
				// load the arguments back in their original order
				var -= t[i].getSize();
				addGenericLoad(il, t[i], var);
			}
		}
		return il;
	}

	/**
	 * Builds the pre hook call chosen by preInstMethod. For a constructor, the DUP copies the
	 * object reference only because the arguments have already been moved off the stack, and that
	 * copy outlives <init> until postRefOut pops it.
	 */
	public InstructionList preInstMethodCall() {
		DebugMethod m = preInstMethod();
		InstructionList il = new InstructionList();
		if (isConstructor()) {
			// push a reference to the object on the stack after the constructor has run. 
			il.append(new DUP());
		}
		il.append(new INVOKESTATIC(constants.addMethodref(DEBUG_CLASS_NAME,
				m.name, m.sig)));
		return il;
	}

	/**
	 * MONITOREXIT gets the hook that pops the duplicated monitor object, returns get
	 * preMethodExit, and all other instructions get the input-free hook.
	 */
	private DebugMethod preInstMethod() {
		if (instruction instanceof MONITOREXIT)
			return preMonitorExit;
		else if (instruction instanceof ReturnInstruction)
		    return preMethodExit;
		else
		    return preNoInputs;
	}

	/**
	 * Duplicates whatever the instruction leaves on the stack, using DUP for one word and DUP2 for
	 * two, so that postInstMethodCall's hook can consume the copy. Instructions with no result
	 * emit nothing, and unlisted kinds throw an Error.
	 */
	public InstructionList savePostInstructions() {
		InstructionList il = new InstructionList();
		if (instruction instanceof ArrayInstruction) {
			if (isCMP1ArrayLoad()) {
				il.append(new DUP());
			} else if (isCMP2ArrayLoad()) {
				il.append(new DUP2());
			} else if (isCMP1ArrayStore() || isCMP2ArrayStore()) {
				// no outputs
			} else {
				throw new Error("Impossible array instruction (postSave).");
			}
		} else if (isMonitorOp()) {
			// no values;
		} else if (instruction instanceof AllocationInstruction
				&& !(instruction instanceof NEW)) {
			// NEWARRAY, ANEWARRAY and MULTIANEWARRAY leave one array reference; NEW is left out
			// because the new object is reported after its <init> call.
			il.append(new DUP());
		} else if (instruction instanceof INSTANCEOF
				|| instruction instanceof ARRAYLENGTH
				|| instruction instanceof LDC) {
			il.append(new DUP());
		} else if (instruction instanceof CHECKCAST ||
                instruction instanceof RET ||
                instruction instanceof ReturnInstruction) {
			// no outputs
		} else if (instruction instanceof FieldInstruction) {
			if (instruction instanceof GETFIELD ||
				instruction instanceof GETSTATIC) {
				FieldInstruction finstruction = (FieldInstruction)instruction;
				// A field of type long or double has size 2 and needs DUP2; all other field types
				// have size 1.
				if (finstruction.getFieldType(constants).getSize() == 1) {
					il.append(new DUP());
				} else {
					il.append(new DUP2());
				}
			} else if (instruction instanceof PUTFIELD ||
					   instruction instanceof PUTSTATIC) {
				// no outputs
			} else {
				throw new Error("Unknown field instruction (preSave).");
			}
		} else if (instruction instanceof InvokeInstruction) {
			// copy outputs
			InvokeInstruction iinstruction = (InvokeInstruction)instruction;
			// Size 0 is void, which includes constructor calls, so no copy is made here; the
			// constructor's reference comes from the DUP in preInstMethodCall.
			switch (iinstruction.getReturnType(constants).getSize()) {
			case 0:
				// no value
				break;
			case 1:
				// 1 word
				il.append(new DUP());
				break;
			case 2:
				// 2 words
				il.append(new DUP2());
				break;
			default:
				throw new Error("Unknown return type in postSave.");
			}
		} else {
			throw new Error("Unknown instruction (postSave).");
		}
		return il;
	}
	
	/**
	 * Emits the post hook call chosen by postInstMethod, or an empty list when that choice is
	 * null, as it is for return instructions.
	 */
	public InstructionList postInstMethodCall() {
		DebugMethod m = postInstMethod();
		InstructionList il = new InstructionList();
		if (m != null) {
			il.append(new INVOKESTATIC(constants.addMethodref(DEBUG_CLASS_NAME, m.name, m.sig)));
		}
		return il;
	}
	
	/**
	 * Maps each instruction to the hook whose descriptor matches the value duplicated by
	 * savePostInstructions; the two methods must stay in step or the stack will not balance.
	 */
	private DebugMethod postInstMethod() {
		if (instruction instanceof ArrayInstruction) {
			if (isCMP1ArrayLoad()) {
				if (instruction instanceof AALOAD) return postRefOut;
				// Byte, char and short elements are pushed as int, so they share postIntOut.
				if (instruction instanceof BALOAD) return postIntOut;
				if (instruction instanceof CALOAD) return postIntOut;
				if (instruction instanceof IALOAD) return postIntOut;
				if (instruction instanceof SALOAD) return postIntOut;
				if (instruction instanceof FALOAD) return postFloatOut;
				throw new Error("Invalid array load (postMeth).");
			} else if (isCMP2ArrayLoad()) {
				if (instruction instanceof LALOAD) return postLongOut;
				if (instruction instanceof DALOAD) return postDoubleOut;
				throw new Error("Invalid array load (postMeth).");
			} else if (isCMP1ArrayStore() || isCMP2ArrayStore()) {
				return postNoValue;
			} else {
				throw new Error("Impossible array instruction (postMeth).");
			}
		} else if (instruction instanceof MONITOREXIT) {
			return postNoValue;
		} else if (instruction instanceof MONITORENTER) {
			// Pops the reference duplicated by savePreInstructions; MONITORENTER has already
			// consumed the original.
			return postMonitorEnter;
		} else if (instruction instanceof AllocationInstruction
				&& !(instruction instanceof NEW)) {
			// Covers the three array-creation opcodes, whose result is a single reference.
			return postRefOut;
		} else if (instruction instanceof LDC) {
			return postRefOut;
		} else if (instruction instanceof INSTANCEOF
				|| instruction instanceof ARRAYLENGTH) {
			return postIntOut;
		} else if (instruction instanceof CHECKCAST) {
			return postNoValue;
		} else if (instruction instanceof ReturnInstruction) {
			// Null makes postInstMethodCall emit nothing, since a return leaves the method and no
			// code after it would run.
			return null; 
		} else if (instruction instanceof FieldInstruction) {
			if (instruction instanceof GETFIELD ||
				instruction instanceof GETSTATIC) {
				FieldInstruction finstruction = (FieldInstruction)instruction;
				Type t = finstruction.getFieldType(constants);
				return postForType(t);
			} else if (instruction instanceof PUTFIELD ||
					   instruction instanceof PUTSTATIC) {
				return postNoValue;
			} else {
				throw new Error("Unknown field instruction (postMeth).");
			}
		} else if (instruction instanceof InvokeInstruction) {
			// The reference popped here was duplicated before the call, so it is the object that
			// <init> has just initialised.
			if (isConstructor()) {
				return postRefOut;
			} else {
				// select method based on the return type.
				InvokeInstruction iinstruction = (InvokeInstruction)instruction;
				Type t = iinstruction.getReturnType(constants);
				return postForType(t);
			}
		} else {
			throw new Error("Unknown instruction (postMeth).");
		}
	}
    /**
     * Groups the types by how the JVM holds them on the stack: boolean, byte, char, short and int
     * go to postIntOut, all reference types to postRefOut, and VOID to postNoValue. Any other type
     * throws an Error.
     */
    private static DebugMethod postForType(Type t) {
        if (t.equals(Type.DOUBLE)) {
            return postDoubleOut;
        } else if (t.equals(Type.LONG)) {
            return postLongOut;
        } else if (t.equals(Type.INT) || t.equals(Type.BYTE) || 
                t.equals(Type.SHORT)) {
            return postIntOut;
        } else if (t.equals(Type.BOOLEAN)) {
            return postIntOut;
        } else if (t.equals(Type.CHAR)) {
            return postIntOut;
        } else if (t instanceof ReferenceType) {
            return postRefOut;
        } else if (t.equals(Type.FLOAT)) {
            return postFloatOut;
        } else if (t.equals(Type.VOID)) {
            return postNoValue;
        } else {
            throw new Error("Invalid type in postForType: " + t);
        }
    }

    /**
     * Static form of the post hook builder that lets a caller choose the hook by type alone,
     * without an instruction to analyse.
     */
    public static InstructionList postForTypeCall(Type t, ConstantPoolGen constants) {
        DebugMethod m = postForType(t);
        InstructionList il = new InstructionList();
        if (m != null) {
            il.append(new INVOKESTATIC(constants.addMethodref(DEBUG_CLASS_NAME, m.name, m.sig)));
        }
        return il;
    }

	/**
	 * Emits the input-free pre hook whatever the instruction is, unlike preInstMethodCall, which
	 * chooses by opcode.
	 */
	public InstructionList emptyPreInst() {
		InstructionList il = new InstructionList();
		il.append(new INVOKESTATIC(constants.addMethodref(DEBUG_CLASS_NAME,
				preNoInputs.name, preNoInputs.sig)));
		return il;
	}

    /**
     * FieldOrMethod covers both field and invoke instructions, so this returns the class named in
     * the operand's pool entry.
     */
    public String getReferencedClass() {
        if (instruction instanceof FieldOrMethod) {
                FieldOrMethod fom = (FieldOrMethod)instruction;
                return fom.getClassName(constants);
        } else {
            throw new Error(
                    "getReferencedClass on wrong instruction.");
        }
    }
    
    /**
     * Returns the field or method name from the same pool entry; other instructions throw an
     * Error.
     */
    public String getReferencedField() {
    	// do the same as getReferencedClass, but get the field name
        if (instruction instanceof FieldOrMethod) {
                FieldOrMethod fom = (FieldOrMethod)instruction;
                return fom.getName(constants);
        } else {
            throw new Error(
                    "getReferencedField on wrong instruction.");
        }
    }

    /** 
     * This method says whether the instruction shall be ignored when building
     * the model (true if ignore, false if keep)
     */
    public boolean ignore() {
		// These type checks and the returns are kept even though isSharedMemoryAccess does not
		// match them.
		if (instruction instanceof INSTANCEOF
				|| instruction instanceof ARRAYLENGTH
				|| instruction instanceof CHECKCAST) {
			return false;
		} else if (instruction instanceof ReturnInstruction) {
			return false;
		} else if (isSharedMemoryAccess()) {
			return false;
		} else { 
			// Everything else, including NEW, is dropped; a new object is still kept through its
			// INVOKESPECIAL <init>, which counts as an invoke.
			return true;
		}
    }
    
}
