/*
 * Loads one binary code file per command-line argument and prints a disassembly of its instruction
 * bytes. The constructor reads a header, the code bytes, a fixup table of (tag, offset) pairs and
 * a string table, and loads the metaclass named by the file's parent directory. dump then takes
 * one of two paths, chosen by the architecture byte. For Alpha it decodes little-endian 32-bit
 * words through Disassembler, links branch targets and prints one line per word. For x86 it first
 * maps each fixup to its code offset, then walks the bytes through the 256-entry opcodes table,
 * where each Opcode prints its name and operands and returns how many bytes it used. The world,
 * the option flags and the Alpha cursor PC are static, so every dumper shares them.
 */
package cysaren.tools;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;

import cysaren.compiler.CompilationException;
import cysaren.machinecode.ProcessorInfo;
import cysaren.metajava.Constant;
import cysaren.metajava.Field;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.Method;
import cysaren.metajava.World;
import cysaren.metajava.standalone.JDKLayoutPolicy;
import cysaren.metajava.standalone.StandaloneWorld;
import cysaren.util.getopt.BooleanOption;
import cysaren.util.getopt.Option;
import cysaren.util.getopt.OptionParser;
import cysaren.util.getopt.Options;
import cysaren.util.getopt.StringOption;

/**
 * Implementing Constant makes the constant-pool tag names used in parseMetaobjectFixup's switch,
 * such as CONSTANT_Class, available without qualification, since Constant is the only interface
 * named here.
 */
public class CodeStreamDumper implements Constant
{
    /**
     * Holds the top byte of the third header int. dump compares it against ProcessorInfo.ALPHA and
     * ProcessorInfo.INTEL86, and any other value prints nothing but the header lines.
     */
    int architecture; /* 64 == Alpha, 86 == Intel x86 */

    // Tools

    private static OptionParser
    optionParser = new OptionParser("cysaren.jitcache.Precompile",
                                    "[OPTIONS...] FILE...",
                                    new Option[] {
                                        new BooleanOption("micro-ops", '6', "annotate with P6 micro-operation counts"),
                                        new BooleanOption("pipelines", '5', "annotate with P5 pipeline pairing information"),
                                        new StringOption("classpath", 'c', null, "set class path")
                                    });

    /*
     * Main
     */

    public static void main (String[] argsWithFlags) throws CompilationException, IOException
    {
        // Parse options.
        Options  options = optionParser.parseOrExit(argsWithFlags);
        // The non-option arguments, each taken as the path of one code file to dump.
        String[] args    = options.getArguments();

        // Both flags are static, so every dumper created below reads the same values in
        // disassemble. They must be set before the first dump call.
        pipes = options.getBooleanValue("pipelines");
        uops  = options.getBooleanValue("micro-ops");

        // Stays null when the option is absent, which selects the one-argument StandaloneWorld
        // constructor below.
        String classpath = options.getStringValue("classpath");

        if (classpath == null)
        {
            world = new StandaloneWorld(JDKLayoutPolicy.JDK32);
        }
        else
        {
            world = new StandaloneWorld(classpath, JDKLayoutPolicy.JDK32);
        }

        // Files are dumped in argument order, each by a fresh dumper. Nothing here catches
        // exceptions, so a failure on one file leaves main and the files after it are not dumped.
        for (int i = 0; i < args.length; i++) {
            CodeStreamDumper dumper = new CodeStreamDumper(System.out, world, args[i]);
            dumper.dump();
        }
    }

    /*
     * Codestream disassembler
     */

    private PrintStream out;

    /**
     * Static, so it is shared by all instances. It is assigned by main and again by every
     * constructor, and parseMetaobjectFixup resolves other classes through whichever world was
     * stored last.
     */
    private static World world;
    /**
     * The class whose code is being dumped. parseMetaobjectFixup uses it directly when a fixup
     * names this same class, instead of loading that class again.
     */
    private Metaclass      metaclass;

    /**
     * Marks the end of the instruction bytes, and dump decodes only below this offset. Bytes from
     * here to the end of code are constant data and are never disassembled.
     */
    private int       constantTableOffset;
    /**
     * Holds the instruction bytes followed by constants, as the header line printed in the
     * constructor notes. Every codeXX accessor reads from here by byte offset.
     */
    private byte[]    code;
    private int dataSize;
    /**
     * A flat list of ints read as pairs: even slots hold a tag and odd slots hold the code offset
     * that tag applies to. parseFixupTable consumes them two at a time.
     */
    private int[]     fixupTable;
    /**
     * Looked up by the class index carried in metaobject fixup tags, so entries are class names
     * with '/' separators.
     */
    private String[]  stringTable;

    /**
     * Takes the class name from the name of the file's parent directory, not from the file name
     * itself. For example, "out/Foo/code.bin" is cut at its last '/' to give "out/Foo", and the
     * part after the next '/' gives "Foo". A path with fewer than two '/' characters throws Error.
     */
    private static String getClassName (String filename) {
        int slash = filename.lastIndexOf('/');

        if (slash < 0) {
            throw new Error(filename + ": no class name");
        }

        String name = filename.substring(0, slash);

        slash = name.lastIndexOf('/');

        if (slash < 0) {
            throw new Error(filename + ": no class name");
        }

        return name.substring(slash + 1, name.length());
    }

    /**
     * Opens the file and hands it to the stream constructor, which closes the stream once the
     * whole file has been read.
     */
    public CodeStreamDumper (PrintStream out, World world, String filename)
    throws MetaclassLoaderException, IOException
    {
        this(out, world, getClassName(filename),
             new DataInputStream(new BufferedInputStream(new FileInputStream(filename))));

    }

    /**
     * Loads the metaclass first and then reads every section of the stream in one fixed order.
     * Changing the order of the reads would misplace every field that follows.
     */
    public CodeStreamDumper (PrintStream out, World world,
                             String classname, DataInputStream stream)
    throws MetaclassLoaderException, IOException
    {
        this.out = out;

        // This writes the static field, so constructing any dumper changes the world used by all
        // of them.
        this.world = world;

        this.metaclass = world.loadClass(classname);

        int   magic;
        int   maxLocals;
        int   maxStack;
        int   version;

        // Header layout: eight big-endian ints (DataInputStream order), then the code bytes, a
        // counted int fixup table, and a counted UTF string table. magic, version, maxLocals
        // and maxStack are read only so the later fields are taken from the right position.
        magic      = stream.readInt();
        version    = stream.readInt();
        // The shift keeps only the high byte, and the mask undoes sign extension. For example,
        // 0xC0000000 >> 24 gives 0xFFFFFFC0, and masking with 0xff leaves 0xC0.
        architecture  = (stream.readInt() >> 24) & 0xff;
        maxLocals  = stream.readInt();
        maxStack   = stream.readInt();
        // The length counts constant bytes as well as instructions, and readFully below fills
        // exactly this many.
        code = new byte[ stream.readInt() ];

        // Printed to out before the rest of the stream is read, so this line appears even if a
        // later read fails.
        out.println("// opcode length (with consts) " + code.length);

        dataSize = stream.readInt();
        // Later becomes the stop offset for decoding in dump.
        constantTableOffset  = stream.readInt();

        // readFully blocks until every byte arrives. It throws EOFException if the stream ends
        // first, so a short file aborts the constructor.
        stream.readFully(code);

        // The count is a number of ints, not pairs. parseFixupTable steps by two, so an even count
        // is expected.
        fixupTable = new int [ stream.readInt() ];

        for (int i = 0; i < fixupTable.length; i++) {
            fixupTable[i] = stream.readInt();
        }

        stringTable = new  String [ stream.readInt() ];

        for (int i = 0; i < stringTable.length; i++) {
            // Each entry is in DataInputStream's modified UTF-8 form, prefixed with its two-byte
            // length.
            stringTable[i] = stream.readUTF();
        }

        // Closing the DataInputStream also closes the buffered and file streams it wraps.
        stream.close();
    }

    /*
     * Progbits read access
     */

    private static boolean pipes = false;
    /**
     * Set once in main and read in disassemble for every instruction. When either flag is on, an
     * extra padded column goes before the mnemonic.
     */
    private static boolean uops  = false;

    /**
     * The Alpha decoding cursor. It is a static field, not a local, so getPC can report the
     * current offset while AlphaDisassemble runs. The x86 path uses its own local pc and leaves
     * this unchanged.
     */
    private static int PC;

    public static int getPC() {

      return PC;

    }

