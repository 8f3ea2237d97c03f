/*
 * Rewrites compiled classes of chosen packages with BCEL and writes them under an output
 * directory. instrumentPackages first scans every class of every package, recording its volatile
 * field names, and only then instruments each class, because method rewriting looks those names
 * up. Per class, instrumentClass may add owner fields, accessors and wrapper fields (debug mode),
 * rewrite each concrete method through instrumentMethod, optionally rename the class, and dump it.
 * instrumentMethod walks the method's original instructions, inserting code built by makePreInst
 * before each one and by makePostInst after it, redirecting branch targets so the inserted code
 * runs on every path.
 */
package welvonia.instrumenter;

import welvonia.Instrumentation;
import welvonia.debuggee.VolatileBoolean;
import welvonia.debuggee.VolatileByte;
import welvonia.debuggee.VolatileChar;
import welvonia.debuggee.VolatileDouble;
import welvonia.debuggee.VolatileFloat;
import welvonia.debuggee.VolatileInt;
import welvonia.debuggee.VolatileLong;
import welvonia.debuggee.VolatileRef;
import welvonia.debuggee.VolatileShort;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.bcel.Constants;
import org.apache.bcel.classfile.Attribute;
import org.apache.bcel.classfile.ClassFormatException;
import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.Constant;
import org.apache.bcel.classfile.ConstantClass;
import org.apache.bcel.classfile.Field;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.CHECKCAST;
import org.apache.bcel.generic.CPInstruction;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DLOAD;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.DUP2;
import org.apache.bcel.generic.DUP2_X1;
import org.apache.bcel.generic.DUP2_X2;
import org.apache.bcel.generic.DUP_X1;
import org.apache.bcel.generic.DUP_X2;
import org.apache.bcel.generic.FLOAD;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.FieldInstruction;
import org.apache.bcel.generic.GETFIELD;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.GotoInstruction;
import org.apache.bcel.generic.IFNONNULL;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKESPECIAL;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.IfInstruction;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InstructionTargeter;
import org.apache.bcel.generic.JsrInstruction;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LRETURN;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.LocalVariableInstruction;
import org.apache.bcel.generic.MONITORENTER;
import org.apache.bcel.generic.MONITOREXIT;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NEW;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.POP;
import org.apache.bcel.generic.POP2;
import org.apache.bcel.generic.PUTFIELD;
import org.apache.bcel.generic.RET;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.ReferenceType;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.SWAP;
import org.apache.bcel.generic.Select;
import org.apache.bcel.generic.TargetLostException;
import org.apache.bcel.generic.Type;

/**
 * Instruments the specificed sets. 
 * 
 *
 */
public class Instrumenter {

	/**
	 * The classpath used to find the class files associated with the instrumented packages 
	 */
	SearchClassPath cp;

	/**
	 * The prefix in which to place instrumented class files.
	 */
	String prefix;

	/**
	 * A string to prefix all instrumented class names with.
	 */
	String classPrefix;

	/**
	 * The packages being instrumented.
	 */
	Set<Instrumentation> sets;

	/**
	 * Names of the volatile fields of each scanned class.
	 * 
	 * className --> set of field names
	 */
	Map<String,Set<String>> volatiles;

	/**
	 * Enable/disable debug mode
	 */
	boolean debug;

	/**
	 * Used to turn dotted class names into relative output file paths.
	 */
	private static final String fileSep = System.getProperty ("file.separator");

	/**
	 * A class listing this interface is skipped by instrumentClass; debug mode adds it to each
	 * class that receives the owner fields.
	 */
	public static final String INSTRUMENTED = "welvonia.debuggee.Instrumented";

	/**
	 * @param classPathString
	 *            A path specifying where to get the class files
	 * @param outputDir
	 *            A path specifying where to place the instrumented class files.
	 */
	public Instrumenter(String classPathString, String outputDir) {
		// Filled by scanClass; it must exist before instrumentPackages runs the scan pass.
		volatiles = new HashMap<String,Set<String>>();
		cp = new SearchClassPath(classPathString);
		// The prefix ends in a separator so a class path can be appended directly, e.g. "out" and
		// a.B become "out/a/B.class" where the separator is "/".
		prefix = outputDir + fileSep;
	}

	/**
	 * @param classPathString
	 *            A path specifying where to get the class files
	 * @param outputDir
	 *            A path specifying where to place the instrumented class files.
	 * @param debug
	 *            Set debugging mode on or off.
	 */
	public Instrumenter(String classPathString, String outputDir, boolean debug) {
		this(classPathString, outputDir);
		// Without debug only yield delays, monitor removal and ServerSocket substitution are
		// applied; all tracing, owner fields and volatile wrappers depend on this flag.
		this.debug = debug;
	}

	/**
	 * @param classPathString
	 *            A path specifying where to get the class files
	 * @param outputDir
	 *            A path specifying where to place the instrumented class files.
	 * @param debug
	 *            Set debugging mode on or off.
	 * @param classPrefix
	 *            A string to prefix all class names with.
	 */
	public Instrumenter(String classPathString, String outputDir, boolean debug,
			String classPrefix) {
		this(classPathString, outputDir, debug);
		// Left null, class names are kept unchanged (see instrumentClass).
		this.classPrefix = classPrefix;
	}

