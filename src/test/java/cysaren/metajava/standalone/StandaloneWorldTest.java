/*
 * Tests the standalone class-file world against the compiled inputs. It covers loading classes by
 * name from directories and archives, rejecting changed class bytes, and parsing a constant pool
 * built by hand. It also checks the field sizes, method-table slots, type descriptors and subtype
 * answers the world derives. Most tests build a fresh StandaloneWorld through world(), which reads
 * MetajavaInputs.classPath() under the JDK32 layout policy, so the offsets and slot numbers
 * asserted below hold for that policy. Byte-level tests read a compiled input from the directory
 * named by the cysaren.test.inputs property, change single bytes and hand them to the stream
 * loader.
 */
package cysaren.metajava.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import cysaren.compiler.InternalCompilerError;
import cysaren.metajava.ArrayType;
import cysaren.metajava.JavaType;
import cysaren.metajava.Metaclass;
import cysaren.metajava.MetaclassFormatException;
import cysaren.metajava.MetaclassLoaderException;
import cysaren.metajava.MetajavaInputs;
import cysaren.metajava.Method;
import cysaren.metajava.World;

public class StandaloneWorldTest {

    /**
     * Each call builds a new world. The JDK32 policy is what fixes the sizes and offsets asserted
     * in fieldLayoutUnderJDK32.
     */
    private static StandaloneWorld world() {
        return new StandaloneWorld(MetajavaInputs.classPath(), JDKLayoutPolicy.JDK32);
    }

    @Test
    public void mainListsClassesAndGoesOnAfterAnUnknownName() throws Exception {
        // main prints each named class's listing in turn. The middle name does not exist, so its
        // error line must sit between the listings of Sample and Named rather than end the run.
        String out = MetajavaInputs.run(StandaloneWorld::main,
            "inputs.meta.Sample", "inputs.meta.Nope", "inputs.meta.Named");
        assertTrue(out, out.startsWith("class inputs.meta.Sample\n  extends java.lang.Object\n{\n"));
        assertTrue(out, out.contains("  public final static long BIG = 1234567890123;\n"
            + "  public final static double HALF = 0.5;\n"
            + "  public final static java.lang.String GREETING = \"hello\";\n"));
        assertTrue(out, out.contains("  static {\n    // max_stack = 1\n    // max_locals = 0\n"
            + "    0\t bipush 20\n    2\t putstatic int inputs.meta.Sample.counter\n"));
        // The switch and subroutine lines check that tableswitch, lookupswitch, jsr and ret are
        // disassembled with their ranges, case values and jump targets.
        assertTrue(out, out.contains(" 1\t tableswitch 1 to 3\n"));
        assertTrue(out, out.contains("          default: goto 37\n    28\t bipush 10\n"));
        assertTrue(out, out.contains(" 1\t lookupswitch 2\n          case -100: goto 28\n"));
        assertTrue(out, out.contains("    15\t jsr 21\n"));
        assertTrue(out, out.contains("    31\t ret 4\n"));
        assertTrue(out, out.contains("invokevirtual java.lang.StringBuffer.append(int)\n"));
        // A missing class prints as its name, a colon and the exception's toString, directly after
        // the closing brace of the previous listing, and the next class's listing follows straight
        // after.
        assertTrue(out, out.contains("}\ninputs.meta.Nope: cysaren.metajava.MetaclassFormatException: "
            + "class inputs.meta.Nope not found\nabstract interface inputs.meta.Named\n{\n"
            + "  public abstract java.lang.String name();\n}\n"));
    }

