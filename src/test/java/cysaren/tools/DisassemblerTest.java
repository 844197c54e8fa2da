/*
 * Checks Disassembler.AlphaDisassemble on single 32-bit instruction words. It tests the text
 * printed for each instruction format and the branch objects returned. Their targets are counted
 * from CodeStreamDumper.getPC(), and their text switches to a label once setTarget links them to
 * an instruction.
 */
package cysaren.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DisassemblerTest {

    /**
     * Disassembles one word and keeps only its printed text.
     */
    private static String text(int word) {
        return Disassembler.AlphaDisassemble(word).getText();
    }

    /** Texts as the GNU disassembler for Alpha prints them (register and literal forms aside). */
    @Test
    public void decodesEachFormat() {
        // Each word is paired with its exact expected text. The last word matches no instruction
        // and prints as a .long directive holding the word in hex.
        assertEquals("addl t0,t1,t2", text(0x40220003));
        assertEquals("addq t0,5,t2", text(0x4020B403));
        assertEquals("zap t0,240,t1", text(0x483E1602));
        assertEquals("cmple t0,t1,t2", text(0x40220DA3));
        assertEquals("adds/su $f1,$f2,$f3", text(0x5822B003));
        assertEquals("cmptun/su $f1,$f2,$f30", text(0x5822B49E));
        assertEquals("cvtqs $f2,$f3", text(0x5BE21783));
        assertEquals("cpysn $f2,$f2,$f3", text(0x5C420423));
        assertEquals("ldq t0,8(sp)", text(0xA43E0008));
        assertEquals("sts $f1,-8(sp)", text(0x983EFFF8));
        assertEquals("ldah t0,1(zero)", text(0x243F0001));
        assertEquals("rpcc t0", text(0x603FC000));
        assertEquals("jsr ra,(pv)", text(0x6B5B4000));
        assertEquals("ret", text(0x6BFA8001));
        assertEquals("bpt", text(0x00000080));
        assertEquals("halt", text(0x00000000));
        assertEquals(".long 0x04000000", text(0x04000000));
    }

    @Test
    public void linksBranchesToTheirTargets() {
        // Both branches are decoded at the same PC, so their targets are checked as offsets from
        // getPC(): one backward, one forward.
        BranchInstruction back = (BranchInstruction) Disassembler.AlphaDisassemble(0xF43FFFFE);
        assertEquals(CodeStreamDumper.getPC() - 4, back.getBranchTarget());
        BranchInstruction jump = (BranchInstruction) Disassembler.AlphaDisassemble(0xC3E00003);
        assertEquals(CodeStreamDumper.getPC() + 16, jump.getBranchTarget());
        Instruction target = Disassembler.AlphaDisassemble(0x40220003);
        assertFalse(target.isBranchTarget());
        // Linking marks the target instruction as a branch target, and the branch then prints L
        // followed by the target's PC.
        jump.setTarget(target.getLabel());
        assertTrue(target.isBranchTarget());
        assertEquals("br L" + CodeStreamDumper.getPC(), jump.getText());
        // Reading the PC into at is no branch.
        assertFalse(Disassembler.AlphaDisassemble(0xC3800000).isBranchInstr());
    }
}