	/**
	 * Instrument the methods of a set of packages.
	 * 
	 * @param ins
	 *            The packages to instrument.
	 * @throws IOException
	 * @throws ClassFormatException
	 */
	public void instrumentPackages(Set<Instrumentation> ins)
	throws IOException, ClassFormatException {
		// Kept so instrumentClass can tell whether a superclass belongs to any package in this
		// run.
		sets = ins;

		// Every package is scanned before any is instrumented, so field accesses into classes of a
		// later package already find their volatile names.
		for (Instrumentation i : ins) {
			scanPackage(i.getName());
		}

		for (Instrumentation i : ins) {
			instrumentPackage(i.getName(), i.isYielding(), i.isRemoveMutexes(), i.isOverrideServerSocket());
		}
	}

	private void scanPackage(String packageName) throws IOException, ClassFormatException {
		// Each name found for the package is read as a class and recorded in volatiles.
		Iterator<String> result = cp.search(packageName).iterator();

		while (result.hasNext()) {
			scanClass(result.next());
		}
	}

	/**
	 * @param packageName
	 *            The package to instrument
	 * @throws IOException
	 * @throws ClassFormatException 
	 */
	void instrumentPackage(String packageName, boolean yields, boolean unsync, boolean socket)
	throws IOException, ClassFormatException {
		Iterator<String> result = cp.search(packageName).iterator();

		while (result.hasNext()) {
			instrumentClass(result.next(), yields, unsync, socket);
		}
	}

	/**
	 * Any reference type, object or array, maps to VolatileRef; each primitive maps to its own
	 * wrapper, and any other type such as void throws.
	 */
	private ObjectType getWrapperType(Type t) {
		if (t instanceof ReferenceType) {
			return (ObjectType) Type.getType(VolatileRef.class);
		} else if (t.equals(Type.BOOLEAN)) {
			return (ObjectType) Type.getType(VolatileBoolean.class);
		} else if (t.equals(Type.BYTE)) {
			return (ObjectType) Type.getType(VolatileByte.class);
		} else if (t.equals(Type.CHAR)) {
			return (ObjectType) Type.getType(VolatileChar.class);
		} else if (t.equals(Type.DOUBLE)) {
			return (ObjectType) Type.getType(VolatileDouble.class);
		} else if (t.equals(Type.FLOAT)) {
			return (ObjectType) Type.getType(VolatileFloat.class);
		} else if (t.equals(Type.INT)) {
			return (ObjectType) Type.getType(VolatileInt.class);
		} else if (t.equals(Type.LONG)) {
			return (ObjectType) Type.getType(VolatileLong.class);
		} else if (t.equals(Type.SHORT)) {
			return (ObjectType) Type.getType(VolatileShort.class);
		} else {
			throw new RuntimeException("Unknown field type");
		}
	}

	void scanClass(String className)
	throws IOException, ClassFormatException {
		InputStream in = cp.getInputStream(className);
		// The class is parsed only to read its field flags; nothing is written in this pass.
		ClassGen clazz = new ClassGen((new ClassParser(
				in, cp.getClassFile(className).getPath())).parse());
		in.close();

		// Interfaces get no entry, so lookups for their names yield null and their field accesses
		// are never rewritten.
		if (clazz.isInterface()) {
			return;
		}

		Field[] fields = clazz.getFields();
		Set<String> set = new HashSet<String>();

		for (int f = 0; f < fields.length; f++) {
			if (fields[f].isVolatile()) {
				set.add(fields[f].getName());
			}
		}

		// An entry is stored even when the set is empty; the key is the dotted class name, the
		// same form FieldInstruction.getClassName returns.
		volatiles.put(clazz.getClassName(), set);
	}

