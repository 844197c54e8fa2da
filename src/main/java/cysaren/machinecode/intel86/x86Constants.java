package cysaren.machinecode.intel86;

import cysaren.machinecode.Register;

/**
 * The x86 registers and the VM constants the 32-bit code is built on. Register numbers are the
 * 3-bit encodings of the ModR/M byte: eax 0, ecx 1, edx 2, ebx 3, esp 4, ebp 5, esi 6, edi 7.
 * Registers are pointer-sized (one 4-byte word), so unhandRef has size 1.
 *
 * The allocated flags are shared state: each new Intel86Frame resets them, so one method is
 * compiled at a time.
 */
public interface x86Constants
{
    Register EAX = new Register("eax", 0, 1);
    Register ECX = new Register("ecx", 1, 1);
    Register EDX = new Register("edx", 2, 1);
    Register EBX = new Register("ebx", 3, 1);
    Register ESP = new Register("esp", 4, 1);
    Register EBP = new Register("ebp", 5, 1);
    Register ESI = new Register("esi", 6, 1);
    Register EDI = new Register("edi", 7, 1);

    /**
     * The x87 stack slots Intel86Frame hands out to float and double locals when extended
     * precision is on.
     */
    Intel86FPRegister FP0 = new Intel86FPRegister("fp0", 0);
    Intel86FPRegister FP1 = new Intel86FPRegister("fp1", 1);
    Intel86FPRegister FP2 = new Intel86FPRegister("fp2", 2);
    Intel86FPRegister FP3 = new Intel86FPRegister("fp3", 3);
    Intel86FPRegister FP4 = new Intel86FPRegister("fp4", 4);
    Intel86FPRegister FP5 = new Intel86FPRegister("fp5", 5);

    /*
     * The JDK 1.1 object model with 4-byte pointers. A handle holds the object body at 0 and the
     * method table (for arrays the length shifted left by METHOD_FLAG_BITS, with the element
     * type in the flag bits) at 4. A method table holds the class at 0 and the methodblocks from
     * 4 onwards.
     */
    int HANDLE_OBJ = 0;
    int HANDLE_METHODS = 4;
    int METHODTABLE_METHODS = 4;

    /**
     * The method table of a class, inside its class block (used for java.lang.Object's methods
     * called on arrays, whose handles carry no method table).
     */
    int CLASS_METHODTABLE = 56;

    /**
     * The entry point of a methodblock: the code compiled methods are called through. Every slot
     * before it is pointer- or long-sized, so it is half of the 64-bit offset (128).
     */
    int MB_INVOKER = 64;

    /**
     * ExecEnv: exceptionKind at 12, the pending exception at 16 (the 64-bit layout doubles each:
     * 24, 32).
     */
    int EE_EXCEPTION_KIND = 12;
    int EE_EXCEPTION = 16;

    /*
     * Link-vector fixups: 0x80 | the index of the VM function in the JIT link vector. Only call,
     * jmp or jcc rel32 may carry them.
     */
    int LV_MONITORENTER = 0x80 | 47;
    int LV_MONITOREXIT = 0x80 | 48;
    int LV_NEWOBJECT = 0x80 | 57;
    int LV_IS_INSTANCE_OF = 0x80 | 58;

    /*
     * Condition codes (the low nibble of Jcc).
     */
    int CC_B = 0x2;
    int CC_AE = 0x3;
    int CC_E = 0x4;
    int CC_NE = 0x5;
    int CC_BE = 0x6;
    int CC_A = 0x7;
    int CC_P = 0xa;
    int CC_L = 0xc;
    int CC_GE = 0xd;
    int CC_LE = 0xe;
    int CC_G = 0xf;

    /*
     * Group-1 arithmetic operations (the reg field of 81/83, and opcode bits 3-5 of the r/m
     * forms).
     */
    int ALU_ADD = 0;
    int ALU_OR = 1;
    int ALU_ADC = 2;
    int ALU_SBB = 3;
    int ALU_AND = 4;
    int ALU_SUB = 5;
    int ALU_XOR = 6;
    int ALU_CMP = 7;

    /*
     * Group-2 shifts (the reg field of C1 and D3).
     */
    int SHIFT_SHL = 4;
    int SHIFT_SHR = 5;
    int SHIFT_SAR = 7;
}