    @Test
    public void classPathTakesArchivesAndDropsMissingEntries() throws Exception {
        // A temporary jar that holds only Handlers, copied from the compiled inputs.
        File jar = File.createTempFile("inputs", ".jar");
        jar.deleteOnExit();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        zip.putNextEntry(new ZipEntry("inputs/meta/Handlers.class"));
        zip.write(classBytes("inputs.meta.Handlers"));
        zip.close();
        String oldlib = System.getProperty("cysaren.test.oldlib", "target/oldlib");
        // The class path mixes a directory that does not exist, the old library and the jar. The
        // missing entry must be dropped rather than stop loading, and Handlers is then found in
        // the jar.
        World w = new StandaloneWorld(new String[] { "no/such/dir", oldlib, jar.getPath() }, null);
        assertEquals("inputs.meta.Handlers", w.loadClass("inputs.meta.Handlers").getName());
        // Sample is in neither the jar nor the old library, so looking it up must fail with the
        // same format error that main reports for an unknown name.
        try {
            w.loadClass("inputs.meta.Sample");
            fail("Sample is not in the archive");
        } catch (MetaclassFormatException e) {
        }
    }

    /** The bytes of a compiled input, to be spoilt by a test. */
    private static byte[] classBytes(String name) throws IOException {
        // A dotted name maps to its path under the inputs directory, e.g. inputs.meta.Handlers
        // becomes inputs/meta/Handlers.class.
        String inputs = System.getProperty("cysaren.test.inputs", "target/inputs");
        return Files.readAllBytes(new File(inputs, name.replace('.', '/') + ".class").toPath());
    }

    /**
     * Feeds the bytes to the stream loader and returns the exception's toString, class name
     * included. Format errors come back through this catch as well, as the tests below expect. A
     * load that succeeds fails the test.
     */
    private static String loadError(byte[] bytes) {
        try {
            world().loadClass(new DataInputStream(new java.io.ByteArrayInputStream(bytes)));
            fail("loaded");
            return null;
        } catch (MetaclassLoaderException e) {
            return e.toString();
        }
    }

    @Test
    public void classFileFormatErrors() throws Exception {
        byte[] good = classBytes("inputs.meta.Handlers");
        byte[] b = good.clone();
        // A class file starts with the magic 0xCAFEBABE. Zeroing its first byte leaves 0x00FEBABE,
        // which the message prints without the leading zeros.
        b[0] = 0;
        assertEquals("cysaren.metajava.MetaclassFormatException: bad magic number: 0xfebabe",
            loadError(b));
        // Bytes 4 to 7 hold the minor and then the major version, each big-endian, so b[5] and
        // b[7] are their low bytes. The error names the minor version as the value refused.
        b = good.clone();
        b[5] = 0;   // minor version 0, as 52.0 or any later class file has
        b[7] = 52;
        assertEquals("cysaren.metajava.MetaclassFormatException: bad minor version: 0", loadError(b));
        // Truncated inside the constant pool: the end of the stream is a loader error.
        assertEquals("cysaren.metajava.MetaclassLoaderException: java.io.EOFException",
            loadError(java.util.Arrays.copyOf(good, 40)));
        // Bytes after the class attributes are a format error.
        assertTrue(loadError(java.util.Arrays.copyOf(good, good.length + 1))
            .startsWith("cysaren.metajava.MetaclassFormatException"));
    }

    /**
     * Prefixes the entries with the two-byte count, as a class file does, and parses them with
     * ConstantPool.read. The count is one more than the last index, since index 0 holds no entry.
     */
    private static ConstantPool readPool(int count, byte[] entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(count);
        out.write(entries);
        return ConstantPool.read(new DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void constantPoolEntriesAndTags() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);            // #1 Utf8 "abc"
        out.writeUTF("abc");
        out.writeByte(5);            // #2 Long, #3 is its empty second slot
        out.writeLong(-7L);
        out.writeByte(3);            // #4 Integer
        out.writeInt(42);
        out.writeByte(8);            // #5 String "abc"
        out.writeShort(1);
        // A count of 6 covers indices 1 to 5. The long takes both 2 and 3, so the integer lands on
        // 4 and the string on 5.
        ConstantPool pool = readPool(6, bytes.toByteArray());
        assertEquals(6, pool.getSize());
        // The long keeps its tag 5 at index 2, while the slot it spills into reads as tag 0.
        assertEquals(5, pool.getTag(2));
        assertEquals(0, pool.getTag(3));
        assertEquals(-7L, pool.getLong(2));
        assertEquals(42, pool.getInteger(4));
        // A String entry resolves through its Utf8 index to the Java string, and toString adds the
        // quotes.
        assertEquals("abc", pool.getConstantValue(5));
        assertEquals("\"abc\"", pool.toString(5));
        // Reading an entry as the wrong kind, or reading the slot after a long, is a format error
        // rather than a wrong value.
        try {
            pool.getInteger(1);
            fail("a Utf8 entry read as an int");
        } catch (MetaclassFormatException e) {
        }
        try {
            pool.getName(3);
            fail("the slot after a long read");
        } catch (MetaclassFormatException e) {
        }
        // An unknown tag comes back as a loader error, not a format error, and the tag number
        // appears in the message.
        try {
            readPool(2, new byte[] { 15, 1, 0, 1 });   // MethodHandle: not in a 45.3 pool
            fail("tag 15 accepted");
        } catch (MetaclassLoaderException e) {
            assertEquals("unknown constant pool tag: 15", e.getMessage());
        }
    }