	void instrumentClass(String className, boolean yields, boolean unsync, boolean serverSocketMangle)
	throws IOException, ClassFormatException {
		/*
		 * Check to see that we haven't already instrumented this class
		 */
		InputStream in = cp.getInputStream(className);
		// Each class is parsed again from the class path; the scan pass kept only field names.
		ClassGen clazz = new ClassGen((new ClassParser(
				in, cp.getClassFile(className).getPath())).parse());
		in.close();

		// Interfaces are copied to the output unmodified and under their own name, since
		// classPrefix is applied only further down.
		if (clazz.isInterface()) {
			clazz.getJavaClass().dump(
					prefix + clazz.getClassName().replace(".", fileSep) + ".class");
			return;
		}
		
		// If the parsed class name differs from the name asked for, nothing is written for it.
		if (!clazz.getClassName().equals(className)) { 
			return;
		}

		String[] interfaces = clazz.getInterfaceNames();

		// A class that already implements INSTRUMENTED is skipped entirely, so a second run does
		// not add its fields and methods twice.
		for (String inf : interfaces) {
			if (inf.equals(INSTRUMENTED)) {
				return;
			}
		}

		boolean instSuper = false;
		ConstantPoolGen cpg = clazz.getConstantPool();

		/*
		 * Check to see if a super-class is to be instrumented. If so the
		 * owner fields and methods are inherited from it.
		 */
		String scn = clazz.getSuperclassName();

		// Walks up the superclass chain until Object or a superclass inside one of the packages
		// being instrumented; the match needs the package name plus a dot, so package "a.b"
		// matches "a.b.C" but not "a.bc.D".
		while (!scn.equals("java.lang.Object")) {
			for (Instrumentation spec : sets) {
				if (scn.startsWith(spec.getName() + ".")) {
					instSuper = true;
					break;
				}
			}

			if (instSuper) {
				break;
			}

			in = cp.getInputStream(scn);
			JavaClass sc = (new ClassParser(in,
					cp.getClassFile(className).getPath())).parse();
			in.close();
			scn = sc.getSuperclassName();
		}

		// In debug mode the class gains fields; this must precede method rewriting, which emits
		// references to them.
		if (debug) {
			FieldGen fg = null;
			// A subclass of an instrumented class inherits the owner fields, so they are added
			// only at the topmost instrumented class.
			if (!instSuper) {
				/*
				 * Add extra fields to the class for the thread that last owned it
				 */
				System.err.println("Adding fields to " + className);
				fg = new FieldGen(Constants.ACC_PUBLIC, Type.LONG, "$_$lastowner", cpg);
				clazz.addField(fg.getField());
				fg = new FieldGen(Constants.ACC_PUBLIC, Type.LONG, "$_$lastowned", cpg);
				clazz.addField(fg.getField());
			}

			// For each volatile field a companion "$_$vol" + name field of the wrapper type is
			// added with the same access flags; the original field stays. The owner fields just
			// added are not volatile, so they get none.
			Field[] fields = clazz.getFields();

			for (int f = 0; f < fields.length; f++) {
				if (fields[f].isVolatile()) {
					Type t = fields[f].getType();
					Type wraptype = getWrapperType(t);
					fg = new FieldGen(fields[f].getAccessFlags(), wraptype,
							"$_$vol" + fields[f].getName(), cpg);
					clazz.addField(fg.getField());
				}
			}
		}

		MethodGen mg;
		Method[] methods = clazz.getMethods();

		for (int idx = 0; idx < methods.length; idx++) {
			// The method is rebuilt into methods[idx] in place; native and abstract methods have
			// no code and keep their original entry.
			mg = new MethodGen(methods[idx], clazz.getClassName(), cpg);

			if (!(methods[idx].isNative() || methods[idx].isAbstract())) {
				methods[idx] = instrumentMethod(className, mg, cpg, yields, unsync, serverSocketMangle);
			}
		}

		/*
		 * Only need to add new methods if we've not instrumented a super class
		 */
		clazz.setMethods(methods);

		// Accessors are added under the same condition as the fields they read and write, so they
		// appear once per hierarchy.
		if (debug && !instSuper) {
			System.err.println("Adding methods to " + className);
			clazz.addMethod(makeGetter("$_$getLastOwner", cpg.addFieldref(
					className, "$_$lastowner", "J"), cpg));
			clazz.addMethod(makeGetter("$_$getLastOwned", cpg.addFieldref(
					className, "$_$lastowned", "J"), cpg));
			clazz.addMethod(makeSetter("$_$setLastOwner", cpg.addFieldref(
					className, "$_$lastowner", "J"), cpg));
			clazz.addMethod(makeSetter("$_$setLastOwned", cpg.addFieldref(
					className, "$_$lastowned", "J"), cpg));
			// only add once
			clazz.addInterface(INSTRUMENTED);
		}

		// Renaming comes after all rewriting, so the output path below already uses the prefixed
		// name.
		if (classPrefix != null) {
			clazz.setClassName(classPrefix + clazz.getClassName());
		}

		/*
		 * The rewritten methods no longer match the StackMapTable. Version 50 (Java 6)
		 * lets the JVM fall back to type-inference verification.
		 */
		clazz.setMajor(50);
		// Overwrites any existing file at the computed path.
		clazz.getJavaClass().dump(
				prefix + clazz.getClassName().replace(".", fileSep) + ".class");
	}

	/**
	 * Builds public long method() { return this.field; }; field is a constant-pool index of a long
	 * instance field.
	 */
	Method makeGetter(String method, int field, ConstantPoolGen cpg) {
		InstructionList il = new InstructionList();
		il.append(new ALOAD(0));
		il.append(new GETFIELD(field));
		il.append(new LRETURN());

		MethodGen mg = new MethodGen(Constants.ACC_PUBLIC, Type.LONG,
				new Type[0], new String[0], method, null, il, cpg);
		mg.setMaxStack();
		mg.setMaxLocals();
		return mg.getMethod();
	}

	/**
	 * Builds public void method(long v) storing local slots 1 and 2, the long argument, into the
	 * field.
	 */
	Method makeSetter(String method, int field, ConstantPoolGen cpg) {
		InstructionList il = new InstructionList();
		il.append(new ALOAD(0));
		il.append(new LLOAD(1));
		il.append(new PUTFIELD(field));
		il.append(new RETURN());

		MethodGen mg = new MethodGen(Constants.ACC_PUBLIC, Type.VOID,
				new Type[] { Type.LONG }, new String[] { "v" }, method, null,
				il, cpg);
		mg.setMaxStack();
		mg.setMaxLocals();
		return mg.getMethod();
	}

