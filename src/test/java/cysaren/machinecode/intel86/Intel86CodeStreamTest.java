package cysaren.machinecode.intel86;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

import cysaren.compiler.java.MethodProperties;
import cysaren.machinecode.CodeLabel;
import cysaren.machinecode.ProcessorInfo;

public class Intel86CodeStreamTest implements x86Constants {

    static Intel86CodeStream newStream() {
        MethodProperties properties = new MethodProperties();
        properties.isStatic = true;
        properties.maxLocals = 2;
        properties.maxStack = 2;
        return new Intel86CodeStream(new Intel86Frame(new Intel86Machine(), properties, false),
                                     ProcessorInfo.forName("intel86"));
    }

    /**
     * The code bytes and the fixup table of a closed stream, read back from its serialized form.
     */
    private static int[] fixups;

    private static byte[] code(Intel86CodeStream cs) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(cs.getBytes()));
        for (int i = 0; i < 5; i++)
            in.readInt();
        byte[] code = new byte[in.readInt()];
        in.readInt();
        in.readInt();
        in.readFully(code);
        fixups = new int[in.readInt()];
        for (int i = 0; i < fixups.length; i++)
            fixups[i] = in.readInt();
        return code;
    }

    private static String hex(byte[] code, int from, int to) {
        StringBuffer b = new StringBuffer();
        for (int i = from; i < to; i++)
            b.append(Integer.toHexString(0x100 | (code[i] & 0xff)).substring(1));
        return b.toString();
    }

    private static int word(byte[] code, int at) {
        return (code[at] & 0xff) | (code[at + 1] & 0xff) << 8 | (code[at + 2] & 0xff) << 16
            | code[at + 3] << 24;
    }

    /**
     * The ModR/M forms the emitter rests on: EBP needs a displacement, ESP a SIB byte, and
     * displacements outside -128..127 take 4 bytes. Checked with objdump -D -b binary -m i386.
     */
    @Test
    public void encodesInstructions() throws Exception {
        Intel86CodeStream cs = newStream();
        cs.gen_push(EBP);                        // push %ebp
        cs.gen_mov(EBP, ESP);                    // mov %esp,%ebp
        cs.gen_aluImm(ALU_SUB, ESP, 8);          // sub $0x8,%esp
        cs.gen_load(EAX, EBP, 12);               // mov 0xc(%ebp),%eax
        cs.gen_load(EAX, ESP, 4);                // mov 0x4(%esp),%eax
        cs.gen_load(ESI, EBP, -200);             // mov -0xc8(%ebp),%esi
        cs.gen_load(EAX, EBP, 0);                // mov 0x0(%ebp),%eax
        cs.gen_store(EBP, -4, ECX);              // mov %ecx,-0x4(%ebp)
        cs.gen_aluImm(ALU_CMP, ESI, 12, 0);      // cmpl $0x0,0xc(%esi)
        cs.gen_aluImm(ALU_AND, EAX, 0xffff);     // and $0xffff,%eax
        cs.gen_alu(ALU_ADC, ESI, EBP, 16);       // adc 0x10(%ebp),%esi
        cs.gen_imulImm8(EAX, EAX, 10);           // imul $0xa,%eax,%eax
        cs.gen_imul(EAX, ECX);                   // imul %ecx,%eax
        cs.gen_shift(SHIFT_SAR, EAX, 24);        // sar $0x18,%eax
        cs.gen_shiftCL(SHIFT_SHL, EAX);          // shl %cl,%eax
        cs.gen_lea(ESI, ECX, EAX, 3, 0);         // lea (%ecx,%eax,8),%esi
        cs.op_rm(0x0fb7, 0, ESI, 0);             // movzwl (%esi),%eax
        cs.appendByte(0x66);
        cs.op_rm(0x89, 0, ESI, 0);               // mov %ax,(%esi)
        cs.gen_call(EAX, MB_INVOKER);            // call *0x40(%eax)
        cs.gen_jumpIndexed(ESI, EAX);            // jmp *(%esi,%eax,4)
        cs.gen_pushImm(5);                       // push $0x5
        cs.gen_pushImm(1000);                    // push $0x3e8
        cs.gen_push(EBP, 8);                     // push 0x8(%ebp)
        cs.gen_fpu(0xd9, 0, EBP, -8);            // flds -0x8(%ebp)
        cs.gen_fpu(0xdd, 3, EBP, -16);           // fstpl -0x10(%ebp)
        cs.gen_fpu(0xdf, 5, ESP, 0);             // fildll (%esp)
        cs.gen_fpu(0xdc, 1, EBP, 12);            // fmull 0xc(%ebp)
        cs.gen_fpu(0xded9);                      // fcompp
        cs.gen_fpu(0xdfe0);                      // fnstsw %ax
        cs.gen_ret(12);                          // ret $0xc
        int end = cs.getIndex();
        cs.close();
        assertEquals("558bec83ec088b450c8b4424048bb538ffffff8b4500894dfc837e0c0081e0ffff0000"
                     + "137510" + "6bc00a0fafc1c1f818d3e08d34c10fb70666890"
                     + "6ff5040ff24866a0568e8030000ff7508d945f8dd5df0df2c24dc4d0cded9dfe0c20c00",
                     hex(code(cs), 0, end));
    }

    /**
     * A rel32 holds the distance from the end of its word, backward or forward; a reference to a
     * constant holds the start of its entry (4 bytes before its label) and a DATAREF fixup.
     */
    @Test
    public void patchesLabelsAndConstants() throws Exception {
        Intel86CodeStream cs = newStream();
        CodeLabel back = cs.allocateLabel("back", true);
        CodeLabel ahead = cs.allocateLabel("ahead", true);
        CodeLabel text = cs.allocateStringCodeConstant("hello", false);

        cs.affixHere(back);
        cs.gen_jcc(CC_NE, ahead);                // 0: 0f 85 rel32
        cs.gen_jump(back);                       // 6: e9 rel32
        cs.gen_movAddress(ESI, text);            // 11: be abs32
        cs.affixHere(ahead);                     // 16
        cs.close();
        byte[] code = code(cs);

        assertEquals(16 - 6, word(code, 2));
        assertEquals(0 - 11, word(code, 7));
        int entry = word(code, 12);
        assertEquals("hello", new String(code, entry, 5));
        assertEquals(0, fixups[0]);
        assertEquals(12, fixups[1]);
    }
}
