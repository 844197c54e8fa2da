/*
 * Renders a loaded class model as Java-like source text on a PrintStream, with each method body
 * shown as a disassembled bytecode listing. printClass prints the class header, then hands every
 * field to printField and every method to printMethod. printMethod calls printCode for methods
 * that carry code, and printCode walks the bytecode by calling printOp once per instruction and
 * stepping ahead by the length it returns. Nothing is shared between calls: every method is
 * static, and nesting is expressed by passing a column count that grows by INDENTATION per level.
 * Failures to load referenced classes are caught near where they occur and printed as comment
 * text, so output goes on after them.
 */
package cysaren.metajava.common;

import java.io.PrintStream;
import java.util.Enumeration;

import cysaren.compiler.Type;
import cysaren.metajava.Code;
import cysaren.metajava.Field;
import cysaren.metajava.JavaType;
import cysaren.metajava.Member;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.Opcode;
import cysaren.metajava.QuickOpcode;

/**
 * Holds only static methods; each one takes the target stream and a starting column, so a caller
 * can embed the output at any depth.
 */
public final class Printing implements Opcode, QuickOpcode {

    /**
     * Spaces added per nesting level: class members, method bodies, throws lines, extends and
     * implements lines, and switch case lines each sit this far to the right of their enclosing
     * line.
     */
    public static final int INDENTATION = 2;

    /**
     * Writes one space per unit of count; zero or a negative count writes nothing.
     */
    public static void indent(PrintStream out, int spaces) {
        for (int i = 0; i < spaces; i++) {
            out.print(' ');
        }
    }

    /**
     * Right-aligns n by padding with leading spaces up to width; a longer number is printed whole,
     * never cut. For example n=7 and width=3 print "  7", while n=1234 with width 3 prints "1234".
     * A minus sign counts toward the length.
     */
    public static void printInteger(PrintStream out, int n, int width) {
        String s = Integer.toString(n);
        for (int i = s.length(); i < width; i++) {
            out.print(' ');
        }
        out.print(s);
    }

    /**
     * Prints the modifiers common to fields and methods, each keyword followed by a space so the
     * caller can append the next token directly. The accessibility text is printed as returned,
     * with no separator added after it here.
     */
    public static void printModifiers(PrintStream out, Member member) {
        out.print(member.accessibility());
        if (member.isFinal()) {
            out.print("final ");
        }
        if (member.isStatic()) {
            out.print("static ");
        }
    }

    /**
     * Prints one field as a single declaration line ending in ";" and a newline, starting at the
     * given column.
     */
    public static void printField(PrintStream out, Field field, int indent) {
        // modifiers
        indent(out, indent);
        printModifiers(out, field);
        // Transient and volatile exist only on fields, so they are checked here rather than in
        // printModifiers.
        if (field.isTransient()) {
            out.print("transient ");
        }
        if (field.isVolatile()) {
            out.print("volatile ");
        }

        // name and type
        try {
            // The type is printed through its toString.
            out.print(field.getType());
        }
        catch (MetaclassLoaderException e) {
            // On a load failure the message is printed where the type would go. Because it begins
            // with "//", the name, any value and the ";" that follow all land inside that comment
            // on the same line.
            out.print("// error loading type: " + e);
        }
        out.print(" ");
        out.print(field.getName());

        // constant value
        if (field.hasConstantValue()) {
            // Only fields flagged as constant are given an initializer.
            Object constantValue = field.getConstantValue();
            out.print(" = ");
            // String constants are wrapped in double quotes, and their characters are written as
            // stored without escaping. Other values print through toString; for example an Integer
            // 5 prints " = 5".
            if (constantValue instanceof String) {
                out.print('"');
                out.print(constantValue);
                out.print('"');
            } else {
                out.print(constantValue);
            }
        }
        out.println(";");
    }

