/*
 * Defines one shared Register object for each of the 32 Alpha integer and 32 floating-point
 * registers, and two arrays in which each register's position equals the hardware number it was
 * built with. Classes that implement the interface, such as AlphaFrame, use the constants directly
 * by name, so every mention of a register is the same object.
 */
package cysaren.machinecode.alpha;

import cysaren.machinecode.Register;

/**
 * The Alpha registers under their usual software names, and the registers the Alpha back end
 * gives fixed roles. Integer registers hold 64 bits (allocation size 2).
 */
public interface AlphaConstants
{
    // Integer registers, by hardware number.
    Register v0 = new Register("v0", 0, 2);
    /**
     * AlphaFrame's result save slot is where exits keep t0, paired with fp0, across calls.
     */
    Register t0 = new Register("t0", 1, 2);
    Register t1 = new Register("t1", 2, 2);
    Register t2 = new Register("t2", 3, 2);
    Register t3 = new Register("t3", 4, 2);
    Register t4 = new Register("t4", 5, 2);
    Register t5 = new Register("t5", 6, 2);
    Register t6 = new Register("t6", 7, 2);
    Register t7 = new Register("t7", 8, 2);
    /**
     * s0 to s5 are the six registers AlphaFrame gives to int, long and reference locals, in this
     * order. The seventh such local goes to a stack slot, and the prologue saves only the
     * registers handed out.
     */
    Register s0 = new Register("s0", 9, 2);
    Register s1 = new Register("s1", 10, 2);
    Register s2 = new Register("s2", 11, 2);
    Register s3 = new Register("s3", 12, 2);
    Register s4 = new Register("s4", 13, 2);
    Register s5 = new Register("s5", 14, 2);
    /**
     * Register 15 keeps the printed name fp but is the base of the caller's pushed Java stack
     * items. An int, then a long, then an int parameter get offsets 0, 8 and 24.
     */
    Register jVarsBase = new Register("fp", 15, 2);
    Register a0 = new Register("a0", 16, 2);
    Register a1 = new Register("a1", 17, 2);
    Register a2 = new Register("a2", 18, 2);
    Register a3 = new Register("a3", 19, 2);
    Register a4 = new Register("a4", 20, 2);
    Register a5 = new Register("a5", 21, 2);
    Register t8 = new Register("t8", 22, 2);
    Register t9 = new Register("t9", 23, 2);
    /**
     * The field is called ACC but is printed as t10, since output text comes from the string.
     */
    Register ACC = new Register("t10", 24, 2);
    Register t11 = new Register("t11", 25, 2);
    Register ra = new Register("ra", 26, 2);
    Register pv = new Register("pv", 27, 2);
    Register at = new Register("at", 28, 2);
    Register gp = new Register("gp", 29, 2);
    /**
     * AlphaFrame's stack slots are offsets from sp. They start at AlphaCodeStream.SAVE_AREA and
     * grow 8 bytes per slot, whatever the size.
     */
    Register sp = new Register("sp", 30, 2);
    Register zero = new Register("zero", 31, 2);

    /**
     * The integer registers indexed by hardware number.
     */
    Register[] INT_REGS = {
        v0, t0, t1, t2, t3, t4, t5, t6,
        t7, s0, s1, s2, s3, s4, s5, jVarsBase,
        a0, a1, a2, a3, a4, a5, t8, t9,
        ACC, t11, ra, pv, at, gp, sp, zero,
    };

    // Floating-point registers: fp0 and fp1 return values, fp2 to fp9 saved across calls,
    // fp16 to fp21 arguments, and $f31 always reads as zero.
    AlphaFPRegister fp0 = new AlphaFPRegister(0);
    AlphaFPRegister fp1 = new AlphaFPRegister(1);
    /**
     * fp2 to fp9 go to float and double locals in order. Any further ones spill to sp slots.
     */
    AlphaFPRegister fp2 = new AlphaFPRegister(2);
    AlphaFPRegister fp3 = new AlphaFPRegister(3);
    AlphaFPRegister fp4 = new AlphaFPRegister(4);
    AlphaFPRegister fp5 = new AlphaFPRegister(5);
    AlphaFPRegister fp6 = new AlphaFPRegister(6);
    AlphaFPRegister fp7 = new AlphaFPRegister(7);
    AlphaFPRegister fp8 = new AlphaFPRegister(8);
    AlphaFPRegister fp9 = new AlphaFPRegister(9);
    AlphaFPRegister fp10 = new AlphaFPRegister(10);
    AlphaFPRegister fp11 = new AlphaFPRegister(11);
    AlphaFPRegister fp12 = new AlphaFPRegister(12);
    AlphaFPRegister fp13 = new AlphaFPRegister(13);
    AlphaFPRegister fp14 = new AlphaFPRegister(14);
    AlphaFPRegister fp15 = new AlphaFPRegister(15);
    AlphaFPRegister fp16 = new AlphaFPRegister(16);
    AlphaFPRegister fp17 = new AlphaFPRegister(17);
    AlphaFPRegister fp18 = new AlphaFPRegister(18);
    AlphaFPRegister fp19 = new AlphaFPRegister(19);
    AlphaFPRegister fp20 = new AlphaFPRegister(20);
    AlphaFPRegister fp21 = new AlphaFPRegister(21);
    AlphaFPRegister fp22 = new AlphaFPRegister(22);
    AlphaFPRegister fp23 = new AlphaFPRegister(23);
    AlphaFPRegister fp24 = new AlphaFPRegister(24);
    AlphaFPRegister fp25 = new AlphaFPRegister(25);
    AlphaFPRegister fp26 = new AlphaFPRegister(26);
    AlphaFPRegister fp27 = new AlphaFPRegister(27);
    AlphaFPRegister fp28 = new AlphaFPRegister(28);
    AlphaFPRegister fp29 = new AlphaFPRegister(29);
    AlphaFPRegister fp30 = new AlphaFPRegister(30);
    /**
     * Being number 31, this ends FP_REGS, so FP_REGS[n] is named $f followed by n.
     */
    AlphaFPRegister fpzero = new AlphaFPRegister(31);

    /**
     * The floating-point registers indexed by hardware number.
     */
    AlphaFPRegister[] FP_REGS = {
        fp0, fp1, fp2, fp3, fp4, fp5, fp6, fp7,
        fp8, fp9, fp10, fp11, fp12, fp13, fp14, fp15,
        fp16, fp17, fp18, fp19, fp20, fp21, fp22, fp23,
        fp24, fp25, fp26, fp27, fp28, fp29, fp30, fpzero,
    };
}