	private Method instrumentMethod(String className, MethodGen mg, ConstantPoolGen cpg, boolean yields, boolean unsync, boolean serverSocketMangle) {
		Set<InstructionHandle> uninitInsts = detectUninitialised(mg, cpg);
		InstructionList il = mg.getInstructionList();
		
		// The handles are captured before any insertion, so the loop below visits only original
		// instructions and never instruments code it added itself.
		InstructionHandle[] original = il.getInstructionHandles();
		InstructionHandle[] preInsts = new InstructionHandle[original.length];
		InstructionHandle[] postInsts = new InstructionHandle[original.length];
		// The local count before rewriting is passed to every InstructionAnalyser built for this
		// method.
		int locals = mg.getMaxLocals();

		// Debug prologue: reports entry with a "class:name:signature" string, then posts each
		// argument and, for synchronized methods, the implicit monitor entry.
		if (debug) {
				InstructionList start = new InstructionList();
				String methodName = className + ":" + mg.getName() + ":" + mg.getSignature();
				Type[] args = mg.getArgumentTypes();
								
				// Matched by name and descriptor only; e.g. "p.A:main:([Ljava/lang/String;)V"
				// takes this branch and also posts local 0, the argument array of a static main.
				if (methodName.endsWith(":main:([Ljava/lang/String;)V")) {
					// we have a normal application thread.
					start.append(new LDC(cpg.addString(methodName)));
					start.append(new ALOAD(0));
					start.append(new INVOKESTATIC(cpg.addMethodref(
								InstructionAnalyser.DEBUG_CLASS_NAME,
								"mainMethodEnter",
								"(Ljava/lang/String;[Ljava/lang/String;)V")));
				} else {
					start.append(new LDC(cpg.addString(methodName)));
					start.append(new INVOKESTATIC(cpg.addMethodref(
								InstructionAnalyser.DEBUG_CLASS_NAME, "methodEnter",
								"(Ljava/lang/String;)V")));
				}
				/*
				 * Also post the parameters of objects so they're in the trace
				 */
				int j;
				// j is the local slot of the first declared argument: 1 when slot 0 holds this,
				// otherwise 0.
				if (!mg.isStatic()) {
					/*
					 * Post 'this' too, except in constructors where it is
					 * not yet initialised.
					 */
					if (!mg.getName().equals("<init>")) {
					
						LocalVariableInstruction in = new ALOAD(0);
						start.append(in);

						start.append(InstructionAnalyser.postForTypeCall(in.getType(cpg), cpg));
					}
					j = 1;
				} else {
					j = 0;
				}

				for (int i = 0; i < args.length; i++) {
					LocalVariableInstruction in = loadForType(args[i], j);
					start.append(in);

					start.append(InstructionAnalyser.postForTypeCall(
							in.getType(cpg), cpg));
					// produceStack is 2 for long and double loads, so j advances by the slot
					// width; for a static (int, long, Object) the loads use slots 0, 1 and 3.
					j += in.produceStack(cpg);
				}
				/*
				 * Add start instruction if this is a synchronized method
				 */
				if (mg.isSynchronized()) {
					// The lock of a synchronized method is the Class constant when static and this
					// otherwise; a MONITORENTER event is reported for it because the bytecode has
					// no explicit instruction.
					start.append(mg.isStatic() ? new LDC(cpg.addClass(className)) : new ALOAD(0));
					start.append((new InstructionAnalyser(new MONITORENTER(),
							locals, cpg)).postInstMethodCall());
				}
				// Inserted ahead of the first original instruction; branches that target that
				// instruction still land on it, not on the prologue.
				il.insert(start);
		}
		
		for (int idx = 0; idx < original.length; idx++) {
			InstructionHandle ih = original[idx];

			Instruction i = ih.getInstruction();
			InstructionAnalyser ia = new InstructionAnalyser(i, locals, cpg);
			InstructionHandle ih2 = ih;

			// Redirects both the allocation and the matching constructor call to
			// override.ServerSocket, keeping the constructor signature; this runs even for
			// instructions the analyser ignores.
			if (serverSocketMangle) {
				if (i instanceof NEW) {
					Constant c = cpg.getConstant(((CPInstruction) i).getIndex());
					String n = (String) ((ConstantClass) c).getConstantValue(cpg
							.getConstantPool());
					if (n.equals("java/net/ServerSocket")) {
						((CPInstruction) i).setIndex(cpg.addClass("override.ServerSocket"));
					}
				}
				
				if (i instanceof INVOKESPECIAL) {
					INVOKESPECIAL is = (INVOKESPECIAL) i;
					
					if (is.getClassName(cpg).equals("java.net.ServerSocket") &&
							is.getName(cpg).equals("<init>")) {
						is.setIndex(cpg.addMethodref("override.ServerSocket", "<init>", is.getSignature(cpg)));
					}
				}
			}
			
			if (!ia.ignore()) {

				// Receives wrapper-unwrapping code for volatile reads; the tracing list post is
				// appended after it further down, so tracing sees the unwrapped value.
				InstructionList postInst = new InstructionList();
				
				/*
				 * Always make a post instruction list, can be empty
				 */
				InstructionList post = makePostInst(ih, cpg, locals);

				if (debug && i instanceof FieldInstruction) {

					FieldInstruction fi = (FieldInstruction) i;

					String name = fi.getFieldName(cpg);
					String cl = fi.getClassName(cpg);

					/*
					 * Is this field declared volatile, and hence instrumented?
					 */
					Set vs = volatiles.get(cl);

					// The lookup uses the class named in the field reference, so only references
					// naming a scanned class that declares the field are rewritten.
					if (vs != null && vs.contains(name)) {

						ObjectType wrapper = getWrapperType(fi.getFieldType(cpg));

						// Long and double take two stack slots, which selects the DUP2/POP2 forms
						// below.
						boolean big = fi.getFieldType(cpg).equals(Type.LONG)
						|| fi.getFieldType(cpg).equals(Type.DOUBLE);
						
						// Reads load the wrapper and fall back to the original field if no wrapper
						// is stored yet. Final GETFIELD sequence: DUP before the access gives
						// obj,obj; the redirected access gives obj,w; then DUP; IFNONNULL unwrap;
						// POP; GETFIELD original; GOTO end; unwrap: readObject and cast give
						// obj,value; DUP_X1, POP, POP leave value; end: NOP. GETSTATIC uses the
						// same list without the object copy.
						if (i instanceof GETFIELD || i instanceof GETSTATIC) {
	
							if (i instanceof GETFIELD) {
								// ih2 is moved to the DUP so pre-instruction code is inserted
								// before the duplicated reference.
								ih2 = il.insert(ih, new DUP());
							}							
							
							InstructionHandle unwrap = postInst
							.append(new INVOKEVIRTUAL(cpg.addMethodref(
									wrapper.toString(),
									"readObject",
									"()"
									+ (fi.getFieldType(cpg) instanceof ReferenceType ? "Ljava/lang/Object;"
											: fi.getFieldType(cpg)
											.getSignature()))));
							if (fi.getFieldType(cpg) instanceof ObjectType) {
								postInst.append(new CHECKCAST(cpg
										.addClass((ObjectType) fi.getFieldType(cpg))));
							} else if (fi.getFieldType(cpg) instanceof ArrayType) {
								postInst
								.append(new CHECKCAST(cpg
										.addArrayClass((ArrayType) fi
												.getFieldType(cpg))));
							}
	
							/*
							 * TODO: restore op count too
							 */
							postInst.insert(unwrap, new DUP());
							postInst.insert(unwrap, new IFNONNULL(unwrap));
							postInst.insert(unwrap, new POP());
							if (i instanceof GETFIELD) {
								// fi.getIndex() still names the original field here; the
								// redirection at the end of this block must come after this use.
								postInst.insert(unwrap, new GETFIELD(fi.getIndex()));
							} else {
								postInst.insert(unwrap, new GETSTATIC(fi.getIndex()));
							}

							if (i instanceof GETFIELD) {
								if (big) {
									postInst.append(new DUP2_X1());
									postInst.append(new POP2());
								} else {
									postInst.append(new DUP_X1());
									postInst.append(new POP());
								}
								postInst.append(new POP());
							}
							InstructionHandle end = postInst.append(new NOP());
							postInst.insert(unwrap, new GOTO(end));						
						} else {
							// Writes store a fresh wrapper instead of the value. For PUTFIELD
							// obj,value: NEW gives obj,value,W; two DUP_X1 give obj,W,W,value,W;
							// POP gives obj,W,W,value; getId and getOp push two longs; the
							// constructor consumes W,value,id,op, leaving obj,W for the redirected
							// PUTFIELD. DUP_X2 plays the role of DUP_X1 when the value is two
							// slots.
							ih2 = il.insert(ih, new NEW(cpg.addClass(wrapper)));
							if (big) {
								il.insert(ih, new DUP_X2());
								il.insert(ih, new DUP_X2());							
							} else {
								il.insert(ih, new DUP_X1());
								il.insert(ih, new DUP_X1());
							}
							il.insert(ih, new POP());
							il.insert(ih, new INVOKESTATIC(cpg.addMethodref(InstructionAnalyser.DEBUG_CLASS_NAME, "getId", "()J")));
							il.insert(ih, new INVOKESTATIC(cpg.addMethodref(InstructionAnalyser.DEBUG_CLASS_NAME, "getOp", "()J")));
							il.insert(ih, new INVOKESPECIAL(cpg.addMethodref(
									wrapper.toString(),
									"<init>",
									"("
									+ (fi.getFieldType(cpg) instanceof ReferenceType ? "Ljava/lang/Object;"
											: fi.getFieldType(cpg)
											.getSignature()) + "JJ)V")));
						
						}					
						
						// Redirects the original get or put to the companion wrapper field.
						fi.setIndex(cpg.addFieldref(cl, "$_$vol" + name, wrapper.getSignature()));
					}
				}
				
				/*
				 * Track JSR targets, registering them as uninitialised.
				 */
				InstructionTargeter[] its = ih.getTargeters();
				if (its != null) {
					for (int k = 0; k < its.length; k++) {
						if (its[k] instanceof JsrInstruction) {
							/* register as uninit */
							uninitInsts.add(ih);
						}
					}
				}

				InstructionList preInst;
				if (ia.ignore()) {
					/*
					 * Need to support removed instructions as targets of jsr branches
					 */
					if (ih.hasTargeters()) {
						preInst = ia.emptyPreInst();
					} else {
						preInst = new InstructionList();
					}
				} else {
					// Delay and tracing code to run before the instruction.
					preInst = makePreInst(yields, ih, cpg, locals);
				}

				// A synchronized method releases its monitor implicitly on return, so a
				// MONITOREXIT event is reported before each return; the second insert puts the
				// lock load ahead of the call.
				if (debug && mg.isSynchronized() && i instanceof ReturnInstruction) {
					/*
					 * Report the release of the method's monitor before returning.
					 */
					preInst.insert(new InstructionAnalyser(new MONITOREXIT(),
							locals, cpg).preInstMethodCall());
					preInst.insert(mg.isStatic() ? new LDC(cpg.addClass(className)) : new ALOAD(0));

				}

				// Targeters are re-read because JSR tracking above used the earlier array;
				// branches and handler entries into ih are moved to the first pre instruction so
				// the added code runs on every path.
				if (!preInst.isEmpty()) {
					its = ih.getTargeters();
					InstructionHandle newHandle = il.insert(ih2, preInst);
					preInsts[idx] = newHandle;
					if (its != null) {
						/*
						 * Redirect the targeters of ih to the first instruction
						 * of the added pre instructions.
						 */
						for (int k = 0; k < its.length; k++) {
							if (!(its[k] instanceof CodeExceptionGen) 
									|| ih == ((CodeExceptionGen)its[k]).getHandlerPC()) {
								/*
								 * Only update targets for handlers if ih is their HandlerPC. 
								 */
								its[k].updateTarget(ih, newHandle);
							}
						}
					}
				}

				// The monitor instruction is replaced by the analyser's pop instruction appended
				// after it, and any branch that still targeted the deleted handle is retargeted to
				// that replacement.
				if (unsync && ia.isMonitorOp()) {

					InstructionHandle nih = il.append(ih, ia.popInstruction());
					try {
						il.delete(ih);
					} catch (TargetLostException tle) {
						InstructionHandle[] targets = tle.getTargets();
						for (int k = 0; k < targets.length; k++) {
							InstructionTargeter[] targeters = targets[k]
																		.getTargeters();
							for (int tidx = 0; tidx < targeters.length; tidx++) {
								targeters[tidx].updateTarget(targets[k], nih);
							}
						}
					}
				}

				if (!ia.ignore()) {
					postInst.append(post);
				}
				
				if (!postInst.isEmpty()) {
					// If the next original instruction starts a local variable's range, the range
					// is moved to begin at the post code, so the code inserted between the two
					// lies inside it.
					postInsts[idx] = il.append(ih, postInst);
					if (idx < original.length - 1) {
						InstructionTargeter[] nits = original[idx + 1].getTargeters();
						
						if (nits != null) {
							for (int k = 0; k < nits.length; k++) {
								if (nits[k] instanceof LocalVariableGen) {
									LocalVariableGen lvg = (LocalVariableGen) nits[k];
									if (lvg.getStart() == original[idx + 1]) {
										lvg.updateTarget(original[idx + 1],	postInsts[idx]);
									}
								}
							}
						}
					}
				}
			}
		}

		// The LocalVariableTypeTable is dropped rather than rewritten; its raw offsets would not
		// match the rewritten code.
		Attribute[] atts = mg.getCodeAttributes();
		for (int i = 0; i < atts.length; i++) {
			if (atts[i].getNameIndex() == mg.getConstantPool().lookupUtf8(
			"LocalVariableTypeTable")) {
				mg.removeCodeAttribute(atts[i]);
			}
		}

		// Debug epilogue: a catch-all Throwable handler covering everything from the method's
		// start to just before itself reports the exception and rethrows it; DUP keeps a copy for
		// ATHROW.
		if (debug) {
				InstructionList endHandler = new InstructionList();
				endHandler.append(new DUP());
				endHandler.append(new INVOKESTATIC(cpg.addMethodref(
						InstructionAnalyser.DEBUG_CLASS_NAME, "methodException",
						"(Ljava/lang/Throwable;)V")));
				endHandler.append(new ATHROW());

				InstructionHandle endHandle = il.append(endHandler);
				mg.addExceptionHandler(mg.getInstructionList().getStart(),
						endHandle.getPrev(), endHandle, new ObjectType(
								"java.lang.Throwable"));
		}

		// Stack and local sizes are recomputed because inserted code pushes more values; positions
		// are recalculated before getMethod, after which the list's handles are released.
		mg.setMaxStack();
		mg.setMaxLocals();
		mg.update();
		mg.getInstructionList().setPositions();
		Method m = mg.getMethod();
		il.dispose();

		return m;
	}