    /**
     * Prints one method: modifiers, then a header of return type, name and parameters, or of the
     * class for a constructor, then an optional throws line, then either ";" or a brace-enclosed
     * body. A static initializer prints no header, so its output is just the modifiers (for
     * example "static ") followed by the body.
     */
    public static void printMethod(PrintStream out, Method method, int indent) {
        // modifiers
        indent(out, indent);
        printModifiers(out, method);
        if (method.isSynchronized()) {
            out.print("synchronized ");
        }
        if (method.isNative()) {
            out.print("native ");
        }

        try {
            // Skipping this block for a static initializer is what leaves only the modifiers in
            // front of the opening brace.
            if (! method.isStaticInitializer()) {
                // constructor name, or abstract modifier
                if (method.isConstructor()) {
                    // A constructor shows its defining class in place of a return type and name,
                    // printed through the class object's toString.
                    out.print(method.getDefiningClass());
                } else {
                    // Abstract is written here, after synchronized and native, and not in
                    // printModifiers.
                    if (method.isAbstract()) {
                        out.print("abstract ");
                    }
                    // return type and name
                    out.print(method.getReturnType());
                    out.print(" ");
                    out.print(method.getName());
                }

                // parameters
                out.print("(");
                // Parameter types are separated by ", "; a method with no parameters prints "()".
                JavaType[] params = method.getParameterTypes();
                for (int i = 0; i < params.length; i++) {
                    if (i > 0) {
                        out.print(", ");
                    }
                    out.print(params[i]);
                }
                out.print(")");
            }

            // A single exception type is read; null means no throws clause. The throws text goes
            // on a new line, indented one level deeper, and that line is left open.
            Type thrown = method.getExceptionType();
            if (thrown != null) {
                out.println();
                indent(out, indent + INDENTATION);
                out.print("throws " + thrown);
            }

            Code code = method.getCode();
            // The body's brace placement depends on whether a throws line was printed.
            if (code == null) {
                // no code (abstract or native method)
                out.println(";");
            } else {
                // Without throws, the brace follows the header after one space. A static
                // initializer already ends with the trailing space of its last modifier, so no
                // space is added. With throws, the open throws line is ended and the brace goes on
                // its own line at the method's column.
                if (thrown == null) {
                    if (! method.isStaticInitializer()) {
                        out.print(" ");
                    }
                } else {
                    out.println();
                    indent(out, indent);
                }
                out.println("{");
                // Body lines are indented one level deeper than the braces.
                printCode(out, code, indent + INDENTATION);
                indent(out, indent);
                out.println("}");
            }
        }
        catch (MetaclassLoaderException e) {
            // Any load failure in the header or body stops the rest of this method's output. The
            // message is written with print, not println, so whatever is printed next continues on
            // the same line.
            out.print("// error loading type: " + e);
        }
    }

    /**
     * Prints a class or interface: a modifier and name line, optional extends and implements
     * lines, then "{", every field, every method and "}". All fields are printed before all
     * methods, whatever the order in which the two enumerations return them.
     */
    public static void printClass(PrintStream out, Metaclass metaclass, int indent) {
        // modifiers
        indent(out, indent);
        if (metaclass.isFinal()) {
            out.print("final ");
        }
        if (metaclass.isAbstract()) {
            out.print("abstract ");
        }

        // interface/class distinction and name
        if (metaclass.isInterface()) {
            out.print("interface ");
        } else {
            out.print("class ");
        }

        // The qualified name ends the first line; extends and implements each go on their own line
        // indented one level deeper.
        out.println(metaclass.getQualifiedName());

        // superclass (only for non-interfaces)
        try {
            // No extends line is printed when the superclass is null or when the type is an
            // interface, even if a superclass is present.
            Metaclass superclass = metaclass.getSuperclass();
            if (superclass != null && ! metaclass.isInterface()) {
                indent(out, indent + INDENTATION);
                out.println("extends " + superclass.getQualifiedName());
            }
        }
        catch (MetaclassLoaderException e) {
            // This message is printed at column zero, with no indentation.
            out.println("// error printing superclass");
        }

        // interfaces
        int interfaceCount = metaclass.getInterfaceCount();
        if (interfaceCount > 0) {
            indent(out, indent + INDENTATION);
            out.print("implements ");
            // All interface names go on one comma-separated line. If one fails to load, its
            // comment ends the line and the loop goes on, so the next ", name" starts a new line.
            for (int i = 0; i < interfaceCount; i++) {
                if (i > 0) {
                    out.print(", ");
                }
                try {
                    out.print(metaclass.getInterface(i).getQualifiedName());
                }
                catch (MetaclassLoaderException e) {
                    out.println("// error printing interfaces");
                }
            }
            // Ends the implements line; the brace below always starts on a fresh line.
            out.println();
        }

        indent(out, indent);
        out.println("{");

        // fields
        try {
            // The enumeration is raw, and each element is cast to Field. A load failure during
            // enumeration stops the remaining fields, but methods are still attempted below.
            Enumeration e = metaclass.enumerateFields();
            while (e.hasMoreElements()) {
                Field field = (Field) e.nextElement();
                printField(out, field, indent + INDENTATION);
            }
        }
        catch (MetaclassLoaderException e) {
            out.println("// error printing fields");
        }

        // methods
        try {
            // Each element is cast to Method. A failure here only stops the remaining methods; the
            // closing brace is still printed.
            Enumeration e = metaclass.enumerateMethods();
            while (e.hasMoreElements()) {
                Method method = (Method) e.nextElement();
                printMethod(out, method, indent + INDENTATION);
            }
        }
        catch (MetaclassLoaderException e) {
            out.println("// error printing methods");
        }

        indent(out, indent);
        out.println("}");
    }