    public void dump ()
    {
        // Decoding stops at the constant table, so constant bytes are never read as instructions.
        int end = constantTableOffset;

        // Written to System.out directly, whatever stream out refers to.
        System.out.println("// architecture is " + architecture );

        // Alpha instructions are fixed 4-byte words, so offsets map to array slots by dividing by
        // 4.
        if (architecture == ProcessorInfo.ALPHA)
        {
            int nInstructions;
            // The number of digits in the last offset, used to right-align every offset column.
            // For example, with end 1000 the width is intWidth(999) = 3.
            int width = intWidth(end - 1);


            // One slot per 4-byte word. The loop below fills them in order, so slot i holds the
            // instruction at offset 4 * i.
            Instruction[] program = new Instruction[end / 4];

            for (nInstructions = 0, PC = 0; PC < end; ) {
                int word = 0;


                // The word is assembled most significant byte first, starting from PC + 3, which
                // reads the bytes as little-endian. For example, bytes 01 02 03 04 at PC..PC+3
                // give 0x04030201.
                int val = code[PC + 3] & 0xFF;
                int alphaOpcode = val;
                alphaOpcode = alphaOpcode >> 2;
                word = val;

                val = code[PC + 2] & 0xFF;
                word = (word << 8) + val;

                val = code[PC + 1] & 0xFF;
                word = (word << 8) + val;

                val = code[PC + 0] & 0xFF;
                word = (word << 8) + val;

                // Each decoded word becomes an Instruction object so that branches can be linked
                // to their targets in the next pass.
                program[nInstructions++] = Disassembler.AlphaDisassemble(word);

                PC += 4;

            }

            // Link branches.
            for (int i = 0; i < program.length; i++) {
                Instruction ins = program[i];
                if (ins.isBranchInstr()) {
                    BranchInstruction branch = (BranchInstruction)ins;
                    // getBranchTarget is a byte offset, so it is divided by 4 to find the target's
                    // slot. For example, target 40 selects program[10], whose label is stored on
                    // the branch for printing.
                    branch.setTarget( program[ branch.getBranchTarget() / 4].getLabel() );

                }
            }

            // Print program at its offsets.
            for (nInstructions = 0; nInstructions < program.length; nInstructions++)
            {
                Instruction ins = program[nInstructions];
                // Recomputes the byte offset from the slot index, since PC is not used in this
                // loop.
                int n = nInstructions * 4;

                // Left-pads the offset to the common width. For example, with width 3, offset 8
                // gets two spaces.
                for (int i = intWidth(n); i < width; i++) {
                    print(" ");
                }

                out.print(n);
                out.print("   ");
                // A '*' column flags an instruction reported as a branch target, and other lines
                // get a space so the text stays aligned.
                out.print(ins.isBranchTarget() ? "*" : " ");
                out.print(ins.getText());

                out.println();

            }

        }
        else if (architecture == ProcessorInfo.INTEL86)
        {
            int width;

            // This must run first: getAbsoluteAddressAt and printRelativeJumpTarget index
            // fixupForOffset, which stays null until this call.
            parseFixupTable();

            // Skip trailing zero padding.
            for (; codeU1(end - 1) == 0; end--)
                ;

            // Computed after the zero padding is trimmed, so the column width follows the last
            // real byte.
            width = intWidth(end - 1);

            // Each pass prints one instruction. pc advances by the length disassemble reports, so
            // a wrong operand length would put every later line off its true boundary.
            for (int pc = 0; pc < end; )
            {
                for (int i = intWidth(pc); i < width; i++) {
                    print(" ");
                }

                out.print(pc);
                print("   ");
                pc += disassemble(pc);
                out.println();
            }
        }
    }

    /*
     * Disassemble fixup table
     */

    static abstract class Fixup {
        /**
         * The text printed in place of the raw operand bytes wherever this fixup applies.
         */
        String name;

        Fixup (String name) {
            this.name = name;
        }

        String getName () {
            return name;
        }
    }

    /**
     * Built for tag 0. Its name is "#" followed by the signed 4-byte value stored at the fixup's
     * own code offset. printRelativeJumpTarget prints that name, while getAbsoluteAddressAt prints
     * a fixed label instead.
     */
    static class PCRelativeFixup extends Fixup {
        PCRelativeFixup (int offset) {
            super("#" + offset);
        }
    }

    /**
     * Built for tag 2. parseFixup tests for this tag before searching the redshift table.
     */
    static class MethodBlockFixup extends Fixup {
        MethodBlockFixup () {
            super("<methodblock>");
        }
    }

    /**
     * Entries of linkVectorFixups. printRelativeJumpTarget accepts any FixupCall as a call target,
     * which also covers RedshiftFixup since it is a subclass.
     */
    static class FixupCall extends Fixup {
        FixupCall (String name) {
            super(name);
        }
    }

    /**
     * Shared instances from redshiftFixups, matched by exact tag value. Every tag in that table
     * has bit 7 clear, so none of them is caught by the link-vector test in parseFixup.
     */
    static class RedshiftFixup extends FixupCall {
        int tag;

        RedshiftFixup (String name, int tag)
        {
            super(name);

            this.tag = tag;
        }

        int getTag ()
        {
            return tag;
        }
    }

    /**
     * Created afresh for each fixup, with a name derived from another class's constant pool in
     * parseMetaobjectFixup.
     */
    static class MetaobjectFixup extends Fixup {
        MetaobjectFixup (String name) {
            super(name);
        }
    }

    /**
     * One slot per code byte, holding the fixup whose operand starts at that offset or null. If
     * two pairs name the same offset, the later one overwrites the earlier.
     */
    private Fixup[] fixupForOffset;

    private void parseFixupTable()
    {
        fixupForOffset = new Fixup[code.length];

        for (int i = 0; i < fixupTable.length; i += 2) {
            // fixupTable[i] is the tag and fixupTable[i + 1] the offset. The offset is passed
            // along too because a tag-0 fixup reads its value from the code there.
            fixupForOffset[ fixupTable[i + 1] ] = parseFixup(fixupTable[i], fixupTable[i + 1]);
        }
    }

    /**
     * The order of the tests matters: bit 31, then bit 7, then the exact values 0 and 2, and only
     * then the redshift table. A tag matching none of these throws Error and aborts the dump.
     */
    private Fixup parseFixup (int tag, int offset)
    {
        if ((tag & 0x80000000) != 0) {
            // Bits 16 to 30 give the string-table index of a class and the low 16 bits give a
            // constant-pool index. For example, 0x80030012 gives class index 3 and pool index 18.
            return parseMetaobjectFixup(tag >>> 16 & 0x7fff, tag & 0xffff);
        } else if ((tag & 0x80) != 0) {
            // The low seven bits index the shared link-vector table. For example, tag 0x85 selects
            // index 5, the "&CompilerCompileClass" entry.
            return linkVectorFixups[ tag & 0x7f ];
        } else if (tag == 0) {
            // The displacement stored at the fixup offset becomes part of the fixup's name, so it
            // is read here, while the code bytes are still at hand.
            int value = codeI4(offset);
            return new PCRelativeFixup(value);
        } else if (tag == 2) {
            return new MethodBlockFixup();
        }

        // Search linear redshift fixups.
        for (int i = 0; i < redshiftFixups.length; i++) {
            RedshiftFixup fixup = redshiftFixups[i];

            if (fixup.getTag() == tag) {
                return fixup;
            }
        }

        throw new Error("invalid fixup tag: " + tag);
    }

    /**
     * Renders the 4-byte operand at pc as text. Fixup names replace the number when a fixup starts
     * at pc. Otherwise values strictly between -1000 and 1000 print in decimal and all others
     * print as unsigned hex without a prefix. For example, 0xFFFFF000 is -4096 as an int and
     * prints "fffff000".
     */
    private String getAbsoluteAddressAt (int pc)
    {
        Fixup fixup = fixupForOffset[pc];

        if (fixup == null) {
            int n = codeI4(pc);

            if (-1000 < n && n < 1000) {
                return Integer.toString(n);

            } else {
                // Uses the unsigned long form so negative words print as eight hex digits instead
                // of with a leading minus sign.
                return Long.toHexString( codeU4(pc) );
            }
        }

        // RedshiftFixup is checked by its own class here. Plain link-vector FixupCall entries are
        // not matched by any branch and so reach the Error below.
        if (fixup instanceof MetaobjectFixup || fixup instanceof RedshiftFixup) {
            return fixup.getName();

        } else if (fixup instanceof PCRelativeFixup) {
            // A PC-relative fixup in an absolute operand prints as this fixed label, not as the
            // displacement stored in its name.
            return "ClassResolveBlock";

        } else if (fixup instanceof MethodBlockFixup) {
            return "<methodblock>";

        } else {
            throw new Error("relative jump target is incorrect fixup: " + fixup);
        }
    }

    private void printAbsoluteAddressAt (int pc)
    {
        print(getAbsoluteAddressAt(pc));
    }

    /**
     * pc is the offset of a 4-byte jump displacement. With no fixup, the target is the offset
     * after those bytes plus the signed displacement. For example, a call at 10 with displacement
     * 32 at offset 11 prints 11 + 4 + 32 = 47.
     */
    private void printRelativeJumpTarget (int pc)
    {
        Fixup fixup = fixupForOffset[pc];

        if (fixup == null) {
            int offset = codeI4(pc);

            out.print(pc + 4 + offset);

        } else if (fixup instanceof FixupCall) {
            // Link-vector and redshift entries both land here and print their runtime symbol name
            // in place of a numeric target.
            print(((FixupCall) fixup).getName());

        } else if (fixup instanceof PCRelativeFixup) {
            print(((PCRelativeFixup) fixup).getName());

        } else {
            // Metaobject and method-block fixups are not valid jump targets and abort the dump.
            throw new Error("relative jump target is incorrect fixup: " + fixup);
        }
    }

    /*
     * Print
     */

    void print (String string)
    {
        // Every mnemonic and operand goes through out, which is what lets
        // RegisterRegisterByteOpcode redirect output to a discard buffer for a moment.
        out.print(string);
    }