	/**
	 * With yields, every shared-memory access gets the analyser's delay code first; that is all
	 * the result holds when debug is off.
	 */
	private InstructionList makePreInst(boolean yields, InstructionHandle ih,
			ConstantPoolGen cpg, int locals) {
		InstructionList il = new InstructionList();

		Instruction i = ih.getInstruction();
		InstructionAnalyser ia = new InstructionAnalyser(i, locals, cpg);
		
		if (yields && ia.isSharedMemoryAccess()) {
			il.append(ia.delayInstruction());
		}

		if (!debug) {
			return il;
		}

		if (i instanceof INVOKEVIRTUAL) {
			// Before wait(), DUP, preWait and DUP leave one extra copy of the receiver under it;
			// makePostInst's postWait consumes that copy after wait returns, so the two must stay
			// paired.
			INVOKEVIRTUAL iv = (INVOKEVIRTUAL) i;
			/*
			 * This is a hack to reset lastowns if thread 'own' an object before calling wait.
			 */
			if ((iv.getName(cpg) + ":" + iv.getSignature(cpg)).equals("wait:()V")) {
				/* The object being waited on is on stack now */
				il.append(new DUP());
				il.append(new INVOKESTATIC(cpg.addMethodref(
						InstructionAnalyser.DEBUG_CLASS_NAME, "preWait",
						"(Ljava/lang/Object;)V")));
				il.append(new DUP());
			}
		}

		// The analyser saves stack values, calls its trace method and restores them, so the
		// original instruction finds its operands unchanged.
		il.append(ia.savePreInstructions());
		il.append(ia.preInstMethodCall());
		il.append(ia.restorePreInstructions());

		return il;
	}