    /**
     * Prints max_stack and max_locals as comment lines, then one line per instruction. Each line
     * starts with the instruction's byte offset, right-aligned so that all offsets in the method
     * share one width.
     */
    public static void printCode(PrintStream out, Code code, int indent) {
        indent(out, indent);
        out.println("// max_stack = " + code.getMaxStack());
        indent(out, indent);
        out.println("// max_locals = " + code.getMaxLocals());

        // The width is the digit count of the largest possible offset, codeLength - 1. For
        // example, a length of 120 gives "119", so width 3 and offset 5 prints as "  5". A length
        // of 0 gives "-1" and width 2, but then the loop prints nothing.
        int width = Integer.toString(code.getCodeLength() - 1).length();
        // Column for the extra lines that switch instructions print below their first line: the
        // line's own indent, plus the offset width, plus two, plus one more level.
        int subindent = indent + width + 2 + INDENTATION;

        // The loop steps by the instruction length that printOp returns, not by one, so every
        // offset it reads is an opcode byte. A wrong length for any opcode would shift the
        // decoding of every later instruction. The code length is read once into n.
        for (int i = 0, n = code.getCodeLength(); i < n; ) {
            // operation offset
            indent(out, indent);
            printInteger(out, i, width);
            // A tab and a space separate the offset column from the mnemonic.
            out.print("\t ");

            i += printOp(out, code, i, subindent);

            // printOp never ends its last line; the loop does. For switch instructions, printOp
            // ends the case lines itself and leaves only the default line open.
            out.println();
        }
    }