    /**
     * Pads with trailing spaces up to width but never truncates. For example, "[uv]" with width 7
     * gets three spaces.
     */
    void print (String string, int width)
    {
        print(string);

        for (int i = string.length(); i < width; i++) {
            print(" ");
        }
    }

    void println ()
    {
        out.println();
    }

    void println (String string)
    {
        out.println(string);
    }

    private int intWidth (int n)
    {
        // Counts characters, so a minus sign counts too. For example, 999 gives 3 and -5 gives 2.
        return Integer.toString(n).length();
    }

    /*
     * Disassembler
     */

    private int disassemble (int pc)
    {
        // The first byte selects the handler. Escapes and prefixes such as 0x0F or 0xF3 handle the
        // bytes that follow themselves.
        Opcode opcode = opcodes[ codeU1(pc) ];

        if (opcode == null) {

            print("???\t// opcode: " + Integer.toHexString( codeU1(pc)));
            // An unknown byte consumes exactly one byte so the walk can go on from the next
            // offset.
            return 1;
        }

        if (pipes) {
            // Wrapped in brackets and padded to 7 so the following columns line up. Classes built
            // with the name-only constructor report the "?" default.
            print("[" + opcode.getPairing(this, pc) + "]", 7);
        }

        if (uops) {
            // In the classes shown, every getMicroOps path ends at the base method, so this column
            // holds "?" padded to 10.
            print(opcode.getMicroOps(this, pc), 10);
        }

        // Returns the whole instruction length, opcode byte included, which dump adds to its pc.
        return opcode.disassemble(this, pc);
    }

    /*
     * Code stream access
     */

    int codeI1 (int pc)
    {
        // Sign-extends, so byte 0xFF reads as -1.
        return code[pc];
    }

    int codeU1 (int pc)
    {
        // Zero-extends, so byte 0xFF reads as 255.
        return code[pc] & 0xff;
    }

    int codeI2 (int pc)
    {
        // Little-endian. Only the high byte is read signed, which sign-extends the result; for
        // example, bytes FE FF give (-1 << 8) | 0xFE = -2.
        return (codeI1(pc + 1) << 8) | codeU1(pc);
    }

    int codeU2 (int pc)
    {
        // Little-endian and unsigned in both bytes, so FE FF gives 65534.
        return (codeU1(pc + 1) << 8) | codeU1(pc);
    }

    int codeI4 (int pc)
    {
        // Little-endian signed 32-bit value built from two halves. The signed upper half supplies
        // the sign, and the unsigned lower half keeps its bits from spilling into the upper ones.
        return (codeI2(pc + 2) << 16) | codeU2(pc);
    }

    long codeU4 (int pc)
    {
        // The same bytes as codeI4 but widened to long before shifting, so FF FF FF FF gives
        // 4294967295 instead of -1.
        return ((long) codeU2(pc + 2) << 16) | codeU2(pc);
    }

    /*
     * Registers
     */

    String registerName (int r)
    {
        // The 3-bit register numbers of 32-bit x86 encodings. Any value outside 0 to 7 throws
        // Error.
        switch (r) {
        case 0:  return "eax";
        case 1:  return "ecx";
        case 2:  return "edx";
        case 3:  return "ebx";
        case 4:  return "esp";
        case 5:  return "ebp";
        case 6:  return "esi";
        case 7:  return "edi";
        }

        throw new Error("bad register number: " + r);
    }

    String byteRegisterName (int r)
    {
        // In 8-bit encodings, numbers 4 to 7 name the high bytes of the first four registers
        // rather than esp to edi.
        switch (r) {
        case 0:  return "al";
        case 1:  return "cl";
        case 2:  return "dl";
        case 3:  return "bl";
        case 4:  return "ah";
        case 5:  return "ch";
        case 6:  return "dh";
        case 7:  return "bh";
        }

        throw new Error("bad register number: " + r);
    }

    void printRegister (int r)
    {
        print(registerName(r));
    }

    void printModRMRegister (int pc)
    {
        // The reg field is bits 5 to 3 of the ModR/M byte at pc. For example, 0xD8 is binary 11
        // 011 000, giving register 3, ebx.
        print(registerName( codeU1(pc) >> 3 & 7 ));
    }

    /*
     * Disassembler generator
     */

    int printModRMAddress (int pcBase)
    {
        // pcBase is the offset of the ModR/M byte. The method returns the number of bytes used by
        // ModR/M, any SIB byte and any displacement. For example, 0x45 followed by 0xF8 prints
        // "(ebp-8)" and returns 2.
        int pc = pcBase;
        int modrm = codeU1(pc++);

        int mod   = modrm >> 6 & 3;
        int rm    = modrm & 7;

        // mod 3 names a register directly, with no parentheses and no further bytes.
        if (mod == 3) {
            // register access
            printRegister(rm);
            return 1;
        }

        // mod 0 with rm 5 is a bare 32-bit address after the ModR/M byte, so 1 + 4 = 5 bytes are
        // used.
        if (mod == 0 && rm == 5) {
            // displacement
            print("(" + getAbsoluteAddressAt(pc) + ")");
            return 5;
        }

        int scale = 0;
        int index = 0;

        // rm 4 means a SIB byte follows. Its top two bits give the scale power, the next three the
        // index register, and the low three the base.
        if (rm == 4) {
            int sib = codeU1(pc++);

            scale = 1 << (sib >> 6 & 3);
            index = sib >> 3 & 7;
            rm    = sib & 7;

            if (mod == 0 && rm == 5) {
                // A base of 5 under mod 0 means no base register, and -1 stops the base from being
                // printed below.
                rm = -1;
            }

            if (index == 4) {
                // Index 4 means no index register, so a zero scale suppresses the index term.
                scale = 0;
            }
        }

        // Tracks whether a term has been printed yet, so "+" appears only between terms.
        boolean first = true;

        print("(");

        if (rm >= 0) {
            first = false;
            printRegister(rm);
        }

        if (scale != 0) {
            if (first) {
                first = false;
            } else {
                print("+");
            }

            // For example, SIB 0x88 (binary 10 001 000) with base eax prints "eax+ecx*4".
            print(registerName(index) + "*" + scale);
        }

        if (mod == 1) {
            // mod 1 adds a signed 8-bit displacement. A negative value prints its own minus sign,
            // so "+" is added only for values of zero or more.
            int n = codeI1(pc++);

            if (first) {
                first = false;
            } else if (n >= 0) {
                print("+");
            }

            out.print(n);
        } else if (mod == 2) {
            if (first) {
                first = false;
            } else if (codeI4(pc) >= 0) {
                print("+");
            }

            // The 32-bit displacement goes through fixup lookup, so a fixup here prints a name.
            // The sign test above uses the raw value.
            printAbsoluteAddressAt(pc);
            pc += 4;
        }

        print(")");

        // The difference covers every byte consumed after pcBase, including the ModR/M byte
        // itself.
        return pc - pcBase;
    }

    /**
     * Pairing labels for the pipes column: the first character is the U pipe and the second the V
     * pipe, with '-' where pairing is not possible.
     */
    private static final String
    NP = "--", // Not pairable
    PU = "u-", // Pairable with U only
    PV = "-v", // Pairable with V only
    UV = "uv"; // Pairable with U and V

    /**
     * Indexed by the ModR/M reg field for opcodes 0x81 and 0x83.
     */
    private static String[] subopcodeGroup1 = {
        "add", "or", "adc", "sbb", "and", "sub", "xor", "cmp"
    };

    /**
     * Parallel to subopcodeGroup1 and indexed by the same reg field.
     */
    private static String[] pairingsGroup1  = {
        UV, UV, PU, PU, UV, UV, UV, UV,
    };

    /**
     * Shift and rotate names indexed by the reg field, shared by 0xC0, 0xC1 and 0xD3.
     */
    private static String[] subopcodeGroup2 = {
        "rol", "ror", "rcl", "rcr", "shl", "shr", null, "sar"
    };

    /**
     * Used by 0xFE, with the reg field as the index.
     */
    private static String[] subopcodeGroup4 = {
        "incb", "decb", null, null, null, null, null, null
    };

    /**
     * Parallel to subopcodeGroup4.
     */
    private static String[] pairingsGroup4  = {
        UV, UV, null, null, null, null, null, null
    };

    /**
     * Used by 0xFF, with the reg field as the index.
     */
    private static String [] subopcodeGroup5 = {
        "incl", "decl", "call", "call -- ?", "jmp", "jmp -- ?", "push", null
    };

    /**
     * Parallel to subopcodeGroup5.
     */
    private static String [] pairingsGroup5  = {
        UV, UV, NP, NP, NP, NP, NP, null
    };

    /**
     * Used by 0xF7, with the reg field as the index.
     */
    private static String [] subopcodeGroup6 =
    {
        "test", null, "not", "neg", null, null, "div", "idiv"
    };

    /**
     * Parallel to subopcodeGroup6.
     */
    private static String [] pairingsGroup6  = {
        null, null, null, null, null, null, null, "--"
    };

    /**
     * One decoder per table slot. disassemble prints getName and a space, then calls printOperands
     * with pc at the opcode byte. printOperands returns how many bytes follow that opcode byte,
     * and disassemble adds one. For example, 89 C3 prints "movl ebx, eax" and returns 2.
     */
    abstract static class Opcode
    {
        private String name;

