/*
 * Records the location an instruction writes and its sources. It also keeps the base register of
 * each register-offset operand in the first free of three slots, in the order target, source1,
 * source2.
 */
package cysaren.tools;

import cysaren.compiler.Location;
import cysaren.machinecode.Register;
import cysaren.machinecode.RegisterOffset;

/**
  * An instruction that writes a target location, tracking the base
  * registers of up to three register-offset operands.
 **/

public
class MutatorInstruction
    extends Instruction
{
    private Location target;

    private Location source1;

    private Location source2;

    /**
     * The depend slots fill strictly in order: a later slot is set only once all earlier ones are
     * taken.
     */
    private Register depend1;

    private Register depend2;

    private Register depend3;
    
    MutatorInstruction(String text, Location target, Location source1)
    {
	super(text);

	this.target = target;

	this.source1 = source1;

	// The target is tracked before the sources, so its base register, if any, lands in depend1.
	this.setAffects(target);

	this.setAffects(source1);
    }

    MutatorInstruction(String text, Location target, Location source1, Location source2)
    {
	super(text);

	this.target = target;

	this.source1 = source1;

	this.source2 = source2;

	this.setAffects(target);

	this.setAffects(source1);

	this.setAffects(source2);
    }

    private
    void setAffects(Location item)
    {
	// Other kinds of location, and null, fail this test and record nothing.
	if (item instanceof RegisterOffset)
	{
	    Register register = ((RegisterOffset) item).baseRegister;

	    if (this.depend1 == null)
		this.depend1 = register;
	    else if (this.depend2 == null)
		this.depend2 = register;
	    else if (this.depend3 == null)
		this.depend3 = register;
	    else throw new Error("Can't track " + item);
	}
    }
}