    /**
     * Prints the mnemonic and decoded operands of the instruction at offset, without a trailing
     * newline, and returns the instruction's length in bytes. Operands are read after the opcode
     * byte, either unsigned (getBytecodeU1/U2) or signed (getBytecodeI1/I2/I4) as each form
     * requires. Constant pool operands are resolved through the defining class and fall back to
     * placeholder text when loading fails.
     */
    public static int printOp(PrintStream out, Code code, int offset, int indent) {
        // The defining class supplies constant pool rendering, class constants and, through its
        // world, primitive array types.
        Metaclass definer = code.getDefiningClass();
        
        // Dispatch is on the unsigned opcode byte. Every fixed-length case returns one plus the
        // number of operand bytes it read; the two switch cases compute their length.
        switch (code.getBytecodeU1(offset)) {
            case 0:
                out.print("nop");
                return 1;
            case 1:
                out.print("aconst_null");
                return 1;
            case 2:
                out.print("iconst_m1");
                return 1;
            case 3:
                out.print("iconst_0");
                return 1;
            case 4:
                out.print("iconst_1");
                return 1;
            case 5:
                out.print("iconst_2");
                return 1;
            case 6:
                out.print("iconst_3");
                return 1;
            case 7:
                out.print("iconst_4");
                return 1;
            case 8:
                out.print("iconst_5");
                return 1;
            case 9:
                out.print("lconst_0");
                return 1;
            case 10:
                out.print("lconst_1");
                return 1;
            case 11:
                out.print("fconst_0");
                return 1;
            case 12:
                out.print("fconst_1");
                return 1;
            case 13:
                out.print("fconst_2");
                return 1;
            case 14:
                out.print("dconst_0");
                return 1;
            case 15:
                out.print("dconst_1");
                return 1;
            case 16:
                // bipush takes one signed byte and sipush a signed 16-bit value, so negative
                // constants print as negative; for example, operand byte 0xFF prints "bipush -1".
                out.print("bipush " + code.getBytecodeI1(offset + 1));
                return 2;
            case 17:
                out.print("sipush " + code.getBytecodeI2(offset + 1));
                return 3;
            case 18:
                // ldc takes a one-byte pool index, while ldc_w and ldc2_w below take two bytes,
                // which is why they return 3 instead of 2.
                out.print("ldc " + definer.poolItemToString(code.getBytecodeU1(offset + 1)));
                return 2;
            case 19:
                out.print("ldc_w " + definer.poolItemToString(code.getBytecodeU2(offset + 1)));
                return 3;
            case 20:
                out.print("ldc2_w " + definer.poolItemToString(code.getBytecodeU2(offset + 1)));
                return 3;
            case 21:
                // In this form a local variable index is one unsigned byte (0 to 255); the wide
                // forms further down widen it to two bytes.
                out.print("iload " + code.getBytecodeU1(offset + 1));
                return 2;
            case 22:
                out.print("lload " + code.getBytecodeU1(offset + 1));
                return 2;
            case 23:
                out.print("fload " + code.getBytecodeU1(offset + 1));
                return 2;
            case 24:
                out.print("dload " + code.getBytecodeU1(offset + 1));
                return 2;
            case 25:
                out.print("aload " + code.getBytecodeU1(offset + 1));
                return 2;
            case 26:
                out.print("iload_0");
                return 1;
            case 27:
                out.print("iload_1");
                return 1;
            case 28:
                out.print("iload_2");
                return 1;
            case 29:
                out.print("iload_3");
                return 1;
            case 30:
                out.print("lload_0");
                return 1;
            case 31:
                out.print("lload_1");
                return 1;
            case 32:
                out.print("lload_2");
                return 1;
            case 33:
                out.print("lload_3");
                return 1;
            case 34:
                out.print("fload_0");
                return 1;
            case 35:
                out.print("fload_1");
                return 1;
            case 36:
                out.print("fload_2");
                return 1;
            case 37:
                out.print("fload_3");
                return 1;
            case 38:
                out.print("dload_0");
                return 1;
            case 39:
                out.print("dload_1");
                return 1;
            case 40:
                out.print("dload_2");
                return 1;
            case 41:
                out.print("dload_3");
                return 1;
            case 42:
                out.print("aload_0");
                return 1;
            case 43:
                out.print("aload_1");
                return 1;
            case 44:
                out.print("aload_2");
                return 1;
            case 45:
                out.print("aload_3");
                return 1;
            case 46:
                out.print("iaload");
                return 1;
            case 47:
                out.print("laload");
                return 1;
            case 48:
                out.print("faload");
                return 1;
            case 49:
                out.print("daload");
                return 1;
            case 50:
                out.print("aaload");
                return 1;
            case 51:
                out.print("baload");
                return 1;
            case 52:
                out.print("caload");
                return 1;
            case 53:
                out.print("saload");
                return 1;
            case 54:
                out.print("istore " + code.getBytecodeU1(offset + 1));
                return 2;
            case 55:
                out.print("lstore " + code.getBytecodeU1(offset + 1));
                return 2;
            case 56:
                out.print("fstore " + code.getBytecodeU1(offset + 1));
                return 2;
            case 57:
                out.print("dstore " + code.getBytecodeU1(offset + 1));
                return 2;
            case 58:
                out.print("astore " + code.getBytecodeU1(offset + 1));
                return 2;
            case 59:
                out.print("istore_0");
                return 1;
            case 60:
                out.print("istore_1");
                return 1;
            case 61:
                out.print("istore_2");
                return 1;
            case 62:
                out.print("istore_3");
                return 1;
            case 63:
                out.print("lstore_0");
                return 1;
            case 64:
                out.print("lstore_1");
                return 1;
            case 65:
                out.print("lstore_2");
                return 1;
            case 66:
                out.print("lstore_3");
                return 1;
            case 67:
                out.print("fstore_0");
                return 1;
            case 68:
                out.print("fstore_1");
                return 1;
            case 69:
                out.print("fstore_2");
                return 1;
            case 70:
                out.print("fstore_3");
                return 1;
            case 71:
                out.print("dstore_0");
                return 1;
            case 72:
                out.print("dstore_1");
                return 1;
            case 73:
                out.print("dstore_2");
                return 1;
            case 74:
                out.print("dstore_3");
                return 1;
            case 75:
                out.print("astore_0");
                return 1;
            case 76:
                out.print("astore_1");
                return 1;
            case 77:
                out.print("astore_2");
                return 1;
            case 78:
                out.print("astore_3");
                return 1;
            case 79:
                out.print("iastore");
                return 1;
            case 80:
                out.print("lastore");
                return 1;
            case 81:
                out.print("fastore");
                return 1;
            case 82:
                out.print("dastore");
                return 1;
            case 83:
                out.print("aastore");
                return 1;
            case 84:
                out.print("bastore");
                return 1;
            case 85:
                out.print("castore");
                return 1;
            case 86:
                out.print("sastore");
                return 1;
            case 87:
                out.print("pop");
                return 1;
            case 88:
                out.print("pop2");
                return 1;
            case 89:
                out.print("dup");
                return 1;
            case 90:
                out.print("dup_x1");
                return 1;
            case 91:
                out.print("dup_x2");
                return 1;
            case 92:
                out.print("dup2");
                return 1;
            case 93:
                out.print("dup2_x1");
                return 1;
            case 94:
                out.print("dup2_x2");
                return 1;
            case 95:
                out.print("swap");
                return 1;
            case 96:
                out.print("iadd");
                return 1;
            case 97:
                out.print("ladd");
                return 1;
            case 98:
                out.print("fadd");
                return 1;
            case 99:
                out.print("dadd");
                return 1;
            case 100:
                out.print("isub");
                return 1;
            case 101:
                out.print("lsub");
                return 1;
            case 102:
                out.print("fsub");
                return 1;
            case 103:
                out.print("dsub");
                return 1;
            case 104:
                out.print("imul");
                return 1;
            case 105:
                out.print("lmul");
                return 1;
            case 106:
                out.print("fmul");
                return 1;
            case 107:
                out.print("dmul");
                return 1;
            case 108:
                out.print("idiv");
                return 1;
            case 109:
                out.print("ldiv");
                return 1;
            case 110:
                out.print("fdiv");
                return 1;
            case 111:
                out.print("ddiv");
                return 1;
            case 112:
                out.print("irem");
                return 1;
            case 113:
                out.print("lrem");
                return 1;
            case 114:
                out.print("frem");
                return 1;
            case 115:
                out.print("drem");
                return 1;
            case 116:
                out.print("ineg");
                return 1;
            case 117:
                out.print("lneg");
                return 1;
            case 118:
                out.print("fneg");
                return 1;
            case 119:
                out.print("dneg");
                return 1;
            case 120:
                out.print("ishl");
                return 1;
            case 121:
                out.print("lshl");
                return 1;
            case 122:
                out.print("ishr");
                return 1;
            case 123:
                out.print("lshr");
                return 1;
            case 124:
                out.print("iushr");
                return 1;
            case 125:
                out.print("lushr");
                return 1;
            case 126:
                out.print("iand");
                return 1;
            case 127:
                out.print("land");
                return 1;
            case 128:
                out.print("ior");
                return 1;
            case 129:
                out.print("lor");
                return 1;
            case 130:
                out.print("ixor");
                return 1;
            case 131:
                out.print("lxor");
                return 1;
            case 132:
                // iinc reads an unsigned local index and then a signed increment; for example,
                // bytes 3 and 0xFE print "iinc 3 by -2".
                out.print("iinc " +
                        code.getBytecodeU1(offset + 1) + " by " +
                        code.getBytecodeI1(offset + 2));
                return 3;
            case 133:
                out.print("i2l");
                return 1;
            case 134:
                out.print("i2f");
                return 1;
            case 135:
                out.print("i2d");
                return 1;
            case 136:
                out.print("l2i");
                return 1;
            case 137:
                out.print("l2f");
                return 1;
            case 138:
                out.print("l2d");
                return 1;
            case 139:
                out.print("f2i");
                return 1;
            case 140:
                out.print("f2l");
                return 1;
            case 141:
                out.print("f2d");
                return 1;
            case 142:
                out.print("d2i");
                return 1;
            case 143:
                out.print("d2l");
                return 1;
            case 144:
                out.print("d2f");
                return 1;
            case 145:
                out.print("i2b");
                return 1;
            case 146:
                out.print("i2c");
                return 1;
            case 147:
                out.print("i2s");
                return 1;
            case 148:
                out.print("lcmp");
                return 1;
            case 149:
                out.print("fcmpl");
                return 1;
            case 150:
                out.print("fcmpg");
                return 1;
            case 151:
                out.print("dcmpl");
                return 1;
            case 152:
                out.print("dcmpg");
                return 1;
            case 153:
                // Branch targets are printed as absolute offsets: targetOffset adds the signed
                // 16-bit displacement to this instruction's own offset. For example, ifeq at
                // offset 10 with displacement -6 prints "ifeq 4".
                out.print("ifeq " + targetOffset(code, offset));
                return 3;
            case 154:
                out.print("ifne " + targetOffset(code, offset));
                return 3;
            case 155:
                out.print("iflt " + targetOffset(code, offset));
                return 3;
            case 156:
                out.print("ifge " + targetOffset(code, offset));
                return 3;
            case 157:
                out.print("ifgt " + targetOffset(code, offset));
                return 3;
            case 158:
                out.print("ifle " + targetOffset(code, offset));
                return 3;
            case 159:
                out.print("if_icmpeq " + targetOffset(code, offset));
                return 3;
            case 160:
                out.print("if_icmpne " + targetOffset(code, offset));
                return 3;
            case 161:
                out.print("if_icmplt " + targetOffset(code, offset));
                return 3;
            case 162:
                out.print("if_icmpge " + targetOffset(code, offset));
                return 3;
            case 163:
                out.print("if_icmpgt " + targetOffset(code, offset));
                return 3;
            case 164:
                out.print("if_icmple " + targetOffset(code, offset));
                return 3;
            case 165:
                out.print("if_acmpeq " + targetOffset(code, offset));
                return 3;
            case 166:
                out.print("if_acmpne " + targetOffset(code, offset));
                return 3;
            case 167:
                out.print("goto " + targetOffset(code, offset));
                return 3;
            case 168:
                out.print("jsr " + targetOffset(code, offset));
                return 3;
            case 169:
                // ret's operand is a local variable index, not a displacement, so it is printed
                // raw.
                out.print("ret " + code.getBytecodeU1(offset + 1));
                return 2;
            case 170:
            {
                // operands start at the next 4-byte boundary after the opcode
                int base = alignTo(offset + 1, 4);
                // Word layout from base: the default displacement at base, low at base+4, high at
                // base+8, then one 4-byte displacement per value from low to high inclusive. Every
                // displacement is relative to the switch opcode's offset. For example, at offset 5
                // the base is alignTo(6, 4) = 8, skipping two padding bytes.
                int low = code.getBytecodeI4(base + 4);
                int high = code.getBytecodeI4(base + 8);

                out.println("tableswitch " + low + " to " + high);

                int p = base + 12;
                // p advances four bytes per case, so after the loop it points just past the last
                // table entry.
                for (int i = low; i != high + 1; i++, p += 4) {
                    indent(out, indent);
                    out.println("case " + i + ": goto " +
                                (offset + code.getBytecodeI4(p)));
                }
                indent(out, indent);
                // The default target is printed last and left without a newline, so printCode's
                // println ends it like any other instruction line.
                out.print("default: goto " + (offset + code.getBytecodeI4(base)));

                // The length spans the opcode, the padding, three header words and the table. For
                // example, offset 5 with low 0 and high 2 gives base 8 and p = 8 + 12 + 12 = 32,
                // so 27 is returned.
                return p - offset;
            }
            case 171:
            {
                int base = alignTo(offset + 1, 4);
                // lookupswitch layout from base: the default displacement at base, the pair count
                // at base+4, then that many 8-byte pairs of match value and displacement starting
                // at base+8.
                int defaultPC = code.getBytecodeI4(base) + offset;
                int npairs = code.getBytecodeI4(base + 4);

                out.println("lookupswitch " + npairs);

                int p = base + 8;
                // Each pair is printed as its match value and absolute target. p ends past the
                // last pair; for example, offset 0 with 2 pairs gives base 4 and p = 4 + 8 + 16 =
                // 28.
                for (int i = 0; i < npairs; i++, p += 8) {
                    indent(out, indent);
                    out.println( "case " + code.getBytecodeI4(p) + ": goto " +
                                 (offset + code.getBytecodeI4(p + 4)));
                }

                indent(out, indent);
                out.print("default: goto " + defaultPC);

                return p - offset;
            }
            case 172:
                out.print("ireturn");
                return 1;
            case 173:
                out.print("lreturn");
                return 1;
            case 174:
                out.print("freturn");
                return 1;
            case 175:
                out.print("dreturn");
                return 1;
            case 176:
                out.print("areturn");
                return 1;
            case 177:
                out.print("return");
                return 1;
            case 178:
                out.print("getstatic ");
                // The two operand bytes are an unsigned pool index, which printFieldReference
                // renders as a type and qualified name.
                printFieldReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 179:
                out.print("putstatic ");
                printFieldReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 180:
                out.print("getfield ");
                printFieldReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 181:
                out.print("putfield ");
                printFieldReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 182:
                out.print("invokevirtual ");
                printMethodReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 183:
                out.print("invokespecial ");
                printMethodReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 184:
                out.print("invokestatic ");
                printMethodReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 185:
                out.print("invokeinterface ");
                // invokeinterface is five bytes long; the two bytes after the pool index are
                // skipped without being printed.
                printMethodReference(out, code, code.getBytecodeU2(offset + 1));
                return 5;
            case 187:
            {
                Object t;
                try {
                    // t is an Object so that it can hold either the resolved class, printed
                    // through toString, or the placeholder string used when loading fails.
                    t = definer.getConstantClass(code.getBytecodeU2(offset + 1));
                }
                catch (MetaclassLoaderException e) {
                    t = "<unresolved class>";
                }
                out.print("new " + t);
                return 3;
            }
            case 188:
            {
                // The single operand is a primitive type tag that the world maps to an array type.
                // A tag it rejects prints "<illegal type>" instead.
                int tag = code.getBytecodeU1(offset + 1);
                Object t;
                try {
                    t = definer.getWorld().getArrayTypeForPrimitive(tag);
                }
                catch (MetaclassFormatException e) {
                    t = "<illegal type>";
                }
                out.print("newarray " + t);
                return 2;
            }
            case 189:
            {
                Object t;
                try {
                    t = definer.getConstantClass(code.getBytecodeU2(offset + 1));
                }
                catch (MetaclassLoaderException e) {
                    t = "<unresolved class>";
                }
                // "[]" is appended to the element class to show the array type being created.
                out.print("anewarray " + t + "[]");
                return 3;
            }
            case 190:
                out.print("arraylength");
                return 1;
            case 191:
                out.print("athrow");
                return 1;
            case 192:
            {
                Object t;
                try {
                    t = definer.getConstantClass(code.getBytecodeU2(offset + 1));
                }
                catch (MetaclassLoaderException e) {
                    t = "<unresolved type>";
                }
                out.print("checkcast " + t);
                return 3;
            }
            case 193:
            {
                Object t;
                try {
                    t = definer.getConstantClass(code.getBytecodeU2(offset + 1));
                }
                catch (MetaclassLoaderException e) {
                    t = "<unresolved type>";
                }
                out.print("instanceof " + t);
                return 3;
            }
            case 194:
                out.print("monitorenter");
                return 1;
            case 195:
                out.print("monitorexit");
                return 1;
            case 196:
                // wide modifies the opcode in the next byte. Its local index becomes unsigned
                // 16-bit at offset+2, for a length of 4; iinc also gets a signed 16-bit increment
                // at offset+4, for a length of 6. For example, bytes 196, 132, 0x01, 0x2C, 0xFC,
                // 0x18 print "wide iinc 300 by -1000".
                out.print("wide ");
                switch (code.getBytecodeU1(offset + 1)) {
                    case 21:
                        out.print("iload " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 22:
                        out.print("lload " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 23:
                        out.print("fload " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 24:
                        out.print("dload " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 25:
                        out.print("aload " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 54:
                        out.print("istore " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 55:
                        out.print("lstore " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 56:
                        out.print("fstore " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 57:
                        out.print("dstore " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 58:
                        out.print("astore " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 169:
                        out.print("ret " + code.getBytecodeU2(offset + 2));
                        return 4;
                    case 132:
                        out.print("iinc " + code.getBytecodeU2(offset + 2) +
                                " by " + code.getBytecodeI2(offset + 4));
                        return 6;
                    default:
                        // An unrecognized inner opcode is still counted as four bytes, so the
                        // listing continues after it.
                        out.print("// unknown wide opcode " + code.getBytecodeU1(offset + 1));
                        return 4;
                }
            case 197:
            {
                Object t;
                try {
                    t = definer.getConstantClass(code.getBytecodeU2(offset + 1));
                }
                catch (MetaclassLoaderException e) {
                    t = "<unresolved array type>";
                }
                // The dimension count is the byte after the two-byte class index, which makes the
                // instruction four bytes long.
                out.print("multianewarray " + t + " dimensions " +
                            code.getBytecodeU1(offset + 3));
                return 4;
            }
            case 198:
                out.print("ifnull " + targetOffset(code, offset));
                return 3;
            case 199:
                out.print("ifnonnull " + targetOffset(code, offset));
                return 3;
            case 200:
                // The 4-byte forms use wideTargetOffset, with the displacement again relative to
                // this instruction, so they are five bytes long.
                out.print("goto_w " + wideTargetOffset(code, offset));
                return 5;
            case 201:
                out.print("jsr_w " + wideTargetOffset(code, offset));
                return 5;
            case 202:
                out.print("breakpoint");
                return 1;
            case 203:
                // The quick ldc forms have the same operand layout and lengths as ldc, ldc_w and
                // ldc2_w above.
                out.print("ldc_quick " + definer.poolItemToString(code.getBytecodeU1(offset + 1)));
                return 2;
            case 204:
                out.print("ldc_w_quick " + definer.poolItemToString(code.getBytecodeU2(offset + 1)));
                return 3;
            case 205:
                out.print("ldc2_w_quick " + definer.poolItemToString(code.getBytecodeU2(offset + 1)));
                return 3;
            case 206:
                // These forms carry a slot number rather than a pool reference, so it is printed
                // raw inside angle brackets.
                out.print("getfield_quick <slot#" + code.getBytecodeU2(offset + 1) + ">");
                return 3;
            case 207:
                out.print("putfield_quick <slot#" + code.getBytecodeU2(offset + 1) + ">");
                return 3;
            case 208:
                out.print("getfield2_quick <slot#" + code.getBytecodeU2(offset + 1) + ">");
                return 3;
            case 209:
                out.print("putfield2_quick <slot#" + code.getBytecodeU2(offset + 1) + ">");
                return 3;
            case 210:
                out.print("getstatic_quick ");
                printFieldReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 211:
                out.print("putstatic_quick ");
                printFieldReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 212:
                out.print("getstatic2_quick ");
                printFieldReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 213:
                out.print("putstatic2_quick ");
                printFieldReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 214:
                // Two single-byte operands, a method number and an argument count, both printed
                // raw.
                out.print("invokevirtual_quick <method#" + code.getBytecodeU1(offset + 1) +
                            "> (" + code.getBytecodeU1(offset + 2) + " args)");
                return 3;
            case 215:
                out.print("invokenonvirtual_quick ");
                printMethodReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 216:
                out.print("invokesuper_quick ");
                printMethodReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 217:
                out.print("invokestatic_quick ");
                printMethodReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 218:
                // Operand layout: a two-byte id at offset+1, the argument count at offset+3 and
                // the guess at offset+4, five bytes in all. The fields are printed in a different
                // order from the one in which they are stored.
                out.print("invokeinterface_quick <id#" + code.getBytecodeU2(offset + 1) +
                            ",guess#" + code.getBytecodeU1(offset + 4) + "> (" +
                            code.getBytecodeU1(offset + 3) + " args)");
                return 5;
            case 219:
                out.print("invokevirtualobject_quick <method#" + code.getBytecodeU1(offset + 1) +
                            "> (" + code.getBytecodeU1(offset + 2) + " args)");
                return 3;
            case 220:
                // The second operand byte acts as a flag: any nonzero value appends ", nullcheck".
                out.print("invokeignored_quick (" +
                            code.getBytecodeU1(offset + 1) + " args" +
                            (code.getBytecodeU1(offset + 2) == 0 ? "" : ", nullcheck") + ")");
                return 3;
            case 221:
            {
                Object t;
                try {
                    t = definer.getConstantClass(code.getBytecodeU2(offset + 1));
                }
                catch (MetaclassLoaderException e) {
                    t = "<unresolved class>";
                }
                out.print("new_quick " + t);
                return 3;
            }
            case 222:
            {
                Object t;
                try {
                    t = definer.getConstantClass(code.getBytecodeU2(offset + 1));
                }
                catch (MetaclassLoaderException e) {
                    t = "<unresolved class>";
                }
                out.print("anewarray_quick " + t + "[]");
                return 3;
            }
            case 223:
            {
                Object t;
                try {
                    t = definer.getConstantClass(code.getBytecodeU2(offset + 1));
                }
                catch (MetaclassLoaderException e) {
                    t = "<unresolved array type>";
                }
                out.print("multianewarray_quick " + t + " dimensions " +
                          code.getBytecodeU1(offset + 3));
                return 4;
            }
            case 224:
            {
                Object t;
                try {
                    t = definer.getConstantClass(code.getBytecodeU2(offset + 1));
                }
                catch (MetaclassLoaderException e) {
                    t = "<unresolved type>";
                }
                out.print("checkcast_quick " + t);
                return 3;
            }
            case 225:
            {
                Object t;
                try {
                    t = definer.getConstantClass(code.getBytecodeU2(offset + 1));
                }
                catch (MetaclassLoaderException e) {
                    t = "<unresolved type>";
                }
                out.print("instanceof_quick " + t);
                return 3;
            }
            case 226:
                out.print("invokevirtual_quick_w ");
                printMethodReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 227:
                out.print("getfield_quick_w ");
                printFieldReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 228:
                out.print("putfield_quick_w ");
                printFieldReference(out, code, code.getBytecodeU2(offset + 1));
                return 3;
            case 229:
                out.print("nonnull_quick");
                return 1;
            default:
                // An unrecognized opcode is counted as one byte so that disassembly goes on from
                // the next byte, but the instructions listed after it may not fall on real
                // instruction boundaries.
                out.print("// unknown opcode " + code.getBytecodeU1(offset));
                return 1;
        }
    }

    /**
     * Resolves a field entry of the defining class's constant pool and prints its type and
     * qualified name. On failure the exception is written to System.out, not to out, and out
     * receives a placeholder that carries the pool index.
     */
    private static void printFieldReference(PrintStream out, Code code, int index) {
        try {
            Field field = code.getDefiningClass().getConstantField(index);
            out.print(field.getType() + " " + field.getQualifiedName());
        }
        catch (MetaclassLoaderException e) {
            System.out.println("caught: " + e);
            out.print("<unresolvable reference to FieldRef " + index +">");
        }
    }
    
    /**
     * Prints the resolved method's qualified name and parenthesized parameter types, but no return
     * type. On failure it follows the same pattern as printFieldReference: a message on System.out
     * and a placeholder with the index on out.
     */
    private static void printMethodReference(PrintStream out, Code code, int index) {
        try {
            Method method = code.getDefiningClass().getConstantMethod(index);
            out.print(method.getQualifiedName() + "(");
            JavaType[] params = method.getParameterTypes();
            for (int i = 0; i < params.length; i++) {
                if (i > 0) {
                    out.print(", ");
                }
                out.print(params[i]);
            }
            out.print(")");
        }
        catch (MetaclassLoaderException e) {
            System.out.println("caught: " + e);
            out.print("<unresolvable reference to MethodRef " + index +">");
        }
    }
    
    private static int targetOffset(Code code, int offset) {
        // The signed 16-bit displacement is relative to the branch opcode's own offset, not to the
        // next instruction.
        return offset + code.getBytecodeI2(offset + 1);
    }

    private static int wideTargetOffset(Code code, int offset) {
        return offset + code.getBytecodeI4(offset + 1);
    }

    // rounds n up to a multiple of m (m a power of two)
    private static int alignTo(int n, int m) {
        // + and - bind tighter than &, so this computes (n + m - 1) & ~(m - 1). For example,
        // alignTo(6, 4) = 9 & ~3 = 8, and alignTo(8, 4) = 11 & ~3 = 8.
        return n + m - 1 & ~(m - 1);
    }
}
