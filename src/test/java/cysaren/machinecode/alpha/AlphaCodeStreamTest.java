/*
 * Checks the Alpha code stream word by word. Each test builds a fresh stream through newStream. It
 * emits instructions, then reads them back with retrieveWord, or closes the stream and parses
 * getBytes through code and quad. The tests cover instruction encodings, int-constant loading,
 * branch patching both ways, the constant and jump-table layout, fixup-block keys and the error
 * for an unplaced label. No state is shared between tests.
 */
package cysaren.machinecode.alpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Label;
import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.CodeLabel;
import cysaren.machinecode.ProcessorInfo;
import cysaren.machinecode.RegisterOffset;

public class AlphaCodeStreamTest implements AlphaConstants {

    /**
     * The frame needs maxLocals and maxStack set before the stream is built on it; two of each is
     * enough for the registers and stack slots these tests touch.
     */
    private static AlphaCodeStream newStream() {
        MethodProperties properties = new MethodProperties();
        properties.maxLocals = 2;
        properties.maxStack = 2;
        return new AlphaCodeStream(new AlphaFrame(new AlphaMachine(), properties),
                                   ProcessorInfo.forName("alpha"), false, 0, 0, false, false);
    }

    /**
     * The code bytes of a closed stream, read back from its serialized form.
     */
    private static byte[] code(AlphaCodeStream cs) throws Exception {
        // The serialized form starts with five ints and then the code length, which is read at 64.
        // Two more ints are skipped before the code bytes, so the header must be read in exactly
        // this order.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(cs.getBytes()));
        for (int i = 0; i < 5; i++)
            in.readInt();
        byte[] code = new byte[in.readInt()];
        in.readInt();
        in.readInt();
        in.readFully(code);
        return code;
    }

    /**
     * Reads eight bytes little-endian: the loop starts from the highest address and shifts each
     * earlier byte in below it, so byte at+7 ends up most significant.
     */
    private static long quad(byte[] code, int at) {
        long v = 0;
        for (int i = 7; i >= 0; i--)
            v = (v << 8) | (code[at + i] & 0xff);
        return v;
    }

