package cysaren.tools;

/**
 * One decoded instruction word of a listing. It remembers the offset it was decoded at, which
 * names it when it is the target of a branch.
 */
public class Instruction
{
    private String text;
    private int pc;
    private boolean branchTarget;

    protected Instruction(String text)
    {
        this.text = text;
        this.pc = CodeStreamDumper.getPC();
    }

    public boolean isBranchInstr()
    {
        return false;
    }

    /**
     * The label of this instruction, which is thereby marked as a branch target.
     */
    public String getLabel()
    {
        branchTarget = true;
        return "L" + pc;
    }

    public boolean isBranchTarget()
    {
        return branchTarget;
    }

    public String getText()
    {
        return text;
    }
}