        Opcode (String name)
        {
            this.name = name;
        }

        Opcode (String name, String pairing)
        {
            this.name = name;
            // Field initializers run before the constructor body, so this assignment replaces the
            // "?" default even when the argument is null.
            this.pairing = pairing;
        }

        /**
         * Kept only by subclasses that call the name-only constructor, such as PrefixOpcode and
         * Imm16Opcode.
         */
        protected String pairing = "?";

        String getName (CodeStreamDumper dumper, int pc)
        {
            return name;
        }

        int disassemble (CodeStreamDumper dumper, int pc)
        {
            dumper.print(getName(dumper, pc) + " ");
            // The +1 accounts for the opcode byte itself, which printOperands does not count.
            return printOperands(dumper, pc) + 1;
        }

        abstract int printOperands (CodeStreamDumper dumper, int pc);

        String getPairing (CodeStreamDumper dumper, int pc)
        {
            return pairing;
        }

        String getMicroOps (CodeStreamDumper dumper, int pc)
        {
            return "?";
        }

    }

    /**
     * Handles the 0x0F escape by passing pc + 1 to the inner opcode, so the inner decoder treats
     * the second byte as its own opcode. For example, 0F 84 with a 4-byte displacement gives 1 + 4
     * from LongJumpOpcode, plus 1 for the escape: 6 bytes.
     */
    static class TwoByteOpcode extends Opcode
    {
        Opcode[] opcodes;

        TwoByteOpcode (Opcode[] opcodes)
        {
            // Has no name of its own. getName and disassemble always take the name from the inner
            // table.
            super(null);
            this.opcodes = opcodes;
        }

        String getName (CodeStreamDumper dumper, int pc)
        {
            return opcodes[ dumper.codeU1(pc + 1) ].getName(dumper, pc + 1);
        }

        int disassemble (CodeStreamDumper dumper, int pc)
        {
            Opcode opcode = opcodes[ dumper.codeU1(pc + 1) ];

            if (opcode == null) {
                dumper.print("???\t// opcode: " + Integer.toHexString( dumper.codeU1(pc) )
                             + " " + Integer.toHexString( dumper.codeU1(pc + 1)));
                // Both the escape byte and the unknown second byte are consumed.
                return 2;
            }

            // The extra 1 counts the 0x0F byte, which the inner opcode does not see.
            return opcode.disassemble(dumper, pc + 1) + 1;
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            // disassemble is overridden above and never reaches this method.
            throw new Error("printOperands called directly for TwoByteOpcode");
        }

        String getPairing (CodeStreamDumper dumper, int pc)
        {
            return opcodes[ dumper.codeU1(pc + 1) ].getPairing(dumper, pc + 1);
        }

        String getMicroOps (CodeStreamDumper dumper, int pc)
        {
            return opcodes[ dumper.codeU1(pc + 1) ].getMicroOps(dumper, pc + 1);
        }
    }

