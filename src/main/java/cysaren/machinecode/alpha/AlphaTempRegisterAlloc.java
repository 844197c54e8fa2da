package cysaren.machinecode.alpha;

import cysaren.machinecode.Register;

/**
 * Keeps track of which temporary registers are handed out during the
 * generation of the compiled code. Registers are taken in turn from fixed
 * rings of integer and float registers.
 */
public class AlphaTempRegisterAlloc implements AlphaConstants
{
	// The current ring of temporary integer registers in use.
	private static final Register[] intRingArray = { 	t3, t4, t5, t6,
					   						  			t7, t8, t9 };

	/**
	 * Static and shared by every caller. A register comes back after seven more integer
	 * allocations, so a temporary must not be held across that many.
	 */
	private static int intRingIndex = 0;

	// The current ring of temporary float registers in use.
	private static final AlphaFPRegister[] fpRingArray = { fp10, fp11, fp12, fp13, fp14, fp15,
			   											   fp16, fp17, fp18, fp19, fp20, fp21,
			   											   fp22, fp23, fp24, fp25, fp26, fp27,
			   											   fp28, fp29, fp30 };

	private static int fpRingIndex = 0;

	/**
	 * Get the next available temporary integer register. The pointer 
	 * to the current temporary register always points to currently 
	 * allocated register.
	 */
	public static final Register allocateRegister()
	{
		// The index is advanced before the read, so it always names the register last handed out.
		// The first call returns t4, and t3 comes only after a wrap: from index 6, (6 + 1) % 7 =
		// 0.
		intRingIndex = (intRingIndex + 1) % intRingArray.length;
		return intRingArray[intRingIndex];
	}

	/**
	 * Get the next available temporary float register. The pointer 
	 * to the current temporary register always points to currently allocated 
	 * register.
	 */
	public static final AlphaFPRegister allocateFPRegister()
	{
		// Same rotation over 21 registers. The first call returns fp11, and fp10 is reached only
		// after a wrap.
		fpRingIndex = (fpRingIndex + 1) % fpRingArray.length;
		return fpRingArray[fpRingIndex];
	}
}