    /** Vectors checked with the GNU assembler for Alpha. */
    @Test
    public void encodesInstructions() {
        AlphaCodeStream cs = newStream();
        int start = cs.getIndex();
        cs.operate(16, t0, t1, 0x00, t2);              // addl t0,t1,t2
        cs.operate(16, t0, 5, 0x20, t2);               // addq t0,#5,t2
        cs.operate(17, t0, 31, 0x00, t1);              // and t0,#31,t1
        cs.gen_mov(t2, t1);                            // bis zero,t1,t2
        cs.operate(17, t0, t1, 0x26, t2);              // cmovne t0,t1,t2
        cs.gen_sll(t1, t0, 56);
        cs.gen_sra(t1, t0, 56);
        cs.gen_srl(t1, t0, 5);
        cs.operate(18, t0, 0xf0, 0x30, t1);            // zap t0,#0xf0,t1
        cs.gen_extractByte(t2, t1, t0);
        cs.gen_insertWord(t2, t1, t0);
        cs.gen_maskWord(t2, t1, t0);
        cs.gen_cmp(45, t2, t0, t1);                    // cmpeq
        cs.gen_cmp(29, t2, t0, t1);                    // cmpult
        cs.operate(16, t0, t1, 0x32, t2);              // s8addq
        cs.operate(19, t0, t1, 0x20, t2);              // mulq
        cs.operate(16, t0, zero, 0x00, t0);            // addl t0,zero,t0
        cs.operate(0x16, fp1, fp2, 0x580, fp3);        // adds/su
        cs.gen_FPcmp(0x5A5, fp30, fp1, fp2);           // cmpteq/su
        cs.operate(0x16, fpzero, fp2, 0x5AC, fp3);     // cvtts/su
        cs.operate(0x17, fpzero, fp2, 0x010, fp3);     // cvtlq
        cs.gen_mov(fp3, fp2);                          // cpys f2,f2,f3
        cs.operate(0x17, fp2, fp2, 0x021, fp3);        // cpysn
        cs.gen_lea(t0, new RegisterOffset(8, sp, 2));
        cs.gen_mov(t0, new RegisterOffset(8, sp, 1));  // ldl
        cs.gen_mov(t0, new RegisterOffset(8, sp, 2));  // ldq
        cs.gen_mov(fp1, new RegisterOffset(8, sp, 1)); // lds
        cs.gen_mov(fp1, new RegisterOffset(8, sp, 2)); // ldt
        cs.gen_mov(new RegisterOffset(8, sp, 1), t0);  // stl
        cs.gen_mov(new RegisterOffset(8, sp, 2), fp1); // stt
        cs.gen_movUnaligned(t0, new RegisterOffset(8, sp, 2));
        cs.gen_movUnaligned(new RegisterOffset(8, sp, 2), t0);
        cs.gen_trapb();
        cs.gen_call(pv);
        cs.gen_jump(v0);
        // One word per emit call above, in call order, so adding or removing a call shifts every
        // later entry.
        int[] expected = {
            0x40220003, 0x4020B403, 0x4423F002, 0x47E20403, 0x442204C3, 0x48271722, 0x48271782,
            0x4820B682, 0x483E1602, 0x482200C3, 0x48220363, 0x48220243, 0x402205A3, 0x402203A3,
            0x40220643, 0x4C220403, 0x403F0001, 0x5822B003, 0x5822B4BE, 0x5BE2B583, 0x5FE20203,
            0x5C420403, 0x5C420423, 0x203E0008, 0xA03E0008, 0xA43E0008, 0x883E0008, 0x8C3E0008,
            0xB03E0008, 0x9C3E0008, 0x2C3E0008, 0x3C3E0008, 0x60000000, 0x6B5B4000, 0x6BE00000,
        };
        for (int i = 0; i < expected.length; i++)
            assertEquals("word " + i, Integer.toHexString(expected[i]),
                         Integer.toHexString(cs.retrieveWord(start + 4 * i)));
        // This proves that each of the 35 calls emitted exactly one 4-byte word and nothing more.
        assertEquals(start + 4 * expected.length, cs.getIndex());
    }

    /**
     * Runs the lda/ldah/addl words the stream emitted for an int constant, as the processor
     * would, and returns the register's 64-bit value.
     */
    private static long loadedValue(int value) {
        AlphaCodeStream cs = newStream();
        int start = cs.getIndex();
        cs.gen_mov(t0, value);
        long reg = 0;
        for (int at = start; at < cs.getIndex(); at += 4) {
            int word = cs.retrieveWord(at);
            // The top six bits are the opcode; 0x08 and 0x09 are the load-address forms the doc
            // comment calls lda and ldah.
            int op = word >>> 26;
            // Bits 16 to 20 hold the base register, and register 31 always reads as zero, so a
            // base of 31 starts from 0 rather than the running value.
            long base = ((word >> 16) & 31) == 31 ? 0 : reg;
            if (op == 0x08)
                reg = base + (short) word;
            else if (op == 0x09)
                reg = base + ((long) (short) word << 16);
            else if (word == 0x403F0001)
                reg = (int) reg;
            else
                fail("unexpected word " + Integer.toHexString(word));
        }
        return reg;
    }

    @Test
    public void materializesIntConstants() {
        // The values sit at the 16-bit sign boundaries. For example 32768 can't come from lda
        // alone, since its displacement would read as -32768; ldah 1 then lda -32768 gives 65536 -
        // 32768 = 32768.
        int[] values = { 0, -5, 32767, -32768, 32768, 100000, 0x12348000, 0x7fff8000,
                         Integer.MAX_VALUE, Integer.MIN_VALUE, -100000 };
        for (int i = 0; i < values.length; i++)
            assertEquals("value " + values[i], values[i], loadedValue(values[i]));
    }