	private InstructionList makePostInst(InstructionHandle ih, ConstantPoolGen cpg,
			int locals) {

		Instruction i = ih.getInstruction();
		InstructionAnalyser ia = new InstructionAnalyser(i, locals, cpg);
		InstructionList il = new InstructionList();

		// Without debug no post code exists, so nothing is appended after instructions.
		if (!debug) {
			return il;
		}

		if (i instanceof INVOKEVIRTUAL) {
			INVOKEVIRTUAL iv = (INVOKEVIRTUAL) i;
			/*
			 * This is a hack to reset lastowns if thread 'own' an object before calling wait.
			 */
			if ((iv.getName(cpg) + ":" + iv.getSignature(cpg)).equals("wait:()V")) {
				/* The object being waited on is on stack now */
				il.append(new INVOKESTATIC(cpg.addMethodref(
						InstructionAnalyser.DEBUG_CLASS_NAME, "postWait",
						"(Ljava/lang/Object;)V")));
			}
		}

		il.append(ia.savePostInstructions());
		il.append(ia.postInstMethodCall());

		return il;
	}

	/**
	 * Collects handles of instructions that touch objects not yet constructed: each NEW, then
	 * every instruction along paths from it that handles its reference, plus in a constructor the
	 * uses of an uninitialised this.
	 */
	private Set<InstructionHandle> detectUninitialised(MethodGen mg,
			ConstantPoolGen cpg) {
		InstructionList il = mg.getInstructionList();

		InstructionHandle[] code = il.getInstructionHandles();

		Set<InstructionHandle> uninitInsts = new HashSet<InstructionHandle>();
		Set<InstructionHandle> news = new HashSet<InstructionHandle>();
		List<Integer> oneList = new ArrayList<Integer>();
		// After a NEW the new reference is at stack depth 1, the top, so each scan from the
		// following instruction starts with [1].
		oneList.add(new Integer(1));

		for (int idx = 0; idx < code.length; idx++) {
			if (code[idx].getInstruction() instanceof NEW) {
				news.add(code[idx]);
				uninitInsts.add(code[idx]);
			}
		}
		/*
		 * Indentify uninitialised objects.
		 */
		Iterator it = news.iterator();
		if (mg.getName().equals("<init>")) {
			/*
			 * Build-up set of uninitialised 'this' objects
			 */
			scanUninit(uninitInsts, code[0], new ArrayList<Integer>(), cpg, true);
		}

		while (it.hasNext()) {
			/*
			 * Build-up set of uninitialised temporary objects, needed to find preINVOKEs
			 */
			scanUninit(uninitInsts, ((InstructionHandle) it.next()).getNext(), oneList, cpg, false);
		}

		return uninitInsts;
	}

