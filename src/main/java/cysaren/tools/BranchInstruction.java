package cysaren.tools;

/**
 * A PC-relative branch: its text ends with the target, shown as an offset until the target's
 * label is set.
 */
public class BranchInstruction
    extends Instruction
{
    private int target;
    private String label;

    BranchInstruction(String text, int target)
    {
	super(text);
	this.target = target;
    }

    public boolean isBranchInstr()
    {
	return true;
    }

    /**
     * The byte offset of the target in the code.
     */
    public int getBranchTarget()
    {
	return target;
    }

    public void setTarget(String label)
    {
	this.label = label;
    }

    public String getText()
    {
	return super.getText() + (label != null ? label : String.valueOf(target));
    }
}