    @Test
    public void fieldLayoutUnderJDK32() throws Exception {
        World w = world();
        Metaclass square = w.loadClass("inputs.meta.Square");
        // Shape: x 0, y 4; Rectangle: width 8, long height 12; Square: double diagonal 20.
        assertEquals(8, w.loadClass("inputs.meta.Shape").getInstanceSize());
        // Each class lays out its fields where the superclass's size ends. Rectangle adds 4 + 8 to
        // Shape's 8 for 20, and Square's double from 20 gives 28. The long at 12 shows that no
        // padding to an 8-byte boundary is added.
        assertEquals(20, w.loadClass("inputs.meta.Rectangle").getInstanceSize());
        assertEquals(28, square.getInstanceSize());
        assertEquals(12, w.loadClass("inputs.meta.Rectangle").getField("height", w.LONG)
            .getInstanceOffset());
        assertEquals(20, square.getField("diagonal", w.DOUBLE).getInstanceOffset());
        // Statics take no room: Sample's instance fields are long, double and two references.
        Metaclass sample = w.loadClass("inputs.meta.Sample");
        // 24 is 8 + 8 + 4 + 4. label, a String reference, takes the last 4 bytes, starting at 20.
        assertEquals(24, sample.getInstanceSize());
        assertEquals(20, sample.getField("label", w.getStringClass()).getInstanceOffset());
        // Object adds no bytes, which is why Shape's first field starts at 0.
        assertEquals(0, w.getObjectClass().getInstanceSize());
    }

    @Test
    public void methodTableLayout() throws Exception {
        World w = world();
        Metaclass shape = w.loadClass("inputs.meta.Shape");
        Metaclass rectangle = w.loadClass("inputs.meta.Rectangle");
        Metaclass square = w.loadClass("inputs.meta.Square");
        // Object's three virtual methods take 1 to 3; an override keeps its slot.
        assertEquals(3, shape.getMethod("toString").getMethodTableIndex());
        // An override such as name reuses the slot its first declaration got, so one index serves
        // Shape, Rectangle and Square.
        int name = shape.getMethod("name").getMethodTableIndex();
        assertEquals(name, rectangle.getMethod("name").getMethodTableIndex());
        assertEquals(name, square.getMethod("name").getMethodTableIndex());
        // New methods follow the superclass's table; private ones get no slot.
        assertEquals(6, rectangle.getMethod("isSquare").getMethodTableIndex());
        assertEquals(7, square.getMethod("side").getMethodTableIndex());
        assertEquals(8, ((StandaloneMetaclass) square).getMethodTableSize());
        // Within the interface Named, its method name takes index 0.
        assertEquals(0, w.loadClass("inputs.meta.Named").getMethod("name").getMethodTableIndex());
        // Asking a private method for its slot is an internal error, not a sentinel index.
        try {
            rectangle.getMethod("reset").getMethodTableIndex();
            fail("private method in the table");
        } catch (InternalCompilerError e) {
        }
    }