    /**
     * The instruction is the opcode byte alone.
     */
    static class NullaryOpcode extends Opcode
    {
        NullaryOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            return 0;
        }
    }

    /**
     * Prints the prefix name and then decodes the next instruction on the same line. The length is
     * 1 plus that instruction's length; for example, 66 89 C3 gives "o16 movl ebx, eax" and 3
     * bytes.
     */
    static class PrefixOpcode extends Opcode
    {
        PrefixOpcode (String name)
        {
            super(name);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            // Goes through the dumper's full disassemble, so with pipes or uops set the inner
            // instruction's columns are printed in the middle of this line too.
            return dumper.disassemble(pc + 1);
        }
    }

    /**
     * The register number is the low three bits of the opcode byte itself. For example, 0x53
     * prints "pushl ebx" and uses no further bytes.
     */
    static class SingleByteRegisterOpcode extends Opcode
    {
        SingleByteRegisterOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.printRegister(dumper.codeU1(pc) & 7);
            return 0;
        }
    }

    /**
     * Each instance is shared by the eight table slots of its opcode range, since the register
     * comes from the opcode byte when decoding.
     */
    private static Opcode
    incRegister  = new SingleByteRegisterOpcode("incl", UV),
    decRegister  = new SingleByteRegisterOpcode("decl", UV),
    pushRegister = new SingleByteRegisterOpcode("pushl", UV),
    popRegister  = new SingleByteRegisterOpcode("popl", UV),

    xchgRegister = new SingleByteRegisterOpcode("xchgl eax, ", NP),
    bswapRegister= new SingleByteRegisterOpcode("bswap", NP);

    /**
     * A 4-byte immediate follows the opcode. It is printed through fixup lookup, so a fixup there
     * shows its name after '$'.
     */
    static class ImmediateOpcode extends Opcode
    {
        ImmediateOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.print("$");
            dumper.printAbsoluteAddressAt(pc + 1);
            return 4;
        }
    }

    /**
     * The signed 8-bit immediate prints in decimal. For example, 6A FF prints "push $-1".
     */
    static class ImmediateByteOpcode extends Opcode
    {
        ImmediateByteOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.print("$" + dumper.codeI1(pc + 1));
            return 1;
        }

    }

    /**
     * Opcode 0xC7: the 4-byte immediate follows the ModR/M address bytes, so its offset depends on
     * the address length.
     */
    static class MoveImmediateOpcode extends Opcode
    {
        MoveImmediateOpcode ()
        {
            super("movl", UV);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", $");
            dumper.printAbsoluteAddressAt(pc + len + 1);
            return len + 4;
        }
    }

    private static Opcode moveImmediate = new MoveImmediateOpcode();

    /**
     * Opcode 0xC6: one signed immediate byte follows the address bytes.
     */
    static class MoveImmediateByteOpcode extends Opcode
    {
        MoveImmediateByteOpcode ()
        {
            super("movb", UV);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", $" + dumper.codeI1(pc + len + 1));
            return len + 1;
        }
    }

    private static Opcode moveImmediateByte = new MoveImmediateByteOpcode();

    /**
     * The register is in the opcode's low three bits, and the 4-byte immediate starts right after
     * the opcode.
     */
    static class MoveImmediateRegisterOpcode extends Opcode
    {
        MoveImmediateRegisterOpcode ()
        {
            super("movl", UV);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.printRegister(dumper.codeU1(pc) & 7);
            dumper.print(", $");
            dumper.printAbsoluteAddressAt(pc + 1);
            return 4;
        }
    }

    private static Opcode
    moveImmediateRegister     = new MoveImmediateRegisterOpcode();

    /**
     * The register is in the opcode's low three bits. The immediate is read unsigned and printed
     * without '$', so B1 FF prints "movb cl, 255".
     */
    static class MoveImmediateByteRegisterOpcode extends Opcode
    {
        MoveImmediateByteRegisterOpcode ()
        {
            super("movb", UV);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.print(dumper.byteRegisterName(dumper.codeU1(pc) & 7) + ", "
                         + dumper.codeU1(pc + 1));
            return 1;
        }
    }

    private static Opcode
    moveImmediateByteRegister = new MoveImmediateByteRegisterOpcode();

    /**
     * Prints the ModR/M reg field first and the address second. The operand length is the address
     * length alone.
     */
    static class RegisterAddressOpcode extends Opcode
    {
        RegisterAddressOpcode (String name)
        {
            // Passing null makes the inherited constructor overwrite the "?" default, so
            // getPairing below maps null back to "?".
            super(name, null);
        }

        RegisterAddressOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.printModRMRegister(pc + 1);
            dumper.print(", ");
            return dumper.printModRMAddress(pc + 1);
        }

        String getPairing (CodeStreamDumper dumper, int pc)
        {
            if (pairing != null) {
                return pairing;
            } else {
                return "?";
            }
        }
    }

    /**
     * Used for 0x6B, which prints "$imm8, reg, address". For example, 6B C0 0A prints "imul $10,
     * eax, eax" and uses 3 bytes.
     */
    static class RegisterRegisterByteOpcode extends Opcode
    {
        RegisterRegisterByteOpcode (String name)
        {
            super(name, null);
        }

        RegisterRegisterByteOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            // The signed imm8 follows the address bytes (ModR/M, any SIB byte and displacement),
            // whose length is measured by printing the address to nowhere.
            PrintStream out = dumper.out;
            dumper.out = new PrintStream(new ByteArrayOutputStream());
            int len = dumper.printModRMAddress(pc + 1);
            // The real stream must be restored before printing, or the rest of the instruction
            // would disappear into the discard buffer.
            dumper.out = out;
            dumper.print("$" + dumper.codeI1(pc + len + 1) + ", ");
            dumper.printModRMRegister(pc + 1);
            dumper.print(", ");
            // The address is printed a second time, now to the real output, after the register.
            dumper.printModRMAddress(pc + 1);
            // The address bytes plus one immediate byte.
            return len + 1;
        }

        String getPairing (CodeStreamDumper dumper, int pc)
        {
            if (pairing != null) {
                return pairing;
            } else {
                return "?";
            }
        }
    }

    /**
     * Prints the address first and the ModR/M register second, as used by the stores, tests and
     * exchanges in the table.
     */
    static class AddressRegisterOpcode extends Opcode
    {
        AddressRegisterOpcode (String name)
        {
            super(name, null);
        }

        AddressRegisterOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", ");
            dumper.printModRMRegister(pc + 1);
            return len;
        }

        String getPairing (CodeStreamDumper dumper, int pc)
        {
            if (pairing != null) {
                return pairing;
            } else {
                return "?";
            }
        }
    }

    /**
     * Used for 0xC0 and 0xC1: the reg field picks the shift, the suffix gives the operand size,
     * and an unsigned count byte follows the address. For example, C1 E0 04 prints "shll eax, 4"
     * and uses 3 bytes.
     */
    static class AddressByteImmediateOpcode extends Opcode
    {
        String[] names;
        String   suffix;

        AddressByteImmediateOpcode (String[] names, String suffix)
        {
            super(null);
            this.names  = names;
            this.suffix = suffix;
        }

        String getName (CodeStreamDumper dumper, int pc)
        {
            return names[ dumper.codeU1(pc + 1) >> 3 & 7 ] + suffix;
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", " + dumper.codeU1(pc + len + 1));
            return len + 1;
        }

        String getPairing (CodeStreamDumper dumper, int pc)
        {
            // The same label whatever shift the reg field selects.
            return PU;
        }
    }

    /**
     * The reg field picks the operation and the address is the only operand printed. Both the name
     * and the pairing come from parallel arrays.
     */
    static class UnaryOpcode extends Opcode
    {
        String[] names;
        String[] pairings;

        UnaryOpcode (String[] names, String[] pairings)
        {
            // The null pairing is never read here, because getPairing below reads the pairings
            // array instead.
            super(null, null);
            this.names    = names;
            this.pairings = pairings;
        }

        String getName (CodeStreamDumper dumper, int pc)
        {
            return names[ dumper.codeU1(pc + 1) >> 3 & 7 ];
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            return dumper.printModRMAddress(pc + 1);
        }

        String getPairing (CodeStreamDumper dumper, int pc)
        {
            return pairings[ dumper.codeU1(pc + 1) >> 3 & 7 ];
        }
    }

    /**
     * Used for 0x83: the reg field picks the operation, an "l" suffix is added, and a signed
     * immediate byte follows the address. For example, 83 EC 10 prints "subl esp, 16" in 3 bytes.
     */
    static class Imm8Opcode extends Opcode
    {
        String[] names;
        String[] pairings;

        Imm8Opcode (String[] names, String[] pairings)
        {
            super(null);
            this.names    = names;
            this.pairings = pairings;
        }

        String getName (CodeStreamDumper dumper, int pc)
        {
            return names[ dumper.codeU1(pc + 1) >> 3 & 7 ] + "l";
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", " + dumper.codeI1(pc + len + 1));
            return len + 1;
        }

        String getPairing (CodeStreamDumper dumper, int pc)
        {
            return pairings[ dumper.codeU1(pc + 1) >> 3 & 7 ];
        }
    }

    /**
     * Used for 0x81. It keeps the name and pairing lookup but reads a 4-byte immediate after the
     * address.
     */
    static class Imm32Opcode extends Imm8Opcode
    {
        Imm32Opcode (String[] names, String[] pairings)
        {
            super(names, pairings);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            int len = dumper.printModRMAddress(pc + 1);
            // Printed in decimal straight from the code bytes, without fixup lookup.
            dumper.print(", " + dumper.codeI4(pc + len + 1));
            return len + 4;
        }
    }

    /**
     * Opcodes whose 4-byte immediate applies to eax, with no ModR/M byte.
     */
    static class AccumulatorImmediateOpcode extends Opcode
    {
        AccumulatorImmediateOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.print("eax, " + dumper.codeI4(pc + 1));
            return 4;
        }
    }

    /**
     * A signed 16-bit operand follows the opcode. Built with the name-only constructor, so its
     * pairing is the "?" default.
     */
    static class Imm16Opcode extends Opcode
    {
        Imm16Opcode (String name)
        {
            super(name);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.print(String.valueOf(dumper.codeI2(pc + 1)));
            return 2;
        }
    }

    /**
     * A signed 8-bit immediate applied to al, with no ModR/M byte.
     */
    static class ByteAccumulatorImmediateOpcode extends Opcode
    {
        ByteAccumulatorImmediateOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.print("al, " + dumper.codeI1(pc + 1));
            return 1;
        }
    }

    /**
     * The target is the offset after this 2-byte instruction plus the signed displacement byte.
     * For example, EB FE at offset 20 prints 20 + 2 - 2 = 20, a jump to itself.
     */
    static class ShortJumpOpcode extends Opcode
    {
        ShortJumpOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.print(String.valueOf(pc + 2 + dumper.codeI1(pc + 1)));
            return 1;
        }
    }

    /**
     * The 4-byte displacement at pc + 1 is resolved by printRelativeJumpTarget, so a fixup there
     * prints a symbol name in place of a computed offset.
     */
    static class LongJumpOpcode extends Opcode
    {
        LongJumpOpcode (String name, String pairing)
        {
            super(name, pairing);
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            dumper.printRelativeJumpTarget(pc + 1);
            return 4;
        }
    }

    /**
     * Covers opcodes 0xD8 to 0xDF. Built with an empty name, so disassemble prints only a space,
     * and the real mnemonic is chosen inside printOperands.
     */
    static class FPLoadStore extends Opcode
    {
        /**
         * The memory forms of 0xD8-0xDF, by opcode byte and the reg field of the ModR/M byte.
         */
        private static String[][] memoryNames = {
            /* d8 */ { "fadds", "fmuls", "fcoms", "fcomps", "fsubs", "fsubrs", "fdivs", "fdivrs" },
            /* d9 */ { "flds", null, "fsts", "fstps", "fldenv", "fldcw", "fnstenv", "fnstcw" },
            /* da */ { "fiaddl", "fimull", "ficoml", "ficompl", "fisubl", "fisubrl", "fidivl", "fidivrl" },
            /* db */ { "fildl", null, "fistl", "fistpl", null, "fldt", null, "fstpt" },
            /* dc */ { "faddl", "fmull", "fcoml", "fcompl", "fsubl", "fsubrl", "fdivl", "fdivrl" },
            /* dd */ { "fldl", null, "fstl", "fstpl", "frstor", null, "fnsave", "fnstsw" },
            /* de */ { "fiadds", "fimuls", "ficoms", "ficomps", "fisubs", "fisubrs", "fidivs", "fidivrs" },
            /* df */ { "filds", null, "fists", "fistps", "fbld", "fildll", "fbstp", "fistpll" }
        };

        FPLoadStore (String name, String pairing)
        {
            super(name, pairing);
        }
        int printOperands (CodeStreamDumper dumper, int pc)
        {
            int paramByte;
            // The byte after the FP opcode, read as a ModR/M byte.
            paramByte = dumper.codeU1(pc + 1);
            // A ModR/M byte below 0xC0 names memory: the operation comes from the opcode byte and
            // the reg field, and the address bytes follow.
            if (paramByte < 0xc0) {
                // The row is the opcode minus 0xD8 and the column the reg field. For example, DD
                // 45 F8 gives row 5, column 0, "fldl", followed by "(ebp-8)".
                String name = memoryNames[dumper.codeU1(pc) - 0xd8][paramByte >> 3 & 7];
                dumper.print((name == null ? "Unknown FP load/store " + Integer.toHexString(paramByte)
                              : name) + " ");
                // Memory forms are as long as their address, so the instruction ends after the
                // address bytes.
                return dumper.printModRMAddress(pc + 1);
            }
            // The register forms are one byte after the opcode, recognised or not.
            if (paramByte == 0xee) {
                dumper.print("fldz");
            } else if (paramByte == 0xe0 && dumper.codeU1(pc) == 0xdf) {
                // DF E0 is tested before the general E0 case, so it gets its own mnemonic.
                dumper.print("fnstsw ax");
            } else if (paramByte == 0xe0) {
                dumper.print("fpneg");
            } else if (paramByte == 0xf5) {
                dumper.print("fprem");
            } else if (paramByte == 0xe8) {
                dumper.print("fld1");
            } else if (paramByte == 0xd9 && dumper.codeU1(pc) == 0xde) {
                dumper.print("fcompp");
            } else if ((paramByte & 0xf8) == 0xd8 && dumper.codeU1(pc) == 0xdd) {
                // DD D8+i stores to stack register i. For example, DD D9 prints "fstp st(1)".
                dumper.print("fstp st(" + (paramByte & 7) + ")");
            } else if ((paramByte & 0xf8) == 0xc0 && dumper.codeU1(pc) == 0xd9) {
                // D9 C0+i loads stack register i. For example, D9 C2 prints "fld st(2)".
                dumper.print("fld st(" + (paramByte & 7) + ")");
            } else if (dumper.codeU1(pc) == 0xd8) {
                // st(0) op st(i): the operation is the reg field, as in the memory forms
                String name = memoryNames[0][paramByte >> 3 & 7];
                // Drops the final size letter of the memory mnemonic. For example, D8 C1 turns
                // "fadds" into "fadd st, st(1)".
                dumper.print(name.substring(0, name.length() - 1) + " st, st(" + (paramByte & 7) + ")");
            } else {
                dumper.print("Unknown FP load/store " + Integer.toHexString(paramByte));
            }

            // Register forms are a single byte after the opcode, whether recognised or not.
            return 1;
        }
    }

    /**
     * Shifts by CL (0xD3): the reg field selects the shift, as for 0xC1.
     */
    static class ShiftByCLOpcode extends Opcode
    {
        /**
         * The mnemonic comes from the reg field when decoding, so the name passed up is null and
         * the pairing is fixed.
         */
        ShiftByCLOpcode ()
        {
            super(null, PU);
        }

        String getName (CodeStreamDumper dumper, int pc)
        {
            return subopcodeGroup2[ dumper.codeU1(pc + 1) >> 3 & 7 ] + "l";
        }

        int printOperands (CodeStreamDumper dumper, int pc)
        {
            int len = dumper.printModRMAddress(pc + 1);
            dumper.print(", cl");
            // CL is implicit in the opcode, so only the address bytes are counted.
            return len;
        }
    }

    /**
     * Indexed by the byte after 0x0F. A null slot makes TwoByteOpcode print "???" and consume both
     * bytes.
     */
    private static Opcode[] opcodes0F =
    {
        /* 0x00 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0x10 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0x20 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0x30 */ null, new NullaryOpcode("rdtsc", NP), new NullaryOpcode("rdmsr", NP), null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0x40 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0x50 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0x60 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0x70 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0x80 */
        new LongJumpOpcode("jo", "-v"), new LongJumpOpcode("jno", "-v"),
        new LongJumpOpcode("jb", "-v"), new LongJumpOpcode("jae", "-v"),
        new LongJumpOpcode("je", "-v"), new LongJumpOpcode("jne", "-v"),
        new LongJumpOpcode("jbe", "-v"), new LongJumpOpcode("ja", "-v"),
        new LongJumpOpcode("js", "-v"), new LongJumpOpcode("jns", "-v"),
        new LongJumpOpcode("jp", "-v"), new LongJumpOpcode("jnp", "-v"),
        new LongJumpOpcode("jl", "-v"), new LongJumpOpcode("jge", "-v"),
        new LongJumpOpcode("jle", "-v"), new LongJumpOpcode("jg", "-v"),
        /* 0x90 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0xa0 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, new RegisterAddressOpcode("imul"),
        /* 0xb0 */ null, null, null, null,
        null, null,
        new RegisterAddressOpcode("movzbl"),
        new RegisterAddressOpcode("movzwl"),
        null, null, null, null,
        null, null, null, null,
        /* 0xc0 */ null, null, null, null,
        null, null, null, null,
        bswapRegister, bswapRegister,
        bswapRegister, bswapRegister,
        bswapRegister, bswapRegister,
        bswapRegister, bswapRegister,
        /* 0xd0 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0xe0 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0xf0 */ null, null, null, null,
        null, null, null, null,
        null, null, null, null,
        null, null, null, null
    };

    /**
     * 256 entries indexed by the first instruction byte. A null slot prints "???" and advances one
     * byte.
     */
    private static Opcode[] opcodes =
    {
        /* 0x00 */ new AddressRegisterOpcode("addb", UV),
        /* 0x01 */ new AddressRegisterOpcode("addl", UV),
        /* 0x02 */ new RegisterAddressOpcode("addb", UV),
        /* 0x03 */ new RegisterAddressOpcode("addl", UV),
        /* 0x04 */ new ByteAccumulatorImmediateOpcode("addb", UV),
        /* 0x05 */ new AccumulatorImmediateOpcode("addl", UV),
        /* 0x06 */ new NullaryOpcode("push es", NP),
        /* 0x07 */ new NullaryOpcode("pop es", NP),
        /* 0x08 */ new AddressRegisterOpcode("orb", UV),
        /* 0x09 */ new AddressRegisterOpcode("orl", UV),
        /* 0x0a */ new RegisterAddressOpcode("orb", UV),
        /* 0x0b */ new RegisterAddressOpcode("orl", UV),
        /* 0x0c */ new ByteAccumulatorImmediateOpcode("orb", UV),
        /* 0x0d */ new AccumulatorImmediateOpcode("orl", UV),
        /* 0x0e */ new NullaryOpcode("push cs", NP),
        /* 0x0f */ new TwoByteOpcode(opcodes0F),
        /* 0x10 */ new AddressRegisterOpcode("adcb", PU),
        /* 0x11 */ new AddressRegisterOpcode("adcl", PU),
        /* 0x12 */ new RegisterAddressOpcode("adcb", PU),
        /* 0x13 */ new RegisterAddressOpcode("adcl", PU),
        /* 0x14 */ new ByteAccumulatorImmediateOpcode("adcb", PU),
        /* 0x15 */ new AccumulatorImmediateOpcode("adcl", PU),
        /* 0x16 */ new NullaryOpcode("push ss", NP),
        /* 0x17 */ new NullaryOpcode("pop ss", NP),
        /* 0x18 */ new AddressRegisterOpcode("sbbb", PU),
        /* 0x19 */ new AddressRegisterOpcode("sbbl", PU),
        /* 0x1a */ new RegisterAddressOpcode("sbbb", PU),
        /* 0x1b */ new RegisterAddressOpcode("sbbl", PU),
        /* 0x1c */ new ByteAccumulatorImmediateOpcode("sbbb", PU),
        /* 0x1d */ new AccumulatorImmediateOpcode("sbbl", PU),
        /* 0x1e */ new NullaryOpcode("push ds", NP),
        /* 0x1f */ new NullaryOpcode("pop ds", NP),
        /* 0x20 */ new AddressRegisterOpcode("andb", UV),
        /* 0x21 */ new AddressRegisterOpcode("andl", UV),
        /* 0x22 */ new RegisterAddressOpcode("andb", UV),
        /* 0x23 */ new RegisterAddressOpcode("andl", UV),
        /* 0x24 */ new ByteAccumulatorImmediateOpcode("andb", UV),
        /* 0x25 */ new AccumulatorImmediateOpcode("andl", UV),
        /* 0x26 */ null,
        /* 0x27 */ new NullaryOpcode("daa", NP),
        /* 0x28 */ new AddressRegisterOpcode("subb", UV),
        /* 0x29 */ new AddressRegisterOpcode("subl", UV),
        /* 0x2a */ new RegisterAddressOpcode("subb", UV),
        /* 0x2b */ new RegisterAddressOpcode("subl", UV),
        /* 0x2c */ new ByteAccumulatorImmediateOpcode("subb", UV),
        /* 0x2d */ new AccumulatorImmediateOpcode("subl", UV),
        /* 0x2e */ null,
        /* 0x2f */ null,
        /* 0x30 */ new AddressRegisterOpcode("xorb", UV),
        /* 0x31 */ new AddressRegisterOpcode("xorl", UV),
        /* 0x32 */ new RegisterAddressOpcode("xorb", UV),
        /* 0x33 */ new RegisterAddressOpcode("xorl", UV),
        /* 0x34 */ new ByteAccumulatorImmediateOpcode("xorb", UV),
        /* 0x35 */ new AccumulatorImmediateOpcode("xorl", UV),
        /* 0x36 */ null,
        /* 0x37 */ new NullaryOpcode("aaa", NP),
        /* 0x38 */ new AddressRegisterOpcode("cmpb", UV),
        /* 0x39 */ new AddressRegisterOpcode("cmpl", UV),
        /* 0x3a */ new RegisterAddressOpcode("cmpb", UV),
        /* 0x3b */ new RegisterAddressOpcode("cmpl", UV),
        /* 0x3c */ new ByteAccumulatorImmediateOpcode("cmpb", UV),
        /* 0x3d */ new AccumulatorImmediateOpcode("cmpl", UV),
        /* 0x3e */ null,
        /* 0x3f */ new NullaryOpcode("aas", NP),

        /* 0x40 */ incRegister,
        /* 0x41 */ incRegister,
        /* 0x42 */ incRegister,
        /* 0x43 */ incRegister,
        /* 0x44 */ incRegister,
        /* 0x45 */ incRegister,
        /* 0x46 */ incRegister,
        /* 0x47 */ incRegister,
        /* 0x48 */ decRegister,
        /* 0x49 */ decRegister,
        /* 0x4a */ decRegister,
        /* 0x4b */ decRegister,
        /* 0x4c */ decRegister,
        /* 0x4d */ decRegister,
        /* 0x4e */ decRegister,
        /* 0x4f */ decRegister,

        /* 0x50 */ pushRegister,
        /* 0x51 */ pushRegister,
        /* 0x52 */ pushRegister,
        /* 0x53 */ pushRegister,
        /* 0x54 */ pushRegister,
        /* 0x55 */ pushRegister,
        /* 0x56 */ pushRegister,
        /* 0x57 */ pushRegister,
        /* 0x58 */ popRegister,
        /* 0x59 */ popRegister,
        /* 0x5a */ popRegister,
        /* 0x5b */ popRegister,
        /* 0x5c */ popRegister,
        /* 0x5d */ popRegister,
        /* 0x5e */ popRegister,
        /* 0x5f */ popRegister,

        /* 0x60 */ new NullaryOpcode("pusha", NP),
        /* 0x61 */ new NullaryOpcode("popa", NP),
        /* 0x62 */ null, null,
        null, null,
        /* 0x66 */ new PrefixOpcode("o16"), null,
        /* 0x68 */ new ImmediateOpcode("push", UV),
        /* 0x69 */ null,
        /* 0x6a */ new ImmediateByteOpcode("push", UV),
        /* 0x6b */ new RegisterRegisterByteOpcode("imul", null),
        /* 0x6c */ null, null, null, null,
        /* 0x70 */ new ShortJumpOpcode("jo", "-v"),
        /* 0x71 */ new ShortJumpOpcode("jno", "-v"),
        /* 0x72 */ new ShortJumpOpcode("jb", "-v"),
        /* 0x73 */ new ShortJumpOpcode("jae", "-v"),
        /* 0x74 */ new ShortJumpOpcode("je", "-v"),
        /* 0x75 */ new ShortJumpOpcode("jne", "-v"),
        /* 0x76 */ new ShortJumpOpcode("jbe", "-v"),
        /* 0x77 */ new ShortJumpOpcode("ja", "-v"),
        /* 0x78 */ new ShortJumpOpcode("js", "-v"),
        /* 0x79 */ new ShortJumpOpcode("jns", "-v"),
        /* 0x7a */ new ShortJumpOpcode("jp", "-v"),
        /* 0x7b */ new ShortJumpOpcode("jnp", "-v"),
        /* 0x7c */ new ShortJumpOpcode("jl", "-v"),
        /* 0x7d */ new ShortJumpOpcode("jge", "-v"),
        /* 0x7e */ new ShortJumpOpcode("jle", "-v"),
        /* 0x7f */ new ShortJumpOpcode("jg", "-v"),
        /* 0x80 */ null,
        /* 0x81 */ new Imm32Opcode(subopcodeGroup1, pairingsGroup1),
        /* 0x82 */ null,
        /* 0x83 */ new Imm8Opcode(subopcodeGroup1, pairingsGroup1),
        /* 0x84 */ new AddressRegisterOpcode("testb", UV),
        /* 0x85 */ new AddressRegisterOpcode("testl", UV),
        /* 0x86 */ new AddressRegisterOpcode("xchgb", NP),
        /* 0x87 */ new AddressRegisterOpcode("xchgl", NP),
        /* 0x88 */ new AddressRegisterOpcode("movb", UV),
        /* 0x89 */ new AddressRegisterOpcode("movl", UV),
        /* 0x8a */ new RegisterAddressOpcode("movb", UV),
        /* 0x8b */ new RegisterAddressOpcode("movl", UV),
        /* 0x8c */ null,
        /* 0x8d */ new RegisterAddressOpcode("leal", UV),
        /* 0x8e */ null,
        /* 0x8f */ null,
        /* 0x90 */ new NullaryOpcode("nop", UV),
        /* 0x91 */ xchgRegister,
        /* 0x92 */ xchgRegister,
        /* 0x93 */ xchgRegister,
        /* 0x94 */ xchgRegister,
        /* 0x95 */ xchgRegister,
        /* 0x96 */ xchgRegister,
        /* 0x97 */ xchgRegister,
        /* 0x98 */ new NullaryOpcode("cwde", NP),
        /* 0x99 */ new NullaryOpcode("cdq", NP),
        /* 0x9a */ null,
        /* 0x9b */ new NullaryOpcode("wait", NP),
        /* 0x9c */ new NullaryOpcode("pushf", NP),
        /* 0x9d */ new NullaryOpcode("popf", NP),
        /* 0x9e */ new NullaryOpcode("sahf", NP),
        /* 0x9f */ new NullaryOpcode("lahf", NP),
        /* 0xa0 */ null, null,
        null, null,
        null, null,
        null, null,
        null, null, null, null,
        null, null, null, null,
        /* 0xb0 */ moveImmediateByteRegister,
        /* 0xb1 */ moveImmediateByteRegister,
        /* 0xb2 */ moveImmediateByteRegister,
        /* 0xb3 */ moveImmediateByteRegister,
        /* 0xb4 */ moveImmediateByteRegister,
        /* 0xb5 */ moveImmediateByteRegister,
        /* 0xb6 */ moveImmediateByteRegister,
        /* 0xb7 */ moveImmediateByteRegister,
        /* 0xb8 */ moveImmediateRegister,
        /* 0xb9 */ moveImmediateRegister,
        /* 0xba */ moveImmediateRegister,
        /* 0xbb */ moveImmediateRegister,
        /* 0xbc */ moveImmediateRegister,
        /* 0xbd */ moveImmediateRegister,
        /* 0xbe */ moveImmediateRegister,
        /* 0xbf */ moveImmediateRegister,
        /* 0xc0 */ new AddressByteImmediateOpcode(subopcodeGroup2, "b"),
        /* 0xc1 */ new AddressByteImmediateOpcode(subopcodeGroup2, "l"),
        /* 0xc2 */ new Imm16Opcode("ret"),
        /* 0xc3 */ new NullaryOpcode("ret", NP),
        /* 0xc4 */ null,
        /* 0xc5 */ null,
        /* 0xc6 */ moveImmediateByte,
        /* 0xc7 */ moveImmediate,
        /* 0xc8 */ null,
        /* 0xc9 */ new NullaryOpcode("leave", NP),
        /* 0xca */ new Imm16Opcode("ret-far"),
        /* 0xcb */ new NullaryOpcode("ret-far", NP),
        /* 0xcc */ new NullaryOpcode("int3", NP),
        /* 0xcd */ new ImmediateByteOpcode("int", NP),
        /* 0xce */ new NullaryOpcode("into", NP),
        /* 0xcf */ new NullaryOpcode("iret", NP),
        /* 0xd0 */ null,
        /* 0xd1 */ null,
        /* 0xd2 */ null,
        /* 0xd3 */ new ShiftByCLOpcode(),
        /* 0xd4 */ new NullaryOpcode("aam", NP),
        /* 0xd5 */ new NullaryOpcode("aad", NP),
        /* 0xd6 */ null,
        /* 0xd7 */ null,
        /* 0xd8 */ new FPLoadStore("", null),
        /* 0xd9 */ new FPLoadStore("", null),
        /* 0xda */ new FPLoadStore("", null), new FPLoadStore("", null), new FPLoadStore("", null),
        /* 0xdd */ new FPLoadStore("", null),
        /* 0xde */ new FPLoadStore("", null), new FPLoadStore("", null),
        /* 0xe0 */ new ShortJumpOpcode("loopn", NP),
        /* 0xe1 */ new ShortJumpOpcode("loope", NP),
        /* 0xe2 */ new ShortJumpOpcode("loop", NP),
        /* 0xe3 */ new ShortJumpOpcode("jeczx", NP),
        /* 0xe4 */ null, null, null, null,
        /* 0xe8 */ new LongJumpOpcode("call", "-v"),
        /* 0xe9 */ new LongJumpOpcode("jmp", "-v"),
        /* 0xea */ null,
        /* 0xeb */ new ShortJumpOpcode("jmp", "-v"),
        /* 0xec */ null, null,
        /* 0xee */ null, null,
        /* 0xf0 */ new PrefixOpcode("lock"),
        /* 0xf1 */ null,
        /* 0xf2 */ new PrefixOpcode("repne"),
        /* 0xf3 */ new PrefixOpcode("rep"),
        /* 0xf4 */ new NullaryOpcode("hlt", NP),
        /* 0xf5 */ new NullaryOpcode("cmc", NP),
        /* 0xf6 */ null,
        /* 0xf7 */ new UnaryOpcode(subopcodeGroup6, pairingsGroup6),
        /* 0xf8 */ new NullaryOpcode("clc", NP),
        /* 0xf9 */ new NullaryOpcode("stc", NP),
        /* 0xfa */ new NullaryOpcode("cli", NP),
        /* 0xfb */ new NullaryOpcode("sti", NP),
        /* 0xfc */ new NullaryOpcode("cld", NP),
        /* 0xfd */ new NullaryOpcode("std", NP),
        /* 0xfe */ new UnaryOpcode(subopcodeGroup4, pairingsGroup4),
        /* 0xff */ new UnaryOpcode(subopcodeGroup5, pairingsGroup5),

    };

    /*
     * Bootblock fixup tags
     */

    /* replace this jump table entry with a call to the indicated function */
    private static FixupCall[] linkVectorFixups =
    {
        /* 0x00 index 0    */    new FixupCall("&JavaVersion"),
        /* 0x01 index 1    */    new FixupCall("&InitializeForCompiler"),
        /* 0x02 index 2    */    new FixupCall("&invokeCompiledMethod"),
        /* 0x03 index 3    */    new FixupCall("&CompiledCodeSignalHandler"),
        /* 0x04 index 4    */    new FixupCall("&CompilerFreeClass"),
        /* 0x05 index 5    */    new FixupCall("&CompilerCompileClass"),
        /* 0x06 index 6    */    new FixupCall("&CompilerCompileClasses"),
        /* 0x07 index 7    */    new FixupCall("&CompilerEnable"),
        /* 0x08 index 8    */    new FixupCall("&CompilerDisable"),
        /* 0x09 index 9    */    new FixupCall("&ReadInCompiledCode"),
        /* 0x0a index 10   */    new FixupCall("&PCinCompiledCode"),
        /* 0x0b index 11   */    new FixupCall("&CompiledCodePC"),
        /* 0x0c index 12   */    new FixupCall("&CompiledCodeAttribute"),
        /* 0x0d index 13   */    new FixupCall("&UseLosslessQuickOpcodes"),
        /* 0x0e index 14   */    new FixupCall("malloc"),
        /* 0x0f index 15   */    new FixupCall("calloc"),
        /* 0x10 index 16   */    new FixupCall("realloc"),
        /* 0x11 index 17   */    new FixupCall("free"),
        /* 0x12 index 18   */    new FixupCall("&binclasses"),
        /* 0x13 index 19   */    new FixupCall("nbinclasses"),
        /* 0x14 index 20   */    new FixupCall("lock_classes"),
        /* 0x15 index 21   */    new FixupCall("unlock_classes"),
        /* 0x16 index 22   */    new FixupCall("&classJavaLangClass"),
        /* 0x17 index 23   */    new FixupCall("&classJavaLangObject"),
        /* 0x18 index 24   */    new FixupCall("&classJavaLangString"),
        /* 0x19 index 25   */    new FixupCall("&classJavaLangThrowable"),
        /* 0x1a index 26   */    new FixupCall("&classJavaLangException"),
        /* 0x1b index 27   */    new FixupCall("&classJavaLangRuntimeException"),
        /* 0x1c index 28   */    new FixupCall("&interfaceJavaLangCloneable"),
        /* 0x1d index 29   */    new FixupCall("EE"),
        /* 0x1e index 30   */    new FixupCall("SignalError"),
        /* 0x1f index 31   */    new FixupCall("exceptionInternalObject"),
        /* 0x20 index 32   */    new FixupCall("GetClassConstantClassName"),
        /* 0x21 index 33   */    new FixupCall("ResolveClassConstant"),
        /* 0x22 index 34   */    new FixupCall("ResolveClassConstantFromClass"),
        /* 0x23 index 35   */    new FixupCall("VerifyClassAccess"),
        /* 0x24 index 36   */    new FixupCall("FindClass"),
        /* 0x25 index 37   */    new FixupCall("FindClassFromClass"),
        /* 0x26 index 38   */    new FixupCall("dynoLink"),
        /* 0x27 index 39   */    new FixupCall("do_execute_java_method_vararg"),
        /* 0x28 index 40   */    new FixupCall("is_subclass_of"),
        /* 0x29 index 41   */    new FixupCall("invokeJavaMethod"),
        /* 0x2a index 42   */    new FixupCall("invokeSynchronizedJavaMethod"),
        /* 0x2b index 43   */    new FixupCall("invokeAbstractMethod"),
        /* 0x2c index 44   */    new FixupCall("invokeLazyJDKMethod"),
        /* 0x2d index 45   */    new FixupCall("invokeSynchronizedJDKMethod"),
        /* 0x2e index 46   */    new FixupCall("invokeCompiledMethod"),
        /* 0x2f index 47   */    new FixupCall("monitorEnter"),
        /* 0x30 index 48   */    new FixupCall("monitorExit"),
        /* 0x31 index 49   */    new FixupCall("monitorRegister"),
        /* 0x32 index 50   */    new FixupCall("sysMonitorSizeof"),
        /* 0x33 index 51   */    new FixupCall("sysMonitorEnter"),
        /* 0x34 index 52   */    new FixupCall("sysMonitorExit"),
        /* 0x35 index 53   */    new FixupCall("ObjAlloc"),
        /* 0x36 index 54   */    new FixupCall("ArrayAlloc"),
        /* 0x37 index 55   */    new FixupCall("MultiArrayAlloc"),
        /* 0x38 index 56   */    new FixupCall("sizearray"),
        /* 0x39 index 57   */    new FixupCall("newobject"),
        /* 0x3a index 58   */    new FixupCall("is_instance_of"),
        /* 0x3b index 59   */    new FixupCall("classname2string"),
        /* 0x3c index 60   */    new FixupCall("ID2Str"),
        /* 0x3d index 61   */    new FixupCall("&nameTypeHash"),
        /* 0x3e index 62   */    new FixupCall("DumpThreads"),
        /* 0x3f index 63   */    new FixupCall("CreateNewJavaStack"),
        /* 0x40 index 64   */    new FixupCall("execute_java_static_method"),
        /* 0x41 index 65   */    new FixupCall("ExecuteJava"),
        /* 0x42 index 66   */    new FixupCall("now"),
        /* 0x43 index 67   */    new FixupCall("&monitor"),
        /* 0x44 index 68   */    new FixupCall("java_mon"),
        /* 0x45 index 69   */    new FixupCall("&JavaStackSize"),
        /* 0x46 index 70   */    new FixupCall("&CompiledFramePrev"),
        /* 0x47 index 71   */    new FixupCall("jio_snprintf"),
        /* 0x48 index 72   */    new FixupCall("javaString2CString"),
        /* 0x49 index 73   */    new FixupCall("dynoLinkJNI"),
        /* 0x4a index 74   */    new FixupCall("invokeJDKMethod"),
        /* 0x4b index 75   */    new FixupCall("jni_AddRefCell"),
        /* 0x4c index 76   */    new FixupCall("invokeJNIJDKMethod"),
        /* 0x4d index 77   */    new FixupCall("invokeJNISynchronizedJDKMethod"),
        /* 0x4e index 78   */    new FixupCall("VerifyFieldAccess"),
    };

    /* replace this jump table entry in the instruction stream */
    private static RedshiftFixup[] redshiftFixups =
    {
        new RedshiftFixup("<our methodblock>",              0x02),
        new RedshiftFixup("classJavaLangObject",            0x03),
        new RedshiftFixup("<our class object>",             0x04),
        new RedshiftFixup("bzero",                          0x200),
        new RedshiftFixup("my_printf",                      0x201),
        new RedshiftFixup("__redshift_multiply_long",       0x300),
        new RedshiftFixup("__redshift_left_shift_long",     0x301),
        new RedshiftFixup("__redshift_right_shift_long",    0x302),
        new RedshiftFixup("__redshift_right_shift_ulong",   0x303),
        new RedshiftFixup("__redshift_field_fixup",         0x304),
        new RedshiftFixup("__redshift_remainder_double",    0x305),
        new RedshiftFixup("__redshift_remainder_float",     0x306),
        new RedshiftFixup("__redshift_rem_int",             0x307),
        new RedshiftFixup("__redshift_divide_int",          0x308),
        new RedshiftFixup("__redshift_divide_long",         0x309),
        new RedshiftFixup("setThrowObject",                 0x30a),
        new RedshiftFixup("getKnownExcept",                 0x30b),
        new RedshiftFixup("shield_instance_of",             0x30c),
        new RedshiftFixup("findinterface",                  0x30d),
        new RedshiftFixup("__redshift_rem_long",	    0x30e),
        new RedshiftFixup("__redshift_convDtoL",	    0x30f),
        new RedshiftFixup("__redshift_convFtoI",	    0x310),
        new RedshiftFixup("print_traceback",                0x311),
        new RedshiftFixup("__redshift_MultiArrayAlloc",     0x312),
        new RedshiftFixup("__redshift_ArrayAlloc",          0x314),
        new RedshiftFixup("__redshift_try_field_fixup",     0x316),
        new RedshiftFixup("report_counter",                 0x320),
        new RedshiftFixup("PreemptJava",                    0x321),
        new RedshiftFixup("Java_Preempt",                   0x322)
    };

    /**
     * Turns a constant-pool entry of any class into readable text. The class comes from the string
     * table, with '/' replaced by '.'. A class with the dumped class's name is taken from
     * metaclass, and any other is loaded through the static world. Loader failures become Errors
     * that stop the dump.
     */
    private MetaobjectFixup parseMetaobjectFixup (int classIndex, int poolIndex)
    {
        String classname = stringTable[classIndex].replace('/', '.');

        Metaclass c;

        if (classname.equals(metaclass.getName())) {
            c = this.metaclass;
        } else {
            try {
                c = world.loadClass(classname);
            } catch (MetaclassLoaderException eLoad) {
                throw new Error(classname + ": " + eLoad);
            }
        }

        String name;

        try {
            // The tag decides which accessor may be called, so it is read before any constant is
            // resolved.
            int type = c.getConstantTag(poolIndex);

            switch (type) {
            case CONSTANT_Class: // class
                name = c.getConstantClass(poolIndex).getName();
                break;

            // 8 is the class-file tag for a string constant. The string prints between double
            // quotes.
            case 8: // string
                name = "\"" + c.getConstantString(poolIndex) + "\"";
                break;

            case CONSTANT_Fieldref: { // field reference
                Field field = c.getConstantField(poolIndex);
                // The defining class is turned into text by string concatenation, followed by '.'
                // and the member name.
                name = field.getDefiningClass() + "." + field.getName();
                break;
            }

            case CONSTANT_Methodref: // method reference
            // Method and interface method references share the same rendering through
            // getConstantMethod.
            case CONSTANT_InterfaceMethodref: { // interface method reference
                Method method = c.getConstantMethod(poolIndex);
                name = method.getDefiningClass() + "." + method.getName();
                break;
            }

            default:
                // Other tags, such as numeric constants, are rejected with the class, pool index
                // and tag in the message.
                throw new Error(c + "#" + poolIndex + ": unexpected tag (" + type + ")");
            }
        } catch (MetaclassLoaderException eLoad) {
            throw new Error(c + "#" + poolIndex + ": " + eLoad);
        }

        return new MetaobjectFixup(name);
    }
}
