package cysaren.ssakit;

/**
 * An op that is not the last of its block: it always has a next op, the block's branch at the
 * latest.
 */
public abstract class SimpleOp extends Op {

    private Op next;

    public Op getNext() {
        return next;
    }

    void setNext(Op next) {
        this.next = next;
    }

    /**
     * Move this op to the end of another block, just before its branch. The value links stay as
     * they are.
     */
    public void moveToEnd(Block block) {
        getBlock().unlink(this);
        block.linkBeforeBranch(this);
        changeBlock(block);
    }
}
