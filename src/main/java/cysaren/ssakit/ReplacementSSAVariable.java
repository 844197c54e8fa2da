package cysaren.ssakit;

/**
 * an SSA variable standing in for an assignable variable, named
 * after the original with a numeric label.
 */
class ReplacementSSAVariable extends SSAVariable {
    
    private AssignableVariable original;
    private int label;

    ReplacementSSAVariable (Writer writer, AssignableVariable original,
                            int label) {
        super(writer);
        this.original = original;
        this.label = label;
    }
    
    /**
     * Original's printed name plus the label, for example x_3 for label 3 of x.
     */
    public String getName () {
        return original + "_" + label;
    }

    /**
     * The renaming stack belongs to the original variable, so both operations delegate to it.
     */
    SSAVariable currentReplacement () {
        return original.currentReplacement();
    }

    void popSSADef () {
        original.popSSADef();
    }
}