    @Test
    public void typeDescriptors() throws Exception {
        World w = world();
        Metaclass sample = w.loadClass("inputs.meta.Sample");
        JavaType t = w.parseType("[[I", sample);
        assertSame(w.INT.getArrayType().getArrayType(), t);
        assertEquals("[[I", t.getInternalClassName());
        assertSame(w.getStringClass(), w.parseType("Ljava/lang/String;", sample));
        assertEquals("java.lang.String[]", w.parseType("[Ljava/lang/String;", sample).toString());
        // The constructor's descriptor gives the parameters (int, long) and a void result, each
        // resolved to the world's shared primitive objects.
        Method init = w.loadClass("inputs.meta.Rectangle").getMethod("<init>");
        JavaType[] params = init.getParameterTypes();
        assertEquals(2, params.length);
        assertSame(w.INT, params[0]);
        assertSame(w.LONG, params[1]);
        assertSame(w.VOID, init.getReturnType());
        // BYTE widens to INT, a double takes two VM words, and 11 is the newarray type code the
        // JVM specification gives long.
        assertSame(w.INT, w.BYTE.promoteType());
        assertEquals(2, w.DOUBLE.vmWords());
        assertEquals(11, w.LONG.getArrayTypeTag());
        // Each string breaks one rule: a second type after the first, no type at all, a class name
        // without its ';', an unknown letter, and a class name starting with '/'.
        String[] bad = { "II", "", "Ljava/lang/String", "Q", "L/a;" };
        for (int i = 0; i < bad.length; i++)
            try {
                w.parseType(bad[i], sample);
                fail(bad[i] + " accepted");
            } catch (MetaclassFormatException e) {
            }
    }

    @Test
    public void subtypeQueries() throws Exception {
        World w = world();
        Metaclass object = w.getObjectClass();
        Metaclass shape = w.loadClass("inputs.meta.Shape");
        Metaclass rectangle = w.loadClass("inputs.meta.Rectangle");
        Metaclass square = w.loadClass("inputs.meta.Square");
        Metaclass named = w.loadClass("inputs.meta.Named");
        Metaclass handlers = w.loadClass("inputs.meta.Handlers");
        assertTrue(shape.isSupertype(square));
        assertTrue(!square.isSupertype(shape));
        assertTrue(named.isSupertype(square));          // through the superclasses
        assertTrue(!named.isSupertype(handlers));
        assertTrue(square.isSubtype(object));
        // Every array is an Object, and reference arrays follow their element types. int[] and
        // long[] are unrelated.
        assertTrue(object.isSupertype(w.INT.getArrayType()));
        assertTrue(object.getArrayType().isSupertype(shape.getArrayType()));
        assertTrue(!shape.getArrayType().isSupertype(object.getArrayType()));
        assertTrue(!w.INT.getArrayType().isSupertype(w.LONG.getArrayType()));
        // The null type lies below every class. square.union(rectangle) lies below Rectangle, but
        // square.union(handlers) does not lie below Square, since Handlers is not a Square.
        assertTrue(square.isSupertype(w.getNullType()));
        assertTrue(rectangle.isSupertype(square.union(rectangle)));
        assertTrue(!square.isSupertype(square.union(handlers)));
        // The common supertype is the nearest shared class: Rectangle for Square and Rectangle,
        // and Object for the unrelated Square and Handlers. When one side is the null type, the
        // result is the other operand.
        assertSame(rectangle, square.commonSupertype(rectangle));
        assertSame(object, square.commonSupertype(handlers));
        assertSame(square, w.getNullType().commonSupertype(square));
        // For reference arrays the common supertype is the array of the elements' common
        // supertype, here Rectangle[].
        ArrayType shapes = (ArrayType) square.getArrayType().commonSupertype(rectangle.getArrayType());
        assertSame(rectangle, shapes.getElementType());
        assertEquals(5, square.getAllSuperclasses().length);   // Square, Rectangle, Shape, Object, Named
    }
}