	/**
	 * Depth-first walk over successors carrying positions, the 1-based depths from the stack top
	 * where a tracked reference sits. The instruction removes read slots; a position that falls to
	 * zero or below is consumed and recorded, otherwise it shifts by what the instruction pushes.
	 * It stops at the end of code, when nothing is tracked, or at a constructor call.
	 */
	private void scanUninit(Set<InstructionHandle> uI, InstructionHandle ih, List<Integer> positions, ConstantPoolGen cpg, boolean newInThis) {
		if (ih == null) {
			return;
		}
		
		if (positions.isEmpty() && !newInThis) {
			return;
		}
		
		Instruction i = ih.getInstruction();

		int read = i.consumeStack(cpg);

		Set<InstructionHandle> nextInstructions = successors(ih);
		Iterator<InstructionHandle> it = nextInstructions.iterator();
		List newpositions = new ArrayList();
		Iterator<Integer> poss = positions.iterator();
		while (poss.hasNext()) {
			/*
			 * For each possible stack slot determine if 'new' object reference is on the stack.
			 * Ignore for slots that are always overwritten. The logic here is
			 * complex ...
			 */
			int pos = poss.next().intValue();
			
			// E.g. a reference at depth 3 under IADD, which reads 2 and produces 1, ends at 3 - 2
			// + 1 = 2.
			pos -= read;
			if (pos <= 0) {
				uI.add(ih);

				if (i instanceof POP || i instanceof POP2) {
					/*
					 * pos is negative for this ... although eliminated anyway
					 */
				} else if (i instanceof DUP) {
					newpositions.add(new Integer(1));
					newpositions.add(new Integer(2));
				} else if (i instanceof DUP_X1) {
					// DUP_X1 reads 2: a reference at the top (pos -1) is copied to depths 1 and 3,
					// while one second from the top (pos 0) ends at depth 2.
					if (pos < 0) {
						newpositions.add(new Integer(1));
						newpositions.add(new Integer(3));
					} else {
						newpositions.add(new Integer(2));
					}
				} else if (i instanceof DUP_X2) {
					if (pos <= -2) {
						newpositions.add(new Integer(1));
						newpositions.add(new Integer(4));
					} else {
						newpositions.add(new Integer(pos + 3));
					}
				} else if (i instanceof DUP2) {
					newpositions.add(new Integer(pos + 2));
					newpositions.add(new Integer(pos + 4));
				} else if (i instanceof DUP2_X1) {
					if (pos < 0) {
						newpositions.add(new Integer(pos + 3));
						newpositions.add(new Integer(pos + 6));
					} else {
						newpositions.add(new Integer(pos + 3));
					}
				} else if (i instanceof DUP2_X2) {
					if (pos <= -2) {
						newpositions.add(new Integer(pos + 4));
						newpositions.add(new Integer(pos + 8));
					} else {
						newpositions.add(new Integer(pos + 4));
					}
				} else if (i instanceof SWAP) {
					// SWAP reads 2: the top (pos -1) moves to depth 2, the second (pos 0) to depth
					// 1.
					newpositions.add(new Integer(3 - (pos + 2)));
				} else if (i instanceof INVOKESPECIAL) {
					/*
					 * Objects can usually only be initialised by a constructor (which 
					 * invokes <super>.<init> or <this>.<init>). Examples of exceptions are 
					 * de/serialization
					 */
					newInThis = false;
					// Constructor call consumes the reference; this path is not followed further,
					// even for other tracked positions.
					return;
				} else if (i instanceof PUTFIELD) {
					/*
					 * Storing into a field of the uninitialised object consumes
					 * the reference; nothing further to track.
					 */
				} else {
					throw new Error("Invalid uninitialised variable use." + i);
				}
			} else {
				pos += i.produceStack(cpg);
				newpositions.add(new Integer(pos));
			}
		}
		
		// In a constructor each ALOAD_0 pushes a reference to the uninitialised this at the top;
		// storing into slot 0 replaces it, so tracking of this ends on that path.
		if (newInThis) {
			if (i instanceof ALOAD) {
				ALOAD aload = (ALOAD) i;
				
				if (aload.getIndex() == 0) {
					newpositions.add(new Integer(1));
					uI.add(ih);
				}
			} else if (i instanceof ASTORE) {
				ASTORE astore = (ASTORE) i;
				
				if (astore.getIndex() == 0) {
					newInThis = false;
				}
			}
		}	

		while (it.hasNext()) {
			scanUninit(uI, it.next(), newpositions, cpg, newInThis);
		}
	}

