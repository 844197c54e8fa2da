package cysaren.machinecode;

import cysaren.compiler.CodeGenerationException;
import cysaren.compiler.Label;
import cysaren.util.IntVector;

/**
 * A position in a CodeStream. Until it is affixed, every reference to it is recorded, and affixing
 * it has the code stream patch each of them.
 */
public class CodeLabel implements Label
{
    private CodeStream cs;
    private String tag;
    private int offset;
    private boolean assigned;
    /**
     * Code offsets of the words that refer to this label and are not yet patched.
     */
    private IntVector forwardRefs = new IntVector();
    /**
     * The number of references not yet resolved. CodeStream.close() rejects a label that was
     * never affixed while this is above 0.
     */
    int referenceCount;

    /**
     * CodeStream passes isScope on; nothing reads it from the label.
     */
    public CodeLabel(CodeStream cs, String tag, boolean isScope)
    {
        this.cs = cs;
        this.tag = tag;
    }

    /**
     * Fix the label at offset and patch every reference recorded so far.
     */
    public void affixHere(int offset)
      throws CodeGenerationException
    {
        this.offset = offset;
        assigned = true;
        for (int i = 0; i < forwardRefs.size(); i++) {
            cs.updateForwardRef(this, forwardRefs.get(i), offset);
            referenceCount--;
        }
        forwardRefs.removeAllElements();
    }

    /**
     * Gives the value for the word about to be emitted at the stream's current index. That is the
     * label's offset if it is assigned; otherwise the location is recorded for patching and 0
     * is returned as a placeholder.
     */
    public int genForwardRefToken()
    {
        if (assigned)
            return offset;
        forwardRefs.add(cs.getIndex());
        referenceCount++;
        return 0;
    }

    public int getCurrentOffset()
    {
        return offset;
    }

    public boolean isLabelAssigned()
    {
        return assigned;
    }

    public String toString()
    {
        return assigned ? tag + "@" + offset : tag;
    }
}