    @Test
    public void patchesBranchesBothWays() {
        AlphaCodeStream cs = newStream();
        CodeLabel back = cs.allocateLabel("back", true);
        cs.affixHere(back);
        int backAt = cs.getIndex();
        CodeLabel ahead = cs.allocateLabel("ahead", true);
        cs.gen_branch(57, t0, ahead);                  // beq t0,ahead
        cs.gen_branch(0x35, fp30, ahead);              // fbne $f30,ahead
        cs.gen_branch(48, zero, back);                 // br back
        cs.affixHere(ahead);
        // Branch displacements count words from the next instruction and sit in the low 21 bits.
        // beq at backAt reaches ahead at backAt+12: (12-4)/4 = 2.
        assertEquals(0xE4200002, cs.retrieveWord(backAt));
        // fbne at backAt+4: (12-8)/4 = 1.
        assertEquals(0xD7C00001, cs.retrieveWord(backAt + 4));
        // br at backAt+8 back to backAt: (0-12)/4 = -3, which fills the 21-bit field with ones
        // down to ...FFFFD.
        assertEquals(0xC3FFFFFD, cs.retrieveWord(backAt + 8));
    }

    /**
     * A constant or jump table is reached as "br at,.+4" then a displacement from at; the entry
     * must hold the constant or the offsets of the targets.
     */
    @Test
    public void addressesConstantsAndJumpTables() throws Exception {
        AlphaCodeStream cs = newStream();
        CodeLabel one = cs.allocateLabel("one", true);
        CodeLabel dflt = cs.allocateLabel("default", true);
        // The first emitted word is the br that sets at to the next address; the load that follows
        // sits 4 bytes on, and its displacement counts from there.
        int longAt = cs.getIndex() + 4;
        cs.gen_mov(t0, 0x123456789abcL);
        int doubleAt = cs.getIndex() + 4;
        cs.gen_mov(fp1, 2.5);
        int tableAt = cs.getIndex() + 4;
        cs.gen_mov(t2, new Label[] { one }, dflt);
        cs.affixHere(one);
        int oneOffset = cs.getIndex();
        cs.gen_trapb();
        cs.affixHere(dflt);
        cs.gen_trapb();
        cs.close();
        byte[] code = code(cs);
        // The upper half fixes the instruction and its registers; the low half is the signed
        // displacement checked below.
        assertEquals(0xA43C0000, cs.retrieveWord(longAt) & 0xffff0000);
        // The displacement is added to longAt, the address the br left in at, to find the 8-byte
        // constant inside the closed stream's code.
        assertEquals(0x123456789abcL, quad(code, longAt + (short) cs.retrieveWord(longAt)));
        assertEquals(2.5, Double.longBitsToDouble(
            quad(code, doubleAt + (short) cs.retrieveWord(doubleAt))), 0.0);
        assertEquals(0x207C0000, cs.retrieveWord(tableAt) & 0xffff0000);
        int table = tableAt + (short) cs.retrieveWord(tableAt);
        assertEquals(oneOffset, quad(code, table));
        // Each table entry is an 8-byte code offset; default is one trapb word (4 bytes) after
        // one.
        assertEquals(oneOffset + 4, quad(code, table + 8));
    }

    /** "p/A1", 23 and "p/A12", 3 name different fields, so they need different fixup blocks. */
    @Test
    public void keepsFieldFixupBlocksApart() {
        AlphaCodeStream cs = newStream();
        CodeLabel block = cs.allocateFieldFixupBlockHere("p/A1", 23, true);
        assertSame(block, cs.allocateFieldFixupBlockHere("p/A1", 23, true));
        // Joined as plain strings, both keys would read p/A123, so the key must keep the name and
        // the number apart.
        assertNotSame(block, cs.allocateFieldFixupBlockHere("p/A12", 3, true));
    }

    @Test
    public void rejectsBranchToLabelNeverPlaced() {
        AlphaCodeStream cs = newStream();
        cs.gen_branch(61, t0, cs.allocateLabel("nowhere", true));
        try {
            // The branch uses a label never affixed, so closing the stream has to throw
            // CodeGenerationException.
            cs.close();
            fail("closed with an undefined label");
        } catch (CodeGenerationException expected) {
        }
    }
}