	/**
	 * Fall-through is added unless control always leaves; branch targets are added for gotos, ifs,
	 * JSRs and switches. For the last instruction getNext is null, which scanUninit treats as the
	 * end of a path.
	 */
	private Set<InstructionHandle> successors(InstructionHandle ih) {
		Set<InstructionHandle> s = new HashSet<InstructionHandle>();
		Instruction i = ih.getInstruction();

		if (!(i instanceof ReturnInstruction || i instanceof GotoInstruction
				|| i instanceof JsrInstruction || i instanceof Select || i instanceof RET)) {
			s.add(ih.getNext());
		}

		if (i instanceof GotoInstruction
				|| i instanceof IfInstruction
				|| i instanceof JsrInstruction) {
			s.add(((BranchInstruction) i).getTarget());
		} else if (i instanceof Select) {
			InstructionHandle[] targets = ((Select) i).getTargets();
			for (int idx = 0; idx < targets.length; idx++) {
				s.add(targets[idx]);
			}
		}

		return s;
	}

	/**
	 * Create a local variable load instruction for the given type and index.
	 * 
	 * @param t
	 *            The Type of the load.
	 * @param n
	 *            The local variable slot to load from.
	 * @return An instance of a LocalVariableInstruction
	 */
	private static LocalVariableInstruction loadForType(Type t, int n) {
		// Boolean, byte, char, short and int share ILOAD because all of them occupy int local
		// slots; any other non-reference type, such as void, throws.
		if (t.equals(Type.DOUBLE)) {
			return new DLOAD(n);
		} else if (t.equals(Type.LONG)) {
			return new LLOAD(n);
		} else if (t.equals(Type.INT) || t.equals(Type.BYTE)
				|| t.equals(Type.SHORT) || t.equals(Type.BOOLEAN)
				|| t.equals(Type.CHAR)) {
			return new ILOAD(n);
		} else if (t instanceof ReferenceType) {
			return new ALOAD(n);
		} else if (t.equals(Type.FLOAT)) {
			return new FLOAD(n);
		}

		throw new Error("Invalid type in postForType: " + t);
	}

	/**
	 * Instruments a set of packages in the same directory
	 */
	public static void main(String[] args) {
		// Debug mode on, classes read from and written under the current directory; each argument
		// is one package name.
		Instrumenter i = new Instrumenter(".", "./", true);
		Set<Instrumentation> dirs = new HashSet<Instrumentation>();

		for (String d : args) {
			dirs.add(new Instrumentation(d));
		}

		try {
			i.instrumentPackages(dirs);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// Any I/O failure ends the process with status 1.
			System.exit(1);
		}
	}
}
